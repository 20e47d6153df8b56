/*
 * Performs file-system chores for host-side installation steps: marking files executable on
 * non-Windows systems, deleting a file together with any parents it leaves empty, and removing
 * empty directories from a tree. Empty-directory removal runs in two phases: an inner visitor
 * walks the tree, records every directory with its depth and flags each directory that has a file
 * somewhere beneath it, then the recorded directories are processed deepest first. That order lets
 * a directory holding only empty subdirectories be deleted after those subdirectories are gone.
 * Outcomes of the removal are reported through callbacks instead of exceptions.
 */
package com._1c.installer.logic.impl.session.gate.host;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.io.FileUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.inject.Inject;

public final class FileOperations
{
    /**
     * Owner read, write and execute; group and others read and execute, that is mode 755.
     */
    private static final ImmutableSet<PosixFilePermission> EXECUTABLE = ImmutableSet.of(PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE);

    @Inject
    private IEnvironment environment;

    public void setExecutable(Iterator<Path> targetFilesIt)
    {
        if (environment.getOsType() == OsType.WINDOWS)
        {
            // On Windows OS there are no executable files
            return;
        }

        try
        {
            while (targetFilesIt.hasNext())
            {
                // isInterrupted leaves the interrupt flag set; files not yet reached keep their
                // old permissions.
                if (Thread.currentThread().isInterrupted())
                {
                    return;
                }

                Path target = targetFilesIt.next();

                Files.setPosixFilePermissions(target, EXECUTABLE);
            }
        }
        catch (IOException ex)
        {
            // The first failure stops the loop; files already handled keep the new permissions.
            throw new UncheckedIOException(ex);
        }
    }

    public void deleteWithEmptyParents(Path file) throws IOException
    {
        Files.deleteIfExists(file);
        // Parents are removed bottom-up while each is empty; nothing above the first non-empty
        // directory is touched. A relative path has no root, so no parents are deleted for it.
        deleteParents(file.getParent());
    }

    /**
     * Deletes empty directories under the given root, deepest first.
     * 
     * @param root directory to start with
     * @param deleted invoked for every deleted directory
     * @param failure invoked when the tree cannot be walked or a directory cannot be deleted
     * @param hasFiles invoked for every non-empty directory
     */
    public void deleteEmptyDirectories(Path root, Consumer<Path> deleted, BiConsumer<Path, Exception> failure,
            Consumer<Path> hasFiles)
    {
        if (Files.notExists(root))
        {
            return;
        }

        DirTraverser traverser = new DirTraverser(root);
        try
        {
            // If the walk fails, the failure is reported for root and the directories recorded
            // before it are still processed below.
            traverser.walkFileTree();
        }
        catch (IOException e)
        {
            failure.accept(root, e);
        }

        SortedSet<LeveledPath> lst = traverser.getList();
        lst.forEach(lp -> deleteDirIfEmpty(deleted, failure, hasFiles, lp));
    }

    private static void deleteDirIfEmpty(Consumer<Path> deleted, BiConsumer<Path, Exception> failure,
            Consumer<Path> hasFiles, LeveledPath lp)
    {
        // A directory under which a file was seen is reported, not deleted; a directory holding
        // only empty subdirectories is not flagged and is deleted.
        if (lp.isHasFiles())
        {
            hasFiles.accept(lp.getPath());
        }
        else
        {
            final Path f = lp.getPath();
            try
            {
                FileUtil.delete(f, 50, 50L, TimeUnit.MILLISECONDS);

                deleted.accept(f);
            }
            catch (IOException e)
            {
                // A failed deletion is reported and processing continues with the next directory.
                failure.accept(f, e);
            }
        }
    }

    private static void deleteParents(@Nullable Path dir) throws IOException
    {
        // Stops at a null parent, at a path without a root, and at the file-system root itself.
        if ((dir == null) || (dir.getRoot() == null) || dir.getRoot().equals(dir))
        {
            return;
        }

        boolean proceed = false;
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir))
        {
            if (!paths.iterator().hasNext())
            {
                Files.deleteIfExists(dir);
                proceed = true;
            }
        }
        catch (NoSuchFileException ex)
        {
            // A directory that is already gone counts as removed, so the climb continues to its
            // parent.
            proceed = true;
        }

        if (proceed)
        {
            deleteParents(dir.getParent());
        }
    }

    @VisibleForTesting
    static class DirTraverser extends SimpleFileVisitor<Path>
    {
        private final Path root;
        /**
         * Every directory visited, kept deepest first by the LeveledPath ordering.
         */
        private final SortedSet<LeveledPath> ordered = new TreeSet<>();
        /**
         * Finds a directory's record by absolute path so visitFile can flag it.
         */
        private final Map<Path, LeveledPath> ref = new HashMap<>();

        DirTraverser(Path root)
        {
            // A normalized absolute root makes the walk's paths start with it, so the startsWith
            // checks in visitFile and the keys in ref agree.
            this.root = root.toAbsolutePath().normalize();
        }

        void walkFileTree() throws IOException
        {
            Files.walkFileTree(root, this);
        }

        SortedSet<LeveledPath> getList()
        {
            return Collections.unmodifiableSortedSet(ordered);
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
        {
            final Path d = dir.isAbsolute() ? dir : dir.toAbsolutePath().normalize();
            // The level counts the name elements between root and this directory, e.g. root/a/b
            // gives 2.
            int l = root.relativize(d).getNameCount();

            final LeveledPath lp = LeveledPath.of(l, d);
            ordered.add(lp);
            ref.put(d, lp);

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
        {
            final Path f = file.isAbsolute() ? file : file.toAbsolutePath().normalize();

            // mark all parents as non-empty
            for (Path p = f.getParent(); (p != null) && p.startsWith(root); p = p.getParent())
            {
                // The climb goes parent by parent until it leaves root; stopping at the first
                // already-flagged ancestor means each directory is flagged at most once.
                LeveledPath lp = ref.get(p);
                if (lp != null)
                {
                    // already marked, so its parents are marked too
                    if (lp.isHasFiles())
                    {
                        break;
                    }

                    lp.setHasFiles(true);
                }
            }

            return FileVisitResult.CONTINUE;
        }
    }

    @VisibleForTesting
    static final class LeveledPath implements Comparable<LeveledPath>
    {
        private final int level;
        private final Path path;
        /**
         * Set during the walk when a file is found beneath this directory; never cleared.
         */
        private boolean hasFiles;

        private LeveledPath(int level, Path path)
        {
            this.level = level;
            this.path = path;
        }

        @Override
        public int compareTo(LeveledPath o)
        {
            // Higher level sorts first and ties go by descending path, so r/a/b precedes r/a,
            // which precedes r. Levels are small, so the subtraction cannot overflow.
            int l = o.level - level;
            return l != 0 ? l : o.path.compareTo(path);
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder("LeveledPath [");
            sb.append("level=[").append(level).append(']');
            sb.append(", hasFiles=[").append(hasFiles).append(']');
            sb.append(", path=[").append(path).append(']');
            sb.append(']');
            return sb.toString();
        }

        static LeveledPath of(int level, Path path)
        {
            return new LeveledPath(level, path);
        }

        Path getPath()
        {
            return path;
        }

        @VisibleForTesting
        int getLevel()
        {
            return level;
        }

        boolean isHasFiles()
        {
            return hasFiles;
        }

        void setHasFiles(boolean hasFiles)
        {
            this.hasFiles = hasFiles;
        }
    }
}
