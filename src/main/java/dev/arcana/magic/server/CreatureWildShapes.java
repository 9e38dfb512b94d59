package dev.arcana.magic.server;

import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.candy.CandyCritters;
import dev.arcana.magic.candy.GummyBear;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;

import java.util.UUID;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The creature wild shapes: the gummy bear and the mallow with their hops, the echo moth, the hollow wraith with its
 * charged Cero beam, and the void ray with its void pulse.
 */
public final class CreatureWildShapes {

    private CreatureWildShapes() {}

    /** Charge ticks before the cero fires. */
    static final int CERO_CHARGE = 15;

    /**
     * Both keys live in the player's persistent data; CERO_AT holds the game tick at which the
     * held charge fires, and its presence alone marks a charge as gathering.
     */
    private static final String CERO_AT = "arcana_shape_cero_at";
    /**
     * Holds the UUID of the live charge effect so later ticks can move it to the mouth and release
     * can finish it.
     */
    private static final String CERO_CHARGE_ID = "arcana_shape_cero_charge";

    /** Visual part ids of the void pulse: the shot and its burst. */
    public static final int VOID_SHOT = 6;
    public static final int VOID_BURST = 7;

    /**
     * Each form is registered once, in the array order given here.
     */
    static void register() {
        for (WildShape.Form form : new WildShape.Form[] {
            GUMMY_BEAR, MALLOW, ECHO_MOTH, HOLLOW_WRAITH, VOID_RAY
        }) {
            WildShapeForms.register(form);
        }
    }

    /** True while the player wears the void ray, which breathes vacuum. */
    public static boolean breathesVacuum(ServerPlayer player) {
        return WildShape.current(player) == VOID_RAY;
    }

    /** The gummy bear: a bouncier jump and no fall damage; R spin-hops and squishes enemies where it lands. */
    public static final WildShape.Form GUMMY_BEAR = new WildShape.Form.Builder("gummy_bear")
        .entity("arcana:gummy_bear")
        .option("Gummy Bear", "A jiggly little bear of jelly in a colour of your own: a bouncier jump and no fall damage; "
            + "sneak to sit and clap. Press R to spin-hop toward your aim and squish the enemies beside where you land "
            + "(3 damage, more with mastery).", "shape_gummy_bear")
        .opens(0, 2).health(16).attack(3).pace(-0.05, 0.05, 0.15).jump(0.3).camera(0.6F)
        .size(0.6F, 1.0F, 0.78F, 0.7F, 0.5F)
        .sits().softFall()
        .action(3, "Spin-hop").behaviour(new Bounce())
        .sounds(() -> SoundEvents.SLIME_HURT_SMALL, () -> SoundEvents.SLIME_JUMP_SMALL,
            () -> SoundEvents.SLIME_DEATH_SMALL, p -> SoundEvents.SLIME_SQUISH_SMALL)
        .bite(() -> SoundEvents.SLIME_ATTACK)
        .build();

    /** Press R to boing up high; the landing is harmless and pushes enemies off, and the marshmallow takes no fall damage. */
    public static final WildShape.Form MALLOW = new WildShape.Form.Builder("mallow")
        .entity("arcana:mallow")
        .option("Mallow", "A sleepy, squishy marshmallow that hops about and never takes fall damage; sneak to nap. Press "
            + "R to boing sky-high; your landing squashes out and pushes enemies away without harming them.", "shape_mallow")
        .opens(0, 3).health(20).attack(1).pace(-0.15, -0.05, 0.05).camera(0.7F)
        .size(0.8F, 0.85F, 0.55F, 0.6F, 0.4F)
        .sits().softFall()
        .action(3, "Boing").behaviour(new Boing())
        .sounds(() -> SoundEvents.SLIME_SQUISH, () -> SoundEvents.SLIME_JUMP, () -> SoundEvents.SLIME_DEATH_SMALL,
            p -> p.isCrouching() ? SoundEvents.FOX_SLEEP : SoundEvents.WOOL_STEP)
        .build();

