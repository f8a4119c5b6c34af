/*
 * Renders the elevator door through FrameClippedDoorRenderer, clipping the bones d1, d1.1, d2,
 * d2.2 and everything below them to a frame of x -1.5 to 1.5 and y 0 to 3. It draws with a cutout,
 * no-cull render type using the animatable's own texture. Off-screen rendering and view distance
 * come from ModConfig.
 */
package hu.zennerel.renderer;

import hu.zennerel.ModConfig;
import hu.zennerel.blockentity.ElevatorDoorBlockEntity;
import hu.zennerel.model.ElevatorDoorModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class ElevatorDoorRenderer extends FrameClippedDoorRenderer<ElevatorDoorBlockEntity> {
    public ElevatorDoorRenderer() {
        super(new ElevatorDoorModel(), -1.5F, 1.5F, 0.0F, 3.0F, "d1", "d1.1", "d2", "d2.2");
    }

    @Override
    public RenderType getRenderType(ElevatorDoorBlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // The texture argument is ignored, and the texture is resolved from the animatable
        // instead.
        return RenderType.entityCutoutNoCull(getTextureLocation(animatable));
    }

    @Override
    public boolean shouldRenderOffScreen(ElevatorDoorBlockEntity blockEntity) {
        return ModConfig.RENDER_OFF_SCREEN.get();
    }

    @Override
    public int getViewDistance() {
        return ModConfig.DOOR_RENDER_DISTANCE.get();
    }

    @Override
    public AABB getRenderBoundingBox(ElevatorDoorBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The box covers 7 blocks on x and z (pos-3 up to pos+4) and 6 blocks on y (one below to
        // five above), so the door keeps rendering while parts of it lie outside its own block.
        return new AABB(pos.getX() - 3, pos.getY() - 1, pos.getZ() - 3,
                        pos.getX() + 3 + 1, pos.getY() + 3 + 2, pos.getZ() + 3 + 1);
    }
}
