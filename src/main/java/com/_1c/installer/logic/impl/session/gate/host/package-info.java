/**
 * Makes method parameters in this package non-null by default unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.gate.host;

import javax.annotation.ParametersAreNonnullByDefault;
