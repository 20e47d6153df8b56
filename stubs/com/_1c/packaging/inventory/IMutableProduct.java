// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.model.shared.ComponentKey;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A product of the editing version.
 */
public interface IMutableProduct
{
	/**
	 * @return a builder of the attributes a new product needs
	 */
	static AttributesBuilder attributesBuilder()
	{
		return new AttributesBuilder();
	}

	/**
	 * @return a read view that shows the changes at once
	 */
	IProduct view();

	/**
	 * @return whether the component may be installed into this product
	 */
	IComponentInstallationValidationResult canInstallComponent(ComponentKey key,
		IMutableComponent.IRequiredAttributes attributes);

	Optional<IMutableComponent> getMutableComponent(ComponentKey key);

	/**
	 * Adds the component if absent. For a singleton, if the host has an equal or newer version of it,
	 * that one is added instead and returned (its key may differ from the given one);
	 * an older version is replaced by the new one everywhere when the version is committed.
	 *
	 * @return the component of this product
	 */
	IMutableComponent installComponentIfAbsent(ComponentKey key, IMutableComponent.IRequiredAttributes attributes);

	void uninstallComponentIfPresent(ComponentKey key);

	void setLogoImagePath(@Nullable String logoImagePath);

	void setNameLocalization(String language, @Nullable String name);

	void setDescriptionLocalization(String language, @Nullable String description);

	void setVendorLocalization(String language, @Nullable String vendor);

	/**
	 * Adds an installed file; a leading '/' or '\' of the path is stripped.
	 */
	void addFileMeta(String path, String sha1, FileType type, boolean modifiable);

	/**
	 * Adds a shortcut: the known folder name and the unresolved path template.
	 */
	void addShortcutFileMeta(String knownFolderName, String relativePath);

	void addUriSchemeFileMeta(String protocol);

	/**
	 * Adds a macOS application path; the paths accumulate.
	 */
	void setMacosApplicationFileMeta(String path);

	/**
	 * Attributes a new product needs.
	 */
	interface IRequiredAttributes
	{
		@Nullable
		String getCopyrightPeriod();

		ByteSize getOwnSize();
	}

	/**
	 * Builder of {@link IRequiredAttributes}.
	 */
	final class AttributesBuilder
	{
		private String copyrightPeriod;
		private ByteSize ownSize;

		private AttributesBuilder()
		{
		}

		public AttributesBuilder copyrightPeriod(@Nullable String copyrightPeriod)
		{
			this.copyrightPeriod = copyrightPeriod;
			return this;
		}

		public AttributesBuilder ownSize(ByteSize ownSize)
		{
			this.ownSize = ownSize;
			return this;
		}

		/**
		 * @throws NullPointerException if the own size is not set
		 */
		public IRequiredAttributes build()
		{
			String builtCopyrightPeriod = copyrightPeriod;
			ByteSize builtOwnSize = Objects.requireNonNull(ownSize, "ownSize");
			return new IRequiredAttributes()
			{
				@Override
				public String getCopyrightPeriod()
				{
					return builtCopyrightPeriod;
				}

				@Override
				public ByteSize getOwnSize()
				{
					return builtOwnSize;
				}
			};
		}
	}
}
