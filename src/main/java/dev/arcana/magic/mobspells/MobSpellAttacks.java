/*
 * Runs the lasting parts of spells cast by mobs, on the server. `release` starts each cast: it
 * registers ground radiation fields and lance volleys, or hands the cast straight to another
 * system. The server-tick handler then pulses fields, fires volleys lance by lance, and moves
 * every lance one step per tick. The three static collections are shared by the tick handler, the
 * clash adapter and the debug view, and are cleared when the server stops. `SpellClash` reaches
 * live lances through `clashTravelers` and can freeze, release, re-aim or destroy them between
 * ticks.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.beginner.WebSnare;
import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.mending.MendingVisuals;
import dev.arcana.magic.radiation.RadiationEffects;
import dev.arcana.magic.radiation.RadiationVisuals;
import dev.arcana.magic.saint.SaintBalance;
import dev.arcana.magic.saint.SaintVisuals;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server lifetime for persistent effects cast by mobs instead of players. */
@EventBusSubscriber(modid = "arcana")
public final class MobSpellAttacks {
    /**
     * Keyed by cast id and kept in insertion order, so fields are ticked oldest first.
     */
    private static final Map<UUID, Field> FIELDS = new LinkedHashMap<>();
    private static final List<Volley> VOLLEYS = new ArrayList<>();
    private static final List<Lance> LANCES = new ArrayList<>();

    /**
     * A radiation circle on the ground; it lives `duration` ticks counted from `born`, the game
     * time when it was built.
     */
    private static final class Field {
        final UUID id;
        final Mob owner;
        final ServerLevel level;
        final MobSpellcasting.Spell spell;
        final Vec3 at;
        final long born;
        final int duration;

        Field(final Mob owner, final UUID id, final MobSpellcasting.Spell spell, final Vec3 at, final int duration) {
            this.owner = owner;
            this.id = id;
            this.spell = spell;
            this.at = at;
            this.duration = duration;
            level = (ServerLevel) owner.level();
            born = level.getGameTime();
        }
    }

    /**
     * Three lances fired 12 ticks apart at one fixed aim point; the target is captured when the
     * volley is built and must stay the owner's target.
     */
    private static final class Volley {
        final Mob owner;
        final ServerLevel level;
        final LivingEntity target;
        final Vec3 aim;
        final Vec3 origin;
        final Vec3 right;
        final long born;
        final UUID id;
        int fired;

        Volley(final Mob owner, final Vec3 aim, final UUID id) {
            this.owner = owner;
            level = (ServerLevel) owner.level();
            target = owner.getTarget();
            this.aim = aim;
            this.id = id;
            origin = hand(owner).add(0, 1.1, 0);
            born = level.getGameTime();
            // `right` is the horizontal perpendicular to the owner-to-aim direction: for a flat
            // direction (1,0,0) it is (0,0,-1), and the side lances are spread along it.
            final Vec3 flat = aim.subtract(owner.position()).multiply(1, 0, 1).normalize();
            right = new Vec3(flat.z, 0, -flat.x);
        }
    }

    /**
     * A straight beam that moves up to one block per tick from `at` along `direction` until it
     * hits something or runs out of `life`.
     */
    private static final class Lance {
        final UUID id = UUID.randomUUID();
        final LivingEntity owner;
        final ServerLevel level;
        /**
         * `direction` and `at` change when a clash re-aims or moves the lance.
         */
        Vec3 direction;
        final int reflections;
        Vec3 at;
        /**
         * Ticks left before the lance expires in the air; each tick without a hit costs one.
         */
        int life;
        /**
         * Countdown between visual refreshes while the lance is held by a clash.
         */
        int shown;
        /**
         * Blocks of travel left; steps shrink to this value once it drops below 1.
         */
        double remaining;
        /**
         * Set while a clash holds the lance; `advance` leaves a held lance where it is.
         */
        boolean held;

        Lance(final LivingEntity owner, final Vec3 from, final Vec3 to, final int reflections) {
            this.owner = owner;
            level = (ServerLevel) owner.level();
            at = from;
            direction = to.subtract(from).normalize();
            remaining = from.distanceTo(to);
            // With a distance of 5.3 the life is 6: five one-block steps, then a 0.3 step, and the
            // sixth tick ends the lance with an impact. The life is at least 1 even when `from`
            // equals `to`.
            life = Math.max(1, (int) Math.ceil(remaining));
            this.reflections = reflections;
            // The beam visual lasts 3 ticks longer than the flight, so it is still shown on the
            // final step.
            saint(owner, id, "arcana:radiant_lances", 5, from, 0.17, level.getGameTime(), life + 3, List.of(to));
        }
    }

