// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a renderer may take at creation; nothing is needed here. */
    class Context {
        public Context() {
        }
    }
}
