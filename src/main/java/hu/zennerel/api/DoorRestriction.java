package hu.zennerel.api;

/**
 * Restriction attached to a door that limits how it can be driven.
 * */
public enum DoorRestriction {
    /** At least one member of the door is linked to a Door Controller. */
    CONTROLLER_LINKED,
    /** At least one member of the door is locked against interaction, e.g. while it animates. */
    INTERACTION_LOCKED
}