    private MobSpellAttacks() { }

    /** Right-hand casting anchor, scaled with the caster. */
    public static Vec3 hand(final LivingEntity caster) {
        // Drops 0.35 and moves 0.65 along the look vector, both scaled, so a scale-2 caster holds
        // its hand 0.7 below its eye and 1.3 ahead of it.
        return caster.getEyePosition()
                .add(0, -0.35 * caster.getScale(), 0)
                .add(caster.getLookAngle().scale(0.65 * caster.getScale()));
    }

    /** Avoid valid casts that have no immediate tactical outcome. */
    public static boolean useful(final Mob caster, final MobSpellcasting.Spell spell, final LivingEntity target) {
        // A web needs a grounded target, permission to change blocks, and air in the target's
        // block; without these the cast would fizzle. Every other spell counts as useful.
        if (spell == MobSpellcasting.Spell.WEB_SNARE) {
            return target.onGround()
                    && EventHooks.canEntityGrief((ServerLevel) caster.level(), caster)
                    && caster.level().getBlockState(target.blockPosition()).isAir();
        }
        return true;
    }

    /** Starts the effect of a cast. Volleys resolve over game ticks below. */
    public static void release(final Mob caster, final MobSpellcasting.Spell spell, final Vec3 aim, final UUID cast) {
        final ServerLevel level = (ServerLevel) caster.level();
        switch (spell) {
            case RADIATION_CIRCLE -> {
                // Searches for ground from one block above the aim point to three blocks below it;
                // with no block in that span the cast does nothing.
                final BlockHitResult ground = level.clip(new ClipContext(
                        aim.add(0, 1, 0), aim.add(0, -3, 0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, caster));
                if (ground.getType() != HitResult.Type.BLOCK) {
                    return;
                }
                // Raised 0.035 above the hit point; the field lasts 160 ticks.
                field(new Field(caster, cast, spell, ground.getLocation().add(0, 0.035, 0), 160));
            }
            case WEB_SNARE -> WebSnare.createMob(caster, BlockPos.containing(aim), 80);
            case HEALING -> {
                final float before = caster.getHealth();
                caster.heal(6.0f);
                PacketDistributor.sendToPlayersTrackingEntity(caster, new MendingVisuals.Cast(
                        caster.getId(), 0, false, 1.0f,
                        List.of(new MendingVisuals.Target(caster.getId(), caster.getHealth() - before))));
                level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.HOSTILE, 1.0f, 1.45f);
            }
            // New volleys are dropped once 64 are active.
            case RADIANT_LANCES -> { if (VOLLEYS.size() < 64) VOLLEYS.add(new Volley(caster, aim, cast)); }
            case TORNADO -> ArcanaTornado.launchMob(caster, aim);
            default -> { }
        }
    }

    private static void field(final Field field) {
        // A caster has only one field per spell: earlier ones are ended before the new one is
        // stored. The loop iterates a copy because `end` removes entries.
        for (final Field old : List.copyOf(FIELDS.values())) {
            if (old.owner == field.owner && old.spell == field.spell) {
                end(old);
            }
        }
        // The cap is checked after the old fields are ended, so a replacement always fits when the
        // caster had one.
        if (FIELDS.size() >= 128) {
            return;
        }
        FIELDS.put(field.id, field);
        RadiationVisuals.active(field.level, field.id, field.owner.getUUID(), "arcana:radiation_circle",
                field.at, 3.0, field.duration);
    }

    private static void end(final Field field) {
        FIELDS.remove(field.id);
        RadiationVisuals.end(field.level, field.id);
    }

    private static void saint(final LivingEntity owner, final UUID id, final String spell,
                              final int phase, final Vec3 at, final double radius,
                              final long born, final int duration, final List<Vec3> points) {
        // Sends the effect to nearby players within 128 blocks of `at`. Lances reuse their own id,
        // so a later call with the same id updates the beam already shown.
        FireNet.near((ServerLevel) owner.level(), at, 128.0,
                null,
                new SaintVisuals.Effect(owner.level().dimension().location(), id, owner.getUUID(),
                        SaintVisuals.NONE, SaintBalance.kind(spell), phase, 0, 0,
                        at, radius, born, duration, points, false));
    }

