/*
 * Tests Security Door 3, a seven-high door whose neighbours along x join one row. Each
 * controller's block entity holds a row group, and a use or redstone change on any member moves
 * every member together. POSE counts the motion from 0 (closed) to 60 (open). The row helper
 * places count floor doors at x 0 to count-1, facing south. Other tests cover lifting an entity
 * out of a closing door, reopening when the entity cannot be moved, a blocked member stopping the
 * row, a 21st door starting a new row, and wall and ceiling mounts with their rain behaviour.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.blockentity.SecurityDoor3BlockEntity;
import hu.zennerel.registry.ModBlocks;
import hu.zennerel.util.DoorPrecipitation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * Security Door 3 (MTD). Floor-mounted doors stand at y 64..70 facing south; neighbours along
 * x join one row.
 */
class SecurityDoor3JobsTest {
    private static final String ITEM = "g3project_doors_reborn:securitydoor3";

    private static Game row(int count) {
        Game game = Game.boot();
        // One player position, at x 1 and three blocks south, serves every placement in the row.
        game.run("stand 1 64 3 north");
        for (int x = 0; x < count; x++) {
            game.run("hold " + ITEM);
            // Each door placed next to the previous one joins its row.
            assertTrue(game.run("place " + x + " 63 0").contains("place: CONSUME"));
        }
        game.run("hold air");
        return game;
    }

    private static BlockState door(Game game, int x) {
        return game.level.getBlockState(new BlockPos(x, 64, 0));
    }

    private static int anim(Game game, int x) {
        return door(game, x).getValue(SecurityDoor3Block.ANIMATION);
    }

    private static Object group(Game game, int x) {
        // Members of one row return equal row groups, so equality tells rows apart.
        return ((SecurityDoor3BlockEntity) game.level.getBlockEntity(new BlockPos(x, 64, 0))).getRowGroup();
    }

    @Test
    void clickingOneMemberMovesTheWholeRow() {
        Game game = row(3);
        assertEquals(group(game, 0), group(game, 2));
        // A proxy at y 70 shows that each door stands seven cells tall above its controller at y
        // 64.
        assertTrue(game.level.getBlockState(new BlockPos(0, 70, 0)).is(ModBlocks.SECURITY_DOOR3_PROXY.get()));

        assertTrue(game.run("use 1 64 0").contains("mtdstart"));
        // Halfway through the 60-tick open, every member reads 1 with POSE 30. At 60 ticks each
        // reads 2 with POSE 60.
        game.run("tick 30");
        for (int x = 0; x < 3; x++) {
            assertEquals(1, anim(game, x));
            assertEquals(30, door(game, x).getValue(SecurityDoor3Block.POSE));
        }
        game.run("tick 30");
        for (int x = 0; x < 3; x++) {
            assertEquals(2, anim(game, x));
            assertEquals(60, door(game, x).getValue(SecurityDoor3Block.POSE));
        }
        assertTrue(game.level.getBlockState(new BlockPos(2, 66, 0)).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));

