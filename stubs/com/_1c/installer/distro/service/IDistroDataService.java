// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.distro.service;

import com._1c.installer.model.distro.distro.DistroInfo;
import com._1c.installer.model.distro.product.DistroComponentInfo;
import com._1c.installer.model.distro.product.DistroProductInfo;
import com._1c.packaging.model.shared.ProductKey;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads a distro folder and keeps what it read for the whole run. Bind it as a singleton.
 */
public interface IDistroDataService
{
	/**
	 * Checks that the folder holds a distro whose manifest can be read.
	 *
	 * @throws IllegalArgumentException with a message for the user if it does not
	 */
	void validateSourceDirectory(Path sourceDir);

	/**
	 * Reads the distro in the folder, with its signature statuses, and keeps it.
	 *
	 * @throws InterruptedException if the thread was interrupted
	 * @throws IllegalArgumentException if the folder holds no readable distro
	 */
	void readDistro(Path sourceDir)
		throws InterruptedException;

	/**
	 * @return {@code true} if a distro has been read
	 */
	boolean isDistroExists();

	/**
	 * @throws IllegalStateException if no distro has been read
	 */
	@Nonnull
	DistroInfo getDistroInfo();

	/**
	 * @return the folder of the distro that was read
	 * @throws IllegalStateException if no distro has been read
	 */
	@Nonnull
	Path getDarPath();

	/**
	 * @return the distro's products in manifest order; empty if no distro has been read
	 */
	@Nonnull
	List<DistroProductInfo> getProducts();

	/**
	 * @return the products chosen by default; empty if no distro has been read
	 */
	@Nonnull
	List<DistroProductInfo> getDefaultProducts();

	/**
	 * @throws IllegalArgumentException if the distro has no such product
	 */
	@Nonnull
	DistroProductInfo getProduct(ProductKey key);

	@Nonnull
	Optional<DistroProductInfo> findProduct(ProductKey key);

	/**
	 * @return those of the given keys that are no products of the distro
	 */
	@Nonnull
	Set<ProductKey> findAbsentProducts(Set<ProductKey> keys);

	/**
	 * Finds products by glob patterns ({@code *}, {@code ?}); {@code null} matches anything. The architecture is
	 * matched regardless of case.
	 */
	@Nonnull
	Set<DistroProductInfo> findDistroProductInfos(String id, @Nullable String version, @Nullable String arch);

	/**
	 * Finds components of a product by glob patterns ({@code *}, {@code ?}); {@code null} matches any version.
	 *
	 * @return the components found; empty if the distro has no such product
	 */
	@Nonnull
	Set<DistroComponentInfo> findDistroComponentInfos(ProductKey product, String componentId,
		@Nullable String version);

	/**
	 * @return the {@code jar:} URL of a file in the product's archive, if it is there
	 */
	@Nonnull
	Optional<URL> getFileUrl(ProductKey product, String pathInProduct);

	/**
	 * @return the entries of a product or component archive that hold files
	 */
	@Nonnull
	Stream<JarEntry> dataStream(JarFile archive);
}
