/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.distro;

import javax.annotation.ParametersAreNonnullByDefault;
