// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.time.Instant;
import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * An installed product. Its files are relative to its product folder.
 */
public interface IProduct
	extends IInstalledFilesContainer, IInstalledShortcutsContainer, IInstalledUriSchemesContainer,
	IInstalledMacosApplicationsContainer
{
	ProductKey getKey();

	String getId();

	SemanticVersion getVersion();

	OsType getOs();

	Architecture getArch();

	DistroKey getDistroKey();

	Collection<IComponent> getComponents();

	Optional<IComponent> findComponent(ComponentKey key);

	/**
	 * @return the name in the language, else in another language, else {@code null}
	 */
	@Nullable
	String getName(String language);

	/**
	 * @return the description in the language, else in another language, else {@code null}
	 */
	@Nullable
	String getDescription(String language);

	/**
	 * @return the vendor in the language, else in another language, else {@code null}
	 */
	@Nullable
	String getVendor(String language);

	@Nullable
	String getCopyrightPeriod();

	/**
	 * @return the size of the product's own files, without its components
	 */
	ByteSize getOwnSize();

	/**
	 * @return the logo path inside the product, or {@code null}
	 */
	@Nullable
	String getLogoImagePath();

	/**
	 * @return when the product was registered
	 */
	Instant getInstalledAt();
}
