/**
 * Treats every parameter in this report package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.report;

import javax.annotation.ParametersAreNonnullByDefault;
