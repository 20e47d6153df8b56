/**
 * Treats every parameter in this reporting package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.gate.report;

import javax.annotation.ParametersAreNonnullByDefault;
