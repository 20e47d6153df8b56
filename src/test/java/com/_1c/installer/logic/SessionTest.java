package com._1c.installer.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.installer.logic.session.DistroDataReadException;
import com._1c.installer.logic.session.IInstallationSession;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SessionTest extends InstallerTestBase {

    @Test
    void opensOnDistroFolderAndCloses() throws Exception {
        IInstallationSession session = open(SAMPLE_DISTRO);

        assertSame(session, manager.currentSession());
        assertTrue(session.distro().isDistroFound());
        manager.closeSession().get(30, TimeUnit.SECONDS);
        assertFalse(manager.currentSessionIfOpened().isPresent());
    }

    @Test
    void folderThatIsNoDistroEndsInSessionFailure() {
        ExecutionException failure = assertThrows(ExecutionException.class, () -> open(temp));

        assertInstanceOf(DistroDataReadException.class, failure.getCause());
        assertEquals(0, manager.currentSessionIfOpened().stream().count());
    }
}
