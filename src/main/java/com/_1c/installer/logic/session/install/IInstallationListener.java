/*
 * Callback contract for one session, with three groups of events. Session-level events cover
 * precondition failure, start and cancellation. Three parallel per-product families cover
 * installation, modification and uninstallation, each with start, status text, progress,
 * completion, error, rollback and rollback error. Outcome callbacks then summarise the session
 * with lists of completed work. The interface fixes no call order itself. The @ThreadSafe
 * annotation declares that implementations must tolerate calls arriving from several threads at
 * once.
 */
package com._1c.installer.logic.session.install;

import com._1c.packaging.model.shared.ProductKey;

import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener, notified about various events occurred during installation process.
 */
@ThreadSafe
public interface IInstallationListener {
    // Install/modify/uninstall Precondition
    void onPreconditionsFailed(IPreconditionFailure details);

    // Installation generic
    void onInstallationStarted();

    /**
     * Receives a text message, unlike onCancellationRequested, which takes no arguments.
     */
    void onCancellationPlanned(String message);

    void onInstallationCancellationForbidden();

    void onProductInstallationStarted(ProductKey productKey);

    void onProductInstallationStatusUpdated(ProductKey productKey, String status);

    void onProductInstallationProgressUpdated(ProductKey productKey, double progress);

    void onProductInstallationComplete(ProductKey productKey);

    /**
     * The error may be null when only a message is available, and rollbackNeeded tells the
     * listener whether this product still needs rolling back.
     */
    void onProductInstallationError(ProductKey productKey, String message,
                                    @Nullable Throwable error, boolean rollbackNeeded);

    void onProductInstallationRollback(ProductKey productKey, String message);

    /**
     * Here remainingFiles is a non-nullable list of paths as strings, and the cause may again be
     * null.
     */
    void onProductInstallationRollbackError(ProductKey productKey, String message,
                                            @Nullable Throwable error, List<String> remainingFiles);

    // Modification generic
    void onProductModificationStarted(ProductKey productKey);

    void onProductModificationStatusUpdated(ProductKey productKey, String status);

    void onProductModificationProgressUpdated(ProductKey productKey, double progress);

    void onProductModificationComplete(ProductKey productKey);

    /**
     * Same shape as the installation error callback: nullable cause plus a rollbackNeeded flag.
     */
    void onProductModificationError(ProductKey productKey, String message,
                                    @Nullable Throwable error, boolean rollbackNeeded);

    void onProductModificationRollback(ProductKey productKey, String message);

    void onProductModificationRollbackError(ProductKey productKey, String message,
                                            @Nullable Throwable error, List<String> remainingFiles);

    // Uninstallation generic
    void onProductUninstallationStarted(ProductKey productKey);

    void onProductUninstallationStatusUpdated(ProductKey productKey, String status);

    void onProductUninstallationProgressUpdated(ProductKey productKey, double progress);

    void onProductUninstallationComplete(ProductKey productKey);

    /**
     * Mirrors the installation and modification error callbacks, so a listener can share handling
     * across all three families.
     */
    void onProductUninstallationError(ProductKey productKey, String message,
                                      @Nullable Throwable error, boolean rollbackNeeded);

    void onProductUninstallationRollback(ProductKey productKey, String message);

    void onProductUninstallationRollbackError(ProductKey productKey, String message,
                                              @Nullable Throwable error, List<String> remainingFiles);

    // Installation command-specific
    void onInstallationError(String message, List<String> completedInstallation, List<String> completedUninstallation,
                             @Nullable String productsHome, @Nullable String user, List<String> modifications,
                             List<String> rollbackErrors, Throwable error);

    /**
     * Takes the same data as onInstallationError but swaps the modifications list for
     * rollbackProgress, reporting the steps taken while undoing work.
     */
    void onInstallationErrorRolledBack(String message, List<String> completedInstallation,
                                       List<String> completedUninstallation, @Nullable String productsHome,
                                       @Nullable String user, List<String> rollbackProgress, List<String> rollbackErrors,
                                       Throwable error);

    void onInstallationComplete();

    /**
     * Reports both the work done and any rollback errors, so a listener can present a mixed
     * outcome.
     */
    void onInstallationPartialComplete(List<String> completedInstallation, List<String> completedUninstallation,
                                       List<String> modifications, List<String> rollbackErrors);

    void onCancellationRequested();

    /**
     * Carries the completed work and any rollback errors known when cancellation begins.
     */
    void onCancellationStarted(List<String> completedInstallation, List<String> completedUninstallation, String message,
                               List<String> rollbackErrors);

    void onCancellationNotNecessary(List<String> completedInstallation, List<String> completedUninstallation,
                                    List<String> modifications);

    /**
     * Passes rollbackProgress but no error list, unlike onCancellationError.
     */
    void onCancellationComplete(List<String> completedInstallation, List<String> completedUninstallation,
                                @Nullable String productsHome, @Nullable String user, List<String> rollbackProgress);

    /**
     * Cause is non-nullable, while productsHome and user may be null.
     */
    void onCancellationError(String message, List<String> completedInstallation, List<String> completedUninstallation,
                             @Nullable String productsHome, @Nullable String user,
                             List<String> rollbackProgress, List<String> rollbackErrors, Throwable error);

    void onNoCancellation();
}
