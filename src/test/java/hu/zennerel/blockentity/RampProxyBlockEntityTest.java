package hu.zennerel.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

class RampProxyBlockEntityTest {
    @Test
    void controllerSurvivesSaveAndLoad() {
        Game game = Game.boot();
        BlockPos proxyPos = new BlockPos(0, 65, 0);
        BlockPos main = new BlockPos(0, 64, 0);
        game.run("set 0 65 0 g3project_doors_reborn:ramp_proxy");
        ((RampProxyBlockEntity) game.level.getBlockEntity(proxyPos)).configure(main);

        game.level.reloadBlockEntities();

        assertEquals(main, ((RampProxyBlockEntity) game.level.getBlockEntity(proxyPos)).controller());
    }
}
