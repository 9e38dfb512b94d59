/*
 * Runs acceptance checks against a live player in a development world for the Insight reward bonus
 * and for the Providence, Aegis and Foresight eyes, driving real game paths such as damage, item
 * use and projectile impact. The run method resets the player and works through ordered sections,
 * each leaving state the next one relies on; the first failed expectation throws, and passing
 * check names are collected. The setup and hit methods are separate entry points: setup equips and
 * opens Foresight on fresh ground, and hit lands a melee blow or launches an arrow; both return
 * the Foresight debug map. All three share the player's MagicProfile, eye slot 0, mana pool and
 * the persistent "arcana_foresight_dodge" compound, and each calls require before touching any
 * state.
 */
package dev.arcana.magic.eyes;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.god.UltraInstinct;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.rebirth.RebirthInsight;
import dev.arcana.magic.rebirth.RebirthState;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Acceptance evidence for the Insight bonus and the Aegis and Foresight eyes.
 */
public final class HeavenEyeExpansionChecks {
    private HeavenEyeExpansionChecks() {}

    /**
     * Rejects a null player, a JVM without the system property arcana.dev set to true, and any
     * world whose level name lacks the "arcana_test_" prefix, so no state is changed outside an
     * isolated test world.
     */
    private static void require(ServerPlayer player) {
        if (player == null || !Boolean.getBoolean("arcana.dev")
            || !player.server.getWorldData().getLevelName().startsWith("arcana_test_")) {
            throw new IllegalStateException("Use an isolated development test world.");
        }
    }

    /**
     * A failure throws with the check's own name as the message, so a run stops at the first
     * broken expectation and names it; passing names are appended in order, so the list length is
     * the pass count.
     */
    private static void check(boolean condition, String name, List<String> checks) {
        if (!condition) {
            throw new IllegalStateException(name);
        }
        checks.add(name);
    }

    /**
     * Brings the player back to a known baseline before each group of checks. Survival mode is set
     * so that hurt calls really apply damage.
     */
    private static void reset(ServerPlayer player) {
        player.setGameMode(GameType.SURVIVAL);
        EyeState state = EyeService.state(player);
        // Only slots 0 and 1 are cleared.
        for (int slot = 0; slot < 2; slot++) {
            EyeService.unset(player, state, slot);
        }
        // A leftover Ultra Instinct passive would dodge hits and skew the damage checks, so it is
        // ended first.
        if (UltraInstinct.active(player)) {
            MagicServer.INSTANCE.endPassive(player, "arcana:ultra_instinct", false, "");
        }
        ArtsStatus.clear(player);
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        // Zeroing invulnerableTime lets the next hurt call land in full instead of being absorbed
        // by post-hit invulnerability; every damage check below repeats this for the same reason.
        player.invulnerableTime = 0;
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // The reserve is raised to at least 10000 but kept if it is already higher.
        profile.growth.reserve = Math.max(10000.0D, profile.growth.reserve);
        ManaPool.set(player, ManaPool.maximum(player));
    }

    /**
     * Every check in this class uses slot 0. The eye is forced before it is equipped.
     */
    private static void equip(ServerPlayer player, String id) {
        EyeService.force(player, id);
        EyeService.equip(player, EyeService.state(player), 0, id);
    }

    /**
     * The eye's ability cooldown is cleared first so that repeated opens within one run are not
     * refused; the eye must already sit in slot 0.
     */
    private static void open(ServerPlayer player, String id) {
        ManaPool.clearCooldown(player, Eyes.get(id).ability());
        EyeService.use(player, EyeService.state(player), 0);
    }

    /**
     * Unchecked cast of the "foresight" entry in Ultra Instinct's debug map; setup and hit return
     * this map to their callers.
     */
    private static Map<String, Object> foresight(ServerPlayer player) {
        return (Map<String, Object>) UltraInstinct.debug(player).get("foresight");
    }

    /**
     * Read through Number so the stored charge count works whether it is kept as an integer or a
     * double.
     */
    private static double charges(ServerPlayer player) {
        return ((Number) foresight(player).get("charges")).doubleValue();
    }

