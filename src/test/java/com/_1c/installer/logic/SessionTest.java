/*
 * Tests opening and closing installation sessions through the manager, including races between a
 * queued opening task and closeSession or cancel. For the race cases, a manager is built whose
 * logic executor has a single thread, kept busy by a latch. The opening task then stays queued
 * until the test releases the latch.
 */
package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.installer.logic.impl.InstallerLogicModule;
import com._1c.installer.logic.session.DistroDataReadException;
import com._1c.installer.logic.session.IInstallationManager;
import com._1c.installer.logic.session.IInstallationManager.ISessionFuture;
import com._1c.installer.logic.session.IInstallationSession;
import com.google.inject.name.Names;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SessionTest extends InstallerTestBase {

    @Test
    void opensOnDistroFolderAndCloses() throws Exception {
        IInstallationSession session = open(SAMPLE_DISTRO);

        assertSame(session, manager.currentSession());
        assertTrue(session.distro().isDistroFound());
        // closeSession is asynchronous. Waiting on its future ensures currentSessionIfOpened is
        // empty when checked.
        manager.closeSession().get(30, TimeUnit.SECONDS);
        assertFalse(manager.currentSessionIfOpened().isPresent());
    }

    @Test
    void folderThatIsNoDistroEndsInSessionFailure() {
        // temp holds no distro, so the opening fails with a DistroDataReadException cause and
        // leaves no session behind.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> open(temp));

        assertInstanceOf(DistroDataReadException.class, failure.getCause());
        assertEquals(0, manager.currentSessionIfOpened().stream().count());
    }

    @Test
    void sessionClosedOrCancelledWhileOpeningIsNotOpened() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // closed while the opening task waits: the opening fails instead of opening a closed session
            CountDownLatch busy = hold(executor);
            // Replaces the manager field with one bound to this executor, so everything that
            // follows runs on the held thread.
            manager = managerOn(executor);
            CompletableFuture<IInstallationSession> opened = new CompletableFuture<>();
            // The opening task is queued behind the held one, so closeSession is requested before
            // it runs. After the latch is released, the opening completes with an
            // IllegalStateException.
            manager.openSession(SAMPLE_DISTRO, callback(opened));
            CompletableFuture<Void> closed = manager.closeSession();
            busy.countDown();
            closed.get(30, TimeUnit.SECONDS);
            assertInstanceOf(IllegalStateException.class,
                    assertThrows(ExecutionException.class, () -> opened.get(30, TimeUnit.SECONDS)).getCause());
            assertFalse(manager.currentSessionIfOpened().isPresent());

            // cancelled before the opening task started: closing does not wait for it
            busy = hold(executor);
            manager = managerOn(executor);
            ISessionFuture opening = manager.openSession(SAMPLE_DISTRO, callback(new CompletableFuture<>()));
            // cancel returns true here because the opening task is still queued behind the held
            // one.
            assertTrue(opening.cancel());
            closed = manager.closeSession();
            busy.countDown();
            closed.get(30, TimeUnit.SECONDS);
        } finally {
            // shutdownNow interrupts a task that is still holding, so a failed assertion cannot
            // leave the thread waiting out its full 30 seconds.
            executor.shutdownNow();
        }
    }

    /** Keeps the executor busy until the returned latch is counted down. */
    private static CountDownLatch hold(ExecutorService executor) {
        CountDownLatch busy = new CountDownLatch(1);
        // The 30-second limit on await frees the thread even if the latch is never counted down.
        executor.submit(() -> busy.await(30, TimeUnit.SECONDS));
        return busy;
    }

    private static IInstallationManager managerOn(ExecutorService executor) {
        // Binds the ExecutorService named by INSTALLER_LOGIC to the given executor, so the manager
        // submits its tasks there.
        return managerWith(binder -> binder.bind(ExecutorService.class)
                .annotatedWith(Names.named(InstallerLogicModule.INSTALLER_LOGIC)).toInstance(executor));
    }
}
