package dev.arcana.race;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.lucifer.Lucifer;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.server.SpellDamage;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server mechanics of the second-Path races: damage multipliers, after-blow effects,
 * immunities, stealth and per-tick upkeep, plus the feats that lead toward these races.
 */
@EventBusSubscriber(modid = "arcana")
public final class SecondPaths {
    public static final String FEATURE = "Races";

    // Seraph: stronger Light spells, harder melee blows against the undead.
    public static final float SERAPH_LIGHT = 1.25f;
    public static final float SERAPH_UNDEAD = 1.5f;
    // ... and more harm taken from Shadow spells and Nether creatures.
    public static final float SERAPH_SHADOW = 1.25f;

    // Shadowcat: a blow from hiding is trebled, and bright light weakens every blow.
    public static final float AMBUSH = 3.0f;
    public static final float BRIGHT = 0.85f;
    public static final int HIDDEN_LIGHT = 7;
    public static final int BRIGHT_LIGHT = 13;
    public static final int REVEALED_TICKS = 3 * 20;
    public static final int AMBUSH_GRACE = 10;
    public static final int NIGHT_VISION_EVERY = 5 * 20;

    // Fenrir: hurt more by fire, immune to freezing, and the third quick blow
    // on the same prey freezes it.
    public static final float FENRIR_FIRE = 1.25f;
    public static final int CHILL_TICKS = 3 * 20;
    public static final int CHILL_STREAK = 3;
    public static final int CHILL_WINDOW = 4 * 20;
    public static final int CHILL_FREEZE = 20;
    // Radius of the frost walk around the feet.
    public static final double FROST_RADIUS = 2.5;

    // Banshee: stronger at night.
    public static final float BANSHEE_NIGHT = 1.2f;
    // ... and hurt more by Light spells.
    public static final float BANSHEE_LIGHT = 1.25f;

    // Geode Sentinel: a share of melee harm goes back to the attacker, but
    // explosions hurt more.
    public static final float GEODE_REFLECT = 0.25f;
    public static final float GEODE_BLAST = 1.5f;

    // Sporemother: hurt more by fire, poisons with its blows and mends in the dark.
    public static final float SPOREMOTHER_FIRE = 1.5f;
    public static final int SPORE_POISON = 3 * 20;
    public static final int DARK_MEND_EVERY = 4 * 20;

    // The Krakenborn: at home in the deep and weakened on dry land.
    public static final float KRAKEN_DEEP = 1.3f;
    public static final float KRAKEN_DRY = 0.85f;
    public static final int DRY_AFTER = 15 * 20;
    // Ink: a close attacker is blinded and thrown off its pursuit, then the
    // ink needs INK_COOLDOWN ticks to come back.
    public static final int INK_COOLDOWN = 10 * 20;
    public static final int INK_TICKS = 3 * 20;
    // Naga venom: a stronger, longer poison on each blow.
    public static final int NAGA_VENOM = 4 * 20;
    // Minimum ticks between two lightning strikes that count toward the primordial feat.
    public static final int STRUCK_EVERY = 40;
    // Farthest distance at which an attacker can be inked.
    public static final double INK_REACH = 8.0;

    private static final String DRY = "arcana_krakenborn_dry";

    private static final class Body {
        /**
         * Long.MIN_VALUE / 2 stands for "never": now minus it stays positive without overflowing,
         * so every "within N ticks" check fails until a real tick is stored. Plain MIN_VALUE would
         * overflow on subtraction and look recent.
         */
        long hiddenAt = Long.MIN_VALUE / 2;
        long revealedUntil;
        long chillAt = Long.MIN_VALUE / 2;
        long inkReady;
        long struckAt = Long.MIN_VALUE / 2;
        boolean ambushed;
        UUID chillTarget;
        int chillStreak;
        int heavenSeconds;
        int darkSeconds;
        float exhaustion = -1f;
    }

    private static final Map<UUID, Body> BODIES = new HashMap<>();

