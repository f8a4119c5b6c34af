/*
 * Checks that closed flat hatch doors count as blocking in the motion-blocking heightmap, so rain
 * stops at them. The first test calls DoorPrecipitation.motionBlocking directly, wrapping base
 * predicates that always answer false or always answer true, so any change in the result comes
 * from the door rule. The second test places a closed floor hatch, makes its heightmap column
 * stale, and posts a chunk Load event. It then checks that the listener recomputed the column and
 * marked the chunk unsaved. Game.boot() has to run first so the registries and the level exist.
 */
package hu.zennerel.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.block.HatchDoor1Block;
import hu.zennerel.block.HatchDoor2Block;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.DoorPrecipitation;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * Closed flat doors shelter from rain. PrecipitationHeightmapMixin is not applied here, so
 * the predicate it installs (DoorPrecipitation.motionBlocking) and the chunk-load listener are
 * tested directly.
 */
class DoorPrecipitationListenerJobsTest {
    @Test
    void motionBlockingCountsClosedFlatDoorsAndPassesOpenFlatHatches() {
        Game.boot();
        // With a base that always says false, a true result can only come from the door rule.
        Predicate<BlockState> never = DoorPrecipitation.motionBlocking(state -> false);
        Predicate<BlockState> always = DoorPrecipitation.motionBlocking(state -> true);
        BlockState hatch1 = ModBlocks.HATCH_DOOR1.get().defaultBlockState()
                .setValue(HatchDoor1Block.WALL, false).setValue(HatchDoor1Block.ANIMATION, 0);
        // A closed floor hatch (WALL false, ANIMATION 0) blocks even though the base predicate
        // says no.
        assertTrue(never.test(hatch1));

        BlockState openHatch2 = ModBlocks.HATCH_DOOR2.get().defaultBlockState()
                .setValue(HatchDoor2Block.WALL, false).setValue(HatchDoor2Block.ANIMATION, 2);
        // A fully open floor hatch (ANIMATION 2) lets rain through even when the base says yes, so
        // the rule can override the base in both directions.
        assertFalse(always.test(openHatch2));
        // The same open hatch mounted on a wall falls back to the base answer.
        assertTrue(always.test(openHatch2.setValue(HatchDoor2Block.WALL, true)));
        // States that are not doors keep the base answer.
        assertTrue(always.test(Blocks.STONE.defaultBlockState()));
    }

    @Test
    void chunkLoadRefreshesTheHeightmapOverClosedFlatDoors() {
        Game game = Game.boot();
        BlockPos pos = new BlockPos(3, 70, 3);
        game.level.setBlock(pos, ModBlocks.HATCH_DOOR1.get().defaultBlockState()
                .setValue(HatchDoor1Block.WALL, false).setValue(HatchDoor1Block.ANIMATION, 0), 3);
        LevelChunk chunk = game.level.getChunkAt(pos);
        Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
        // Make the column stale as if it had been computed without the door.
        heightmap.update(3, 70, 3, Blocks.AIR.defaultBlockState());
        // Clearing the flag first means the final assert can only pass if the listener itself
        // marked the chunk dirty.
        chunk.setUnsaved(false);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
        // getFirstAvailable is one above the highest blocking block, so a door at y 70 gives 71.
        assertEquals(71, heightmap.getFirstAvailable(3, 3));
        assertTrue(chunk.isUnsaved());
    }
}
