// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

/**
 * A version of the inventory, loaded at once: a stored one, or the editing one (number 0),
 * which is also its own live view.
 */
final class InventoryVersion
	implements IInventoryVersion, IMutableInventoryVersion
{
	private final int number;
	private final InventoryMeta meta;

	InventoryVersion(int number, InventoryMeta meta)
	{
		this.number = number;
		this.meta = meta;
	}

	/**
	 * @return the content, for copying and storing
	 */
	InventoryMeta meta()
	{
		return meta;
	}

	@Override
	public int getVersion()
	{
		return number;
	}

	@Override
	public IInventoryMeta getMetadata() throws InterruptedException
	{
		checkInterrupted();
		return meta;
	}

	@Override
	public IInventoryMeta getMetadata(String language) throws InterruptedException
	{
		checkInterrupted();
		return meta;
	}

	@Override
	public IInventoryMeta getMetadataUninterruptibly()
	{
		return meta;
	}

	@Override
	public IInventoryMeta getMetadataUninterruptibly(String language)
	{
		return meta;
	}

	@Override
	public void loadComponentSnapshots() throws InterruptedException
	{
		checkInterrupted();
	}

	@Override
	public void loadProductSnapshots() throws InterruptedException
	{
		checkInterrupted();
	}

	@Override
	public void loadComponentSnapshotsUninterruptibly()
	{
		// loaded at once
	}

	@Override
	public void loadProductSnapshotsUninterruptibly()
	{
		// loaded at once
	}

	@Override
	public void loadComponentAttributes() throws InterruptedException
	{
		checkInterrupted();
	}

	@Override
	public void loadComponentAttributesUninterruptibly()
	{
		// loaded at once
	}

	@Override
	public IMutableInventoryMeta getMutableMetadata()
	{
		meta.checkEditable();
		return meta;
	}

	@Override
	public IInventoryVersion view()
	{
		return this;
	}

	private static void checkInterrupted() throws InterruptedException
	{
		if (Thread.interrupted())
			throw new InterruptedException("Reading the inventory was interrupted");
	}
}