    private static boolean live(final LivingEntity owner, final ServerLevel level) {
        // The level check drops an owner that has moved to another dimension.
        return owner.isAlive() && !owner.isRemoved() && owner.level() == level;
    }

    private static boolean exposed(final Mob owner, final LivingEntity target, final Vec3 at) {
        // A target is hit only if it is an enemy, no shield shelters it from `at`, and no solid
        // block lies between `at` and the centre of its bounding box.
        return MobSpellcasting.enemy(owner, target)
                && !ProtectionShields.shelters(target, at, owner)
                && owner.level().clip(new ClipContext(at, target.getBoundingBox().getCenter(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner))
                        .getType() == HitResult.Type.MISS;
    }

    private static void pulse(final Field field) {
        // Rays start 0.4 above the field's surface point.
        final Vec3 origin = field.at.add(0, 0.4, 0);
        // The box gives a rough search; the filter keeps targets within 3 blocks horizontally
        // (squared distance 9), making a cylinder. At most 32 targets are handled per pulse.
        for (final LivingEntity target : field.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(field.at, field.at).inflate(3.0, 2.0, 3.0),
                e -> e.position().multiply(1, 0, 1)
                        .distanceToSqr(field.at.multiply(1, 0, 1)) <= 9.0)
                .stream().limit(32).toList()) {
            if (!exposed(field.owner, target, origin)) {
                continue;
            }
            // Players can absorb or deflect the ray with their auras. Either outcome only spares
            // that player, and a deflected ray is not sent on.
            if (target instanceof final ServerPlayer player) {
                final Vec3 ray = target.position().subtract(origin).normalize();
                if (AbsorbingAura.absorbRay(player, field.owner, ray, target.getEyePosition(), 2.0)
                        || DeflectingAura.deflectRay(player,
                        field.owner, ray, target.getEyePosition(), 2.0) != null) {
                    continue;
                }
            }
            // Each exposure applies the radiation effect with a length of 60.
            RadiationEffects.expose(field.owner, target, "arcana:radiation_circle", 0, 60);
        }
    }

    @SubscribeEvent
    public static void tick(final ServerTickEvent.Post event) {
        Guard.run("Mob spells", () -> {
            // Every loop iterates a copy, because the end and remove calls change the live
            // collections during iteration.
            for (final Field field : List.copyOf(FIELDS.values())) {
                final long age = field.level.getGameTime() - field.born;
                if (!live(field.owner, field.level) || age >= field.duration) {
                    end(field);
                } else if (age % 20 == 0) {
                    pulse(field);
                }
            }

            for (final Volley volley : List.copyOf(VOLLEYS)) {
                final ServerLevel level = volley.level;
                // The volley is abandoned if the owner dies, changes level, switches targets, or
                // stops treating the target as an enemy.
                if (!live(volley.owner, level) || volley.owner.getTarget() != volley.target
                        || !MobSpellcasting.enemy(volley.owner, volley.target)) {
                    VOLLEYS.remove(volley);
                    continue;
                }
                // Lance n waits until age n × 12, so the lances leave at ages 0, 12 and 24.
                if (level.getGameTime() - volley.born < volley.fired * 12) {
                    continue;
                }
                final int index = volley.fired++;
                // Offsets -1, 0 and 1 put the lances on the left, centre and right, 1.05 blocks
                // apart.
                final double offset = index - 1;
                // Per-lance height jitter taken from the cast id's bits
                final double variation = (volley.id.getLeastSignificantBits()
                        >>> (index * 9) & 255) / 255.0;
                final Vec3 from = volley.origin.add(volley.right.scale(offset * 1.05))
                        .add(0, variation * 0.45, 0);
                // A lance is skipped if its launch point is behind a block as seen from the
                // owner's eyes, or if 128 lances already exist. The slot still counts as fired.
                if (level.clip(new ClipContext(volley.owner.getEyePosition(), from,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, volley.owner))
                        .getType() == HitResult.Type.MISS && LANCES.size() < 128) {
                    LANCES.add(new Lance(volley.owner, from, volley.aim, 0));
                    level.playSound(null, BlockPos.containing(from), SoundEvents.TRIDENT_THROW.value(),
                            SoundSource.HOSTILE, 0.8f, 0.9f + (float) variation * 0.35f);
                }
                if (volley.fired >= 3) {
                    VOLLEYS.remove(volley);
                }
            }

            for (final Lance lance : List.copyOf(LANCES)) {
                advance(lance);
            }
        });
    }

