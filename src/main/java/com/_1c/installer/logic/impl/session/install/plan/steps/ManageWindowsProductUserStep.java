/*
 * Creates a new local Windows user for a product, or extends an existing one, and records what it
 * changed so that rollback undoes only that. On create, apply refuses an existing name, creates
 * the user with fixed flags and plain user privilege, then adds the default groups and the larger
 * set of rights. On update, it requires the user to exist, adds the groups, replaces the comment
 * only when a description is given, and adds the smaller set of rights. A group or right is
 * recorded only when the service returns true for it, and the old comment is saved before it is
 * overwritten; rollback works from these records and runs each undo through doRollbackAction.
 */
package com._1c.installer.logic.impl.session.install.plan.steps;

import com._1c.chassis.os.user.windows.IWindowsUserService;
import com._1c.chassis.os.user.windows.LsaAccountRight;
import com._1c.chassis.os.user.windows.UserFlag;
import com._1c.chassis.os.user.windows.UserGroup;
import com._1c.chassis.os.user.windows.UserInfo1;
import com._1c.chassis.os.user.windows.UserPrivileges;
import com._1c.installer.logic.impl.session.install.plan.InstallationErrorException;
import static com._1c.installer.logic.impl.session.install.plan.steps.IMessagesList.Messages;
import com._1c.installer.logic.session.install.IInstallationListener;
import com._1c.installer.logic.session.install.WindowsUserParameters;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates or updates user as specified in WindowsUserParameters.
 *
 * User is added to the groups USERS and PERFOMANCE_LOG_USERS and is granted service and batch
 * logon rights. A created user also gets the deny interactive and deny network logon rights.
 */
