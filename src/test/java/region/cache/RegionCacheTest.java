/*
 * Drives the plug-in the way a server does. Each test gets a fresh folder, server and enabled
 * plug-in, then fires world events and advances scheduler ticks, and checks regions both through
 * the cache and by reading the region files again from disk. restart disables and re-enables the
 * plug-in on the same folder to check that data survives.
 */
package region.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in on the stand-in server as the example does: enabled from plugin.yml, driven by
 * events and ticks, with the region API called on the regions that the cache hands out.
 */
class RegionCacheTest {
	/**
	 * Each test gets its own folder, so region files never carry over between tests.
	 */
	@TempDir
	File folder;
	Server server;
	PluginManager plugins;
	World world;

	/**
	 * The server must be set on Bukkit before enabling, because the plug-in reaches the scheduler
	 * and plugin manager through Bukkit's static accessors.
	 */
	@BeforeEach
	void enable() throws Exception {
		server = new Server(folder);
		Bukkit.setServer(server);
		plugins = server.getPluginManager();
		plugins.enablePlugin(plugins.loadPlugin());
		world = server.createWorld("world");
	}

	/**
	 * Config flags are static and shared by every test, so a test that turns one on would change
	 * the tests that run after it.
	 */
	@AfterEach
	void resetConfig() {
		Config.hooksEnabled = false;
		Config.pruneUnused = false;
	}

	/**
	 * Looked up each time because restart swaps in a new plug-in instance with its own cache.
	 */
	private AutoSaveRegionCache cache() {
		return PluginCore.getInstance().regionCache;
	}

	/** Disables the plug-in, enables a new one on the same folder and returns the block's region. */
	private RegionFile restart(Block block) throws Exception {
		// Disabling runs saveAll in onDisable, so the enabled instance that follows can only see
		// what was written to disk.
		plugins.disablePlugin(PluginCore.getInstance());
		plugins.enablePlugin(plugins.loadPlugin());
		return cache().getRegionByBlock(block);
	}

	private void storePlacedAndUnload(World w, Block block, String name) {
		cache().getRegionByBlock(block).setPlacedBlockName(block, name);
		// Unloading the world writes the region out, so the placed name then lives only in the
		// file.
		plugins.callEvent(new WorldUnloadEvent(w));
	}

	@Test
	void disableFlushesAndClosesEveryRegionAndANewEnableReadsThemBack() throws Exception {
		AutoSaveRegionCache first = cache();
		Block block = world.getBlockAt(5, 64, 5);
		RegionFile region = first.getRegionByBlock(block);
		region.setBlockText(block, "kept");

		// After the restart, the first cache holds no region and the old region object keeps no
		// chunk, so the text can only have been read back from disk.
		RegionFile reread = restart(block);
		assertTrue(first.getRegions().isEmpty());
		assertEquals(0, region.getChunkCount());
		assertNotSame(first, cache());
		assertEquals("kept", reread.getBlockText(block));
		// the new plug-in's listener is registered
		assertTrue(cache().isRegionLoaded(world.loadChunk(40, 0)));
	}

	/**
	 * Block (20, 64, 20) lies in chunk (1, 1), since 20 >> 4 = 1, and that chunk lies in region
	 * (0, 0).
	 */
	@Test
	void chunkLoadCachesTheRegionAndClearsPlacedBlocksOnAirOncePerChunk() {
		Block block = world.getBlockAt(20, 64, 20);
		storePlacedAndUnload(world, block, "ruby");
		Chunk chunk = world.loadChunk(1, 1);
		assertTrue(cache().isRegionLoaded(chunk));
		assertEquals(1, cache().getRegionByChunk(chunk).getChunkCount());
		assertEquals("ruby", cache().getRegionByChunk(chunk).getPlacedBlockName(block));
		// The name survives the chunk load itself and is cleared only after one tick, once the
		// chunk handler has run and found AIR at that block.
		server.getScheduler().tick(1);
		assertNull(cache().getRegionByChunk(chunk).getPlacedBlockName(block));

		// Loading the chunk again leaves the restored name alone, because the chunk is already
		// recorded as fixed.
		cache().getRegionByChunk(chunk).setPlacedBlockName(block, "ruby");
		world.loadChunk(1, 1);
		server.getScheduler().tick(1);
		assertEquals("ruby", cache().getRegionByChunk(chunk).getPlacedBlockName(block));

		// Its folder is not a directory, so this world counts as a slime world, and the assertion
		// pins that its placed name is still there after the tick.
		World slime = new World("slime", new File(folder, "not-on-disk"));
		Block slimeBlock = slime.getBlockAt(20, 64, 20);
		storePlacedAndUnload(slime, slimeBlock, "ruby");
		assertTrue(cache().isRegionLoaded(slime.loadChunk(1, 1)));
		server.getScheduler().tick(1);
		assertEquals("ruby", cache().getRegionByBlock(slimeBlock).getPlacedBlockName(slimeBlock));
	}

