/*
 * Runs Genesis Dawn fields: spheres in one dimension, each owned by a caster, that bless the
 * caster and their allies, burn beings the caster may harm, quicken the ground and raise mana. The
 * domain calls pass once per tick for each live field, sharing one seen set so a being tended by
 * an earlier field is skipped by later ones that tick. The lookups and both event handlers read
 * the live fields from GenesisDawns, and each risky step runs under a named Guard rule with a
 * fallback.
 */
package dev.arcana.magic.rebirth.genesis;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Registers the static SubscribeEvent handlers below on the event bus for the arcana mod id.
 */
@EventBusSubscriber(modid = "arcana")
public final class GenesisDawn {

    /**
     * Rule names handed to Guard, which identify the step that is running.
     */
    public static final String SAFETY_SPAWN = "Genesis (spawning)";
    public static final String BLESSING = "Genesis (blessing)";
    public static final String DAWNLIGHT = "Genesis (dawnlight)";

    private GenesisDawn() {}

    /** One living, fading Dawn. */
    public record Field(UUID id, UUID caster, ResourceKey<Level> dimension, Vec3 center,
                        double radius, int aeon, int level, long born, long ends, int cursor) {

        /**
         * Validation rejects a Dawn whose life is empty or negative, or longer than
         * GenesisBalance.dawnTicks(10, 3). Aeon and level are normalised by GenesisBalance, and a
         * negative cursor becomes 0.
         */
        public Field {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(caster, "caster");
            Objects.requireNonNull(dimension, "dimension");
            // A centre coordinate must be finite and within 30,000,000 blocks of the origin on
            // each axis.
            if (center == null || !coordinate(center.x) || !coordinate(center.y)
                    || !coordinate(center.z)) {
                throw new IllegalArgumentException("Invalid Dawn centre");
            }
            if (!Double.isFinite(radius) || radius < 1.0
                    || radius > 128.0) {
                throw new IllegalArgumentException("Invalid Dawn radius");
            }
            if (ends <= born || ends - born > GenesisBalance.dawnTicks(10, 3)) {
                throw new IllegalArgumentException("Invalid Dawn life");
            }
            aeon = GenesisBalance.aeon(aeon);
            level = GenesisBalance.level(level);
            cursor = Math.max(0, cursor);
        }

        /** Scheduled lifetime of this Dawn, capped at the longest allowed. */
        public int total() {
            // The clamp keeps the int cast in range and yields at least 1; for example born 1000
            // and ends 7000 give 6000.
            return (int) Math.clamp(ends - born, 1L, (long) GenesisBalance.dawnTicks(10, 3));
        }

        public int age(long now) {
            // Before birth the age reads 0 and after the end it stops at total; with born 1000,
            // now 1500 gives 500.
            return (int) Math.clamp(now - born, 0L, total());
        }

        public int left(long now) {
            return (int) Math.clamp(ends - now, 0L, total());
        }

        public boolean standing(long now) {
            // The last 200 ticks are the fade: nothing new is blessed or quickened then, though
            // burning continues.
            return left(now) > 200;
        }

        /** Dawnlight is full except during the fade, where it tapers linearly to zero. */
        public double taper(long now) {
            // With 100 ticks left the taper is 100 / 200 = 0.5; at the end it is 0.
            int left = left(now);
            if (left >= 200) return 1D;
            return Math.clamp(left / 200.0, 0D, 1D);
        }

        public boolean inside(Vec3 at) {
            // Uses squared distance, so the field is a true sphere; the box in pass only
            // prefilters.
            return at != null && at.distanceToSqr(center) <= radius * radius;
        }

        /** Dawnlight strength at its age. */
        public double strength(long now) {
            return GenesisBalance.manaFactor(age(now), aeon);
        }

        /**
         * Returns a copy that differs only in cursor, passing through the validating constructor
         * again.
         */
        Field at(int cursor) {
            return new Field(id, caster, dimension, center, radius, aeon, level, born, ends,
                    cursor);
        }

        private static boolean coordinate(double value) {
            return Double.isFinite(value) && Math.abs(value) <= 30_000_000D;
        }
    }

