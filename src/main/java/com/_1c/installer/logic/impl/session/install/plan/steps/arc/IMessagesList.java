/*
 * Declares the localized message logged after extraction writes a data file; the Messages constant
 * is the instance callers format it through.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.arc;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

/**
 * Localizable messages for {@link JarExtractor}.
 */
@Localizable
public interface IMessagesList
{

  IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

  @DefaultString("File \"{0}\" has been created.")
  String fileCreated(Path file);
}
