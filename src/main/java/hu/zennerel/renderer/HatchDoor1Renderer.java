/*
 * Renders the hatch through LocallyLitDoorRenderer. It supplies a HatchDoor1LightSampler that is
 * told whether the block is wall-mounted, and sends the "door" bone's geometry through
 * HatchDoor1Clipper. It orients the model by facing and adds a wall or bottom-half offset. All of
 * this reads the WALL and HALF properties from the animatable's block state. rotateBlock needs an
 * animatable to be set, while createLightSampler falls back to the floor case when there is none.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import hu.zennerel.block.HatchDoor1Block;
import hu.zennerel.blockentity.HatchDoor1BlockEntity;
import hu.zennerel.model.HatchDoor1Model;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.GeoBone;

public class HatchDoor1Renderer extends LocallyLitDoorRenderer<HatchDoor1BlockEntity> {
	@Override
	protected boolean usesLocalLighting() {
		return true;
	}

	@Override
	protected DoorLightSampler createLightSampler(DoorLightSampler.LightLookup lookup) {
		// With no animatable, the sampler is built as non-wall.
		return new HatchDoor1LightSampler(lookup, getAnimatable() != null
				&& getAnimatable().getBlockState().getValue(HatchDoor1Block.WALL));
	}

	@Override
	public void renderCubesOfBone(PoseStack poses, GeoBone bone, VertexConsumer buffer, int light, int overlay, int color) {
		// Only the bone named exactly "door" is clipped.
		if(bone.getName().equals("door"))
			buffer = HatchDoor1Clipper.create(buffer, modelRenderTranslations);
		super.renderCubesOfBone(poses, bone, buffer, light, overlay, color);
	}

	public HatchDoor1Renderer() {
		super(new HatchDoor1Model());
	}

	@Override
	protected void rotateBlock(Direction facing, PoseStack poses) {
		// SOUTH is 180, EAST 270 and WEST 90. NORTH, and any other value, is 0.
		float angle = switch(facing) {
			case SOUTH -> 180.0F;
			case EAST -> 270.0F;
			case WEST -> 90.0F;
			default -> 0.0F;
		};
		poses.mulPose(Axis.YP.rotationDegrees(angle));
		if(getAnimatable().getBlockState().getValue(HatchDoor1Block.WALL)) {
			// The translation is applied after the Y turn, so the 0.934375 z offset follows the
			// facing. The -90 degree X tilt, applied afterwards, stands the hatch upright about
			// that shifted origin.
			poses.translate(0, 0.5F, 0.934375);
			poses.mulPose(Axis.XP.rotationDegrees(-90.0F));
		}
		else if(getAnimatable().getBlockState().getValue(HatchDoor1Block.HALF) == Half.BOTTOM)
			poses.translate(0, -0.86875, 0);
	}

	@Override
	public RenderType getRenderType(HatchDoor1BlockEntity door, ResourceLocation texture, MultiBufferSource buffers, float partialTick) {
		// Unlike the frame-clipped doors, this uses the texture argument directly.
		return RenderType.entityCutoutNoCull(texture);
	}

	@Override
	public AABB getRenderBoundingBox(HatchDoor1BlockEntity door) {
		// The bounds come from the block entity itself rather than being computed here.
		return door.getRenderBoundingBox();
	}
}