    public static Map<String, Object> run(ServerPlayer player) {
        require(player);
        reset(player);
        ArrayList<String> checks = new ArrayList<String>();
        MagicProfile profile = MagicServer.INSTANCE.profile(player);

        // Knowledge starts at zero so the returned amounts are exact: a reward of 2 must come back
        // as 2 without Providence and as 6 with it.
        profile.knowledge = 0;
        check(HeavenEyes.rewardInsight(player, 2) == 2,
            "Insight rewards stay unchanged without Providence", checks);
        equip(player, "providence");
        check(HeavenEyes.rewardInsight(player, 2) == 6,
            "Equipped Providence triples direct Insight rewards", checks);

        int before = profile.knowledge;
        // A random UUID makes the discovery key new on every run, so the first discover call is
        // always a genuine first discovery; repeating the same key must leave the delta at 3.
        String discovery = "heaven_eye_probe:" + UUID.randomUUID();
        SkillTraining.discover(player, discovery);
        check(profile.knowledge - before == 3,
            "A real first discovery grants three Insight", checks);
        SkillTraining.discover(player, discovery);
        check(profile.knowledge - before == 3,
            "Repeating a discovery gives no duplicate reward", checks);

        ItemStack fragment = new ItemStack(BuiltInRegistries.ITEM.get(
            ResourceLocation.parse("arcana:research_fragment")));
        player.setItemInHand(InteractionHand.MAIN_HAND, fragment);
        before = profile.knowledge;
        // The fragment goes through ItemStack.use, so the item's real use path runs; the stack
        // must end empty and knowledge must rise by 3.
        fragment.use(player.serverLevel(), player, InteractionHand.MAIN_HAND);
        check(fragment.isEmpty() && profile.knowledge - before == 3,
            "Consuming a real research fragment grants three Insight", checks);

        // Providence is removed and the stored fraction zeroed so that the first gain is an
        // unboosted baseline; the boosted gain must equal that baseline times 3 within 1e-8.
        EyeService.unset(player, EyeService.state(player), 0);
        RebirthState.of(player).insightFraction = 0.0D;
        RebirthInsight.gain(player, 0.10D, "probe");
        double base = ((Number) RebirthInsight.debug(player).get("lastGain")).doubleValue();
        equip(player, "providence");
        RebirthInsight.gain(player, 0.10D, "probe");
        double boosted = ((Number) RebirthInsight.debug(player).get("lastGain")).doubleValue();
        check(Math.abs(boosted - base * 3.0D) < 1.0E-8D,
            "Repeatable earned Insight is multiplied once, preserving existing bonuses", checks);
        check(RebirthState.of(player).insightFraction > 0.0D,
            "Fractional Insight is retained", checks);

        // At 999,999,999, a reward of 100 (300 once tripled) must be clamped at 1,000,000,000, and
        // the return value reports only the 1 actually granted.
        profile.knowledge = 999_999_999;
        check(HeavenEyes.rewardInsight(player, 100) == 1 && profile.knowledge == 1_000_000_000,
            "Providence respects the Insight cap", checks);
        EyeService.unset(player, EyeService.state(player), 0);
        profile.knowledge = 0;
        check(HeavenEyes.rewardInsight(player, 1) == 1,
            "Removing Providence immediately removes its bonus", checks);

        reset(player);
        float full = player.getMaxHealth();
        // An unequipped 4-point magic hit sets the baseline loss; with Aegis equipped the same hit
        // must lose 40% of it, e.g. 4 becomes 1.6.
        player.hurt(player.damageSources().magic(), 4.0F);
        float baseline = full - player.getHealth();
        player.setHealth(full);
        player.invulnerableTime = 0;
        equip(player, "aegis");
        player.hurt(player.damageSources().magic(), 4.0F);
        check(Math.abs((full - player.getHealth()) - (baseline * 0.40D)) < 0.001D,
            "Aegis reduces actual damage by sixty percent", checks);
        player.setHealth(full);
        player.invulnerableTime = 0;

        // A tamed wolf owned by the player and a zombie, both with AI disabled so they stay put,
        // are placed 3 blocks east and 3 blocks west of the player.
        Wolf ally = EntityType.WOLF.create(player.serverLevel());
        ally.setTame(true, false);
        ally.setOwnerUUID(player.getUUID());
        ally.setNoAi(true);
        ally.moveTo(player.getX() + 3.0D, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(ally);
        Zombie enemy = EntityType.ZOMBIE.create(player.serverLevel());
        enemy.setNoAi(true);
        enemy.moveTo(player.getX() - 3.0D, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(enemy);
        open(player, "aegis");
        check(ArtsStatus.has(player, ArtsStatus.Kind.IMMUNE)
                && ArtsStatus.has(ally, ArtsStatus.Kind.IMMUNE)
                && !ArtsStatus.has(enemy, ArtsStatus.Kind.IMMUNE),
            "Aegis protects its bearer and allied pet without protecting enemies", checks);

        player.hurt(player.damageSources().magic(), 8.0F);
        check(player.getHealth() == full, "Open Aegis blocks an actual hit", checks);
        // Moving the ally 30 blocks away and then ticking the eye must strip the ally's immunity.
        ally.moveTo(player.getX() + 30.0D, player.getY(), player.getZ());
        HeavenEyes.tick(player, Eyes.get("aegis"), 5L);
        check(!ArtsStatus.has(ally, ArtsStatus.Kind.IMMUNE),
            "Aegis removes protection from an ally outside its reach", checks);

        player.invulnerableTime = 0;
        // Void damage is applied while Aegis is still open and must still reduce health.
        player.hurt(player.damageSources().fellOutOfWorld(), 2.0F);
        check(player.getHealth() < full, "Aegis cannot block unavoidable void damage", checks);
        EyeService.close(player, EyeService.state(player), 0, false);
        check(!ArtsStatus.has(player, ArtsStatus.Kind.IMMUNE),
            "Closing Aegis immediately ends its field", checks);
        // Both mobs are discarded so they cannot affect the Foresight section.
        ally.discard();
        enemy.discard();

        // setup resets the player again and reopens Foresight; the stored charge count is then
        // overridden to 8 so the bar starts with known charges.
        setup(player);
        player.getPersistentData().getCompound("arcana_foresight_dodge").putDouble("charges", 8.0D);
        Zombie attacker = EntityType.ZOMBIE.create(player.serverLevel());
        attacker.setNoAi(true);
        attacker.moveTo(player.getX() + 3.0D, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(attacker);
        before = profile.mastery.getOrDefault("arcana:ultra_instinct", 0);
        // Mana and charges are sampled before the blow; the dodged blow must leave health
        // unchanged and lower both of them.
        double mana = ManaPool.refresh(player);
        double stock = charges(player);
        full = player.getHealth();
        player.hurt(player.damageSources().mobAttack(attacker), 4.0F);
        check(player.getHealth() == full && charges(player) < stock
                && ManaPool.refresh(player) < mana,
            "Foresight dodges real melee damage, spending one charge and magicule", checks);
        check(profile.mastery.getOrDefault("arcana:ultra_instinct", 0) == before,
            "Eye dodges do not grant Ultra Instinct mastery", checks);

        stock = charges(player);
        // A second blow right after the dodge must also miss, with the charge count unchanged
        // within 0.001.
        player.hurt(player.damageSources().mobAttack(attacker), 4.0F);
        check(player.getHealth() == full && Math.abs(charges(player) - stock) < 0.001D,
            "Rapid follow-up blows share the original dodge motion", checks);

        // The bar was drained below 8 above, and closing and reopening the eye must not restore
        // it.
        EyeService.close(player, EyeService.state(player), 0, false);
        open(player, "foresight");
        check(charges(player) < 8.0D,
            "Closing and reopening Foresight does not refill its dodge bar", checks);

        Arrow shot = EntityType.ARROW.create(player.serverLevel());
        shot.setOwner(attacker);
        shot.setBaseDamage(2.0D);
        // The arrow starts 2 blocks in front of the player, moving toward them on -z. The impact
        // event is built by hand and passed straight to the handler, which must cancel it while
        // leaving the arrow alive and its owner unchanged.
        shot.moveTo(player.position().add(0.0D, 1.0D, 2.0D));
        shot.setDeltaMovement(0.0D, 0.0D, -1.0D);
        player.serverLevel().addFreshEntity(shot);
        ProjectileImpactEvent impact = new ProjectileImpactEvent(shot, new EntityHitResult(player));
        UltraInstinct.impact(impact);
        check(impact.isCanceled() && !shot.isRemoved() && shot.getOwner() == attacker,
            "Dodged arrow passes through without absorption, reflection or ownership change", checks);
        shot.discard();

        player.invulnerableTime = 0;
        player.hurt(player.damageSources().fall(), 2.0F);
        check(player.getHealth() < full, "Foresight does not dodge falling damage", checks);
        player.setHealth(full);
        player.invulnerableTime = 0;
        ArtsStatus.apply(player, ArtsStatus.Kind.ROOT, "eye_probe", null, 20, 1.0D);
        player.hurt(player.damageSources().mobAttack(attacker), 2.0F);
        check(player.getHealth() < full, "Foresight cannot dodge while rooted", checks);
        ArtsStatus.clear(player);
        player.setHealth(full);
        player.invulnerableTime = 0;
        ArtsStatus.apply(player, ArtsStatus.Kind.SILENCE, "eye_probe", null, 20, 1.0D);
        player.hurt(player.damageSources().mobAttack(attacker), 2.0F);
        check(player.getHealth() < full, "Foresight cannot dodge while silenced", checks);
        ArtsStatus.clear(player);
        player.setHealth(full);
        player.invulnerableTime = 0;
        // Max health is raised to 200 so that a 51-point blow cannot kill the player, then put
        // back to 20 afterwards.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        player.setHealth(200.0F);
        player.hurt(player.damageSources().mobAttack(attacker), 51.0F);
        check(player.getHealth() < 200.0F, "A blow above Foresight's threat limit lands", checks);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20.0D);
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;

        EyeService.close(player, EyeService.state(player), 0, false);
        open(player, "foresight");
        // After a fresh open the charges are forced to 0, so the next hit must get through.
        player.getPersistentData().getCompound("arcana_foresight_dodge").putDouble("charges", 0.0D);
        full = player.getHealth();
        player.hurt(player.damageSources().mobAttack(attacker), 2.0F);
        check(player.getHealth() < full, "An empty Foresight dodge bar lets damage through", checks);

        EyeService.close(player, EyeService.state(player), 0, false);
        open(player, "foresight");
        player.getPersistentData().getCompound("arcana_foresight_dodge").putDouble("charges", 8.0D);
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;
        // With charges at 8 but mana at 0, the hit must close Foresight rather than dodge for
        // free.
        ManaPool.set(player, 0.0D);
        player.hurt(player.damageSources().mobAttack(attacker), 2.0F);
        check(!EyeService.state(player).hasOpen("foresight")
                && !UltraInstinct.foresightActive(player),
            "Insufficient magicule closes Foresight instead of granting a free dodge", checks);

        ManaPool.set(player, ManaPool.maximum(player));
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;
        // knew records whether the spell was already known, so it is removed afterwards only if
        // this run added it.
        boolean knew = profile.spells.contains("arcana:ultra_instinct");
        profile.spells.add("arcana:ultra_instinct");
        profile.passives.add("arcana:ultra_instinct");
        UltraInstinct.HOOKS.enable(player, MagicCatalog.INSTANCE.spell(
            "arcana:ultra_instinct"));
        full = player.getHealth();
        player.hurt(player.damageSources().mobAttack(attacker), 2.0F);
        check(player.getHealth() == full && UltraInstinct.active(player),
            "Original Ultra Instinct still dodges through the shared engine", checks);
        MagicServer.INSTANCE.endPassive(player, "arcana:ultra_instinct", false, "");
        if (!knew) {
            profile.spells.remove("arcana:ultra_instinct");
        }
        attacker.discard();

        // A final reset is saved and synced; the result holds the pass count and the ordered check
        // names.
        reset(player);
        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);
        return Map.of("passed", checks.size(), "checks", checks);
    }

    public static Map<String, Object> setup(ServerPlayer player) {
        require(player);
        reset(player);
        equip(player, "foresight");
        // Dropping the stored dodge compound before the eye opens makes Foresight start from
        // whatever state opening creates.
        player.getPersistentData().remove("arcana_foresight_dodge");
        BlockPos at = player.blockPosition();
        // Replaces the block layer under the player's feet with stone bricks across a 17 by 17
        // square, from -8 to 8 on each axis.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                player.serverLevel().setBlockAndUpdate(
                    new BlockPos(at.getX() + x, at.getY() - 1, at.getZ() + z),
                    Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
        open(player, "foresight");
        return foresight(player);
    }

    /**
     * The zombie spawns 5 blocks along +z and is marked persistent so it is not despawned.
     */
    public static Map<String, Object> hit(ServerPlayer player, boolean projectile) {
        require(player);
        Zombie attacker = EntityType.ZOMBIE.create(player.serverLevel());
        attacker.setNoAi(true);
        attacker.setPersistenceRequired();
        attacker.moveTo(player.position().add(0.0D, 0.0D, 5.0D));
        player.serverLevel().addFreshEntity(attacker);
        if (projectile) {
            // The arrow starts 4 blocks away moving at -1.6 on z toward the player and is left to
            // fly, so the map returned here reflects the state before it lands; the zombie stays
            // in the world as its owner.
            Arrow shot = EntityType.ARROW.create(player.serverLevel());
            shot.setOwner(attacker);
            shot.setBaseDamage(2.0D);
            shot.moveTo(player.position().add(0.0D, 1.0D, 4.0D));
            shot.setDeltaMovement(0.0D, 0.0D, -1.6D);
            player.serverLevel().addFreshEntity(shot);
        } else {
            // The melee path lands a 4-point blow at once and then discards the attacker.
            player.invulnerableTime = 0;
            player.hurt(player.damageSources().mobAttack(attacker), 4.0F);
            attacker.discard();
        }
        return foresight(player);
    }
}
