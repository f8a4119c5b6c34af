package hu.zennerel.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animatable.GeoAnimatable;

import standin.Game;

/**
 * Sound keyframes of the transition animation play local sounds on the client, only while the
 * door moves. The client's copy of the door is built from the world's state on a client view of the
 * game's world, as the client's own block entity would be.
 */
class SoundKeyframeJobsTest {
    private static final BlockPos DOOR = new BlockPos(0, 64, 0);

    private static Game place(String item) {
        Game game = Game.boot();
        game.run("stand 0 64 12 north");
        game.run("hold g3project_doors_reborn:" + item);
        assertTrue(game.run("place 0 63 0").contains("place: CONSUME"), item);
        game.run("hold air");
        return game;
    }

    /** Fires the keyframes on the client copy of the door at DOOR (or on the server's own) and returns what played. */
    private static String keyframes(Game game, BiFunction<BlockPos, BlockState, BlockEntity> factory, boolean client,
                                    String... sounds) {
        BlockEntity door;
        if (client) {
            door = factory.apply(DOOR, game.level.getBlockState(DOOR));
            door.setLevel(new Level(true, game.level) {
            });
        } else {
            door = game.level.getBlockEntity(DOOR);
        }
        var controller = ((GeoAnimatable) door).getAnimatableInstanceCache().getManagerForId(0)
                .getAnimationControllers().get("transition_controller");
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            for (String sound : sounds) controller.soundKeyframe(sound);
        } finally {
            System.setOut(console);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int count(String out) {
        return out.isEmpty() ? 0 : out.split("\n").length;
    }

    @Test
    void irisAndArchPlayTheirOneSoundWhileMoving() {
        Game game = place("iris");
        assertEquals("", keyframes(game, IrisDoorBlockEntity::new, true, "iris1"));
        game.run("use 0 64 0");
        assertTrue(game.run("show 0 64 0").contains("animation=1"));
        String out = keyframes(game, IrisDoorBlockEntity::new, true, "iris1", "arch1");
        assertEquals("[local sound] g3project_doors_reborn:iris1 at 0.50 64.50 0.50 volume 1.0 pitch 1.0\n", out);
        // The server's own block entity never plays it.
        assertEquals("", keyframes(game, IrisDoorBlockEntity::new, false, "iris1"));

        game = place("arch_door");
        game.run("use 0 64 0");
        assertTrue(keyframes(game, ArchDoorBlockEntity::new, true, "arch1", "iris1")
                .matches("\\[local sound\\] g3project_doors_reborn:arch1 at [^\n]*\n"));
    }

    @Test
    void securityDoor2AndBigOMapKeyframeNames() {
        Game game = place("security_door2");
        game.run("use 0 64 0");
        String out = keyframes(game, SecurityDoor2BlockEntity::new, true, "open", "close", "sc2", "lock", "other");
        assertEquals(4, count(out), out);
        assertTrue(out.contains("security_door2_open") && out.contains("security_door2_close"), out);
        assertEquals(2, out.split("security_door2_lock", -1).length - 1, out);

        game = place("bigo");
        game.run("power 0 64 1 15");
        out = keyframes(game, BigODoorBlockEntity::new, true, "open", "lock", "rotation", "stop", "end", "iris1");
        assertEquals(5, count(out), out);
        assertTrue(out.contains("bigo_rotation") && out.contains("volume 2.8125"), out);
        // Once the door has settled, keyframes stay silent.
        game.run("tick 300");
        assertTrue(game.run("show 0 64 0").contains("animation=2"));
        assertEquals("", keyframes(game, BigODoorBlockEntity::new, true, "open"));
    }
}
