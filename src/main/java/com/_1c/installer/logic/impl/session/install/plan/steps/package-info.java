@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.install.plan.steps;

import javax.annotation.ParametersAreNonnullByDefault;
