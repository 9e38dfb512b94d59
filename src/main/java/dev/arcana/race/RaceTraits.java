/*
 * Adjusts play for players by their active race, with one event handler per hook: incoming damage,
 * effect application, mob visibility, phantom targeting, the post-tick, cat and ocelot spawning,
 * and logout. Each handler reads the race through traits or race, and a player under the Soul
 * Concord is handed to ConcordRaces instead. Damage is scaled by the attacker's dealt factor times
 * the victim's taken factor, and a taken factor of zero or less cancels the hit. The tick handler
 * refills air, mends, grants conduit power and runs the Scroom rest. Per-player rest state lives
 * in BODIES from the first rest tick until stop clears it on a race change, loss of traits or
 * logout. Race logic runs through Guard, directly or through safely, so code that fails or is
 * skipped gives back the neutral fallback of 1 or "".
 */
package dev.arcana.race;

import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Race traits on the game bus: damage dealt and taken, spell cost, regeneration, effect immunities,
 * visibility, phantom targeting, water breathing and mending, cat hunting, and the Scroom rest.
 * Every trait runs behind the {@link #FEATURE} guard.
 */
@EventBusSubscriber(modid = "arcana")
public final class RaceTraits {
    /**
     * Guard key for every trait here: safely and Guard.run both pass it, so the whole feature is
     * switched on and off through this one name.
     */
    public static final String FEATURE = "Races";

    /**
     * Only static members and event handlers, so no instances are made.
     */
    private RaceTraits() {
    }

    // -- tuning numbers ----------------------------------------------------------------
    /** Golem damage taken. */
    public static final float GOLEM_TAKEN = 0.85f;
    /** Titan damage taken, and the extra factor against projectiles. */
    public static final float TITAN_TAKEN = 0.70f, TITAN_PROJECTILE = 0.50f;
    /** Scroom weakness to fire. */
    public static final float SCROOM_FIRE = 1.25f;
    /**
     * The first applies to the metascroom and the second to waterbourn and tidecaller, both
     * against lightning damage only.
     */
    public static final float LIGHTNING_WEAKNESS = 1.25f, WATERBOURN_LIGHTNING = 1.25f;
    /** Metascroom damage taken while sneaking. */
    public static final float HARDENED = 0.40f;
    /** Elemental and archon multipliers for their own element: damage dealt, resisted, and spell cost. */
    public static final float ELEMENT_DEALT = 1.15f, ARCHON_DEALT = 1.35f;
    /**
     * Resisted applies to the body's own variant element, and weakness to the element
     * RaceCatalog.weakness names for that variant.
     */
    public static final float ELEMENT_RESISTED = 0.75f, ELEMENT_WEAKNESS = 1.25f;
    /**
     * Only consulted by costFactor, and only when the cast spell's element equals the player's
     * variant.
     */
    public static final float ELEMENT_COST = 0.85f, ARCHON_COST = 0.70f;
    /** Primordial multipliers for any elemental damage or spell. */
    public static final float PRIMORDIAL_DEALT = 1.20f, PRIMORDIAL_COST = 0.80f, PRIMORDIAL_RESISTED = 0.80f;
    /**
     * Siren bonus applies while touching water, and the tidecaller bonus while rain falls at feet
     * or head.
     */
    public static final float SIREN_WATER = 1.30f, TIDECALLER_RAIN = 1.20f;
    /**
     * Picked by wraithLight; the sun factor is below 1, so daylight weakens wraith blows.
     */
    public static final float WRAITH_NIGHT = 1.20f, WRAITH_SUN = 0.80f;
    /** Fairies take extra damage from iron, are noticed more easily, and regenerate faster. */
    public static final float FAIRY_IRON = 1.5f;
    /**
     * Noticed is passed to modifyVisibility, where a factor above 1 makes the player easier to
     * detect; regen is returned by regenFactor.
     */
    public static final double FAIRY_NOTICED = 1.25, FAIRY_REGEN = 1.25;

    /**
     * Ticks of sneaking still before a rest starts; it is also the interval at which a resting
     * plain Scroom gains food.
     */
    public static final int DECOMPOSE_AFTER = 40;
    /**
     * Mend intervals in player ticks, each mend healing 1 health; a tick mends only when tickCount
     * divides evenly by the interval.
     */
    public static final int ARCHON_MEND_EVERY = 40, NIGHT_MEND_EVERY = 60;
    public static final int MERMAID_MEND_EVERY = 60, SIREN_MEND_EVERY = 40, RAIN_MEND_EVERY = 50;

    // -- Scroom rest state -----------------------------------------------------------
    private static final ResourceLocation ROOTED = ResourceLocation.fromNamespaceAndPath("arcana", "race_rooted");
    /**
     * Rest state per player UUID: rest creates the entry on first use, and stop removes it.
     */
    private static final Map<UUID, Body> BODIES = new HashMap<>();

    /**
     * still counts consecutive ticks that met the rest condition and drops to 0 on the first tick
     * that does not; resting turns true once still reaches DECOMPOSE_AFTER.
     */
    private static final class Body {
        int still;
        boolean resting;
        /** Last exhaustion seen, for the drag below. -1 means unseen yet: the first read pays nothing.  */
        float exhaustion = -1f;
    }

    /**
     * Guard.always may not run the lambda, or may not let it finish, so the one-slot array starts
     * out holding the fallback, and the caller then gets the fallback rather than a partial
     * result.
     */
    static <T> T safely(ServerPlayer player, Supplier<T> body, T fallback) {
        Object[] result = {fallback};
        Guard.always(FEATURE, player, () -> result[0] = body.get());
        return (T) result[0];
    }

    // -- who you are ---------------------------------------------------------------
    static RaceData.Character traits(ServerPlayer player) {
        // Reads the stored character, then filters it: no race, or a race marked inactive, gives
        // null, so every caller treats such a player as raceless.
        RaceData.Character traits = RaceData.get(player.server).character(player.getUUID());
        return traits.race() == null || !traits.active() ? null : traits;
    }

    /**
     * Null-safe race test: a player without active traits is no race at all.
     */
    static boolean is(ServerPlayer player, RaceCatalog.Definition race) {
        RaceData.Character traits = traits(player);
        return traits != null && traits.is(race);
    }

    /** The race path this player has active, "" for none. Under the Soul Concord this answers ""
     *  unless {@link ConcordRaces} is reading. */
    static String race(ServerPlayer player) {
        if (SoulConcord.active(player) && !ConcordRaces.reading()) {
            return "";
        }
        RaceData.Character traits = traits(player);
        return traits == null ? "" : traits.race().getPath();
    }

    /** Whether this player is a Scroom currently resting. */
    public static boolean decomposing(ServerPlayer player) {
        // Requires both a resting Body and that the player still counts as a Scroom, so a stale
        // entry left after a race change reads as not decomposing.
        Body body = BODIES.get(player.getUUID());
        return body != null && body.resting && is(player, RaceCatalog.SCROOM);
    }

    /** Whether rain falls at the player's feet or head. */
    static boolean inRain(ServerPlayer player) {
        Level level = player.level();
        BlockPos at = player.blockPosition();
        // Two positions are tested so that a player whose feet are under cover but whose head is
        // in rain, or the other way round, still counts as in rain.
        return level.isRainingAt(at) || level.isRainingAt(BlockPos.containing(player.getX(), player.getBoundingBox().maxY, player.getZ()));
    }

    // -- what things are made of ---------------------------------------------------
    private static final Map<String, TagKey<DamageType>> ELEMENT_TAGS = new HashMap<>();

    static {
        // One damage-type tag per element, named arcana:element/<element>; element(DamageSource)
        // tests these before any vanilla tag.
        for (String element : RaceCatalog.ELEMENTS) {
            ELEMENT_TAGS.put(element, TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("arcana", "element/" + element)));
        }
    }

    /** The element of a damage source: the element tags first, then vanilla fire, lightning and drowning,
     *  then the element of the spell currently landing through {@link Vampires}. */
    public static String element(DamageSource source) {
        for (Map.Entry<String, TagKey<DamageType>> tag : ELEMENT_TAGS.entrySet()) {
            if (source.is(tag.getValue())) {
                return tag.getKey();
            }
        }
        if (source.is(DamageTypeTags.IS_FIRE)) {
            return "fire";
        }
        if (source.is(DamageTypeTags.IS_LIGHTNING)) {
            return "lightning";
        }
        if (source.is(DamageTypeTags.IS_DROWNING)) {
            return "water";
        }
        String borrowed = Vampires.spellLanding();
        // An empty result means the source has no element, which the dealt and taken switches
        // treat as neutral.
        return borrowed == null ? "" : element(MagicCatalog.INSTANCE.spell(borrowed));
    }

    /**
     * Maps the capitalised school names returned by SpellTypes.types to the lowercase element ids
     * that variants and damage elements use.
     */
    private static final Map<String, String> SCHOOLS = Map.of(
            "Fire", "fire", "Water", "water", "Earth", "earth", "Wind", "wind", "Lightning", "lightning");

    /** The element a spell is bound to: the first of its schools that names an element. */
    public static String element(MagicCatalog.Spell spell) {
        if (spell == null) {
            return "";
        }
        // Schools are checked in the order SpellTypes.types returns them, so a spell whose first
        // matching school is Fire counts as fire even if it also lists Water.
        for (String school : SpellTypes.types(spell)) {
            String element = SCHOOLS.get(school);
            if (element != null) {
                return element;
            }
        }
        return "";
    }

    // -- the prices ------------------------------------------------------------------

    /** Spell cost multiplier for the spell being cast: elementals and archons pay less for their own
     *  element, the primordial pays less for any elemental spell. Anyone else pays full price. */
    public static double costFactor(ServerPlayer player) {
        // Concord players bypass the race check entirely, including the Guard wrap below.
        if (SoulConcord.active(player)) {
            return ConcordRaces.costFactor(player);
        }
        return safely(player, () -> {
            RaceData.Character traits = traits(player);
            if (traits == null || !(traits.is(RaceCatalog.ELEMENTAL) || traits.is(RaceCatalog.ARCHON) || traits.is(RaceCatalog.PRIMORDIAL))) {
                return 1.0;
            }
            // No cast in progress means nothing to discount.
            String casting = MagicServer.INSTANCE.castingSpell(player);
            if (casting == null) {
                return 1.0;
            }
            String element = element(MagicCatalog.INSTANCE.spell(casting));
            if (traits.is(RaceCatalog.PRIMORDIAL)) {
                return element.isEmpty() ? 1.0 : PRIMORDIAL_COST;
            }
            // The variant string is compared directly with the spell element. For example, a fire
            // elemental casting a Fire spell pays 0.85, a fire archon pays 0.70, and a fire
            // elemental casting a Water spell pays 1.0.
            return element.equals(traits.variant()) ? (traits.is(RaceCatalog.ARCHON) ? ARCHON_COST : ELEMENT_COST) : 1.0;
        }, 1.0);
    }

    // -- the blows ------------------------------------------------------------------
    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Damage that bypasses invulnerability is left untouched.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // Product of the attacker and victim factors, starting neutral so that a hit with neither
        // side raced is left alone.
        float dealtOrTaken = 1f;

        // A player hurting itself gets no dealt bonus; the check on the source entity also covers
        // the owner of a projectile.
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != event.getEntity()) {
            RaceData.Character traits = traits(attacker);
            // Concord takes precedence even when the attacker has no active race, because traits
            // is only consulted in the else branch.
            if (SoulConcord.active(attacker)) {
                dealtOrTaken *= ConcordRaces.dealt(attacker, source, event.getEntity());
            } else if (traits != null) {
                dealtOrTaken *= safely(attacker, () -> dealt(attacker, traits, source)
                        * SecondPaths.dealt(attacker, traits, source, event.getEntity()), 1f);
            }
        }

        // The victim's factor is used only when the victim has active traits, and that is checked
        // before the Concord, so a Concord victim without a race takes no factor at all.
        if (event.getEntity() instanceof ServerPlayer victim) {
            RaceData.Character traits = traits(victim);
            if (traits != null) {
                float taken = SoulConcord.active(victim) ? ConcordRaces.taken(victim, source)
                        : safely(victim, () -> taken(victim, traits, source)
                        * SecondPaths.taken(victim, traits, source), 1f);
                // Immunity is signalled by a factor of 0, as from archon, primordial or phasing
                // wraith; cancelling stops the event rather than dealing 0.
                if (taken <= 0f) {
                    // Immune: the hit is cancelled entirely.
                    event.setCanceled(true);
                    return;
                }
                dealtOrTaken *= taken;
            }
        }

        // Worked example, assuming SecondPaths returns 1: a fire elemental lands a fire-tagged hit
        // of 10 on a sneaking metascroom. Dealt is 1.15 and taken is 1 × 0.40, so the factor is
        // 0.46 and the amount becomes 4.6.
        if (dealtOrTaken != 1f) {
            event.setAmount(event.getAmount() * dealtOrTaken);
        }
    }

    /** Damage multiplier for a blow dealt by a player of this race. */
    static float dealt(ServerPlayer attacker, RaceData.Character traits, DamageSource source) {
        // Switches on the race path, so a new race only gains a damage bonus by adding a case
        // here; an empty variant never matches an element.
        float dealt = switch (traits.race().getPath()) {
            case "elemental" -> !traits.variant().isEmpty() && traits.variant().equals(element(source)) ? ELEMENT_DEALT : 1f;
            case "archon" -> !traits.variant().isEmpty() && traits.variant().equals(element(source)) ? ARCHON_DEALT : 1f;
            case "primordial" -> element(source).isEmpty() ? 1f : PRIMORDIAL_DEALT;
            case "siren" -> attacker.isInWater() ? SIREN_WATER : 1f;
            case "tidecaller" -> inRain(attacker) ? TIDECALLER_RAIN : 1f;
            case "wraith" -> wraithLight(attacker);
            default -> 1f;
        };
        return dealt;
    }

    /** Wraiths hit harder at night and weaker under an open daytime sky; fixed-time dimensions are neutral. */
    static float wraithLight(ServerPlayer player) {
        Level level = player.level();
        // Dimensions with a fixed time, such as the Nether and the End in vanilla, skip the day
        // and night test.
        if (level.dimensionType().hasFixedTime()) {
            return 1f;
        }
        if (level.isNight()) {
            return WRAITH_NIGHT;
        }
        // The sun penalty needs all three of day, no rain and open sky at eye level; dusk, storms
        // or cover leave the factor at 1.
        return level.isDay() && !level.isRaining() && level.canSeeSky(BlockPos.containing(player.getEyePosition())) ? WRAITH_SUN : 1f;
    }

    static float taken(ServerPlayer victim, RaceData.Character traits, DamageSource source) {
        // Computed once and shared by every case; it may be "" for non-elemental damage.
        String element = element(source);
        float taken = switch (traits.race().getPath()) {
            case "golem" -> GOLEM_TAKEN;
            // Factors multiply. An arrow hitting a titan with a stoneskin factor of 1 gives 0.70 ×
            // 0.50 = 0.35.
            case "titan" -> TITAN_TAKEN
                    * (source.is(DamageTypeTags.IS_PROJECTILE) ? TITAN_PROJECTILE : 1f)
                    * RaceAbilities.stoneskin(victim);
            case "scroom" -> element.equals("fire") ? SCROOM_FIRE : 1f;
            // Both factors stack: a sneaking metascroom hit by lightning takes 1.25 × 0.40 = 0.5.
            case "metascroom" -> (element.equals("lightning") ? LIGHTNING_WEAKNESS : 1f) * (victim.isShiftKeyDown() ? HARDENED : 1f);
            case "waterbourn", "tidecaller" -> element.equals("lightning") ? WATERBOURN_LIGHTNING : 1f;
            case "elemental" -> elementTaken(traits.variant(), element);
            // Immunity is checked before resistance, so a fire archon in fire returns 0 and the
            // hit is cancelled.
            case "archon" -> immune(traits.variant(), source) ? 0f : elementTaken(traits.variant(), element);
            case "primordial" -> immune(traits.variant(), source) ? 0f : element.isEmpty() ? 1f : PRIMORDIAL_RESISTED;
            case "wraith" -> RaceAbilities.phasing(victim) ? 0f : 1f;
            // Only melee from an iron-tier weapon or an iron golem counts; see coldIron.
            case "fairy", "fae_monarch", "pixie_trickster" -> coldIron(source) ? FAIRY_IRON : 1f;
            case "cactorian", "torn_cactorian" -> Cactorians.taken(
                    traits.race().getPath(), source, element);
            default -> 1f;
        };
        return taken;
    }

    /** Whether the blow comes from an iron golem, or from an attacker striking with an iron-tier tool. */
    static boolean coldIron(DamageSource source) {
        // The direct entity is the thing that touched the victim. For arrows it is the projectile,
        // which is not a LivingEntity, so ranged hits never count as cold iron.
        Entity direct = source.getDirectEntity();
        if (direct instanceof IronGolem) {
            return true;
        }
        // Requiring the source entity to be the same living entity limits this to direct melee by
        // the wielder.
        return direct instanceof LivingEntity attacker
                && source.getEntity() == attacker
                && attacker.getMainHandItem().getItem() instanceof TieredItem tiered
                && tiered.getTier() == Tiers.IRON;
    }

    /** Regeneration multiplier: fairies regenerate faster. */
    public static double regenFactor(ServerPlayer player) {
        // Concord players are answered by ConcordRaces, whatever their stored race.
        if (SoulConcord.active(player)) {
            return ConcordRaces.regenFactor(player);
        }
        return safely(player, () -> {
            RaceData.Character traits = traits(player);
            return traits != null && (traits.is(RaceCatalog.FAIRY) || traits.is(RaceCatalog.FAE_MONARCH)
                    || traits.is(RaceCatalog.PIXIE_TRICKSTER)) ? FAIRY_REGEN : 1.0;
        }, 1.0);
    }

    /** Proof against the favoured element, a tithe to what burns it. */
    private static float elementTaken(String variant, String element) {
        // No variant or no element means no adjustment.
        if (variant.isEmpty() || element.isEmpty()) {
            return 1f;
        }
        // Resistance is checked before weakness, so the variant's own element always resists even
        // if weakness named the same element.
        return element.equals(variant) ? ELEMENT_RESISTED : element.equals(RaceCatalog.weakness(variant)) ? ELEMENT_WEAKNESS : 1f;
    }

    /** Whether a body of this element ignores the damage entirely. */
    static boolean immune(String variant, DamageSource source) {
        // The earth body is proof only against suffocation in a wall; other variants give no
        // immunity.
        return switch (variant) {
            case "fire" -> source.is(DamageTypeTags.IS_FIRE);
            case "water" -> source.is(DamageTypeTags.IS_DROWNING);
            case "earth" -> source.is(DamageTypes.IN_WALL);
            case "lightning" -> source.is(DamageTypeTags.IS_LIGHTNING);
            default -> false;
        };
    }

    // -- effects, visibility and targeting -------------------------------------------
    @SubscribeEvent
    public static void effect(MobEffectEvent.Applicable event) {
        // Concord players are decided wholly by ConcordRaces, and the rules below are skipped.
        if (event.getEntity() instanceof ServerPlayer p && SoulConcord.active(p)) {
            ConcordRaces.effect(p, event);
            return;
        }
        // Nothing to inspect without an effect instance.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getEffectInstance() == null) {
            return;
        }
        Holder<MobEffect> effect = event.getEffectInstance().getEffect();
        String race = race(player);
        // The plain Scroom resists poison only, while the metascroom resists poison and wither.
        boolean poison = effect.equals(MobEffects.POISON) && (race.equals("scroom") || race.equals("metascroom"));
        boolean wither = effect.equals(MobEffects.WITHER) && race.equals("metascroom");
        if (poison || wither) {
            // DO_NOT_APPLY refuses the effect outright rather than shortening it.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    @SubscribeEvent
    public static void noticed(LivingEvent.LivingVisibilityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Since race returns "" under the Concord, Concord players get no visibility change here.
        String race = race(player);
        if (race.equals("phantom")) {
            // Factors below 1 shrink the range at which mobs detect the player, so the wraith at
            // 0.4 is harder to notice than the phantom at 0.6.
            event.modifyVisibility(0.6D);
        } else if (race.equals("wraith")) {
            event.modifyVisibility(0.4D);
        } else if (race.equals("fairy") || race.equals("fae_monarch") || race.equals("pixie_trickster")) {
            event.modifyVisibility(FAIRY_NOTICED);
        }
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // Only hostile phantom mobs are affected, and only when they are about to pick a player.
        if (event.getEntity() instanceof Phantom && event.getNewAboutToBeSetTarget() instanceof ServerPlayer player) {
            String race = race(player);
            if (race.equals("phantom") || race.equals("wraith")) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * LOW priority runs this post-tick after handlers at normal priority.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tick(PlayerTickEvent.Post event) {
        // Spectators and dead players get no upkeep.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator() || !player.isAlive()) {
            return;
        }
        // Under the Soul Concord, ConcordRaces handles the tick instead.
        if (SoulConcord.active(player)) {
            ConcordRaces.tick(player);
            return;
        }
        RaceData.Character traits = traits(player);
        // Losing active traits also ends any rest in progress, so the rooted modifier does not
        // outlive the race.
        if (traits == null) {
            stop(player);
            return;
        }
        Guard.run(FEATURE, player, () -> {
            String race = traits.race().getPath();
            if (race.equals("scroom") || race.equals("metascroom")) {
                // Any other race clears Body state left over from a former Scroom race.
                rest(player, race.equals("metascroom"));
            } else {
                stop(player);
            }
            // Measured at the eyes, so gills work only when the head is submerged.
            boolean underwater = player.isEyeInFluid(FluidTags.WATER);
            boolean gilled = switch (race) {
                case "waterbourn", "mermaid", "tidecaller", "siren", "krakenborn", "naga" -> true;
                // Archon and primordial breathe water only with the water variant.
                case "archon", "primordial" -> traits.variant().equals("water");
                default -> false;
            };
            if (gilled && underwater) {
                // Refilling to the maximum each tick means the air bar never drains while gilled
                // and submerged.
                player.setAirSupply(player.getMaxAirSupply());
            }
            boolean hurt = player.getHealth() < player.getMaxHealth();
            switch (race) {
                case "mermaid" -> {
                    // Mermaids need their eyes in water, while sirens only need to be touching
                    // water.
                    if (underwater && hurt && player.tickCount % MERMAID_MEND_EVERY == 0) {
                        player.heal(1f);
                    }
                }
                case "siren" -> {
                    if (player.isInWater() && hurt && player.tickCount % SIREN_MEND_EVERY == 0) {
                        player.heal(1f);
                    }
                }
                case "tidecaller" -> {
                    // Rain or water grants conduit power; rain also mends.
                    boolean rain = inRain(player);
                    if ((rain || player.isInWater()) && player.tickCount % 40 == 0) {
                        // The 260-tick effect is renewed every 40 ticks, so it stays on without a
                        // gap while the condition holds. The arguments are amplifier 0, ambient,
                        // particles hidden and icon shown.
                        player.addEffect(new MobEffectInstance(MobEffects.CONDUIT_POWER, 260, 0, true, false, true));
                    }
                    if (rain && hurt && player.tickCount % RAIN_MEND_EVERY == 0) {
                        player.heal(1f);
                    }
                }
                case "archon", "primordial" -> archon(player, traits.variant(), hurt);
                default -> {
                }
            }
            // Phantoms and wraiths never build up time since rest.
            if ((race.equals("phantom") || race.equals("wraith")) && player.tickCount % 200 == 0) {
                // Vanilla phantom spawning reads this statistic, so resetting it every 200 ticks
                // keeps it from ever growing large.
                player.resetStat(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
            }
        });
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Goals are only added to server-side mobs.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof Cat cat) {
            // Untamed cats hunt mouse and rat lord players.
            cat.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(cat, Player.class, 10, true, false,
                    target -> !cat.isTame() && prey(target)));
            // Hunting runs at priority 3, below the flee goal at 1, so a cat that sees a mouse
            // king flees before it chases prey.
            cat.goalSelector.addGoal(3, hunt(cat));
            // Untamed cats flee the mouse king.
            cat.goalSelector.addGoal(1, new AvoidEntityGoal<>(cat, Player.class,
                    target -> !cat.isTame() && raceOf(target).equals("mouse_king"),
                    8f, 1.0D, 1.4D, EntitySelector.NO_SPECTATORS::test));
        } else if (event.getEntity() instanceof Ocelot ocelot) {
            // Unlike cats, ocelots have no tame check, so every ocelot hunts prey players and
            // flees mouse kings.
            ocelot.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(ocelot, Player.class, 10, true, false, RaceTraits::prey));
            ocelot.goalSelector.addGoal(3, hunt(ocelot));
            ocelot.goalSelector.addGoal(1, new AvoidEntityGoal<>(ocelot, Player.class,
                    target -> raceOf(target).equals("mouse_king"),
                    8f, 1.0D, 1.4D, EntitySelector.NO_SPECTATORS::test));
        }
    }

    private static MeleeAttackGoal hunt(PathfinderMob cat) {
        // Sets a speed of 1.25 and keeps chasing even when the target is out of sight.
        return new MeleeAttackGoal(cat, 1.25D, true) {
            @Override
            public boolean canUse() {
                // Only attacks when its current target is a prey player; a null target reads as
                // race "" and fails the test.
                return prey(cat.getTarget()) && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return prey(cat.getTarget()) && super.canContinueToUse();
            }
        };
    }

    private static boolean prey(LivingEntity entity) {
        String race = raceOf(entity);
        return race.equals("mouse") || race.equals("rat_lord");
    }

    /**
     * Creative players never count as prey or mouse king, and a failed lookup reads as "".
     */
    private static String raceOf(LivingEntity entity) {
        return entity instanceof ServerPlayer player && !player.isCreative() ? safely(player, () -> race(player), "") : "";
    }

    private static void archon(ServerPlayer player, String variant, boolean hurt) {
        switch (variant) {
            case "fire" -> {
                // It is made of what burns: fire only bathes it, it never takes hold.
                if (player.isOnFire() && !player.isInLava()) {
                    player.clearFire();
                }
            }
            case "water" -> {
                // The water archon mends every 40 ticks in water or rain while hurt.
                if ((player.isInWater() || inRain(player)) && hurt && player.tickCount % ARCHON_MEND_EVERY == 0) {
                    player.heal(1f);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Scroom upkeep: exhaustion builds at two thirds of the normal rate, the plain Scroom mends at night, and
     * sneaking still (on soil, or anywhere for the metascroom) long enough starts a rest that mends.
     */
    private static void rest(ServerPlayer player, boolean metallic) {
        // Body is created on the first Scroom tick; before then exhaustion is -1, so the drag does
        // not apply.
        Body body = BODIES.computeIfAbsent(player.getUUID(), id -> new Body());
        float exhaustion = player.getFoodData().getExhaustionLevel();
        // Only rises are scaled. A drop, as when vanilla spends exhaustion, is taken as it stands.
        if (body.exhaustion >= 0f && exhaustion > body.exhaustion) {
            // Example: last seen 1.0, now 1.6. The rise of 0.6 becomes 0.4, so 1.4 is written
            // back, and that adjusted value becomes the baseline for the next tick.
            exhaustion = body.exhaustion + (exhaustion - body.exhaustion) * (2f / 3f);
            player.getFoodData().setExhaustion(exhaustion);
        }
        body.exhaustion = exhaustion;
        // The plain Scroom mends slowly at night while it has food.
        ServerLevel level = player.serverLevel();
        // Night mending needs the plain Scroom, a dimension with a day cycle, missing health and
        // at least one food point.
        if (!metallic && !level.dimensionType().hasFixedTime() && level.isNight()
                && player.tickCount % NIGHT_MEND_EVERY == 0 && player.getHealth() < player.getMaxHealth()
                && player.getFoodData().getFoodLevel() > 0) {
            player.heal(1f);
        }
        // Dirt, moss, mycelium, podzol: the plain Scroom rests only on soil underfoot.
        BlockState below = player.getBlockStateOn();
        boolean canopied = below.is(BlockTags.DIRT) || below.is(Blocks.MOSS_BLOCK)
                || below.is(Blocks.MYCELIUM) || below.is(Blocks.PODZOL);
        Vec3 motion = player.getDeltaMovement();
        // The horizontal speed squared must be under 1e-4, which is under 0.01 blocks per tick.
        // Falling does not count, because onGround is also required.
        boolean still = player.isShiftKeyDown() && player.onGround() && (metallic || canopied)
                && motion.x * motion.x + motion.z * motion.z < 1.0e-4;
        // Any tick that breaks stillness resets the counter to 0, so a rest needs 40 unbroken
        // ticks.
        body.still = still ? body.still + 1 : 0;
        boolean resting = body.still >= DECOMPOSE_AFTER;
        // Side effects run only on a change between resting and not resting, so the message and
        // sound play once per rest.
        if (resting != body.resting) {
            body.resting = resting;
            // Only the plain Scroom is rooted; stop clears this modifier on leaving.
            if (!metallic) {
                // Rooted while resting: full knockback resistance.
                RacePassives.modifier(player, Attributes.KNOCKBACK_RESISTANCE, ROOTED.getPath(),
                        resting ? 1d : 0d, AttributeModifier.Operation.ADD_VALUE);
            }
            if (resting) {
                player.displayClientMessage(metallic ? ArcanaText.tr("arcana.race_rest.repair").withStyle(s -> s.withColor(0xD08A4E))
                        : ArcanaText.tr("arcana.race_rest.decompose").withStyle(s -> s.withColor(0x9FBF7A)), true);
            }
            if (resting && metallic) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.6f, 0.8f);
            }
        }
        if (!resting) {
            return;
        }
        Vec3 at = player.position();
        if (metallic) {
            // Metascroom repair: faster mending, with scrape and spark particles.
            if (body.still % 20 == 0 && player.getHealth() < player.getMaxHealth()) {
                player.heal(2f);
            }
            if (body.still % 6 == 0) {
                level.sendParticles(ParticleTypes.SCRAPE, at.x, at.y + 0.9, at.z, 2, 0.3, 0.4, 0.3, 0.02);
            }
            if (body.still % 27 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1.2, at.z, 3, 0.25, 0.3, 0.25, 0.05);
            }
            return;
        }
        // The plain Scroom heals 1 every 20 ticks, half the metascroom's rate.
        if (body.still % 20 == 0 && player.getHealth() < player.getMaxHealth()) {
            player.heal(1f);
        }
        // Gains 1 food, with saturation from the 0.1 modifier, every 40 ticks, starting on the
        // first resting tick.
        if (body.still % DECOMPOSE_AFTER == 0) {
            player.getFoodData().eat(1, 0.1f);
        }
        // Block dust from the soil underfoot and drifting spores.
        if (body.still % 8 == 0) {
            // The dust uses the block standing under the player, so the particles match the soil.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, below), at.x, at.y + 0.1, at.z, 4, 0.3, 0.05, 0.3, 0);
            level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, at.x, at.y + 1.2, at.z, 2, 0.4, 0.4, 0.4, 0);
        }
    }

    private static void stop(ServerPlayer player) {
        // Removing the entry also resets stillness and the exhaustion baseline; the rooted
        // modifier is only cleared if a rest was active.
        Body body = BODIES.remove(player.getUUID());
        if (body != null && body.resting) {
            RacePassives.modifier(player, Attributes.KNOCKBACK_RESISTANCE, ROOTED.getPath(), 0d,
                    AttributeModifier.Operation.ADD_VALUE);
        }
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logging out drops the player's Body, so BODIES holds only players still online.
            stop(player);
        }
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        // Reads the raw character without the active filter, so inactive races still show here.
        RaceData.Character traits = RaceData.get(player.server).character(player.getUUID());
        Body body = BODIES.get(player.getUUID());
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("race", traits.race() == null ? "" : traits.race().toString());
        out.put("variant", traits.variant());
        out.put("active", traits.active());
        out.put("decomposing", body != null && body.resting);
        out.put("still", body == null ? 0 : body.still);
        out.put("air", player.getAirSupply());
        out.put("scale", String.format(Locale.ROOT, "%.2f", player.getScale()));
        // Later maps can overwrite keys put earlier if they share names.
        out.putAll(RaceAbilities.debug(player));
        out.putAll(SecondPaths.debug(player));
        out.putAll(PathAbilities.debug(player));
        // Progress is rendered in its toString form with ", " separators turned into "/".
        out.put("progress", RaceEvolutions.progress(player).toString().replace(", ", "/"));
        return out;
    }
}
