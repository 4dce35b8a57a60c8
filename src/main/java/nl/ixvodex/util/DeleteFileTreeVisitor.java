/*
 * Deletes a directory tree as a FileVisitor walk reaches it. Files are removed when visited and
 * each directory after its contents, and errors are collected rather than stopping the walk. With
 * cleanDir the starting directory itself is kept and only emptied.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

final class DeleteFileTreeVisitor implements FileVisitor<Path> {
    private final boolean cleanDir;
    /**
     * Only the first failure is kept; later ones are dropped, and every callback still returns
     * CONTINUE.
     */
    private IOException firstException = null;
    /**
     * Directory depth, incremented on entering and decremented on leaving, so it drops back to 0
     * only when the root directory finishes.
     */
    private int level = 0;

    DeleteFileTreeVisitor(boolean cleanDir) {
        this.cleanDir = cleanDir;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        level++;
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        ThreadUtils.checkInterrupted();
        if (attrs.isDirectory())
            return FileVisitResult.CONTINUE;
        try {
            Files.deleteIfExists(file);
        } catch (IOException exception) {
            if (firstException == null) firstException = exception;
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exception) {
        if (firstException == null) firstException = exception;
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exception) {
        level--;
        if (firstException == null) firstException = exception;
        if (level == 0 && cleanDir) return FileVisitResult.CONTINUE;
        try {
            Files.deleteIfExists(dir);
        } catch (IOException x) {
            if (firstException == null) firstException = x;
        }
        return FileVisitResult.CONTINUE;
    }

    IOException getFirstException() {
        return firstException;
    }
}