        // A proxy cell of another member closes the row again.
        game.run("use 0 66 0");
        assertEquals(3, anim(game, 2));
        game.run("tick 60");
        for (int x = 0; x < 3; x++) {
            assertEquals(0, anim(game, x));
        }
        assertFalse(game.level.getBlockState(new BlockPos(2, 66, 0)).getValue(MultiblockProxyBlock.PHYSICS_PASSABLE));
    }

    @Test
    void redstoneTogglesTheRowAndFallingClosesOnlyAfter50TicksOfPower() {
        Game game = row(2);
        game.run("power 0 64 -1 15");
        // After 61 ticks of power, which is over 50, the falling edge starts the row closing.
        game.run("tick 61");
        assertEquals(2, anim(game, 1));
        // Dropped after 61 ticks of power: the row closes.
        game.run("power 0 64 -1 0");
        game.run("tick 2");
        assertEquals(3, anim(game, 1));
        game.run("tick 60");

        // A 10-tick pulse opens the row, and it stays open (re-checked every 20 ticks).
        game.run("power 0 64 -1 15");
        // A 10-tick pulse starts the row opening. The falling edge comes before 50 ticks of power,
        // so the row finishes opening and stays open.
        game.run("tick 10");
        assertEquals(1, anim(game, 1));
        game.run("power 0 64 -1 0");
        game.run("tick 60");
        assertEquals(2, anim(game, 1));
        game.run("tick 20");
        assertEquals(2, anim(game, 0));
    }

    @Test
    void closingLiftsAPlayerStandingInTheDoor() {
        Game game = row(1);
        game.run("use 0 64 0");
        game.run("tick 60");
        // Puts the player inside the open door cell at (0, 64, 0) before it closes.
        game.run("stand 0 64 0 north");
        game.run("use 0 64 0");
        game.run("tick 60");
        assertEquals(0, anim(game, 0));
        // The close lifts the player to y 71 or higher, above the door's top cell at y 70.
        assertTrue(game.player.getY() >= 71.0, "player y " + game.player.getY());
    }

    @Test
    void aPlayerThatCannotBeMovedSnapsTheRowOpen() {
        Game game = row(2);
        game.run("use 1 64 0");
        game.run("tick 60");
        // Walls the cell (1, 64, 0) in at two heights: east at x 2, and south and north at z 1 and
        // -1. Member 0 is to the west.
        for (String cell : new String[] {"2 64 0", "2 65 0", "1 64 1", "1 65 1", "1 64 -1", "1 65 -1"}) {
            game.run("set " + cell + " stone");
        }
        game.run("stand 1 64 0 north");
        game.run("use 1 64 0");
        // Placed after the close started, so the lift is blocked on the first frame.
        game.run("set 1 66 0 stone");
        // Stone above the player leaves no room to lift them. On the first tick the row reports
        // the reopen and returns to fully open with POSE 60.
        assertTrue(game.run("tick 1").contains("MTD reopened: an entity could not be moved safely."));
        for (int x = 0; x < 2; x++) {
            assertEquals(2, anim(game, x));
            assertEquals(60, door(game, x).getValue(SecurityDoor3Block.POSE));
        }
    }

    @Test
    void oneBlockedMemberStopsTheWholeRow() {
        Game game = row(2);
        // Dirt in member 1's cell at y 68 makes a use on member 0 fail, and neither member moves.
        game.run("set 1 68 0 dirt");
        assertTrue(game.run("use 0 64 0").contains("cannot open"));
        assertEquals(0, anim(game, 0));
        assertEquals(0, anim(game, 1));
    }

    @Test
    void aTwentyFirstDoorStartsItsOwnRow() {
        // Doors 0 to 19 share one row group, and door 20 has a different one. Using door 20 starts
        // only door 20.
        Game game = row(21);
        assertEquals(group(game, 0), group(game, 19));
        assertNotEquals(group(game, 19), group(game, 20));
        game.run("use 20 64 0");
        assertEquals(1, anim(game, 20));
        assertEquals(0, anim(game, 19));
    }

    @Test
    void aClosedWallDoorSheltersFromRainAndTheCeilingMountIsUpsideDown() {
        Game game = Game.boot();
        // Clicking the north face of stone at (0, 65, 0) mounts the door on a wall. Its controller
        // is at z -1 and its tip six blocks further north at z -7.
        game.run("set 0 65 0 stone");
        game.run("stand 0 64 -8 south");
        game.run("hold " + ITEM);
        assertTrue(game.run("place 0 65 0 north").contains("place: CONSUME"));
        BlockPos controller = new BlockPos(0, 65, -1);
        BlockPos tip = new BlockPos(0, 65, -7);
        assertEquals(Direction.NORTH, game.level.getBlockState(controller).getValue(SecurityDoor3Block.MOUNT));
        // Closed, the wall door blocks rain at both ends. It stops blocking at the tip as soon as
        // it is used, and at both ends once fully open.
        assertTrue(DoorPrecipitation.blocksRain(game.level.getBlockState(controller)));
        assertTrue(DoorPrecipitation.blocksRain(game.level.getBlockState(tip)));
        game.run("hold air");
        game.run("use 0 65 -1");
        assertFalse(DoorPrecipitation.blocksRain(game.level.getBlockState(tip)));
        game.run("tick 60");
        assertFalse(DoorPrecipitation.blocksRain(game.level.getBlockState(controller)));
        assertFalse(DoorPrecipitation.blocksRain(game.level.getBlockState(tip)));

        // A floor door never blocks rain; a ceiling door hangs upside down.
        game.run("set 5 72 0 stone");
        game.run("stand 5 64 3 north");
        game.run("hold " + ITEM);
        // Clicking the underside of stone at (5, 72, 0) hangs the door from the ceiling. Its
        // controller is at y 71 with proxies down to y 65.
        assertTrue(game.run("place 5 72 0 down").contains("place: CONSUME"));
        BlockState ceiling = game.level.getBlockState(new BlockPos(5, 71, 0));
        assertTrue(ceiling.getValue(SecurityDoor3Block.UPSIDE_DOWN));
        // getMountDirection gives DOWN for the ceiling mount, and the ceiling door does not block
        // rain.
        assertEquals(Direction.DOWN, SecurityDoor3Block.getMountDirection(ceiling));
        assertTrue(game.level.getBlockState(new BlockPos(5, 65, 0)).is(ModBlocks.SECURITY_DOOR3_PROXY.get()));
        assertFalse(DoorPrecipitation.blocksRain(ceiling));
    }
}
