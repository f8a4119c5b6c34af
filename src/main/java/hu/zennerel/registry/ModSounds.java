/*
 * Registers the mod's door and machinery sound events with NeoForge's deferred registry under the
 * "g3project_doors_reborn" namespace. Each public field is filled during static initialisation by
 * the private register(String), which queues a lazily built SoundEvent and hands back a supplier
 * for it. The entries only come into being once register(IEventBus) has attached SOUND_EVENTS to
 * the mod event bus and the registry phase has run. Code elsewhere holds the suppliers and
 * resolves them when it needs to play a sound.
 */
package hu.zennerel.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * Static initialisers run top to bottom, so this must stay above the sound fields. Otherwise
     * register(String) would see SOUND_EVENTS as null and class loading would fail. The namespace
     * here must match the one used in register(String), or the registry name and the SoundEvent's
     * own location would differ.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(
        BuiltInRegistries.SOUND_EVENT,
        "g3project_doors_reborn"
    );

    /**
     * Each field triggers one deferred registration as the class loads. The string is the registry
     * path and the sound id; the field name plays no part in it. A duplicated path would make the
     * deferred register reject the second entry.
     */
    public static final Supplier<SoundEvent> RAMP = register("ramp");
    public static final Supplier<SoundEvent> HATCH_DOOR4_OPEN = register("hatch_door4_open");
    public static final Supplier<SoundEvent> HATCH_DOOR1_OPEN = register("hatch_door1_open");
    public static final Supplier<SoundEvent> HATCH_DOOR3_OPEN = register("hatch_door3_open");
    public static final Supplier<SoundEvent> HATCH_DOOR2_OPEN = register("hatch_door2_open");
    public static final Supplier<SoundEvent> HATCH_DOOR3_CLOSE = register("hatch_door3_close");
    public static final Supplier<SoundEvent> HATCH_DOOR2_CLOSE = register("hatch_door2_close");
    public static final Supplier<SoundEvent> HATCH_DOOR4_CLOSE = register("hatch_door4_close");
    public static final Supplier<SoundEvent> HATCH_DOOR1_CLOSE = register("hatch_door1_close");
    public static final Supplier<SoundEvent> SLIDING_SECURITY_DOOR_OPEN = register("sliding_security_door_open");
    public static final Supplier<SoundEvent> SLIDING_SECURITY_DOOR_CLOSE = register("sliding_security_door_close");
    public static final Supplier<SoundEvent> SLIDING_SECURITY_DOOR_SLAM = register("sliding_security_door_slam");
    public static final Supplier<SoundEvent> G3_DOOR_3X3_OPEN = register("g3_door_3x3_open");
    public static final Supplier<SoundEvent> G3_DOOR_3X3_CLOSE = register("g3_door_3x3_close");
    public static final Supplier<SoundEvent> G3_DOOR_3X3_V2_OPEN = register("g3_door_3x3_v2_open");
    public static final Supplier<SoundEvent> G3_DOOR_3X3_V2_CLOSE = register("g3_door_3x3_v2_close");
    public static final Supplier<SoundEvent> FACTORY_DOOR1_OPEN = register("factory_door1_open");
    public static final Supplier<SoundEvent> FACTORY_DOOR1_CLOSE = register("factory_door1_close");
    public static final Supplier<SoundEvent> SECURITY_DOOR1_OPEN = register("security_door1_open");
    public static final Supplier<SoundEvent> SECURITY_DOOR1_CLOSE = register("security_door1_close");
    public static final Supplier<SoundEvent> LAB_DOOR1 = register("lab_door1");
    public static final Supplier<SoundEvent> LAB_DOOR2_OPEN = register("lab_door2_open");
    public static final Supplier<SoundEvent> LAB_DOOR2_CLOSE = register("lab_door2_close");
    public static final Supplier<SoundEvent> LAB_DOOR3_OPEN = register("lab_door3_open");
    public static final Supplier<SoundEvent> LAB_DOOR3_CLOSE = register("lab_door3_close");
    public static final Supplier<SoundEvent> LAB_DOOR4_OPEN = register("lab_door4_open");
    public static final Supplier<SoundEvent> LAB_DOOR4_CLOSE = register("lab_door4_close");
    public static final Supplier<SoundEvent> LAB_DOOR5_OPEN = register("lab_door5_open");
    public static final Supplier<SoundEvent> LAB_DOOR5_CLOSE = register("lab_door5_close");
    public static final Supplier<SoundEvent> LAB_DOOR6_OPEN = register("lab_door6_open");
    public static final Supplier<SoundEvent> LAB_DOOR6_CLOSE = register("lab_door6_close");
    public static final Supplier<SoundEvent> SILO_DOOR_OPEN = register("silo_door_open");
    public static final Supplier<SoundEvent> SILO_DOOR_CLOSE = register("silo_door_close");
    public static final Supplier<SoundEvent> PLASMA_DOOR_OPEN = register("plasma_door_open");
    public static final Supplier<SoundEvent> PLASMA_DOOR_CLOSE = register("plasma_door_close");
    public static final Supplier<SoundEvent> SHIP_DOOR_OPEN = register("ship_door_open");
    public static final Supplier<SoundEvent> SHIP_DOOR_CLOSE = register("ship_door_close");
    public static final Supplier<SoundEvent> SHIP_DOOR_LOCK = register("ship_door_lock");
    public static final Supplier<SoundEvent> ARK_LOCK = register("ark_lock");
    public static final Supplier<SoundEvent> ARK_OPEN = register("ark_open");
    public static final Supplier<SoundEvent> ARK_PILLAR = register("ark_pillar");
    public static final Supplier<SoundEvent> ARK_PNEUMATIC = register("ark_pneumatic");
    public static final Supplier<SoundEvent> ARK_WINGS = register("ark_wings");
    public static final Supplier<SoundEvent> ELEVATOR_DOOR = register("elevator_door");
    public static final Supplier<SoundEvent> TECH_DOOR1_1 = register("tech_door1_1");
    public static final Supplier<SoundEvent> TECH_DOOR1_2 = register("tech_door1_2");
    public static final Supplier<SoundEvent> TECH_DOOR1_3 = register("tech_door1_3");
    public static final Supplier<SoundEvent> TECH_DOOR_GLASS = register("tech_door_glass");
    public static final Supplier<SoundEvent> BIGO_LOCK = register("bigo_lock");
    public static final Supplier<SoundEvent> ARCH1 = register("arch1");
    public static final Supplier<SoundEvent> SECURITY_DOOR2_OPEN = register("security_door2_open");
    public static final Supplier<SoundEvent> SECURITY_DOOR2_CLOSE = register("security_door2_close");
    public static final Supplier<SoundEvent> SECURITY_DOOR2_LOCK = register("security_door2_lock");
    public static final Supplier<SoundEvent> IRIS1 = register("iris1");
    public static final Supplier<SoundEvent> BIGO_ROTATION = register("bigo_rotation");
    public static final Supplier<SoundEvent> BIGO_STOP = register("bigo_stop");
    public static final Supplier<SoundEvent> BIGO_OPEN = register("bigo_open");
    public static final Supplier<SoundEvent> BIGO_END = register("bigo_end");
    /**
     * The path, not the field name, is what identifies the sound. This field is registered as
     * "mtdstart", and MTD_MOVE as plain "mtd".
     */
    public static final Supplier<SoundEvent> MTD_START = register("mtdstart");
    public static final Supplier<SoundEvent> MTD_MOVE = register("mtd");
    public static final Supplier<SoundEvent> MTD_PART = register("mtdpart");
    public static final Supplier<SoundEvent> MTD_END = register("mtdend");

    /**
     * Holds only static registrations, so instances are blocked.
     */
    private ModSounds() {
    }

    /**
     * Must be called once from mod construction with the mod bus. Until then none of the queued
     * sound events are created, and the suppliers above cannot resolve.
     */
    public static void register(IEventBus modBus) {
        SOUND_EVENTS.register(modBus);
    }

    private static Supplier<SoundEvent> register(String name) {
        // Builds the full id, e.g. name "ramp" gives "g3project_doors_reborn:ramp". That is the
        // key the client looks up in the namespace's sound definitions.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("g3project_doors_reborn", name);
        // The lambda defers creating the event until registration. A variable-range event has an
        // audible distance that scales with the volume it is played at, rather than a fixed range.
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }
}
