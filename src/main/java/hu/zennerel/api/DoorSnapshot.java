package hu.zennerel.api;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Snapshot of the state of a door.
 *
 * @param doorType Type of the door
 * @param mainPos Main position of the door
 * @param phase Current {@link DoorPhase}
 * @param targetOpen If the door has a target state <code>true</code> if the target state is <code>open</code>, otherwise <code>false</code>.
 *                   The Optional is empty if it has no queued target state.
 * @param restrictions Set of {@link DoorRestriction} attached to the door.
 * @param group An optional {@link DoorGroup} that can contain the members of the door.
 *
 * @param supportsQueuedTarget Indicates whether queued targets are supported by the door.
 * */
public record DoorSnapshot(
        ResourceLocation doorType,
        BlockPos mainPos,
        DoorPhase phase,
        Optional<Boolean> targetOpen,
        Set<DoorRestriction> restrictions,
        Optional<DoorGroup> group,
        boolean supportsQueuedTarget) {
    /**
     * doorType, phase, targetOpen and group are rejected if null. A null mainPos fails when
     * immutable() is called.
     */
    public DoorSnapshot {
        Objects.requireNonNull(doorType);
        mainPos = mainPos.immutable();
        Objects.requireNonNull(phase);
        // When nothing is queued, this must be Optional.empty(), never null.
        Objects.requireNonNull(targetOpen);
        // The restrictions are copied into an unmodifiable set. The copy throws on a null set or a
        // null element.
        restrictions = Set.copyOf(restrictions);
        Objects.requireNonNull(group);
    }

    /**
     * These compare the exact phase only, so a snapshot can be neither open nor closed.
     */
    public boolean isOpen() { return phase == DoorPhase.OPEN; }
    public boolean isClosed() { return phase == DoorPhase.CLOSED; }
    public boolean isMoving() { return phase.isMoving(); }
}
