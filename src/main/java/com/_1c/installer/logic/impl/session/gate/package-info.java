@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.gate;

import javax.annotation.ParametersAreNonnullByDefault;
