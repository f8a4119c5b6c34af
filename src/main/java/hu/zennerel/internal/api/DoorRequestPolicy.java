package hu.zennerel.internal.api;

import hu.zennerel.api.DoorCommandResult;
import hu.zennerel.api.DoorPhase;

import org.jetbrains.annotations.Nullable;

/**
 * Checks made on a single door before a request may change the world. The policy sees only the
 * main block's phase, lock and queue; partner doors are checked by the caller.
 */
final class DoorRequestPolicy {
    private DoorRequestPolicy() {
    }

    /**
     * Returns the result that ends the request early, or null when the request may go on to the
     * door's own trigger. A moving door that supports a queued target returns null, so the trigger
     * retargets it and the caller reports QUEUED.
     *
     * @param phase Current phase of the main block.
     * @param open The requested end state.
     * @param controllerLocked A controller link forbids the request.
     * @param interactionLocked The main block is locked against interaction.
     * @param supportsQueuedTarget The door can take a new target while it moves.
     * @param queuedTarget The target the door already holds, or null when none is queued.
     */
    static @Nullable DoorCommandResult preflight(DoorPhase phase, boolean open, boolean controllerLocked,
                                                 boolean interactionLocked, boolean supportsQueuedTarget,
                                                 @Nullable Boolean queuedTarget) {
        if (controllerLocked) return DoorCommandResult.CONTROLLER_LOCKED;
        if (interactionLocked) return DoorCommandResult.BUSY;
        if (phase.isMoving()) {
            // Only doors with a queued target can be retargeted mid-motion.
            return supportsQueuedTarget ? null : DoorCommandResult.BUSY;
        }
        // At rest in the requested end state counts as done unless a different target is still
        // queued, e.g. an open door with a pending close asked to stay open.
        if (phase == (open ? DoorPhase.OPEN : DoorPhase.CLOSED)
                && (queuedTarget == null || queuedTarget == open)) {
            return DoorCommandResult.ALREADY_IN_STATE;
        }
        return null;
    }
}
