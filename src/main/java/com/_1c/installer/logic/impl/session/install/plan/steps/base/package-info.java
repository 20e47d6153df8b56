/**
 * Treats every parameter in this step-base package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.install.plan.steps.base;

import javax.annotation.ParametersAreNonnullByDefault;
