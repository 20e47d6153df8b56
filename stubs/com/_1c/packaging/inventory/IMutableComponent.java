// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.model.shared.ComponentKey;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A component of a product of the editing version.
 */
public interface IMutableComponent
{
	/**
	 * @return a builder of the attributes a new component needs
	 */
	static AttributesBuilder attributesBuilder()
	{
		return new AttributesBuilder();
	}

	/**
	 * @return a read view that shows the changes at once
	 */
	IComponent view();

	/**
	 * Sets the group id.
	 */
	void setGroupName(String groupId);

	void setGroupNameLocalization(String language, @Nullable String name);

	void setNameLocalization(String language, @Nullable String name);

	void setDescriptionLocalization(String language, @Nullable String description);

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
	 * Records a dependency on another component of the same product, if absent.
	 */
	void addDependencyIfAbsent(IMutableComponent component);

	void setRingModules(List<RingModuleInfo> ringModules);

	/**
	 * Sets the PATH entries, relative to the component folder.
	 */
	void setPaths(List<Path> paths);

	/**
	 * Attributes a new component needs.
	 */
	interface IRequiredAttributes
	{
		InclusionType getInclusionType();

		boolean isRequired();

		ByteSize getSize();
	}

	/**
	 * Builder of {@link IRequiredAttributes}.
	 */
	final class AttributesBuilder
	{
		private InclusionType inclusionType;
		private boolean required;
		private ByteSize size;

		private AttributesBuilder()
		{
		}

		public AttributesBuilder inclusionType(InclusionType inclusionType)
		{
			this.inclusionType = inclusionType;
			return this;
		}

		public AttributesBuilder required(boolean required)
		{
			this.required = required;
			return this;
		}

		public AttributesBuilder size(ByteSize size)
		{
			this.size = size;
			return this;
		}

		/**
		 * @throws NullPointerException if the inclusion type or the size is not set
		 */
		public IRequiredAttributes build()
		{
			InclusionType builtInclusionType = Objects.requireNonNull(inclusionType, "inclusionType");
			boolean builtRequired = required;
			ByteSize builtSize = Objects.requireNonNull(size, "size");
			return new IRequiredAttributes()
			{
				@Override
				public InclusionType getInclusionType()
				{
					return builtInclusionType;
				}

				@Override
				public boolean isRequired()
				{
					return builtRequired;
				}

				@Override
				public ByteSize getSize()
				{
					return builtSize;
				}
			};
		}
	}
}
