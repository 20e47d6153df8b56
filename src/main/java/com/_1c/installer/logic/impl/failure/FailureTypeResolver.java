package com._1c.installer.logic.impl.failure;

import com._1c.chassis.os.path.PathManagementException;
import com._1c.chassis.os.user.UserManagementException;
import com._1c.installer.logic.InstallerInitializationException;
import com._1c.installer.logic.failure.IFailureTypeResolver;
import com._1c.packaging.inventory.InventoryException;
import com.google.common.base.Preconditions;

import java.io.UncheckedIOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * see: {@link IFailureTypeResolver}
 * <p/>
 *
 */
public class FailureTypeResolver implements IFailureTypeResolver {

    /**
     * Copy-on-write sets let registration run alongside the checks without locking, and adding a
     * class twice has no effect.
     */
    private Set<Class<? extends Throwable>> operationFailureExceptions = new CopyOnWriteArraySet<>();
    private Set<Class<? extends Throwable>> preparationFailureExceptions = new CopyOnWriteArraySet<>();

    /**
     * The operation types are registered first; a later preparation registration of one of them or
     * a subclass then fails.
     */
    public FailureTypeResolver() {
        registerOperationFailureException(InventoryException.class);
        registerOperationFailureException(UncheckedIOException.class);
        registerOperationFailureException(PathManagementException.class);
        registerOperationFailureException(UserManagementException.class);
        registerPreparationFailureException(InstallerInitializationException.class);
    }

    /**
     * see: {@link IFailureTypeResolver}
     */
    @Override
    public final void registerOperationFailureException(Class<? extends Throwable> clazz) {
        // A type that equals or extends a registered preparation type is rejected, so no failure
        // matches both sets through it.
        Preconditions.checkArgument(clazz != null, "clazz must not be null.");

        //check that specified exception is not already listed as preparations failure exception.
        checkNotPreparationFailureException(clazz);

        // check that specified exception is not in java.lang
        checkNotBaseException(clazz);

        // adding exception to operation failure set.
        this.operationFailureExceptions.add(clazz);
    }

    /**
     * see: {@link IFailureTypeResolver}
     */
    @Override
    public final void registerPreparationFailureException(Class<? extends Throwable> clazz) {
        Preconditions.checkArgument(clazz != null, "clazz must not be null.");

        // check that specified exception is not in java.lang
        checkNotBaseException(clazz);

        //check that specified exception is not already listed as operational failure exception.
        checkNotOperationalFailureException(clazz);

        // adding exception to preparation failure set.
        this.preparationFailureExceptions.add(clazz);
    }

    /**
     * see: {@link IFailureTypeResolver}
     */
    @Override
    public boolean isOperationFailure(Throwable failure) {
        // This is true if the failure's class is a registered class or a subclass of one, and
        // false if nothing matches.
        Preconditions.checkArgument(failure != null, "failure must not be null.");

        return this.operationFailureExceptions.stream()
            .anyMatch(aClass -> aClass.isAssignableFrom(failure.getClass()));
    }

    @Override
    public boolean isPreparationFailure(Throwable failure) {
        Preconditions.checkArgument(failure != null, "failure must not be null.");

        return this.preparationFailureExceptions.stream()
            .anyMatch(aClass -> aClass.isAssignableFrom(failure.getClass()));
    }

    /**
     * Method for sanity check of specified exception. It must not be a base exception in java.lang.
     *
     * @param e exception to check.
     * @throws IllegalArgumentException if specified exception has any impact on general exceptions handling
     * rules, e.g. the exception is java.lang.Exception.
     */
    private void checkNotBaseException(Class<? extends Throwable> e) {
        // The prefix test also rejects subpackages such as java.lang.reflect; UncheckedIOException
        // is in java.io, so it passes.
        Preconditions.checkArgument(!e.getCanonicalName().startsWith("java.lang"),
            "Exception must not be in java.lang");
    }

    private void checkNotPreparationFailureException(Class<? extends Throwable> clazz) {
        for (Class<?> aClass : this.preparationFailureExceptions) {
            // isAssignableFrom is true when clazz equals or extends aClass; a supertype of a
            // registered class is not rejected.
            Preconditions.checkArgument(!aClass.isAssignableFrom(clazz),
                "Class %s is registered as preparational", clazz.getName());
        }
    }

    private void checkNotOperationalFailureException(Class<? extends Throwable> clazz) {
        for (Class<?> aClass : this.operationFailureExceptions) {
            Preconditions.checkArgument(!aClass.isAssignableFrom(clazz),
                "Class %s is registered as operational", clazz.getName());
        }
    }
}
