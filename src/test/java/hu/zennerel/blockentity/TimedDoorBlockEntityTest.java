package hu.zennerel.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.util.DoorAutoClose;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

class TimedDoorBlockEntityTest {
    @Test
    void autoCloseSettingsSurviveSaveAndLoad() {
        Game game = Game.boot();
        BlockPos pos = new BlockPos(0, 64, 0);
        game.run("set 0 64 0 g3project_doors_reborn:plasma_door");
        TimedDoorBlockEntity door = (TimedDoorBlockEntity) game.level.getBlockEntity(pos);
        DoorAutoClose.configure(game.level, door, true, 42);
        long revision = door.autoClose().revision();

        game.level.reloadBlockEntities();

        TimedDoorBlockEntity reloaded = (TimedDoorBlockEntity) game.level.getBlockEntity(pos);
        assertNotSame(door, reloaded);
        assertTrue(reloaded.autoClose().enabled());
        assertEquals(42, reloaded.autoClose().seconds());
        assertEquals(revision, reloaded.autoClose().revision());
        assertTrue(DoorAutoClose.enabled(game.level, pos));
    }
}
