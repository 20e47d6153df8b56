// Plain stand-in for the OS user accounts of a Linux host: keeps users and groups in files of the settings folder, so no real account is touched.
package com._1c.chassis.os.user.linux;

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
 * Stand-in for the Linux accounts, so that no real account is touched. Users and groups are kept in
 * {@code <installer.settings.dir>/users/passwd} ({@code name:x:uid:gid:comment:home:shell}) and
 * {@code <installer.settings.dir>/users/group} ({@code name:x:gid:member,member}). Passwords are validated, not kept.
 * System ids are taken from 100-999, others from 1000 up.
 */
public class LinuxUserService
	implements ILinuxUserService
{
	private static final Object LOCK = new Object();
	private static final IUserDataValidator VALIDATOR = new LinuxUserDataValidator();

	private final ILinuxUserOperationsValidator operations = new ILinuxUserOperationsValidator()
	{
		@Nonnull
		@Override
		public OperationValidationReport createUser(CreateUserParams params)
		{
			OperationValidationReport fields = OperationValidationReport.of(validate(params));
			if (!fields.isValid())
				return fields;
			return isUserExists(params.getUsername())
				? OperationValidationReport.error("User \"" + params.getUsername() + "\" already exists.")
				: OperationValidationReport.ok();
		}

		@Nonnull
		@Override
		public OperationValidationReport updateUserComment(String user, @Nullable String comment)
		{
			if (!isUserExists(user))
				return OperationValidationReport.error("User \"" + user + "\" does not exist.");
			return OperationValidationReport.of(VALIDATOR.validateUserComment(comment));
		}
	};

	@Override
	public boolean isUserExists(String user)
	{
		synchronized (LOCK)
		{
			return find(read(passwd()), user) != null;
		}
	}

	@Override
	public boolean isGroupExists(String group)
	{
		synchronized (LOCK)
		{
			return find(read(groups()), group) != null;
		}
	}

	@Override
	public void createUser(CreateUserParams params)
	{
		OperationValidationReport fields = OperationValidationReport.of(validate(params));
		if (!fields.isValid())
			throw new UserManagementException(fields.getDescription());
		synchronized (LOCK)
		{
			List<String[]> users = read(passwd());
			if (find(users, params.getUsername()) != null)
				throw new UserManagementException("User \"" + params.getUsername() + "\" already exists.");
			List<String[]> groups = read(groups());
			String[] primary = existingGroup(groups, params.getPrimaryGroup());
			for (String group : params.getAdditionalGroups())
				addMember(existingGroup(groups, group), params.getUsername());
			String name = params.getUsername();
			String comment = params.getComment() == null ? "" : params.getComment();
			users.add(new String[] { name, "x", nextId(users, params.isSystem()), primary[2], comment, "/home/" + name,
				"/bin/sh" });
			write(groups(), groups);
			write(passwd(), users);
		}
	}

	@Override
	public void deleteUser(String user)
	{
		synchronized (LOCK)
		{
			List<String[]> users = read(passwd());
			users.remove(existingUser(users, user));
			List<String[]> groups = read(groups());
			groups.forEach(g -> removeMember(g, user));
			write(groups(), groups);
			write(passwd(), users);
		}
	}

	@Override
	public void createGroup(CreateGroupParams params)
	{
		FieldValidationReport name = VALIDATOR.validateGroupName(params.getGroup());
		if (!name.isValid())
			throw new UserManagementException(name.getDescription());
		synchronized (LOCK)
		{
			List<String[]> groups = read(groups());
			if (find(groups, params.getGroup()) != null)
				throw new UserManagementException("Group \"" + params.getGroup() + "\" already exists.");
			groups.add(new String[] { params.getGroup(), "x", nextId(groups, params.isSystem()), "" });
			write(groups(), groups);
		}
	}

	@Override
	public void deleteGroup(String group)
	{
		synchronized (LOCK)
		{
			List<String[]> groups = read(groups());
			String[] entry = existingGroup(groups, group);
			for (String[] user : read(passwd()))
			{
				if (user[3].equals(entry[2]))
					throw new UserManagementException(
						"Group \"" + group + "\" is the primary group of user \"" + user[0] + "\".");
			}
			groups.remove(entry);
			write(groups(), groups);
		}
	}

	@Nonnull
	@Override
	public Set<String> addUserToGroups(String user, Set<String> groups)
	{
		synchronized (LOCK)
		{
			existingUser(read(passwd()), user);
			List<String[]> entries = read(groups());
			Set<String> added = new LinkedHashSet<>();
			for (String group : groups)
			{
				if (addMember(existingGroup(entries, group), user))
					added.add(group);
			}
			write(groups(), entries);
			return added;
		}
	}

	@Override
	public void removeUserFromGroups(String user, Set<String> groups)
	{
		synchronized (LOCK)
		{
			List<String[]> entries = read(groups());
			entries.stream().filter(g -> groups.contains(g[0])).forEach(g -> removeMember(g, user));
			write(groups(), entries);
		}
	}

	@Nonnull
	@Override
	public String getUserComment(String user)
	{
		synchronized (LOCK)
		{
			return existingUser(read(passwd()), user)[4];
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
			List<String[]> users = read(passwd());
			existingUser(users, user)[4] = comment == null ? "" : comment;
			write(passwd(), users);
		}
	}

	@Nonnull
	@Override
	public ILinuxUserOperationsValidator getOperationsValidator()
	{
		return operations;
	}

	@Nonnull
	@Override
	public IUserDataValidator getDataValidator()
	{
		return VALIDATOR;
	}

	private static FieldValidationReport[] validate(CreateUserParams params)
	{
		List<FieldValidationReport> reports = new ArrayList<>(List.of(VALIDATOR.validateUsername(params.getUsername()),
			VALIDATOR.validatePassword(params.getPassword()), VALIDATOR.validateUserComment(params.getComment()),
			VALIDATOR.validateGroupName(params.getPrimaryGroup())));
		params.getAdditionalGroups().forEach(g -> reports.add(VALIDATOR.validateGroupName(g)));
		return reports.toArray(new FieldValidationReport[0]);
	}

	private static Path passwd()
	{
		return SettingsFiles.resolve("users", "passwd");
	}

	private static Path groups()
	{
		return SettingsFiles.resolve("users", "group");
	}

	private static List<String[]> read(Path file)
	{
		try
		{
			return SettingsFiles.readLines(file).stream().filter(l -> !l.isBlank()).map(l -> l.split(":", -1))
				.collect(Collectors.toCollection(ArrayList::new));
		}
		catch (IOException e)
		{
			throw new UserManagementException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	private static void write(Path file, List<String[]> entries)
	{
		try
		{
			SettingsFiles.writeLines(file, entries.stream().map(e -> String.join(":", e)).collect(Collectors.toList()));
		}
		catch (IOException e)
		{
			throw new UserManagementException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}

	@Nullable
	private static String[] find(List<String[]> entries, String name)
	{
		return entries.stream().filter(e -> e[0].equals(name)).findFirst().orElse(null);
	}

	private static String[] existingUser(List<String[]> users, String user)
	{
		String[] entry = find(users, user);
		if (entry == null)
			throw new UserManagementException("User \"" + user + "\" does not exist.");
		return entry;
	}

	private static String[] existingGroup(List<String[]> groups, String group)
	{
		String[] entry = find(groups, group);
		if (entry == null)
			throw new UserManagementException("Group \"" + group + "\" does not exist.");
		return entry;
	}

	/**
	 * @return the lowest free id of the range: 100-999 for system entries, 1000 up for others
	 */
	private static String nextId(List<String[]> entries, boolean system)
	{
		Set<Integer> taken = entries.stream().map(e -> Integer.valueOf(e[2])).collect(Collectors.toSet());
		int id = system ? 100 : 1000;
		while (taken.contains(id))
			id++;
		if (system && id > 999)
			throw new UserManagementException("No free system id is left.");
		return String.valueOf(id);
	}

	/**
	 * @return {@code true} if the user was not a member of the group before
	 */
	private static boolean addMember(String[] group, String user)
	{
		List<String> members = members(group);
		if (members.contains(user))
			return false;
		members.add(user);
		group[3] = String.join(",", members);
		return true;
	}

	private static void removeMember(String[] group, String user)
	{
		List<String> members = members(group);
		if (members.remove(user))
			group[3] = String.join(",", members);
	}

	private static List<String> members(String[] group)
	{
		return group[3].isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(group[3].split(",")));
	}
}
