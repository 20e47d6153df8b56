@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session;

import javax.annotation.ParametersAreNonnullByDefault;
