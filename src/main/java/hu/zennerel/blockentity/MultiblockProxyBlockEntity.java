/*
 * Keeps per-cell collision data for one cell of a multiblock door. It records a type string, the
 * controller block's position and the cell's offset, and holds two collision profiles: one used
 * when the door is open and one used when it is closed. It also holds an optional debug box and an
 * optional default box. On the server, configure and onLoad ask ProxyDebugDefaults whether the
 * cell should be removed and otherwise apply stored profiles to it. Every mutator ends in
 * markForSync, which saves the change and pushes the full saved tag to clients through
 * getUpdateTag and getUpdatePacket.
 */
package hu.zennerel.blockentity;

import hu.zennerel.block.ElevatorDoorBlock;
import hu.zennerel.registry.ModBlockEntities;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.CachedBoxShape;
import hu.zennerel.util.ProxyDebugDefaults;
import hu.zennerel.util.ScheduledTaskManager;
import hu.zennerel.util.SecurityDoor3Manager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class MultiblockProxyBlockEntity extends BlockEntity {
    /**
     * Identifiers stored in proxyType and compared by isType with exact, case-sensitive string
     * equality. onLoad also tests the literals "securitydoor3" and "silo_door", and the second of
     * these equals TYPE_SILO_DOOR.
     */
    public static final String TYPE_ELEVATOR_DOOR = "elevator_door";
    public static final String TYPE_SLIDING_SECURITY_DOOR = "sliding_security_door";
    public static final String TYPE_PLASMA_DOOR = "plasma_door";
    public static final String TYPE_G3_DOOR_3X3 = "g3_door_3x3";
    public static final String TYPE_LAB_DOOR1 = "lab_door1";
    public static final String TYPE_LAB_DOOR2 = "lab_door2";
    public static final String TYPE_LAB_DOOR3 = "lab_door3";
    public static final String TYPE_LAB_DOOR4 = "lab_door4";
    public static final String TYPE_LAB_DOOR5 = "lab_door5";
    public static final String TYPE_LAB_DOOR6 = "lab_door6";
    public static final String TYPE_G3_DOOR_3X3_V2 = "g3_door_3x3_v2";
    public static final String TYPE_FACTORY_DOOR1 = "factory_door1";
    public static final String TYPE_SECURITY_DOOR1 = "security_door1";
    public static final String TYPE_SILO_DOOR = "silo_door";
    public static final String TYPE_TECH_DOOR1 = "tech_door1";
    public static final String TYPE_TECH_DOOR_GLASS = "tech_door_glass";
    public static final String TYPE_SHIP_DOOR_COLLISION = "ship_door_collision";
    public static final String TYPE_SHIP_DOOR_OPEN_COLLISION = "ship_door_open_collision";
    public static final String TYPE_ARK = "ark";
    public static final String TYPE_ARK_OPEN_CONTROL = "ark_open_control";

    /**
     * NBT keys. The six Min/Max keys are reused inside the debug-shape, default-shape and profile
     * compounds, and inside ProfileSnapshot.save, so all of these compounds share one box layout.
     */
    private static final String TAG_PROXY_TYPE = "ProxyType";
    private static final String TAG_CONTROLLER_X = "ControllerX";
    private static final String TAG_CONTROLLER_Y = "ControllerY";
    private static final String TAG_CONTROLLER_Z = "ControllerZ";
    private static final String TAG_LOCAL_X = "LocalX";
    private static final String TAG_LOCAL_Y = "LocalY";
    private static final String TAG_LOCAL_Z = "LocalZ";
    private static final String TAG_DEBUG_SHAPE = "DebugShape";
    private static final String TAG_DEBUG_MIN_X = "MinX";
    private static final String TAG_DEBUG_MIN_Y = "MinY";
    private static final String TAG_DEBUG_MIN_Z = "MinZ";
    private static final String TAG_DEBUG_MAX_X = "MaxX";
    private static final String TAG_DEBUG_MAX_Y = "MaxY";
    private static final String TAG_DEBUG_MAX_Z = "MaxZ";
    private static final String TAG_DEFAULT_SHAPE = "DefaultShape";
    private static final String TAG_CLOSED_PROFILE = "ClosedProfile";
    private static final String TAG_OPEN_PROFILE = "OpenProfile";

    /**
     * An empty string means the entity has not been configured, and onLoad then skips all
     * server-side handling.
     */
    private String proxyType = "";
    /**
     * World position of the controller block. getControllerFacingName and isControllerOpen read
     * that block's state, and the silo-door check in onLoad tests its type.
     */
    private BlockPos controllerPos = BlockPos.ZERO;
    private BlockPos localOffset = BlockPos.ZERO;
    /**
     * When this flag is false, the debug coordinates are held at the unit-cube values and
     * getDebugShape returns a full block.
     */
    private boolean hasDebugShape;
    private double debugMinX;
    private double debugMinY;
    private double debugMinZ;
    private double debugMaxX = 1.0D;
    private double debugMaxY = 1.0D;
    private double debugMaxZ = 1.0D;
    private boolean hasDefaultShape;
    private double defaultMinX;
    private double defaultMinY;
    private double defaultMinZ;
    private double defaultMaxX = 1.0D;
    private double defaultMaxY = 1.0D;
    private double defaultMaxZ = 1.0D;
    /**
     * getProfile selects one of these two profiles: open == true picks openProfile and false picks
     * closedProfile.
     */
    private final CollisionProfile closedProfile = new CollisionProfile();
    private final CollisionProfile openProfile = new CollisionProfile();
    /**
     * Each getter passes its current six coordinates to these objects on every call to obtain the
     * VoxelShape.
     */
    private final CachedBoxShape debugBoxCache = new CachedBoxShape();
    private final CachedBoxShape defaultBoxCache = new CachedBoxShape();

    public MultiblockProxyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MULTIBLOCK_PROXY.get(), pos, state);
    }

    /**
     * Stores immutable copies of the positions, so a mutable position the caller reuses later
     * cannot change them. With no level yet, or on a client, it only stores the values and marks
     * the entity changed. On the server, a cell that ProxyDebugDefaults reports as removed deletes
     * its own block and returns before setChanged. Otherwise the stored profiles are applied on
     * top of the new configuration.
     */
    public void configure(String proxyType, BlockPos controllerPos, BlockPos localOffset) {
        this.proxyType = proxyType;
        this.controllerPos = controllerPos.immutable();
        this.localOffset = localOffset.immutable();
        if (this.level instanceof ServerLevel serverLevel) {
            ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
            if (defaults.isProxyRemoved(this)) {
                this.level.removeBlock(this.worldPosition, false);
                return;
            }
            defaults.applyProfiles(this);
        }
        this.setChanged();
    }

    public boolean isType(String proxyType) {
        return this.proxyType.equals(proxyType);
    }

    public String getProxyType() {
        return this.proxyType;
    }

    public BlockPos getControllerPos() {
        return this.controllerPos;
    }

    public BlockPos getLocalOffset() {
        return this.localOffset;
    }

    /**
     * Finds the controller's property by the name "facing" rather than by a specific property
     * object, so any controller block with a property of that name works. Returns the string form
     * of its value, or "north" when there is no level or no such property.
     */
    public String getControllerFacingName() {
        BlockState controllerState = this.level == null ? null : this.level.getBlockState(this.controllerPos);
        if (controllerState != null) {
            return controllerState.getProperties().stream()
                    .filter(property -> property.getName().equals("facing"))
                    .findFirst()
                    .map(property -> String.valueOf(controllerState.getValue(property)))
                    .orElse("north");
        }
        return "north";
    }

    /**
     * Copies the selected profile's nine values, so later edits to the profile do not show in the
     * returned record.
     */
    public ProfileSnapshot getProfileSnapshot(boolean open) {
        return ProfileSnapshot.from(this.getProfile(open));
    }

    /**
     * Starts from the profile snapshot. If a debug box is set, or else a default box, and it has
     * volume, its bounds replace the snapshot's box and hasShape is forced true, while enabled and
     * passable stay as the profile has them. Example: a profile with no shape plus a debug box
     * 0,0,0 to 1,0.5,1 exports hasShape true with maxY 0.5. A set box with zero volume on any axis
     * is empty, and the profile snapshot is then returned unchanged.
     */
    public ProfileSnapshot getExportProfileSnapshot(boolean open) {
        ProfileSnapshot snapshot = this.getProfileSnapshot(open);
        VoxelShape legacyShape = this.hasDebugShape ? this.getDebugShape() : (this.hasDefaultShape ? this.getDefaultShape() : null);
        if (legacyShape == null || legacyShape.isEmpty()) {
            return snapshot;
        }
        AABB bounds = legacyShape.bounds();
        return new ProfileSnapshot(
                snapshot.enabled(),
                true,
                snapshot.passable(),
                bounds.minX,
                bounds.minY,
                bounds.minZ,
                bounds.maxX,
                bounds.maxY,
                bounds.maxZ
        );
    }

    /**
     * Overwrites all nine profile values, including hasShape. The snapshot must be non-null, so
     * the null that ProfileSnapshot.load returns for an empty tag cannot be passed here.
     */
    public void applyProfileSnapshot(boolean open, ProfileSnapshot snapshot) {
        this.getProfile(open).apply(snapshot);
        this.markForSync();
    }

    /**
     * Elevator-door cells take a special path first. When the controller has OPEN_PROXY and its
     * ANIMATION is 1, OPEN_PROXY alone decides. In every other case, a controller property named
     * "animation" whose value prints as "2" means open. Example: animation 1 on a non-elevator
     * controller gives false, and animation 2 gives true. No level, or no such property, gives
     * false.
     */
    public boolean isControllerOpen() {
        if (this.isType(TYPE_ELEVATOR_DOOR) && this.level != null) {
            BlockState elevator = this.level.getBlockState(this.controllerPos);
            if (elevator != null
                    && elevator.hasProperty(ElevatorDoorBlock.OPEN_PROXY)
                    && elevator.getValue(ElevatorDoorBlock.ANIMATION) == 1) {
                return elevator.getValue(ElevatorDoorBlock.OPEN_PROXY);
            }
        }
        BlockState controllerState = this.level == null ? null : this.level.getBlockState(this.controllerPos);
        return controllerState != null
                && controllerState.getProperties().stream()
                .filter(property -> property.getName().equals("animation"))
                .findFirst()
                .map(property -> String.valueOf(controllerState.getValue(property)).equals("2"))
                .orElse(false);
    }

    /**
     * Looks only at hasShape. The enabled and passable flags are separate queries and do not
     * change the result.
     */
    public VoxelShape getProfileShape(boolean open, VoxelShape fallback) {
        CollisionProfile profile = this.getProfile(open);
        return profile.hasShape ? profile.getShape() : fallback;
    }

    public boolean hasProfileShape(boolean open) {
        return this.getProfile(open).hasShape;
    }

    public boolean isProfileEnabled(boolean open) {
        return this.getProfile(open).enabled;
    }

    public void setProfileEnabled(boolean open, boolean enabled) {
        this.getProfile(open).enabled = enabled;
        this.markForSync();
    }

    public boolean isProfilePassable(boolean open) {
        return this.getProfile(open).passable;
    }

    /**
     * Seeds the profile only once, on the first call while it has no shape. A fallback made of
     * several boxes is collapsed to its single bounding box. Example: a fallback of two boxes
     * covering 0..0.5 and 0.5..1 on X becomes one box 0..1. An empty fallback leaves the profile
     * shapeless and sends no sync.
     */
    public void initializeProfile(boolean open, VoxelShape fallback) {
        CollisionProfile profile = this.getProfile(open);
        if (!profile.hasShape && !fallback.isEmpty()) {
            profile.setShape(fallback.bounds());
            this.markForSync();
        }
    }

    /**
     * Sets hasShape and stores the coordinates as given, without ordering or clamping them. The
     * enabled and passable flags are left unchanged.
     */
    public void editProfile(boolean open, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.getProfile(open).setShape(minX, minY, minZ, maxX, maxY, maxZ);
        this.markForSync();
    }

    public void toggleProfilePassable(boolean open) {
        CollisionProfile profile = this.getProfile(open);
        profile.passable = !profile.passable;
        this.markForSync();
    }

    /**
     * Resets to the same state as a new profile: enabled, with no shape, not passable, and the
     * unit box.
     */
    public void clearProfile(boolean open) {
        this.getProfile(open).clear();
        this.markForSync();
    }

    private CollisionProfile getProfile(boolean open) {
        return open ? this.openProfile : this.closedProfile;
    }

    public boolean hasDebugShape() {
        return this.hasDebugShape;
    }

    public VoxelShape getDebugShape() {
        return this.hasDebugShape
                ? this.debugBoxCache.get(this.debugMinX, this.debugMinY, this.debugMinZ, this.debugMaxX, this.debugMaxY, this.debugMaxZ)
                : Shapes.block();
    }

    public boolean hasDefaultShape() {
        return this.hasDefaultShape;
    }

    public VoxelShape getDefaultShape() {
        return this.hasDefaultShape
                ? this.defaultBoxCache.get(this.defaultMinX, this.defaultMinY, this.defaultMinZ, this.defaultMaxX, this.defaultMaxY, this.defaultMaxZ)
                : Shapes.block();
    }

    public double getDebugMinX() {
        return this.debugMinX;
    }

    public double getDebugMinY() {
        return this.debugMinY;
    }

    public double getDebugMinZ() {
        return this.debugMinZ;
    }

    public double getDebugMaxX() {
        return this.debugMaxX;
    }

    public double getDebugMaxY() {
        return this.debugMaxY;
    }

    public double getDebugMaxZ() {
        return this.debugMaxZ;
    }

    public void setDebugShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.hasDebugShape = true;
        this.debugMinX = minX;
        this.debugMinY = minY;
        this.debugMinZ = minZ;
        this.debugMaxX = maxX;
        this.debugMaxY = maxY;
        this.debugMaxZ = maxZ;
        this.markForSync();
    }

    /**
     * Resets to the values loadAdditional uses when the tag has no debug compound, so a cleared
     * entity and a reloaded one hold identical fields.
     */
    public void clearDebugShape() {
        this.hasDebugShape = false;
        this.debugMinX = 0.0D;
        this.debugMinY = 0.0D;
        this.debugMinZ = 0.0D;
        this.debugMaxX = 1.0D;
        this.debugMaxY = 1.0D;
        this.debugMaxZ = 1.0D;
        this.markForSync();
    }

    public void setDefaultShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.hasDefaultShape = true;
        this.defaultMinX = minX;
        this.defaultMinY = minY;
        this.defaultMinZ = minZ;
        this.defaultMaxX = maxX;
        this.defaultMaxY = maxY;
        this.defaultMaxZ = maxZ;
        this.markForSync();
    }

    public void clearDefaultShape() {
        this.hasDefaultShape = false;
        this.defaultMinX = 0.0D;
        this.defaultMinY = 0.0D;
        this.defaultMinZ = 0.0D;
        this.defaultMaxX = 1.0D;
        this.defaultMaxY = 1.0D;
        this.defaultMaxZ = 1.0D;
        this.markForSync();
    }

    /**
     * Moves the debug box into the default box and then resets the debug box, so afterwards
     * getExportProfileSnapshot exports the default box. Without a debug box it does nothing and
     * sends no sync.
     */
    public void bakeDebugShapeToDefault() {
        if (!this.hasDebugShape) {
            return;
        }
        this.hasDefaultShape = true;
        this.defaultMinX = this.debugMinX;
        this.defaultMinY = this.debugMinY;
        this.defaultMinZ = this.debugMinZ;
        this.defaultMaxX = this.debugMaxX;
        this.defaultMaxY = this.debugMaxY;
        this.defaultMaxZ = this.debugMaxZ;
        this.hasDebugShape = false;
        this.debugMinX = 0.0D;
        this.debugMinY = 0.0D;
        this.debugMinZ = 0.0D;
        this.debugMaxX = 1.0D;
        this.debugMaxY = 1.0D;
        this.debugMaxZ = 1.0D;
        this.markForSync();
    }

    /**
     * CompoundTag getters return 0, "" or an empty compound for missing keys. A tag without
     * controller keys therefore yields the world origin, and a tag without profile compounds
     * yields default profiles.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.proxyType = tag.getString(TAG_PROXY_TYPE);
        this.controllerPos = new BlockPos(tag.getInt(TAG_CONTROLLER_X), tag.getInt(TAG_CONTROLLER_Y), tag.getInt(TAG_CONTROLLER_Z));
        this.localOffset = new BlockPos(tag.getInt(TAG_LOCAL_X), tag.getInt(TAG_LOCAL_Y), tag.getInt(TAG_LOCAL_Z));
        // The presence of the compound, not its contents, sets the flag. This mirrors
        // saveAdditional, which writes the compound only while the flag is true.
        this.hasDebugShape = tag.contains(TAG_DEBUG_SHAPE);
        if (this.hasDebugShape) {
            CompoundTag shapeTag = tag.getCompound(TAG_DEBUG_SHAPE);
            this.debugMinX = shapeTag.getDouble(TAG_DEBUG_MIN_X);
            this.debugMinY = shapeTag.getDouble(TAG_DEBUG_MIN_Y);
            this.debugMinZ = shapeTag.getDouble(TAG_DEBUG_MIN_Z);
            this.debugMaxX = shapeTag.getDouble(TAG_DEBUG_MAX_X);
            this.debugMaxY = shapeTag.getDouble(TAG_DEBUG_MAX_Y);
            this.debugMaxZ = shapeTag.getDouble(TAG_DEBUG_MAX_Z);
        } else {
            this.debugMinX = 0.0D;
            this.debugMinY = 0.0D;
            this.debugMinZ = 0.0D;
            this.debugMaxX = 1.0D;
            this.debugMaxY = 1.0D;
            this.debugMaxZ = 1.0D;
        }
        // A missing profile compound reads as an empty one, and CollisionProfile.load turns that
        // into enabled, with no shape, not passable, and the unit box.
        this.closedProfile.load(tag.getCompound(TAG_CLOSED_PROFILE));
        this.openProfile.load(tag.getCompound(TAG_OPEN_PROFILE));
        this.hasDefaultShape = tag.contains(TAG_DEFAULT_SHAPE);
        if (this.hasDefaultShape) {
            CompoundTag shapeTag = tag.getCompound(TAG_DEFAULT_SHAPE);
            // The default box is read with the same Min/Max keys as the debug box, inside its own
            // compound.
            this.defaultMinX = shapeTag.getDouble(TAG_DEBUG_MIN_X);
            this.defaultMinY = shapeTag.getDouble(TAG_DEBUG_MIN_Y);
            this.defaultMinZ = shapeTag.getDouble(TAG_DEBUG_MIN_Z);
            this.defaultMaxX = shapeTag.getDouble(TAG_DEBUG_MAX_X);
            this.defaultMaxY = shapeTag.getDouble(TAG_DEBUG_MAX_Y);
            this.defaultMaxZ = shapeTag.getDouble(TAG_DEBUG_MAX_Z);
        } else {
            this.defaultMinX = 0.0D;
            this.defaultMinY = 0.0D;
            this.defaultMinZ = 0.0D;
            this.defaultMaxX = 1.0D;
            this.defaultMaxY = 1.0D;
            this.defaultMaxZ = 1.0D;
        }
    }

    /**
     * Runs only on the server and only for configured cells. It repeats the removal check and
     * profile application from configure, because a cell loaded from disk never passes through
     * configure.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level instanceof ServerLevel serverLevel && !this.proxyType.isEmpty()) {
            ProxyDebugDefaults defaults = ProxyDebugDefaults.get(serverLevel);
            if (defaults.isProxyRemoved(this)) {
                this.level.removeBlock(this.worldPosition, false);
                return;
            }
            defaults.applyProfiles(this);
            this.setChanged();
            if (this.isType("securitydoor3")) {
                // The task runs after a delay of 1. Its isRemoved guard skips the refresh when
                // this entity has been removed before the task runs.
                ScheduledTaskManager.schedule(
                        serverLevel,
                        1,
                        () -> {
                            if (!this.isRemoved()) {
                                SecurityDoor3Manager.refreshProxyRain(serverLevel, this.worldPosition, this.controllerPos);
                            }
                        }
                );
            }
            if (this.isType("silo_door")) {
                // Remove orphaned silo door proxies whose controller is gone
                ScheduledTaskManager.schedule(
                        serverLevel,
                        1,
                        () -> {
                            // Each guard prevents a wrong removal. The cell must not be removed,
                            // its chunk must be loaded, its position must still hold this exact
                            // entity and it must still be a silo cell. The controller's chunk must
                            // also be loaded, so an unloaded controller is not taken as a missing
                            // one. Only then does a controller block that is no longer a silo door
                            // cause removal.
                            if (!this.isRemoved()
                                    && serverLevel.hasChunkAt(this.worldPosition)
                                    && serverLevel.getBlockEntity(this.worldPosition) == this
                                    && this.isType("silo_door")
                                    && serverLevel.hasChunkAt(this.controllerPos)
                                    && !serverLevel.getBlockState(this.controllerPos).is(ModBlocks.SILO_DOOR.get())) {
                                serverLevel.removeBlock(this.worldPosition, false);
                                // Asks the light engine to recheck the cell's position after the
                                // block is removed there.
                                serverLevel.getChunkSource().getLightEngine().checkBlock(this.worldPosition);
                            }
                        }
                );
            }
        }
    }

    /**
     * Profiles are always written. The debug and default compounds are written only while their
     * flags are set, so the absence of either compound encodes false.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(TAG_PROXY_TYPE, this.proxyType);
        tag.putInt(TAG_CONTROLLER_X, this.controllerPos.getX());
        tag.putInt(TAG_CONTROLLER_Y, this.controllerPos.getY());
        tag.putInt(TAG_CONTROLLER_Z, this.controllerPos.getZ());
        tag.putInt(TAG_LOCAL_X, this.localOffset.getX());
        tag.putInt(TAG_LOCAL_Y, this.localOffset.getY());
        tag.putInt(TAG_LOCAL_Z, this.localOffset.getZ());
        tag.put(TAG_CLOSED_PROFILE, this.closedProfile.save());
        tag.put(TAG_OPEN_PROFILE, this.openProfile.save());
        if (this.hasDebugShape) {
            CompoundTag shapeTag = new CompoundTag();
            shapeTag.putDouble(TAG_DEBUG_MIN_X, this.debugMinX);
            shapeTag.putDouble(TAG_DEBUG_MIN_Y, this.debugMinY);
            shapeTag.putDouble(TAG_DEBUG_MIN_Z, this.debugMinZ);
            shapeTag.putDouble(TAG_DEBUG_MAX_X, this.debugMaxX);
            shapeTag.putDouble(TAG_DEBUG_MAX_Y, this.debugMaxY);
            shapeTag.putDouble(TAG_DEBUG_MAX_Z, this.debugMaxZ);
            tag.put(TAG_DEBUG_SHAPE, shapeTag);
        }
        if (this.hasDefaultShape) {
            CompoundTag shapeTag = new CompoundTag();
            shapeTag.putDouble(TAG_DEBUG_MIN_X, this.defaultMinX);
            shapeTag.putDouble(TAG_DEBUG_MIN_Y, this.defaultMinY);
            shapeTag.putDouble(TAG_DEBUG_MIN_Z, this.defaultMinZ);
            shapeTag.putDouble(TAG_DEBUG_MAX_X, this.defaultMaxX);
            shapeTag.putDouble(TAG_DEBUG_MAX_Y, this.defaultMaxY);
            shapeTag.putDouble(TAG_DEBUG_MAX_Z, this.defaultMaxZ);
            tag.put(TAG_DEFAULT_SHAPE, shapeTag);
        }
    }

    /**
     * Sends the complete saved data rather than a subset, so clients hold the same profiles and
     * boxes the server uses for collision.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Immutable copy of one profile, used to read a profile out of the entity and to apply one in.
     * Its save and load use the same keys as CollisionProfile, so either type can read a compound
     * written by the other.
     */
    public record ProfileSnapshot(
            boolean enabled,
            boolean hasShape,
            boolean passable,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
        private static ProfileSnapshot from(CollisionProfile profile) {
            return new ProfileSnapshot(
                    profile.enabled,
                    profile.hasShape,
                    profile.passable,
                    profile.minX,
                    profile.minY,
                    profile.minZ,
                    profile.maxX,
                    profile.maxY,
                    profile.maxZ
            );
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("Enabled", this.enabled);
            tag.putBoolean("HasShape", this.hasShape);
            tag.putBoolean("Passable", this.passable);
            tag.putDouble(TAG_DEBUG_MIN_X, this.minX);
            tag.putDouble(TAG_DEBUG_MIN_Y, this.minY);
            tag.putDouble(TAG_DEBUG_MIN_Z, this.minZ);
            tag.putDouble(TAG_DEBUG_MAX_X, this.maxX);
            tag.putDouble(TAG_DEBUG_MAX_Y, this.maxY);
            tag.putDouble(TAG_DEBUG_MAX_Z, this.maxZ);
            return tag;
        }

        /**
         * An empty tag returns null instead of a default snapshot. Otherwise a missing Enabled
         * reads as true, missing min values read as 0 and missing max values read as 1.0. Example:
         * a compound holding only HasShape true gives an enabled, solid, full-block box.
         */
        public static ProfileSnapshot load(CompoundTag tag) {
            return tag.isEmpty() ? null : new ProfileSnapshot(
                    !tag.contains("Enabled") || tag.getBoolean("Enabled"),
                    tag.getBoolean("HasShape"),
                    tag.getBoolean("Passable"),
                    tag.getDouble(TAG_DEBUG_MIN_X),
                    tag.getDouble(TAG_DEBUG_MIN_Y),
                    tag.getDouble(TAG_DEBUG_MIN_Z),
                    tag.contains(TAG_DEBUG_MAX_X) ? tag.getDouble(TAG_DEBUG_MAX_X) : 1.0D,
                    tag.contains(TAG_DEBUG_MAX_Y) ? tag.getDouble(TAG_DEBUG_MAX_Y) : 1.0D,
                    tag.contains(TAG_DEBUG_MAX_Z) ? tag.getDouble(TAG_DEBUG_MAX_Z) : 1.0D
            );
        }
    }

    /**
     * Mutable collision settings for one door state. hasShape tells whether the box coordinates
     * are meaningful.
     */
    private static final class CollisionProfile {
        private final CachedBoxShape boxCache = new CachedBoxShape();
        /**
         * New profiles start enabled, so a profile loaded from a tag without the key also counts
         * as enabled.
         */
        private boolean enabled = true;
        private boolean hasShape;
        private boolean passable;
        private double minX;
        private double minY;
        private double minZ;
        private double maxX = 1.0D;
        private double maxY = 1.0D;
        private double maxZ = 1.0D;

        /**
         * Builds the box regardless of hasShape, so callers check hasShape first, as
         * getProfileShape does.
         */
        private VoxelShape getShape() {
            return this.boxCache.get(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ);
        }

        private void setShape(AABB bounds) {
            this.setShape(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ);
        }

        private void setShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.hasShape = true;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        private void apply(ProfileSnapshot snapshot) {
            this.enabled = snapshot.enabled();
            this.hasShape = snapshot.hasShape();
            this.passable = snapshot.passable();
            this.minX = snapshot.minX();
            this.minY = snapshot.minY();
            this.minZ = snapshot.minZ();
            this.maxX = snapshot.maxX();
            this.maxY = snapshot.maxY();
            this.maxZ = snapshot.maxZ();
        }

        private void clear() {
            this.enabled = true;
            this.hasShape = false;
            this.passable = false;
            this.minX = 0.0D;
            this.minY = 0.0D;
            this.minZ = 0.0D;
            this.maxX = 1.0D;
            this.maxY = 1.0D;
            this.maxZ = 1.0D;
        }

        /**
         * Uses the same defaults as ProfileSnapshot.load, except that an empty tag resets the
         * profile to defaults instead of producing null.
         */
        private void load(CompoundTag tag) {
            this.enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
            this.hasShape = tag.getBoolean("HasShape");
            this.passable = tag.getBoolean("Passable");
            this.minX = tag.getDouble(TAG_DEBUG_MIN_X);
            this.minY = tag.getDouble(TAG_DEBUG_MIN_Y);
            this.minZ = tag.getDouble(TAG_DEBUG_MIN_Z);
            this.maxX = tag.contains(TAG_DEBUG_MAX_X) ? tag.getDouble(TAG_DEBUG_MAX_X) : 1.0D;
            this.maxY = tag.contains(TAG_DEBUG_MAX_Y) ? tag.getDouble(TAG_DEBUG_MAX_Y) : 1.0D;
            this.maxZ = tag.contains(TAG_DEBUG_MAX_Z) ? tag.getDouble(TAG_DEBUG_MAX_Z) : 1.0D;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("Enabled", this.enabled);
            tag.putBoolean("HasShape", this.hasShape);
            tag.putBoolean("Passable", this.passable);
            tag.putDouble(TAG_DEBUG_MIN_X, this.minX);
            tag.putDouble(TAG_DEBUG_MIN_Y, this.minY);
            tag.putDouble(TAG_DEBUG_MIN_Z, this.minZ);
            tag.putDouble(TAG_DEBUG_MAX_X, this.maxX);
            tag.putDouble(TAG_DEBUG_MAX_Y, this.maxY);
            tag.putDouble(TAG_DEBUG_MAX_Z, this.maxZ);
            return tag;
        }
    }

    /**
     * setChanged marks the chunk for saving. On the server, sendBlockUpdated with flag 2 notifies
     * clients, which sends the packet from getUpdatePacket carrying getUpdateTag. On the client,
     * or with no level, only setChanged runs.
     */
    private void markForSync() {
        this.setChanged();
        if (this.level != null && !this.level.isClientSide()) {
            BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, 2);
        }
    }
}
