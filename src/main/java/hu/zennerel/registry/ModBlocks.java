/*
 * Declares each block and block item of the mod as a static Supplier field, and hands both lists
 * to the mod event bus. Each field calls register on BLOCKS or ITEMS with an id and a factory
 * lambda. Door blocks take their properties from door(), and the vanilla-style doors from
 * plainDoor(strength). Most items come from blockItem, but the MTD, the ramp, hatches 2 and 3 and
 * the controller build their own item classes. Some doors have their own proxy, some have none,
 * and one proxy is shared.
 */
package hu.zennerel.registry;

import hu.zennerel.block.ArchDoorBlock;
import hu.zennerel.block.ArchDoorProxyBlock;
import hu.zennerel.block.ArkDoorBlock;
import hu.zennerel.block.BigODoorBlock;
import hu.zennerel.block.BigODoorProxyBlock;
import hu.zennerel.block.DoorControllerBlock;
import hu.zennerel.block.ElevatorDoorBlock;
import hu.zennerel.block.ElevatorDoorProxyBlock;
import hu.zennerel.block.FactoryDoor1Block;
import hu.zennerel.block.G3Door3x3Block;
import hu.zennerel.block.G3Door3x3ProxyBlock;
import hu.zennerel.block.G3Door3x3V2Block;
import hu.zennerel.block.G3Door3x3V2ProxyBlock;
import hu.zennerel.block.HandOpenIronDoorBlock;
import hu.zennerel.block.HandOpenIronTrapDoorBlock;
import hu.zennerel.block.HatchDoor1Block;
import hu.zennerel.block.HatchDoor1ProxyBlock;
import hu.zennerel.block.HatchDoor2Block;
import hu.zennerel.block.HatchDoor2ProxyBlock;
import hu.zennerel.block.HatchDoor3Block;
import hu.zennerel.block.HatchDoor3ProxyBlock;
import hu.zennerel.block.HatchDoor4Block;
import hu.zennerel.block.HatchDoor4ProxyBlock;
import hu.zennerel.block.IrisDoorBlock;
import hu.zennerel.block.IrisDoorProxyBlock;
import hu.zennerel.block.LabDoor1Block;
import hu.zennerel.block.LabDoor1ProxyBlock;
import hu.zennerel.block.LabDoor2Block;
import hu.zennerel.block.LabDoor2ProxyBlock;
import hu.zennerel.block.LabDoor3Block;
import hu.zennerel.block.LabDoor3ProxyBlock;
import hu.zennerel.block.LabDoor4Block;
import hu.zennerel.block.LabDoor4ProxyBlock;
import hu.zennerel.block.LabDoor5Block;
import hu.zennerel.block.LabDoor5ProxyBlock;
import hu.zennerel.block.LabDoor6Block;
import hu.zennerel.block.LabDoor6ProxyBlock;
import hu.zennerel.block.MultiblockProxyBlock;
import hu.zennerel.block.PlasmaDoorBlock;
import hu.zennerel.block.PlasmaDoorProxyBlock;
import hu.zennerel.block.ProtectedDoorBlock;
import hu.zennerel.block.RampBlock;
import hu.zennerel.block.RampProxyBlock;
import hu.zennerel.block.SecurityDoor1Block;
import hu.zennerel.block.SecurityDoor2Block;
import hu.zennerel.block.SecurityDoor2ProxyBlock;
import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.block.SecurityDoor3ProxyBlock;
import hu.zennerel.block.ShipDoorBlock;
import hu.zennerel.block.ShipDoorProxyBlock;
import hu.zennerel.block.SiloDoorBlock;
import hu.zennerel.block.SiloDoorProxyBlock;
import hu.zennerel.block.SlidingSecurityDoorBlock;
import hu.zennerel.block.SlidingSecurityDoorProxyBlock;
import hu.zennerel.block.TechDoor1Block;
import hu.zennerel.block.TechDoor1ProxyBlock;
import hu.zennerel.block.TechDoorGlassBlock;
import hu.zennerel.block.TechDoorGlassProxyBlock;
import hu.zennerel.item.DoorControllerItem;
import hu.zennerel.item.HorizontalHatchBlockItem;
import hu.zennerel.item.MTDBlockItem;
import hu.zennerel.item.ProxyDebugToolItem;
import hu.zennerel.item.ProxyDetectorItem;
import hu.zennerel.item.RampBlockItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds the mod's blocks and their items. Every entry is queued when this class loads and built
 * only when the registry event fires, so get() is meant for use after that point. Blocks register
 * before items, and each item reads its block inside the lambda.
 */
