/*
 * GeckoLib renderer for ShipDoorBlockEntity on LocallyLitDoorRenderer with a ShipDoorModel; it
 * draws with a cutout, no-culling render type from the entity's texture and takes off-screen
 * rendering and view distance from the mod config.
 */
package hu.zennerel.renderer;

import hu.zennerel.ModConfig;
import hu.zennerel.blockentity.ShipDoorBlockEntity;
import hu.zennerel.model.ShipDoorModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class ShipDoorRenderer extends LocallyLitDoorRenderer<ShipDoorBlockEntity> {
    public ShipDoorRenderer() {
        super(new ShipDoorModel());
    }

    @Override
    public RenderType getRenderType(ShipDoorBlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public boolean shouldRenderOffScreen(ShipDoorBlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(ShipDoorBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // With size 5, x and z run from pos - 2.5 to pos + 3.5 (five blocks plus the block's own
        // width) and y from pos - 1 to pos + 4.
        final double size = 5;
        return new AABB(
            pos.getX() - size / 2, pos.getY() - 1, pos.getZ() - size / 2,
            pos.getX() + size / 2 + 1, pos.getY() + size - 1, pos.getZ() + size / 2 + 1
        );
    }
}
