/*
 * Keeps world-wide debug collision shapes for the ship door as saved data, so they persist across
 * restarts. There are two open-collision shapes, one per door half, each with the facing it was
 * recorded in, plus a map of string-keyed shapes that each carry their own facing. Getters return
 * a saved value when one exists and otherwise fall back to baked constants. Setters call setDirty
 * so the game later writes the data through save, and load reads the same tag keys back.
 */
package hu.zennerel.util;

import hu.zennerel.blockentity.ShipDoorBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-saved debug defaults for Ship Door collision debug marks.
 *
 * Lower and upper halves store separate open-door collision shapes. A facing
 * that is missing from the save loads as NORTH.
 */
public class ShipDoorDebugDefaults extends SavedData {
    /**
     * Name under which the data storage files this data; get passes it to computeIfAbsent.
     */
    private static final String DATA_NAME = "g3project_doors_reborn_ship_door_debug_defaults";

    /**
     * Baked defaults used while no open collision shape has been saved.
     */
    private static final Direction BAKED_SHIP_OPEN_COLLISION_FACING = Direction.WEST;

    /**
     * Fallback for the lower half while no lower shape is saved. It differs from the upper
     * fallback only in maxY, 1.000 here against 0.9375 there.
     */
    private static final ShipDoorBlockEntity.DebugShape BAKED_SHIP_LOWER_OPEN_COLLISION =
            new ShipDoorBlockEntity.DebugShape(0.375, 0.000, -0.0625, 1.250, 1.000, 0.0625);

    private static final ShipDoorBlockEntity.DebugShape BAKED_SHIP_UPPER_OPEN_COLLISION =
            new ShipDoorBlockEntity.DebugShape(0.375, 0.000, -0.0625, 1.250, 0.9375, 0.0625);

    /**
     * Fallback keyed shapes, consulted by getShape only when keyedShapes has no entry for the key.
     * Map.ofEntries builds an immutable map, rejects duplicate keys when the class initialises,
     * and returns null from get for an absent key. Each unprefixed key repeats the values of its
     * "closed" twin.
     */
    private static final Map<String, SavedShape> BAKED_KEYED_SHAPES = Map.ofEntries(
            Map.entry("tech_door_glass_1_0", saved(0.500, 0.000, 0.375, 1.000, 1.000, 0.625, Direction.NORTH)),
            Map.entry("tech_door_glass_-1_0", saved(0.000, 0.000, 0.375, 0.500, 1.000, 0.625, Direction.NORTH)),
            Map.entry("tech_door_glass_0_2", saved(0.000, 0.375, 0.125, 1.000, 1.000, 0.875, Direction.NORTH)),
            Map.entry("tech_door_glass_1_2", saved(0.000, 0.3125, 0.125, 1.000, 1.000, 0.875, Direction.NORTH)),
            Map.entry("tech_door_glass_-1_2", saved(0.000, 0.3125, 0.125, 1.000, 1.000, 0.875, Direction.NORTH)),

            Map.entry("tech_door_glass_closed_1_0", saved(0.500, 0.000, 0.375, 1.000, 1.000, 0.625, Direction.NORTH)),
            Map.entry("tech_door_glass_closed_-1_0", saved(0.000, 0.000, 0.375, 0.500, 1.000, 0.625, Direction.NORTH)),
            Map.entry("tech_door_glass_closed_0_2", saved(0.000, 0.375, 0.125, 1.000, 1.000, 0.875, Direction.NORTH)),
            Map.entry("tech_door_glass_closed_1_2", saved(0.000, 0.3125, 0.125, 1.000, 1.000, 0.875, Direction.NORTH)),
            Map.entry("tech_door_glass_closed_-1_2", saved(0.000, 0.3125, 0.125, 1.000, 1.000, 0.875, Direction.NORTH)),

            Map.entry("tech_door_glass_open_-1_0", saved(0.000, 0.000, 0.375, 0.6875, 1.000, 0.625, Direction.NORTH)),
            Map.entry("tech_door_glass_open_1_0", saved(0.3125, 0.000, 0.375, 1.000, 1.000, 0.625, Direction.NORTH)),
            Map.entry("tech_door_glass_open_-1_1", saved(0.000, 0.000, 0.375, 0.5625, 1.000, 0.625, Direction.NORTH)),
            Map.entry("tech_door_glass_open_0_1", saved(0.1875, 0.000, 0.500, 1.000, 1.000, 0.5625, Direction.NORTH)),
            Map.entry("tech_door_glass_open_1_1", saved(0.4375, 0.000, 0.375, 1.000, 1.000, 0.625, Direction.NORTH)),
            Map.entry("tech_door_glass_open_-1_2", saved(0.125, 0.3125, 0.000, 0.875, 1.000, 1.000, Direction.WEST)),
            Map.entry("tech_door_glass_open_0_2", saved(0.125, 0.375, 0.000, 0.875, 1.000, 1.000, Direction.WEST)),
            Map.entry("tech_door_glass_open_1_2", saved(0.125, 0.3125, 0.000, 0.875, 1.000, 1.000, Direction.WEST))
    );

