package dev.raltelor.product.install;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exclusive, non-blocking and not re-entrant lock on transactions/add-only.lock. Code that runs
 * under it must never acquire it again. The lock file is never deleted.
 */
final class InstallationLock implements AutoCloseable {
    /**
     * Lock files held in this JVM. Each screen owns its own controller thread, and a second holder
     * must get an IOException rather than the JVM's OverlappingFileLockException.
     */
    private static final Set<Path> HELD = ConcurrentHashMap.newKeySet();

    private final Path path;
    private final FileChannel channel;
    private final FileLock lock;

    private InstallationLock(Path path, FileChannel channel, FileLock lock) {
        this.path = path;
        this.channel = channel;
        this.lock = lock;
    }

    static InstallationLock acquire(Path transactions) throws IOException {
        TransactionFiles.directory(transactions);
        Path path = transactions.resolve("add-only.lock");
        if (!HELD.add(path)) throw busy();
        FileChannel channel = null;
        try {
            channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS);
            AddOnlyInstaller.regular(path);
            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException overlapping) {
                lock = null;
            }
            // null means another process holds it.
            if (lock == null) throw busy();
            return new InstallationLock(path, channel, lock);
        } catch (IOException | RuntimeException failure) {
            if (channel != null) {
                try { channel.close(); } catch (IOException cleanup) { failure.addSuppressed(cleanup); }
            }
            HELD.remove(path);
            throw failure;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            lock.release();
            channel.close();
        } finally {
            HELD.remove(path);
        }
    }

    private static IOException busy() {
        return new IOException("Another installation/recovery holds the workspace lock");
    }
}
