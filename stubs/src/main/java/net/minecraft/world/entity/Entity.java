// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * An entity with a position, a box of fixed width and height around its feet, motion, facing and
 * collision-checked movement. It is not ticked by itself; the host moves and ticks it.
 */
public abstract class Entity {
    private final Level level;
    private final float width;
    private final float height;
    private Vec3 position = Vec3.ZERO;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private boolean shiftKeyDown;
    public float fallDistance;
    public boolean noPhysics;

    /** Stand-in constructor: the level and the box size (the game takes these from an EntityType). */
    protected Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
        this.bb = makeBoundingBox();
    }

    public Level level() {
        return level;
    }

    public void tick() {
    }

    // --- position and box ---

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }

    protected AABB makeBoundingBox() {
        double half = width / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + height, position.z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // --- motion ---

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    /** Nothing in the stand-in reads whether an entity stands on the ground, so it is not kept. */
    public void setOnGround(boolean onGround) {
    }

    /** Moves by {@code movement}, cut short by block and entity collision (none when noPhysics). */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        AABB box = getBoundingBox();
        Vec3 allowed = collideBoundingBox(this, movement, box, level, level.getEntityCollisions(this, box.expandTowards(movement)));
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        boolean verticalCollision = movement.y != allowed.y;
        setOnGround(verticalCollision && movement.y < 0.0);
        if (verticalCollision && movement.y < 0.0) fallDistance = 0.0F;
        boolean hitX = movement.x != allowed.x;
        boolean hitZ = movement.z != allowed.z;
        if (hitX || hitZ || verticalCollision) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(hitX ? 0.0 : v.x, verticalCollision ? 0.0 : v.y, hitZ ? 0.0 : v.z);
        }
    }

    /**
     * How far {@code box} can move along {@code movement} before touching a block collision shape
     * of {@code level} or one of {@code potentialHits}: Y first, then the larger horizontal axis,
     * then the other. Shapes the box already overlaps do not stop it.
     */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> potentialHits) {
        List<AABB> obstacles = new ArrayList<>();
        for (VoxelShape shape : potentialHits) obstacles.addAll(shape.toAabbs());
        for (VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) obstacles.addAll(shape.toAabbs());
        double x = movement.x;
        double y = movement.y;
        double z = movement.z;
        if (y != 0.0) {
            y = clip(1, box, obstacles, y);
            box = box.move(0.0, y, 0.0);
        }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0) {
            z = clip(2, box, obstacles, z);
            box = box.move(0.0, 0.0, z);
        }
        if (x != 0.0) {
            x = clip(0, box, obstacles, x);
            box = box.move(x, 0.0, 0.0);
        }
        if (!zFirst && z != 0.0) {
            z = clip(2, box, obstacles, z);
        }
        return new Vec3(x, y, z);
    }

    private static final double EPSILON = 1.0E-7;

    private static double clip(int axis, AABB box, List<AABB> obstacles, double distance) {
        for (AABB o : obstacles) {
            boolean overlapsOthers = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && (max(o, other) - EPSILON <= min(box, other) || min(o, other) + EPSILON >= max(box, other))) {
                    overlapsOthers = false;
                }
            }
            if (!overlapsOthers) continue;
            if (distance > 0.0 && min(o, axis) >= max(box, axis) - EPSILON) {
                distance = Math.min(distance, min(o, axis) - max(box, axis));
            } else if (distance < 0.0 && max(o, axis) <= min(box, axis) + EPSILON) {
                distance = Math.max(distance, max(o, axis) - min(box, axis));
            }
        }
        return Math.abs(distance) < EPSILON ? 0.0 : distance;
    }

    private static double min(AABB box, int axis) {
        return axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
    }

    private static double max(AABB box, int axis) {
        return axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
    }

    // --- facing ---

    /** Yaw in degrees: 0 faces south, 90 west, 180 north, 270 east. */
    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        int quarter = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    // --- state ---

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    /** Server-side entities are run by the server; the client's own player overrides this. */
    public boolean isControlledByLocalInstance() {
        return !level.isClientSide();
    }
}