public final class ModBlocks {
    /**
     * Both registers must stay declared above the supplier fields, because static initialisers run
     * in source order. The namespace must match the mod id: DoorApiService only accepts blocks in
     * it.
     */
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(BuiltInRegistries.BLOCK, "g3project_doors_reborn");
    /**
     * The namespace matches BLOCKS. An item can reuse its block's id because blocks and items are
     * kept in separate registries, and every door item here does so.
     */
    public static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(BuiltInRegistries.ITEM, "g3project_doors_reborn");

    /**
     * Door names follow the block entity ids in ModBlockEntities, and each door item has the name
     * of its block. A proxy adds "_proxy" to its door's name. Names are saved with placed blocks,
     * so renaming one leaves old worlds with unknown blocks.
     */
    public static final Supplier<Block> SLIDING_SECURITY_DOOR = BLOCKS.register("sliding_security_door", () -> new SlidingSecurityDoorBlock(door()));
    /**
     * The proxy takes the same door() properties as its door, so it does not occlude either. No
     * proxy in this class gets an item.
     */
    public static final Supplier<Block> SLIDING_SECURITY_DOOR_PROXY = BLOCKS.register("sliding_security_door_proxy", () -> new SlidingSecurityDoorProxyBlock(door()));
    /**
     * Each item field must come after its block field, because a static initialiser cannot name a
     * later static field by its simple name. The Supplier is passed in, not its value, because the
     * block is not built yet while this field initialises.
     */
    public static final Supplier<Item> SLIDING_SECURITY_DOOR_ITEM = blockItem("sliding_security_door", SLIDING_SECURITY_DOOR);

    /**
     * The two 3 x 3 variants are separate blocks, and each is paired with its own proxy id.
     */
    public static final Supplier<Block> G3_DOOR_3X3 = BLOCKS.register("g3_door_3x3", () -> new G3Door3x3Block(door()));
    public static final Supplier<Block> G3_DOOR_3X3_PROXY = BLOCKS.register("g3_door_3x3_proxy", () -> new G3Door3x3ProxyBlock(door()));
    public static final Supplier<Item> G3_DOOR_3X3_ITEM = blockItem("g3_door_3x3", G3_DOOR_3X3);

    public static final Supplier<Block> G3_DOOR_3X3_V2 = BLOCKS.register("g3_door_3x3_v2", () -> new G3Door3x3V2Block(door()));
    public static final Supplier<Block> G3_DOOR_3X3_V2_PROXY = BLOCKS.register("g3_door_3x3_v2_proxy", () -> new G3Door3x3V2ProxyBlock(door()));
    public static final Supplier<Item> G3_DOOR_3X3_V2_ITEM = blockItem("g3_door_3x3_v2", G3_DOOR_3X3_V2);

    /**
     * Factory door 1, security door 1 and the ark register only the door and its item, with no
     * proxy of their own in this class.
     */
    public static final Supplier<Block> FACTORY_DOOR1 = BLOCKS.register("factory_door1", () -> new FactoryDoor1Block(door()));
    public static final Supplier<Item> FACTORY_DOOR1_ITEM = blockItem("factory_door1", FACTORY_DOOR1);

    public static final Supplier<Block> SECURITY_DOOR1 = BLOCKS.register("security_door1", () -> new SecurityDoor1Block(door()));
    public static final Supplier<Item> SECURITY_DOOR1_ITEM = blockItem("security_door1", SECURITY_DOOR1);

