/*
 * Base renderer that clips a door's moving parts to a rectangular frame. A bone counts as moving
 * when it, or any ancestor, has a name listed in movingRoots. Those bones' cubes are drawn through
 * a DoorFrameClipConsumer built from the frame limits and modelRenderTranslations, and all other
 * bones draw unchanged. The answer for each bone is memoized, so a bone object is never
 * re-checked.
 */
package hu.zennerel.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public abstract class FrameClippedDoorRenderer<T extends BlockEntity & GeoAnimatable>
        extends LocallyLitDoorRenderer<T> {
    private final float minX;
    private final float maxX;
    private final float minY;
    private final float maxY;
    private final Set<String> movingRoots;
    /**
     * Weak keys let entries disappear once a bone is no longer referenced elsewhere.
     */
    private final Map<GeoBone, Boolean> movingBones = new WeakHashMap<>();

    private boolean isMovingBone(GeoBone bone) {
        // Climbs to the root, so a deeply nested child of a listed bone still counts as moving.
        for(GeoBone parent = bone; parent != null; parent = parent.getParent())
            if(movingRoots.contains(parent.getName())) return true;
        return false;
    }

    protected FrameClippedDoorRenderer(GeoModel<T> model, float minX, float maxX, float minY, float maxY,
                                       String... movingRoots) {
        super(model);
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        // Set.of rejects duplicate or null names with an exception, so each subclass must list
        // distinct names.
        this.movingRoots = Set.of(movingRoots);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int renderColor) {
        boolean moving = movingBones.computeIfAbsent(bone, this::isMovingBone);
        // Skips wrapping when the buffer is already a DoorFrameClipConsumer, so it is never nested
        // inside a second one.
        if(moving && !(buffer instanceof DoorFrameClipConsumer))
            buffer = new DoorFrameClipConsumer(buffer, modelRenderTranslations,
                    minX, maxX, minY, maxY);
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, renderColor);
    }
}
