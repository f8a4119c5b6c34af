package hu.zennerel.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;

import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * Every block item places its block (door controller + proxies), and breaking that block gives
 * back exactly one of the item. The plain DOOR_BASE_BLOCK and HARDENED_BASE_BLOCK are in the
 * same loop.
 */
class ModBlocksJobsTest {
    @Test
    void everyBlockItemPlacesItsBlockAndBreaksIntoOneOfItself() {
        Game game = Game.boot();
        List<String> failures = new ArrayList<>();
        int x = 0;
        for (var holder : ModBlocks.ITEMS.getEntries()) {
            if (!(holder.get() instanceof BlockItem item)) continue;
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            x += 40;
            game.run("stand " + x + " 64 4 north");
            game.run("hold " + id);
            String place = game.run("place " + x + " 63 0");
            BlockPos pos = new BlockPos(x, 64, 0);
            if (!place.contains("place: CONSUME") || !game.level.getBlockState(pos).is(item.getBlock())) {
                failures.add(id + " place: " + place);
                continue;
            }
            String broken = game.run("break " + x + " 64 0");
            int drops = broken.split("\\[drop\\] 1 " + id + " ", -1).length - 1;
            if (drops != 1 || !game.level.getBlockState(pos).isAir()) failures.add(id + " break: " + broken);
        }
        assertEquals(List.of(), failures);
        // 22 doors, the ramp, 4 hatches, the MTD, the controller, 9 plain doors and 2 base blocks.
        assertTrue(x / 40 >= 40, "block items tried: " + x / 40);
    }
}
