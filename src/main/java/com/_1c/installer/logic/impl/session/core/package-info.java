/**
 * Makes every parameter in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.core;

import javax.annotation.ParametersAreNonnullByDefault;