	/**
	 * A world save keeps the same region object cached and writes its data.
	 */
	@Test
	void worldSaveWritesChangedRegionsAndKeepsThemCached() throws Exception {
		Block block = world.getBlockAt(1, 64, 1);
		RegionFile region = cache().getRegionByBlock(block);
		region.setBlockNumber(block, 7);
		plugins.callEvent(new WorldSaveEvent(world));
		// The write happens on another thread, so the file can only be checked after async tasks
		// finish.
		server.getScheduler().awaitAsync();
		assertSame(region, cache().getRegionByBlock(block));
		assertEquals(7, new RegionFile(region.chunkStorage.file, world).getBlockCount(block));
	}

	/**
	 * Unlike a save, an unload writes before the event call returns, because no async wait comes
	 * before the file is read.
	 */
	@Test
	void worldUnloadWritesClosesAndRemovesTheRegions() throws Exception {
		Block block = world.getBlockAt(1, 64, 1);
		RegionFile region = cache().getRegionByBlock(block);
		region.setBlockNumber(block, 7);
		plugins.callEvent(new WorldUnloadEvent(world));
		assertFalse(cache().isRegionLoaded(block.getChunk()));
		assertEquals(0, region.getChunkCount());
		assertEquals(7, new RegionFile(region.chunkStorage.file, world).getBlockCount(block));
	}

	@Test
	void autoSaveEvictsIdleRegionsAndIdleChunksAtTick1300() throws Exception {
		// 61 seconds in the past makes the region and the chunk count as idle.
		long past = System.currentTimeMillis() - 61_000L;
		Block idle = world.getBlockAt(0, 64, 0);
		RegionFile idleRegion = cache().getRegionByBlock(idle);
		idleRegion.setBlockText(idle, "idle");
		Field checkTime = RegionFile.class.getDeclaredField("checkTime");
		checkTime.setAccessible(true);
		checkTime.setLong(idleRegion, past);

		// x = 512 is chunk 32 (512 >> 4), which is region 1 (32 >> 5), so this region is separate
		// from the idle one, and its chunk key is "32.0".
		Block busy = world.getBlockAt(32 * 16, 64, 0);
		RegionFile busyRegion = cache().getRegionByBlock(busy);
		busyRegion.setBlockText(busy, "busy");
		Field expiryMap = RegionFile.class.getDeclaredField("expiryMap");
		expiryMap.setAccessible(true);
		((Map<String, Long>) expiryMap.get(busyRegion)).put("32.0", past);

		// Nothing is evicted after 1299 ticks; the check that evicts runs only on the next tick.
		server.getScheduler().tick(1299);
		assertTrue(cache().containsRegion(idleRegion.hash));
		assertEquals(1, busyRegion.getChunkCount());
		// At tick 1300 the idle region leaves the cache after being written, while the busy region
		// stays cached with its idle chunk unloaded, and reading the text loads that chunk back
		// from its stored bytes.
		server.getScheduler().tick(1);
		assertFalse(cache().containsRegion(idleRegion.hash));
		assertEquals("idle", new RegionFile(idleRegion.chunkStorage.file, world).getBlockText(idle));
		assertTrue(cache().containsRegion(busyRegion.hash));
		assertEquals(0, busyRegion.getChunkCount());
		assertEquals("busy", busyRegion.getBlockText(busy));
	}

	@Test
	void lookupsAgreeOnOneRegion() {
		// Chunk (-1 >> 4, 600 >> 4) = (-1, 37) lies in region (-1 >> 5, 37 >> 5) = (-1, 1).
		Block block = world.getBlockAt(-1, 64, 600);
		RegionFile region = cache().getRegionByBlock(block);
		assertSame(region, cache().getRegionByChunk(block.getChunk()));
		assertSame(region, cache().getRegionByLocation(block.getLocation()));
		assertSame(region, cache().getRegion(world, -1, 1));
		assertTrue(cache().isRegionLoaded(block.getChunk()));
		// Chunk (0, 37) lies in region (0, 1), which nothing has loaded.
		assertFalse(cache().isRegionLoaded(world.getChunkAt(0, 37)));
	}

