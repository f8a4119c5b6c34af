package hu.zennerel.api;

/**
 * Outcome of a door lookup.
 * */
public enum DoorLookupStatus {
    /** A door was found; the lookup carries its {@link DoorSnapshot}. */
    FOUND,
    /** The position holds no door of this mod that can be read. */
    UNSUPPORTED,
    /** The door is there but its structure or state is broken. */
    INVALID_STATE,
    /** A position needed for the lookup lies in an unloaded chunk. */
    UNLOADED,
    /** The lookup was called off the server thread. */
    WRONG_THREAD
}
