// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * A version of the inventory. Everything is loaded at once, so the load methods have nothing to do.
 */
public interface IInventoryVersion
{
	/**
	 * @return the version number, greater than zero; zero for the editing version
	 */
	int getVersion();

	IInventoryMeta getMetadata() throws InterruptedException;

	/**
	 * @param language the preferred language; all languages are kept anyway
	 */
	IInventoryMeta getMetadata(String language) throws InterruptedException;

	IInventoryMeta getMetadataUninterruptibly();

	/**
	 * @param language the preferred language; all languages are kept anyway
	 */
	IInventoryMeta getMetadataUninterruptibly(String language);

	void loadComponentSnapshots() throws InterruptedException;

	void loadProductSnapshots() throws InterruptedException;

	void loadComponentSnapshotsUninterruptibly();

	void loadProductSnapshotsUninterruptibly();

	void loadComponentAttributes() throws InterruptedException;

	void loadComponentAttributesUninterruptibly();
}