    /**
     * Builds a baked keyed entry from six bounds in the DebugShape constructor's order and a
     * facing.
     */
    private static SavedShape saved(double minX, double minY, double minZ,
                                    double maxX, double maxY, double maxZ,
                                    Direction facing) {
        return new SavedShape(new ShipDoorBlockEntity.DebugShape(
                minX, minY, minZ, maxX, maxY, maxZ
        ), facing);
    }

    public record SavedShape(ShipDoorBlockEntity.DebugShape shape, Direction facing) {
        /**
         * Returns null when DebugShape.load yields nothing for the "Shape" compound; the outer
         * load then skips that key. A missing or unusable facing name becomes NORTH through
         * loadFacing.
         */
        private static SavedShape load(CompoundTag tag) {
            ShipDoorBlockEntity.DebugShape shape = ShipDoorBlockEntity.DebugShape.load(
                    tag.getCompound("Shape")
            );
            if (shape == null) return null;
            return new SavedShape(shape, loadFacing(tag.getString("Facing")));
        }

        /**
         * Writes the same two keys that load reads. The facing is stored by its lowercase getName
         * form, which Direction.byName accepts again.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.put("Shape", shape.save());
            tag.putString("Facing", facing.getName());
            return tag;
        }
    }

    /**
     * Null means no saved override, so the getters return the baked constants instead.
     */
    private ShipDoorBlockEntity.DebugShape lowerOpenCollisionShape;
    private ShipDoorBlockEntity.DebugShape upperOpenCollisionShape;

    // Facing the stored open collision shape was recorded in.
    private Direction lowerOpenCollisionFacing = Direction.NORTH;
    /**
     * Each facing is only meaningful while the matching shape is non-null. save writes a facing
     * only alongside its shape, and getOpenCollisionFacing ignores it otherwise.
     */
    private Direction upperOpenCollisionFacing = Direction.NORTH;

    // Saved shape overrides by key; missing keys fall back to the baked keyed shapes.
    private final Map<String, SavedShape> keyedShapes = new HashMap<>();

