/*
 * Registers the block entity types of the mod's doors, proxy blocks, ramp and door controller in
 * the g3project_doors_reborn namespace through one DeferredRegister. Each static field queues an
 * entry when the class is initialised. Its factory lambda runs later, during registration, and
 * pairs a block entity constructor with the block or blocks it may live in. register must be given
 * the mod event bus so the queued entries are actually created, after which the suppliers resolve
 * to the built types. MULTIBLOCK_PROXY is the one type shared by nine proxy blocks, while
 * RAMP_PROXY keeps its own type.
 */
package hu.zennerel.registry;

import hu.zennerel.blockentity.ArchDoorBlockEntity;
import hu.zennerel.blockentity.ArkDoorBlockEntity;
import hu.zennerel.blockentity.BigODoorBlockEntity;
import hu.zennerel.blockentity.DoorControllerBlockEntity;
import hu.zennerel.blockentity.ElevatorDoorBlockEntity;
import hu.zennerel.blockentity.FactoryDoor1BlockEntity;
import hu.zennerel.blockentity.G3Door3x3BlockEntity;
import hu.zennerel.blockentity.G3Door3x3V2BlockEntity;
import hu.zennerel.blockentity.HatchDoor1BlockEntity;
import hu.zennerel.blockentity.HatchDoor2BlockEntity;
import hu.zennerel.blockentity.HatchDoor3BlockEntity;
import hu.zennerel.blockentity.HatchDoor4BlockEntity;
import hu.zennerel.blockentity.IrisDoorBlockEntity;
import hu.zennerel.blockentity.LabDoor1BlockEntity;
import hu.zennerel.blockentity.LabDoor2BlockEntity;
import hu.zennerel.blockentity.LabDoor3BlockEntity;
import hu.zennerel.blockentity.LabDoor4BlockEntity;
import hu.zennerel.blockentity.LabDoor5BlockEntity;
import hu.zennerel.blockentity.LabDoor6BlockEntity;
import hu.zennerel.blockentity.MultiblockProxyBlockEntity;
import hu.zennerel.blockentity.PlasmaDoorBlockEntity;
import hu.zennerel.blockentity.RampBlockEntity;
import hu.zennerel.blockentity.RampProxyBlockEntity;
import hu.zennerel.blockentity.SecurityDoor1BlockEntity;
import hu.zennerel.blockentity.SecurityDoor2BlockEntity;
import hu.zennerel.blockentity.SecurityDoor3BlockEntity;
import hu.zennerel.blockentity.ShipDoorBlockEntity;
import hu.zennerel.blockentity.SiloDoorBlockEntity;
import hu.zennerel.blockentity.SlidingSecurityDoorBlockEntity;
import hu.zennerel.blockentity.TechDoor1BlockEntity;
import hu.zennerel.blockentity.TechDoorGlassBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {

    /**
     * The private constructor keeps this static holder from being instantiated.
     */
    private ModBlockEntities() {}

    /**
     * Declared first because Java runs static initialisers in textual order; every field below
     * calls BLOCK_ENTITIES.register, which would hit a null if this field came later.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "g3project_doors_reborn");

    /**
     * Each entry follows the same shape. The string is the registry path, and the lambda runs only
     * when registration fires. ModBlocks.X.get() inside it requires that block to be registered
     * already. build(null) passes no data-fixer type, and the annotation silences deprecation
     * warnings raised by this initializer.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<SlidingSecurityDoorBlockEntity>> SLIDING_SECURITY_DOOR =
        BLOCK_ENTITIES.register("sliding_security_door", () ->
            BlockEntityType.Builder.of(SlidingSecurityDoorBlockEntity::new, new Block[]{ModBlocks.SLIDING_SECURITY_DOOR.get()}).build(null));

    /**
     * The registry path, not the field name, identifies this type; block entities are saved with
     * their type id, so changing g3_door_3x3 would leave existing doors in saved worlds without a
     * matching type.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<G3Door3x3BlockEntity>> G3_DOOR_3X3 =
        BLOCK_ENTITIES.register("g3_door_3x3", () ->
            BlockEntityType.Builder.of(G3Door3x3BlockEntity::new, new Block[]{ModBlocks.G3_DOOR_3X3.get()}).build(null));

    /**
     * Registered as a type distinct from G3_DOOR_3X3, and each lists only its own block, so the
     * two block entity classes are not interchangeable between the two blocks.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<G3Door3x3V2BlockEntity>> G3_DOOR_3X3_V2 =
        BLOCK_ENTITIES.register("g3_door_3x3_v2", () ->
            BlockEntityType.Builder.of(G3Door3x3V2BlockEntity::new, new Block[]{ModBlocks.G3_DOOR_3X3_V2.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<FactoryDoor1BlockEntity>> FACTORY_DOOR1 =
        BLOCK_ENTITIES.register("factory_door1", () ->
            BlockEntityType.Builder.of(FactoryDoor1BlockEntity::new, new Block[]{ModBlocks.FACTORY_DOOR1.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<SecurityDoor1BlockEntity>> SECURITY_DOOR1 =
        BLOCK_ENTITIES.register("security_door1", () ->
            BlockEntityType.Builder.of(SecurityDoor1BlockEntity::new, new Block[]{ModBlocks.SECURITY_DOOR1.get()}).build(null));

    /**
     * TECH_DOOR1 entities are the ones TechDoor1Model is typed on; their resources come from that
     * model's static constants.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<TechDoor1BlockEntity>> TECH_DOOR1 =
        BLOCK_ENTITIES.register("tech_door1", () ->
            BlockEntityType.Builder.of(TechDoor1BlockEntity::new, new Block[]{ModBlocks.TECH_DOOR1.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<TechDoorGlassBlockEntity>> TECH_DOOR_GLASS =
        BLOCK_ENTITIES.register("tech_door_glass", () ->
            BlockEntityType.Builder.of(TechDoorGlassBlockEntity::new, new Block[]{ModBlocks.TECH_DOOR_GLASS.get()}).build(null));

    /**
     * Only SILO_DOOR is listed here; SILO_DOOR_PROXY is instead one of the blocks accepted by
     * MULTIBLOCK_PROXY.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<SiloDoorBlockEntity>> SILO_DOOR =
        BLOCK_ENTITIES.register("silo_door", () ->
            BlockEntityType.Builder.of(SiloDoorBlockEntity::new, new Block[]{ModBlocks.SILO_DOOR.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<PlasmaDoorBlockEntity>> PLASMA_DOOR =
        BLOCK_ENTITIES.register("plasma_door", () ->
            BlockEntityType.Builder.of(PlasmaDoorBlockEntity::new, new Block[]{ModBlocks.PLASMA_DOOR.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<ShipDoorBlockEntity>> SHIP_DOOR =
        BLOCK_ENTITIES.register("ship_door", () ->
            BlockEntityType.Builder.of(ShipDoorBlockEntity::new, new Block[]{ModBlocks.SHIP_DOOR.get()}).build(null));

    /**
     * The registry path ark differs from the class name ArkDoorBlockEntity, so lookups by id must
     * use ark.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<ArkDoorBlockEntity>> ARK =
        BLOCK_ENTITIES.register("ark", () ->
            BlockEntityType.Builder.of(ArkDoorBlockEntity::new, new Block[]{ModBlocks.ARK.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<SecurityDoor2BlockEntity>> SECURITY_DOOR2 =
        BLOCK_ENTITIES.register("security_door2", () ->
            BlockEntityType.Builder.of(SecurityDoor2BlockEntity::new, new Block[]{ModBlocks.SECURITY_DOOR2.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<IrisDoorBlockEntity>> IRIS =
        BLOCK_ENTITIES.register("iris", () ->
            BlockEntityType.Builder.of(IrisDoorBlockEntity::new, new Block[]{ModBlocks.IRIS.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<ArchDoorBlockEntity>> ARCH_DOOR =
        BLOCK_ENTITIES.register("arch_door", () ->
            BlockEntityType.Builder.of(ArchDoorBlockEntity::new, new Block[]{ModBlocks.ARCH_DOOR.get()}).build(null));

    /**
     * BIGO_PROXY is not listed here; it is one of the blocks accepted by MULTIBLOCK_PROXY.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<BigODoorBlockEntity>> BIGO =
        BLOCK_ENTITIES.register("bigo", () ->
            BlockEntityType.Builder.of(BigODoorBlockEntity::new, new Block[]{ModBlocks.BIGO.get()}).build(null));

    /**
     * As in most entries, the array holds a single block; a type is valid only on the blocks in
     * the array passed to Builder.of.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<ElevatorDoorBlockEntity>> ELEVATOR_DOOR =
        BLOCK_ENTITIES.register("elevator_door", () ->
            BlockEntityType.Builder.of(ElevatorDoorBlockEntity::new, new Block[]{ModBlocks.ELEVATOR_DOOR.get()}).build(null));

    /**
     * A multiblock-proxy blokkok közös BE-típusa
     * (ld. {@link MultiblockProxyBlockEntity}): az összes proxy-blokk ezt használja.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<MultiblockProxyBlockEntity>> MULTIBLOCK_PROXY =
        BLOCK_ENTITIES.register("multiblock_proxy", () ->
            BlockEntityType.Builder.of(MultiblockProxyBlockEntity::new, new Block[]{
                ModBlocks.MULTIBLOCK_PROXY.get(),
                ModBlocks.BIGO_PROXY.get(),
                ModBlocks.SECURITY_DOOR2_PROXY.get(),
                ModBlocks.IRIS_PROXY.get(),
                ModBlocks.ARCH_DOOR_PROXY.get(),
                ModBlocks.SHIP_DOOR_PROXY.get(),
                ModBlocks.TECH_DOOR_GLASS_PROXY.get(),
                ModBlocks.SILO_DOOR_PROXY.get(),
                ModBlocks.SECURITY_DOOR3_PROXY.get()}).build(null));

    /**
     * MULTIBLOCK_PROXY, declared just above, lists nine blocks; a new proxy block that is to hold
     * a MultiblockProxyBlockEntity must be added to that list, or it is not a valid host for the
     * type.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<DoorControllerBlockEntity>> DOOR_CONTROLLER =
        BLOCK_ENTITIES.register("door_controller", () ->
            BlockEntityType.Builder.of(DoorControllerBlockEntity::new, new Block[]{ModBlocks.DOOR_CONTROLLER.get()}).build(null));

    /**
     * Lab doors one to six each get their own type; LAB_DOOR6 creates LabDoor6BlockEntity, the
     * class LabDoor6Model is typed on.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<LabDoor1BlockEntity>> LAB_DOOR1 =
        BLOCK_ENTITIES.register("lab_door1", () ->
            BlockEntityType.Builder.of(LabDoor1BlockEntity::new, new Block[]{ModBlocks.LAB_DOOR1.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<LabDoor2BlockEntity>> LAB_DOOR2 =
        BLOCK_ENTITIES.register("lab_door2", () ->
            BlockEntityType.Builder.of(LabDoor2BlockEntity::new, new Block[]{ModBlocks.LAB_DOOR2.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<LabDoor3BlockEntity>> LAB_DOOR3 =
        BLOCK_ENTITIES.register("lab_door3", () ->
            BlockEntityType.Builder.of(LabDoor3BlockEntity::new, new Block[]{ModBlocks.LAB_DOOR3.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<LabDoor4BlockEntity>> LAB_DOOR4 =
        BLOCK_ENTITIES.register("lab_door4", () ->
            BlockEntityType.Builder.of(LabDoor4BlockEntity::new, new Block[]{ModBlocks.LAB_DOOR4.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<LabDoor5BlockEntity>> LAB_DOOR5 =
        BLOCK_ENTITIES.register("lab_door5", () ->
            BlockEntityType.Builder.of(LabDoor5BlockEntity::new, new Block[]{ModBlocks.LAB_DOOR5.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<LabDoor6BlockEntity>> LAB_DOOR6 =
        BLOCK_ENTITIES.register("lab_door6", () ->
            BlockEntityType.Builder.of(LabDoor6BlockEntity::new, new Block[]{ModBlocks.LAB_DOOR6.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<RampBlockEntity>> RAMP =
        BLOCK_ENTITIES.register("ramp", () ->
            BlockEntityType.Builder.of(RampBlockEntity::new, new Block[]{ModBlocks.RAMP.get()}).build(null));

    /**
     * RAMP and RAMP_PROXY are separate types on separate blocks; this one creates
     * RampProxyBlockEntity, not the shared MultiblockProxyBlockEntity.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<RampProxyBlockEntity>> RAMP_PROXY =
        BLOCK_ENTITIES.register("ramp_proxy", () ->
            BlockEntityType.Builder.of(RampProxyBlockEntity::new, new Block[]{ModBlocks.RAMP_PROXY.get()}).build(null));

    /**
     * The registry path is securitydoor3, without an underscore, unlike the field name and the
     * security_door1 and security_door2 paths; since saved block entities are matched by this id,
     * it has to stay as written.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<SecurityDoor3BlockEntity>> SECURITY_DOOR3 =
        BLOCK_ENTITIES.register("securitydoor3", () ->
            BlockEntityType.Builder.of(SecurityDoor3BlockEntity::new, new Block[]{ModBlocks.SECURITY_DOOR3.get()}).build(null));

    /**
     * The four hatch doors follow the single-block pattern: one type per block and per class.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<HatchDoor1BlockEntity>> HATCH_DOOR1 =
        BLOCK_ENTITIES.register("hatch_door1", () ->
            BlockEntityType.Builder.of(HatchDoor1BlockEntity::new, new Block[]{ModBlocks.HATCH_DOOR1.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<HatchDoor2BlockEntity>> HATCH_DOOR2 =
        BLOCK_ENTITIES.register("hatch_door2", () ->
            BlockEntityType.Builder.of(HatchDoor2BlockEntity::new, new Block[]{ModBlocks.HATCH_DOOR2.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<HatchDoor3BlockEntity>> HATCH_DOOR3 =
        BLOCK_ENTITIES.register("hatch_door3", () ->
            BlockEntityType.Builder.of(HatchDoor3BlockEntity::new, new Block[]{ModBlocks.HATCH_DOOR3.get()}).build(null));

    @SuppressWarnings("deprecation")
    public static final Supplier<BlockEntityType<HatchDoor4BlockEntity>> HATCH_DOOR4 =
        BLOCK_ENTITIES.register("hatch_door4", () ->
            BlockEntityType.Builder.of(HatchDoor4BlockEntity::new, new Block[]{ModBlocks.HATCH_DOOR4.get()}).build(null));

    /**
     * Must be called once with the mod event bus during mod construction; calling this static
     * method first initialises the class, so every field above has queued its entry before the
     * DeferredRegister attaches to the bus.
     */
    public static void register(IEventBus modBus) {
        // Until the registration event for block entity types fires, the suppliers above hold no
        // value, so nothing may call get() on them earlier.
        BLOCK_ENTITIES.register(modBus);
    }
}
