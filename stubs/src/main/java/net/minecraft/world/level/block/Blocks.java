// Stand-in for Minecraft 1.21.1: holds only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the stand-in world and the host use, registered under minecraft:<id>. */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new AirBlock(Properties.of().air().noCollission().replaceable().noLootTable()));
    /**
     * Without loot tables stone drops itself here, by any means; Minecraft's stone drops
     * cobblestone, and only when mined with a pickaxe.
     */
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F)));
    /**
     * noLootTable means glass never drops here, even under silk touch, which in Minecraft makes it
     * drop.
     */
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).noOcclusion().noLootTable()));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F, 1200.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER,
            Properties.of().noCollission().replaceable().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA,
            Properties.of().noCollission().replaceable().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable()
                    .lightLevel(state -> 15)));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockSetType.IRON,
            Properties.of().strength(5.0F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK,
            Properties.of().strength(3.0F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(BlockSetType.OAK,
            Properties.of().strength(3.0F).noOcclusion()));

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
