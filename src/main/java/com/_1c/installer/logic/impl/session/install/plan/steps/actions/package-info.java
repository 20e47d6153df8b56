@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl.session.install.plan.steps.actions;

import javax.annotation.ParametersAreNonnullByDefault;