    /**
     * From here on most doors repeat the same three lines: the door, its proxy, and a plain item
     * with the door's id.
     */
    public static final Supplier<Block> TECH_DOOR1 = BLOCKS.register("tech_door1", () -> new TechDoor1Block(door()));
    public static final Supplier<Block> TECH_DOOR1_PROXY = BLOCKS.register("tech_door1_proxy", () -> new TechDoor1ProxyBlock(door()));
    public static final Supplier<Item> TECH_DOOR1_ITEM = blockItem("tech_door1", TECH_DOOR1);

    /**
     * The glass variant is its own block with its own proxy; it shares nothing with tech door 1
     * except the door() properties.
     */
    public static final Supplier<Block> TECH_DOOR_GLASS = BLOCKS.register("tech_door_glass", () -> new TechDoorGlassBlock(door()));
    public static final Supplier<Block> TECH_DOOR_GLASS_PROXY = BLOCKS.register("tech_door_glass_proxy", () -> new TechDoorGlassProxyBlock(door()));
    public static final Supplier<Item> TECH_DOOR_GLASS_ITEM = blockItem("tech_door_glass", TECH_DOOR_GLASS);

    public static final Supplier<Block> SILO_DOOR = BLOCKS.register("silo_door", () -> new SiloDoorBlock(door()));
    public static final Supplier<Block> SILO_DOOR_PROXY = BLOCKS.register("silo_door_proxy", () -> new SiloDoorProxyBlock(door()));
    public static final Supplier<Item> SILO_DOOR_ITEM = blockItem("silo_door", SILO_DOOR);

    public static final Supplier<Block> PLASMA_DOOR = BLOCKS.register("plasma_door", () -> new PlasmaDoorBlock(door()));
    public static final Supplier<Block> PLASMA_DOOR_PROXY = BLOCKS.register("plasma_door_proxy", () -> new PlasmaDoorProxyBlock(door()));
    public static final Supplier<Item> PLASMA_DOOR_ITEM = blockItem("plasma_door", PLASMA_DOOR);

    public static final Supplier<Block> SHIP_DOOR = BLOCKS.register("ship_door", () -> new ShipDoorBlock(door()));
    public static final Supplier<Block> SHIP_DOOR_PROXY = BLOCKS.register("ship_door_proxy", () -> new ShipDoorProxyBlock(door()));
    public static final Supplier<Item> SHIP_DOOR_ITEM = blockItem("ship_door", SHIP_DOOR);

    /**
     * Like factory door 1 and security door 1, the ark has no proxy field.
     */
    public static final Supplier<Block> ARK = BLOCKS.register("ark", () -> new ArkDoorBlock(door()));
    public static final Supplier<Item> ARK_ITEM = blockItem("ark", ARK);

    public static final Supplier<Block> SECURITY_DOOR2 = BLOCKS.register("security_door2", () -> new SecurityDoor2Block(door()));
    public static final Supplier<Block> SECURITY_DOOR2_PROXY = BLOCKS.register("security_door2_proxy", () -> new SecurityDoor2ProxyBlock(door()));
    public static final Supplier<Item> SECURITY_DOOR2_ITEM = blockItem("security_door2", SECURITY_DOOR2);

    /**
     * The MTD's name follows its block entity id "securitydoor3", not security_door3. Its item
     * checks the 1 x 7 footprint and is left out of the creative tab.
     */
    public static final Supplier<Block> SECURITY_DOOR3 = BLOCKS.register("securitydoor3", () -> new SecurityDoor3Block(door()));
    public static final Supplier<Block> SECURITY_DOOR3_PROXY = BLOCKS.register("securitydoor3_proxy", () -> new SecurityDoor3ProxyBlock(door()));
    /**
     * This item is registered directly rather than through blockItem, because blockItem always
     * builds a plain BlockItem. Its id still matches the block's.
     */
    public static final Supplier<Item> SECURITY_DOOR3_ITEM = ITEMS.register("securitydoor3", () -> new MTDBlockItem(SECURITY_DOOR3.get(), new Item.Properties()));

    /**
     * The iris, arch, big O and elevator doors follow the usual pattern of door, proxy and plain
     * item.
     */
    public static final Supplier<Block> IRIS = BLOCKS.register("iris", () -> new IrisDoorBlock(door()));
    public static final Supplier<Block> IRIS_PROXY = BLOCKS.register("iris_proxy", () -> new IrisDoorProxyBlock(door()));
    public static final Supplier<Item> IRIS_ITEM = blockItem("iris", IRIS);