    private record Inked(UUID kraken, long until) {}
    // Mobs blinded by a Krakenborn's ink, keyed by the mob's UUID.
    private static final Map<UUID, Inked> INKED = new HashMap<>();

    private SecondPaths() {}

    private static Body body(ServerPlayer player) {
        return BODIES.computeIfAbsent(player.getUUID(), id -> new Body());
    }

    private static long now(ServerPlayer player) {
        return player.server.getTickCount();
    }

    static int light(ServerPlayer player) {
        return player.level().getMaxLocalRawBrightness(BlockPos.containing(player.getEyePosition()));
    }

    /** A Shadowcat that was sneaking in deep shadow within the last tick. */
    public static boolean hidden(ServerPlayer player) {
        Body body = BODIES.get(player.getUUID());
        // Hidden lasts one tick: the tick handler refreshes hiddenAt every tick while the player
        // sneaks in shadow, so "within 1" means hidden this tick or the last.
        return body != null && now(player) - body.hiddenAt <= 1
                && RaceTraits.race(player).equals("shadowcat");
    }

    /** Recently unseen: the window in which the first blow lands as an ambush. */
    static boolean ambushing(ServerPlayer player) {
        Body body = BODIES.get(player.getUUID());
        // Unlike hidden(), this keeps AMBUSH_GRACE ticks of leeway after the last hidden tick, so
        // a blow can still count as an ambush after standing up or stepping into light. It does
        // not check the race; dealt() only calls it for a Shadowcat.
        return body != null && now(player) - body.hiddenAt <= AMBUSH_GRACE;
    }

    /** Whether the spell currently landing belongs to the given school. */
    static boolean school(DamageSource source, String kind) {
        // The school comes from the spell id Vampires reports as landing now, not from the
        // DamageSource; the source parameter is not read. Without a spell landing, no school
        // matches.
        String id = Vampires.spellLanding();
        if (id == null) {
            return false;
        }
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
        return spell != null && SpellTypes.types(spell).contains(kind);
    }

    /** A Krakenborn that has been out of water long enough to dry out. */
    static boolean dry(ServerPlayer player) {
        // DRY counts seconds out of water and is kept in persistent data, so it survives logout.
        // Dry means at least DRY_AFTER, which is 300 seconds.
        return player.getPersistentData().getInt(DRY) >= DRY_AFTER
                && RaceTraits.race(player).equals("krakenborn");
    }

    /** Night in a world with a day cycle, or a biome cold enough to snow. */
    static boolean cold(ServerPlayer player) {
        Level level = player.level();
        BlockPos pos = player.blockPosition();
        // A dimension with fixed time has no night, so isNight alone is not enough there; the snow
        // check still applies.
        return (!level.dimensionType().hasFixedTime() && level.isNight())
                || level.getBiome(pos).value().coldEnoughToSnow(pos);
    }

    // Nether creatures a Seraph takes extra harm from, named by type; Lucifer counts too.
    private static final Set<EntityType<?>> NETHER = Set.of(EntityType.BLAZE, EntityType.GHAST,
            EntityType.WITHER_SKELETON, EntityType.PIGLIN, EntityType.PIGLIN_BRUTE,
            EntityType.ZOMBIFIED_PIGLIN, EntityType.HOGLIN, EntityType.ZOGLIN,
            EntityType.MAGMA_CUBE, EntityType.STRIDER, EntityType.WITHER);

    static boolean nether(Entity entity) {
        return entity != null && (NETHER.contains(entity.getType()) || entity instanceof Lucifer);
    }

    /** A player's melee attack — not a projectile, a fall, a flame, or magic. */
    static boolean blow(DamageSource source) {
        return source.is(DamageTypes.PLAYER_ATTACK);
    }