    // ==================================================================
    //  Ground ticking (one record, called from the domain)
    // ==================================================================

    /**
     * One tick of one living Dawn in a live, ticking world.
     *
     * @param index this Dawn's position in the pass (staggers the quickening)
     * @param seen  every entity id already tended this pass
     */
    static void pass(ServerLevel world, Field field, long now, Set<Integer> seen, int index) {
        // The tally is shared per field id and updated in place, so its counters accumulate across
        // ticks.
        GenesisDawns.Tally tally = GenesisDawns.tally(field.id());
        ServerPlayer caster = caster(world, field);
        tally.online = caster != null;
        // Live, but in an unticked chunk: nothing to do this tick.
        tally.ticking = world.isPositionEntityTicking(BlockPos.containing(field.center()));
        if (!tally.ticking) {
            // Resets the ally count so an unticked Dawn shows no stale allies.
            tally.allies = 0;
            return;
        }
        boolean standing = field.standing(now);
        // Burning happens once every 20 ticks and only while the caster is present in this world;
        // cleansing happens once every 100 ticks.
        boolean burns = caster != null && (now % 20L) == 0L;
        boolean cleanses = (now % 100L) == 0L;

        double r = field.radius();
        // The cube encloses the sphere; its corners are filtered out by inside below.
        AABB box = new AABB(field.center().x - r, field.center().y - r, field.center().z - r,
                field.center().x + r, field.center().y + r, field.center().z + r);
        List<LivingEntity> found = new ArrayList<>();
        // Collection stops after 96 living entities, so in crowded areas some beings are not
        // considered this tick.
        world.getEntities(EntityTypeTest.forClass(LivingEntity.class), box, LivingEntity::isAlive,
            found, 96);

        MinecraftServer server = world.getServer();
        List<LivingEntity> allies = new ArrayList<>();
        List<LivingEntity> harmed = new ArrayList<>();
        int blessedCount = 0;
        // seen.add is tested last in each branch, so a being is claimed for this pass only when it
        // will actually be blessed or burned.
        for (LivingEntity being : found) {
            if (!field.inside(being.position())) continue;
            // Blessed beings are counted and have mana refreshed even while fading or when already
            // tended by another Dawn.
            if (blessed(server, field, being)) {
                blessedCount++;
                if (being instanceof ServerPlayer friend) ManaPool.refresh(friend);
                // A fading Dawn stops issuing new blessings; the ones in force expire
                // naturally within a few seconds. The set holds everyone already tended.
                if (standing && seen.add(being.getId())) allies.add(being);
            } else if (burns && Genesis.mayHarm(caster, world, field.center(), field.aeon(), being)
                    && seen.add(being.getId())) {
                harmed.add(being);
            }
        }
        tally.allies = blessedCount;
        // Effects are applied only after the scan, once the ally list is complete.
        for (LivingEntity ally : allies) bless(ally, cleanses);
        if (!harmed.isEmpty()) {
            ServerPlayer liable = caster;
            // The harmed list is non-empty only on burn ticks, which require a caster, so the
            // source below always has an attacker; a fault just skips the burn.
            Guard.rule("Genesis (safety)", () -> burn(world, field, liable, harmed, now, tally),
                () -> { });
        }

        // Stagger: Dawns quicken in alternating 10-tick windows by their position in the pass.
        if (caster != null && (now / 10L + index) % 2L == 0L && standing) {
            // With index 0, tick 120 gives 12 + 0, even, so it works; index 1 waits until tick
            // 130, where 13 + 1 is even. done[0] counts extinguished and done[1] quickened.
            int[] done = GenesisQuickening.work(world, field, caster);
            tally.extinguished += done[0];
            tally.quickened += done[1];
            // Records are immutable, so the next cursor is stored through GenesisDawns and this
            // Field stays a snapshot.
            GenesisDawns.advance(field.id(), field.cursor() + 48);
        }
    }