    /**
     * Moves one lance a single step. If the lance is not held, the step ends at the first block or
     * the nearest enemy along the segment.
     */
    private static void advance(final Lance lance) {
        if (!live(lance.owner, lance.level)) {
            end(lance, false);
            return;
        }
        if (lance.held) {
            return;
        }
        final double step = Math.min(1.0, lance.remaining);
        lance.remaining -= step;
        final Vec3 next = lance.at.add(lance.direction.scale(step));
        // The lance ends quietly at unloaded chunks or outside the world border, before any clip
        // runs there.
        if (!lance.level.hasChunkAt(BlockPos.containing(next))
                || !lance.level.getWorldBorder().isWithinBounds(BlockPos.containing(next))) {
            end(lance, false);
            return;
        }

        final BlockHitResult block = lance.level.clip(new ClipContext(
                lance.at, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, lance.owner));
        Vec3 end = block.getLocation();
        LivingEntity hit = null;
        // Entity contacts are compared against the block hit, so an enemy behind a wall is
        // ignored. Among several enemies the closest contact wins.
        double distance = lance.at.distanceToSqr(end);
        for (final LivingEntity target : lance.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(lance.at, end).inflate(0.3),
                e -> MobSpellcasting.enemy(lance.owner, e))) {
            // Boxes are inflated by the lance radius of 0.17, so grazing counts as a hit.
            final Optional<Vec3> contact = target.getBoundingBox().inflate(0.17)
                    .clip(lance.at, end);
            if (contact.isPresent() && lance.at.distanceToSqr(contact.get()) <= distance) {
                hit = target;
                end = contact.get();
                distance = lance.at.distanceToSqr(end);
            }
        }

        // A non-null result gives the point where the lance stops; it ends there with no impact
        // burst.
        final Vec3 transmuted = ButterflyAegis.travel(lance.owner, lance.at, end, 0.17);
        if (transmuted != null) {
            lance.at = transmuted;
            end(lance, false);
            return;
        }

