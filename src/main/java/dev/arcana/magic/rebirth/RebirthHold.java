package dev.arcana.magic.rebirth;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;

/**
 * Holds a mage in place at an anchor for a while: lends him flight, optionally makes him invulnerable, and keeps
 * putting him back at the anchor until the hold expires or is released.
 */
public final class RebirthHold {

    private record Grip(Vec3 anchor, long expires, boolean invulnerable, boolean wasInvulnerable) {

        Grip at(Vec3 anchor) {
            return new Grip(anchor, expires, invulnerable, wasInvulnerable);
        }
    }

    /** Ticks a hold lasts past the requested length. */
    private static final int GRACE = 40;

    /** Rotation stays relative in corrections, so the mage can still look around while held. */
    private static final Set<RelativeMovement> LOOK = Set.of(
            RelativeMovement.X_ROT, RelativeMovement.Y_ROT);

    /** Persistent-data key for the flight flags saved before flight was lent. */
    private static final String LENT = "arcana_rebirth_float";

    /**
     * Holds are keyed by UUID and kept only in memory, so they do not persist across restarts.
     * Lent flight flags persist in player data until landed() runs.
     */
    private static final Map<UUID, Grip> HOLDS = new ConcurrentHashMap<>();

    private RebirthHold() {}

    /**
     * Hold a mage at an anchor for at least {@code ticks}.
     *
     * @param invulnerable make him invulnerable too; his previous state is restored on release
     */
    public static void hold(ServerPlayer player, Vec3 anchor, int ticks, boolean invulnerable) {
        if (player == null || anchor == null || !finite(anchor)) {
            return;
        }
        // Re-holding only ever extends: the hold lasts until whichever end is later.
        var was = HOLDS.get(player.getUUID());
        // Long.MIN_VALUE makes the first hold take the new end. Ticks are held to 1..2400 and
        // extended by GRACE, so asking for 100 at game time 1000 expires at 1140.
        long expires = Math.max(
                was == null ? Long.MIN_VALUE : was.expires(),
                player.server.overworld().getGameTime() + Math.clamp(ticks, 1, 2400) + GRACE);
        // The original invulnerability is kept from the first hold, not read back from our own lend.
        boolean wasInvulnerable = was != null ? was.wasInvulnerable() : player.isInvulnerable();
        // Once any hold in the chain asks for invulnerability, the whole chain keeps it until
        // release.
        boolean owed = invulnerable || (was != null && was.invulnerable());
        HOLDS.put(player.getUUID(), new Grip(anchor, expires, owed, wasInvulnerable));
        // Invulnerability is only ever switched on here. A later hold that does not ask for it
        // leaves it unchanged.
        if (invulnerable) {
            player.setInvulnerable(true);
        }
        lend(player);
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.fallDistance = 0F;
        constrain(player);
    }

    /**
     * Move the anchor of an existing hold. Does nothing if the mage is not held.
     */
    public static void move(ServerPlayer player, Vec3 anchor) {
        if (player == null || anchor == null || !finite(anchor)) {
            return;
        }
        var was = HOLDS.get(player.getUUID());
        if (was != null) {
            // This keeps the expiry and invulnerability state and only replaces the anchor.
            HOLDS.put(player.getUUID(), was.at(anchor));
        }
    }

    public static boolean held(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        var grip = HOLDS.get(player.getUUID());
        if (grip == null) {
            return false;
        }
        // Expired holds are released lazily, when next checked.
        if (player.server.overworld().getGameTime() > grip.expires()) {
            release(player);
            return false;
        }
        return true;
    }

    /** Where he is held, or {@code null}. */
    public static Vec3 anchor(ServerPlayer player) {
        var grip = player == null ? null : HOLDS.get(player.getUUID());
        return grip == null ? null : grip.anchor();
    }

    /**
     * Let a mage go: give back his flight flags, stop his movement and fall, and restore his invulnerability.
     *
     * @return whether he was held
     */
    public static boolean release(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Flags are given back and motion is cleared even when no hold was recorded, so stale lent
        // flight is still undone.
        var grip = HOLDS.remove(player.getUUID());
        landed(player);
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        player.fallDistance = 0F;
        if (grip == null) {
            return false;
        }
        // Invulnerability is restored only if a hold lent it, so a state set elsewhere is not
        // overwritten otherwise.
        if (grip.invulnerable()) {
            player.setInvulnerable(grip.wasInvulnerable());
        }
        return true;
    }

    /**
     * Put a held mage back at his anchor and clear his movement, fall and input.
     */
    public static void constrain(ServerPlayer player) {
        var grip = player == null ? null : HOLDS.get(player.getUUID());
        if (grip == null || player.connection == null) {
            return;
        }
        // Position is absolute while rotation is relative, so only the mage's place is forced.
        player.connection.teleport(grip.anchor().x, grip.anchor().y, grip.anchor().z, player.getYRot(), player.getXRot(), LOOK);
        // Resend the abilities now and then while flying, so the client keeps the lent flight.
        if (player.tickCount % 10 == 0 && player.getAbilities().flying) {
            player.onUpdateAbilities();
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0F;
        player.setPlayerInput(0F, 0F, false, false);
    }

    /**
     * Lend flight, saving the previous flags the first time.
     */
    private static void lend(ServerPlayer player) {
        var tag = player.getPersistentData();
        // The flags are saved only once, so a second lend does not overwrite the originals with
        // the lent ones.
        if (!tag.contains(LENT)) {
            var was = new CompoundTag();
            was.putBoolean("flying", player.getAbilities().flying);
            was.putBoolean("mayfly", player.getAbilities().mayfly);
            tag.put(LENT, was);
        }
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
    }

    /**
     * Give back the flight flags saved by {@link #lend}, if any.
     */
    public static void landed(ServerPlayer player) {
        if (player == null) {
            return;
        }
        var tag = player.getPersistentData();
        if (!tag.contains(LENT)) {
            return;
        }
        var was = tag.getCompound(LENT);
        // The key is removed before the flags are restored, so a second call does nothing.
        tag.remove(LENT);
        // Creative and spectator players keep the flight their game mode gives them.
        player.getAbilities().flying = was.getBoolean("flying") || player.isSpectator();
        player.getAbilities().mayfly = was.getBoolean("mayfly") || player.isCreative() || player.isSpectator();
        player.onUpdateAbilities();
    }

    /** Drop every hold without touching the players. */
    public static void clear() {
        HOLDS.clear();
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
