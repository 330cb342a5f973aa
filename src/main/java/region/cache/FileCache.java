package region.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * One region file holding many chunks by chunk key "x.z". The file holds a format version, the
 * number of chunks, then each chunk's key and its bytes as writeObject wrote them. Chunks are read
 * from those bytes when first loaded.
 */
public abstract class FileCache {
	/**
	 * read checks this exactly, so a new value makes every existing file fail to load with
	 * IOException.
	 */
	static final int VERSION = 1;
	final File file;
	/** The loaded chunks; concurrent, since RegionFile iterates and removes while it saves. */
	final Map<String, ChunkData> chunks = new ConcurrentHashMap<>();
	/** The file's chunks as stored, or null until they are read again after a release. */
	private Map<String, byte[]> stored;

	public FileCache(File file) throws IOException {
		this.file = file;
		// Read at once, so a file of another format fails the constructor with IOException.
		this.stored = read();
	}

	private Map<String, byte[]> read() throws IOException {
		Map<String, byte[]> result = new LinkedHashMap<>();
		if (!file.exists()) {
			return result;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			int version = in.readInt();
			int count = in.readInt();
			if (version != VERSION || count < 0) {
				throw new IOException("Not a region file of version " + VERSION + ": " + file);
			}
			for (int i = 0; i < count; i++) {
				String key = in.readUTF();
				int length = in.readInt();
				// A damaged length cannot ask for more bytes than the whole file holds.
				if (length < 0 || length > file.length()) {
					throw new IOException("Bad chunk length " + length + " in " + file);
				}
				byte[] bytes = new byte[length];
				in.readFully(bytes);
				result.put(key, bytes);
			}
			// Any byte after the last chunk marks the file as damaged.
			if (in.read() != -1) {
				throw new IOException("Trailing bytes in " + file);
			}
		}
		return result;
	}

	private Map<String, byte[]> stored() throws IOException {
		// Null after a save with release; the file is read again, and a missing file gives an
		// empty map.
		if (stored == null) {
			stored = read();
		}
		return stored;
	}

	public ChunkData getLoaded(String key) {
		return chunks.get(key);
	}

	/** The loaded chunk, else the stored one (then kept loaded), else null. */
	public ChunkData load(String key) throws IOException {
		ChunkData chunkData = chunks.get(key);
		if (chunkData != null) {
			return chunkData;
		}
		byte[] bytes = stored().get(key);
		if (bytes == null) {
			return null;
		}
		// The parsed chunk stays in chunks; its stored bytes remain until the next save replaces
		// them.
		chunkData = readCache(new ByteArrayInputStream(bytes), VERSION);
		chunks.put(key, chunkData);
		return chunkData;
	}

	public ChunkData getOrCreate(String key, Function<String, ChunkData> creator) throws IOException {
		ChunkData chunkData = load(key);
		if (chunkData == null) {
			chunkData = creator.apply(key);
			chunks.put(key, chunkData);
		}
		return chunkData;
	}

	public void unload(String key) {
		chunks.remove(key);
	}

	/**
	 * Writes the loaded chunks that shouldSave accepts and the stored chunks that are not loaded;
	 * a file left with no chunk is deleted. unload drops the loaded chunks, release the stored
	 * bytes.
	 */
	public void save(boolean unload, boolean release) throws IOException {
		// Starts from the stored chunks, so chunks never loaded are written back unchanged.
		Map<String, byte[]> result = new LinkedHashMap<>(stored());
		for (Map.Entry<String, ChunkData> entry : chunks.entrySet()) {
			if (!shouldSave(entry.getValue())) {
				// A loaded chunk that shouldSave rejects is removed from the file, even when it
				// was stored before.
				result.remove(entry.getKey());
				continue;
			}
			OutputTarget target = new OutputTarget();
			// Closed before toByteArray so the returned stream has passed all its bytes to target.
			writeObject(target, entry.getValue()).close();
			result.put(entry.getKey(), target.toByteArray());
		}
		if (result.isEmpty()) {
			Files.deleteIfExists(file.toPath());
		} else {
			Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
				out.writeInt(VERSION);
				out.writeInt(result.size());
				for (Map.Entry<String, byte[]> entry : result.entrySet()) {
					out.writeUTF(entry.getKey());
					out.writeInt(entry.getValue().length);
					out.write(entry.getValue());
				}
			}
		}
		stored = release ? null : result;
		if (unload) {
			chunks.clear();
		}
	}

	public void flush() {
		try {
			save(false, false);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected abstract ChunkData readCache(InputStream inputStream, int version) throws IOException;

	protected abstract boolean shouldSave(Object object);

	protected abstract OutputStream writeObject(OutputTarget file, Object object) throws IOException;

	/** Receives the bytes of one chunk. */
	protected static class OutputTarget extends ByteArrayOutputStream {
	}
}
