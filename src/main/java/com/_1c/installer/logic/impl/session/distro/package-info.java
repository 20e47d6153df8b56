@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.distro;

import javax.annotation.ParametersAreNonnullByDefault;
