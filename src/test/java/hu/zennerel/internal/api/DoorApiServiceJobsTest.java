/*
 * Calls DoorApiService through the api lookup, open, close and auto commands, and directly for
 * thread and group checks. Lookup resolves any cell of a door to its main cell and reports phase,
 * target, restrictions, group and whether a queued target is supported. It fails with UNSUPPORTED,
 * WRONG_THREAD, UNLOADED or INVALID_STATE. Requests answer ACCEPTED, BUSY, ALREADY_IN_STATE,
 * OBSTRUCTED, CONTROLLER_LOCKED or QUEUED, depending on door type, motion, locks, blocks in the
 * way and linked controllers.
 */
package hu.zennerel.internal.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.api.DoorCommandResult;
import hu.zennerel.api.DoorGroup;
import hu.zennerel.api.DoorLookupStatus;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** DoorApiService as another mod calls it, through doors placed in the world. */
class DoorApiServiceJobsTest {
    /**
     * Places a 3x3 G3 door with its main cell at 0 64 0, the player six blocks south facing north.
     * Placement is not asserted here.
     */
    private static Game g3Door() {
        Game game = Game.boot();
        game.run("stand 0 64 6 north");
        game.run("hold g3project_doors_reborn:g3_door_3x3");
        game.run("place 0 63 0");
        return game;
    }

    @Test
    void lookupResolvesAnyPartAndReportsWhyItFails() throws Exception {
        Game game = g3Door();
        // A lookup on proxy cell 1 65 0 reports main 0 64 0, which shows that any part resolves to
        // the controller.
        assertTrue(game.run("api lookup 1 65 0").contains("api lookup: FOUND\n  type g3project_doors_reborn:g3_door_3x3,"
                + " main 0 64 0, phase CLOSED, target none, restrictions [], group none, queued target unsupported"));

        game.run("set 10 64 0 oak_door");
        assertTrue(game.run("api lookup 10 64 0").contains("api lookup: UNSUPPORTED"), "vanilla namespace");
        // The block under the door is not part of it, so lookup and open both answer UNSUPPORTED.
        assertTrue(game.run("api lookup 0 63 0").contains("api lookup: UNSUPPORTED"));
        assertTrue(game.run("api open 0 63 0").contains("api open: UNSUPPORTED"));

        BlockPos main = new BlockPos(0, 64, 0);
        // The lookup runs on a common-pool thread through supplyAsync and returns WRONG_THREAD.
        // Only its status is read back.
        assertEquals(DoorLookupStatus.WRONG_THREAD,
                CompletableFuture.supplyAsync(() -> DoorApiService.lookup(game.level, main).status()).get());

        game.run("unload 0 0");
        assertTrue(game.run("api lookup 1 65 0").contains("api lookup: UNLOADED"));
        game.run("load 0 0");
        // The door is readable, but an animated door needs every chunk within 17 blocks to move.
        game.run("unload 16 0");
        assertTrue(game.run("api lookup 0 64 0").contains("api lookup: FOUND"));
        assertTrue(game.run("api open 0 64 0").contains("api open: UNLOADED"));
        game.run("load 16 0");

        // The door block stays but its block entity is gone, so lookup and open both answer
        // INVALID_STATE.
        game.level.removeBlockEntity(main);
        assertTrue(game.run("api lookup 0 64 0").contains("api lookup: INVALID_STATE"));
        assertTrue(game.run("api open 0 64 0").contains("api open: INVALID_STATE"));
    }

    @Test
    void requestDrivesARestingDoorAndRefusesBusyOrDoneOnes() {
        Game game = g3Door();
        // Opening through a proxy is accepted and starts animation 1. A close during the motion
        // answers BUSY because this door type has no queued target.
        assertTrue(game.run("api open 1 65 0").contains("api open: ACCEPTED"));
        assertTrue(game.run("show 0 64 0").contains("animation=1"));
        assertTrue(game.run("api lookup 0 64 0").contains("phase OPENING"));
        assertTrue(game.run("api close 0 64 0").contains("api close: BUSY"), "moving, no queued target");
        game.run("tick 60");
        // After 60 ticks the door is open: open answers ALREADY_IN_STATE and close is accepted,
        // starting animation 3.
        assertTrue(game.run("api open 0 64 0").contains("api open: ALREADY_IN_STATE"));
        assertTrue(game.run("api close 0 64 0").contains("api close: ACCEPTED"));
        assertTrue(game.run("show 0 64 0").contains("animation=3"));

        // A plasma door rests open after 2 ticks but stays locked for a third: still busy.
        game.run("stand 20 64 6 north");
        game.run("hold g3project_doors_reborn:plasma_door");
        game.run("place 20 63 0");
        // After 2 ticks the plasma door reports OPEN with INTERACTION_LOCKED, and close answers
        // BUSY until one more tick has passed.
        game.run("api open 20 64 0");
        game.run("tick 2");
        assertTrue(game.run("api lookup 20 64 0").contains("phase OPEN, target none, restrictions [INTERACTION_LOCKED]"));
        assertTrue(game.run("api close 20 64 0").contains("api close: BUSY"));
        game.run("tick 1");
        assertTrue(game.run("api close 20 64 0").contains("api close: ACCEPTED"));
    }

