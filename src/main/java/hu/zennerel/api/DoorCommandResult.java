package hu.zennerel.api;

/**
 * Outcome of a request that drives a door.
 * */
public enum DoorCommandResult {
    /** The door at rest started moving toward, or is already at, the requested state. */
    ACCEPTED,
    /** The moving door now holds the requested state as its target. */
    QUEUED,
    /** The door already rests in the requested state; nothing was changed. */
    ALREADY_IN_STATE,
    /** The door, or one of its members, is moving or locked against interaction. */
    BUSY,
    /** The space the door needs to move through is blocked. */
    OBSTRUCTED,
    /** A Door Controller link forbids the request. */
    CONTROLLER_LOCKED,
    /** The door did not take the request. */
    REJECTED,
    /** The door's structure or state is broken. */
    INVALID_STATE,
    /** The position holds no door of this mod that can be driven. */
    UNSUPPORTED,
    /** A chunk the door needs is not loaded. */
    UNLOADED,
    /** The request was made off the server thread. */
    WRONG_THREAD
}
