/**
 * Treats every method parameter in this package as non-null unless it is annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.session;

import javax.annotation.ParametersAreNonnullByDefault;