    @Test
    void obstructedAndControllerLinkedDoorsAreRefused() {
        Game game = Game.boot();
        // Two iris doors are placed at x 0 and x 20 and opened by hand. After 60 ticks both are
        // open.
        for (int x : new int[] {0, 20}) {
            game.run("stand " + x + " 64 6 north");
            game.run("hold g3project_doors_reborn:iris");
            game.run("place " + x + " 63 0");
            game.run("use " + x + " 64 0");
        }
        game.run("tick 60");
        // Dirt at 22 66 0 lies within the span of the second door, so its close answers OBSTRUCTED
        // and it stays at animation 2.
        game.run("set 22 66 0 dirt");
        assertTrue(game.run("api close 20 64 0").contains("api close: OBSTRUCTED"));
        assertTrue(game.run("show 20 64 0").contains("animation=2"));

        game.run("hold g3project_doors_reborn:door_controller");
        game.run("use 0 64 0");
        game.run("place 0 63 4");
        // The first door is linked to a controller, and a lookup through proxy 2 66 0 shows
        // CONTROLLER_LINKED. A manual close then answers CONTROLLER_LOCKED.
        assertTrue(game.run("api lookup 2 66 0").contains("restrictions [CONTROLLER_LINKED]"));
        assertTrue(game.run("api close 0 64 0").contains("api close: CONTROLLER_LOCKED"));
        // An automatic close passes a linked controller while it is unpowered.
        assertTrue(game.run("api auto 0 64 0").contains("api auto: ACCEPTED"));
        assertTrue(game.run("show 0 64 0").contains("animation=3"));
    }

    @Test
    void labDoorPairMovesTogetherAndIsLockedByEitherLink() {
        Game game = Game.boot();
        game.run("stand 10 64 3 north");
        // Two lab doors placed side by side at x 10 and 11 act as a pair. Opening x 10 also starts
        // x 11.
        for (int x = 10; x <= 11; x++) {
            game.run("hold g3project_doors_reborn:lab_door1");
            game.run("place " + x + " 63 0");
        }
        assertTrue(game.run("api open 10 64 0").contains("api open: ACCEPTED"));
        assertTrue(game.run("show 11 64 0").contains("animation=1"));
        game.run("tick 40");
        game.run("hold g3project_doors_reborn:door_controller");
        game.run("use 11 64 0");
        game.run("place 12 63 3");
        // The controller is linked to x 11 only, yet x 10 reports CONTROLLER_LINKED and its close
        // is refused.
        assertTrue(game.run("api lookup 10 64 0").contains("restrictions [CONTROLLER_LINKED]"));
        assertTrue(game.run("api close 10 64 0").contains("api close: CONTROLLER_LOCKED"));
    }

    @Test
    void movingHatchTakesAQueuedTarget() {
        Game game = Game.boot();
        game.run("stand 0 64 6 north");
        game.run("hold g3project_doors_reborn:hatch_door1");
        game.run("place 0 63 0");
        // A resting closed hatch answers ALREADY_IN_STATE to close. After open is accepted it
        // reports target true while moving.
        assertTrue(game.run("api close 0 64 0").contains("api close: ALREADY_IN_STATE"));
        assertTrue(game.run("api open 0 64 0").contains("api open: ACCEPTED"));
        assertTrue(game.run("api lookup 0 64 0").contains("phase OPENING, target true, restrictions [], group none, queued target supported"));
        // A close during the motion is QUEUED and flips the target to false, so within 120 ticks
        // the hatch finishes at CLOSED.
        assertTrue(game.run("api close 0 64 0").contains("api close: QUEUED"));
        assertTrue(game.run("api lookup 0 64 0").contains("phase OPENING, target false,"));
        game.run("tick 120");
        assertTrue(game.run("api lookup 0 64 0").contains("phase CLOSED, target false,"));
    }

    @Test
    void securityDoor3RowIsOneGroupDrivenAsAUnit() {
        Game game = Game.boot();
        game.run("stand 0 64 6 north");
        for (int x = 0; x <= 2; x++) {
            game.run("hold g3project_doors_reborn:securitydoor3");
            game.run("place " + x + " 63 0");
        }
        // The lookup from proxy 1 65 0 gives one group holding all three main cells. The members
        // are sorted before the compare, and the group limit is 20.
        DoorGroup group = DoorApiService.lookup(game.level, new BlockPos(1, 65, 0)).snapshot().orElseThrow().group().orElseThrow();
        assertEquals(List.of(new BlockPos(0, 64, 0), new BlockPos(1, 64, 0), new BlockPos(2, 64, 0)),
                group.members().stream().sorted().toList());
        assertEquals(20, group.limit());

        // A request on the x 2 member starts all three. A close sent to another member while they
        // move answers BUSY.
        assertEquals(DoorCommandResult.ACCEPTED, DoorApiService.request(game.level, new BlockPos(2, 64, 0), true));
        for (int x = 0; x <= 2; x++) assertTrue(game.run("show " + x + " 64 0").contains("animation=1"));
        assertTrue(game.run("api close 0 64 0").contains("api close: BUSY"));
        game.run("tick 80");
        // After 80 ticks the group is open, so open on the middle member answers ALREADY_IN_STATE.
        assertTrue(game.run("api open 1 64 0").contains("api open: ALREADY_IN_STATE"));
    }
}