    /** A tiny moth of the Ancient City: flies; R is an echo that outlines nearby creatures through walls. */
    public static final WildShape.Form ECHO_MOTH = new WildShape.Form.Builder("echo_moth")
        .entity("arcana:echo_moth")
        .option("Echo Moth", "A tiny moth of the Ancient City. Double-tap jump to fly; press R to send out an echo that "
            + "outlines every creature within 100 blocks, even through walls.", "shape_echo_moth")
        .opens(0, 5).health(10).pace(-0.2, -0.1, 0.0).camera(0.5F)
        .size(0.5F, 0.45F, 0.25F, 0.45F, 0.25F)
        .flies(0.06F, 0.075F, 0.09F)
        .action(1, "Echo")
        .sounds(() -> SoundEvents.BAT_HURT, () -> SoundEvents.SCULK_CLICKING, () -> SoundEvents.BAT_DEATH,
            p -> SoundEvents.SCULK_CLICKING)
        .build();

    /** A hollow spirit that flies; R gathers a Cero in the jaw and fires it along the aim. */
    public static final WildShape.Form HOLLOW_WRAITH = new WildShape.Form.Builder("hollow_wraith")
        .entity("arcana:hollow_wraith")
        .option("Hollow Wraith", "A hollow spirit of the Stormveil Steppe. Double-tap jump to fly; press R to gather a "
            + "Cero in your jaw and fire it along your aim. Absorbing Aura can drink it; shields and walls stop it.",
            "shape_hollow_wraith")
        .opens(1, 0).health(60).attack(6).armor(4).sturdy(0.5).pace(-0.1, 0.0, 0.1).camera(1.3F)
        .size(0.7F, 2.1F, 1.75F, 1.5F, 1.2F)
        .flies(0.065F, 0.08F, 0.095F)
        .action(3, "Cero").behaviour(new Cero())
        .sounds(() -> SoundEvents.GHAST_HURT, () -> SoundEvents.SOUL_ESCAPE.value(), () -> SoundEvents.GHAST_DEATH,
            p -> SoundEvents.GHAST_AMBIENT)
        .build();

    /** Flies and breathes vacuum (see {@link #breathesVacuum}); R looses a void pulse along the aim. */
    public static final WildShape.Form VOID_RAY = new WildShape.Form.Builder("void_ray")
        .entity("arcana:void_ray")
        .option("Void Ray", "Space's hunter. Fly on broad wings and breathe in the vacuum of Space and the Moon; "
            + "press R to loose a void pulse along your aim. Auras can turn or absorb it.", "shape_void_ray")
        .opens(1, 0).health(50).attack(6).pace(-0.2, -0.1, 0.0).camera(1.4F)
        .size(0.9F, 0.6F, 0.35F, 0.6F, 0.35F)
        .flies(0.075F, 0.09F, 0.105F)
        .action(3, "Void pulse").behaviour(new VoidPulse())
        .sounds(() -> SoundEvents.PHANTOM_HURT, () -> SoundEvents.PHANTOM_SWOOP, () -> SoundEvents.PHANTOM_DEATH,
            p -> SoundEvents.PHANTOM_AMBIENT)
        .bite(() -> SoundEvents.PHANTOM_BITE)
        .build();

