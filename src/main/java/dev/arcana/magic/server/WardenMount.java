package dev.arcana.magic.server;

import java.util.Optional;
import java.util.UUID;

/**
 * Ownership of a summoned Warden, used to decide who may ride it.
 */
public interface WardenMount {

    /** The owning player; empty if the Warden has no owner. */
    Optional<UUID> arcana$owner();

    /** Sets the owning player. */
    void arcana$owner(UUID owner);
}