    public static final Supplier<Block> ARCH_DOOR = BLOCKS.register("arch_door", () -> new ArchDoorBlock(door()));
    public static final Supplier<Block> ARCH_DOOR_PROXY = BLOCKS.register("arch_door_proxy", () -> new ArchDoorProxyBlock(door()));
    public static final Supplier<Item> ARCH_DOOR_ITEM = blockItem("arch_door", ARCH_DOOR);

    public static final Supplier<Block> BIGO = BLOCKS.register("bigo", () -> new BigODoorBlock(door()));
    public static final Supplier<Block> BIGO_PROXY = BLOCKS.register("bigo_proxy", () -> new BigODoorProxyBlock(door()));
    public static final Supplier<Item> BIGO_ITEM = blockItem("bigo", BIGO);

    public static final Supplier<Block> ELEVATOR_DOOR = BLOCKS.register("elevator_door", () -> new ElevatorDoorBlock(door()));
    public static final Supplier<Block> ELEVATOR_DOOR_PROXY = BLOCKS.register("elevator_door_proxy", () -> new ElevatorDoorProxyBlock(door()));
    public static final Supplier<Item> ELEVATOR_DOOR_ITEM = blockItem("elevator_door", ELEVATOR_DOOR);

    /**
     * The six lab doors differ only in their block classes. Each proxy id puts _proxy after the
     * door's number, for example lab_door1_proxy.
     */
    public static final Supplier<Block> LAB_DOOR1 = BLOCKS.register("lab_door1", () -> new LabDoor1Block(door()));
    public static final Supplier<Block> LAB_DOOR1_PROXY = BLOCKS.register("lab_door1_proxy", () -> new LabDoor1ProxyBlock(door()));
    public static final Supplier<Item> LAB_DOOR1_ITEM = blockItem("lab_door1", LAB_DOOR1);

    public static final Supplier<Block> LAB_DOOR2 = BLOCKS.register("lab_door2", () -> new LabDoor2Block(door()));
    public static final Supplier<Block> LAB_DOOR2_PROXY = BLOCKS.register("lab_door2_proxy", () -> new LabDoor2ProxyBlock(door()));
    public static final Supplier<Item> LAB_DOOR2_ITEM = blockItem("lab_door2", LAB_DOOR2);

    public static final Supplier<Block> LAB_DOOR3 = BLOCKS.register("lab_door3", () -> new LabDoor3Block(door()));
    public static final Supplier<Block> LAB_DOOR3_PROXY = BLOCKS.register("lab_door3_proxy", () -> new LabDoor3ProxyBlock(door()));
    public static final Supplier<Item> LAB_DOOR3_ITEM = blockItem("lab_door3", LAB_DOOR3);

    public static final Supplier<Block> LAB_DOOR4 = BLOCKS.register("lab_door4", () -> new LabDoor4Block(door()));
    public static final Supplier<Block> LAB_DOOR4_PROXY = BLOCKS.register("lab_door4_proxy", () -> new LabDoor4ProxyBlock(door()));
    public static final Supplier<Item> LAB_DOOR4_ITEM = blockItem("lab_door4", LAB_DOOR4);

    public static final Supplier<Block> LAB_DOOR5 = BLOCKS.register("lab_door5", () -> new LabDoor5Block(door()));
    public static final Supplier<Block> LAB_DOOR5_PROXY = BLOCKS.register("lab_door5_proxy", () -> new LabDoor5ProxyBlock(door()));
    public static final Supplier<Item> LAB_DOOR5_ITEM = blockItem("lab_door5", LAB_DOOR5);

    /**
     * The last lab door; like the other five, its item comes from blockItem.
     */
    public static final Supplier<Block> LAB_DOOR6 = BLOCKS.register("lab_door6", () -> new LabDoor6Block(door()));
    public static final Supplier<Block> LAB_DOOR6_PROXY = BLOCKS.register("lab_door6_proxy", () -> new LabDoor6ProxyBlock(door()));
    public static final Supplier<Item> LAB_DOOR6_ITEM = blockItem("lab_door6", LAB_DOOR6);