    /**
     * R: a void pulse shot along the aim. Shields stop it; when it runs out or meets terrain it bursts, hitting
     * enemies nearby in clear line for reduced damage.
     */
    private static final class VoidPulse implements WildShape.Behaviour {
        @Override
        public void act(ServerPlayer p, int tier) {
            // The cooldown falls by 10 per tier: 70 at tier 0, 40 at tier 3.
            VanillaWildShapes.pay(p, 9, 70 - 10 * tier);
            // Base damage climbs by 2 per tier and is then scaled by mastery; at tier 2 with a
            // mastery factor of 1.0 that gives 14.
            float damage = (10 + 2F * tier) * (float) SpellMastery.damage(p, "arcana:wild_shape");
            // The shot starts half a block ahead of the eyes, along the aim.
            Vec3 from = p.getEyePosition().add(p.getLookAngle().scale(0.5));
            Vec3 aim = p.getLookAngle();
            // The step vector is the aim scaled to 1.6, so across its 36-tick life the shot can
            // cover about 57.6 blocks.
            ArtsShots.shot(p, "arcana:wild_shape", 3910, VOID_SHOT, from, aim.scale(1.6))
                .radius(0.3)
                .life(36)
                .power(SpellMastery.level(p, "arcana:wild_shape"), tier)
                .threat(damage)
                .fade(12)
                .onStep((owner, s) -> {
                    // Each step traces only the path it is about to travel, leaving out anyone the
                    // shot has already hit, so that a shield on that path can be found before the
                    // contact point.
                    SpellRays.Contact leg = SpellRays.trace(owner, s.pos, s.pos.add(s.vel), s.radius,
                        e -> !s.hit.contains(e.getUUID()));
                    ProtectionShields.Contact wall = ProtectionShields.clip(s.level, s.pos, leg.at(), owner);
                    // A shield on the path moves the shot onto the wall and ends it as BLOCKED,
                    // and a BLOCKED ending gives no burst.
                    if (wall != null) {
                        s.pos = wall.at();
                        ArtsShots.stop(s, ArtsShots.Ending.BLOCKED);
                    }
                })
                .onHit((owner, s, on, at) -> ArtsTargets.hit(owner, "arcana:wild_shape", on, at, damage, DamageTypes.MAGIC))
                .onEnd((owner, s, at, why) -> {
                    // The burst happens only when the shot is spent or meets terrain; every other
                    // ending, and a missing owner, ends with no splash at all.
                    if (owner == null || (why != ArtsShots.Ending.SPENT && why != ArtsShots.Ending.TERRAIN)) {
                        return;
                    }
                    ArtsVisuals.make(s.level, 3910).owner(owner).part(VOID_BURST).at(at).vector(s.vel).radius(2.2).duration(22).send();
                    for (LivingEntity e : ArtsTargets.enemies(owner, at, 2.2, 16)) {
                        // A target that already took the direct hit is not hurt again by the
                        // burst.
                        if (s.hit.contains(e.getUUID())) {
                            continue;
                        }
                        // Splash lands only when neither blocks nor a shield stand between the
                        // burst point and the target's eyes, and it deals 40% of the shot's
                        // damage.
                        if (s.level.clip(new ClipContext(at, e.getEyePosition(), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.MISS
                            && ProtectionShields.clip(s.level, at, e.getEyePosition(), owner) == null) {
                            ArtsTargets.hit(owner, "arcana:wild_shape", e, at, damage * 0.4F, DamageTypes.MAGIC);
                        }
                    }
                })
                .launch();
            p.level().playSound(null, p.blockPosition(), SoundEvents.PHANTOM_SWOOP, SoundSource.PLAYERS, 1.2F, 0.55F);
            p.level().playSound(null, p.blockPosition(), SoundEvents.ENDER_EYE_DEATH, SoundSource.PLAYERS, 0.8F, 0.6F);
            SpellMastery.award(p, "arcana:wild_shape", 2);
        }
    }

    /**
     * R: gather a Cero at the mouth for {@link #CERO_CHARGE} ticks, then fire a beam along the aim that bursts where
     * it strikes.
     */
    private static final class Cero implements WildShape.Behaviour {
        @Override
        public void act(ServerPlayer p, int tier) {
            CompoundTag data = p.getPersistentData();
            // Only one charge may gather at a time; a second press is refused before any cost is
            // paid.
            if (data.contains(CERO_AT)) {
                throw Refusal.of("arcana.wild_shape.cero.gathering");
            }
            // Cost is taken only after the check passes, so a refused press is free; the cooldown
            // drops from 110 at tier 0 to 65 at tier 3.
            VanillaWildShapes.pay(p, 14, 110 - 15 * tier);
            ServerLevel level = p.serverLevel();
            // The fire tick is stored as an absolute time, so tick() needs no counter of its own.
            data.putLong(CERO_AT, VanillaWildShapes.now(p) + CERO_CHARGE);
            ArtsVisuals.Effect charge = ArtsVisuals.make(level, 668).part(0)
                .owner(p).at(mouth(p)).radius(0.9).duration(35).seed(p.getRandom().nextInt()).live();
            data.putUUID(CERO_CHARGE_ID, charge.id());
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS,
                1.4F, 1.3F);
        }

        @Override
        public void tick(ServerPlayer p, int tier) {
            CompoundTag data = p.getPersistentData();
            if (!data.contains(CERO_AT)) {
                return;
            }
            ServerLevel level = p.serverLevel();
            // The live effect is re-placed at the mouth every tick so the charge follows the head
            // while the player moves and turns.
            if (data.hasUUID(CERO_CHARGE_ID)) {
                ArtsVisuals.Effect live = ArtsVisuals.current(data.getUUID(CERO_CHARGE_ID));
                if (live != null) {
                    ArtsVisuals.update(live.with(live.phase(), mouth(p), live.vector(), live.born(), live.duration(),
                        live.points()), level);
                }
            }
            // Until the stored tick is reached the charge only keeps following the player.
            if (VanillaWildShapes.now(p) < data.getLong(CERO_AT)) {
                return;
            }
            // The state is cleared before firing, so even if fire fails the next tick will not
            // fire a second time.
            release(p, true);
            fire(p, tier);
        }

        @Override
        public void leave(ServerPlayer p) {
            release(p, false);
        }

        /**
         * fired picks how fast the charge visual winds down: 3 when it turns into a beam, 12 when
         * the shape is left.
         */
        private static void release(ServerPlayer p, boolean fired) {
            CompoundTag data = p.getPersistentData();
            if (data.hasUUID(CERO_CHARGE_ID)) {
                ArtsVisuals.finish(data.getUUID(CERO_CHARGE_ID), fired ? 3 : 12);
            }
            // Removing both keys ends the gathering state, which lets a new cast go through.
            data.remove(CERO_AT);
            data.remove(CERO_CHARGE_ID);
        }

        private static void fire(ServerPlayer p, int tier) {
            ServerLevel level = p.serverLevel();
            Vec3 from = mouth(p);
            Vec3 aim = p.getLookAngle();
            // Damage starts at 14 and adds 3 per tier before mastery; at tier 1 with a factor of
            // 1.0 that gives 17.
            float damage = (14 + 3F * tier) * (float) SpellMastery.damage(p, "arcana:wild_shape");
            ArtsTargets.sound(level, from, SoundEvents.WARDEN_SONIC_BOOM, 2.4F, 1.25F);
            ArtsTargets.sound(level, from, SoundEvents.GHAST_SHOOT, 1.6F, 0.5F);
            // The beam reaches at most 40 blocks from the mouth with a radius of 0.5; the segment
            // and impact callbacks carry the visuals and the hit.
            SpellRays.fire(p, from, from.add(aim.scale(40.0)), 0.5, damage,
                segment -> beam(level, segment.owner(), segment.from(), segment.to()),
                impact -> strike(level, impact.owner(), impact.from(), impact.contact(), damage),
                AuraAttack.beam("arcana:wild_shape"));
            SpellMastery.award(p, "arcana:wild_shape", 3);
        }
    }