	/**
	 * Sets every kind of block value, and a block with negative y, then checks that each one
	 * survives a restart.
	 */
	@Test
	void blockDataReadsBackFromDisk() throws Exception {
		Block a = world.getBlockAt(1, 64, 2);
		Block b = world.getBlockAt(3, -10, 4);
		RegionFile region = cache().getRegionByBlock(a);
		region.setPlacedBlockName(a, "ruby");
		region.setPlacedBlockName(b, "jade");
		region.setBlockPaletteName(a, "palette");
		region.setSeedName(a, "wheat");
		region.setBlockText(a, "text");
		// 200 does not fit a signed byte, so it reads back as (byte) 200, which is -56.
		region.setBlockValue(a, 200);
		region.setBlockNumber(a, 42);
		region.setBlockEnabled(a, true);
		region.setStoredItems(a, List.of(new ItemStack(Material.STONE, 1), new ItemStack(Material.CHEST, 3)));
		region.setStoredItem(b, new ItemStack(Material.DIAMOND, 2));

		RegionFile read = restart(a);
		assertEquals("ruby", read.getPlacedBlockName(a));
		assertEquals(Set.of("ruby", "jade"), Set.copyOf(read.getPlacedBlockNames(a.getChunk())));
		assertEquals("palette", read.getBlockPaletteName(a));
		assertEquals("wheat", read.getSeedName(a));
		assertEquals("text", read.getBlockText(a));
		assertEquals((byte) 200, read.getBlockByte(a));
		assertEquals(42, read.getBlockCount(a));
		assertTrue(read.isBlockEnabled(a));
		assertEquals(List.of(new ItemStack(Material.STONE, 1), new ItemStack(Material.CHEST, 3)), read.getStoredItems(a));
		assertEquals(new ItemStack(Material.DIAMOND, 2), read.getStoredItem(b));
	}

	/**
	 * Chunk (0, 0) holds a, b and c, while "other" lies in chunk (2, 2) of the same region.
	 */
	@Test
	void clearingRemovesBlockDataAndAChunkWithNoBlocksLeavesTheFile() throws Exception {
		Block a = world.getBlockAt(1, 64, 1);
		Block b = world.getBlockAt(2, 64, 2);
		Block c = world.getBlockAt(3, 64, 3);
		Block other = world.getBlockAt(40, 64, 40);
		RegionFile region = cache().getRegionByBlock(a);
		for (Block block : List.of(a, b, c, other)) {
			region.setPlacedBlockName(block, "ruby");
		}
		region.setBlockText(c, "text");

		// Takes chunk-relative coordinates; 1, 64, 1 in chunk (0, 0) is block a.
		region.clearBlockData(a.getChunk(), 1, 64, 1);
		region.setBlockFlagAndNotify(b, true, false);
		// Resetting keeps c as a custom block but empties its text and its placed name.
		region.resetBlockEntry(c);
		assertFalse(region.isBlockFlagged(a));
		assertFalse(region.isBlockFlagged(b));
		assertTrue(region.isCustomBlock(c));
		assertNull(region.getBlockText(c));
		assertNull(region.getPlacedBlockName(c));

		// After this, chunk (0, 0) is not written back, while chunk (2, 2) keeps the file alive.
		region.clearBlockDataAt(c);
		RegionFile read = restart(a);
		assertFalse(read.hasChunkAt(a.getChunk()));
		assertEquals("ruby", read.getPlacedBlockName(other));
	}

	/**
	 * Palette ids start at 1, a repeated name reuses its id, and seeds use their own palette.
	 */
	@Test
	void paletteIdsAndBlockKeys() {
		RegionFile region = cache().getRegion(world, 0, 0);
		region.putBlockId(0, 0, 1, 64, 1, "ruby");
		region.putBlockId(0, 0, 2, 64, 2, "jade");
		region.putBlockId(0, 0, 3, 64, 3, "ruby");
		region.setSeedName(world.getBlockAt(3, 64, 3), "wheat");
		ChunkData chunk = region.loadOrCreateChunk(0, 0, false);
		assertEquals(Map.of(1, "ruby", 2, "jade"), chunk.getBlockPalette().getEntries());
		assertEquals(1, chunk.getBlock("3.64.3").getPaletteId());
		assertEquals(Map.of(1, "wheat"), chunk.getCropsSeedsPalette().getEntries());

		// world and chunk-relative coordinates reach one entry
		Block block = world.getBlockAt(37, 64, -1);
		// Block (37, 64, -1) lies in chunk (2, -1), whose relative coordinates are x = 37 - 32 = 5
		// and z = -1 - (-16) = 15.
		region.putBlockIdIn(block.getChunk(), 5, 64, 15, "jade");
		assertEquals("jade", region.getBlockTypeNameOf(block));
	}

