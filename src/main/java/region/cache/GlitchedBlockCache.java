/*
 * Keeps a gzip-compressed, protostuff-encoded set of chunk keys whose glitched blocks have already
 * been fixed, stored as one file in the given directory. load must run first: it reads the file or
 * starts an empty set, and while no set exists markFixed does nothing and isFixed answers false.
 * markFixed records chunks and raises the dirty flag, and save writes the whole set on an async
 * task only when that flag is set. All of this is skipped when Config.fixGlitchedBlocks is off.
 */
package region.cache;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Chunk;

public class GlitchedBlockCache {
    private static final int BUFFER_SIZE = 8192;
    private final File directory;
    /**
     * Set by markFixed; save writes nothing while it is false.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();
    /**
     * Stays null until load creates it, so a disabled feature or a load that fails before the set
     * is built turns markFixed and isFixed into no-ops.
     */
    private GlitchedBlockSet cache;
    private File file;
    private final Lock lock;

    public GlitchedBlockCache(File directory) {
        this.directory = directory;
        // Only the write half of a fresh read-write lock is kept, so it acts as a plain exclusive
        // reentrant lock.
        lock = new ReentrantReadWriteLock().writeLock();
    }

    void load() {
        if (!Config.fixGlitchedBlocks) {
            return;
        }
        file = new File(directory, "fixed_glitched_blocks.pregion");
        if (file.exists()) {
            try {
                // Integer division by 1024 gives whole KiB, so any file of 256 KiB (262144 bytes)
                // or more is deleted rather than parsed; for example 300000 bytes gives 292 and is
                // dropped.
                if (file.exists() && file.length() / 1024L >= 256L) {
                    if (file.delete()) {
                        Logger.info("Cleaned up fixed_glitched_blocks.nbt file (size > 512KB)");
                        cache = GlitchedBlockSet.create();
                        return;
                    } else {
                        Logger.warn("Failed to clean up fixed_glitched_blocks.nbt file (size > 512KB)");
                    }
                }
                // Reached for normal-sized files and also when deleting an oversized file failed,
                // in which case it is parsed anyway.
                try (FileInputStream fileInputStream = new FileInputStream(file);
                     GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream)) {
                    cache = GlitchedBlockSet.create();
                    GzipProtoCache.readMessage(gzipInputStream, cache);
                }
            } catch (Exception e) {
                // An unreadable or corrupt file is removed so the next load starts fresh; cache
                // keeps whatever was built before the failure, which is null if the streams could
                // not be opened.
                if (file.delete()) {
                    Logger.severe("Error loading world '" + file.getName() + "' file. Regenerated: " + file.getAbsoluteFile());
                } else {
                    Logger.error("Error loading file, also failed to delete it. Stop the server and try to delete the file manually: " + file.getAbsolutePath(), e);
                }
            }
        } else {
            cache = GlitchedBlockSet.create();
        }
    }

    void save() {
        if (!Config.fixGlitchedBlocks) {
            return;
        }
        if (!dirty.get()) {
            return;
        }
        try {
            // The lock guards only the submission of the async task; the file write itself runs
            // later on the scheduler thread, after unlock.
            lock.lock();

            Scheduler.runAsync(() -> {
                try {
                    if (!file.exists()) {
                        Files.createDirectories(file.getParentFile().toPath());

                        try {
                            // Another writer may create the file between the exists check and this
                            // call, so that case is ignored.
                            Files.createFile(file.toPath());
                        } catch (FileAlreadyExistsException ignored) {
                        }
                    }

                    try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                         GZIPOutputStream gzip = new GZIPOutputStream(fileOutputStream)) {
                        LinkedBuffer buffer = LinkedBuffer.allocate(BUFFER_SIZE);
                        ProtostuffOutput output = new ProtostuffOutput(buffer, gzip);
                        GlitchedBlockSet.SCHEMA.writeTo(output, cache);
                        // Flushes what the protostuff output still holds in the buffer into the
                        // gzip stream; finish then writes the gzip trailer before the streams
                        // close.
                        LinkedBuffer.writeTo(gzip, buffer);
                        gzip.finish();
                    }
                } catch (IOException e) {
                    Logger.error("Error saving 'already fixed glitched blocks' chunks cache, please try to delete the file: " + file.getAbsolutePath(), e);
                }
            });

        } finally {
            lock.unlock();
        }
    }

    public void markFixed(Chunk chunk) {
        if (cache != null) {
            cache.add(RegionFile.chunkKeyOf(chunk));
            dirty.set(true);
        }
    }

    /**
     * Membership is checked on the key set, so it answers false for any chunk never passed to
     * markFixed since the set was loaded.
     */
    public boolean isFixed(Chunk chunk) {
        if (cache == null) {
            return false;
        }
        return cache.getKeys().contains(RegionFile.chunkKeyOf(chunk));
    }

}