    /** The beam's body. */
    static void beam(ServerLevel level, ServerPlayer owner, Vec3 from, Vec3 to) {
        ArtsVisuals.make(level, 668).part(1)
            .owner(owner).at(from).vector(to.subtract(from)).radius(0.5).duration(18)
            .seed(level.random.nextInt()).send();
    }

    /**
     * The cero's impact: a burst at the contact that hits the struck target in full and the enemies around it, not
     * behind a shield, for less while pushing them outward.
     */
    static void strike(ServerLevel level, ServerPlayer owner, Vec3 from, SpellRays.Contact contact, float damage) {
        // A beam that ends touching neither a target nor terrain makes no burst.
        if (contact.target() == null && !contact.terrain()) {
            return;
        }
        Vec3 at = contact.at();
        // A zero-length path would fail to normalize, so it falls back to a zero direction.
        Vec3 dir = at.subtract(from).lengthSqr() < 1.0e-8 ? Vec3.ZERO : at.subtract(from).normalize();

        ArtsVisuals.make(level, 668)
            .part(2).owner(owner).at(at).vector(dir).radius(2.6).duration(18)
            .seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.4F, 1.35F);
        if (contact.target() != null) {
            ArtsTargets.hit(owner, "arcana:wild_shape", contact.target(), from, damage, DamageTypes.INDIRECT_MAGIC);
        }
        for (LivingEntity victim : ArtsTargets.enemies(owner, at, 2.6, 16)) {
            // The struck target already took full damage, and enemies behind a shield from the
            // burst point are passed over.
            if (victim == contact.target() || ProtectionShields.clip(level, at, victim.getEyePosition(), owner) != null) {
                continue;
            }
            // Only a hit that lands gives knockback: 35% damage, then an outward push of 0.45 and
            // a lift of 0.22.
            if (ArtsTargets.hit(owner, "arcana:wild_shape", victim, at, damage * 0.35F, DamageTypes.INDIRECT_MAGIC)) {
                Vec3 push = victim.getBoundingBox().getCenter().subtract(at);
                // A target almost exactly at the burst point gets no horizontal push, only the
                // lift.
                push = push.lengthSqr() < 1.0e-4 ? Vec3.ZERO : push.normalize().scale(0.45);
                victim.setDeltaMovement(victim.getDeltaMovement().add(push.x, 0.22, push.z));
                // Marking the target makes the server send the new velocity to clients.
                victim.hurtMarked = true;
            }
        }
    }

