package hu.zennerel.api;

import java.util.Objects;
import java.util.Optional;

/**
 * Result of a door lookup.
 *
 * @param status {@link DoorLookupStatus} of the lookup.
 * @param snapshot {@link DoorSnapshot} of the door. Present only if the status is {@link DoorLookupStatus#FOUND}.
 * */
public record DoorLookup(
        DoorLookupStatus status,
        Optional<DoorSnapshot> snapshot) {
    /**
     * status and snapshot are rejected if null. A failed lookup carries Optional.empty(), never null.
     */
    public DoorLookup {
        Objects.requireNonNull(status);
        Objects.requireNonNull(snapshot);
    }
}
