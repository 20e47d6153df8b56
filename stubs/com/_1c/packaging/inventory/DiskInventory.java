// Replacement of the maker's packaging library (com._1c.packaging), which can't be had: only the members the installer logic calls.
package com._1c.packaging.inventory;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * A handle on an inventory kept in a folder:
 * {@code versions/<n>/inventory.yml} for each version (old versions are kept),
 * {@code state.yml} with the numbers of the current and the previous version (replaced atomically),
 * and {@code inventory.lock}, locked by the session that may commit.
 * Reading needs neither the lock nor write access.
 */
final class DiskInventory
	implements IInventory, IInventoryMaintenance
{
	/** Lock files locked in this process, so that a second handle fails as a second process would. */
	private static final Set<Path> LOCKED_FILES = ConcurrentHashMap.newKeySet();

	private static final String VERSION_FILE = "inventory.yml";
	private static final long LOCK_POLL_MILLIS = 10;

	private final Path dir;
	private final Map<Integer, InventoryVersion> loaded = new HashMap<>();
	private final List<IInventoryListener> listeners = new CopyOnWriteArrayList<>();
	private InventoryVersion editing;
	private FileChannel lockChannel;

	DiskInventory(Path dir)
	{
		this.dir = dir.toAbsolutePath().normalize();
	}

	@Override
	public synchronized List<IInventoryVersion> getVersions()
	{
		List<IInventoryVersion> result = new ArrayList<>();
		for (int number : storedNumbers())
			result.add(load(number));
		return result;
	}

	@Override
	@Nullable
	public synchronized IInventoryVersion getCurrentVersion()
	{
		Integer number = readState().get("current");
		return number == null ? null : load(number);
	}

	@Override
	@Nullable
	public synchronized IInventoryVersion getPreviousVersion()
	{
		Integer number = readState().get("previous");
		return number == null ? null : load(number);
	}

	@Override
	public synchronized void activate(IInventoryVersion version)
	{
		checkLocked();
		if (!storedNumbers().contains(version.getVersion()))
			throw new IllegalArgumentException("The inventory has no version " + version.getVersion());
		writeState(version.getVersion(), readState().get("current"));
	}

	@Override
	public void lock(long time, TimeUnit unit) throws InterruptedException
	{
		if (!tryLock(time, unit))
			throw lockedException();
	}

	@Override
	public void lock()
	{
		if (!tryLock())
			throw lockedException();
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException
	{
		long deadline = System.nanoTime() + unit.toNanos(time);
		while (true)
		{
			if (Thread.interrupted())
				throw new InterruptedException("Locking the inventory was interrupted");
			if (tryLock())
				return true;
			long left = deadline - System.nanoTime();
			if (left <= 0)
				return false;
			TimeUnit.NANOSECONDS.sleep(Math.min(left, TimeUnit.MILLISECONDS.toNanos(LOCK_POLL_MILLIS)));
		}
	}

	@Override
	public synchronized boolean tryLock()
	{
		if (lockChannel != null)
			return true;
		Path lockFile = dir.resolve("inventory.lock");
		if (!LOCKED_FILES.add(lockFile))
			return false;
		// an interrupt would close the channel, so it is put aside while locking
		boolean interrupted = Thread.interrupted();
		FileChannel channel = null;
		FileLock lock = null;
		try
		{
			Files.createDirectories(dir);
			channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			lock = channel.tryLock();
		}
		catch (OverlappingFileLockException e)
		{
			lock = null;
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException("Cannot lock the inventory " + dir, e);
		}
		finally
		{
			if (lock == null)
			{
				closeQuietly(channel);
				LOCKED_FILES.remove(lockFile);
			}
			if (interrupted)
				Thread.currentThread().interrupt();
		}
		if (lock != null)
			lockChannel = channel;
		return lock != null;
	}

	@Override
	public synchronized void unlock()
	{
		if (lockChannel == null)
			return;
		FileChannel channel = lockChannel;
		lockChannel = null;
		try
		{
			// closing the channel releases the lock
			channel.close();
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException("Cannot unlock the inventory " + dir, e);
		}
		finally
		{
			LOCKED_FILES.remove(dir.resolve("inventory.lock"));
		}
	}

	@Override
	public synchronized IMutableInventoryVersion createNewVersion(@Nullable IInventoryVersion version)
		throws InterruptedException
	{
		if (Thread.interrupted())
			throw new InterruptedException("Creating an inventory version was interrupted");
		if (editing != null)
			throw new IllegalStateException("The inventory already has an editing version");
		InventoryMeta meta = version == null ? new InventoryMeta(true)
			: InventoryMeta.fromMap(((InventoryVersion) version).meta().toMap(), true);
		editing = new InventoryVersion(0, meta);
		return editing;
	}

	@Override
	public void commitNewVersion() throws InterruptedException
	{
		if (Thread.interrupted())
			throw new InterruptedException("Committing the inventory version was interrupted");
		commit();
	}

	@Override
	public void commitNewVersionUninterruptibly()
	{
		// an interrupt would close the file channels, so it is put aside while writing
		boolean interrupted = Thread.interrupted();
		try
		{
			commit();
		}
		finally
		{
			if (interrupted)
				Thread.currentThread().interrupt();
		}
	}

	@Override
	public synchronized void rollbackNewVersion()
	{
		if (editing != null)
			editing.meta().freeze();
		editing = null;
	}

	@Override
	@Nullable
	public synchronized IMutableInventoryVersion getEditingVersion()
	{
		return editing;
	}

	@Override
	public InventoryType getType()
	{
		return InventoryType.CENTRAL;
	}

	@Override
	public void addListener(IInventoryListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeListener(IInventoryListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public IInventoryMaintenance getMaintenance()
	{
		return this;
	}

	@Override
	public Map<Integer, Path> findVersionsDirs(List<Integer> versions)
	{
		Map<Integer, Path> result = new LinkedHashMap<>();
		for (Integer number : versions)
		{
			Path versionDir = versionDir(number);
			if (Files.isRegularFile(versionDir.resolve(VERSION_FILE)))
				result.put(number, versionDir);
		}
		return result;
	}

	/**
	 * Stores the editing version as the next version and makes it current, then tells the listeners.
	 */
	private void commit()
	{
		InventoryVersion committed;
		synchronized (this)
		{
			if (editing == null)
				throw new IllegalStateException("The inventory has no editing version");
			checkLocked();
			editing.meta().prepareCommit();
			Map<String, Object> data = editing.meta().toMap();
			List<Integer> numbers = storedNumbers();
			Integer current = readState().get("current");
			int last = numbers.isEmpty() ? 0 : numbers.get(numbers.size() - 1);
			int number = Math.max(last, current == null ? 0 : current) + 1;
			Path temporary = dir.resolve("versions").resolve(".new-" + number);
			try
			{
				deleteTree(temporary);
				Files.createDirectories(temporary);
				InventoryYaml.write(temporary.resolve(VERSION_FILE), data);
				Files.move(temporary, versionDir(number), StandardCopyOption.ATOMIC_MOVE);
			}
			catch (IOException e)
			{
				throw new InventoryFileIoException("Cannot write the inventory version " + number + " to " + dir, e);
			}
			writeState(number, current);
			editing.meta().freeze();
			editing = null;
			committed = load(number);
		}
		for (IInventoryListener listener : listeners)
			listener.newVersionCommitted(committed);
	}

	private void checkLocked()
	{
		if (lockChannel == null)
			throw new InventoryLocationLockedException("The inventory " + dir + " is not locked by this session");
	}

	private InventoryLockedException lockedException()
	{
		return new InventoryLockedException("The inventory " + dir + " is locked by another session");
	}

	private Path versionDir(int number)
	{
		return dir.resolve("versions").resolve(Integer.toString(number));
	}

	/**
	 * @return the numbers of the stored versions, ascending
	 */
	private List<Integer> storedNumbers()
	{
		List<Integer> numbers = new ArrayList<>();
		Path versions = dir.resolve("versions");
		if (!Files.isDirectory(versions))
			return numbers;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(versions))
		{
			for (Path versionDir : stream)
			{
				String name = versionDir.getFileName().toString();
				if (name.matches("[1-9][0-9]{0,8}") && Files.isRegularFile(versionDir.resolve(VERSION_FILE)))
					numbers.add(Integer.valueOf(name));
			}
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException("Cannot list the inventory versions in " + dir, e);
		}
		Collections.sort(numbers);
		return numbers;
	}

	private InventoryVersion load(int number)
	{
		InventoryVersion version = loaded.get(number);
		if (version != null)
			return version;
		try
		{
			version = new InventoryVersion(number,
				InventoryMeta.fromMap(InventoryYaml.read(versionDir(number).resolve(VERSION_FILE)), false));
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException("Cannot read the inventory version " + number + " in " + dir, e);
		}
		catch (InventoryException e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			throw new InventoryException("Cannot read inventory. Installer version may not be the latest", e);
		}
		loaded.put(number, version);
		return version;
	}

	/**
	 * @return the numbers of the current and the previous version, under "current" and "previous"
	 */
	private Map<String, Integer> readState()
	{
		Map<String, Integer> state = new HashMap<>();
		Path file = dir.resolve("state.yml");
		if (!Files.exists(file))
			return state;
		try
		{
			InventoryYaml.read(file).forEach((key, value) -> {
				if (value != null)
					state.put(key, Integer.valueOf(value.toString()));
			});
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException("Cannot read the inventory state in " + dir, e);
		}
		catch (RuntimeException e)
		{
			throw new InventoryException("Cannot read inventory. Installer version may not be the latest", e);
		}
		return state;
	}

	private void writeState(int current, @Nullable Integer previous)
	{
		Map<String, Object> state = new LinkedHashMap<>();
		state.put("current", current);
		if (previous != null)
			state.put("previous", previous);
		Path temporary = dir.resolve("state.yml.new");
		try
		{
			InventoryYaml.write(temporary, state);
			Files.move(temporary, dir.resolve("state.yml"), StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new InventoryFileIoException("Cannot write the inventory state in " + dir, e);
		}
	}

	private static void deleteTree(Path path) throws IOException
	{
		if (Files.isDirectory(path))
		{
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(path))
			{
				for (Path child : stream)
					deleteTree(child);
			}
		}
		Files.deleteIfExists(path);
	}

	private static void closeQuietly(@Nullable FileChannel channel)
	{
		if (channel == null)
			return;
		try
		{
			channel.close();
		}
		catch (IOException e)
		{
			// the channel was not locked: nothing is lost
		}
	}
}
