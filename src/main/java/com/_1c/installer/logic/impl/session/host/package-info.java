/**
 * Treats every parameter in this host package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.host;

import javax.annotation.ParametersAreNonnullByDefault;
