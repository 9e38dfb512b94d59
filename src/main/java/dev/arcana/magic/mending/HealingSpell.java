package dev.arcana.magic.mending;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.radiation.RadiationEffects;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/// Healing mends the caster and friendly entities around them. Tiers 0 and 1 heal the crosshair
/// ally plus a limited number of the most-wounded nearby allies; tier 2 fully mends every eligible
/// ally within its radius and then cools down.
@EventBusSubscriber(modid = "arcana")
public final class HealingSpell {
    public static final String SPELL = "arcana:healing";
    public static final String ABILITY = "arcana:healing";
    static final String FEATURE = "Healing";

    private static final String HANDLER = "arcana:heal";
    /**
     * Reach of the crosshair pick in blocks; the remembered aim gets a slightly looser 14-block
     * check.
     */
    private static final double AIM = 12;
    /**
     * Ticks the tier-2 full mend stays on cooldown after a cast that mended someone.
     */
    private static final int MAXIMUM_COOLDOWN = 300;

    /// The one validated cast aim per caster. Execution revalidates it, then falls back to the
    /// current crosshair pick if that ally is no longer eligible, in range, or in line of sight.
    private static final Map<UUID, UUID> aims = new HashMap<>();


    private HealingSpell() {}

    /// Binds the Healing ability event handler once common setup runs.
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(HANDLER, HealingSpell::execute));
    }

    /// The Healing tier (0..2), which gates the target set, the amount and the cooldown.
    static int tier(ServerPlayer caster) { return Math.clamp(SpellEvolution.tier(caster, SPELL), 0, 2); }

    /// The base heal before the output factor: 4 + 0.6 per mastery level at tier 0,
    /// 8 + 0.8 per mastery level from tier 1 on.
    public static float amount(int level, int tier) { return tier >= 1 ? 8F + 0.8F * level : 4F + 0.6F * level; }

    /// How many allies besides the caster a cast may heal: one at tier 0, four at tier 1,
    /// unlimited at tier 2.
    public static int others(int tier) { return tier == 0 ? 1 : tier == 1 ? 4 : Integer.MAX_VALUE; }

    /// The radius around the caster the target set may draw from.
    public static double radius(int tier) { return tier == 0 ? 6 : tier == 1 ? 8 : 16; }

    /// Whether an entity needs healing: below its maximum health, or irradiated.
    private static boolean hurt(LivingEntity entity) { return entity.getHealth() < entity.getMaxHealth() - 0.01F
            || RadiationEffects.irradiated(entity); }

    /// An entity is eligible when alive, in the caster's level and an ally. Owned companions that
    /// are still emerging or returning are refused.
    private static boolean eligible(ServerPlayer caster, LivingEntity target) {
        if (!target.isAlive() || target.isSpectator() || target.isRemoved() || target.level() != caster.level()) return false;
        CompoundTag data = target.getPersistentData();
        // Owned companions that are emerging or returning are refused even when they are allies.
        if (data.hasUUID("arcana_owner") && (data.getBoolean("arcana_emerging") || data.contains("arcana_return_start")))
            return false;
        return PartyService.isAlly(caster, target);
    }

    /// The ally under the caster's crosshair, if any: the nearest block-clipped line pick on a
    /// living entity within reach, kept only when eligible and in line of sight.
    private static LivingEntity aimed(ServerPlayer caster) {
        Vec3 eye = caster.getEyePosition(), look = caster.getLookAngle();
        Vec3 end = eye.add(look.scale(AIM));
        BlockHitResult wall = caster.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // Ending the pick at the first solid block stops entities behind walls being chosen.
        if (wall.getType() == HitResult.Type.BLOCK) end = wall.getLocation();
        // Starting from the clipped length means only entities hit before the wall or the reach
        // end can win.
        double best = eye.distanceToSqr(end);
        LivingEntity found = null;
        for (Entity entity : caster.level().getEntities(caster, caster.getBoundingBox().expandTowards(look.scale(AIM)).inflate(1), entity
                -> entity instanceof LivingEntity living && living.isAlive() && !living.isSpectator() && living.isPickable())) {
            // The box is widened by the pick radius plus 0.15, making thin or small allies easier
            // to hit.
            Optional<Vec3> hit = entity.getBoundingBox().inflate(entity.getPickRadius() + 0.15).clip(eye, end);
            if (hit.isEmpty()) continue;
            double distance = eye.distanceToSqr(hit.get());
            if (distance < best) { best = distance; found = (LivingEntity) entity; }
        }
        // Eligibility and line of sight are checked only on the nearest hit, so a nearer
        // ineligible entity hides an ally behind it.
        return found != null && eligible(caster, found) && caster.hasLineOfSight(found) ? found : null;
    }

    /// The allies one cast would heal. The caster comes first when hurt. Tiers 0 and 1 add the
    /// aimed ally when hurt, then the most-wounded eligible allies in radius and line of sight up to
    /// the tier's count. Tier 2 adds every hurt eligible ally in radius, nearest first, without a
    /// line-of-sight check.
    static List<LivingEntity> choose(ServerPlayer caster) { return choose(caster, aimed(caster)); }

    private static List<LivingEntity> choose(ServerPlayer caster, LivingEntity aimed) {
        int tier = tier(caster);
        List<LivingEntity> result = new ArrayList<>();
        if (hurt(caster)) result.add(caster);

        double radius = radius(tier);
        // The box is a cube around the caster's block, and the squared-distance test trims it to a
        // sphere of the tier's radius.
        List<LivingEntity> nearby = caster.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(caster.blockPosition()).inflate(radius), entity -> entity != caster
                && entity.distanceToSqr(caster) <= radius * radius && hurt(entity) && eligible(caster, entity)
                && (tier == 2 || caster.hasLineOfSight(entity)));
        if (tier == 2) {
            // Tier 2 has no budget, so the order only affects which allies fill the 32-entry
            // visual list first.
            nearby.sort(Comparator.comparingDouble(caster::distanceToSqr));
            result.addAll(nearby);
            return result;
        }
        int budget = others(tier);
        // The aimed ally takes one slot of the budget and is removed from nearby so it is not
        // added twice. If it is outside the radius it is still healed.
        if (aimed != null && hurt(aimed)) { result.add(aimed); budget--; nearby.remove(aimed); }
        // The lowest health fraction comes first and distance breaks ties. For example, 4/20 (0.2)
        // is healed before 10/20 (0.5).
        nearby.sort(Comparator.comparingDouble((LivingEntity e) -> e.getHealth() / e.getMaxHealth())
                .thenComparingDouble(caster::distanceToSqr));
        for (LivingEntity entity : nearby) {
            if (budget <= 0) break;
            result.add(entity);
            budget--;
        }
        return result;
    }

    /// Cast validation: refuses when nobody would be healed, and remembers the aimed ally.
    public static void validate(ServerPlayer caster, String ability) {
        if (!SPELL.equals(ability)) return;
        LivingEntity aimed = aimed(caster);
        // The validation pick is passed in explicitly so the refusal check and the stored aim use
        // the same entity.
        if (choose(caster, aimed).isEmpty())
            throw Refusal.of("arcana.healing.refusal.nobody");
        // One short-lived aim only: the exact authorized ally, never the cursor's future value.
        if (aimed != null) aims.put(caster.getUUID(), aimed.getUUID());
        else aims.remove(caster.getUUID());
    }

    /// The remembered ally when still eligible, within 14 blocks and in line of sight; otherwise
    /// the current crosshair pick.
    private static LivingEntity remembered(ServerPlayer caster) {
        UUID id = aims.remove(caster.getUUID());
        Entity entity = id == null ? null : caster.serverLevel().getEntity(id);
        // 196 is 14 squared, which gives a moving ally two blocks of slack beyond the 12-block
        // pick.
        if (entity instanceof LivingEntity living && eligible(caster, living)
                && living.distanceToSqr(caster) <= 196.0 && caster.hasLineOfSight(living)) return living;
        return aimed(caster);
    }

    private static void execute(AbilityInstance cast, AbilityDefinition.Action action, int ticks) {
        ServerPlayer caster = cast.caster;
        int tier = tier(caster);
        int level = SpellMastery.level(caster, SPELL);
        double output = SpellOutput.factor(caster, SPELL);
        // For example, mastery level 5 at tier 1 gives 8 + 4 = 12, and an output factor of 1.5
        // makes that 18.
        float amount = (float) (amount(level, tier) * output);

        List<MendingVisuals.Target> healed = new ArrayList<>();
        for (LivingEntity target : choose(caster, remembered(caster))) {
            float before = target.getHealth();
            // Tier 2 heals the missing health scaled by output. A factor below 1 leaves allies
            // short of full health, and a factor above 1 is capped by max health.
            target.heal(tier == 2 ? (float) ((target.getMaxHealth() - before) * output) : amount);
            float gained = target.getHealth() - before;
            // Radiation is cleansed only when the target actually gained health or was already
            // full, so a target that is hurt but could not be healed keeps it.
            boolean cleansed = (gained > 0 || before >= target.getMaxHealth() - 0.01F) && RadiationEffects.cleanse(target);
            // Entries past 32 are still healed but get no visual; this keeps the packet within
            // what the decoder accepts.
            if ((gained > 0 || cleansed) && healed.size() < MendingVisuals.MAX_TARGETS)
                healed.add(new MendingVisuals.Target(target.getId(), gained));
        }
        // A cast that healed or cleansed nobody gives its mana back and clears its cooldown.
        if (healed.isEmpty()) {
            // The refund recomputes the activation cost the same way the cast charged it, so the
            // returned mana matches what was paid.
            ManaPool.restore(caster, ManaPool.activationCost(caster,
                    SpellEvolution.abilityMana(caster, SPELL, cast.ability.definition().manaCost())));
            ManaPool.clearCooldown(caster, SPELL);
            MagicServer.notice(caster, "INFO", ArcanaText.tr("arcana.healing.returned"));
            return;
        }
        // Mastery is awarded only for a cast that actually mended someone.
        SpellMastery.award(caster, SPELL, 7);
        // The tier-2 full mend is bounded by a cooldown.
        if (tier == 2) ManaPool.cooldown(cast.caster, SPELL, MAXIMUM_COOLDOWN);

        ServerLevel world = caster.serverLevel();
        world.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.45F, 1.7F);
        world.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1, 1.45F);
        for (MendingVisuals.Target target : healed) {
            Entity entity = world.getEntity(target.entity());
            // The caster gets no heart particles here; the client Cast packet covers the caster's
            // own effect.
            if (entity != null && entity != caster)
                world.sendParticles(ParticleTypes.HEART, entity.getX(), entity.getY() + entity.getBbHeight() + 0.3,
                        entity.getZ(), 2, 0.3, 0.1, 0.3, 0);
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new MendingVisuals.Cast(caster.getId(),
                tier, tier == 2, (float) radius(tier), List.copyOf(healed)));
    }
}
