package dev.arcana.magic.mobspells;

import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.util.Guard;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Gives witches and evokers their own spells and hands other mobs to {@code MobCasters}. Every spell
 * has a windup and a cooldown. Also decides who a caster treats as friend or enemy. Every hook is
 * guarded.
 */
@EventBusSubscriber(modid = "arcana")
public final class MobSpellcasting {
    public static final String FEATURE = "Mob spells";

    /** Who a spell is aimed at. */
    public enum Aim { ENEMY, SELF, ALLY }

    /**
     * Spell tuning.
     *
     * <ul>
     *   <li>{@code windup}: ticks between the start of the charge and the release.</li>
     *   <li>{@code cooldown}: ticks before the mob may choose this spell again.</li>
     *   <li>{@code range}: blocks.</li>
     * </ul>
     */
    public enum Spell {
        RADIATION_CIRCLE(36, 240, 20, 0xABD46A, "radiation_circle_release",
                "arcana:radiation_circle", Aim.ENEMY),
        WEB_SNARE(28, 180, 18, 0xC6A3E8, "force_drop_charge", "arcana:web_snare", Aim.ENEMY),
        HEALING(40, 320, 20, 0x86F5A1, "water_walk_apply", "arcana:healing", Aim.SELF),
        RADIANT_LANCES(36, 160, 24, 0xFFD780, "bolt_charge", "arcana:radiant_lances", Aim.ENEMY),
        TORNADO(44, 280, 24, 0xB6E8DB, "tornado_charge", "arcana:tornado", Aim.ENEMY),
        FIRE_GUN(20, 120, 22, 0xFF8A3D, "fire_gun_cock", "arcana:fire_gun", Aim.ENEMY),
        FIRE_PILLAR(36, 240, 20, 0xFF5A1F, "fire_pillar_charge", "arcana:fire_pillar", Aim.ENEMY),
        WAR_BLESSING(30, 400, 10, 0x75BBD9, "local_enchanter_charge", "arcana:defense_buff", Aim.SELF),
        MEND_ALLY(30, 240, 12, 0x86F5A1, "water_walk_apply", "arcana:healing", Aim.ALLY),
        PHOENIX_MARK(40, 900, 12, 0xFF9B3D, "fire_fist_flare", "arcana:phoenix_mark", Aim.ALLY),
        ANVIL(24, 140, 20, 0xB9B2A8, "anvil_summon", "arcana:anvil", Aim.ENEMY),
        EARTH_SPIKE(34, 200, 22, 0xB08A5C, "earth_spike_charge", "arcana:earth_spike", Aim.ENEMY),
        DEATH_ASH(50, 600, 20, 0x9BD65A, "death_ash_charge", "arcana:death_ash", Aim.ENEMY),
        WATER_SHOT(20, 80, 20, 0x5AC8FA, "water_shot_charge", "arcana:water_shot", Aim.ENEMY),
        TIDAL_PRISON(40, 500, 16, 0x3FA8E8, "water_shimmer", "arcana:tidal_prison", Aim.ENEMY),
        FIRE_BOLTS(24, 200, 24, 0xFF8A3D, "arrow_enchant_on", "arcana:fire_arrow", Aim.SELF),
        EXPLOSION_BOLTS(30, 300, 24, 0xFF4A2A, "explosion_shot_charge", "arcana:explosion_arrow", Aim.SELF),
        ARC_BOLT(26, 110, 20, 0x9FD8FF, "bolt_charge", "arcana:arc_bolt", Aim.ENEMY),
        BLACK_LIGHTNING(36, 400, 20, 0x8A5CFF, "black_lightning_gather", "arcana:black_lightning", Aim.ENEMY),
        AIR_SLASHES(18, 120, 20, 0xC8F0E4, "air_dash_rush", "arcana:air_slashes", Aim.ENEMY);

        public final int windup;
        public final int cooldown;
        /** Maximum cast distance in blocks. */
        public final int range;
        public final int color;
        public final String sound;
        /** The spell's catalog id; disabled spells are never chosen. */
        public final String catalog;
        /** Who the spell is aimed at. */
        public final Aim aim;