    /** Where the charge gathers: a step ahead of the eyes, down toward the jaw. */
    static Vec3 mouth(ServerPlayer p) {
        return p.getEyePosition().add(p.getLookAngle().scale(0.45)).add(0.0, -0.35, 0.0);
    }

    /** The id of the held charge effect, or null when none is gathering. */
    static UUID charging(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        return data.hasUUID(CERO_CHARGE_ID) ? data.getUUID(CERO_CHARGE_ID) : null;
    }

    private static final String HOP_AT = "arcana_shape_hop_at";

    /** Ticks a leap is tracked before its landing is given up. */
    private static final int LANDING = 80;

    /** The gummy bear: R sets a spin-hop toward the aim, and the bear squishes the foes around where it comes down. */
    private static final class Bounce implements WildShape.Behaviour {

        @Override
        public void act(ServerPlayer p, int tier) {
            // The hop may only start from the ground; otherwise presses in the air could chain
            // leaps together.
            if (!p.onGround()) {
                throw Refusal.of("arcana.wild_shape.hop.airborne");
            }
            VanillaWildShapes.pay(p, 3, 60 - 10 * tier);
            Vec3 toward = p.getLookAngle().multiply(1.0, 0.0, 1.0);
            // The hop is aimed flat; looking straight up or down leaves no horizontal part, so the
            // hop goes straight up.
            toward = toward.lengthSqr() < 1.0e-4 ? Vec3.ZERO : toward.normalize().scale(0.55 + 0.1 * tier);
            // Horizontal speed is 0.55 plus 0.1 per tier, vertical 0.8 plus 0.04 per tier; at tier
            // 2 that gives 0.75 across and 0.88 up.
            launch(p, toward.x, 0.8 + 0.04 * tier, toward.z);
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SLIME_JUMP_SMALL, SoundSource.PLAYERS, 1.0F, 1.6F);
            SpellMastery.award(p, "arcana:wild_shape", 1);
        }

