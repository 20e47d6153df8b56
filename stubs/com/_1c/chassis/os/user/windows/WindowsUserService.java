// Plain stand-in for the Windows user accounts of the host: keeps users, groups and account rights in a file of the settings folder.
package com._1c.chassis.os.user.windows;

import com._1c.chassis.os.SettingsFiles;
import com._1c.chassis.os.user.FieldValidationReport;
import com._1c.chassis.os.user.IUserDataValidator;
import com._1c.chassis.os.user.OperationValidationReport;
import com._1c.chassis.os.user.UserManagementException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stand-in for the Windows local accounts. They are kept in {@code <installer.settings.dir>/windows/accounts}, one
 * line {@code name:privileges:flags:groups:rights:comment} per account, where flags, groups and rights are
 * comma-separated constant names. Passwords are validated, not kept.
 */
public class WindowsUserService
	implements IWindowsUserService
{
	private static final Object LOCK = new Object();
	private static final IUserDataValidator VALIDATOR = new WindowsUserDataValidator();
	private static final int GROUPS = 3;
	private static final int RIGHTS = 4;
	private static final int COMMENT = 5;

	private final IWindowsUserOperationsValidator operations = new IWindowsUserOperationsValidator()
	{
		@Nonnull
		@Override
		public OperationValidationReport createUser(UserInfo1 user)
		{
			OperationValidationReport fields = OperationValidationReport.of(validate(user));
			if (!fields.isValid())
				return fields;
			return isUserExists(user.getName())
				? OperationValidationReport.error("User \"" + user.getName() + "\" already exists.")
				: OperationValidationReport.ok();
		}

		@Nonnull
		@Override
		public OperationValidationReport addUserToGroup(String user, UserGroup group)
		{
			return exists(user);
		}

		@Nonnull
		@Override
		public OperationValidationReport updateUserComment(String user, @Nullable String comment)
		{
			OperationValidationReport exists = exists(user);
			return exists.isValid() ? OperationValidationReport.of(VALIDATOR.validateUserComment(comment)) : exists;
		}

		@Nonnull
		@Override
		public OperationValidationReport addAccountRight(String user, LsaAccountRight right)
		{
			return exists(user);
		}

		private OperationValidationReport exists(String user)
		{
			return isUserExists(user) ? OperationValidationReport.ok()
				: OperationValidationReport.error("User \"" + user + "\" does not exist.");
		}
	};

	@Override
	public boolean isUserExists(String user)
	{
		synchronized (LOCK)
		{
			return find(read(), user) != null;
		}
	}

	@Override
	public void createUser(UserInfo1 user)
	{
		OperationValidationReport fields = OperationValidationReport.of(validate(user));
		if (!fields.isValid())
			throw new UserManagementException(fields.getDescription());
		synchronized (LOCK)
		{
			List<String[]> accounts = read();
			if (find(accounts, user.getName()) != null)
				throw new UserManagementException("User \"" + user.getName() + "\" already exists.");
			// Flags and privileges are only recorded by constant name. On Windows they change how
			// the account behaves: UF_DONT_EXPIRE_PASSWD, for example, keeps the password from
			// expiring. No method here reads them back.
			String flags = user.getFlags().stream().map(Enum::name).collect(Collectors.joining(","));
			String comment = user.getComment() == null ? "" : user.getComment();
			accounts.add(new String[] { user.getName(), user.getPrivileges().name(), flags, "", "", comment });
			write(accounts);
		}
	}

	@Override
	public void deleteUser(String user)
	{
		synchronized (LOCK)
		{
			List<String[]> accounts = read();
			accounts.remove(existing(accounts, user));
			write(accounts);
		}
	}

	@Nonnull
	@Override
	public String getUserComment(String user)
	{
		synchronized (LOCK)
		{
			return existing(read(), user)[COMMENT];
		}
	}

	@Override
	public void updateUserComment(String user, @Nullable String comment)
	{
		FieldValidationReport report = VALIDATOR.validateUserComment(comment);
		if (!report.isValid())
			throw new UserManagementException(report.getDescription());
		synchronized (LOCK)
		{
			List<String[]> accounts = read();
			existing(accounts, user)[COMMENT] = comment == null ? "" : comment;
			write(accounts);
		}
	}

	@Override
	public boolean addUserToGroup(String user, UserGroup group)
	{
		return change(user, GROUPS, group.name(), true);
	}

	@Override
	public void removeUserFromGroup(String user, UserGroup group)
	{
		change(user, GROUPS, group.name(), false);
	}

	@Override
	public boolean addAccountRight(String user, LsaAccountRight right)
	{
		// The right is stored under its constant name, such as SE_SERVICE_LOGON_NAME, not its LSA
		// name, and has no effect. On Windows the granted right really allows or denies the
		// account's logon.
		return change(user, RIGHTS, right.name(), true);
	}

	@Override
	public void removeAccountRight(String user, LsaAccountRight right)
	{
		change(user, RIGHTS, right.name(), false);
	}

	@Nonnull
	@Override
	public IWindowsUserOperationsValidator getOperationsValidator()
	{
		return operations;
	}

	@Nonnull
	@Override
	public IUserDataValidator getDataValidator()
	{
		return VALIDATOR;
	}

	private static FieldValidationReport[] validate(UserInfo1 user)
	{
		return new FieldValidationReport[] { VALIDATOR.validateUsername(user.getName()),
			VALIDATOR.validatePassword(user.getPassword()), VALIDATOR.validateUserComment(user.getComment()) };
	}

	/**
	 * Adds a name to or removes it from a comma-separated field of an account. Adding needs the account; removing
	 * from a missing account does nothing.
	 *
	 * @return {@code true} if the field changed
	 */
	private static boolean change(String user, int field, String name, boolean add)
	{
		synchronized (LOCK)
		{
			List<String[]> accounts = read();
			String[] account = add ? existing(accounts, user) : find(accounts, user);
			if (account == null)
				return false;
			Set<String> names = new LinkedHashSet<>(Arrays.asList(account[field].split(",")));
			names.remove("");
			if (add ? names.add(name) : names.remove(name))
			{
				account[field] = String.join(",", names);
				write(accounts);
				return true;
			}
			return false;
		}
	}

	private static Path file()
	{
		return SettingsFiles.resolve("windows", "accounts");
	}

	private static List<String[]> read()
	{
		try
		{
			return SettingsFiles.readLines(file()).stream().filter(l -> !l.isBlank()).map(l -> l.split(":", COMMENT + 1))
				.collect(Collectors.toCollection(ArrayList::new));
		}
		catch (IOException e)
		{
			throw new UserManagementException("Cannot read " + file() + ": " + e.getMessage(), e);
		}
	}

	private static void write(List<String[]> accounts)
	{
		try
		{
			SettingsFiles.writeLines(file(), accounts.stream().map(a -> String.join(":", a)).collect(Collectors.toList()));
		}
		catch (IOException e)
		{
			throw new UserManagementException("Cannot write " + file() + ": " + e.getMessage(), e);
		}
	}

	@Nullable
	private static String[] find(List<String[]> accounts, String user)
	{
		return accounts.stream().filter(a -> a[0].equalsIgnoreCase(user)).findFirst().orElse(null);
	}

	private static String[] existing(List<String[]> accounts, String user)
	{
		String[] account = find(accounts, user);
		if (account == null)
			throw new UserManagementException("User \"" + user + "\" does not exist.");
		return account;
	}
}
