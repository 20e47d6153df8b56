/**
 * Treats method parameters here as non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.installer.logic.impl;

import javax.annotation.ParametersAreNonnullByDefault;