        @Override
        public void tick(ServerPlayer p, int tier) {
            // Every tick does nothing until the tracked hop lands; the squish then runs once
            // because landed() clears the mark.
            if (!landed(p)) {
                return;
            }
            // Landing damage at tier 0 with a factor of 1.0 is 3, rising by 1.5 per tier.
            float damage = (3.0F + 1.5F * tier) * (float) SpellMastery.damage(p, "arcana:wild_shape");
            // Measuring from 0.3 above the feet keeps the line-of-sight check from starting inside
            // the ground.
            Vec3 origin = p.position().add(0.0, 0.3, 0.0);
            // The radius grows from 2.2 by 0.3 per tier, with at most 8 targets.
            for (LivingEntity victim : ArtsTargets.enemies(p, origin, 2.2 + 0.3 * tier, 8)) {
                if (!clear(p, origin, victim)) {
                    continue;
                }
                if (ArtsTargets.hit(p, "arcana:wild_shape", victim, origin, damage, DamageTypes.PLAYER_ATTACK)) {
                    push(p, victim, 0.45);
                }
            }
            // The crumbs take the colour this player's bear wears.
            crumbs(p, CandyCritters.GUMMY[gummyColour(p)], 16);
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS, 1.0F, 1.5F);
        }

        @Override
        public void leave(ServerPlayer p) {
            // Leaving the shape drops any tracked hop so that no landing fires later in another
            // form.
            p.getPersistentData().remove(HOP_AT);
        }
    }

    /** The marshmallow: R boings up high and the landing pushes enemies away without harming them. */
    private static final class Boing implements WildShape.Behaviour {

        @Override
        public void act(ServerPlayer p, int tier) {
            if (!p.onGround()) {
                throw Refusal.of("arcana.wild_shape.boing.airborne");
            }
            VanillaWildShapes.pay(p, 2, 50 - 10 * tier);
            // The boing keeps 60% of the current horizontal motion, so it arcs mostly upward.
            Vec3 wobble = p.getDeltaMovement();
            launch(p, wobble.x * 0.6, 1.05 + 0.1 * tier, wobble.z * 0.6);
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SLIME_JUMP, SoundSource.PLAYERS, 1.0F, 1.7F);
            SpellMastery.award(p, "arcana:wild_shape", 1);
        }

        @Override
        public void tick(ServerPlayer p, int tier) {
            if (!landed(p)) {
                return;
            }
            Vec3 origin = p.position().add(0.0, 0.3, 0.0);
            for (LivingEntity victim : ArtsTargets.enemies(p, origin, 2.5 + 0.5 * tier, 12)) {
                // The boing deals no damage; a target is pushed only when line of sight is clear
                // and no shield shelters it.
                if (clear(p, origin, victim) && !ProtectionShields.shelters(victim, origin, p)) {
                    push(p, victim, 0.7 + 0.15 * tier);
                }
            }
            crumbs(p, CandyCritters.MARSHMALLOW, 14);
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.0F, 1.4F);
        }

        @Override
        public void leave(ServerPlayer p) {
            p.getPersistentData().remove(HOP_AT);
        }
    }

    /** Which gummy colour a player wears, stable per UUID. */
    public static int gummyColour(Player p) {
        // floorMod keeps the index in range even when the hash is negative.
        return Math.floorMod(p.getUUID().hashCode(), GummyBear.COLOURS.length);
    }

    /** Throw the caster upward-ish and mark when, so the landing can be found. */
    private static void launch(ServerPlayer p, double x, double y, double z) {
        p.setDeltaMovement(x, y, z);
        // Marking the player sends the new velocity to the client; reset fall distance keeps
        // earlier falling from counting on landing.
        p.hurtMarked = true;
        p.resetFallDistance();
        p.getPersistentData().putLong(HOP_AT, VanillaWildShapes.now(p));
    }

    /**
     * True the tick a marked leap comes back down: at least a few ticks after the launch, so the launch tick's
     * standing state cannot fire it. The leap is dropped once it lasts longer than {@link #LANDING} or ends in water.
     */
    private static boolean landed(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        if (!data.contains(HOP_AT)) {
            return false;
        }
        long elapsed = VanillaWildShapes.now(p) - data.getLong(HOP_AT);
        // A leap lasting more than 80 ticks, or ending in water, is dropped with no landing
        // effect.
        if (elapsed > LANDING || p.isInWater()) {
            data.remove(HOP_AT);
            return false;
        }
        // On the launch tick the player is still on the ground, so at least 4 ticks must pass
        // before standing counts as a landing.
        if (elapsed >= 4 && p.onGround()) {
            data.remove(HOP_AT);
            return true;
        }
        return false;
    }

    /** A target counts only if no block and no shield stands between the landing and it. */
    private static boolean clear(ServerPlayer p, Vec3 from, LivingEntity victim) {
        Vec3 to = victim.getBoundingBox().getCenter();
        if (p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
            .getType() != HitResult.Type.MISS) {
            return false;
        }
        return ProtectionShields.clip(p.serverLevel(), from, to, p) == null;
    }

    /** Knock the target away from the player, in a random direction when they overlap. */
    private static void push(ServerPlayer p, LivingEntity victim, double strength) {
        Vec3 away = victim.position().subtract(p.position()).multiply(1.0, 0.0, 1.0);
        // When the two positions overlap, a random horizontal direction stands in for the missing
        // one.
        if (away.lengthSqr() < 1.0e-4) {
            away = new Vec3(p.getRandom().nextDouble() - 0.5, 0.0, p.getRandom().nextDouble() - 0.5);
        }
        // knockback pushes against the vector it is given, so the direction is negated to push
        // away from the player.
        victim.knockback(strength, -away.x, -away.z);
        if (victim instanceof ServerPlayer sp) {
            sp.hurtMarked = true;
        }
    }

    /** Scatter candy item particles at the player's feet as the bounce lands. */
    private static void crumbs(ServerPlayer p, Item casing, int count) {
        // A missing candy item means no particles are sent.
        if (casing == null) {
            return;
        }
        p.serverLevel().sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(casing)),
            p.getX(), p.getY() + 0.15, p.getZ(), count, 0.35, 0.05, 0.35, 0.12);
    }

    /** True while a leap is being tracked. */
    static boolean hopping(ServerPlayer p) {
        return p.getPersistentData().contains(HOP_AT);
    }
}