    /** Damage multiplier for harm dealt, by the attacker's race. */
    static float dealt(ServerPlayer attacker, RaceData.Character data, DamageSource source,
             LivingEntity victim) {
        boolean blow = blow(source);
        // Factors in each branch multiply. For example, a Seraph's Light spell meleeing an undead
        // would give 1.25 * 1.5 = 1.875, though only a melee blow gets the undead factor.
        return switch (data.race().getPath()) {
            case "seraph" -> (school(source, "Light") ? SERAPH_LIGHT : 1.0f)
                    * (blow && victim.getType().is(EntityTypeTags.UNDEAD) ? SERAPH_UNDEAD : 1.0f);
            case "shadowcat" -> {
                // Bright light applies to every kind of harm, not just blows. An ambush pounce in
                // bright light gives 0.85 * 3.0 * 1.5 = 3.825.
                float factor = light(attacker) >= BRIGHT_LIGHT ? BRIGHT : 1.0f;
                if (blow && ambushing(attacker)) {
                    factor *= AMBUSH;
                    // The flag tells landed() to reveal the Shadowcat once the damage goes
                    // through. It is set even if the blow is later cancelled.
                    body(attacker).ambushed = true;
                }
                if (blow && PathAbilities.pouncing(attacker)) {
                    factor *= 1.5f;
                }
                yield factor;
            }
            // The ?: operator binds looser than &&, so night in a world with a day cycle gives 1.2
            // and anything else gives 1.0.
            case "banshee" -> !attacker.level().dimensionType().hasFixedTime()
                    && attacker.level().isNight() ? BANSHEE_NIGHT : 1.0f;
            // The deep bonus needs a melee blow, the eyes under water and a position below sea
            // level. Being dry is applied separately, so it can lower any damage.
            case "krakenborn" -> (blow && attacker.isUnderWater()
                        && attacker.getY() < attacker.level().getSeaLevel() ? KRAKEN_DEEP : 1.0f)
                        * (dry(attacker) ? KRAKEN_DRY : 1.0f);
            default -> 1.0f;
        };
    }

    /** Damage multiplier for harm taken, by the victim's race. */
    static float taken(ServerPlayer victim, RaceData.Character data, DamageSource source) {
        return switch (data.race().getPath()) {
            case "seraph" -> school(source, "Shadow")
                    || nether(source.getEntity()) ? SERAPH_SHADOW : 1.0f;
            // A factor of 0 makes freezing harm vanish for a Fenrir. The fire check is only
            // reached when the harm is not freezing.
            case "fenrir" -> source.is(DamageTypeTags.IS_FREEZING)
                    ? 0.0f
                    : source.is(DamageTypeTags.IS_FIRE) ? FENRIR_FIRE : 1.0f;
            case "banshee" -> school(source, "Light") ? BANSHEE_LIGHT : 1.0f;
            case "geode_sentinel" -> source.is(DamageTypeTags.IS_EXPLOSION)
                    ? GEODE_BLAST : 1.0f;
            case "sporemother" -> source.is(DamageTypeTags.IS_FIRE) ? SPOREMOTHER_FIRE : 1.0f;
            default -> 1.0f;
        };
    }

