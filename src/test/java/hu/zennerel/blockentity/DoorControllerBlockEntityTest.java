package hu.zennerel.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

class DoorControllerBlockEntityTest {
    private static final BlockPos CONTROLLER = new BlockPos(3, 64, 0);
    private static final BlockPos DOOR = new BlockPos(0, 64, 0);

    @Test
    void linkAndPowerSurviveSaveAndLoad() {
        Game game = Game.boot();
        game.run("set 3 64 0 g3project_doors_reborn:door_controller");
        DoorControllerBlockEntity controller = (DoorControllerBlockEntity) game.level.getBlockEntity(CONTROLLER);
        controller.setLinkedDoorPos(DOOR);
        controller.setWasPowered(true);

        game.level.reloadBlockEntities();

        DoorControllerBlockEntity reloaded = (DoorControllerBlockEntity) game.level.getBlockEntity(CONTROLLER);
        assertEquals(DOOR, reloaded.getLinkedDoorPos());
        assertTrue(reloaded.wasPowered());
    }

    @Test
    void clearedLinkStaysClearedAfterLoad() {
        Game game = Game.boot();
        game.run("set 3 64 0 g3project_doors_reborn:door_controller");
        DoorControllerBlockEntity controller = (DoorControllerBlockEntity) game.level.getBlockEntity(CONTROLLER);
        controller.setLinkedDoorPos(DOOR);
        controller.clearLinkedDoor();

        game.level.reloadBlockEntities();

        assertNull(((DoorControllerBlockEntity) game.level.getBlockEntity(CONTROLLER)).getLinkedDoorPos());
    }
}
