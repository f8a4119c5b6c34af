/*
 * Tests the 3×3 G3 door: a 38-tick hand toggle that drops clicks while moving, and refusal to
 * place over a waterlogged proxy block. It also covers sustained versus pulsed redstone and a
 * controller link that mutes redstone at proxy cells but not at the controller.
 */
package hu.zennerel.block;

import static hu.zennerel.block.MultiblockDoorJobsTest.anim;
import static hu.zennerel.block.MultiblockDoorJobsTest.door;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/** The 3×3 G3 door. Facing south: x -1..1, y 64..66, controller bottom centre. */
class G3Door3x3JobsTest {

    @Test
    void rightClickTogglesAfterTheTransition() {
        Game game = door("g3_door_3x3", 0);
        assertTrue(game.run("use 0 64 0").contains("g3_door_3x3_open"));
        assertEquals(1, anim(game, 0, 64, 0));
        game.run("tick 37");
        // Still moving and locked: a second click is dropped.
        game.run("use 0 64 0");
        assertEquals(1, anim(game, 0, 64, 0));
        // One more tick completes the 38-tick open, and the close at 682 also takes 38 ticks back
        // to 0.
        game.run("tick 1");
        assertEquals(2, anim(game, 0, 64, 0));
        game.run("use 0 64 0");
        game.run("tick 38");
        assertEquals(0, anim(game, 0, 64, 0));
    }

    @Test
    void aWaterloggedSolidBlockInTheFootprintRefusesPlacement() {
        Game game = Game.boot();
        // The footprint cell 1 65 0 holds a waterlogged hatch-door proxy. FAIL and the unchanged
        // state show that placement neither replaces nor alters it.
        BlockState flooded = ModBlocks.HATCH_DOOR2_PROXY.get().defaultBlockState()
                .setValue(WaterloggedHatchProxyBlock.WATERLOGGED, true);
        game.level.setBlock(new BlockPos(1, 65, 0), flooded, Block.UPDATE_ALL);
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:g3_door_3x3");
        assertTrue(game.run("place 0 63 0").contains("place: FAIL"));
        assertEquals(flooded, game.level.getBlockState(new BlockPos(1, 65, 0)));
    }

    @Test
    void sustainedPowerClosesOnReleaseButAPulseLeavesItOpen() {
        Game game = door("g3_door_3x3", 0);
        // Held past the 45 t check, then released: opens, then closes.
        game.run("power 2 65 0 15");
        // Power at 2 65 0, beside the right column, starts opening at once.
        assertEquals(1, anim(game, 0, 64, 0));
        game.run("tick 45");
        // A reload keeps the sustained signal, so the release still closes it.
        game.run("reload");
        game.run("power 2 65 0 0");
        // Released after the 45-tick check, the power starts closing (3), and 38 ticks bring the
        // door back to 0.
        assertEquals(3, anim(game, 0, 64, 0));
        game.run("tick 38");
        assertEquals(0, anim(game, 0, 64, 0));
        // A short pulse opens and stays open.
        game.run("power 2 65 0 15");
        game.run("tick 2");
        // A 2-tick pulse ends before the 45-tick check, so 60 ticks later the door is still open
        // at 2.
        game.run("power 2 65 0 0");
        game.run("tick 60");
        assertEquals(2, anim(game, 0, 64, 0));
    }

    @Test
    void controllerLinkBlocksProxyRedstoneOnly() {
        Game game = door("g3_door_3x3", 0);
        game.run("hold g3project_doors_reborn:door_controller");
        game.run("use 0 64 0");
        game.run("place 4 63 4");
        game.run("power 2 65 0 15");
        assertEquals(0, anim(game, 0, 64, 0));
        // After linking, power beside the proxy at 2 65 0 is ignored, while power at 0 64 1, next
        // to the controller itself, still opens the door.
        game.run("power 0 64 1 15");
        assertEquals(1, anim(game, 0, 64, 0));
    }
}
