// Stand-in for the Paper server: the one world, flat stone under open air, with a chest under the spawn.
package standin.server;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;

/**
 * Enough world for the sign probe: heights, blocks and their states. One chest (a block entity)
 * sits four blocks under the spawn point, where the probe's first fake sign would go, so the
 * probe has a block entity to step around as on a real map.
 */
final class StandInWorld implements World {

    static final int SURFACE_Y = 64;
    private static final int CHEST_X = 0;
    private static final int CHEST_Y = SURFACE_Y - 4;
    private static final int CHEST_Z = 0;

    private final UUID uid = UUID.randomUUID();

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public Block getBlockAt(final int x, final int y, final int z) {
        final Material material = x == CHEST_X && y == CHEST_Y && z == CHEST_Z ? Material.CHEST
                : y < SURFACE_Y ? Material.STONE : Material.AIR;
        final BlockData data = () -> material;
        return () -> material == Material.CHEST ? new Tile(data) : new State(data);
    }

    private record State(BlockData getBlockData) implements BlockState {
    }

    private record Tile(BlockData getBlockData) implements TileState {
    }
}
