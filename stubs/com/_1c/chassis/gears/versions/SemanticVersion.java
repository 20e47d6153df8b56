// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.versions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Semantic version {@code MAJOR.MINOR.PATCH[-PRE][+BUILD]}.
 * Ordered by SemVer 2.0 precedence, with build metadata as the last tie-break.
 */
@Immutable
public final class SemanticVersion
	implements Comparable<SemanticVersion>
{
	private static final Pattern PATTERN = Pattern.compile(
		"(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?(?:\\+([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?");

	private final int major;
	private final int minor;
	private final int patch;
	private final List<String> preRelease;
	private final List<String> build;

	private SemanticVersion(int major, int minor, int patch, List<String> preRelease, List<String> build)
	{
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.preRelease = preRelease;
		this.build = build;
	}

	/**
	 * Parses a version text.
	 *
	 * @throws IllegalArgumentException if the text is not a semantic version
	 */
	@Nonnull
	public static SemanticVersion parse(String text)
	{
		Matcher m = PATTERN.matcher(Objects.requireNonNull(text, "text").trim());
		if (!m.matches())
		{
			throw new IllegalArgumentException("Not a semantic version: " + text);
		}
		return new SemanticVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
			Integer.parseInt(m.group(3)), split(m.group(4)), split(m.group(5)));
	}

	private static List<String> split(@Nullable String part)
	{
		return part == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(part.split("\\."))));
	}

	public int getMajor()
	{
		return major;
	}

	public int getMinor()
	{
		return minor;
	}

	public int getPatch()
	{
		return patch;
	}

	/**
	 * @return this version without pre-release and build metadata
	 */
	@Nonnull
	public SemanticVersion truncate()
	{
		return new SemanticVersion(major, minor, patch, Collections.emptyList(), Collections.emptyList());
	}

	@Override
	public int compareTo(SemanticVersion other)
	{
		int result = Integer.compare(major, other.major);
		if (result == 0)
			result = Integer.compare(minor, other.minor);
		if (result == 0)
			result = Integer.compare(patch, other.patch);
		if (result == 0)
		{
			// a release is greater than its pre-releases
			if (preRelease.isEmpty() != other.preRelease.isEmpty())
				return preRelease.isEmpty() ? 1 : -1;
			result = compareIdentifiers(preRelease, other.preRelease);
		}
		if (result == 0)
		{
			// build metadata is a tie-break only: absent is less than present
			if (build.isEmpty() != other.build.isEmpty())
				return build.isEmpty() ? -1 : 1;
			result = compareIdentifiers(build, other.build);
		}
		return result;
	}

	private static int compareIdentifiers(List<String> left, List<String> right)
	{
		for (int i = 0; i < Math.min(left.size(), right.size()); i++)
		{
			String l = left.get(i);
			String r = right.get(i);
			boolean lNumeric = l.chars().allMatch(Character::isDigit);
			boolean rNumeric = r.chars().allMatch(Character::isDigit);
			int result;
			if (lNumeric && rNumeric)
				result = new java.math.BigInteger(l).compareTo(new java.math.BigInteger(r));
			else if (lNumeric != rNumeric)
				result = lNumeric ? -1 : 1;
			else
				result = l.compareTo(r);
			if (result != 0)
				return result;
		}
		return Integer.compare(left.size(), right.size());
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof SemanticVersion))
			return false;
		SemanticVersion that = (SemanticVersion) o;
		return major == that.major && minor == that.minor && patch == that.patch
			&& preRelease.equals(that.preRelease) && build.equals(that.build);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(major, minor, patch, preRelease, build);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder().append(major).append('.').append(minor).append('.').append(patch);
		if (!preRelease.isEmpty())
			sb.append('-').append(String.join(".", preRelease));
		if (!build.isEmpty())
			sb.append('+').append(String.join(".", build));
		return sb.toString();
	}
}
