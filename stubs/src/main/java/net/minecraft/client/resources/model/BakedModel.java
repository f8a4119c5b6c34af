// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    /** Quads on one side (culled by that side), or the unculled ones for a null side. */
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    TextureAtlasSprite getParticleIcon();
}
