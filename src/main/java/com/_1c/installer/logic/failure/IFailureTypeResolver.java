package com._1c.installer.logic.failure;

import javax.annotation.concurrent.ThreadSafe;

/**
 * This class resolves what types of failures can happen.
 * The failure are split by two types:
 * <ul>
 * <li> Operation failure - unrecoverable problem during an operation processing. In fact it means that component is
 * somehow corrupted in the installation.
 * <li> Preparational failure - problem which can occur during an operation lifecycle, but it prevents even for start
 * its processing.
 * </ul>
 * <p/>
 *
 */
@ThreadSafe
public interface IFailureTypeResolver {

    /**
     * Method registers Exception which represents Operation failure.
     * <p/>
     * This class has also default implicit rules. See {@link FailureTypeResolver}
     * <p/>
     *
     * @param clazz exception which represents failure.
     */
    void registerOperationFailureException(Class<? extends Throwable> clazz);

    /**
     * Method registers Exception which represents Preparational failure.
     * <p/>
     * This class has also default implicit rules. See {@link FailureTypeResolver}
     * <p/>
     *
     * @param clazz exception which represents failure.
     */
    void registerPreparationFailureException(Class<? extends Throwable> clazz);

    /**
     * Runtime check if specified failure can be treated as operation failure.
     * <p/>
     * Registered exceptions and any of their subclasses are treated as operation failures.
     * <p/>
     *
     * @param failure failure to check
     * @return true if specified exception can be treated as an operation failure, false otherwise.
     * @throws IllegalArgumentException
     */
    boolean isOperationFailure(Throwable failure);

    /**
     * Runtime check if specified failure can be treated as preparational failure.
     * <p/>
     * Registered exceptions and any of their subclasses are treated as preparation failures.
     * <p/>
     *
     * @param failure failure to check
     * @return true if specified exception can be treated as a preparation failure, false otherwise.
     * @throws IllegalArgumentException
     */
    boolean isPreparationFailure(Throwable failure);
}
