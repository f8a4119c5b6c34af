package hu.zennerel.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * The client's ticker of a closing Security Door 3 lifts the local player out of
 * the rising panel, in step with the poses the server sends.
 */
class SecurityDoor3ClientJobsTest {
    private static final BlockPos DOOR = new BlockPos(0, 64, 0);

    @Test
    void closingPanelLiftsThePlayerOnTheClient() {
        Game game = Game.boot();
        game.run("stand 0 64 6 north");
        game.run("hold g3project_doors_reborn:securitydoor3");
        game.run("place 0 63 0");
        game.run("use 0 64 0");
        game.run("tick 60");
        BlockState open = game.level.getBlockState(DOOR);
        assertTrue(open.toString().contains("animation=2,") && open.toString().contains("pose=60"), open.toString());
        // The player walks into the open doorway.
        game.run("stand 0 64 0 north");

        Level client = new Level(true, game.level) {
        };
        SecurityDoor3BlockEntity door = new SecurityDoor3BlockEntity(DOOR, open);
        door.setLevel(client);
        @SuppressWarnings("unchecked")
        BlockEntityTicker<SecurityDoor3BlockEntity> ticker = (BlockEntityTicker<SecurityDoor3BlockEntity>)
                open.getTicker(client, ModBlockEntities.SECURITY_DOOR3.get());
        ticker.tick(client, DOOR, open, door);
        assertEquals(64.0, game.player.getY(), 1.0e-9);
        // Closing from pose 60 to 70 raises the panel (0.125 -> 1.27 blocks) through the player.
        BlockState closing = open.setValue(SecurityDoor3Block.ANIMATION, 3).setValue(SecurityDoor3Block.POSE, 70);
        ticker.tick(client, DOOR, closing, door);
        assertEquals(64.0 + 1.2708333, game.player.getY(), 1.0e-3);
    }
}
