/*
 * Decides which door states shelter the column below from rain and snow, and feeds that decision
 * into the MOTION_BLOCKING heightmap. blocksRain and openHatchPassesRain classify a state by its
 * block class and its animation, wall and proxy properties. motionBlocking combines them with the
 * vanilla predicate: an open hatch overrides it and a closed door adds to it. refreshLoadedChunk
 * rescans an already built chunk heightmap so its columns agree with those rules.
 */
package hu.zennerel.util;

import hu.zennerel.block.HatchDoor1Block;
import hu.zennerel.block.HatchDoor2Block;
import hu.zennerel.block.HatchDoor2ProxyBlock;
import hu.zennerel.block.HatchDoor3Block;
import hu.zennerel.block.HatchDoor3ProxyBlock;
import hu.zennerel.block.HatchDoor4Block;
import hu.zennerel.block.RampBlock;
import hu.zennerel.block.RampProxyBlock;
import hu.zennerel.block.SecurityDoor3Block;
import hu.zennerel.block.SecurityDoor3ProxyBlock;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/** Rain/snow shelter used by multiblock doors and the vanilla heightmaps. */
public final class DoorPrecipitation {
    private DoorPrecipitation() {}

    /**
     * True when the door state is closed and lying flat, so it keeps rain and
     * snow out of the column below it.
     */
    public static boolean blocksRain(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof RampBlock || block instanceof RampProxyBlock) {
            return blocksRampRain(state);
        }
        if (block instanceof SecurityDoor3Block) {
            // A security door only shelters when its mount direction lies on a horizontal axis and
            // it is at animation step 0.
            return SecurityDoor3Block.getMountDirection(state).getAxis().isHorizontal()
                    && state.getValue(SecurityDoor3Block.ANIMATION) == 0;
        }
        if (block instanceof SecurityDoor3ProxyBlock) {
            // Proxy parts report a stored flag rather than a mount direction or animation step.
            return state.getValue(SecurityDoor3ProxyBlock.RAIN_BLOCKING);
        }
        if (block instanceof HatchDoor1Block) {
            return closedHorizontal(state, HatchDoor1Block.WALL, HatchDoor1Block.ANIMATION);
        }
        if (block instanceof HatchDoor2Block || block instanceof HatchDoor2ProxyBlock) {
            // Raised parts of these hatches never shelter, even when the hatch is closed and flat.
            return closedHorizontal(state, HatchDoor2Block.WALL, HatchDoor2Block.ANIMATION)
                    && !HatchDoor2ProxyBlock.isRaisedPart(state);
        }
        if (block instanceof HatchDoor3Block || block instanceof HatchDoor3ProxyBlock) {
            return closedHorizontal(state, HatchDoor3Block.WALL, HatchDoor3Block.ANIMATION)
                    && !HatchDoor3ProxyBlock.isRaisedPart(state);
        }
        if (block instanceof HatchDoor4Block) {
            return closedHorizontal(state, HatchDoor4Block.WALL, HatchDoor4Block.ANIMATION);
        }
        return false;
    }

    private static boolean closedHorizontal(
            BlockState state,
            BooleanProperty wall,
            IntegerProperty animation
    ) {
        // Closed here means not wall-mounted and at animation step 0.
        return !state.getValue(wall) && state.getValue(animation) == 0;
    }

    /** Ramps block rain while at rest; ramp proxies follow their light-blocking flag. */
    public static boolean blocksRampRain(BlockState state) {
        if (state.getBlock() instanceof RampBlock) {
            return state.getValue(RampBlock.ANIMATION) == 0;
        }
        return state.getBlock() instanceof RampProxyBlock
                && state.getValue(RampProxyBlock.LIGHT_BLOCKING);
    }

    private static boolean openHatchPassesRain(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof HatchDoor2Block || block instanceof HatchDoor2ProxyBlock) {
            // Only a flat hatch at animation step 2 with no fluid in its block lets rain through;
            // a waterlogged one gets no such exception.
            return !state.getValue(HatchDoor2Block.WALL)
                    && state.getValue(HatchDoor2Block.ANIMATION) == 2
                    && state.getFluidState().isEmpty();
        }
        return (block instanceof HatchDoor3Block || block instanceof HatchDoor3ProxyBlock)
                && !state.getValue(HatchDoor3Block.WALL)
                && state.getValue(HatchDoor3Block.ANIMATION) == 2
                && state.getFluidState().isEmpty();
    }

    /**
     * Wraps the vanilla motion-blocking test: fully open flat hatches let rain
     * through, closed doors block it.
     */
    public static Predicate<BlockState> motionBlocking(Predicate<BlockState> vanilla) {
        // The open-hatch check comes first, so it wins even when the vanilla predicate would count
        // the state as blocking.
        return state -> !openHatchPassesRain(state)
                && (blocksRain(state) || vanilla.test(state));
    }

    /**
     * Updates the chunk's primed MOTION_BLOCKING heightmap for the door blocks
     * it contains.
     */
    public static void refreshLoadedChunk(LevelChunk chunk) {
        Heightmap.Types type = Heightmap.Types.MOTION_BLOCKING;
        // Only a primed heightmap is corrected here; otherwise the chunk is left untouched.
        if (!chunk.hasPrimedHeightmap(type)) return;

        Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
        boolean changed = false;
        LevelChunkSection[] sections = chunk.getSections();
        // Sections are visited from the top down, so higher door blocks settle a column before
        // lower ones are looked at.
        for (int sectionIndex = sections.length - 1; sectionIndex >= 0; sectionIndex--) {
            LevelChunkSection section = sections[sectionIndex];
            // Skip sections that hold no relevant door states.
            if (!section.maybeHas(state -> blocksRain(state) || openHatchPassesRain(state))) {
                continue;
            }

            // For example, with a minimum build height of -64, section 5 starts at y 16 and its
            // local y 15 is y 31.
            int sectionBase = chunk.getMinBuildHeight() + sectionIndex * 16;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Read again for each section, so a change made while scanning a higher
                    // section is seen here.
                    int currentTop = heightmap.getHighestTaken(x, z);
                    // Scan down to the current top; only the first matching state matters.
                    for (int localY = 15; localY >= 0; localY--) {
                        int y = sectionBase + localY;
                        // Below the current top no state can raise the column, so the scan ends.
                        if (y < currentTop) break;
                        BlockState state = section.getBlockState(x, localY, z);
                        if (blocksRain(state)
                                || (y == currentTop && openHatchPassesRain(state))) {
                            changed |= heightmap.update(x, y, z, state);
                            break;
                        }
                    }
                }
            }
        }
        // Only the server marks the chunk for saving; the client's copy is just corrected in
        // place.
        if (changed && !chunk.getLevel().isClientSide()) {
            chunk.setUnsaved(true);
        }
    }
}
