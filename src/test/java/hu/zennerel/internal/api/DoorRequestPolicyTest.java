package hu.zennerel.internal.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hu.zennerel.api.DoorCommandResult;
import hu.zennerel.api.DoorPhase;

import org.junit.jupiter.api.Test;

class DoorRequestPolicyTest {
    @Test
    void lockedDoorIsBusy() {
        assertEquals(DoorCommandResult.BUSY,
                DoorRequestPolicy.preflight(DoorPhase.CLOSED, true, false, true, true, false));
    }

    @Test
    void controllerLockWinsOverEverythingElse() {
        assertEquals(DoorCommandResult.CONTROLLER_LOCKED,
                DoorRequestPolicy.preflight(DoorPhase.OPEN, true, true, true, false, null));
    }

    @Test
    void restingDoorAtTargetIsAlreadyInState() {
        assertEquals(DoorCommandResult.ALREADY_IN_STATE,
                DoorRequestPolicy.preflight(DoorPhase.OPEN, true, false, false, false, null));
        assertEquals(DoorCommandResult.ALREADY_IN_STATE,
                DoorRequestPolicy.preflight(DoorPhase.CLOSED, false, false, false, true, false));
    }

    @Test
    void restingDoorWithOtherQueuedTargetGoesOn() {
        // An open door with a pending close, asked to stay open, is handed to its trigger.
        assertNull(DoorRequestPolicy.preflight(DoorPhase.OPEN, true, false, false, false, false));
    }

    @Test
    void restingDoorAwayFromTargetGoesOn() {
        assertNull(DoorRequestPolicy.preflight(DoorPhase.CLOSED, true, false, false, false, null));
    }

    @Test
    void movingDoorWithoutQueueIsBusy() {
        assertEquals(DoorCommandResult.BUSY,
                DoorRequestPolicy.preflight(DoorPhase.OPENING, false, false, false, false, null));
    }

    @Test
    void movingDoorWithQueueIsRetargeted() {
        // Null lets the trigger retarget; the service then reports QUEUED.
        assertNull(DoorRequestPolicy.preflight(DoorPhase.CLOSING, true, false, false, true, false));
        assertNull(DoorRequestPolicy.preflight(DoorPhase.OPENING, true, false, false, true, true));
    }
}
