// Stand-in for the slime-world plug-in's wrapper (outside code): a slime world keeps its data
// outside the world container, so here a world whose folder is not on disk counts as one.
package dev.lone.itemsadder.Core.OtherPlugins;

import org.bukkit.World;

public final class AdvancedSlimePaperWrapper {
	private AdvancedSlimePaperWrapper() {
	}

	public static boolean isSlimeWorld(World world) {
		return !world.getWorldFolder().isDirectory();
	}
}
