// Example host, not part of the plug-in: plays the game server's part on the stand-in server API.
// It enables the plug-in, stores custom blocks, saves and unloads the world, restarts the plug-in
// on the same folder and prints what it reads back from disk. Argument: the server's data folder.
package example;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import region.cache.PluginCore;
import region.cache.RegionFile;

public class ServerExample {

	public static void main(String[] args) throws Exception {
		File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("region-cache").toFile();
		Server server = new Server(folder);
		Bukkit.setServer(server);
		PluginManager plugins = server.getPluginManager();
		Plugin plugin = plugins.loadPlugin();
		plugins.enablePlugin(plugin);

		World world = server.createWorld("world");
		world.loadChunk(2, -1);
		server.getScheduler().tick(1);

		Block lamp = world.getBlockAt(37, 64, -1);
		Block chest = world.getBlockAt(38, 64, -1);
		lamp.setType(Material.NOTE_BLOCK);
		chest.setType(Material.CHEST);
		RegionFile region = PluginCore.getInstance().regionCache.getRegionByBlock(lamp);
		region.setPlacedBlockName(lamp, "example:ruby_lamp");
		region.setBlockText(lamp, "Hello from the region cache");
		region.setPlacedBlockName(chest, "example:ruby_chest");
		region.setStoredItems(chest, List.of(new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.STONE, 64)));

		plugins.callEvent(new WorldSaveEvent(world));
		server.getScheduler().awaitAsync();
		plugins.callEvent(new WorldUnloadEvent(world));
		plugins.disablePlugin(plugin);

		Plugin restarted = plugins.loadPlugin();
		plugins.enablePlugin(restarted);
		RegionFile reread = PluginCore.getInstance().regionCache.getRegionByBlock(lamp);
		System.out.println("Read back from " + reread.getFileName() + " (" + reread.getFileSizeText() + ") in " + folder);
		System.out.println("  block at 37,64,-1: " + reread.getPlacedBlockName(lamp) + ", text: " + reread.getBlockText(lamp));
		System.out.println("  block at 38,64,-1: " + reread.getPlacedBlockName(chest) + ", items: " + reread.getStoredItems(chest));
		plugins.disablePlugin(restarted);
	}
}
