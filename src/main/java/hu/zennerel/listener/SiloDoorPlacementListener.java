/*
 * Stops entities from placing blocks on the server at a position that the silo door manager
 * reports as part of an open door's space.
 */
package hu.zennerel.listener;

import hu.zennerel.util.SiloDoorManager;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Prevents entities from placing blocks into an open silo door area.
 */
public class SiloDoorPlacementListener {
    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        Level level = (Level) event.getLevel();
        if (level.isClientSide()) return;

        if (SiloDoorManager.blocksPlacementInOpenSpace(level, event.getPos())) {
            // Cancelling drops the placement entirely; client-side events pass through unchanged.
            event.setCanceled(true);
        }
    }
}
