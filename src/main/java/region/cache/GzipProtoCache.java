/*
 * Reads and writes per-chunk ChunkData as protostuff messages wrapped in gzip, plugged into
 * FileCache through its readCache, shouldSave and writeObject hooks. Reading decodes with each
 * message's own schema via mergeFrom; writing encodes with ChunkData.SCHEMA. shouldSave rejects
 * data without block entries and, when Config.pruneUnused is on, first removes palette entries no
 * block points at, so pruning happens as part of the save decision.
 */
package region.cache;

import io.protostuff.CodedInput;
import io.protostuff.LinkedBuffer;
import io.protostuff.Message;
import io.protostuff.ProtostuffOutput;
import io.protostuff.Schema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipProtoCache extends FileCache {

    public GzipProtoCache(File cacheFolder) throws IOException {
        super(cacheFolder);
    }

    static void mergeFrom(InputStream in, Message message, Schema schema) throws IOException {
        final CodedInput input = new CodedInput(in, true);
        // Raising the size limit to Integer.MAX_VALUE keeps large cache files from failing the
        // reader's byte limit.
        input.setSizeLimit(Integer.MAX_VALUE);
        schema.mergeFrom(input, message);
        // A last tag of 0 means the input ended cleanly; any other value makes this check throw.
        input.checkLastTagWas(0);
    }

    public static void readMessage(InputStream input, Message message) throws IOException {
        mergeFrom(input, message, message.cachedSchema());
    }

    @Override
    protected ChunkData readCache(InputStream inputStream, int version) throws IOException {
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream)) {
            ChunkData result = ChunkData.create();
            readMessage(gzipInputStream, result);
            return result;
        }
    }

    @Override
    protected boolean shouldSave(Object object) {
        return hasEntries((ChunkData) object);
    }

    @Override
    protected OutputStream writeObject(OutputTarget file, Object object) throws IOException {
        return writeCompressed(file, (ChunkData) object);
    }

    protected GZIPOutputStream writeCompressed(OutputTarget file, ChunkData data) throws IOException {
        // The stream is returned unfinished and unclosed, so the caller must finish or close it
        // for the gzip trailer to be written.
        GZIPOutputStream stream = new GZIPOutputStream(file);
        LinkedBuffer buffer = LinkedBuffer.allocate(16384);
        ProtostuffOutput output = new ProtostuffOutput(buffer, stream);
        ChunkData.SCHEMA.writeTo(output, data);
        LinkedBuffer.writeTo(stream, buffer);
        return stream;
    }

    /**
     * Returns false for a null or empty block map; otherwise it may prune the palette in place
     * before returning true, so calling it changes data.
     */
    protected boolean hasEntries(ChunkData data) {
        if (data.getBlocks() == null
                || data.getBlocks().size() == 0) {
            return false;
        }
        if (Config.pruneUnused) {
            pruneUnusedEntries(data);
        }

        return true;
    }

    // Drops chunk store entries whose id is not referenced by any block entry
    private void pruneUnusedEntries(ChunkData data) {
        ChunkStore chunkStore = data.getBlockPalette();

        if (chunkStore == null || chunkStore.getEntries() == null) {
            return;
        }

        // Palette ids referenced by blocks, possibly repeated; for example blocks using ids 1 and
        // 3 against palette entries 1, 2 and 3 leave only entry 2 to remove.
        List<Integer> usedEntries = new ArrayList<>();
        for (Map.Entry<String, BlockDataEntry> entry : data.getBlocks().entrySet()) {
            usedEntries.add(entry.getValue().getPaletteId());
        }

        if (usedEntries.size() <= 0) {
            return;
        }

        // Removing through the iterator lets entries be dropped from the palette map while it is
        // being walked.
        Iterator<Map.Entry<Integer, String>> iterator = chunkStore.getEntries().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> entry = iterator.next();
            if (!usedEntries.contains(entry.getKey())) {
                iterator.remove();
            }
        }
    }
}
