package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Boots the mod through the stand-in game, places a door and opens it. */
class GameTest {
    @Test
    void placesAndOpensASlidingSecurityDoor() {
        Game game = Game.boot();
        game.run("stand 0 64 3 north");
        game.run("hold g3project_doors_reborn:sliding_security_door");
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"));
        assertTrue(game.run("show 0 64 0").contains("g3project_doors_reborn:sliding_security_door[animation=0"));
        assertTrue(game.run("show 0 65 0").contains("g3project_doors_reborn:multiblock_proxy"));

        String use = game.run("use 0 64 0");
        assertTrue(use.contains("sliding_security_door_open"), use);
        game.run("tick 30");
        assertTrue(game.run("show 0 64 0").contains("animation=2"));
        assertTrue(game.run("api lookup 0 64 0").contains("phase OPEN,"));
    }
}
