// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.renderer.block;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No block models are baked here: every state gets a placeholder cube, one untinted quad per side,
 * all sides on one blank sprite named after the block spanning the whole atlas.
 */
public class BlockRenderDispatcher {
    public BakedModel getBlockModel(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        TextureAtlasSprite sprite = new TextureAtlasSprite(id, 0.0F, 1.0F, 0.0F, 1.0F);
        return new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState ignored, Direction side, RandomSource random) {
                return side == null ? List.of() : List.of(new BakedQuad(-1, side, sprite));
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return sprite;
            }
        };
    }
}
