// Stand-in for the server-side block updater (outside code): instead of telling the server's
// players that a block was removed, it logs one line naming the block.
package ia.nms.block;

import java.util.logging.Logger;

import org.bukkit.block.Block;

public final class NmsBlockUpdater {
	private static final NmsBlockUpdater INSTANCE = new NmsBlockUpdater();

	private NmsBlockUpdater() {
	}

	public static NmsBlockUpdater getInstance() {
		return INSTANCE;
	}

	public void notifyBlockRemoved(Block block, boolean forceCopyData) {
		Logger.getLogger("NmsBlockUpdater").info("Block removed at " + block.getWorld().getName()
				+ " " + block.getX() + "," + block.getY() + "," + block.getZ());
	}
}