    /** After-blow effects: the ambush reveal, chill, spore poison and venom. */
    @SubscribeEvent
    public static void landed(LivingDamageEvent.Post event) {
        // A self-hit and harm fully absorbed to zero leave no after-effects.
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || attacker == event.getEntity() || event.getNewDamage() <= 0) {
            return;
        }
        String race = RaceTraits.race(attacker);
        // This returns early so that Body entries are not created for races that have no
        // after-blow effects.
        if (!race.equals("shadowcat") && !race.equals("fenrir")
                && !race.equals("sporemother") && !race.equals("naga")) {
            return;
        }
        Guard.run(FEATURE, attacker, () -> {
            Body body = body(attacker);
            LivingEntity victim = event.getEntity();
            if (race.equals("shadowcat") && body.ambushed) {
                body.ambushed = false;
                // The reveal clears the hidden state and blocks new hiding for REVEALED_TICKS,
                // because the tick handler requires now >= revealedUntil.
                body.hiddenAt = Long.MIN_VALUE / 2;
                body.revealedUntil = now(attacker) + REVEALED_TICKS;
                ServerLevel level = attacker.serverLevel();
                level.sendParticles(ParticleTypes.SQUID_INK, victim.getX(),
                        victim.getY() + victim.getBbHeight() * 0.6, victim.getZ(),
                        10, 0.3, 0.3, 0.3, 0.02);
                level.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                        SoundEvents.CAT_HISS, SoundSource.PLAYERS, 0.8f, 0.7f);
            }
            if (race.equals("fenrir") && blow(event.getSource()) && victim.isAlive()) {
                chill(attacker, body, victim);
            }
            if (race.equals("sporemother") && blow(event.getSource()) && victim.isAlive()) {
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, SPORE_POISON, 0),
                        attacker);
            }
            if (race.equals("naga") && blow(event.getSource()) && victim.isAlive()) {
                // Amplifier 1 is Poison II, which is stronger and lasts longer than the
                // Sporemother's level-0 spores.
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, NAGA_VENOM, 1),
                        attacker);
            }
        });
    }

    /**
     * A Krakenborn struck from close range blinds the attacker with ink, and a
     * mob that struck it briefly loses its pursuit.
     */
    @SubscribeEvent
    public static void inked(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer kraken) || event.getNewDamage() <= 0
                || !kraken.isAlive()
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)
                || attacker == kraken || !attacker.isAlive()
                || attacker.distanceToSqr(kraken) > 8.0 * 8.0
                || !RaceTraits.race(kraken).equals("krakenborn")) {
            return;
        }
        Guard.run(FEATURE, kraken, () -> {
            Body body = body(kraken);
            long now = now(kraken);
            // The cooldown is checked per Krakenborn. A blow during the cooldown gives no ink at
            // all.
            if (now < body.inkReady) {
                return;
            }
            body.inkReady = now + INK_COOLDOWN;
            attacker.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, INK_TICKS, 0),
                    kraken);
            // Expired entries are pruned only here, when new ink lands. Lookups still check
            // `until` on their own, so stale entries left in between are harmless.
            INKED.values().removeIf(t -> t.until <= now);
            // Bosses are blinded but keep their pursuit and target.
            if (attacker instanceof Mob mob && !ArtsTargets.boss(mob)) {
                INKED.put(mob.getUUID(), new Inked(kraken.getUUID(), now + INK_TICKS));
                // Only a target that is this Krakenborn is dropped; target() then blocks
                // re-targeting it until the ink expires.
                if (mob.getTarget() == kraken) {
                    mob.setTarget(null);
                }
                mob.getNavigation().stop();
            }
            // An ink trail from the Krakenborn to the attacker's face, and a cloud there.
            ServerLevel level = kraken.serverLevel();
            Vec3 from = kraken.getEyePosition().add(0.0, -0.5, 0.0);
            Vec3 face = attacker.getEyePosition();
            for (int i = 1; i <= 6; i++) {
                // i / 7.0 for i = 1..6 places six puffs strictly between the two points, leaving
                // out both ends.
                Vec3 p = from.lerp(face, i / 7.0);
                level.sendParticles(ParticleTypes.SQUID_INK, p.x, p.y, p.z,
                        2, 0.08, 0.08, 0.08, 0.01);
            }
            level.sendParticles(ParticleTypes.SQUID_INK, face.x, face.y, face.z,
                    22, 0.35, 0.3, 0.35, 0.03);
            level.sendParticles(ParticleTypes.GLOW_SQUID_INK, face.x, face.y, face.z,
                    5, 0.3, 0.25, 0.3, 0.02);
            level.playSound(null, kraken.getX(), kraken.getY(), kraken.getZ(),
                    SoundEvents.SQUID_SQUIRT, SoundSource.PLAYERS, 1.0f, 0.75f);
        });
    }

    private static boolean inked(LivingEntity mob, ServerPlayer player) {
        Inked t = INKED.get(mob.getUUID());
        // Ink only hides the Krakenborn that inked this mob, and only until `until`.
        return t != null && t.kraken.equals(player.getUUID()) && now(player) < t.until;
    }

    /**
     * Lightning striking an Elemental counts toward the primordial feat, at most
     * once every {@link #STRUCK_EVERY} ticks.
     */
    @SubscribeEvent
    public static void thunderstruck(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getNewDamage() <= 0
                || !player.isAlive()
                || !event.getSource().is(DamageTypeTags.IS_LIGHTNING)) {
            return;
        }
        Guard.run(FEATURE, player, () -> {
            if (!RaceEvolutions.race(player, RaceCatalog.ELEMENTAL)) {
                return;
            }
            Body body = body(player);
            long now = now(player);
            // Since struckAt starts at "never", the first strike always counts; later strikes
            // count only STRUCK_EVERY = 40 ticks apart.
            if (now - body.struckAt < STRUCK_EVERY) {
                return;
            }
            body.struckAt = now;
            RaceEvolutions.feat(player, "primordial.struck", 1);
        });
    }

    /**
     * A Geode Sentinel hit directly by a living attacker sends a share of the harm
     * back as thorns damage; thorns themselves are never reflected, so two
     * Sentinels cannot trade reflections forever.
     */
    @SubscribeEvent
    public static void struck(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)
                || event.getNewDamage() <= 0) {
            return;
        }
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker || attacker == victim
                || source.is(DamageTypes.THORNS) || !attacker.isAlive()
                || !RaceTraits.race(victim).equals("geode_sentinel")) {
            return;
        }
        Guard.run(FEATURE, victim, () -> {
            // The reflected share is a quarter of the damage taken, for example 8 becomes 2. It is
            // dealt as thorns so the THORNS check above stops two Sentinels from bouncing it back
            // and forth.
            SpellDamage.power(attacker, () -> attacker.hurt(
                    victim.damageSources().thorns(victim), event.getNewDamage() * GEODE_REFLECT));
            ServerLevel level = victim.serverLevel();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.AMETHYST_CLUSTER.defaultBlockState()), attacker.getX(),
                    attacker.getY() + attacker.getBbHeight() * 0.6, attacker.getZ(),
                    6, 0.2, 0.2, 0.2, 0.05);
        });
    }

    private static void chill(ServerPlayer attacker, Body body, LivingEntity victim) {
        long now = now(attacker);
        // The streak continues only on the same prey within CHILL_WINDOW ticks of the last chill.
        // A different victim or a longer pause starts it over at 1.
        if (victim.getUUID().equals(body.chillTarget) && now - body.chillAt <= CHILL_WINDOW) {
            body.chillStreak++;
        } else {
            body.chillTarget = victim.getUUID();
            body.chillStreak = 1;
        }
        body.chillAt = now;
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, CHILL_TICKS, 0),
                attacker);
        // The counter resets on the third blow even against a boss, so a boss is slowed but never
        // frozen and the streak does not keep building.
        if (body.chillStreak >= CHILL_STREAK) {
            body.chillStreak = 0;
            if (!ArtsTargets.boss(victim)) {
                PathAbilities.freeze(attacker, victim, CHILL_FREEZE);
            }
        }
    }

    /** Racial immunities: wither for Seraphs, poison for Sporemothers, Nagas and Rat Lords, hunger for Rat Lords. */
    @SubscribeEvent
    public static void effect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getEffectInstance() == null) {
            return;
        }
        Holder<MobEffect> effect = event.getEffectInstance().getEffect();
        String race = RaceTraits.race(player);
        // Holder equality compares the effect against the registered MobEffects holders.
        if ((effect.equals(MobEffects.WITHER) && race.equals("seraph"))
                || (effect.equals(MobEffects.POISON)
                    && (race.equals("sporemother") || race.equals("naga")
                        || race.equals("rat_lord")))
                || (effect.equals(MobEffects.HUNGER) && race.equals("rat_lord"))) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /** A hidden Shadowcat goes unnoticed; a Banshee is harder to notice. */
    @SubscribeEvent
    public static void noticed(LivingEvent.LivingVisibilityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (hidden(player)) {
            // modifyVisibility multiplies, so 0.0 hides the player entirely and 0.6 cuts the
            // detection range to 60 percent.
            event.modifyVisibility(0.0);
        } else if (RaceTraits.race(player).equals("banshee")) {
            event.modifyVisibility(0.6);
        }
    }

    /** Unprovoked mobs cannot target a hidden Shadowcat, and inked mobs cannot target their Krakenborn. */
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) {
            return;
        }
        if ((hidden(player) && !provoked(event.getEntity(), player))
                || inked(event.getEntity(), player)) {
            event.setCanceled(true);
        }
    }

    private static boolean provoked(LivingEntity mob, ServerPlayer player) {
        // Provoked means the mob was hurt by this player within the last REVEALED_TICKS of the
        // mob's own ticks.
        return mob.getLastHurtByMob() == player
                && mob.tickCount - mob.getLastHurtByMobTimestamp() <= REVEALED_TICKS;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()
                || !player.isAlive()) {
            return;
        }
        String race = RaceTraits.race(player);
        // Players with no race are skipped only when they have no Body. A former Shadowcat that
        // still has one keeps going, so hiddenAt gets cleared below.
        if (race.isEmpty() && !BODIES.containsKey(player.getUUID())) {
            return;
        }
        Guard.run(FEATURE, player, () -> {
            Body body = body(player);
            long now = now(player);
            switch (race) {
                case "shadowcat" -> {
                    // The 400-tick effect is renewed every 100 ticks, so it never runs low enough
                    // to flicker.
                    if (player.tickCount % NIGHT_VISION_EVERY == 0) {
                        player.addEffect(new MobEffectInstance(
                                MobEffects.NIGHT_VISION, 400, 0, true, false, false));
                    }
                    // Hiding is refused while revealed, so sneaking right after an ambush does not
                    // hide again.
                    if (player.isShiftKeyDown() && now >= body.revealedUntil
                            && light(player) <= HIDDEN_LIGHT) {
                        body.hiddenAt = now;
                    }
                    // While hidden, mobs that were not provoked lose their target.
                    if (now - body.hiddenAt <= 1 && player.tickCount % 10 == 0) {
                        for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class,
                                player.getBoundingBox().inflate(32.0),
                                mob -> mob.getTarget() == player && !provoked(mob, player))) {
                            mob.setTarget(null);
                        }
                    }
                }
                case "fenrir" -> {
                    // Clearing the frozen ticks every tick keeps the powder snow freeze from
                    // building up.
                    if (player.getTicksFrozen() > 0) {
                        player.setTicksFrozen(0);
                    }
                    if (player.onGround() && !player.isShiftKeyDown() && !player.isPassenger()
                            && player.tickCount % 2 == 0) {
                        frostWalk(player);
                    }
                }
                case "sporemother" -> {
                    hunger(player, body);
                    if (player.tickCount % DARK_MEND_EVERY == 0 && light(player)
                            <= HIDDEN_LIGHT && player.getHealth() < player.getMaxHealth()) {
                        player.heal(2.0f);
                    }
                }
                case "krakenborn" -> krakenborn(player);
                case "scroom" -> {
                    // A minute of decomposing in the dark counts toward the Sporemother feat.
                    if (player.tickCount % 20 == 0 && RaceTraits.decomposing(player)
                            && light(player) <= HIDDEN_LIGHT && ++body.darkSeconds >= 60) {
                        body.darkSeconds = 0;
                        RaceEvolutions.feat(player, "sporemother.dark", 1);
                    }
                }
                default -> {
                }
            }
            if (!race.equals("shadowcat")) {
                body.hiddenAt = Long.MIN_VALUE / 2;
            }
        });
    }

    /** Night vision under water, and drying out on land. */
    private static void krakenborn(ServerPlayer player) {
        if (player.isEyeInFluid(FluidTags.WATER)) {
            if (player.tickCount % 20 == 0) {
                // A duration of 260 and the ambient, hidden flags mark this effect so unsight()
                // can tell it apart from potion night vision.
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0,
                        true, false, false));
            }
        } else if (player.tickCount % 10 == 0) {
            unsight(player);
        }
        // The drying count advances only on whole seconds.
        if (player.tickCount % 20 != 0) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        int dry = tag.getInt(DRY);
        if (player.isInWaterRainOrBubble()) {
            // The "wet" message shows only when leaving the fully dried state; passives are
            // reapplied whenever any dryness is cleared.
            if (dry >= DRY_AFTER) {
                player.displayClientMessage(ArcanaText.tr(
                        "arcana.second_path.krakenborn.wet").withStyle(
                        style -> style.withColor(0x7FD8E8)), true);
            }
            if (dry > 0) {
                tag.remove(DRY);
                RacePassives.apply(player);
            }
        } else if (dry < DRY_AFTER) {
            tag.putInt(DRY, dry + 1);
            // The message and the passive refresh fire once, on the exact tick dryness is reached.
            // The counter then stops at DRY_AFTER.
            if (dry + 1 == DRY_AFTER) {
                player.displayClientMessage(ArcanaText.tr(
                        "arcana.second_path.krakenborn.drying").withStyle(
                        style -> style.withColor(0xD8A86A)), true);
                RacePassives.apply(player);
            }
        }
    }

    /** Removes only the ambient, hidden night vision granted under water. */
    private static void unsight(ServerPlayer player) {
        MobEffectInstance vision = player.getEffect(MobEffects.NIGHT_VISION);
        // These checks match the under-water grant; potion or Shadowcat night vision of 400 ticks
        // is left alone.
        if (vision != null && vision.isAmbient() && !vision.isVisible()
                && vision.getDuration() <= 260) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    /** Frosted ice forms under the feet over open water source blocks. */
    private static void frostWalk(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos feet = player.blockPosition().below();
        BlockState ice = Blocks.FROSTED_ICE.defaultBlockState();
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-2, 0, -2), feet.offset(2, 0, 2))) {
            // The 5x5 square is trimmed to a disc of radius 2.5 around the player, which drops the
            // corners: a corner 2 and 2 away is about 2.83 away.
            if (pos.distToCenterSqr(player.getX(), pos.getY() + 0.5, player.getZ()) > FROST_RADIUS * FROST_RADIUS) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Only still source water with air above turns to ice, and only where protection
            // allows it and no entity blocks the spot.
            if (state.is(Blocks.WATER) && state.getValue(LiquidBlock.LEVEL) == 0
                    && level.getBlockState(pos.above()).isAir()
                    && ProtectionShields.permits(level, pos, player)
                    && level.isUnobstructed(ice, pos, CollisionContext.empty())) {
                // betweenClosed reuses one mutable position, so it is copied before being stored
                // in the event.
                BlockPos at = pos.immutable();
                if (level.setBlockAndUpdate(at, ice)) {
                    level.gameEvent(GameEvent.BLOCK_PLACE, at, GameEvent.Context.of(player));
                }
            }
        }
    }

    /** Each minute of meditation by a Human counts toward the Seraph feat. */
    public static void meditated(ServerPlayer player) {
        Guard.run(FEATURE, player, () -> {
            if (!RaceEvolutions.race(player, RaceCatalog.HUMAN)) {
                return;
            }
            Body body = body(player);
            // This counts one call per second, as the name implies, so 60 calls make one feat
            // step.
            if (++body.heavenSeconds >= 60) {
                body.heavenSeconds = 0;
                RaceEvolutions.feat(player, "seraph.meditated", 1);
            }
        });
    }

    /** Kills of non-players that count toward the second-Path feats. */
    @SubscribeEvent
    public static void killed(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)
                || event.getEntity() instanceof ServerPlayer
                || killer == event.getEntity()) {
            return;
        }
        Guard.run(FEATURE, killer, () -> {
            LivingEntity victim = event.getEntity();
            // A Catkin's melee kill while sneaking in the shadow counts as an ambush.
            if (RaceEvolutions.race(killer, RaceCatalog.CATKIN) && blow(event.getSource())
                    && killer.isShiftKeyDown()
                    && light(killer) <= HIDDEN_LIGHT) {
                RaceEvolutions.feat(killer, "shadowcat.ambushes", 1);
            }
            // A Phantom slaying a monster at night.
            if (RaceEvolutions.race(killer, RaceCatalog.PHANTOM) && victim instanceof Enemy
                    && !killer.level().dimensionType().hasFixedTime()
                    && killer.level().isNight()) {
                RaceEvolutions.feat(killer, "banshee.kills", 1);
            }
            // A Wolf slaying a monster in a biome cold enough to snow.
            if (RaceEvolutions.race(killer, RaceCatalog.WOLF) && victim instanceof Enemy) {
                BlockPos pos = killer.blockPosition();
                if (killer.level().getBiome(pos).value().coldEnoughToSnow(pos)) {
                    RaceEvolutions.feat(killer, "fenrir.kills", 1);
                }
            }
            // A Waterbourn slaying an elder guardian.
            if (victim instanceof ElderGuardian
                    && RaceEvolutions.race(killer, RaceCatalog.WATERBOURN)) {
                RaceEvolutions.feat(killer, "krakenborn.elders", 1);
            }
            // A Mermaid slaying a poisoned foe.
            if (victim.hasEffect(MobEffects.POISON)
                    && RaceEvolutions.race(killer, RaceCatalog.MERMAID)) {
                RaceEvolutions.feat(killer, "naga.venom", 1);
            }
        });
    }

    /** A Sporemother gains exhaustion at two thirds of the normal rate. */
    private static void hunger(ServerPlayer player, Body body) {
        float now = player.getFoodData().getExhaustionLevel();
        // The first call only records a baseline. Only increases are scaled, for example going
        // from 1.0 to 1.6 becomes 1.4; a drop, such as a reset after hunger, is taken as it is.
        if (body.exhaustion >= 0 && now > body.exhaustion) {
            now = body.exhaustion + (now - body.exhaustion) * (2.0f / 3.0f);
            player.getFoodData().setExhaustion(now);
        }
        body.exhaustion = now;
    }

    /** A Golem mining an amethyst cluster outside creative counts toward the geode feat. */
    @SubscribeEvent
    public static void mined(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.getAbilities().instabuild
                || !event.getState().is(Blocks.AMETHYST_CLUSTER)) {
            return;
        }
        Guard.run(FEATURE, player, () -> {
            if (RaceEvolutions.race(player, RaceCatalog.GOLEM)) {
                RaceEvolutions.feat(player, "geode.clusters", 1);
            }
        });
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ink entries are not cleared on logout; they expire on their own through `until`.
        BODIES.remove(event.getEntity().getUUID());
    }

    static Map<String, Object> debug(ServerPlayer player) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        Body body = BODIES.get(player.getUUID());
        result.put("hidden", hidden(player));
        // These show remaining ticks, clamped at 0.
        result.put("revealed", body == null ? 0L : Math.max(0, body.revealedUntil
                - now(player)));
        result.put("chillStreak", body == null ? 0 : body.chillStreak);
        result.put("heavenSeconds", body == null ? 0 : body.heavenSeconds);
        result.put("light", light(player));
        result.put("drySeconds", player.getPersistentData().getInt(DRY));
        result.put("dry", dry(player));
        result.put("inkReady", body == null ? 0L : Math.max(0, body.inkReady - now(player)));
        result.put("inked", INKED.values().stream().filter(
                t -> t.kraken.equals(player.getUUID()) && now(player) < t.until).count());
        return result;
    }

    static boolean snowy(BlockState state) {
        return state.is(BlockTags.ICE) || state.is(BlockTags.SNOW);
    }
}