    private static void bless(LivingEntity ally, boolean cleanses) {
        // Three-second effects renewed every tick while standing; once the fade starts they lapse
        // within 60 ticks.
        ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
            60, 0, true, true, true));
        ally.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
            60, 0, true, true, true));
        // The soft ward; refreshes as long as the being stands close.
        ArtsStatus.shield(ally, 1.0F,
            16.0F);
        ally.clearFire();
        if (cleanses) {
            // Removes one harmful effect per cleanse.
            for (MobEffectInstance effect : List.copyOf(ally.getActiveEffects())) {
                if (!effect.getEffect().value().isBeneficial()) {
                    ally.removeEffect(effect.getEffect());
                    return;
                }
            }
        }
    }

    private static void burn(ServerLevel world, Field field, ServerPlayer caster,
                             List<LivingEntity> harmed, long now, GenesisDawns.Tally tally) {
        // Magic damage attributed to the caster as both direct and causing entity.
        DamageSource source = world.damageSources().source(DamageTypes.MAGIC, caster, caster);
        // Armour scales the outgoing magic too.
        float burn = (float) (GenesisBalance.dawnBurn(field.level(), field.aeon())
            * field.taper(now)) * WizardArmor.arcaneDamage(caster, "arcana:genesis");
        // Gates SummonAction.ownerHit to the first being whose hurt call reports damage.
        boolean glowing = true;
        for (LivingEntity being : harmed) {
            // Glowing and weakness are applied to every harmed being even when burn is zero or the
            // hit is refused.
            being.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                40, 0, true, false, true));
            if (GenesisBalance.weakens(field.aeon())) {
                being.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                    40, 0, true, false, true));
            }
            // A zero burn, as at the very end of the fade, skips the hurt call.
            if (burn <= 0F) continue;
            if (being.hurt(source, burn)) {
                tally.burned++;
                if (glowing) {
                    glowing = false;
                    SummonAction.ownerHit(caster, being);
                }
            }
        }
    }

    /** The caster if present in this very world, else null. */
    static ServerPlayer caster(ServerLevel world, Field field) {
        MinecraftServer server = world.getServer();
        if (server == null) return null;
        ServerPlayer found = server.getPlayerList().getPlayer(field.caster());
        if (found == null || !found.isAlive() || found.isRemoved()
                || found.hasDisconnected() || found.isSpectator()) return null;
        // A caster in another dimension counts as absent, like one who disconnected.
        if (found.serverLevel() != world) return null;
        return found;
    }

    /** True when this being is blessed: the caster, or their allies. */
    static boolean blessed(MinecraftServer server, Field field, LivingEntity being) {
        // One-element array so the guarded lambda can write the result; any fault reads as not
        // blessed.
        boolean[] ally = { false };
        // Allied means the being is the caster, or PartyService allies the caster with
        // PartyService.ownerId of the being.
        Guard.rule(BLESSING, () -> ally[0] = being != null && being.isAlive()
            && !being.isSpectator()
            && (field.caster().equals(being.getUUID())
                || PartyService.areAllied(server, field.caster(),
                    PartyService.ownerId(being))),
            () -> ally[0] = false);
        return ally[0];
    }

    // ==================================================================
    //  Lookups and the domain's seams
    // ==================================================================

    /** The strongest living Dawn covering this being, or null. */
    public static Field at(Entity being) {
        if (being == null || GenesisDawns.empty()
                || !(being.level() instanceof ServerLevel world)) {
            return null;
        }
        // Time comes from the GenesisDawns clock, the same one used by strongest.
        long now = GenesisDawns.clock(world.getServer());
        Field best = null;
        double power = 0D;
        Vec3 at = being.position();
        for (Field field : GenesisDawns.live()) {
            if (!field.dimension().equals(world.dimension()) || !field.inside(at)) continue;
            double compared = field.strength(now);
            // Strictly greater, so on a tie the earlier field in live order wins.
            if (best == null || compared > power) {
                best = field;
                power = compared;
            }
        }
        return best;
    }

    /** Every living Dawn in this world covering this point. */
    public static List<Field> in(ServerLevel world, Vec3 at) {
        // Empty cases return an immutable List.of; otherwise a fresh ArrayList.
        if (GenesisDawns.empty() || world == null) return List.of();
        List<Field> covering = new ArrayList<>();
        for (Field field : GenesisDawns.live()) {
            if (field.dimension().equals(world.dimension()) && field.inside(at)) {
                covering.add(field);
            }
        }
        return covering;
    }

    /**
     * The mana multiplier for this player: the strongest Dawn of an allied caster
     * covering them ({@code 1.0} outside all of them). A hook failure reads as neutral.
     */
    public static double manaFactor(ServerPlayer player) {
        // A switched-off Genesis (dawn) rule reads as neutral 1.0.
        if (player == null || GenesisDawns.empty() || Guard.off("Genesis (dawn)")) return 1D;
        double[] factor = { 1D };
        Guard.rule(DAWNLIGHT, () -> factor[0] = strongest(player), () -> factor[0] = 1D);
        // NaN or infinite results become 1.0; others are clamped to the range 1.0 to 4.0.
        return Double.isFinite(factor[0]) ? Math.clamp(factor[0], 1D, 4D) : 1D;
    }

    private static double strongest(ServerPlayer player) {
        // Only Dawns whose caster the player counts as blessed for apply, and starting at 1.0
        // means a Dawn never lowers mana.
        if (!(player.level() instanceof ServerLevel world)) return 1D;
        long now = GenesisDawns.clock(world.getServer());
        double best = 1D;
        Vec3 at = player.position();
        for (Field field : GenesisDawns.live()) {
            if (!field.dimension().equals(world.dimension()) || !field.inside(at)
                    || !blessed(world.getServer(), field, player)) continue;
            best = Math.max(best, field.strength(now));
        }
        return best;
    }

    /** No natural monster spawning within a Dawn, cancelled before the mob exists. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void spawning(FinalizeSpawnEvent event) {
        if (GenesisDawns.empty()) return;
        if (!(event.getLevel() instanceof ServerLevel world)) return;
        // Only natural spawns are considered; spawners, breeding and commands are left alone.
        if (event.getSpawnType() != MobSpawnType.NATURAL) return;
        Mob mob = event.getEntity();
        if (mob.getType().getCategory() != MobCategory.MONSTER
                && !(mob instanceof Enemy)) return;
        // Tests the mob's mid-height so a point at its feet just outside the sphere does not
        // decide.
        Vec3 at = new Vec3(event.getX(), event.getY() + mob.getBbHeight() * 0.5, event.getZ());
        // A fault keeps the vanilla decision.
        Guard.rule(SAFETY_SPAWN, () -> {
            for (Field field : GenesisDawns.live()) {
                if (!field.dimension().equals(world.dimension()) || !field.inside(at)) continue;
                // A covering Dawn cancels the spawn only where ProtectionShields.permits its
                // caster at that block; otherwise the next covering field is tried.
                if (ProtectionShields.permits(world, BlockPos.containing(at), field.caster())) {
                    event.setSpawnCancelled(true);
                    return;
                }
            }
        }, () -> { });
    }

    /** The blessing binds falls too: fall damage never reaches a blessed being there. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void falling(LivingIncomingDamageEvent event) {
        if (GenesisDawns.empty()) return;
        LivingEntity being = event.getEntity();
        // Only damage tagged as fall damage is considered.
        if (!event.getSource().is(DamageTypeTags.IS_FALL)
                || !(being.level() instanceof ServerLevel world)) return;
        Vec3 at = being.position();
        Guard.rule(BLESSING, () -> {
            for (Field field : GenesisDawns.live()) {
                if (!field.dimension().equals(world.dimension()) || !field.inside(at)) continue;
                // Any covering Dawn that blesses the being cancels the hit, whether it is fading
                // or its caster is offline.
                if (blessed(world.getServer(), field, being)) {
                    event.setCanceled(true);
                    return;
                }
            }
        }, () -> { });
    }
}
