/*
 * Copies selected entries of a distribution JAR into a target directory, reporting progress and
 * honouring suspension and thread interruption. extractDataFiles walks the entries supplied by the
 * injected distroDataService. It maps each entry name to manifest form to test membership in the
 * requested set, and to a platform relative path to place the file. Copied bytes become progress
 * weight per whole mebibyte, and the sum is returned. An interruption removes the partially
 * written file and ends extraction early.
 */
package com._1c.installer.logic.impl.session.install.plan.steps.arc;

import com._1c.installer.distro.service.IDistroDataService;
import com._1c.installer.logic.impl.session.install.plan.steps.base.InstallationSuspensionRoutine;
import com._1c.installer.logic.impl.session.install.plan.steps.base.ProgressTracker;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts distribution data files to the target directory.
 */
public class JarExtractor
{

  /**
   * Logger.
   */
  private Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * {@link IDistroDataService}.
   */
  @Inject
  private IDistroDataService distroDataService;

  /**
   * Returns a datapath relative to the destination dir.
   *
   * @param manifestPath path in the manifest
   * @return the destination relative path
   */
  @Nonnull
  public static String dataPath(String manifestPath)
  {
    // cut slash from the left as destinationPath will be resolved against destinationDir
    if (manifestPath.charAt(0) == '/')
      return manifestPath.substring(1);

    // A path without a leading slash is already relative and is returned as is; '/bin/a.dll'
    // yields 'bin/a.dll'. The argument must be non-empty, since charAt(0) is read first.
    return manifestPath;
  }

  /**
   * Returns the progress weight added to the tracker, which is zero when there is no tracker or no
   * positive mbWeight.
   */
  public double extractDataFiles(JarFile ar, Collection<String> dataPaths, Path targetDir, @Nullable BigDecimal mbWeight,
      @Nullable ProgressTracker progressTracker, @Nullable InstallationSuspensionRoutine installationSuspensionRoutine)
  {
    Preconditions.checkArgument(ar != null, "ar must not be null");

    BigDecimal trackedWeight = BigDecimal.ZERO;

    try
    {
      Files.createDirectories(targetDir);

      byte[] buf = new byte[1024 * 1024];

      Iterator<JarEntry> it = distroDataService.dataStream(ar).iterator();
      while (it.hasNext())
      {
        // An interruption between entries ends extraction without an exception and returns the
        // weight reported so far.
        if (Thread.currentThread().isInterrupted())
        {
          logger.debug("Data files extraction was interrupted");
          return trackedWeight.doubleValue();
        }

        JarEntry je = it.next();
        // Membership is tested on the manifest form of the entry name, with its first path segment
        // dropped. Directory entries are skipped because parent directories are created for each
        // file.
        if (dataPaths.contains(zipPathToManifestPath(je.getName())) && !je.isDirectory())
        {
          String destination = zipPathToRelativePath(je.getName());

          Path targetFile = targetDir.resolve(destination).toAbsolutePath();
          Files.createDirectories(targetFile.getParent());

          try (InputStream input = ar.getInputStream(je);
              OutputStream output = Files.newOutputStream(targetFile))
          {
            logger.trace("Copying file {}", targetFile);

            int n;
            // Counts bytes not yet reported as progress, per file, so a remainder below one
            // mebibyte at the end of a file is never reported.
            int tracked = 0;
            while ((n = input.read(buf)) > 0)
            {
              if (Thread.currentThread().isInterrupted())
              {
                logger.debug("Data files extraction was interrupted");
                Files.deleteIfExists(targetFile);
                break;
              }
              output.write(buf, 0, n);

              if (progressTracker != null && mbWeight != null && mbWeight.compareTo(BigDecimal.ZERO) > 0)
              {
                tracked += n;
                final int MEGABYTE = 1024 * 1024;
                // Weight is added per whole mebibyte and the rest is carried: 1,572,864 bytes
                // report mbWeight times 1 and leave 524,288 in tracked.
                if (tracked > MEGABYTE)
                {
                  BigDecimal weight = mbWeight.multiply(BigDecimal.valueOf(tracked / MEGABYTE));
                  progressTracker.addProgressWeight(weight.doubleValue());
                  tracked %= MEGABYTE;
                  trackedWeight = trackedWeight.add(weight);
                }
              }
              // The tracker is suspended during the wait and resumed whether the wait ends
              // normally or by interruption.
              if (installationSuspensionRoutine != null && installationSuspensionRoutine.isSuspensionRequested())
              {
                if (progressTracker != null)
                {
                  progressTracker.suspend();
                }
                try
                {
                  installationSuspensionRoutine.suspendIfRequested();
                  if (progressTracker != null)
                  {
                    progressTracker.resume();
                  }
                }
                catch (InterruptedException e)
                {
                  if (progressTracker != null)
                  {
                    progressTracker.resume();
                  }
                  // Restoring the flag makes the entry loop return before the next entry.
                  Thread.currentThread().interrupt();
                  Files.deleteIfExists(targetFile);
                  break;
                }
              }

            }

            logger.info(IMessagesList.Messages.fileCreated(targetFile));
          }
          catch (InterruptedIOException | ClosedByInterruptException ex)
          {
            // I/O failures caused by interruption delete the partial file and restore the flag so
            // the entry loop stops; other IOExceptions are rethrown unchecked.
            logger.debug("Data files extraction was interrupted: {}", ex.getMessage());
            Files.deleteIfExists(targetFile);
            Thread.currentThread().interrupt();
          }
        }
      }
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }

    return trackedWeight.doubleValue();
  }

  private static String zipPathToRelativePath(String path)
  {
    // Either slash is mapped to the platform separator; on Windows 'data/bin/a.dll' becomes
    // 'bin\a.dll'.
    char current = File.separatorChar;
    char target = current == '/' ? '\\' : '/';

    String p = path.replace(target, current);
    p = trimSlashesFromRight(p, current);
    // Drops the first segment; a name with no separator is returned whole because indexOf gives
    // -1.
    return p.substring(p.indexOf(current) + 1);
  }

  private static String zipPathToManifestPath(String path)
  {
    String p = path.replace('\\', '/');
    p = trimSlashesFromRight(p, '/');
    // Same trimming and first-segment removal, but always with '/', the form compared against
    // dataPaths.
    return p.substring(p.indexOf('/') + 1);
  }

  private static String trimSlashesFromRight(String value, char slash)
  {
    // find the last character that is not a slash
    int i = value.length() - 1;
    // 'a/b//' becomes 'a/b'; a string made only of slashes becomes empty.
    for (; i >= 0 && value.charAt(i) == slash; i--)
    {
    }
    return value.substring(0, i + 1);
  }
}