    /**
     * Always resolves through the overworld's data storage, so every dimension shares one
     * instance. computeIfAbsent either builds an empty instance with the constructor or reads an
     * existing save through load; null is passed as the data-fixer type.
     */
    public static ShipDoorDebugDefaults get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        ShipDoorDebugDefaults::new,
                        ShipDoorDebugDefaults::load,
                        null
                ),
                DATA_NAME
        );
    }

    /**
     * Rebuilds the fields from the keys that save writes. An absent shape compound may leave its
     * field null, which again means the baked fallback. A keyed entry whose shape fails to load is
     * dropped rather than stored as null.
     */
    public static ShipDoorDebugDefaults load(CompoundTag tag, HolderLookup.Provider registries) {
        ShipDoorDebugDefaults data = new ShipDoorDebugDefaults();
        data.lowerOpenCollisionShape = ShipDoorBlockEntity.DebugShape.load(
                tag.getCompound("LowerOpenCollisionShape")
        );
        data.upperOpenCollisionShape = ShipDoorBlockEntity.DebugShape.load(
                tag.getCompound("UpperOpenCollisionShape")
        );
        data.lowerOpenCollisionFacing = loadFacing(tag.getString("LowerOpenCollisionFacing"));
        data.upperOpenCollisionFacing = loadFacing(tag.getString("UpperOpenCollisionFacing"));
        CompoundTag keyedTag = tag.getCompound("KeyedShapes");
        for (String key : keyedTag.getAllKeys()) {
            SavedShape saved = SavedShape.load(keyedTag.getCompound(key));
            if (saved != null) data.keyedShapes.put(key, saved);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (lowerOpenCollisionShape != null) {
            tag.put("LowerOpenCollisionShape", lowerOpenCollisionShape.save());
            tag.putString("LowerOpenCollisionFacing", lowerOpenCollisionFacing.getName());
        }

        if (upperOpenCollisionShape != null) {
            tag.put("UpperOpenCollisionShape", upperOpenCollisionShape.save());
            tag.putString("UpperOpenCollisionFacing", upperOpenCollisionFacing.getName());
        }
        CompoundTag keyedTag = new CompoundTag();
        for (Map.Entry<String, SavedShape> entry : keyedShapes.entrySet()) {
            keyedTag.put(entry.getKey(), entry.getValue().save());
        }
        tag.put("KeyedShapes", keyedTag);
        return tag;
    }

    /**
     * For fresh data with nothing saved, getOpenCollisionShape(true) returns the baked upper shape
     * with maxY 0.9375. After setOpenCollisionShape(true, s, f) it returns s.
     */
    public ShipDoorBlockEntity.DebugShape getOpenCollisionShape(boolean upper) {
        ShipDoorBlockEntity.DebugShape shape = upper
                ? upperOpenCollisionShape
                : lowerOpenCollisionShape;

        if (shape != null) return shape;

        return upper
                ? BAKED_SHIP_UPPER_OPEN_COLLISION
                : BAKED_SHIP_LOWER_OPEN_COLLISION;
    }

    /**
     * The facing follows the shape rather than its own field. With no saved shape this returns
     * WEST, even though the field starts as NORTH; once a shape is saved, it returns the facing
     * stored with it.
     */
    public Direction getOpenCollisionFacing(boolean upper) {
        ShipDoorBlockEntity.DebugShape shape = upper
                ? upperOpenCollisionShape
                : lowerOpenCollisionShape;

        if (shape == null) {
            return BAKED_SHIP_OPEN_COLLISION_FACING;
        }

        return upper
                ? upperOpenCollisionFacing
                : lowerOpenCollisionFacing;
    }

    /**
     * Passing a null shape clears that half's override, so both getters fall back to the baked
     * values again. setDirty is what schedules the change to be written to disk.
     */
    public void setOpenCollisionShape(boolean upper,
                                      ShipDoorBlockEntity.DebugShape shape,
                                      Direction facing) {
        if (upper) {
            upperOpenCollisionShape = shape;
            upperOpenCollisionFacing = facing;
        } else {
            lowerOpenCollisionShape = shape;
            lowerOpenCollisionFacing = facing;
        }
        setDirty();
    }

    /**
     * A saved override wins over the baked table. For example, "tech_door_glass_open_0_2" with no
     * override yields the baked shape facing WEST, and a key found in neither map yields null.
     */
    public SavedShape getShape(String key) {
        SavedShape shape = keyedShapes.get(key);
        return shape != null ? shape : BAKED_KEYED_SHAPES.get(key);
    }

    /**
     * Replaces any earlier override for the key and shadows the baked entry of the same name from
     * then on.
     */
    public void setShape(String key,
                         ShipDoorBlockEntity.DebugShape shape,
                         Direction facing) {
        keyedShapes.put(key, new SavedShape(shape, facing));
        setDirty();
    }

    /**
     * Unknown names make byName return null, and UP or DOWN are vertical; both cases become NORTH,
     * so only the four horizontal facings are ever loaded. For example, "east" gives EAST and "up"
     * gives NORTH.
     */
    private static Direction loadFacing(String name) {
        Direction direction = Direction.byName(name);

        if (direction == null || direction.getAxis().isVertical()) {
            return Direction.NORTH;
        }

        return direction;
    }
}
