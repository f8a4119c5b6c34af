package hu.zennerel.block;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Game;

/** J40: the door controller block on its own (the linking jobs J52-J58 are tested elsewhere). */
class DoorControllerBlockJobsTest {
    @Test
    void anUnlinkedControllerReportsNoDoorAndOnlyRecordsItsPower() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:door_controller");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        game.run("hold air");
        assertTrue(game.run("use 0 64 0").contains("[actionbar] No linked door."));
        game.run("power 1 64 0 15");
        assertTrue(game.run("show 0 64 0").contains("{WasPowered:1b}"));
        game.run("power 1 64 0 0");
        assertTrue(game.run("show 0 64 0").contains("{WasPowered:0b}"));
        assertTrue(game.run("break 0 64 0").contains("[drop] 1 g3project_doors_reborn:door_controller at 0 64 0"));
    }
}
