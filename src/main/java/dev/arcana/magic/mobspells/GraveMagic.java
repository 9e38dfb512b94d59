/*
 * Runs two mob spells: an immediate Anvil drop and a staged Death Ash column. Anvil is a check
 * followed by a hit: anvilTarget rejects targets with no room above them, and anvil deals the
 * damage. Death Ash goes through ashBegin, which records a column in the shared ASHES map and
 * starts its charge visuals, then ashRelease, which marks it active. After that, the server tick
 * exposes enemies every 20 ticks until the column expires or its caster is lost. ashCancel ends a
 * column early, and stopping the server clears every column.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.pressure.AnvilSpellProjectile;
import dev.arcana.magic.radiation.RadiationBalance;
import dev.arcana.magic.radiation.RadiationEffects;
import dev.arcana.magic.radiation.RadiationVisuals;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Mob <b>Grave Magic</b>.
 *
 * <ul>
 *   <li><b>Anvil</b> — drops an anvil onto the target from above.</li>
 *   <li><b>Death Ash</b> — a column over a sky-lit area that periodically exposes enemies
 *       standing inside it under the open sky.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "arcana")
public final class GraveMagic {
    public static final float ANVIL_DAMAGE = 8.0f;
    public static final double ASH_RADIUS = 6.0;
    /** How long the column stays active once released. */
    public static final int ASH_TICKS = 160;
    /**
     * Amount handed to RadiationEffects.expose for each target on each pulse.
     */
    public static final int ASH_EXPOSURE = 100;

    /**
     * Pending and active columns keyed by cast id, kept in insertion order; ashBegin refuses new
     * entries once 64 are held.
     */
    private static final Map<UUID, Ash> ASHES = new LinkedHashMap<>();

    private static final class Ash {
        final UUID id;
        final Mob owner;
        final ServerLevel level;
        final Vec3 center;
        final long born;
        /**
         * Stays -1 while charging; ashRelease sets it to the release game time, which starts the
         * ASH_TICKS lifetime and the 20-tick pulse schedule.
         */
        long active = -1;
        /**
         * Advanced once per pulse so that the starting point of the exposure loop rotates.
         */
        int cursor;
        Ash(UUID id, Mob owner, Vec3 center) {
            this.id = id;
            this.owner = owner;
            this.center = center;
            this.level = (ServerLevel) owner.level();
            this.born = level.getGameTime();
        }
    }

    private GraveMagic() {}

    // ---------------- Anvil ----------------

    /**
     * The target is valid only if there is room above it for the anvil to fall from.
     */
    static LivingEntity anvilTarget(Mob caster, LivingEntity target) {
        // Used only as a room check: the returned origin is discarded, and the exception is what
        // marks a target as unusable.
        try {
            AnvilSpellProjectile.origin(caster, target);
            return target;
        } catch (IllegalStateException noRoom) {
            return null;
        }
    }

    static void anvil(Mob caster, LivingEntity target) {
        if (MobSpellcasting.enemy(caster, target)) AnvilSpellProjectile.dropMob(caster, target, ANVIL_DAMAGE);
    }

    // ---------------- Death Ash ----------------

    /** Under the open sky only. */
    static LivingEntity ashTarget(Mob caster, LivingEntity target) {
        return caster.level().canSeeSky(target.blockPosition()) ? target : null;
    }

    static void ashBegin(Mob caster, UUID id, LivingEntity target, int delay) {
        // Beyond 64 columns, or outside a server level, the cast is dropped silently, so later
        // ashRelease or ashCancel calls for this id find nothing.
        if (ASHES.size() >= 64 || !(caster.level() instanceof ServerLevel level)) return;
        Ash ash = new Ash(id, caster, target.position());
        ASHES.put(id, ash);
        // The delay is clamped to at least one tick, so a zero or negative delay still gives the
        // charge visual a positive length.
        RadiationVisuals.charge(level, id, caster.getUUID(), "arcana:death_ash",
                ash.center, ASH_RADIUS, Math.max(1, delay));
    }

    static void ashRelease(UUID id) {
        Ash ash = ASHES.get(id);
        // Release happens once: an unknown id, or a column that is already active, is ignored, so
        // repeat calls never restart the timer.
        if (ash == null || ash.active >= 0) return;
        ash.active = ash.level.getGameTime();
        RadiationVisuals.active(ash.level, id, ash.owner.getUUID(), "arcana:death_ash",
                ash.center, ASH_RADIUS, ASH_TICKS);
    }

    static void ashCancel(UUID id) {
        Ash ash = ASHES.remove(id);
        if (ash != null) RadiationVisuals.end(ash.level, id);
    }

    private static void pulse(Ash ash) {
        Vec3 c = ash.center;
        // The box spans the full build height, so anything anywhere in the column is found;
        // RadiationBalance.inside then trims the square footprint.
        AABB box = new AABB(c.x - ASH_RADIUS, ash.level.getMinBuildHeight(), c.z - ASH_RADIUS,
                c.x + ASH_RADIUS, ash.level.getMaxBuildHeight(), c.z + ASH_RADIUS);
        List<LivingEntity> targets = ash.level.getEntitiesOfClass(LivingEntity.class, box,
                t -> FireWorld.loaded(ash.level, t.blockPosition())
                        && RadiationBalance.inside(t.getX() - c.x, t.getZ() - c.z, ASH_RADIUS)
                        && ash.level.canSeeSky(t.blockPosition())
                        && MobSpellcasting.enemy(ash.owner, t));
        // At most 64 targets are exposed per pulse, starting at the rotating cursor; with 70
        // targets and cursor 3 the indices are 3 through 66, and the next pulse starts at 4.
        for (int i = 0; i < Math.min(64, targets.size()); i++) {
            RadiationEffects.expose(ash.owner, targets.get(Math.floorMod(ash.cursor + i, targets.size())),
                    "arcana:death_ash", 0, ASH_EXPOSURE);
        }
        ash.cursor++;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (ASHES.isEmpty()) return;
        Guard.run("Mob spells", () -> {
            // Iterates a copy so that expired columns can be removed from ASHES inside the loop.
            for (Ash ash : List.copyOf(ASHES.values())) {
                long now = ash.level.getGameTime();
                boolean alive = ash.owner.isAlive() && !ash.owner.isRemoved() && ash.owner.level() == ash.level;
                // A column never released is dropped once it is more than 120 ticks old; a
                // released one is dropped once 160 ticks have passed since release.
                if (!alive || (ash.active < 0 ? now - ash.born > 120
                        : now - ash.active >= ASH_TICKS)) {
                    ASHES.remove(ash.id);
                    RadiationVisuals.end(ash.level, ash.id);
                    continue;
                }
                // Pulses fire when the time since release is a multiple of 20, which allows at
                // most eight (0 through 140), because at 160 the removal check above runs first.
                if (ash.active >= 0 && (now - ash.active) % 20 == 0) pulse(ash);
            }
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { ASHES.clear(); }

    /**
     * Snapshot for debugging: one entry per column with its caster's UUID and whether it has been
     * released.
     */
    public static Map<String, Object> debug() {
        return Map.of("ashes", ASHES.values().stream()
                .map(a -> Map.of("caster", a.owner.getUUID().toString(), "active", a.active >= 0))
                .toList());
    }
}