        final Vec3 previous = lance.at;
        lance.at = end;
        if (hit != null) {
            // The shield check uses the step's start point as the direction the lance came from.
            boolean blocked = ProtectionShields.shelters(hit, previous, lance.owner);
            if (!blocked && hit instanceof final ServerPlayer player) {
                blocked = AbsorbingAura.absorbRay(player, lance.owner, lance.direction, end, 4.0);
                if (!blocked) {
                    final Vec3 reflected = DeflectingAura
                            .deflectRay(player, lance.owner, lance.direction, end, 4.0);
                    if (reflected != null) {
                        blocked = true;
                        // The deflected copy belongs to the deflecting player, starts 0.35 out,
                        // aims 24 blocks along the new ray, and carries the bounce count. After
                        // three reflections the lance stops bouncing, though it still counts as
                        // blocked.
                        if (lance.reflections < 3 && LANCES.size() < 128) {
                            LANCES.add(new Lance(player, end.add(reflected.scale(0.35)),
                                    end.add(reflected.scale(24)), lance.reflections + 1));
                        }
                    }
                }
            }
            if (!blocked) {
                hit.hurt(lance.owner.damageSources().indirectMagic(lance.owner, lance.owner),
                        4.0f);
            }
            end(lance, true);
        } else if (block.getType() == HitResult.Type.BLOCK || --lance.life <= 0) {
            end(lance, true);
        }
    }

    /**
     * Removes the lance and closes its beam visual. An impact also plays a burst of radius 0.8 for
     * 12 ticks under a new id, so it does not replace the beam.
     */
    private static void end(final Lance lance, final boolean impact) {
        LANCES.remove(lance);
        SaintVisuals.end(lance.level, lance.id, lance.owner.getUUID(), null, "arcana:radiant_lances",
                lance.at, 0.17, 0, 0, List.of());
        if (impact) {
            saint(lance.owner, UUID.randomUUID(), "arcana:radiant_lances", 2, lance.at, 0.8,
                    lance.level.getGameTime(), 12, List.of());
        }
    }

    /** Server-owned lances exposed to the general projectile clash at capture time. */
    public static void clashTravelers(final ServerLevel level,
                                      final Consumer<SpellClash.Traveler> out) {
        // Only lances in the given level are offered, each wrapped in a fresh adapter.
        for (final Lance lance : LANCES) {
            if (lance.level == level) {
                out.accept(new LanceTraveler(lance));
            }
        }
    }

    /** Exposes a lance to spell clashes, using its own position and visuals. */
    private record LanceTraveler(Lance l) implements SpellClash.Traveler {
        @Override public Object key() { return l.id; }
        @Override public String spell() { return "arcana:radiant_lances"; }
        /**
         * A lance stays alive only while it is still in the shared list, so an `end` from any path
         * is seen here.
         */
        @Override public boolean alive() { return LANCES.contains(l); }
        @Override public Vec3 pos() { return l.at; }
        /**
         * The displacement for the next tick; it shrinks to the travel left near the end of the
         * flight.
         */
        @Override public Vec3 vel() { return l.direction.scale(Math.min(1.0, l.remaining)); }
        @Override public double radius() { return 0.17; }
        @Override public float damage() { return 4.0f; }
        @Override public Entity owner() { return l.owner; }
        @Override public void lose(final Vec3 at) {
            l.held = false;
            l.at = at;
            end(l, false);
        }
        @Override public double speed() { return 1.0; }

        /**
         * Freezes the lance at `at`. The first hold draws at once, then the beam is redrawn on
         * every ninth call while holding continues.
         */
        @Override public boolean hold(final Vec3 at, final Vec3 motion) {
            if (!l.held) {
                l.shown = 0;
            }
            l.held = true;
            l.at = at;
            if (l.shown-- <= 0) {
                l.shown = 8;
                saint(l.owner, l.id, "arcana:radiant_lances", 5, at.subtract(l.direction.scale(0.02)),
                        0.17, l.level.getGameTime(), 40,
                        List.of(at.add(l.direction.scale(0.02)).add(motion.scale(37))));
            }
            return true;
        }

        @Override public void release() {
            if (!l.held) {
                return;
            }
            l.held = false;
            // A released lance flies at least 8 more blocks, and its life grows to match, so it
            // cannot expire at once after a long hold.
            l.remaining = Math.max(l.remaining, 8.0);
            l.life = Math.max(l.life, (int) Math.ceil(l.remaining));
            saint(l.owner, l.id, "arcana:radiant_lances", 5, l.at, 0.17, l.level.getGameTime(),
                    l.life + 3, List.of(l.at.add(l.direction.scale(l.remaining))));
        }

        /**
         * Re-aims toward the centre of the quarry's bounding box with 4 blocks to spare. If the
         * lance already sits at that centre, it is unheld but left unmoved and unaimed.
         */
        @Override public void turn(final Vec3 at, final LivingEntity quarry) {
            l.held = false;
            final Vec3 toward = quarry.getBoundingBox().getCenter().subtract(at);
            if (toward.lengthSqr() < 1.0E-6) {
                return;
            }
            l.at = at;
            l.direction = toward.normalize();
            l.remaining = toward.length() + 4.0;
            l.life = (int) Math.ceil(l.remaining);
            saint(l.owner, l.id, "arcana:radiant_lances", 5, at, 0.17, l.level.getGameTime(),
                    l.life + 3, List.of(at.add(l.direction.scale(l.remaining))));
        }
    }

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent event) {
        // Drops every reference to mobs and levels so none outlive the server.
        FIELDS.clear();
        VOLLEYS.clear();
        LANCES.clear();
    }

    /**
     * Remaining ticks per field are computed from the current game time; volleys and lances are
     * reported as counts only.
     */
    public static Map<String, Object> debug() {
        return Map.of("fields", FIELDS.values().stream().map(f -> Map.of(
                        "id", f.id.toString(), "spell", f.spell.name(), "owner", f.owner.getUUID().toString(),
                        "remaining", f.duration - (f.level.getGameTime() - f.born))).toList(),
                "volleys", VOLLEYS.size(), "lances", LANCES.size());
    }
}