	/**
	 * With pruning on, a palette name whose only block was cleared is dropped on save, while ruby
	 * keeps id 1.
	 */
	@Test
	void pruneUnusedDropsPaletteNamesThatNoBlockUses() throws Exception {
		Config.pruneUnused = true;
		Block block = world.getBlockAt(1, 64, 1);
		RegionFile region = cache().getRegionByBlock(block);
		region.putBlockId(0, 0, 1, 64, 1, "ruby");
		region.putBlockId(0, 0, 2, 64, 2, "jade");
		region.clearBlockData(block.getChunk(), 2, 64, 2);
		RegionFile read = restart(block);
		assertEquals(Map.of(1, "ruby"), read.loadOrCreateChunk(0, 0, false).getBlockPalette().getEntries());
	}

	@Test
	void truncatedStoredChunkReadsAsEmpty() throws Exception {
		File file = cache().getRegionFile(world, 0, 0);
		file.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(FileCache.VERSION);
			out.writeInt(1);
			out.writeUTF("0.0");
			// A chunk record of length 0 passes the reader's length check, and the chunk then
			// reads as having no blocks.
			out.writeInt(0);
		}
		assertTrue(cache().getRegion(world, 0, 0).loadOrCreateChunk(0, 0, false).getBlocks().isEmpty());
	}

	/**
	 * A file without a valid header fails to load: the result stays empty, the file moves to the
	 * "regions_data_corrupted" folder, and the region then starts without chunk (0, 0).
	 */
	@Test
	void corruptRegionFileIsMovedAsideAndTheNextLoadStartsEmpty() throws Exception {
		File file = cache().getRegionFile(world, 0, 0);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "not a region file".getBytes());
		RegionLoadResult result = RegionLoadResult.create();
		cache().loadRegionFile(world, 0, 0, result);
		assertFalse(result.isLoaded());
		assertFalse(file.exists());
		assertTrue(RegionCache.buildRegionFile(world, 0, 0, "regions_data_corrupted").exists());
		assertFalse(cache().getRegion(world, 0, 0).hasChunk(0, 0));
	}

	@Test
	void hooksLoadTheRegionFromARegisteredFolder() throws Exception {
		Block block = world.getBlockAt(3, 64, 3);
		storePlacedAndUnload(world, block, "hooked");
		File hooked = RegionCache.buildRegionFile(world, 0, 0, "region_custom_blocks");
		hooked.getParentFile().mkdirs();
		Files.move(cache().getRegionFile(world, 0, 0).toPath(), hooked.toPath());

		// With hooks on, the region is read from the file in "region_custom_blocks" instead of the
		// cache's own folder.
		Config.hooksEnabled = true;
		RegionFile region = cache().getRegionByBlock(block);
		assertEquals(hooked, region.chunkStorage.file);
		assertEquals("hooked", region.getPlacedBlockName(block));
	}

	@Test
	void slimeWorldRegionFileLiesUnderSlimeWorlds() {
		World slime = new World("slime", new File(folder, "not-on-disk"));
		Block block = slime.getBlockAt(1, 64, 1);
		storePlacedAndUnload(slime, block, "ruby");
		// A slime world's region file goes under slime_worlds/itemsadder/<world>/regions_data,
		// named after region (0, 0).
		assertTrue(new File(folder, "slime_worlds/itemsadder/slime/regions_data/r.0.0.pregion").exists());
	}

	@Test
	void glitchedBlockRecordIsWrittenAndOversizedOrUnreadableFilesAreRemoved() throws Exception {
		File dir = new File(folder, "record");
		GlitchedBlockCache record = new GlitchedBlockCache(dir);
		record.load();
		record.markFixed(world.getChunkAt(3, -4));
		// The save completes asynchronously, so the test waits before reading the file back.
		record.save();
		server.getScheduler().awaitAsync();
		GlitchedBlockCache read = new GlitchedBlockCache(dir);
		read.load();
		assertTrue(read.isFixed(world.getChunkAt(3, -4)));
		// Swapping x and z gives a different chunk, so its key must keep the coordinates in order.
		assertFalse(read.isFixed(world.getChunkAt(-4, 3)));

		File file = new File(dir, "fixed_glitched_blocks.pregion");
		// Appending 256 KiB of zeros makes the file too large, and loading it deletes it.
		Files.write(file.toPath(), new byte[256 * 1024], StandardOpenOption.APPEND);
		new GlitchedBlockCache(dir).load();
		assertFalse(file.exists());
		// Content that is not gzip data is unreadable, and loading it deletes the file as well.
		Files.write(file.toPath(), "not gzip".getBytes());
		new GlitchedBlockCache(dir).load();
		assertFalse(file.exists());
	}
}
