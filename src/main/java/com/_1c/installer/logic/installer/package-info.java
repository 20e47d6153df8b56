/**
 * Treats every parameter in this installer package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.installer;

import javax.annotation.ParametersAreNonnullByDefault;
