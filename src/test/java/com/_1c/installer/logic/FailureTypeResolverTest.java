/*
 * Checks how the failure type resolver sorts throwables into preparation failures and operation
 * failures, and how extra exception classes can be registered into one of the two sets. The first
 * test relies on the defaults only. The second registers one class, then checks that matching
 * extends to its subclasses and that the listed conflicting registrations are refused with
 * IllegalArgumentException.
 */
package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.os.path.PathManagementException;
import com._1c.chassis.os.user.UserManagementException;
import com._1c.installer.logic.failure.IFailureTypeResolver;
import com._1c.installer.logic.session.DistroDataReadException;
import com._1c.packaging.inventory.InventoryException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class FailureTypeResolverTest extends InstallerTestBase {

    /**
     * A throwaway exception type that the second test registers as an operation failure.
     */
    static class ExportFailure extends RuntimeException {
    }

    /**
     * Subclass used to show that registering the parent also covers this subclass.
     */
    static class ZipExportFailure extends ExportFailure {
    }

    @Test
    void defaultsSplitOperationFromPreparationFailures() {
        IFailureTypeResolver resolver = injector.getInstance(IFailureTypeResolver.class);
        // Opening on the temp path fails, and the cause is taken out of the ExecutionException so
        // that the underlying failure is the one classified.
        Throwable openFailure = assertThrows(ExecutionException.class, () -> open(temp)).getCause();

        assertTrue(resolver.isPreparationFailure(openFailure));
        assertFalse(resolver.isOperationFailure(openFailure));
        assertTrue(resolver.isOperationFailure(new InventoryException("inventory")));
        assertTrue(resolver.isOperationFailure(new UncheckedIOException(new IOException("disk"))));
        assertTrue(resolver.isOperationFailure(new PathManagementException("path")));
        assertTrue(resolver.isOperationFailure(new UserManagementException("user")));
        assertFalse(resolver.isPreparationFailure(new InventoryException("inventory")));
        // An unrelated runtime exception sits in neither default set, so both answers are false.
        assertFalse(resolver.isOperationFailure(new IllegalStateException("other")));
        assertFalse(resolver.isPreparationFailure(new IllegalStateException("other")));
    }

    @Test
    void registeredClassMatchesItsSubclassesAndBelongsToOneSetOnly() {
        IFailureTypeResolver resolver = injector.getInstance(IFailureTypeResolver.class);
        resolver.registerOperationFailureException(ExportFailure.class);

        assertTrue(resolver.isOperationFailure(new ZipExportFailure()));
        assertFalse(resolver.isPreparationFailure(new ZipExportFailure()));
        // Once the parent is an operation failure, neither it nor its subclass may also become a
        // preparation failure.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.registerPreparationFailureException(ExportFailure.class));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.registerPreparationFailureException(ZipExportFailure.class));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.registerOperationFailureException(DistroDataReadException.class));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.registerOperationFailureException(IllegalStateException.class));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.registerPreparationFailureException(RuntimeException.class));
    }
}