        Spell(int windup, int cooldown, int range, int color, String sound,
                String catalog, Aim aim) {
            this.windup = windup;
            this.cooldown = cooldown;
            this.range = range;
            this.color = color;
            this.sound = sound;
            this.catalog = catalog;
            this.aim = aim;
        }
    }

    public static final String CAST_UNTIL = "arcana_mob_cast_until";

    private MobSpellcasting() {}

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)
                || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (mob instanceof Witch || mob instanceof Evoker) {
            Guard.run(FEATURE, () -> attach(mob));
        } else {
            // Only newly spawned mobs are flagged as new; mobs loaded from disk are passed false.
            Guard.run("Mob casters", () -> MobCasters.joined(mob, !event.loadedFromDisk()));
        }
    }

    /** Gives a mob the spell goal, once. */
    static void attach(Mob mob) {
        // Attach only once.
        if (MobSpellcasting.goal(mob) != null) return;
        // Clears a stamp saved with the mob so it does not load looking as if it were mid-cast.
        mob.getPersistentData().remove(CAST_UNTIL);
        boolean legacy = mob instanceof Witch || mob instanceof Evoker;
        // Classed casters get priority 0, ahead of everything; witches and evokers get 1 so their
        // built-in goals at 0 keep first place.
        mob.goalSelector.addGoal(legacy ? 1 : 0, new MobSpellGoal(mob));
        // Classed walking mobs, except piglins, also get the mage movement goal.
        if (!legacy && mob instanceof PathfinderMob walker && !(mob instanceof AbstractPiglin)) {
            mob.goalSelector.addGoal(1, new MobMageGoal(walker));
        }
    }

    /** The mob's spellcasting goal, if it has one. */
    public static MobSpellGoal goal(Mob mob) {
        for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof MobSpellGoal goal) return goal;
        }
        return null;
    }

    /** Whether the entity is currently casting a mob spell. */
    public static boolean casting(Entity entity) {
        // A missing stamp reads as 0, which is never after the game time, so mobs without it are
        // not casting.
        return entity.getPersistentData().getLong(CAST_UNTIL) > entity.level().getGameTime();
    }

    /**
     * Whether {@code caster}'s spells must spare {@code target}: itself, allies, party allies, or
     * ownerless kin.
     */
    public static boolean friendly(LivingEntity caster, Entity target) {
        // Players use the summon rules.
        if (caster instanceof ServerPlayer player) return SummonAction.friendly(player, target);
        // Self, team allies and riders in the same vehicle are always spared.
        if (target == caster || caster.isAlliedTo(target) || caster.isPassengerOfSameVehicle(target)) {
            return true;
        }
        UUID caseOwner = PartyService.ownerId(caster);
        UUID targetOwner = PartyService.ownerId(target);
        if (caseOwner != null && targetOwner != null
                && caster.level() instanceof ServerLevel level
                && PartyService.areAllied(level.getServer(), caseOwner, targetOwner)) {
            return true;
        }
        // Kinship counts only when neither side has a party owner, so owned mobs follow party
        // rules alone.
        return caseOwner == null && targetOwner == null && kin(caster, target);
    }

    private static boolean kin(LivingEntity caster, Entity target) {
        return caster instanceof Raider && target instanceof Raider
                || caster instanceof AbstractPiglin && target instanceof AbstractPiglin
                || caster instanceof Zombie && target instanceof Zombie;
    }

    /**
     * Whether {@code target} is a valid enemy for {@code caster}. A mob hypnotized against the
     * caster counts as an enemy regardless of friendship.
     */
    public static boolean enemy(LivingEntity caster, LivingEntity target) {
        // Hypnosis overrides every friendship and creative check; only liveness, dimension and
        // spectator mode still apply.
        if (target != null && NewEyePowers.hypnotizedMob(caster, target)) {
            return target.isAlive() && !target.isRemoved() && target.level() == caster.level()
                    && !target.isSpectator();
        }
        return target != null && target.isAlive() && !target.isRemoved() && target.level() == caster.level()
                && !target.isSpectator()
                && !(target instanceof Player player && player.isCreative())
                && !friendly(caster, target);
    }
}
