package hu.zennerel.api;

/**
 * Phase of a door's motion.
 *
 * <p>CLOSED and OPEN are the two resting phases; OPENING and CLOSING are the moving phases
 * between them.</p>
 * */
public enum DoorPhase {
    CLOSED,
    OPENING,
    OPEN,
    CLOSING;

    /**
     * Returns whether the door is between its two resting phases.
     *
     * @return <code>true</code> for OPENING and CLOSING, otherwise <code>false</code>.
     * */
    public boolean isMoving() {
        return this == OPENING || this == CLOSING;
    }
}
