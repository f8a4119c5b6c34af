// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Chunk render layer per block; blocks never set draw solid. */
public final class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> TYPE_BY_BLOCK = new HashMap<>();

    private ItemBlockRenderTypes() {
    }

    public static void setRenderLayer(Block block, RenderType type) {
        TYPE_BY_BLOCK.put(block, type);
    }

    public static RenderType getChunkRenderType(BlockState state) {
        return TYPE_BY_BLOCK.getOrDefault(state.getBlock(), RenderType.solid());
    }
}