    /**
     * The ramp and the hatches are placed through their own items and are not in the creative
     * tab. Hatches 2 and 3 lie flat over 2 x 2 cells; hatches 1 and 4 use a plain block item.
     */
    public static final Supplier<Block> RAMP = BLOCKS.register("ramp", () -> new RampBlock(door()));
    /**
     * The ramp's proxy uses door() like every other proxy, so none of the ramp's cells occlude
     * their neighbours.
     */
    public static final Supplier<Block> RAMP_PROXY = BLOCKS.register("ramp_proxy", () -> new RampProxyBlock(door()));
    /**
     * This is a RampBlockItem rather than a plain item, so it cannot go through blockItem. The
     * block is read inside the lambda, like everywhere else.
     */
    public static final Supplier<Item> RAMP_ITEM = ITEMS.register("ramp", () -> new RampBlockItem(RAMP.get(), new Item.Properties()));

    /**
     * Hatch 1 gets a plain item from blockItem. Only its block and proxy classes set it apart from
     * the other doors.
     */
    public static final Supplier<Block> HATCH_DOOR1 = BLOCKS.register("hatch_door1", () -> new HatchDoor1Block(door()));
    public static final Supplier<Block> HATCH_DOOR1_PROXY = BLOCKS.register("hatch_door1_proxy", () -> new HatchDoor1ProxyBlock(door()));
    public static final Supplier<Item> HATCH_DOOR1_ITEM = blockItem("hatch_door1", HATCH_DOOR1);

    public static final Supplier<Block> HATCH_DOOR2 = BLOCKS.register("hatch_door2", () -> new HatchDoor2Block(door()));
    public static final Supplier<Block> HATCH_DOOR2_PROXY = BLOCKS.register("hatch_door2_proxy", () -> new HatchDoor2ProxyBlock(door()));
    /**
     * HorizontalHatchBlockItem is built here and again for hatch 3, each time wrapping that
     * hatch's own block.
     */
    public static final Supplier<Item> HATCH_DOOR2_ITEM = ITEMS.register("hatch_door2", () -> new HorizontalHatchBlockItem(HATCH_DOOR2.get(), new Item.Properties()));

    public static final Supplier<Block> HATCH_DOOR3 = BLOCKS.register("hatch_door3", () -> new HatchDoor3Block(door()));
    public static final Supplier<Block> HATCH_DOOR3_PROXY = BLOCKS.register("hatch_door3_proxy", () -> new HatchDoor3ProxyBlock(door()));
    public static final Supplier<Item> HATCH_DOOR3_ITEM = ITEMS.register("hatch_door3", () -> new HorizontalHatchBlockItem(HATCH_DOOR3.get(), new Item.Properties()));

    /**
     * Hatch 4 has its own proxy and a plain item from blockItem, like hatch 1.
     */
    public static final Supplier<Block> HATCH_DOOR4 = BLOCKS.register("hatch_door4", () -> new HatchDoor4Block(door()));
    public static final Supplier<Block> HATCH_DOOR4_PROXY = BLOCKS.register("hatch_door4_proxy", () -> new HatchDoor4ProxyBlock(door()));
    public static final Supplier<Item> HATCH_DOOR4_ITEM = blockItem("hatch_door4", HATCH_DOOR4);

    /**
     * The shared proxy of the newer doors; its block entity type lists every block that uses it.
     */
    public static final Supplier<Block> MULTIBLOCK_PROXY = BLOCKS.register("multiblock_proxy", () -> new MultiblockProxyBlock(door()));

    /**
     * A full-cube block, so it keeps normal occlusion.
     */
    public static final Supplier<Block> DOOR_CONTROLLER = BLOCKS.register("door_controller", () -> new DoorControllerBlock(BlockBehaviour.Properties.of().strength(3.0F, 6.0F)));
    /**
     * DoorControllerItem wraps the controller block. It is registered directly, since blockItem
     * only makes plain BlockItems.
     */
    public static final Supplier<Item> DOOR_CONTROLLER_ITEM = ITEMS.register("door_controller", () -> new DoorControllerItem(DOOR_CONTROLLER.get(), new Item.Properties()));

