@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.install;

import javax.annotation.ParametersAreNonnullByDefault;
