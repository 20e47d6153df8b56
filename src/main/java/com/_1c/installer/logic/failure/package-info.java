/**
 * Parameters in this package are non-null by default, per JSR-305.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.failure;

import javax.annotation.ParametersAreNonnullByDefault;
