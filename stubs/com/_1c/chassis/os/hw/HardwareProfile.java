// Replacement of the maker's chassis library (com._1c.chassis.os), which can't be had: only the members the installer logic calls.
package com._1c.chassis.os.hw;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.frequency.Frequency;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * The hardware of this Linux machine, read from /sys and /proc.
 */
public class HardwareProfile
	implements IHardwareProfile
{
	private static final Pattern MEM_TOTAL = Pattern.compile("MemTotal:\\s*(\\d+)\\s*kB");
	private static final Pattern CPU_MHZ = Pattern.compile("cpu MHz\\s*:\\s*([0-9.]+)");

	private final Path root = Paths.get("/");

	/**
	 * @return the memory blocks online × their size, or else MemTotal of /proc/meminfo
	 */
	@Nonnull
	@Override
	public ByteSize getPhysicalMemorySize() throws HardwareProfileException
	{
		try
		{
			Path memory = root.resolve("sys/devices/system/memory");
			Path blockSize = memory.resolve("block_size_bytes");
			if (Files.isRegularFile(blockSize))
			{
				long blocks;
				try (Stream<Path> dirs = Files.list(memory))
				{
					blocks = dirs.filter(d -> d.getFileName().toString().matches("memory\\d+"))
						.filter(HardwareProfile::isOnline).count();
				}
				if (blocks > 0)
				{
					return ByteSize.fromBytes(new BigInteger(read(blockSize), 16).multiply(BigInteger.valueOf(blocks)));
				}
			}
			Matcher m = MEM_TOTAL.matcher(read(root.resolve("proc/meminfo")));
			if (m.find())
			{
				return ByteSize.fromBytes(new BigInteger(m.group(1)).shiftLeft(10));
			}
			throw new HardwareProfileException("No MemTotal in /proc/meminfo");
		}
		catch (IOException | RuntimeException e)
		{
			throw new HardwareProfileException("Cannot read the memory size: " + e.getMessage(), e);
		}
	}

	private static boolean isOnline(Path block)
	{
		Path online = block.resolve("online");
		try
		{
			return !Files.exists(online) || !read(online).equals("0");
		}
		catch (IOException e)
		{
			return true;
		}
	}

	/**
	 * @return the highest cpuinfo_max_freq of the processors, or else the highest "cpu MHz" of /proc/cpuinfo
	 */
	@Nonnull
	@Override
	public Frequency getMaxProcessorClockFrequency() throws HardwareProfileException
	{
		try
		{
			long maxKHz = 0;
			Path cpus = root.resolve("sys/devices/system/cpu");
			if (Files.isDirectory(cpus))
			{
				try (Stream<Path> dirs = Files.list(cpus))
				{
					for (Path cpu : (Iterable<Path>) dirs.filter(d -> d.getFileName().toString().matches("cpu\\d+"))::iterator)
					{
						Path maxFreq = cpu.resolve("cpufreq/cpuinfo_max_freq");
						if (Files.isRegularFile(maxFreq))
						{
							maxKHz = Math.max(maxKHz, Long.parseLong(read(maxFreq)));
						}
					}
				}
			}
			if (maxKHz > 0)
			{
				return Frequency.fromHertz(maxKHz * 1000);
			}
			BigDecimal maxMHz = BigDecimal.ZERO;
			Path cpuinfo = root.resolve("proc/cpuinfo");
			if (Files.isRegularFile(cpuinfo))
			{
				Matcher m = CPU_MHZ.matcher(read(cpuinfo));
				while (m.find())
				{
					maxMHz = maxMHz.max(new BigDecimal(m.group(1)));
				}
			}
			if (maxMHz.signum() > 0)
			{
				return Frequency.fromHertz(maxMHz.movePointRight(6).longValue());
			}
		}
		catch (IOException | RuntimeException e)
		{
			throw new HardwareProfileException("Cannot read the processor frequency: " + e.getMessage(), e);
		}
		throw new HardwareProfileException("The processor frequency is not shown by this system "
			+ "(no cpufreq in /sys, no \"cpu MHz\" in /proc/cpuinfo)");
	}

	@Override
	public int getNumberOfProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	private static String read(Path file) throws IOException
	{
		return new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim();
	}
}
