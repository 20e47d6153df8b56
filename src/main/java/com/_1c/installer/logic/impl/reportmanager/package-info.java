/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.reportmanager;

import javax.annotation.ParametersAreNonnullByDefault;