    /**
     * Iron doors and trapdoors open by hand but use the iron sounds. The simple doors are vanilla
     * doors that entities and fluids cannot break.
     */
    public static final Supplier<Block> IRON_DOOR_1 = BLOCKS.register("iron_door_1", () -> new HandOpenIronDoorBlock(plainDoor(5.0F), BlockSetType.IRON));
    /**
     * plainDoor(5.0F) gives each iron door hardness and resistance 5. This constructor takes the
     * properties first and the set type second.
     */
    public static final Supplier<Item> IRON_DOOR_1_ITEM = blockItem("iron_door_1", IRON_DOOR_1);
    /**
     * Iron doors 2 to 4 repeat door 1's settings and differ only in their ids.
     */
    public static final Supplier<Block> IRON_DOOR_2 = BLOCKS.register("iron_door_2", () -> new HandOpenIronDoorBlock(plainDoor(5.0F), BlockSetType.IRON));
    public static final Supplier<Item> IRON_DOOR_2_ITEM = blockItem("iron_door_2", IRON_DOOR_2);
    public static final Supplier<Block> IRON_DOOR_3 = BLOCKS.register("iron_door_3", () -> new HandOpenIronDoorBlock(plainDoor(5.0F), BlockSetType.IRON));
    public static final Supplier<Item> IRON_DOOR_3_ITEM = blockItem("iron_door_3", IRON_DOOR_3);
    public static final Supplier<Block> IRON_DOOR_4 = BLOCKS.register("iron_door_4", () -> new HandOpenIronDoorBlock(plainDoor(5.0F), BlockSetType.IRON));
    public static final Supplier<Item> IRON_DOOR_4_ITEM = blockItem("iron_door_4", IRON_DOOR_4);
    /**
     * The trapdoors use the same 5.0F properties and iron set type as the iron doors, but through
     * the trapdoor class.
     */
    public static final Supplier<Block> IRON_TRAPDOOR_1 = BLOCKS.register("iron_trapdoor_1", () -> new HandOpenIronTrapDoorBlock(plainDoor(5.0F), BlockSetType.IRON));
    public static final Supplier<Item> IRON_TRAPDOOR_1_ITEM = blockItem("iron_trapdoor_1", IRON_TRAPDOOR_1);
    public static final Supplier<Block> IRON_TRAPDOOR_2 = BLOCKS.register("iron_trapdoor_2", () -> new HandOpenIronTrapDoorBlock(plainDoor(5.0F), BlockSetType.IRON));
    public static final Supplier<Item> IRON_TRAPDOOR_2_ITEM = blockItem("iron_trapdoor_2", IRON_TRAPDOOR_2);
    /**
     * The simple doors are weaker, with hardness and resistance 3. The oak set type gives them
     * wooden sounds and lets a hand open them. This constructor takes the set type before the
     * properties, the reverse of the iron doors.
     */
    public static final Supplier<Block> SIMPLE_DOOR_1 = BLOCKS.register("simple_door_1", () -> new ProtectedDoorBlock(BlockSetType.OAK, plainDoor(3.0F)));
    public static final Supplier<Item> SIMPLE_DOOR_1_ITEM = blockItem("simple_door_1", SIMPLE_DOOR_1);
    /**
     * Simple doors 2 to 5 copy door 1 and differ only in their ids.
     */
    public static final Supplier<Block> SIMPLE_DOOR_2 = BLOCKS.register("simple_door_2", () -> new ProtectedDoorBlock(BlockSetType.OAK, plainDoor(3.0F)));
    public static final Supplier<Item> SIMPLE_DOOR_2_ITEM = blockItem("simple_door_2", SIMPLE_DOOR_2);
    public static final Supplier<Block> SIMPLE_DOOR_3 = BLOCKS.register("simple_door_3", () -> new ProtectedDoorBlock(BlockSetType.OAK, plainDoor(3.0F)));
    public static final Supplier<Item> SIMPLE_DOOR_3_ITEM = blockItem("simple_door_3", SIMPLE_DOOR_3);
    public static final Supplier<Block> SIMPLE_DOOR_4 = BLOCKS.register("simple_door_4", () -> new ProtectedDoorBlock(BlockSetType.OAK, plainDoor(3.0F)));
    public static final Supplier<Item> SIMPLE_DOOR_4_ITEM = blockItem("simple_door_4", SIMPLE_DOOR_4);
    public static final Supplier<Block> SIMPLE_DOOR_5 = BLOCKS.register("simple_door_5", () -> new ProtectedDoorBlock(BlockSetType.OAK, plainDoor(3.0F)));
    public static final Supplier<Item> SIMPLE_DOOR_5_ITEM = blockItem("simple_door_5", SIMPLE_DOOR_5);

