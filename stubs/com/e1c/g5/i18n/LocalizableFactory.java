// Replacement of the maker's i18n library (com.e1c.g5.i18n), which can't be had: only the members the installer logic calls.
package com.e1c.g5.i18n;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Makes instances of {@link Localizable} interfaces.
 */
public final class LocalizableFactory
{
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

	private LocalizableFactory()
	{
	}

	/**
	 * Makes an instance of the interface whose methods return their {@link DefaultString} text, each placeholder
	 * {@code {n}} replaced with {@code String.valueOf} of the n-th argument. A placeholder with no argument stays
	 * as written; apostrophes and everything else stay as written too.
	 *
	 * @throws IllegalArgumentException if the type is not an interface annotated with {@link Localizable}
	 */
	@Nonnull
	public static <T> T create(Class<T> iface)
	{
		if (!iface.isInterface() || !iface.isAnnotationPresent(Localizable.class))
		{
			throw new IllegalArgumentException(iface.getName() + " is not a @Localizable interface");
		}
		Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
			(self, method, args) -> invoke(iface, self, method, args));
		return iface.cast(proxy);
	}

	private static Object invoke(Class<?> iface, Object self, Method method, @Nullable Object[] args)
	{
		if (method.getDeclaringClass() == Object.class)
		{
			switch (method.getName())
			{
			case "equals":
				return self == args[0];
			case "hashCode":
				return System.identityHashCode(self);
			default:
				return "Localizable " + iface.getName();
			}
		}
		DefaultString text = method.getAnnotation(DefaultString.class);
		if (text == null)
		{
			throw new UnsupportedOperationException(
				iface.getName() + '.' + method.getName() + " has no @DefaultString");
		}
		return format(text.value(), args == null ? new Object[0] : args);
	}

	private static String format(String text, Object[] args)
	{
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find())
		{
			String index = m.group(1);
			String replacement = index.length() < 10 && Integer.parseInt(index) < args.length
				? String.valueOf(args[Integer.parseInt(index)]) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
