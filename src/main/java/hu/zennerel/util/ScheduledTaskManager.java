/*
 * Runs delayed tasks per server level, counting down on each post-tick of that level after the
 * door auto-close pass. Tasks scheduled while the list is being walked wait in a side list and are
 * merged after the walk, which avoids changing the list under its iterator.
 */
package hu.zennerel.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ScheduledTaskManager {
    private static final List<ScheduledAction> ACTIONS = new ArrayList<>();
    private static final List<ScheduledAction> PENDING = new ArrayList<>();
    /**
     * Set only while ACTIONS is being iterated; schedule reads it to pick the list.
     */
    private static boolean ticking;

    public static void schedule(ServerLevel level, int delayTicks, Runnable action) {
        ScheduledAction scheduledAction = new ScheduledAction(level, delayTicks, action);
        if (ticking) {
            PENDING.add(scheduledAction);
        } else {
            ACTIONS.add(scheduledAction);
        }
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        DoorAutoClose.tick(level);

        ticking = true;
        try {
            Iterator<ScheduledAction> iterator = ACTIONS.iterator();
            while (iterator.hasNext()) {
                ScheduledAction action = iterator.next();
                if (action.level != level) continue;
                // Delays of 0 and 1 both run on the next tick of that level; a delay of 3 runs on
                // the third.
                action.remainingTicks--;
                if (action.remainingTicks <= 0) {
                    action.action.run();
                    iterator.remove();
                }
            }
        } finally {
            ticking = false;
        }

        if (!PENDING.isEmpty()) {
            // Merged tasks start counting down on the following tick.
            ACTIONS.addAll(PENDING);
            PENDING.clear();
        }
    }

    private static final class ScheduledAction {
        private final ServerLevel level;
        private int remainingTicks;
        private final Runnable action;

        private ScheduledAction(ServerLevel level, int remainingTicks, Runnable action) {
            this.level = level;
            this.remainingTicks = remainingTicks;
            this.action = action;
        }
    }
}
