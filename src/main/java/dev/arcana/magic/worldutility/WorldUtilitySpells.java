/*
 * Server-side flow for the world-utility spells. validate records a Plan for each caster and, for
 * sky spells, reserves the caster's dimension with a SkyRitual. begin attaches the running cast to
 * that ritual. execute, registered as the handler for each spell, consumes the plan, rechecks
 * everything, and then either grows the animal or starts a sky transition. tick eases the day time
 * or the rain and thunder levels until SKY_TRANSITION_TICKS pass, then drops the ritual. The
 * static maps PLANS and SKIES are the shared state. cancel and ended drop only rituals that have
 * not been released, so a transition that has started always finishes.
 */
package dev.arcana.magic.worldutility;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class WorldUtilitySpells {
    /**
     * target is null for sky spells and holds the animal's UUID for grow. clearRain comes from
     * sneaking at validation. paid is the activation cost, kept so a refused release can restore
     * it.
     */
    private record Plan(String spell, ResourceKey<Level> dimension, UUID target, boolean clearRain, int mastery,
            double paid) {
    }

    /**
     * Holds at most one pending plan per caster UUID; execute or cancel removes it.
     */
    private static final Map<UUID, Plan> PLANS = new ComboContext.CastMap<>();
    /**
     * Allows at most one ritual per dimension; another validation there is refused with sky_busy
     * while the entry exists.
     */
    private static final Map<ResourceKey<Level>, SkyRitual> SKIES = new HashMap<>();

    /**
     * released stays -1 while the caster chants. execute sets it to the game time; after that,
     * tick drives the ritual and cancel leaves it alone.
     */
    private static final class SkyRitual {
        final UUID owner;
        final Plan plan;
        final ServerLevel level;
        final long started;
        AbilityInstance cast;
        long released = -1L;
        long startDay;
        long targetDay;
        /**
         * startThunder is stored as a fraction of startRain, not as an absolute level.
         */
        float startRain;
        float startThunder;

        SkyRitual(ServerPlayer caster, Plan plan) {
            owner = caster.getUUID();
            level = caster.serverLevel();
            started = level.getGameTime();
            this.plan = plan;
        }
    }

    private WorldUtilitySpells() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            for (String spell : WorldUtilityBalance.SPELLS) {
                // Every spell id routes to execute, which checks the handler name against the
                // plan.
                AbilityManager.INSTANCE.events().register(spell, WorldUtilitySpells::execute);
            }
        });
    }

    /**
     * Ids that are not world-utility spells are ignored. Every refusal below is thrown before any
     * plan or ritual is stored.
     */
    public static void validate(ServerPlayer caster, String spell, int mana) {
        if (!WorldUtilityBalance.isSpell(spell)) {
            return;
        }
        // Dropping the caster's own earlier plan and unreleased ritual first stops a re-cast from
        // tripping the sky_busy check on that ritual.
        cancel(caster);
        int mastery = SpellMastery.level(caster, spell);
        UUID target = null;
        if (WorldUtilityBalance.GROW_ANIMAL.equals(spell)) {
            // aimed throws unless it finds an eligible animal, so a grow plan always has a target.
            target = aimed(caster, WorldUtilityBalance.growRange(mastery)).getUUID();
        } else {
            validateSky(caster.serverLevel());
            if (SKIES.containsKey(caster.level().dimension())) {
                throw Refusal.of("arcana.world_utility.refusal.sky_busy");
            }
            if (!WorldUtilityBalance.RAIN.equals(spell)) {
                // The result is discarded; the call only raises the clock refusal early if the
                // clock would overflow.
                nextDayTime(caster.serverLevel(), spell);
            }
        }
        Plan plan = new Plan(spell, caster.level().dimension(), target, caster.isShiftKeyDown(), mastery,
                ManaPool.activationCost(caster, SpellEvolution.abilityMana(caster, spell, mana)));
        PLANS.put(caster.getUUID(), plan);
        // A null target marks a sky spell, which reserves the dimension from validation until the
        // transition ends or is cancelled.
        if (target == null) {
            SKIES.put(plan.dimension(), new SkyRitual(caster, plan));
        }
    }

    /**
     * Grow casts need no ritual. Sky casts need a ritual owned by this caster for this same spell.
     * Storing the cast lets execute confirm it is releasing that exact instance.
     */
    public static void begin(AbilityInstance cast) {
        String spell = cast.ability.definition().id();
        if (!WorldUtilityBalance.isSpell(spell) || WorldUtilityBalance.GROW_ANIMAL.equals(spell)) {
            return;
        }
        SkyRitual sky = SKIES.get(cast.dimension);
        if (sky == null || !sky.owner.equals(cast.caster.getUUID()) || !sky.plan.spell().equals(spell)) {
            throw Refusal.of("arcana.world_utility.refusal.sky_not_ready");
        }
        sky.cast = cast;
        WorldUtilityVisuals.begin(cast, sky.plan.clearRain(), sky.plan.mastery());
    }

    public static void cancel(ServerPlayer caster) {
        PLANS.remove(caster.getUUID());
        SKIES.values().removeIf(sky -> {
            // Released rituals are kept so their transition runs to completion.
            if (!sky.owner.equals(caster.getUUID()) || sky.released >= 0L) {
                return false;
            }
            WorldUtilityVisuals.end(sky.level);
            return true;
        });
    }

    /**
     * Every end state of these spells goes through cancel, whatever the state is.
     */
    public static void ended(AbilityInstance cast, AbilityState state) {
        if (WorldUtilityBalance.isSpell(cast.ability.definition().id())) {
            cancel(cast.caster);
        }
    }

    /**
     * Unlike cancel, this also ends visuals for released rituals before emptying both maps.
     */
    public static void clear() {
        for (SkyRitual sky : SKIES.values()) {
            WorldUtilityVisuals.end(sky.level);
        }
        SKIES.clear();
        PLANS.clear();
    }

    private static void validateSky(ServerLevel level) {
        DimensionType type = level.dimensionType();
        // Dimensions without sky light, with a ceiling, or with fixed time are refused.
        if (!type.hasSkyLight() || type.hasCeiling() || type.hasFixedTime()) {
            throw Refusal.of("arcana.world_utility.refusal.no_sky");
        }
        // A level whose data is a DerivedLevelData gets its own refusal key.
        if (level.getLevelData() instanceof DerivedLevelData) {
            throw Refusal.of("arcana.world_utility.refusal.derived_sky");
        }
    }

    private static long nextDayTime(ServerLevel level, String spell) {
        try {
            // Phase 1000 is used for DAY and 13000 for any other spell passed here. An
            // ArithmeticException from the addition becomes the clock refusal.
            return WorldUtilityBalance.nextDayTime(level.getDayTime(),
                    WorldUtilityBalance.DAY.equals(spell) ? 1000 : 13_000);
        } catch (ArithmeticException overflow) {
            throw Refusal.of("arcana.world_utility.refusal.clock");
        }
    }

    private static boolean eligible(ServerPlayer caster, AgeableMob animal) {
        // Only living baby Animals or Villagers with a negative age, in the caster's level and not
        // tagged undead, qualify.
        return (animal instanceof Animal || animal instanceof Villager) && animal.isAlive() && !animal.isRemoved()
                && !animal.isSpectator() && animal.isBaby() && animal.getAge() < 0
                && animal.level() == caster.level() && !animal.getType().is(EntityTypeTags.UNDEAD);
    }

    /**
     * Casts a ray of length range from the eyes, stopped at the first colliding block. It then
     * tests the entities in the swept box, each with its hit box grown by its pick radius plus
     * 0.15.
     */
    private static AgeableMob aimed(ServerPlayer caster, double range) {
        Vec3 start = caster.getEyePosition();
        Vec3 direction = caster.getLookAngle().scale(range);
        Vec3 end = start.add(direction);
        BlockHitResult block = caster.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        if (block.getType() == HitResult.Type.BLOCK) {
            end = block.getLocation();
        }
        // Starting from the squared distance to the block hit keeps only entities in front of that
        // block.
        double nearest = start.distanceToSqr(end);
        Entity chosen = null;
        for (Entity candidate : caster.level().getEntities(caster, caster.getBoundingBox()
                .expandTowards(direction).inflate(1.0D), entity -> entity.isAlive() && !entity.isSpectator()
                && entity.isPickable())) {
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(candidate.getPickRadius() + 0.15D)
                    .clip(start, end);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = start.distanceToSqr(hit.get());
            if (distance < nearest) {
                nearest = distance;
                chosen = candidate;
            }
        }
        if (!(chosen instanceof AgeableMob animal) || !eligible(caster, animal)
                || animal.distanceToSqr(caster) > range * range || !caster.hasLineOfSight(animal)) {
            // The range is truncated for the message, so 26.4 shows as 26.
            throw Refusal.of("arcana.world_utility.refusal.aim", ArcanaText.num((int) range));
        }
        return animal;
    }

    /**
     * Re-finds the planned animal by UUID at release. It applies the same eligibility, range and
     * line-of-sight checks as aimed, but casts no ray. An animal that grew up, left, or moved out
     * of reach is refused.
     */
    private static AgeableMob target(ServerPlayer caster, Plan plan) {
        Entity entity = caster.serverLevel().getEntity(plan.target());
        double range = WorldUtilityBalance.growRange(plan.mastery());
        if (!(entity instanceof AgeableMob animal) || !eligible(caster, animal)
                || animal.distanceToSqr(caster) > range * range || !caster.hasLineOfSight(animal)) {
            throw Refusal.of("arcana.world_utility.refusal.target_lost");
        }
        return animal;
    }

    private static void execute(AbilityInstance cast, AbilityDefinition.Action action, int eventIndex) {
        ServerPlayer caster = cast.caster;
        String spell = cast.ability.definition().id();
        // The plan is removed before any check, so a refused release cannot be reused without
        // validating again.
        Plan plan = PLANS.remove(caster.getUUID());
        if (plan == null || !plan.spell().equals(spell) || !action.handler().equals(spell)) {
            throw Refusal.of("arcana.world_utility.refusal.not_ready");
        }
        SkyRitual sky = null;
        AgeableMob animal;
        long dayTime = 0L;
        try {
            if (!caster.level().dimension().equals(plan.dimension())) {
                throw Refusal.of("arcana.world_utility.refusal.world_changed");
            }
            // target never returns null, so a null animal here means a sky spell.
            animal = WorldUtilityBalance.GROW_ANIMAL.equals(spell) ? target(caster, plan) : null;
            if (animal == null) {
                validateSky(caster.serverLevel());
                sky = SKIES.get(plan.dimension());
                // Identity comparison: only the cast that begin attached may release this ritual.
                if (sky == null || sky.cast != cast) {
                    throw Refusal.of("arcana.world_utility.refusal.interrupted");
                }
                if (!WorldUtilityBalance.RAIN.equals(spell)) {
                    dayTime = nextDayTime(caster.serverLevel(), spell);
                }
            }
        } catch (IllegalStateException refusal) {
            // Refund the cast when it is refused at release time
            ManaPool.restore(caster, plan.paid());
            // Refusals raised as IllegalStateException in the try block restore the paid mana and
            // the cooldown, then propagate. Anything after this point is not refunded.
            ManaPool.clearCooldown(caster, spell);
            throw refusal;
        }
        ServerLevel level = caster.serverLevel();
        if (animal != null) {
            // Age 0 makes the animal an adult.
            animal.setAge(0);
        } else {
            // Setting released hands the ritual to tick and keeps cancel from removing it.
            sky.released = level.getGameTime();
            sky.startDay = level.getDayTime();
            // Rain keeps target equal to start, so the day time never moves during its transition.
            sky.targetDay = WorldUtilityBalance.RAIN.equals(spell) ? sky.startDay : dayTime;
            sky.startRain = level.getRainLevel(1.0F);
            // For example, rain 0.8 and thunder 0.4 store 0.5. With no rain the value is 0, which
            // avoids dividing by zero.
            sky.startThunder = sky.startRain > 0F
                    ? Math.clamp(level.getThunderLevel(1.0F) / sky.startRain, 0F, 1F) : 0F;
            if (WorldUtilityBalance.RAIN.equals(spell)) {
                // The duration includes the transition. For example, mastery 5 gives 12000 + 120 =
                // 12120 ticks.
                int duration = WorldUtilityBalance.weatherTicks(plan.mastery())
                        + WorldUtilityBalance.SKY_TRANSITION_TICKS;
                // Clearing sets a clear-weather duration with raining off. Otherwise it sets a
                // rain duration with raining on. Thundering is false either way.
                level.setWeatherParameters(plan.clearRain() ? duration : 0, plan.clearRain() ? 0 : duration,
                        !plan.clearRain(), false);
                level.getServer().getPlayerList().broadcastAll(new ClientboundGameEventPacket(plan.clearRain()
                        ? ClientboundGameEventPacket.STOP_RAINING : ClientboundGameEventPacket.START_RAINING, 0F),
                        level.dimension());
            }
            WorldUtilityVisuals.transition(level, sky.startDay, sky.targetDay, sky.released,
                    WorldUtilityBalance.SKY_TRANSITION_TICKS);
        }
        // Both grow and sky casts award 7 mastery points.
        SpellMastery.award(caster, spell, 7);
        WorldUtilityVisuals.applied(caster, spell, animal, plan.clearRain());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The explicit iterator allows finished rituals to be removed during the loop.
        var iterator = SKIES.values().iterator();
        while (iterator.hasNext()) {
            SkyRitual sky = iterator.next();
            // Rituals still in their chant are not advanced.
            if (sky.released < 0L) {
                continue;
            }
            long elapsed = sky.level.getGameTime() - sky.released;
            if (WorldUtilityBalance.RAIN.equals(sky.plan.spell())) {
                float progress = (float) WorldUtilityBalance.transitionProgress(elapsed);
                // Rain eases toward 0 when clearing or 1 otherwise, and thunder fades to 0 in both
                // cases. With start rain 0.2, rising, at progress 0.5 the rain is 0.6.
                float rain = sky.startRain + ((sky.plan.clearRain() ? 0F : 1F) - sky.startRain) * progress;
                float thunder = sky.startThunder * (1F - progress);
                sky.level.setRainLevel(rain);
                sky.level.setThunderLevel(thunder);
                PlayerList players = sky.level.getServer().getPlayerList();
                players.broadcastAll(
                        new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, rain),
                        sky.level.dimension());
                players.broadcastAll(
                        new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, thunder),
                        sky.level.dimension());
            } else {
                // Each tick the eased day time is sent to the dimension's players with the
                // daylight game rule.
                sky.level.setDayTime(WorldUtilityBalance.interpolateDayTime(
                        sky.startDay, sky.targetDay, elapsed));
                sky.level.getServer().getPlayerList().broadcastAll(
                        new ClientboundSetTimePacket(sky.level.getGameTime(), sky.level.getDayTime(),
                                sky.level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)),
                        sky.level.dimension());
            }
            // Progress is already clamped to 1 here, so the final value is written on the same
            // tick the ritual is removed.
            if (elapsed >= WorldUtilityBalance.SKY_TRANSITION_TICKS) {
                WorldUtilityVisuals.end(sky.level);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Empties the static state so that nothing carries over to the next server start.
        clear();
    }

    @SubscribeEvent
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sends the current visual state to players who were not present when it began.
            WorldUtilityVisuals.sync(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WorldUtilityVisuals.sync(player);
        }
    }

    /**
     * Returns an insertion-ordered snapshot for the player's dimension. elapsed is counted from
     * started while chanting and from released during the transition.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        SkyRitual sky = SKIES.get(level.dimension());
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("dayTime", level.getDayTime());
        result.put("gameTime", level.getGameTime());
        result.put("raining", level.getLevelData().isRaining());
        result.put("thundering", level.getLevelData().isThundering());
        result.put("rainLevel", level.getRainLevel(1.0F));
        result.put("thunderLevel", level.getThunderLevel(1.0F));
        result.put("pendingCount", PLANS.size());
        result.put("active", sky != null);
        if (sky != null) {
            result.put("spell", sky.plan.spell());
            result.put("caster", sky.owner.toString());
            result.put("phase", sky.released >= 0L ? "transition" : "chant");
            result.put("started", sky.started);
            result.put("released", sky.released);
            result.put("elapsed", level.getGameTime() - (sky.released < 0L ? sky.started : sky.released));
            result.put("fromDayTime", sky.startDay);
            result.put("targetDayTime", sky.targetDay);
            result.put("clearRain", sky.plan.clearRain());
        }
        return result;
    }
}
