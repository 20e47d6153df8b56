/*
 * Creates or updates the Linux account used by a product, depending on whether the user parameters
 * ask for creation or update. It records each change it makes so that rollback undoes only those
 * changes. Create mode requires the user to be absent, creates any missing primary and additional
 * groups, then creates a system user with a home directory. Update mode requires the user to
 * exist, creates missing groups, adds the user to the additional groups and replaces the comment
 * when a description is given. Each rollback action is wrapped in doRollbackAction, and
 * logRollbackExceptions runs at the end of rollback. With neither mode set, apply changes nothing.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.chassis.os.user.linux.CreateGroupParams;
import com._1c.chassis.os.user.linux.CreateUserParams;
import com._1c.chassis.os.user.linux.ILinuxUserService;
import com._1c.installer.logic.impl.session.install.plan.InstallationErrorException;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.LinuxUserParameters;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Шаг установки (переустановки, обновления) пользователя (Linux).
 * Шаг создает нового пользователя, если пользователь не существует.
 * Создает недостающие заданные группы.
 * Добавляет пользователя в указанные группы.
 * Обновляет поле комментарий.
 */
class ManageLinuxProductUserStep extends ManageProductUserStep {
	private static final Logger LOGGER = LoggerFactory.getLogger(ManageLinuxProductUserStep.class);

	private final LinuxUserParameters linuxUserParameters;
	private final ILinuxUserService linuxUserService;
	/**
	 * Set only after createUser returns, so a failed creation never leads rollback to delete the
	 * account.
	 */
	private boolean userCreated = false;
	/**
	 * Only groups this step created, so rollback never deletes a group that existed before.
	 */
	private Set<String> createdGroups = new HashSet<>();
	private Set<String> addedToGroups = new HashSet<>();
	private String previousComment;

	ManageLinuxProductUserStep(String productId, LinuxUserParameters linuxUserParameters,
			ILinuxUserService linuxUserService, String productName) {
		super(productId, productName, linuxUserParameters);
		this.linuxUserParameters = linuxUserParameters;
		this.linuxUserService = linuxUserService;
	}

	@Override
	protected void doApply(IInstallationListener listener) {
		if (linuxUserParameters.isCreate()) {
			if (linuxUserService.isUserExists(linuxUserParameters.getName())) {
				// Creating over an existing account is refused with InstallationErrorException
				// before anything is changed.
				throw new InstallationErrorException(
						IMessagesList.Messages.userAlreadyExists(linuxUserParameters.getName()));
			}

			// Groups must exist before the user is created, because the new user is assigned the
			// primary and additional groups.
			createGroups();

			CreateUserParams params = CreateUserParams.builder()
					.setUsername(linuxUserParameters.getName())
					.setComment(linuxUserParameters.getDescription())
					.setPassword(linuxUserParameters.getPassword())
					.setSystem(true)
					.setCreateHome(true)
					.setPrimaryGroup(linuxUserParameters.getPrimaryGroup())
					.setAdditionalGroups(linuxUserParameters.getAdditionalGroups())
					.build();

			linuxUserService.createUser(params);
			userCreated = true;

			LOGGER.info(IMessagesList.Messages.userCreated(linuxUserParameters.getName()));
		} else if (linuxUserParameters.isUpdate()) {
			if (!linuxUserService.isUserExists(linuxUserParameters.getName())) {
				throw new InstallationErrorException(
						IMessagesList.Messages.userNotExists(linuxUserParameters.getName()));
			}

			createGroups();

			if (!linuxUserParameters.getAdditionalGroups().isEmpty()) {
				// The set returned by the service is kept, and rollback removes the user from
				// exactly that set.
				addedToGroups = linuxUserService.addUserToGroups(
						linuxUserParameters.getName(),
						linuxUserParameters.getAdditionalGroups());
				LOGGER.info(IMessagesList.Messages.userAddedToGroups(linuxUserParameters.getName(),
						String.join(", ", linuxUserParameters.getAdditionalGroups())));
			}

			// A null description leaves the comment untouched, and previousComment then stays
			// null.
			if (linuxUserParameters.getDescription() != null) {
				updateComment();
			}
		}
	}

	@Override
	protected void doRollback(IInstallationListener listener) {
		if (linuxUserParameters.isCreate()) {
			// The account is deleted only when this step created it and it still exists.
			if (userCreated && linuxUserService.isUserExists(linuxUserParameters.getName())) {
				doRollbackAction(() -> {
					linuxUserService.deleteUser(linuxUserParameters.getName());
					LOGGER.info(IMessagesList.Messages.userDeleted(linuxUserParameters.getName()));
				});
			}
			// Groups are deleted after the user account.
			deleteGroups();
		} else if (linuxUserParameters.isUpdate()) {
			if (!linuxUserParameters.getAdditionalGroups().isEmpty()) {
				doRollbackAction(() -> {
					linuxUserService.removeUserFromGroups(linuxUserParameters.getName(), addedToGroups);
					LOGGER.info(IMessagesList.Messages.userRemovedFromGroups(linuxUserParameters.getName(),
							String.join(", ", addedToGroups)));
				});
			}

			deleteGroups();

			// previousComment is non-null only if updateComment ran and read a non-null comment.
			if (previousComment != null) {
				rollbackComment();
			}
		}

		logRollbackExceptions();
	}

	private void deleteGroups() {
		createdGroups.forEach(g -> doRollbackAction(() -> deleteGroupIfExists(g)));
	}

	private void createGroups() {
		createGroupIfNotExists(linuxUserParameters.getPrimaryGroup());
		linuxUserParameters.getAdditionalGroups().forEach(this::createGroupIfNotExists);
	}

	private void deleteGroupIfExists(String group) {
		if (linuxUserService.isGroupExists(group)) {
			linuxUserService.deleteGroup(group);
			LOGGER.info(IMessagesList.Messages.userGroupDeleted(group));
		}
	}

	private void createGroupIfNotExists(String group) {
		if (!linuxUserService.isGroupExists(group)) {
			linuxUserService.createGroup(CreateGroupParams.builder()
					.setSystem(true)
					.setGroup(group)
					.build());
			createdGroups.add(group);
			LOGGER.info(IMessagesList.Messages.userGroupCreated(group));
		}
	}

	private void updateComment() {
		// The old comment is read before it is overwritten so rollbackComment can put it back.
		previousComment = linuxUserService.getUserComment(linuxUserParameters.getName());
		linuxUserService.updateUserComment(linuxUserParameters.getName(), linuxUserParameters.getDescription());
		LOGGER.info(IMessagesList.Messages.userUpdated(linuxUserParameters.getName()));
	}

	private void rollbackComment() {
		doRollbackAction(() -> {
			linuxUserService.updateUserComment(linuxUserParameters.getName(),
					previousComment);
			LOGGER.info(IMessagesList.Messages.userCommentRestored(linuxUserParameters.getName()));
		});
	}

}
