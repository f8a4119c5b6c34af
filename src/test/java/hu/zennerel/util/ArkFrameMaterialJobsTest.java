/*
 * Places an Ark or BigO door and uses held items on it through Game commands to check frame
 * retexturing. A full block sets the FrameMaterial id saved by the ArkDoorBlockEntity at the base,
 * a block that is not full is refused, and a sneaking empty hand resets the id to an empty string.
 * Another test checks that inner door cells take no texture, and the last checks that a BigO frame
 * renders from the block atlas once a material is set.
 */
package hu.zennerel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.zennerel.blockentity.ArkDoorBlockEntity;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import standin.Game;

/** A full block right-clicked on an Ark or BigO frame retextures it; sneak + empty hand restores it. */
class ArkFrameMaterialJobsTest {
    /**
     * Base position that both door placements land on, and where the material is stored.
     */
    private static final BlockPos ARK = new BlockPos(0, 64, 0);

    /**
     * Reads the value from the saved NBT rather than a getter, so the tests see what gets
     * persisted.
     */
    private static String material(Game game) {
        return ((ArkDoorBlockEntity) game.level.getBlockEntity(ARK)).saveWithoutMetadata(game.level.registryAccess())
                .getString("FrameMaterial");
    }

    @Test
    void arkFrameTakesFullBlocksOnlyAndResets() {
        Game game = Game.boot();
        game.run("stand 0 64 12 north");
        game.run("hold g3project_doors_reborn:ark");
        game.run("place 0 63 0");

        game.run("hold g3project_doors_reborn:door_base_block");
        assertTrue(game.run("use 0 64 0").contains("Ark frame texture updated."));
        assertEquals("g3project_doors_reborn:door_base_block", material(game));

        game.run("hold g3project_doors_reborn:iron_trapdoor_1");
        // An iron trapdoor is not a full block, so it is refused and the earlier material stays.
        assertTrue(game.run("use 0 64 0").contains("Use a full block to change the frame texture."));
        assertEquals("g3project_doors_reborn:door_base_block", material(game));

        game.run("hold air");
        game.run("stand 0 64 12 north sneak");
        // Sneaking with an empty hand resets the material.
        assertTrue(game.run("use 0 64 0").contains("Ark frame texture restored."));
        assertEquals("", material(game));
    }

    @Test
    void innerCellsAreNotFrame() {
        Game game = Game.boot();
        game.run("stand 0 64 12 north");
        game.run("hold g3project_doors_reborn:ark");
        game.run("place 0 63 0");
        game.run("hold g3project_doors_reborn:door_base_block");
        BlockPos inner = null;
        // Searches a box around the base for a cell that has a block entity and belongs to this
        // Ark, but is not a frame proxy and is not the base.
        for (BlockPos pos : BlockPos.betweenClosed(ARK.offset(-6, 0, -3), ARK.offset(6, 11, 3))) {
            if (!pos.equals(ARK) && game.level.getBlockEntity(pos) != null && !ArkDoorManager.isFrameProxy(game.level, pos)
                    && ArkDoorManager.findController(game.level, pos) != null) {
                inner = pos.immutable();
                break;
            }
        }
        String out = game.run("use " + inner.getX() + " " + inner.getY() + " " + inner.getZ());
        // Using a block on an inner cell neither sends a frame message nor sets a material.
        assertFalse(out.contains("frame texture"), out);
        assertEquals("", material(game));
    }

    @Test
    void bigOFrameIsRedrawnFromTheBlockAtlas() {
        Game game = Game.boot();
        game.run("stand 0 64 12 north");
        game.run("hold g3project_doors_reborn:bigo");
        game.run("place 0 63 0");
        // Before any material is set, the BigO renders without the block atlas.
        assertFalse(game.run("render 0 64 0").contains("textures/atlas/blocks.png"));
        game.run("hold g3project_doors_reborn:door_base_block");
        assertTrue(game.run("use 0 64 0").contains("BigO frame texture updated."));
        assertTrue(game.run("render 0 64 0").contains("entity_translucent(minecraft:textures/atlas/blocks.png)"));
    }
}
