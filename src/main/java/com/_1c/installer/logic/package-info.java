/**
 * Makes non-null the default for parameters throughout this package.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic;

import javax.annotation.ParametersAreNonnullByDefault;