class ManageWindowsProductUserStep
    extends ManageProductUserStep
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ManageWindowsProductUserStep.class);

    private static final EnumSet<UserGroup> DEFAULT_GROUPS = EnumSet.of(UserGroup.USERS,
        UserGroup.PERFOMANCE_LOG_USERS);

    private static final EnumSet<UserFlag> DEFAULT_FLAGS = EnumSet.of(UserFlag.UF_SCRIPT,
        UserFlag.UF_PASSWD_CANT_CHANGE,
        UserFlag.UF_DONT_EXPIRE_PASSWD);

    private static final EnumSet<LsaAccountRight> DEFAULT_CREATE_LSA_ACCOUNT_RIGHTS =
        EnumSet.of(LsaAccountRight.SE_SERVICE_LOGON_NAME,
            LsaAccountRight.SE_BATCH_LOGON_NAME,
            LsaAccountRight.SE_DENY_INTERACTIVE_LOGON_NAME,
            LsaAccountRight.SE_DENY_NETWORK_LOGON_NAME);

    // An updated existing user is not denied interactive and network logon
    private static final EnumSet<LsaAccountRight> DEFAULT_UPDATE_LSA_ACCOUNT_RIGHTS =
        EnumSet.of(LsaAccountRight.SE_SERVICE_LOGON_NAME,
            LsaAccountRight.SE_BATCH_LOGON_NAME);

    private final WindowsUserParameters windowsUserParameters;

    private final IWindowsUserService windowsUserService;

    /**
     * Set only after createUser returns, so rollback deletes only an account that this step
     * created.
     */
    private boolean userCreated = false;

    /**
     * Holds only the groups for which addUserToGroup returned true, so rollback leaves memberships
     * the user already had.
     */
    private Set<UserGroup> addedToGroups = new HashSet<>();

    /**
     * Holds only the rights for which addAccountRight returned true; on update, rollback removes
     * just these.
     */
    private Set<LsaAccountRight> addedRights = new HashSet<>();

    /**
     * Stays null unless updateComment ran, which tells rollback whether a comment needs restoring.
     */
    private String previousComment;

    ManageWindowsProductUserStep(String productId,
                                 WindowsUserParameters windowsUserParameters,
                                 IWindowsUserService windowsUserService,
                                 String productName)
    {
        super(productId, productName, windowsUserParameters);

        this.windowsUserParameters = windowsUserParameters;
        this.windowsUserService = windowsUserService;
    }

    @Override
    protected void doApply(IInstallationListener listener)
    {
        if (windowsUserParameters.isCreate())
        {
            // Refusing an existing name means a failed create cannot end with rollback deleting an
            // account that was there before.
            if (windowsUserService.isUserExists(windowsUserParameters.getName()))
            {
                throw new InstallationErrorException(Messages.userAlreadyExists(windowsUserParameters.getName()));
            }
            final UserInfo1 params = UserInfo1.builder()
                .setName(windowsUserParameters.getName())
                .setComment(windowsUserParameters.getDescription())
                .setPassword(windowsUserParameters.getPassword())
                .setPrivileges(UserPrivileges.USER_PRIV_USER)
                .setFlags(DEFAULT_FLAGS)
                .build();
            windowsUserService.createUser(params);
            // The flag is set before groups and rights are added, so if one of those calls throws,
            // rollback still deletes the new user.
            userCreated = true;
            LOGGER.info(Messages.userCreated(windowsUserParameters.getName()));
            addUserToGroups(DEFAULT_GROUPS);
            addAccountRights(DEFAULT_CREATE_LSA_ACCOUNT_RIGHTS);
        }
        else if (windowsUserParameters.isUpdate())
        {
            if (!windowsUserService.isUserExists(windowsUserParameters.getName()))
            {
                throw new InstallationErrorException(Messages.userNotExists(windowsUserParameters.getName()));
            }

            addUserToGroups(DEFAULT_GROUPS);
            // A null description keeps the existing comment, and previousComment then stays null
            // so rollback does not touch it.
            if (windowsUserParameters.getDescription() != null)
            {
                updateComment();
            }
            addAccountRights(DEFAULT_UPDATE_LSA_ACCOUNT_RIGHTS);
        }
    }

    @Override
    protected void doRollback(IInstallationListener listener)
    {
        // Create rollback runs only if the user is still present; group memberships are removed
        // before the account is deleted.
        if (windowsUserParameters.isCreate()
            && windowsUserService.isUserExists(windowsUserParameters.getName()))
        {
            removeUserFromGroups();
            if (userCreated)
            {
                doRollbackAction(() -> windowsUserService.deleteUser(windowsUserParameters.getName()));
                // This message is logged even when deleteUser threw, because doRollbackAction has
                // already caught that exception.
                LOGGER.info(Messages.userDeleted(windowsUserParameters.getName()));
            }
        }
        else if (windowsUserParameters.isUpdate())
        {
            removeUserFromGroups();
            if (previousComment != null)
            {
                rollbackComment();
            }
            // Rights are removed last, after the group and comment changes are undone.
            removeAccountRights();
        }

        // Called once every undo action has run, so the warnings cover all the failures.
        logRollbackExceptions();
    }

    private void updateComment()
    {
        // The current comment is read before it is overwritten so that rollbackComment can write
        // it back.
        previousComment = windowsUserService.getUserComment(windowsUserParameters.getName());
        windowsUserService.updateUserComment(windowsUserParameters.getName(), windowsUserParameters.getDescription());
        LOGGER.info(Messages.userUpdated(windowsUserParameters.getName()));
    }

    private void rollbackComment()
    {
        doRollbackAction(() -> {
            windowsUserService.updateUserComment(windowsUserParameters.getName(), previousComment);
            LOGGER.info(Messages.userCommentRestored(windowsUserParameters.getName()));
        });
    }

    private void removeUserFromGroups()
    {
        // Each group is removed inside its own doRollbackAction, so a failed removal still lets
        // the remaining groups be processed.
        addedToGroups.forEach(g -> {
            doRollbackAction(() -> {
                windowsUserService.removeUserFromGroup(windowsUserParameters.getName(), g);
                LOGGER.info(Messages.userRemovedFromGroups(windowsUserParameters.getName(), g.name()));
            });
        });
    }

    private void addUserToGroups(EnumSet<UserGroup> groups)
    {
        groups.forEach(this::addUserToGroup);
    }

    private void addUserToGroup(UserGroup group)
    {
        // Group membership is recorded only when the service returns true; the info message below
        // is logged either way.
        if (windowsUserService.addUserToGroup(windowsUserParameters.getName(), group))
        {
            addedToGroups.add(group);
        }
        LOGGER.info(Messages.userAddedToGroups(windowsUserParameters.getName(), group.name()));
    }

    private void addAccountRights(EnumSet<LsaAccountRight> rights)
    {
        rights.forEach(this::addAccountRight);
    }

    private void addAccountRight(LsaAccountRight right)
    {
        // As with groups, a right is recorded only when the service returns true, so rights the
        // user already held are left alone on rollback.
        if (windowsUserService.addAccountRight(windowsUserParameters.getName(), right))
        {
            addedRights.add(right);
        }
        LOGGER.info(Messages.userAccountRightAdded(windowsUserParameters.getName(), right.getValue()));
    }

    private void removeAccountRights()
    {
        // Each right is removed in its own guarded action, and a failure is collected rather than
        // thrown.
        addedRights.forEach(r -> doRollbackAction(() -> {
            windowsUserService.removeAccountRight(windowsUserParameters.getName(), r);
            LOGGER.info(Messages.userAccountRightRemoved(windowsUserParameters.getName(), r.getValue()));
        }));

    }

}
