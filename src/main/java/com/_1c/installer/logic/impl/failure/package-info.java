/**
 * Every parameter in this package defaults to non-null.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.failure;

import javax.annotation.ParametersAreNonnullByDefault;
