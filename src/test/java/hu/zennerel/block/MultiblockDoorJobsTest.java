/*
 * Tests behaviour shared by the multiblock doors. Each test drives a Game with text commands such
 * as stand, hold, place, use, tick, break, explode, power and set, then checks the printed report
 * or the block states in the level. The helpers door and place put a door with its controller at
 * (x, 64, 0); anim reads the animation digit from a show report; count tallies markers such as
 * [drop]; and noModBlocks scans a box for any block with the mod namespace. Other test classes in
 * the package reuse door and anim statically.
 */
package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hu.zennerel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * Behaviour shared by the multiblock doors, through MULTIBLOCK_PROXY cells, the legacy
 * per-door proxy blocks and FramedDoorProxyBlock cells. Doors face south (placed looking north).
 */
class MultiblockDoorJobsTest {
    /**
     * Namespace prefix for mod ids. Helpers append a block or item path to it, and noModBlocks
     * searches for the bare prefix to find any mod block.
     */
    private static final String MOD = "g3project_doors_reborn:";

    /** A fresh world with the door placed at (x, 64, 0), facing south. */
    static Game door(String id, int x) {
        // Runs the same steps as place, but on a freshly booted world. The assertion message is
        // the door id, so a failed placement names the door.
        Game game = Game.boot();
        // The player stands three blocks south, looking north, so the door faces south. The click
        // targets y 63, so the door's bottom row lands at y 64.
        game.run("stand " + x + " 64 3 north");
        game.run("hold " + MOD + id);
        assertTrue(game.run("place " + x + " 63 0").contains("place: CONSUME"), id);
        return game;
    }

    static Game place(Game game, String id, int x) {
        // Adds a door to an existing world. Callers space doors 20 blocks apart along x so
        // footprints and scanned boxes stay separate.
        game.run("stand " + x + " 64 3 north");
        game.run("hold " + MOD + id);
        assertTrue(game.run("place " + x + " 63 0").contains("place: CONSUME"), id);
        return game;
    }

