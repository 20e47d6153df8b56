// Replacement of the maker's installer modules (com._1c.installer), which can't be had: only the members the installer logic calls.
package com._1c.installer.glob;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Turns glob patterns into regular expressions.
 */
public final class GlobToRegexpPatternConverter
{
	private GlobToRegexpPatternConverter()
	{
	}

	/**
	 * Converts a glob to a pattern that matches whole strings: {@code *} stands for any characters, {@code ?} for
	 * one character, every other character for itself.
	 */
	@Nonnull
	public static Pattern convertGlobToRegexp(String glob)
	{
		StringBuilder regexp = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : glob.toCharArray())
		{
			if (c == '*' || c == '?')
			{
				if (literal.length() > 0)
				{
					regexp.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regexp.append(c == '*' ? ".*" : ".");
			}
			else
			{
				literal.append(c);
			}
		}
		if (literal.length() > 0)
		{
			regexp.append(Pattern.quote(literal.toString()));
		}
		return Pattern.compile(regexp.toString(), Pattern.DOTALL);
	}
}
