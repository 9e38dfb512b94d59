/*
 * Runs an illager's three spells. Arc Bolt is resolved at once: ray traces to the first block,
 * picks the nearest hostile entity before it, and may then clash, be absorbed, or be deflected
 * into a further recursive ray. After that, ray damages and ignites the target or sets the struck
 * block alight, and sends a ray packet. Black Lightning storms and Wind Slash volleys are queued
 * in two shared lists, and the server tick advances them. Storms strike once after 10 ticks, and
 * volleys throw one slash every SLASH_GAP ticks. Both lists are cleared when the server stops.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.airslash.AirSlash;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.cosmic.CosmicBalance;
import dev.arcana.magic.cosmic.CosmicSpells;
import dev.arcana.magic.cosmic.CosmicVisuals;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.network.AbilityPackets;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The illager caster's spells.
 *
 * <ul>
 *   <li><b>Arc Bolt</b> — a hitscan ray that can be clashed, absorbed and deflected.</li>
 *   <li><b>Black Lightning Cloud</b> — a storm mark that strikes once after a short charge.</li>
 *   <li><b>Wind Slashes</b> — a short volley of air slashes at the target.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "arcana")
public final class IllagerMagic {
    public static final float BOLT_DAMAGE = 6.0f;
    public static final float SLASH_DAMAGE = 3.0f;
    private static final int SLASHES = 3;
    /**
     * Together with SLASHES, a volley throws at 0, 5 and 10 ticks after it is queued.
     */
    private static final int SLASH_GAP = 5;
    public static final float STORM_DAMAGE = 14.0f;
    public static final double BOLT_RANGE = 22.0;
    public static final double STORM_RADIUS = 3.5;
    /**
     * Caps how many times a bolt can be turned by deflecting auras, which bounds the recursion in
     * ray.
     */
    private static final int MAX_REFLECTIONS = 3;

    /**
     * Active storms, capped at 64 by blackLightning; the tick removes them once they have run
     * their course.
     */
    private static final List<Storm> STORMS = new ArrayList<>();
    /**
     * Queued volleys, capped at 128 by airSlashes.
     */
    private static final List<Volley> VOLLEYS = new ArrayList<>();

    private static final class Storm {
        final UUID id = UUID.randomUUID();
        final Mob mob;
        final ServerLevel level;
        final Vec3 at;
        final long born;
        /**
         * Set once the storm has hit; the storm is then kept only until its duration ends.
         */
        boolean struck;
        Storm(Mob mob, Vec3 at) { this.mob = mob; this.at = at; this.level = (ServerLevel) mob.level(); this.born = level.getGameTime(); }
    }

    private static final class Volley {
        final Mob mob;
        final LivingEntity target;
        final java.util.UUID id;
        final long born;
        /**
         * Slashes thrown so far; this count drives both the throw schedule and the per-slash
         * random bits.
         */
        int thrown;
        Volley(Mob mob, LivingEntity target, java.util.UUID id) {
            this.mob = mob; this.target = target; this.id = id;
            this.born = mob.level().getGameTime();
        }
    }

    private IllagerMagic() {}

    // ------------------------------------------------------------------ Arc Bolt

    /** Ready when holding a crossbow whose bolts are not yet enchanted. */
    static boolean boltsReady(Mob mob) { return mob.isHolding(Items.CROSSBOW) && MobArrows.charged(mob) == 0; }

    /**
     * Explosive and plain bolts pass different value pairs to MobArrows.charge, and the sound is
     * pitched lower for explosive ones.
     */
    static void enchantBolts(Mob mob, boolean explosive) {
        MobArrows.charge(mob, explosive ? 8 : 1, explosive ? 1 : 3);
        MagicSounds.at((ServerLevel) mob.level(), MobSpellAttacks.hand(mob),
                "arrow_enchant_on", 0.9f, explosive ? 0.8f : 1.0f);
    }

    /**
     * Players judge hostility by summon friendliness, and mobs use MobSpellcasting.enemy; any
     * other kind of entity finds nothing hostile.
     */
    private static boolean hostile(LivingEntity authority, LivingEntity entity) {
        return authority instanceof ServerPlayer player ? !SummonAction.friendly(player, entity)
                : authority instanceof Mob mob && MobSpellcasting.enemy(mob, entity);
    }

    static void arcBolt(Mob mob, Vec3 aim, java.util.UUID cast) {
        // Fired from the caster's hand towards the given aim point.
        Vec3 from = MobSpellAttacks.hand(mob);
        Vec3 direction = aim.subtract(from);
        // An aim point within 0.01 of the hand has no usable direction, so no bolt is fired.
        if (direction.lengthSqr() < 1e-4) return;
        ray((ServerLevel) mob.level(), mob, from, direction.normalize(),
                BOLT_RANGE, BOLT_DAMAGE, cast, 0, 0);
    }

    private static void ray(ServerLevel level, LivingEntity authority, Vec3 from, Vec3 direction,
                            double range, float damage, java.util.UUID cast, int index, int reflections) {
        Vec3 to = from.add(direction.scale(range));
        BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, authority));
        // The segment ends at the first colliding block, or at full range if nothing is in the
        // way.
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();

        LivingEntity hit = null;
        // Starting from the squared distance to the wall means only entities in front of that
        // block can become the hit.
        double nearest = from.distanceToSqr(end);
        // The search box is widened by one block, and each entity's box by 0.3, so near misses
        // still count; a bolt starting inside a box hits at distance zero.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, end).inflate(1.0),
                other -> other != authority && other.isAlive() && other.isPickable() && !other.isSpectator()
                        && hostile(authority, other))) {
            AABB box = e.getBoundingBox().inflate(0.3);
            Optional<Vec3> contact = box.contains(from) ? Optional.of(from) : box.clip(from, end);
            if (contact.isPresent() && from.distanceToSqr(contact.get()) < nearest) {
                nearest = from.distanceToSqr(contact.get());
                end = contact.get();
                hit = e;
            }
        }

        // Only the first leg can clash with other spells; a reflected bolt does not clash again.
        if (reflections == 0) {
            // On a clash the bolt is drawn only up to the clash point and has no other effect.
            Vec3 clashed = dev.arcana.magic.clash.SpellClash.beam(authority, "arcana:arc_bolt",
                    from, end, 0.35, damage);
            if (clashed != null) {
                visual(level, authority, cast, index, from, clashed, false);
                return;
            }
        }

        // Any entity or block contact makes the visual an impact and plays the hit sound.
        boolean struck = hit != null || block.getType() != HitResult.Type.MISS;
        // Only players can absorb or deflect, and only while the bolt has been turned fewer than
        // three times.
        if (hit instanceof ServerPlayer defender && reflections < MAX_REFLECTIONS) {
            if (dev.arcana.magic.absorbingaura.AbsorbingAura.absorbRay(defender, authority, direction, end, damage)) {
                visual(level, authority, cast, index, from, end, false);
                return;
            }
            Vec3 out = dev.arcana.magic.deflectingaura.DeflectingAura.deflectRay(defender, authority, direction, end, damage);
            // A missing or near-zero deflection vector counts as no deflection, and the bolt goes
            // on to hit the player normally.
            if (out != null && out.lengthSqr() > 1e-6) {
                visual(level, authority, cast, index, from, end, false);
                // The new leg belongs to the defender, starts 0.4 past the contact point, and
                // keeps its unused range plus four, with a floor of four; a 22-block bolt stopped
                // at 10 continues for 16. Its index goes up by one so each leg is drawn
                // separately.
                Vec3 turned = out.normalize();
                // The deflected bolt continues from the defender with the remaining range.
                ray(level, defender, end.add(turned.scale(0.4)), turned, Math.max(4.0, range - Math.sqrt(nearest) + 4.0),
                        damage, cast, index + 1, reflections + 1);
                return;
            }
        }
        // A sheltered target takes no damage, and because the block branch needs no entity hit, no
        // block is set alight either.
        if (hit != null && !ProtectionShields.shelters(hit, from, authority)) {
            // Fire is applied only when hurt reports that the damage went through.
            if (hit.hurt(authority.damageSources().indirectMagic(authority, authority), damage)) {
                // A hit sets the target on fire for three seconds.
                hit.igniteForSeconds(3.0f);
            }
        } else if (hit == null && block instanceof BlockHitResult face
                && face.getType() == HitResult.Type.BLOCK && authority instanceof Mob mob) {
            // Only a mob-cast leg sets blocks alight, so a bolt deflected with a player as its
            // authority never does.
            MobArrows.ignite(level, mob, face);
        }
        visual(level, authority, cast, index, from, end, struck);
        if (struck) MagicSounds.at(level, end, "bolt_hit", 0.75f, 1.0f);
    }

    private static void visual(ServerLevel level, LivingEntity authority, java.util.UUID cast, int index,
                               Vec3 from, Vec3 end, boolean impact) {
        // The ray packet is handed to FireNet.near with a 128-block radius around the bolt's
        // origin.
        Guard.run("Mob spells (effects)", () -> FireNet.near(level, from, 128.0, null, new AbilityPackets.Ray(
                authority.getUUID(), cast, index, from, end, impact, "spell_origin",
                "arcana:arc_bolt_ray", "arcana:arc_bolt_impact", "arcana:bolt_release")));
    }

    // ------------------------------------------------------------------ Black Lightning Cloud

    static void blackLightning(Mob mob, Vec3 at) {
        // Beyond 64 active storms the cast is dropped silently.
        if (STORMS.size() >= 64) return;
        Storm storm = new Storm(mob, at);
        STORMS.add(storm);
        CosmicSpells.cloudMob(mob, storm.id, at, 0);
        CosmicVisuals.sound(storm.level, at, "black_lightning_cloud", 1.4f, 0.95f);
    }

    // ------------------------------------------------------------------ Wind Slashes

    static void airSlashes(Mob mob, LivingEntity target, UUID cast) {
        // Beyond 128 queued volleys the cast is dropped silently.
        if (VOLLEYS.size() < 128) VOLLEYS.add(new Volley(mob, target, cast));
    }

    private static void slash(Volley volley) {
        Mob mob = volley.mob;
        Vec3 muzzle = MobSpellAttacks.hand(mob);
        Vec3 aim = volley.target.getBoundingBox().getCenter();
        Vec3 direction = aim.subtract(muzzle);
        if (direction.lengthSqr() < 1e-4) return;
        // Mixes the cast id with a rotation of 11 bits per throw, so each slash in a cast gets
        // fixed pseudo-random bits. Ten bits give a roll between 0 and 2π, and eight bits give a
        // sideways drift between -0.06 and 0.06.
        long bits = volley.id.getLeastSignificantBits() ^ Long.rotateLeft(volley.id.getMostSignificantBits(), volley.thrown * 11);
        float roll = (float) (((bits >>> 7) & 0x3ffL) / 1023.0 * Math.PI * 2.0);
        double drift = (((bits >>> 21) & 0xffL) / 255.0 - 0.5) * 0.12;
        // A direction straight up or down has no horizontal side vector, so the slash is launched
        // along the raw direction with no drift.
        Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() > 1e-6) direction = direction.normalize().add(side.normalize().scale(drift));
        AirSlash.launchMob(mob, muzzle, direction, SLASH_DAMAGE, roll);
    }

    // ------------------------------------------------------------------ ticks

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (STORMS.isEmpty() && VOLLEYS.isEmpty()) return;
        Guard.run("Mob spells", () -> {
            // Iterates a copy so that storms can be removed during the loop.
            for (Storm storm : List.copyOf(STORMS)) {
                long age = storm.level.getGameTime() - storm.born;
                boolean alive = storm.mob.isAlive() && !storm.mob.isRemoved() && storm.mob.level() == storm.level;
                // A caster lost before the strike cancels the storm.
                if (!alive && !storm.struck) { STORMS.remove(storm); CosmicVisuals.stop(storm.level, storm.id); continue; }
                // The strike happens once, at 10 ticks. After that the storm ends only when
                // CosmicBalance.stormDuration runs out, even if the caster dies.
                if (!storm.struck && age >= 10) {
                    storm.struck = true;
                    CosmicSpells.strikeMob(storm.mob, storm.at, STORM_RADIUS, STORM_DAMAGE);
                }
                if (age >= CosmicBalance.stormDuration(0)) { STORMS.remove(storm); CosmicVisuals.stop(storm.level, storm.id); }
            }

            for (Volley volley : List.copyOf(VOLLEYS)) {
                Mob mob = volley.mob;
                // A lost caster, a target that is no longer an enemy, or a broken line of sight
                // drops the rest of the volley.
                if (!mob.isAlive() || mob.isRemoved() || !MobSpellcasting.enemy(mob, volley.target) || !mob.hasLineOfSight(volley.target)) {
                    VOLLEYS.remove(volley); continue;
                }
                // The caster keeps facing the target on every tick, including the ticks spent
                // waiting between throws.
                mob.getLookControl().setLookAt(volley.target, 30.0f, 30.0f);
                // Throw n is due at n times SLASH_GAP ticks after the volley was queued; since at
                // most one slash is thrown per tick, a late volley never fires a burst.
                if (mob.level().getGameTime() - volley.born < volley.thrown * (long) SLASH_GAP) continue;
                slash(volley);
                // The volley is removed once its third slash is thrown.
                if (++volley.thrown >= SLASHES) VOLLEYS.remove(volley);
            }
        });
    }

    /**
     * Clears both queues so that no storm or volley outlives the server.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { STORMS.clear(); VOLLEYS.clear(); }

    /**
     * Debug view that reports only how many storms and volleys are queued.
     */
    public static Map<String, Object> debug() {
        return Map.of("storms", STORMS.size(), "volleys", VOLLEYS.size());
    }
}
