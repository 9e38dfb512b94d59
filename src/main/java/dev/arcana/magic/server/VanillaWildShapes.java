/*
 * Defines the built-in wild-shape forms and the behaviours behind their R-key actions, then hands
 * all nine forms to WildShapeForms through register. Each behaviour's act first charges mana
 * through pay, which throws a Refusal when the player cannot pay, so nothing after it runs on
 * failure. Timed effects such as the fox pounce window and the pufferfish inflation store an
 * expiry tick in the player's persistent data, using overworld time from now. Later calls (bite,
 * tick) compare against that tick, and leave removes the key. The ranged forms share one Shot
 * record whose kind selects cost, damage, speed, sound and whether it bursts.
 */
package dev.arcana.magic.server;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VanillaWildShapes {

    /**
     * Passed both to ArtsShots.shot when launching and to ArtsVisuals.make for the burst, so the
     * shot and its burst use the same style id.
     */
    public static final int SHOT_STYLE = 3910;

    private VanillaWildShapes() {
    }

    static void register() {
        // Calling register initialises the class first, so every constant below is already built
        // when this loop reads it; forms are registered in this array's order.
        for (WildShape.Form form : new WildShape.Form[] {
                OCELOT, FOX, TROPICAL_FISH, PUFFERFISH, ZOMBIFIED_PIGLIN, GUARDIAN, GHAST, ENDER_DRAGON, DISGUISE }) {
            WildShapeForms.register(form);
        }
    }

    /** Charges mana for a form action, refusing the action if it cannot be paid. */
    static void pay(ServerPlayer p, int amount, int excuseTicks) {
        // Every form action is charged under the same key; amount and excuseTicks pass through
        // unchanged, and callers shrink excuseTicks with tier (Pounce at tier 2 passes 100 - 40 =
        // 60).
        if (!ManaPool.pay(p, "arcana:wild_shape_sniff", amount, excuseTicks)) {
            // Throwing here aborts the caller's act, so velocity changes and timestamps are only
            // applied after the mana is taken.
            throw Refusal.of("arcana.wild_shape.refusal.action_unpaid");
        }
    }

    /** Overworld game time, so timestamps compare the same in every dimension. */
    public static long now(ServerPlayer p) {
        return p.server.overworld().getGameTime();
    }

    /** A burst of speed along the look direction; only works in water. */
    public static final class SwimBurst implements WildShape.Behaviour {
        @Override
        public void act(ServerPlayer p, int tier) {
            // Checked before pay so a refusal out of water costs no mana.
            if (!p.isInWater()) {
                throw Refusal.of("arcana.wild_shape.refusal.swim_first");
            }
            pay(p, 2, 60);
            // The look vector has unit length, so this sets the speed directly: tier 0 gives 0.80
            // and tier 2 gives 1.10 blocks per tick.
            p.setDeltaMovement(p.getLookAngle().scale(0.80 + 0.15 * tier));
            // Marks the player so the server sends the new velocity to the client; without it the
            // client would not see the burst.
            p.hurtMarked = true;
        }
    }

    /** A forward leap from the ground that makes the next bite within two seconds stronger. */
    private static final class Pounce implements WildShape.Behaviour {

        @Override
        public void act(ServerPlayer p, int tier) {
            if (!p.onGround()) {
                throw Refusal.of("arcana.wild_shape.refusal.pounce_ground");
            }
            // Tier 0 passes 100 and tier 2 passes 60.
            pay(p, 3, 100 - 20 * tier);

            var look = p.getLookAngle();

            // Drops the vertical look component, re-normalises, scales the horizontal push (tier 1
            // gives 1.0) and adds a fixed 0.55 upward. Looking straight up or down leaves no
            // horizontal direction, so the pounce becomes a vertical hop.
            p.setDeltaMovement(look.multiply(1.0, 0.0, 1.0).normalize().scale(0.90 + 0.10 * tier).add(0.0, 0.55, 0.0));
            p.hurtMarked = true;

            // 40 ticks is the two-second window at 20 ticks per second, measured on the overworld
            // clock so it survives a dimension change.
            p.getPersistentData().putLong("arcana_fox_pounce", now(p) + 40L);
        }

        /** Boosts the bite if the pounce window is still open, and uses the window up either way. */
        @Override
        public float bite(ServerPlayer p, Entity target, float damage, int tier) {
            var data = p.getPersistentData();
            // Strictly greater, so a bite on the expiry tick itself is not boosted; a missing key
            // reads as 0 and counts as closed.
            boolean airborne = data.getLong("arcana_fox_pounce") > now(p);
            // Removed whether or not it was open, so one pounce boosts at most one bite: a damage
            // of 3 inside the window becomes 5.25.
            data.remove("arcana_fox_pounce");
            return airborne ? damage * 1.75f : damage;
        }

        @Override
        public void leave(ServerPlayer p) {
            // Clears the window so a later return to this form cannot reuse a stale pounce.
            p.getPersistentData().remove("arcana_fox_pounce");
        }
    }

    /** Pufferfish: R inflates for four seconds, hurting and poisoning enemies close by. */
    private static final class Puff implements WildShape.Behaviour {

        @Override
        public void act(ServerPlayer p, int tier) {
            // Tier 0 passes 180 and tier 2 passes 140.
            pay(p, 3, 180 - 20 * tier);

            // 80 ticks is four seconds; pressing again while inflated restarts the timer from now
            // instead of adding to it.
            p.getPersistentData().putLong("arcana_puff_until", now(p) + 80L);
        }

        @Override
        public void tick(ServerPlayer p, int tier) {
            // Re-evaluated every tick, so inflation ends on its own once game time passes the
            // stored tick, without clearing the key.
            boolean puffed = p.getPersistentData().getLong("arcana_puff_until") > now(p);

            ((Shapeshifter) p).arcana$charge(puffed ? 2 : 0);
            // Damage pulses only on every tenth player tick, about eight pulses in one four-second
            // inflation.
            if (!puffed || p.tickCount % 10 != 0) {
                return;
            }

            // Enemies within 1.35 blocks of the player's position.
            for (var enemy : ArtsTargets.enemies(p, p.position(), 1.35, 12)) {
                // Deals 2 + tier thorns damage (3 at tier 1). Poison for 60 + 20 × tier ticks is
                // added only when the hit lands.
                if (ArtsTargets.hit(p, "arcana:wild_shape", enemy, p.position(), 2 + tier, DamageTypes.THORNS)) {
                    enemy.addEffect(new MobEffectInstance(MobEffects.POISON, 60 + 20 * tier, 0), p);
                }
            }
        }

        @Override
        public void leave(ServerPlayer p) {
            p.getPersistentData().remove("arcana_puff_until");
        }
    }

    /**
     * A form's ranged attack: kind 0 the guardian eye beam, 1 the ghast fireball, 2 dragon breath.
     * Shields stop every kind; fireball and breath burst where they run out or hit terrain.
     */
    private record Shot(int kind) implements WildShape.Behaviour {

        @Override
        public void act(ServerPlayer p, int tier) {
            // Mana cost and excuse ticks by kind: beam 7/60, fireball 10/80, breath 18/90.
            pay(p, kind == 2 ? 18 : kind == 1 ? 10 : 7,
                    kind == 2 ? 90 : kind == 1 ? 80 : 60);

            // The base damage is multiplied by the player's mastery factor, so a fireball with
            // factor 1.0 threatens 9 and its splash 4.5.
            float damage = (kind == 2 ? 14 : kind == 1 ? 9 : 8) * (float) SpellMastery.damage(p, "arcana:wild_shape");
            Vec3 origin = p.getEyePosition();
            Vec3 heading = p.getLookAngle();

            // The beam is fast, thin and short-lived (speed 4.0, radius 0.12, life 16). Fireball
            // and breath move at 1.2 with radius 0.35 and life 40.
            ArtsShots.shot(p, "arcana:wild_shape", SHOT_STYLE, kind, origin, heading.scale(kind == 0 ? 4.0 : 1.2))
                    .radius(kind == 0 ? 0.12 : 0.35)
                    .life(kind == 0 ? 16 : 40)
                    .power(SpellMastery.level(p, "arcana:wild_shape"), tier)
                    .threat(damage)
                    .fade(12)
                    .onStep((s, shot) -> {
                        // Traces this step's segment and skips entities already in shot.hit, so
                        // one target is not struck twice by the same shot.
                        var ray = SpellRays.trace(s, shot.pos, shot.pos.add(shot.vel), shot.radius,
                                e -> !shot.hit.contains(e.getUUID()));
                        // Looks for a shield between the shot and the trace's end. If one is
                        // there, the shot is moved onto it and ended as BLOCKED, which onEnd
                        // treats as no burst.
                        var stop = ProtectionShields.clip(shot.level, shot.pos, ray.at(), s);
                        if (stop != null) {
                            shot.pos = stop.at();
                            ArtsShots.stop(shot, ArtsShots.Ending.BLOCKED);
                        }
                    })
                    .onHit((s, shot, target, at) -> {
                        // The hit is always attempted; ignition for three seconds follows only for
                        // the fireball and only when the hit landed.
                        if (ArtsTargets.hit(s, "arcana:wild_shape", target, at, damage,
                                kind == 1 ? DamageTypes.IN_FIRE : DamageTypes.MAGIC) && kind == 1) {
                            target.igniteForSeconds(3.0f);
                        }
                    })
                    .onEnd((s, shot, at, how) -> {
                        // Because && binds tighter than ||, only a fireball or breath that ended
                        // SPENT or TERRAIN with a known owner reaches the burst; a BLOCKED end
                        // returns here.
                        if (s == null || kind == 0 || how != ArtsShots.Ending.SPENT && how != ArtsShots.Ending.TERRAIN) {
                            return;
                        }
                        // The visual radius matches the damage radius below, 3.0 for breath and
                        // 2.0 for fireball.
                        ArtsVisuals.make(shot.level, SHOT_STYLE).owner(s).part(kind + 3).at(at)
                                .vector(shot.vel).radius(kind == 2 ? 3.0 : 2.0).duration(22).send();
                        for (var target : ArtsTargets.enemies(s, at, kind == 2 ? 3.0 : 2.0, 24)) {
                            // Skips targets already struck directly, targets with a block between
                            // the burst point and their eyes, and targets behind a shield.
                            if (shot.hit.contains(target.getUUID()) || shot.level.clip(new ClipContext(at,
                                    target.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                                    s)).getType() != HitResult.Type.MISS
                                    || ProtectionShields.clip(shot.level, at, target.getEyePosition(), s) != null) {
                                continue;
                            }
                            // Splash deals half the shot damage: a breath at factor 1.0 deals 7 as
                            // dragon-breath damage, while a fireball splash stays fire damage.
                            ArtsTargets.hit(s, "arcana:wild_shape", target, at, damage * 0.5f,
                                    kind == 1 ? DamageTypes.IN_FIRE : DamageTypes.DRAGON_BREATH);
                        }
                    })
                    .launch();

            // Played at the player's block after launch, with a null player so every nearby
            // listener hears it.
            p.level().playSound(null, p.blockPosition(), kind == 0 ? SoundEvents.GUARDIAN_ATTACK
                    : kind == 1 ? SoundEvents.GHAST_SHOOT : SoundEvents.ENDER_DRAGON_SHOOT,
                    SoundSource.PLAYERS, 0.8f, 1.0f);
        }
    }

    // ---- Forms ----------------------------------------------------------------------------

    public static final WildShape.Form OCELOT = new WildShape.Form.Builder("ocelot")
            .entity("minecraft:ocelot")
            .option("Ocelot", "A nimble jungle cat. Run quickly, land softly and sniff out nearby creatures with R.", "shape_ocelot")
            .opens(0, 2)
            .health(20f)
            .attack(3f)
            .pace(0.35, 0.50, 0.65)
            .camera(0.65f)
            .size(0.60f, 0.70f, 0.50f, 0.70f, 0.40f)
            .softFall()
            .action(1, "Sniff")
            .sounds(() -> SoundEvents.OCELOT_HURT, () -> SoundEvents.OCELOT_AMBIENT,
                    () -> SoundEvents.OCELOT_DEATH, s -> SoundEvents.OCELOT_AMBIENT)
            .build();

    public static final WildShape.Form FOX = new WildShape.Form.Builder("fox")
            .entity("minecraft:fox")
            .option("Fox",
                    "A quick fox with a soft landing. Press R to pounce; your next bite within two seconds hits harder.",
                    "shape_fox")
            .opens(0, 3)
            .health(20f)
            .attack(3f)
            .pace(0.30, 0.45, 0.60)
            .camera(0.65f)
            .size(0.60f, 0.70f, 0.50f, 0.70f, 0.40f)
            .softFall()
            .jump(0.15)
            .action(3, "Pounce")
            .behaviour(new Pounce())
            .sounds(() -> SoundEvents.FOX_HURT, () -> SoundEvents.FOX_AMBIENT,
                    () -> SoundEvents.FOX_DEATH, s -> SoundEvents.FOX_AMBIENT)
            .build();

    /**
     * Its R action is SwimBurst, which refuses on land before any mana is taken.
     */
    public static final WildShape.Form TROPICAL_FISH = new WildShape.Form.Builder("tropical_fish")
            .entity("minecraft:tropical_fish")
            .option("Tropical Fish",
                    "A tiny, colourful reef fish. Breathe underwater and swim quickly; press R for a swimming burst.",
                    "shape_fish")
            .opens(0, 1)
            .health(8f)
            .pace(-0.60, -0.55, -0.5)
            .camera(0.45f)
            .size(0.5f, 0.4f, 0.25f, 0.4f, 0.25f)
            .swim(1.4)
            .aquatic()
            .action(3, "Swim burst")
            .behaviour(new SwimBurst())
            .build();

    /**
     * The Puff behaviour supplies both the inflate action and the per-tick spine damage, which
     * needs its tick to be called while the form is worn.
     */
    public static final WildShape.Form PUFFERFISH = new WildShape.Form.Builder("pufferfish")
            .entity("minecraft:pufferfish")
            .option("Pufferfish",
                    "Breathe underwater. Press R to inflate for four seconds and poison nearby enemies that touch your spines.",
                    "shape_puffer")
            .opens(0, 4)
            .health(14f)
            .pace(-0.60, -0.55, -0.5)
            .camera(0.55f)
            .size(0.70f, 0.70f, 0.45f, 0.70f, 0.45f)
            .swim(0.7)
            .aquatic()
            .action(3, "Inflate")
            .behaviour(new Puff())
            .build();

    public static final WildShape.Form ZOMBIFIED_PIGLIN = new WildShape.Form.Builder("zombified_piglin")
            .entity("minecraft:zombified_piglin")
            .option("Zombified Piglin",
                    "A fireproof undead body. Keep using your equipment, with tougher skin and stronger melee blows.",
                    "shape_piglin")
            .opens(0, 7)
            .health(30f)
            .pace(0.0, 0.10, 0.20)
            .size(0.60f, 1.80f, 1.62f, 1.50f, 1.27f)
            .hands()
            .armor(2.0)
            .damage(2.0)
            .fireproof()
            .sounds(() -> SoundEvents.ZOMBIFIED_PIGLIN_HURT, () -> SoundEvents.ZOMBIFIED_PIGLIN_AMBIENT,
                    () -> SoundEvents.ZOMBIFIED_PIGLIN_DEATH, s -> SoundEvents.ZOMBIFIED_PIGLIN_AMBIENT)
            .build();

    /**
     * Shot kind 0 fires the beam; onEnd returns before the burst for this kind, so it only damages
     * what it touches.
     */
    public static final WildShape.Form GUARDIAN = new WildShape.Form.Builder("guardian")
            .entity("minecraft:guardian")
            .option("Guardian",
                    "Breathe underwater and swim strongly. Press R to fire an eye beam along your aim. Auras and shields can intercept it.",
                    "shape_guardian")
            .opens(1, 0)
            .health(40f)
            .attack(5f)
            .armor(3.0)
            .pace(-0.5, -0.40, -0.30)
            .camera(1.00f)
            .size(0.95f, 0.95f, 0.60f, 0.95f, 0.60f)
            .swim(1.5)
            .aquatic()
            .action(3, "Eye beam")
            .behaviour(new Shot(0))
            .sounds(() -> SoundEvents.GUARDIAN_HURT, () -> SoundEvents.GUARDIAN_AMBIENT,
                    () -> SoundEvents.GUARDIAN_DEATH, s -> SoundEvents.GUARDIAN_AMBIENT)
            .build();

    /**
     * Shot kind 1 fires the fireball, which sets direct hits alight and bursts for half damage.
     */
    public static final WildShape.Form GHAST = new WildShape.Form.Builder("ghast")
            .entity("minecraft:ghast")
            .option("Ghast",
                    "A floating, fireproof body. Double-tap jump to fly; press R to launch an explosive fireball. Auras can turn or absorb it.",
                    "shape_ghast")
            .opens(1, 0)
            .health(40f)
            .pace(-0.30, -0.20, -0.10)
            .camera(2.30f)
            .size(3.00f, 3.00f, 1.80f, 3.00f, 1.80f)
            .flies(0.055f, 0.065f, 0.08f)
            .fireproof()
            .action(3, "Fireball")
            .behaviour(new Shot(1))
            .sounds(() -> SoundEvents.GHAST_HURT, () -> SoundEvents.GHAST_AMBIENT,
                    () -> SoundEvents.GHAST_DEATH, s -> SoundEvents.GHAST_AMBIENT)
            .build();

    /**
     * Shot kind 2 fires dragon breath, the costliest and strongest shot with the widest 3.0-block
     * burst.
     */
    public static final WildShape.Form ENDER_DRAGON = new WildShape.Form.Builder("ender_dragon")
            .entity("minecraft:ender_dragon")
            .option("Ender Dragon",
                    "A huge flying dragon with powerful bites. Double-tap jump to fly; press R to spit dragon breath. Auras can intercept the breath.",
                    "shape_dragon")
            .opens(2, 0)
            .health(120f)
            .attack(12f)
            .armor(6.0)
            .sturdy(0.8)
            .pace(-0.20, 0.00, 0.15)
            .camera(3.40f)
            .size(5.00f, 3.50f, 2.30f, 3.50f, 2.30f)
            .flies(0.080f, 0.095f, 0.11f)
            .fireproof()
            .action(3, "Dragon breath")
            .behaviour(new Shot(2))
            .sounds(() -> SoundEvents.ENDER_DRAGON_HURT, () -> SoundEvents.ENDER_DRAGON_GROWL,
                    () -> SoundEvents.ENDER_DRAGON_DEATH, s -> SoundEvents.ENDER_DRAGON_AMBIENT)
            .build();

    public static final WildShape.Form DISGUISE = new WildShape.Form.Builder("player_disguise")
            .entity("minecraft:player")
            .kin(null)
            .option("Player Disguise",
                    "Wear the skin and name of a player you have seen, including in chat. You keep your own abilities, equipment and stats. R chooses a remembered appearance.",
                    "shape_disguise")
            .opens(1, 0)
            .health(20f)
            .size(0.60f, 1.80f, 1.62f, 1.50f, 1.27f)
            .hands()
            .cosmetic()
            .action(3, "Choose disguise")
            .behaviour(new WildShapeDisguises.Disguise())
            .build();
}
