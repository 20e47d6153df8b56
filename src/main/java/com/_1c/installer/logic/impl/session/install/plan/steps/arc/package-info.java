/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.install.plan.steps.arc;

import javax.annotation.ParametersAreNonnullByDefault;
