/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.session.install;

import javax.annotation.ParametersAreNonnullByDefault;