    static int anim(Game game, int x, int y, int z) {
        // Takes the first "animation=" followed by a single digit. It returns -1 when the report
        // has no such field, for example once the controller is gone.
        Matcher m = Pattern.compile("animation=(\\d)").matcher(game.run("show " + x + " " + y + " " + z));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    static int count(String text, String needle) {
        // A limit of -1 keeps trailing empty pieces, so the piece count is always the number of
        // matches plus one. For example, "a[drop]b[drop]" splits into three pieces, giving 2.
        // Pattern.quote makes the brackets literal.
        return text.split(Pattern.quote(needle), -1).length - 1;
    }

    static BlockState state(Game game, int x, int y, int z) {
        return game.level.getBlockState(new BlockPos(x, y, z));
    }

    static boolean noModBlocks(Game game, int x0, int x1) {
        // Shows the box from x0 to x1, y 64 to 69 and z -1 to 1, which is one block each side of
        // the door plane. The method passes only if no block id in that box carries the mod
        // prefix.
        return !game.run("show " + x0 + " 64 -1 " + x1 + " 69 1").contains(MOD);
    }

    @Test
    void breakingAnyCellRemovesWholeDoorWithOneDrop() {
        // MULTIBLOCK_PROXY cell, survival: one item at the controller.
        Game game = door("sliding_security_door", 0);
        // Breaks a proxy one block across and one up from the controller, in survival mode.
        String out = game.run("break 1 65 0");
        assertEquals(1, count(out, "[drop]"));
        // The single drop is the door item, reported at the controller's position rather than at
        // the broken cell.
        assertTrue(out.contains("[drop] 1 " + MOD + "sliding_security_door at 0 64 0"));
        assertTrue(noModBlocks(game, -2, 3));

        // FramedDoorProxyBlock cell (iris): the same.
        place(game, "iris", 20);
        // Breaks an iris cell two across and two up from its controller at x 20.
        out = game.run("break 22 66 0");
        assertEquals(1, count(out, "[drop]"));
        assertTrue(out.contains("at 20 64 0"));
        assertTrue(noModBlocks(game, 18, 26));

        // Creative: nothing drops, the door still goes.
        game.run("gamemode creative");
        place(game, "g3_door_3x3", 40);
        // Creative mode: breaking a proxy of the 3x3 door must still clear every cell.
        out = game.run("break 41 66 0");
        assertFalse(out.contains("[drop]"));
        assertTrue(noModBlocks(game, 38, 42));
    }

    @Test
    void partWithoutControllerIsRemovedAloneWithoutDrop() {
        Game game = Game.boot();
        // Two legacy proxies with no door. Breaking one must leave the one above in place, so
        // removal does not spread through proxies that have no controller.
        game.run("set 0 64 0 " + MOD + "sliding_security_door_proxy");
        game.run("set 0 65 0 " + MOD + "sliding_security_door_proxy");
        String out = game.run("break 0 64 0");
        assertFalse(out.contains("[drop]"));
        assertTrue(state(game, 0, 64, 0).isAir());
        assertTrue(state(game, 0, 65, 0).is(ModBlocks.SLIDING_SECURITY_DOOR_PROXY.get()));
    }

    @Test
    void explosionAtACellTakesWholeDoorWithoutDrop() {
        // Sliding door (ExplosionListener), factory door far end (proxy wasExploded), iris
        // (FramedDoorProxyBlock): the blast reaches proxies only.
        Game game = door("sliding_security_door", 0);
        // The last argument is the radius. The blast is centred one block south of the door plane,
        // and the door must disappear without dropping an item.
        String out = game.run("explode 1 66 1 3");
        assertFalse(out.contains("[drop]"));
        assertTrue(noModBlocks(game, -2, 3));

        place(game, "factory_door1", 20);
        // Centred three blocks west of the factory door's controller, at the far end of that door.
        out = game.run("explode 17 66 1 3");
        assertFalse(out.contains("[drop]"));
        assertTrue(noModBlocks(game, 15, 22));

        place(game, "iris", 40);
        out = game.run("explode 44 68 1 3");
        assertFalse(out.contains("[drop]"));
        assertTrue(noModBlocks(game, 38, 46));

        // A blast on the controller and its neighbours: still the whole door, no drop.
        place(game, "elevator_door", 60);
        // Centred directly on the elevator door's controller.
        out = game.run("explode 60 64 1 3");
        assertFalse(out.contains("[drop]"));
        assertTrue(noModBlocks(game, 58, 62));
    }

    @Test
    void legacyProxiesForwardUseBreakAndExplosion() {
        // door id, x, legacy cell (x offset, y)
        Object[][] cases = {
                {"elevator_door", 1, 66}, {"lab_door1", 0, 65}, {"lab_door2", 0, 65}, {"lab_door3", 0, 65},
                {"lab_door4", 0, 65}, {"lab_door5", 0, 65}, {"lab_door6", 0, 65}, {"plasma_door", 0, 65},
                {"sliding_security_door", 1, 65}, {"tech_door1", 4, 68}, {"g3_door_3x3", 1, 66},
                {"g3_door_3x3_v2", 1, 66}};
        Game game = Game.boot();
        int x = 0;
        for (Object[] c : cases) {
            String id = (String) c[0];
            // cx is the door's x plus the table's offset, and cy is an absolute height. Together
            // they locate the proxy cell that gets swapped for the legacy block.
            int cx = x + (int) c[1];
            int cy = (int) c[2];
            String cell = cx + " " + cy + " 0";
            String legacy = MOD + id + "_proxy";
            place(game, id, x);
            // Overwrites one proxy of the fresh door with its legacy proxy. Use, break and
            // explosion below then go through the legacy forwarding path.
            game.run("set " + cell + " " + legacy);
            // With an empty hand, the use goes to useWithoutItem rather than to an item.
            game.run("hold air");
            if (id.equals("tech_door1")) {
                // No hand use on the hangar door; its legacy cell forwards redstone instead.
                assertTrue(game.run("use " + cell).contains("useWithoutItem PASS"));
                // Powers the block directly above the legacy cell at level 15. This is what moves
                // the hangar door here.
                game.run("power " + cx + " " + (cy + 1) + " 0 15");
            } else {
                assertTrue(game.run("use " + cell).contains("useWithoutItem CONSUME"), id);
            }
            // After seven ticks, every door in the table must have left animation 0.
            game.run("tick 7");
            assertTrue(anim(game, x, 64, 0) > 0, id + " moved");
            String out = game.run("break " + cell);
            assertEquals(1, count(out, "[drop]"), id);
            // The drop is the door's own item at the controller, even though a legacy cell was
            // broken.
            assertTrue(out.contains(MOD + id + " at " + x + " 64 0"), id);
            assertTrue(noModBlocks(game, x - 9, x + 9), id);

            // The previous break cleared the footprint, so the same x can take a new door.
            place(game, id, x);
            game.run("set " + cell + " " + legacy);
            // Centred on the legacy cell, small enough to reach no other cell.
            out = game.run("explode " + cell + " 2.2");
            // "1 blocks" shows the blast touched only the legacy cell. Removing the whole door
            // therefore has to start from that one cell.
            assertTrue(out.contains("radius 2.2, 1 blocks"), id);
            assertFalse(out.contains("[drop]"), id);
            assertTrue(noModBlocks(game, x - 9, x + 9), id + " exploded");
            // noModBlocks checks x-9 to x+9, which spans 19 blocks. With a 20-block step, each box
            // misses the neighbouring doors.
            x += 20;
        }
    }

    @Test
    void doorsResistGriefingFluidsAndPistons() {
        Game game = door("sliding_security_door", 0);
        place(game, "factory_door1", 20);
        // Covers the sliding door's controller, one of its proxies, and the factory door's
        // controller.
        for (BlockState s : new BlockState[] {state(game, 0, 64, 0), state(game, 1, 65, 0), state(game, 20, 64, 0)}) {
            assertFalse(s.canBeReplaced(Fluids.WATER));
            assertFalse(s.canEntityDestroy(game.level, new BlockPos(0, 64, 0), game.player));
        }
        // Proxies and most controllers refuse pistons (block entities are immovable anyway).
        assertEquals(PushReaction.BLOCK, state(game, 1, 65, 0).getPistonPushReaction());
        assertEquals(PushReaction.BLOCK, state(game, 20, 64, 0).getPistonPushReaction());
        // A fluid placing into a door cell keeps the door.
        game.run("flow 1 64 0 east");
        assertTrue(state(game, 1, 64, 0).getBlock() instanceof MultiblockProxyBlock);
    }

    @Test
    void breakSpeedIsFixedByTool() {
        Game game = door("sliding_security_door", 0);
        place(game, "tech_door1", 20);
        Player p = game.player;
        BlockPos proxy = new BlockPos(1, 65, 0);
        BlockPos tech = new BlockPos(22, 64, 0);
        game.run("hold iron_pickaxe");
        // getDestroyProgress is the share of the block broken per tick. With an iron pickaxe, 1/40
        // means 40 ticks for the sliding door and 1/30 means 30 ticks for the tech door.
        assertEquals(1 / 40F, state(game, 0, 64, 0).getDestroyProgress(p, game.level, new BlockPos(0, 64, 0)), 1e-6);
        assertEquals(1 / 40F, game.level.getBlockState(proxy).getDestroyProgress(p, game.level, proxy), 1e-6);
        assertEquals(1 / 30F, state(game, 20, 64, 0).getDestroyProgress(p, game.level, tech), 1e-6);
        game.run("hold stick");
        // With a stick, the same cells take 100 and 90 ticks.
        assertEquals(1 / 100F, game.level.getBlockState(proxy).getDestroyProgress(p, game.level, proxy), 1e-6);
        assertEquals(1 / 90F, state(game, 20, 64, 0).getDestroyProgress(p, game.level, tech), 1e-6);
    }

    @Test
    void placementNeedsAFreeFootprint() {
        Game game = Game.boot();
        // Stone fills the top corner of the 2x2 footprint, so placement must fail.
        game.run("set 1 65 0 stone");
        game.run("stand 0 64 3 north");
        game.run("hold " + MOD + "sliding_security_door");
        assertTrue(game.run("place 0 63 0").contains("place: FAIL"));
        assertTrue(state(game, 0, 64, 0).isAir());
        // FAIL leaves the single held item in hand.
        assertTrue(game.player.getMainHandItem().getCount() == 1);
        // A fluid-filled cell counts as free; every other cell gets a proxy.
        game.run("set 1 65 0 water");
        // The same cell filled with water no longer blocks placement.
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        assertTrue(state(game, 0, 64, 0).getBlock() instanceof SlidingSecurityDoorBlock);
        // In the 2x2 footprint, the three cells other than the controller each hold a proxy.
        for (int[] c : new int[][] {{1, 64}, {0, 65}, {1, 65}}) {
            assertTrue(state(game, c[0], c[1], 0).getBlock() instanceof MultiblockProxyBlock);
        }
        // Blocked for a 3x3 door too (top corner).
        game.run("set 21 66 0 stone");
        game.run("stand 20 64 3 north");
        game.run("hold " + MOD + "g3_door_3x3");
        assertTrue(game.run("place 20 63 0").contains("place: FAIL"));
        assertTrue(state(game, 20, 64, 0).isAir());
    }

    @Test
    void transitionDropsRequestsAndSettlesOnReload() {
        Game game = door("sliding_security_door", 0);
        // Animation values in these tests run 0 closed, 1 opening, 2 open, 3 closing.
        game.run("use 0 64 0");
        game.run("tick 5");
        // A request while sliding is dropped.
        assertFalse(game.run("use 0 64 0").contains("sliding_security_door_close"));
        assertEquals(1, anim(game, 0, 64, 0));
        // A save/reload mid-motion lands in the target state.
        game.run("reload");
        assertEquals(2, anim(game, 0, 64, 0));
        game.run("tick 17");
        assertEquals(2, anim(game, 0, 64, 0));

        place(game, "g3_door_3x3", 20);
        game.run("use 20 64 0");
        // After 38 ticks the 3x3 door is open. The next use starts it closing, it reads 3 three
        // ticks later, and a reload settles it at 0.
        game.run("tick 38");
        game.run("use 20 64 0");
        game.run("tick 3");
        assertEquals(3, anim(game, 20, 64, 0));
        game.run("reload");
        assertEquals(0, anim(game, 20, 64, 0));
    }

    @Test
    void passabilityFollowsTheDoor() {
        Game game = door("g3_door_3x3", 0);
        // The player's collision context, so the shape checks match what the player would hit.
        CollisionContext ctx = CollisionContext.of(game.player);
        BlockPos proxy = new BlockPos(1, 65, 0);
        assertFalse(game.level.getBlockState(proxy).getCollisionShape(game.level, proxy, ctx).isEmpty());
        assertFalse(game.level.getBlockState(proxy).isPathfindable(PathComputationType.LAND));
        game.run("use 0 64 0");
        game.run("tick 1");
        // Still solid while moving.
        assertFalse(game.level.getBlockState(proxy).getCollisionShape(game.level, proxy, ctx).isEmpty());
        // That makes 39 ticks since the use, and the door reports fully open.
        game.run("tick 38");
        assertEquals(2, anim(game, 0, 64, 0));
        assertTrue(game.level.getBlockState(proxy).getCollisionShape(game.level, proxy, ctx).isEmpty());
        assertTrue(game.level.getBlockState(proxy).isPathfindable(PathComputationType.LAND));
        assertTrue(state(game, 0, 64, 0).isPathfindable(PathComputationType.LAND));
        assertTrue(state(game, 0, 64, 0).getCollisionShape(game.level, new BlockPos(0, 64, 0), ctx).isEmpty());
    }

    @Test
    void proxyCellsForwardToTheDoor() {
        Game game = door("sliding_security_door", 0);
        // Use on a proxy toggles the door.
        assertTrue(game.run("use 1 65 0").contains("useWithoutItem CONSUME"));
        game.run("tick 22");
        assertEquals(2, anim(game, 0, 64, 0));
        // Pick-block gives the door item; the open door keeps a full-cube outline to click.
        BlockPos proxy = new BlockPos(1, 65, 0);
        assertTrue(Block.isShapeFullBlock(
                game.level.getBlockState(proxy).getShape(game.level, proxy, CollisionContext.of(game.player))));
        game.run("gamemode creative");
        // The trailing newline pins the item id, so a longer id such as a proxy's would not match.
        // It also pins the count to 1.
        assertTrue(game.run("pick 1 65 0").contains("pick: 1 " + MOD + "sliding_security_door\n"));
        game.run("gamemode survival");

        // Redstone next to a proxy reaches the door.
        place(game, "factory_door1", 20);
        // Powers the block beside the factory door's proxy at (17, 66, 0), three blocks from its
        // controller.
        game.run("power 16 66 0 15");
        game.run("tick 1");
        // One tick after the power arrives, the controller is already opening.
        assertEquals(1, anim(game, 20, 64, 0));
        // Proxy cells resist blasts at least as much as the controller.
        BlockPos fp = new BlockPos(17, 66, 0);
        // Both states are asked for explosion resistance without an explosion argument, which is
        // passed as null.
        assertTrue(game.level.getBlockState(fp).getExplosionResistance(game.level, fp, null)
                >= state(game, 20, 64, 0).getExplosionResistance(game.level, new BlockPos(20, 64, 0), null));
    }

    @Test
    void controllerLinkedDoorIgnoresHandUse() {
        Game game = door("sliding_security_door", 0);
        game.run("hold " + MOD + "door_controller");
        // A door controller used on the proxy at (1, 64, 0) links to the door's controller
        // position, not to the clicked cell.
        assertTrue(game.run("use 1 64 0").contains("Door Controller linked: X 0 Y 64 Z 0"));
        // Places the door controller block away from the door.
        game.run("place 4 63 4");
        game.run("hold air");
        for (String cell : new String[] {"0 64 0", "1 65 0"}) {
            // A linked door refuses hand use on its controller and on its proxies alike.
            assertTrue(game.run("use " + cell).contains("RightClickBlock cancelled"));
        }
        game.run("tick 5");
        // Five ticks later the door is still closed.
        assertEquals(0, anim(game, 0, 64, 0));
    }
}
