/*
 * Keeps a cache of custom block data for one region of one world. The data lives in a gzip chunk
 * store for a single region file, plus a glitched-block record in that file's folder. Callers read
 * and write per-block fields (palette ids, text, seeds, items, numbers, flags) through a Block,
 * Chunk, Location or raw coordinates. Every path first resolves a chunk through loadOrCreateChunk
 * and then a block key inside it, and writes set the shared dirty flag. Each chunk lookup stamps
 * access times that drive expiry, and tryUnload either saves the whole region after a minute idle
 * or drops only expired chunks.
 */
package region.cache;

import ia.nms.nbt.NItem;
import ia.nms.block.NmsBlockUpdater;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class RegionFile {
  public final GlitchedBlockCache glitchedBlocks;
  public final GzipProtoCache chunkStorage;
  /**
   * Combines the world with regionX and regionZ through regionHash. chunkRegionHash gives the same
   * value for any chunk whose coordinates, shifted right by 5, equal regionX and regionZ.
   */
  public final int hash;
  public final World world;
  /**
   * Idle time in milliseconds. Both the whole-region check in isExpired and the per-chunk check in
   * isKeyExpired use it.
   */
  private static final long EXPIRY_MILLIS = 60000L;
  /**
   * Only the write lock of a fresh ReentrantReadWriteLock is kept, so it acts as one exclusive,
   * reentrant lock around constructor setup, chunk loading and saveRegion.
   */
  private final Lock lock;
  /**
   * Holds the last access time in milliseconds per chunk key, written by markAccessed and read by
   * isKeyExpired. This class only adds or overwrites entries here and never removes them.
   */
  private final Map<String, Long> expiryMap = Collections.synchronizedMap(new HashMap<>());
  // Marks the chunk data as modified, so unchanged regions are not saved
  final AtomicBoolean dirty = new AtomicBoolean();
  final String fileName;
  final int regionX;
  final int regionZ;
  /**
   * Time of the latest access to any chunk of this region, which isExpired compares with
   * EXPIRY_MILLIS.
   */
  private long checkTime;

  /**
   * The file name needs integers as its second and third dot-separated parts, so "r.3.-2.x" gives
   * regionX 3 and regionZ -2. A name with fewer than three parts throws
   * ArrayIndexOutOfBoundsException, and a non-number part throws NumberFormatException. Under the
   * lock, the glitched-block cache is built from the parent folder and loaded before the chunk
   * store is opened. The check time is then started.
   */
  public RegionFile(File regionFile, World world) throws IOException {
    this.world = world;
    lock = new ReentrantReadWriteLock().writeLock();
    String[] split = (fileName = regionFile.getName()).split("\\.");
    regionX = Integer.parseInt(split[1]);
    regionZ = Integer.parseInt(split[2]);
    hash = regionHash(world, regionX, regionZ);
    try {
      lock.lock();
      glitchedBlocks = new GlitchedBlockCache(regionFile.getParentFile());
      glitchedBlocks.load();
      chunkStorage = new GzipProtoCache(regionFile);
    } finally {
      lock.unlock();
    }
    updateCheckTime();
  }

  /**
   * Function to load a Chunk from storage.
   *
   * @param chunkX The x coordinate of the chunk.
   * @param chunkZ The z coordinate of the chunk.
   * @return The loaded chunk.
   */
  public ChunkData loadOrCreateChunk(int chunkX, int chunkZ, boolean createIfNotPresent) {
    // Create a string key for the chunk.
    String key = chunkKey(chunkX, chunkZ);
    // This runs before the cache check, so a hit on an already loaded chunk still refreshes the
    // region's check time and this chunk's expiry stamp.
    markAccessed(key);
    // Loaded chunks are returned without taking the lock; only a miss goes on to the locked load
    // below.
    ChunkData chunkData = this.chunkStorage.getLoaded(key);
    if (chunkData != null) {
      return chunkData;
    }
    try {
      // Acquire the lock for synchronized access to the chunk.
      lock.lock();
      Stopwatch timer = new Stopwatch();
      // When the store calls the factory for a missing chunk, the factory clears existed. That way
      // the slow-load message below is logged only for chunks that were read, not for new ones.
      if (createIfNotPresent) {
        AtomicBoolean existed = new AtomicBoolean(true);
        chunkData = this.chunkStorage.getOrCreate(key, s -> {
          existed.set(false);
          if (Config.debug) {
            Logger.info("Created chunk '" + chunkX + "," + chunkZ + "' " + this.describeRegion());
          }
          return ChunkData.create();
        });
        if (existed.get() && Config.debug) {
          long millis = timer.elapsedMillis();
          // Loads at or above Config.slowLogThresholdMillis are logged, so a threshold of 0 logs
          // every load in debug mode.
          if (millis >= Config.slowLogThresholdMillis) {
            Logger.info("Loaded chunk '" + chunkX + "," + chunkZ + "' in " + millis + "ms | " + this.describeRegion());
          }
        }
      } else {
        try {
          // This load does not create anything, and it can give null. That null is returned as is
          // and makes hasChunk false.
          chunkData = this.chunkStorage.load(key);
        } catch (EOFException ignore) {
          // An EOFException from the read is answered with a fresh empty chunk and a warning
          // instead of an error.
          chunkData = ChunkData.create();
          Logger.warn("Empty chunk will be used to avoid problems for chunk " + key + " | " + this.describeRegion());
        }
        if (chunkData != null && Config.debug) {
          long millis = timer.elapsedMillis();
          if (millis >= Config.slowLogThresholdMillis) {
            Logger.info("Loaded chunk '" + chunkX + "," + chunkZ + "' of '" + this.fileName + "' in " + millis + "ms | " + this.describeRegion());
          }
        }
      }
    } catch (Throwable e) {
      // Any other Throwable, including Errors, is logged, and a fresh empty chunk is returned
      // instead of the exception reaching the caller.
      Logger.error("Failed to load chunk '" + chunkX + ", " + chunkZ + "' | " + this.describeRegion(), e);
      Logger.warn("Empty chunk will be used to avoid problems for chunk " + key + " | " + this.describeRegion());
      chunkData = ChunkData.create();
    } finally {
      lock.unlock();
    }
    return chunkData;
  }

  /**
   * Read-only lookups go through readChunk and never create a chunk; write paths use
   * getOrCreateChunk instead.
   */
  private ChunkData readChunk(int chunkX, int chunkZ) {
    return loadOrCreateChunk(chunkX, chunkZ, false);
  }

  private ChunkData readChunkOf(Chunk chunk) {
    return readChunk(chunk.getX(), chunk.getZ());
  }

  private ChunkData getOrCreateChunk(int chunkX, int chunkZ) {
    return loadOrCreateChunk(chunkX, chunkZ, true);
  }

  private ChunkData getOrCreateChunkOf(Chunk chunk) {
    return getOrCreateChunk(chunk.getX(), chunk.getZ());
  }

  /**
   * Loads without creating, so a missing chunk stays missing; the result is whether that load
   * returned a chunk.
   */
  public boolean hasChunk(int chunkX, int chunkZ) {
    return readChunk(chunkX, chunkZ) != null;
  }

  public boolean hasChunkAt(Chunk chunk) {
    return hasChunk(chunk.getX(), chunk.getZ());
  }

  /**
   * Get the stored data of a Block in a Chunk.
   *
   * @param chunk      The chunk to retrieve the Block from.
   * @param x The x coordinate of the Block.
   * @param y The y coordinate of the Block.
   * @param z The z coordinate of the Block.
   * @return The Block data at the specified coordinates, or null.
   */
  private BlockDataEntry getBlockDataInChunk(Chunk chunk, int x, int y, int z) {
    ChunkData chunkData= readChunkOf(chunk);
    if (chunkData == null) {
      return null;
    }
    // The coordinates are world block coordinates, and blockKeyInChunk reduces x and z to the
    // chunk's 0..15 range.
    return chunkData.getBlock(blockKeyInChunk(x, y, z));
  }

  private BlockDataEntry getBlockDataAtLocation(Location loc) {
    return getBlockDataInChunk(loc.getChunk(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
  }

  private BlockDataEntry getBlockDataAtBlock(Block block) {
    return getBlockDataInChunk(block.getChunk(), block.getX(), block.getY(), block.getZ());
  }

  // Get the block data from a Block, or create it if it doesn't exist.
  private BlockDataEntry getOrCreateBlockDataInChunk(Chunk chunk, int x, int y, int z) {
    return getOrCreateBlockData(chunk.getX(), chunk.getZ(), x, y, z);
  }

  /**
   * Works in a chunk that is created if needed. A missing block entry is added with palette id 0,
   * which hasCustomBlock and getBlockTypeName treat as no custom type, yet hasBlockFlag then
   * reports true for it.
   */
  private BlockDataEntry getOrCreateBlockData(int chunkX, int chunkZ, int x, int y, int z) {
    String key = blockKeyInChunk(x, y, z);
    ChunkData chunkData = getOrCreateChunk(chunkX, chunkZ);
    BlockDataEntry existing = chunkData.getBlock(key);
    if (existing != null) {
      return existing;
    }
    BlockDataEntry blockData = BlockDataEntry.create().withPaletteId(0);
    dirty.set(true);
    chunkData.putBlock(key, blockData);
    return blockData;
  }

  // Get the block data from a Block, or create it if it doesn't exist.
  private BlockDataEntry getOrCreateBlockDataAtBlock(Block block) {
    // Chunk coordinates come from arithmetic shifts, which floor: block x 37 falls in chunk 2, and
    // block x -1 in chunk -1.
    return getOrCreateBlockData(block.getX() >> 4, block.getZ() >> 4, block.getX(), block.getY(), block.getZ());
  }

  // This will check if the chunk holds data for the Block.
  public boolean hasBlockFlag(Chunk chunk, int x, int y, int z) {
    ChunkData chunkData = readChunkOf(chunk);
    if (chunkData == null) {
      return false;
    }
    // True for any stored entry, including one with palette id 0 made by a getOrCreate path.
    return chunkData.hasBlock(blockKeyInChunk(x, y, z));
  }

  public boolean isBlockFlagged(Block block) {
    return hasBlockFlag(block.getChunk(), block.getX(), block.getY(), block.getZ());
  }

  /**
   * @apiNote This can return the BlockEntry if it exist otherwise it will return null.
   */
  private BlockEntry getBlockEntry(Block block) {
    BlockDataEntry blockStorage = getBlockDataAtBlock(block);
    if (blockStorage == null) {
      return null;
    }
    return blockStorage.getBlockEntry();
  }

  // Get the BlockEntry from a Block, or create it if it doesn't exist.
  private BlockEntry getOrCreateBlockEntry(Block block) {
    return getOrCreateBlockEntryAt(block.getX() >> 4, block.getZ() >> 4, block.getX(), block.getY(), block.getZ());
  }

  // Get the BlockEntry from from the given coordinates or create it if it doesn't exist.
  private BlockEntry getOrCreateBlockEntryAt(int chunkX, int chunkZ, int x, int y, int z) {
    BlockDataEntry blockStorage = getOrCreateBlockData(chunkX, chunkZ, x, y, z);
    BlockEntry blockEntry = blockStorage.getBlockEntry();
    if (blockEntry != null) {
      return blockEntry;
    }
    blockEntry = BlockEntry.create();
    dirty.set(true);
    blockStorage.setBlockEntry(blockEntry);
    return blockEntry;
  }

  // This will return a List of ItemStacks from the Block.
  public List<ItemStack> getStoredItems(Block block) {
    // Returns null when the block has no entry, no BlockEntry or no item storage. It returns an
    // empty list when the storage holds no items; otherwise it deserializes each stored string
    // through NItem, in order.
    List<ItemStack> itemList = new ArrayList<>();
    ItemStorage itemStorage = getBlockNbt(block);
    if (itemStorage == null) {
      return null;
    }
    if (itemStorage.getItems() != null && itemStorage.getItems().size() > 0) {
      for (String nbt : itemStorage.getItems()) {
        itemList.add(NItem.deserialize(nbt));
      }
    }

    return itemList;
  }

  // This will return an ItemStack from the Block.
  public ItemStack getStoredItem(Block block) {
    ItemStorage itemStorage = getBlockNbt(block);
    if (itemStorage == null) {
      return null;
    }
    if (itemStorage.getItems() != null && itemStorage.getItems().size() > 0) {
      // Only the first stored item is returned, even when setStoredItems saved several.
      return NItem.deserialize(itemStorage.getItems().get(0));
    }

    return null;
  }

  // Get the ItemStorage from a Block.
  ItemStorage getBlockNbt(Block block) {
    BlockDataEntry blockStorage = getBlockDataAtBlock(block);
    if (blockStorage == null) {
      return null;
    }
    BlockEntry blockEntry = getBlockEntry(block);
    if (blockEntry == null) {
      return null;
    }
    return blockEntry.getItemStorage();
  }

  // This will return if the Block is active.
  public boolean isBlockActive(Block block) {
    BlockDataEntry blockStorage = getBlockDataAtBlock(block);
    if (blockStorage == null) {
      return false;
    }
    BlockEntry blockEntry = getBlockEntry(block);
    if (blockEntry == null) {
      return false;
    }
    return blockEntry.isActive();
  }

  // This will return if a custom Block is stored at the Block.
  public boolean isCustomBlock(Block block) {
    return hasCustomBlock(block.getLocation());
  }

  public boolean hasCustomBlock(Location loc) {
    BlockDataEntry entry = getBlockDataAtLocation(loc);
    if (entry == null) {
      return false;
    }

    // Id 0 is the default for entries made by getOrCreateBlockData, and lookupPaletteId only hands
    // out ids of 1 or more, so only those count as custom.
    return entry.getPaletteId() > 0;
  }

  // This will return a String of the custom Block Type name.
  public String getBlockTypeName(int x, int y, int z, Chunk chunk) {
    BlockDataEntry blockStorage = getBlockDataInChunk(chunk, x, y, z);
    if (blockStorage == null) {
      return null;
    }
    int palId = blockStorage.getPaletteId();
    if (palId == 0) {
      return null;
    }
    // The chunk is looked up again to reach its block palette; the result is null if that palette
    // is absent or lacks the id.
    ChunkData chunkData = readChunkOf(chunk);
    return lookupBlockName(chunkData, palId);
  }

  public String getBlockTypeNameOf(Block block) {
    return getBlockTypeName(block.getX(), block.getY(), block.getZ(), block.getChunk());
  }

  public String getBlockTypeNameAtLocation(Location loc) {
    return getBlockTypeName(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), loc.getChunk());
  }

  /**
   * Picks the blocks, biomes or crop-seed palette of the chunk and throws RuntimeException for any
   * other kind. It returns null when the chosen palette is absent.
   */
  private String lookupPaletteName(ChunkData chunkData, CacheKind kind, int palId) {
    ChunkStore palette;
    if (kind == CacheKind.BLOCKS) {
      palette = chunkData.getBlockPalette();
    } else if (kind == CacheKind.BIOMES) {
      palette = chunkData.getBiomePalette();
    } else if (kind == CacheKind.CROPS_SEEDS) {
      palette = chunkData.getCropsSeedsPalette();
    } else {
      throw new RuntimeException("Unknown palette! " + kind);
    }
    String name = null;
    if (palette != null) {
      name = palette.getName(palId);
    }
    return name;
  }

  private String lookupBlockName(ChunkData chunkData, int palId) {
    return lookupPaletteName(chunkData, CacheKind.BLOCKS, palId);
  }

  private int lookupBlockId(ChunkData chunkData, String blockName) {
    return lookupPaletteId(chunkData, CacheKind.BLOCKS, blockName);
  }

  /**
   * Returns the id of the name in the chosen palette, adding the name first if needed. A name
   * that is already present reuses the first id found, so duplicates are never added.
   */
  private int lookupPaletteId(ChunkData chunkData, CacheKind kind, String name) {
    ChunkStore palette;
    if (kind == CacheKind.BLOCKS) {
      palette = chunkData.getBlockPalette();
    } else if (kind == CacheKind.BIOMES) {
      palette = chunkData.getBiomePalette();
    } else if (kind == CacheKind.CROPS_SEEDS) {
      palette = chunkData.getCropsSeedsPalette();
    } else {
      throw new RuntimeException("Unknown palette! " + kind);
    }
    Integer id;
    if (palette != null) {
      id = MapUtils.getKeyByValue(palette.getEntries(), name);
      if (id == null) {
        // New ids sit above the palette's current maximum and never go below 1, keeping 0 free as
        // the "no entry" value. A palette whose max is 4 gets 5; one whose max is 0 or negative
        // gets 1.
        id = Math.max(1, palette.getMaxId() + 1);
        // The palette was taken from the chunk, so null is passed and the chunk's palette is not
        // set again.
        storePaletteEntry(kind, palette, id, name, null);
      }
    } else {
      // A chunk without this palette gets a new one holding the name under id 1, which
      // storePaletteEntry attaches to the chunk.
      id = 1;
      storePaletteEntry(kind, ChunkStore.create(), id, name, chunkData);
    }
    return id;
  }

  /**
   * Marks the region dirty and stores the name under the id. Only when chunkData is given does it
   * set the palette on the chunk for the matching kind; an unknown kind throws after the put.
   */
  private void storePaletteEntry(CacheKind kind, ChunkStore palette, Integer id, String name, ChunkData chunkData) {
    dirty.set(true);
    palette.put(id, name);
    if (chunkData != null) {
      if (kind == CacheKind.BLOCKS) {
        chunkData.setBlockPalette(palette);
      } else if (kind == CacheKind.BIOMES) {
        chunkData.setBiomePalette(palette);
      } else if (kind == CacheKind.CROPS_SEEDS) {
        chunkData.setCropsSeedsPalette(palette);
      } else {
        throw new RuntimeException("Unknown palette! " + kind);
      }
    }
  }

  // This will return the custom text of the Block.
  public String getBlockText(Block block) {
    BlockEntry blockEntry = getBlockEntry(block);
    if (blockEntry == null) {
      return null;
    }
    return blockEntry.getText();
  }

  // This will set the custom text of the Block.
  public void setBlockText(Block block, String blockText) {
    dirty.set(true);
    // getOrCreateBlockEntry creates the chunk, block entry and BlockEntry as needed, so text can
    // be set on a block that had no stored data.
    getOrCreateBlockEntry(block).setText(blockText);
  }

  public void setBlockTextAt(int chunkX, int chunkZ, int x, int y, int z, String blockText) {
    dirty.set(true);
    getOrCreateBlockEntryAt(chunkX, chunkZ, x, y, z).setText(blockText);
  }

  // This will return the crop seed name of the Block.
  public String getSeedName(Block block) {
    BlockEntry blockEntry = getBlockEntry(block);
    if (blockEntry == null) {
      return null;
    }
    // Seed ids index the chunk's crop-seed palette, kept apart from the block palette, and 0 means
    // no seed.
    int palId = blockEntry.getSeedId();
    if (palId == 0) {
      return null;
    }
    ChunkData chunkData = readChunk(block.getX() >> 4, block.getZ() >> 4);
    if (chunkData == null) {
      return null;
    }
    return lookupPaletteName(chunkData, CacheKind.CROPS_SEEDS, palId);
  }

  public void setSeedName(Block block, String seedName) {
    dirty.set(true);
    // The seed name first becomes an id in the crop-seed palette of the block's chunk, added if
    // new. Only that id is kept on the BlockEntry, so repeated names share one id.
    int palId = lookupPaletteId(getOrCreateChunk(block.getX() >> 4, block.getZ() >> 4), CacheKind.CROPS_SEEDS
        , seedName);
    getOrCreateBlockEntry(block).setSeedId(palId);
  }

  public void setSeedNameAt(int chunkX, int chunkZ, int x, int y, int z, String seedName) {
    dirty.set(true);
    int palId = lookupPaletteId(getOrCreateChunk(chunkX, chunkZ), CacheKind.CROPS_SEEDS, seedName);
    getOrCreateBlockEntryAt(chunkX, chunkZ, x, y, z).setSeedId(palId);
  }

  // This will return the custom Block Type name if the Block was placed.
  public String getPlacedBlockName(Block block) {
    BlockEntry blockEntry = getBlockEntry(block);
    if (blockEntry == null) {
      return null;
    }
    // The name comes from the block entry's palette id via getBlockTypeNameOf, not from the
    // BlockEntry's own block palette id that getBlockPaletteName reads.
    return blockEntry.isPlaced() ? getBlockTypeNameOf(block) : null;
  }

  public void setPlacedBlockName(Block block, String blockName) {
    // Order matters here. putBlockIdOf stores a fresh entry with no BlockEntry under this key, so
    // the placed flag is set afterwards, on the BlockEntry created for the entry now stored there.
    putBlockIdOf(block, blockName);
    getOrCreateBlockEntry(block).setPlaced(true);
  }

  public List<String> getPlacedBlockNames(Chunk chunk) {
    List<String> blockNames = new ArrayList<>();
    // hasChunkAt and readChunkOf both load without creating; a chunk with no stored data returns
    // the empty list here.
    if (!hasChunkAt(chunk)) return blockNames;
    ChunkData chunkData = readChunkOf(chunk);
    if (chunkData == null) {
      return blockNames;
    }
    // Collects only placed entries with a non-zero palette id, one name per block. The list can
    // therefore repeat a name, and it holds null when the palette lacks an id.
    for (Map.Entry<String, BlockDataEntry> entry : chunkData.getBlocks().entrySet()) {
      BlockEntry blockEntry = entry.getValue().getBlockEntry();
      if (blockEntry == null || !blockEntry.isPlaced()) {
        continue;
      }
      int palId = entry.getValue().getPaletteId();
      if (palId != 0) {
        String blockName = lookupBlockName(chunkData, palId);
        blockNames.add(blockName);
      }
    }
    return blockNames;
  }

  public String getBlockPaletteName(Block block) {
    BlockEntry blockEntry = getBlockEntry(block);
    if (blockEntry == null) {
      return null;
    }
    // This id lives on the BlockEntry, set by setBlockPaletteNameAt, and resolves in the same
    // block palette used for custom block types.
    int palId = blockEntry.getBlockPaletteId();
    if (palId == 0) {
      return null;
    }

    ChunkData chunkData = readChunk(block.getX() >> 4, block.getZ() >> 4);
    if (chunkData == null) {
      return null;
    }
    return lookupBlockName(chunkData, palId);
  }

  public void setBlockPaletteName(Block block, String blockName) {
    setBlockPaletteNameAt(block.getX() >> 4, block.getZ() >> 4, block.getX(), block.getY(), block.getZ(), blockName);
  }

  public void setBlockPaletteNameAt(int chunkX, int chunkZ, int x, int y, int z, String blockName) {
    dirty.set(true);
    int palId = lookupBlockId(getOrCreateChunk(chunkX, chunkZ), blockName);
    getOrCreateBlockEntryAt(chunkX, chunkZ, x, y, z).setBlockPaletteId(palId);
  }

  public Byte getBlockByte(Block block) {
    BlockEntry blockEntry = getBlockEntry(block);
    if (blockEntry == null) {
      return null;
    }
    // The stored value is narrowed to a byte, so a value of 200 set through setBlockValue comes
    // back as -56.
    return (byte) blockEntry.getByteValue();
  }

  /**
   * defValue is returned only when there is no BlockEntry; an existing one always supplies its
   * narrowed value.
   */
  public byte getBlockByteOr(Block block, byte defValue) {
    BlockEntry blockEntry = getBlockEntry(block);
    if (blockEntry == null) {
      return defValue;
    }
    return (byte) blockEntry.getByteValue();
  }

  // This will set the custom byte of the Block.
  public void setBlockValue(Block block, int b) {
    dirty.set(true);
    getOrCreateBlockEntry(block).setByteValue(b);
  }

  public void setBlockValueAt(int chunkX, int chunkZ, int x, int y, int z, int b) {
    dirty.set(true);
    getOrCreateBlockEntryAt(chunkX, chunkZ, x, y, z).setByteValue(b);
  }

  // This will return the custom number of the Block.
  public Integer getBlockCount(Block block) {
    BlockEntry blockEntry = getBlockEntry(block);
    if (blockEntry == null) {
      return null;
    }
    return blockEntry.getNumber();
  }

  // This will set the custom number of the Block.
  public void setBlockNumber(Block block, int number) {
    dirty.set(true);
    getOrCreateBlockEntry(block).setNumber(number);
  }

  public void setBlockNumberAt(int chunkX, int chunkZ, int x, int y, int z, int number) {
    dirty.set(true);
    getOrCreateBlockEntryAt(chunkX, chunkZ, x, y, z).setNumber(number);
  }

  // This will return if the Block is enabled.
  public boolean isBlockEnabled(Block block) {
    BlockEntry blockEntry = getBlockEntry(block);
    if (blockEntry == null) {
      return false;
    }
    return blockEntry.isEnabled();
  }

  // This will set the Block as to be enabled.
  public void setBlockEnabled(Block block, boolean b) {
    setBlockEnabledAt(block.getX() >> 4, block.getZ() >> 4, block.getX(), block.getY(), block.getZ(), b);
  }

  public void setBlockEnabledAt(int chunkX, int chunkZ, int x, int y, int z, boolean value) {
    dirty.set(true);
    getOrCreateBlockEntryAt(chunkX, chunkZ, x, y, z).setEnabled(value);
  }

  /**
   * Stores a freshly created entry under the block key, carrying only the palette id and no
   * BlockEntry. The name is added to the chunk's block palette when new.
   */
  public void putBlockId(int chunkX, int chunkZ, int x, int y, int z, String blockName) {
    dirty.set(true);
    ChunkData chunkData = getOrCreateChunk(chunkX, chunkZ);
    int id = lookupBlockId(chunkData, blockName);
    BlockDataEntry blockData = BlockDataEntry.create().withPaletteId(id);
    chunkData.putBlock(blockKeyInChunk(x, y, z), blockData);
  }

  // This will set the custom block id of the Block.
  public void putBlockIdIn(Chunk chunk, int x, int y, int z, String blockName) {
    putBlockId(chunk.getX(), chunk.getZ(), x, y, z, blockName);
  }

  public void putBlockIdOf(Block block, String blockName) {
    putBlockIdIn(block.getChunk(), block.getX(), block.getY(), block.getZ(), blockName);
  }

  public void putBlockIdAtLocation(Location loc, String blockName) {
    putBlockIdIn(loc.getChunk(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), blockName);
  }

  // This will clear the Block from the HashMap.
  public void clearBlockData(Chunk chunk, int x, int y, int z) {
    // Does not create a missing chunk; when there is none, nothing changes and dirty keeps its
    // value.
    ChunkData chunkData = readChunkOf(chunk);
    if (chunkData == null) {
      return;
    }
    dirty.set(true);
    chunkData.removeBlock(blockKeyInChunk(x, y, z));
  }

  public void clearBlockDataAt(Block block) {
    clearBlockData(block.getChunk(), block.getX(), block.getY(), block.getZ());
  }

  // This will clear the Block from the HashMap.
  public void setBlockFlag(Block block, boolean removeBlock) {
    // The flag is passed on as notify, with forceCopyData false, so true informs the updater
    // before the data is cleared.
    setBlockFlagAndNotify(block, removeBlock, false);
  }

  // This will clear the Block from the HashMap.
  public void setBlockFlagAndNotify(Block block, boolean notify, boolean forceCopyData) {
    // The updater hears of the removal before the stored entry is deleted; with notify false, only
    // the entry is cleared.
    if (notify) {
      NmsBlockUpdater.getInstance().notifyBlockRemoved(block, forceCopyData);
    }
    clearBlockData(block.getChunk(), block.getX(), block.getY(), block.getZ());
  }

  /**
   * Replaces the block's whole item storage with the items serialized in list order. items must
   * not be null; an empty list stores empty storage, which getStoredItems reads back as an empty
   * list.
   */
  public void setStoredItems(Block block, List<ItemStack> items) {
    // Store the items in ItemStorage
    dirty.set(true);
    ItemStorage newItemStorage = ItemStorage.create();
    newItemStorage.setItems(new ArrayList<>());
    // Loop through each item in the given list
    for (int i = 0; i < items.size(); i++) {
      // Serialize each ItemStack and add it to the stored items
      newItemStorage.getItems().add(NItem.serialize(items.get(i)));
    }

    getOrCreateBlockEntry(block).setItemStorage(newItemStorage);
  }

  // This will set the custom Block item nbt of the Block.
  public void setStoredItem(Block block, ItemStack item) {
    setStoredItemAt(block.getX() >> 4, block.getZ() >> 4, block.getX(), block.getY(), block.getZ(), item);
  }

  /**
   * Stores a storage holding this one item, in place of any earlier item list on that BlockEntry.
   */
  public void setStoredItemAt(int chunkX, int chunkZ, int x, int y, int z, ItemStack item) {
    dirty.set(true);
    ItemStorage newItemStorage = ItemStorage.create();
    newItemStorage.setItems(new ArrayList<>());
    newItemStorage.getItems().add(NItem.serialize(item));
    getOrCreateBlockEntryAt(chunkX, chunkZ, x, y, z).setItemStorage(newItemStorage);
  }

  public void resetBlockEntry(Block block) {
    BlockDataEntry blockData = getBlockDataAtBlock(block);
    if (blockData == null) {
      return;
    }
    BlockEntry blockEntry = blockData.getBlockEntry();
    if (blockEntry == null) {
      return;
    }
    dirty.set(true);
    // The BlockEntry is cleared in place and stays attached. Nothing is marked dirty when the
    // block has no entry or no BlockEntry.
    blockEntry.clear();
  }

  public static String chunkKeyOf(Chunk chunk) {
    return chunkKey(chunk.getX(), chunk
        .getZ());
  }

  public static String chunkKey(int chunkX, int chunkZ) {
    // Chunk keys take the form "x.z", so chunk 5,-3 becomes "5.-3". parseChunkKey splits on the
    // dot to get the numbers back, and the minus sign survives.
    return chunkX + "." + chunkZ;
  }

  public static String regionKey(int x, int z) {
    // Each coordinate is shifted right by 4, so block 37,-1 gives "2.-1".
    return (x >> 4) + "." + (z >> 4);
  }


  private static String blockKeyInChunk(int x, int y, int z) {
    // x and z are masked to 0..15, which also handles negatives, while y is kept as is: block
    // 37,64,-1 gives "5.64.15".
    return (x & 0x0F) + "." + y + "." + (z & 0x0F);
  }


  /**
   * Uses 31-based combining of the world hash and the coordinates as given; the constructor passes
   * region coordinates.
   */
  public static int regionHash(World world, int x, int z) {
    final int prime = 31;
    int result = 1;
    result = prime * result + world.hashCode();
    result = prime * result + x;
    result = prime * result + z;
    return result;
  }

  /**
   * Same formula, but coordinates are first shifted right by 5. Chunk 70,-1 thus becomes 2,-1 and
   * hashes exactly like regionHash(world, 2, -1).
   */
  public static int regionHashOf(World world, int x, int z) {
    final int prime = 31;
    int result = 1;
    result = prime * result + world.hashCode();
    result = prime * result + (x >> 5);
    result = prime * result + (z >> 5);
    return result;
  }


  public static int chunkRegionHash(Chunk chunk) {
    return regionHashOf(chunk.getWorld(), chunk.getX(), chunk.getZ());
  }

  public void save() {
    saveRegion(true);
  }

  /**
   * The glitched-block record is saved on every call, even when no chunks are loaded.
   */
  public void saveRegion(boolean checkExpiration) {
    try {
      lock.lock();
      if (glitchedBlocks != null) {
        glitchedBlocks.save();
      }
      // With no loaded chunks only the glitched-block record is written.
      if (this.chunkStorage.chunks.isEmpty()) {
        return;
      }
      // Chunk cache is not dirty, so don't save it.
      if (!dirty.get()) {
        // The loaded chunks are discarded without writing.
        this.chunkStorage.chunks.clear();
        return;
      }
      // The flag is cleared before writing, so any change made while the save runs sets it again
      // for a later save.
      dirty.set(false);
      Stopwatch timer = new Stopwatch();
      // In debug mode the start message appears only with a threshold of 0, where the finish
      // message is also always logged.
      if (Config.debug && Config.slowLogThresholdMillis == 0) {
        Logger.info("Async saving region " + this.describeRegion());
      }
      // Counted before saving, so the log reports how many chunks the save started with.
      int chunkSize = this.chunkStorage.chunks.size();
      // checkExpiration goes to both store arguments; removeExpiredChunks passes false.
      this.chunkStorage.save(checkExpiration, checkExpiration);
      if (Config.debug) {
        long millis = timer.elapsedMillis();
        if (millis >= Config.slowLogThresholdMillis) {
          Logger.info("Saved " + chunkSize + " chunks of " + this.fileName + " region in " + millis + "ms | " + this.describeRegion());
        }
      }

    } catch (IOException e) {
      Logger.error("Failed to save region '" + regionX + "," + regionZ + "' | " + this.describeRegion(), e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Walks the loaded chunks. On the first expired key it saves the whole region once, with
   * expiration checks off. Each expired key is then removed from the map and unloaded from the
   * store, and the count removed is returned, 0 when none expired.
   */
  public int removeExpiredChunks() {
    Iterator<Map.Entry<String, ChunkData>> iterator = this.chunkStorage.chunks.entrySet().iterator();
    int removedCount = 0;
    boolean saved = false;
    while (iterator.hasNext()) {
      String key = iterator.next().getKey();
      if (isKeyExpired(key)) {
        if (!saved) {
          saved = true;
          if (Config.debug) {
            Logger.info(ChatColor.AQUA + key + " is expired, so I save the whole region " + describeRegion());
          }
          saveRegion(false);
        }
        iterator.remove();
        this.removeChunkKey(key);
        removedCount++;
        if (Config.debug) {
          Logger.info(ChatColor.GREEN + "---- " + key + " is expired, removed it from cache " + describeRegion());
        }
      }
    }
    return removedCount;
  }

  public SaveState tryUnload() {
    // A region idle longer than EXPIRY_MILLIS is saved through saveRegion(true) and reported as
    // SAVED. Otherwise only expired chunks are dropped, and SAVED_CHUNK is returned even when none
    // were.
    if (isExpired()) {
      saveRegion(true);
      if (Config.debug) {
        Logger.info("Unloaded and saved region " + describeRegion());
      }
      return SaveState.SAVED;
    } else {
      int removedCount = removeExpiredChunks();
      if (removedCount > 0 && Config.debug) {
        Logger.info("Saved region (" + removedCount + " chunks) " + describeRegion());
      }
      return SaveState.SAVED_CHUNK;
    }
  }

  private int[] parseChunkKey(String key) {
    String[] split = key.split("\\.");
    return new int[]{Integer.parseInt(split[0]), Integer.parseInt(split[1])};
  }

  public void forgetChunk(Chunk chunk) {
    removeChunkKey(chunkKeyOf(chunk));
  }

  public void removeChunkKey(String key) {
    this.chunkStorage.unload(key);
  }

  public String describeRegion() {
    // Gives the world name followed by the region file's absolute path with the world folder's
    // absolute path removed.
    return this.world.getName() + " -> " + this.chunkStorage.file.getAbsolutePath().replace(this.world.getWorldFolder().getAbsolutePath(), "");
  }

  public int getChunkCount() {
    return this.chunkStorage.chunks.size();
  }

  public String getFileName() {
    return fileName;
  }

  public String getFileSizeText() {
    return FileUtils.byteCountToDisplaySize(this.chunkStorage.file.length());
  }

  public void flush() {
    this.chunkStorage.flush();
  }

  /**
   * Releases the chunks that the region holds in memory.
   */
  public void close() {
    // Clears the loaded chunk map without saving. Pending changes are then not written, since
    // saveRegion returns early on an empty map.
    this.chunkStorage.chunks.clear();
  }

  public boolean isExpired() {
    // True only when strictly more than 60000 ms have passed; markAccessed restarts the clock on
    // every chunk lookup.
    return System.currentTimeMillis() - checkTime > EXPIRY_MILLIS;
  }

  void updateCheckTime() {
    checkTime = System.currentTimeMillis();
  }

  public boolean isKeyExpired(String key) {
    Long millis = expiryMap.get(key);
    if (millis == null) {
      return false;
    }
    // A key never accessed is not expired, and neither is one accessed less than 60000 ms ago.
    // Stamped at 1000 and checked at 61000, the 60000 ms age passes this test, and the key then
    // expires only if the world no longer has that chunk loaded.
    if (System.currentTimeMillis() - millis < EXPIRY_MILLIS) {
      return false;
    }
    int[] ints = parseChunkKey(key);
    return !this.world.isChunkLoaded(ints[0], ints[1]);
  }

  void markAccessed(String key) {
    updateCheckTime();
    expiryMap.put(key, System.currentTimeMillis());
  }

}