    /**
     * Plain building blocks; only their items are referenced, from the creative tab.
     */
    public static final Supplier<Block> DOOR_BASE_BLOCK = BLOCKS.register("door_base_block", () -> new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)));
    /**
     * Hardness 5 and resistance 6, the same as door(). Without noOcclusion, it occludes like a
     * normal full block.
     */
    public static final Supplier<Item> DOOR_BASE_BLOCK_ITEM = blockItem("door_base_block", DOOR_BASE_BLOCK);
    /**
     * 50 and 1200 are the hardness and resistance that vanilla gives obsidian. It is a full cube
     * with normal occlusion.
     */
    public static final Supplier<Block> HARDENED_BASE_BLOCK = BLOCKS.register("hardened_base_block", () -> new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F)));
    public static final Supplier<Item> HARDENED_BASE_BLOCK_ITEM = blockItem("hardened_base_block", HARDENED_BASE_BLOCK);

    /**
     * An item with no block behind it, registered straight on ITEMS.
     */
    public static final Supplier<Item> PROXY_DETECTOR = ITEMS.register("proxy_detector", () -> new ProxyDetectorItem(new Item.Properties()));
    /**
     * Found by instanceof only; not in the creative tab.
     */
    public static final Supplier<Item> PROXY_DEBUG_TOOL = ITEMS.register("proxy_debug_tool", () -> new ProxyDebugToolItem(new Item.Properties()));
    /**
     * Only the creative tab's icon; it places nothing.
     */
    public static final Supplier<Item> TAB_ICON = ITEMS.register("tab_icon", () -> new Item(new Item.Properties()));

    /**
     * Static holder only, never instantiated.
     */
    private ModBlocks() {
    }

    /**
     * Call once with the mod event bus during mod construction. Blocks are attached first, so
     * they are built before the items that read them.
     */
    public static void register(IEventBus modBus) {
        // Attaching a register hooks its entries onto the bus's registry event; no block or item
        // object is built during this call.
        BLOCKS.register(modBus);
        // The items attach second, so every item factory that calls get() on a block runs against
        // a block that is already built.
        ITEMS.register(modBus);
    }

    /**
     * Door parts are not full cubes and are drawn by their renderers, so they must not occlude
     * neighbours. Break speed comes from each block's getDestroyProgress; the resistance is the
     * iron-block value.
     */
    private static BlockBehaviour.Properties door() {
        // Properties.of() returns a new builder on each call, so no two door blocks share one
        // properties instance.
        return BlockBehaviour.Properties.of().strength(5.0F, 6.0F).noOcclusion();
    }

    private static BlockBehaviour.Properties plainDoor(float strength) {
        // strength with one argument sets hardness and resistance to the same value, for example
        // 5.0F gives the iron doors 5 and 5. noOcclusion is needed here too, since these doors are
        // thinner than a full cube.
        return BlockBehaviour.Properties.of().strength(strength).noOcclusion();
    }

    /**
     * A plain item of the same name that places the block.
     */
    private static Supplier<Item> blockItem(String name, Supplier<Block> block) {
        // block.get() runs only inside the factory, after the block is built. The returned
        // Supplier is what the item fields above hold, and the id given serves as both the item id
        // and the id of the block it pairs with.
        return ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
    }
}
