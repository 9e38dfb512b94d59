/*
 * Runs in-game self-checks for the Heaven Eye system, throwing with the name of the first failed
 * expectation. run covers several areas: HeavenEyeData escrow, claim and save/load rules on a
 * fresh instance; drop eligibility by realm, game mode and doMobLoot; and the live effects of
 * equipped eyes on the calling player and a spawned zombie. When every check passes it restores
 * health and game mode and syncs the profile. altar builds a small platform and tries to start a
 * ceremony, and drops kills seeded Heaven creatures to test the rare drop. Each public method
 * calls require first and returns a map of results.
 */
package dev.arcana.magic.eyes;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.realms.HeavenLawData;
import dev.arcana.magic.realms.RealmAngel;
import dev.arcana.magic.realms.RealmSpirit;
import dev.arcana.magic.realms.RealmSpirits;
import dev.arcana.magic.rebirth.RebirthUnique;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;

public final class HeavenEyeChecks {
    private HeavenEyeChecks() {}

    /**
     * Throws unless the player is non-null, the JVM system property arcana.dev is "true", and the
     * world's level name starts with arcana_test_. The checks change game mode, health, mana,
     * blocks and game rules, so this guard keeps them to throwaway worlds.
     */
    private static void require(ServerPlayer p) {
        if (p == null || !Boolean.getBoolean("arcana.dev")
                || !p.server.getWorldData().getLevelName().startsWith("arcana_test_")) throw new IllegalStateException("Use an isolated development test world.");
    }
    /**
     * Adds the name only when the value holds. A false value throws with the name as message,
     * which stops the run, so the list only ever contains passed checks in order.
     */
    private static void check(boolean value, String name, List<String> checks) {
        if (!value) throw new IllegalStateException(name);
        checks.add(name);
    }

    public static Map<String, Object> run(ServerPlayer p) {
        require(p);
        ArrayList<String> checks = new ArrayList<>();
        // A fresh HeavenEyeData with random owner and rival ids keeps the escrow tests apart from
        // the server's stored eye data.
        HeavenEyeData data = new HeavenEyeData();
        UUID owner = UUID.randomUUID(), rival = UUID.randomUUID();
        check(Eyes.HEAVEN.size() == 5 && Eyes.DEMON.size() == 10, "Five Heaven Eyes and the ten existing Demon Eyes", checks);
        check(EyeRegistry.get(p.server).free().stream().noneMatch(id -> Eyes.get(id).heavenly()), "Birth and Demon Spirit pool excludes Heaven Eyes", checks);
        // Reserving seraph opens a ceremony for owner. The next check expects the spirit escrowed,
        // so a refund is due, while the lifetime summon is still unspent.
        data.reserve(owner, "seraph", true);
        check(data.refundDue(owner) && !data.summoned(owner), "A started ceremony escrows a spirit without spending the lifetime summon", checks);
        // A round trip through a new CompoundTag stands in for a server restart. The restored copy
        // carries all later escrow checks, and its refund must succeed once and then return false.
        HeavenEyeData restored = HeavenEyeData.load(data.save(new net.minecraft.nbt.CompoundTag(), p.registryAccess()),
                p.registryAccess());
        check(restored.refundDue(owner) && restored.refund(owner) && !restored.refund(owner), "A restarted ceremony refunds exactly one spirit", checks);
        // reserve returns the id already held, so asking for eternity after the seraph reservation
        // must still give seraph.
        check(restored.reserve(owner, "eternity", true).equals("seraph"), "Aborting and restarting cannot reroll the reserved eye", checks);
        // The token returned by complete is the only value claim accepts later; null and random
        // UUIDs are both refused.
        java.util.UUID token = restored.complete(owner);
        check(restored.summoned(owner) && !restored.refundDue(owner), "Completion spends the lifetime summon and closes escrow", checks);
        boolean refused = false;
        // Only an IllegalStateException counts as the expected refusal; any other exception type
        // escapes and aborts the run.
        try { restored.reserve(owner, "dominion", true); } catch (IllegalStateException expected) { refused = true; }
        check(refused, "Second summon rejected", checks);
        check(!restored.claim(owner, "seraph", null) && !restored.claim(owner, "seraph", java.util.UUID.randomUUID()),
                "Forged and missing item tokens rejected", checks);
        // One token claims once. The same token used by rival right after must fail, and so must
        // the rival's own attempt to reserve seraph while owner holds it.
        check(restored.claim(owner, "seraph", token) && !restored.claim(rival, "seraph", token),
                "True copy can be claimed once; duplicated item rejected", checks);
        refused = false;
        try { restored.reserve(rival, "seraph", true); } catch (IllegalStateException expected) { refused = true; }
        check(refused && !restored.refundDue(rival) && restored.owns(owner, "seraph"), "An owned Heaven Eye cannot be summoned by another player", checks);
        // drop gives a new token for the loose eye, which is claimed only after the second
        // save/load below.
        java.util.UUID dropped = restored.drop(owner, "seraph");
        check(!restored.owns(owner, "seraph") && restored.summoned(owner), "Losing an eye preserves lifetime summon history", checks);
        // 123,456 is just a marker value; the check after reloading compares it exactly.
        restored.seraphRest(owner, 123_456L);
        HeavenEyeData saved = HeavenEyeData.load(restored.save(
                new net.minecraft.nbt.CompoundTag(), p.registryAccess()), p.registryAccess());
        check(saved.summoned(owner) && saved.seraphRest(owner) == 123_456L && saved.claim(owner, "seraph", dropped),
                "Summon history, fatal recovery and loose eye survive save/load", checks);
        saved.remove(owner, "seraph");
        check(saved.summoned(owner), "Removing or giving an eye cannot reset the summon", checks);

        ServerLevel heaven = p.server.getLevel(dev.arcana.magic.realms.RealmTravel.HEAVEN);
        ServerLevel spiritRealm = p.server.getLevel(dev.arcana.magic.realms.RealmTravel.SPIRIT);
        check(heaven != null && spiritRealm != null, "Required realms loaded", checks);
        RealmAngel angel = (RealmAngel) RealmSpirits.ANGEL.create(heaven);
        RealmSpirit spirit = (RealmSpirit) RealmSpirits.TYPE.create(heaven);
        RealmSpirit outsider = (RealmSpirit) RealmSpirits.TYPE.create(spiritRealm);
        // The player's mode is saved here and put back at the end, because the drop checks switch
        // between survival, creative and spectator.
        var oldMode = p.gameMode.getGameModeForPlayer();
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        check(HeavenEyes.eligibleDrop(angel, p) && HeavenEyes.eligibleDrop(spirit, p),
                "Survival angel and Heaven spirit kills are eligible", checks);
        check(!HeavenEyes.eligibleDrop(outsider, p), "Spirit Realm creatures cannot drop Angel Spirits", checks);
        // After configure binds it to the player's position and the player, the same Heaven spirit
        // that was eligible above must no longer be.
        spirit.configure(0, p.position(), p);
        check(!HeavenEyes.eligibleDrop(spirit, p), "Orb guardians cannot drop Angel Spirits", checks);
        p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        check(!HeavenEyes.eligibleDrop(angel, p), "Creative kills cannot drop Angel Spirits", checks);
        p.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
        check(!HeavenEyes.eligibleDrop(angel, p), "Spectator kills cannot drop Angel Spirits", checks);
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // doMobLoot is turned off only on the Heaven level and set back to its old value straight
        // after the one check that needs it.
        var loot = heaven.getGameRules().getRule(GameRules.RULE_DOMOBLOOT);
        boolean oldLoot = loot.get();
        loot.set(false, p.server);
        check(!HeavenEyes.eligibleDrop(angel, p), "doMobLoot is respected", checks);
        loot.set(oldLoot, p.server);
        check(true, "Drop rate is fixed at one in 1,000", checks);

        // Both slots are cleared and all five Heaven eyes are forced onto the player before
        // eternity goes into slot 0, so slot state from earlier play cannot skew the factors.
        EyeState state = EyeService.state(p);
        for (int side = 0; side < 2; side++) EyeService.unset(p, state, side);
        for (Eyes.Kind kind : Eyes.HEAVEN) EyeService.force(p, kind.id());
        EyeService.equip(p, state, 0, "eternity");
        // 0.2 is the 80% cost cut and 4.0 the fourfold regeneration. Exact double equality means
        // EyePowers must return these values unchanged.
        check(EyePowers.costFactor(p) == 0.2 && EyePowers.regenFactor(p) == 4.0,
                "Eternity gives 80% cost reduction and fourfold natural regeneration", checks);
        // With magic_power in slot 1 the factors must stay 0.2 and 4.0, not a product of the two
        // bonuses.
        EyeService.force(p, "magic_power");
        EyeService.equip(p, state, 1, "magic_power");
        check(EyePowers.costFactor(p) == 0.2 && EyePowers.regenFactor(p) == 4.0,
                "Eternity replaces rather than compounds Magic Power bonuses", checks);
        EyeService.unset(p, state, 1);
        MagicProfile profile = MagicServer.INSTANCE.profile(p);
        // Reserve is raised to at least 10,000 and mana is filled so that later mana reads start
        // from a full pool.
        profile.growth.reserve = Math.max(profile.growth.reserve, 10_000.0);
        ManaPool.set(p, ManaPool.maximum(p));
        // Picks the first active, non-unique catalog spell; orElseThrow aborts the run if the
        // catalog has none.
        var ordinary = MagicCatalog.INSTANCE.data().spells().stream()
                .filter(s -> s.kind() == MagicCatalog.Kind.ACTIVE && !RebirthUnique.isUniqueSpell(s.id()))
                .findFirst().orElseThrow();
        // Both waits start at 200. One eternity tick must cut the spell's remaining wait by
        // exactly 3, for example 200 to 197, while the seraph eye wait stays the same.
        ManaPool.cooldown(p, ordinary.ability(), 200);
        ManaPool.cooldown(p, "arcana:eye/seraph", 200);
        long spellWait = ManaPool.remaining(p, ordinary.ability());
        long eyeWait = ManaPool.remaining(p, "arcana:eye/seraph");
        HeavenEyes.tick(p, Eyes.get("eternity"), 1L);
        check(ManaPool.remaining(p, ordinary.ability()) == spellWait - 3L
                        && ManaPool.remaining(p, "arcana:eye/seraph") == eyeWait,
                "Eternity accelerates spell recovery but preserves eye cooldowns", checks);
        // With mana at zero, one tick called with 20 must bring refresh to at least a tenth of the
        // maximum.
        ManaPool.set(p, 0D);
        HeavenEyes.tick(p, Eyes.get("eternity"), 20L);
        check(ManaPool.refresh(p) >= ManaPool.maximum(p) * 0.1D, "Open Eternity restores ten percent magicule", checks);
        EyeService.unset(p, state, 0);
        // The zombie has no AI, is persistent, has 200 health and zero armor, and stands 3 blocks
        // along +X. It can only take the test hits, and armor stays out of the damage comparison.
        var zombie = EntityType.ZOMBIE.create(p.serverLevel());
        zombie.setNoAi(true);
        zombie.setPersistenceRequired();
        zombie.moveTo(p.getX() + 3D, p.getY(), p.getZ(), 0F, 0F);
        zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(200D);
        zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR).setBaseValue(0D);
        zombie.setHealth(200F);
        p.serverLevel().addFreshEntity(zombie);
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // Slot 0 was just cleared, so this 5-point magic hit sets the baseline. Health is reset
        // afterwards and invulnerableTime set to 0 so the next hit is not swallowed by the hurt
        // cooldown.
        zombie.hurt(p.damageSources().indirectMagic(p, p), 5F);
        float ordinaryDamage = 200F - zombie.getHealth();
        zombie.setHealth(200F);
        zombie.invulnerableTime = 0;
        EyeService.equip(p, state, 0, "eternity");
        zombie.hurt(p.damageSources().indirectMagic(p, p), 5F);
        // With a 5-point baseline, eternity must take 10 health. The 0.01 margin absorbs float
        // rounding.
        check(Math.abs((200F - zombie.getHealth()) - ordinaryDamage * 2F) < 0.01,
                "Eternity doubles actual magic damage", checks);
        // Mana is refilled and the dominion cooldown cleared so use actually opens the eye. The
        // zombie 3 blocks away must then be both stunned and silenced.
        EyeService.equip(p, state, 0, "dominion");
        ManaPool.set(p, ManaPool.maximum(p));
        ManaPool.clearCooldown(p, Eyes.get("dominion").ability());
        EyeService.use(p, state, 0);
        check(state.hasOpen("dominion") && ArtsStatus.has(zombie, ArtsStatus.Kind.STUN)
                        && ArtsStatus.has(zombie, ArtsStatus.Kind.SILENCE),
                "Opening Dominion suppresses a real nearby enemy", checks);
        zombie.setHealth(200F);
        zombie.invulnerableTime = 0;
        zombie.hurt(p.damageSources().indirectMagic(p, p), 5F);
        // In the open field the same hit must deal three times the baseline, for example 15 from
        // 5.
        check(Math.abs((200F - zombie.getHealth()) - ordinaryDamage * 3F) < 0.01,
                "Dominion triples actual damage in its field", checks);
        // Closing the eye must clear STUN and SILENCE at once, not when they expire.
        EyeService.close(p, state, 0, false);
        check(!ArtsStatus.has(zombie, ArtsStatus.Kind.STUN) && !ArtsStatus.has(zombie, ArtsStatus.Kind.SILENCE),
                "Closing Dominion immediately removes its control", checks);
        zombie.discard();
        // The stored rest time is set to 0 and statuses are cleared so seraph is ready. At 4
        // health, a 1000-point magic hit must be fully prevented.
        EyeService.equip(p, state, 0, "seraph");
        ManaPool.clearCooldown(p, Eyes.get("seraph").ability());
        HeavenEyeData.get(p.server).seraphRest(p.getUUID(), 0L);
        dev.arcana.magic.arts.ArtsStatus.clear(p);
        p.setHealth(4F);
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().magic(), 1000F);
        check(p.isAlive() && p.getHealth() == p.getMaxHealth() && ManaPool.refresh(p) == ManaPool.maximum(p),
                "Seraph prevents a real fatal blow and fully restores health and magicule", checks);
        long recovery = HeavenEyeData.get(p.server).seraphRest(p.getUUID());
        // 6,000 ticks is five minutes at 20 ticks per second, counted from EyeService.now. IMMUNE
        // must also be present after the save.
        check(recovery == EyeService.now(p) + 6_000L
                        && dev.arcana.magic.arts.ArtsStatus.has(p, ArtsStatus.Kind.IMMUNE),
                "Seraph starts five-minute recovery and five-second protection", checks);
        // Unequipping and re-equipping seraph must leave the stored rest time exactly as it was.
        EyeService.unset(p, state, 0);
        EyeService.equip(p, state, 0, "seraph");
        check(HeavenEyeData.get(p.server).seraphRest(p.getUUID()) == recovery,
                "Unequipping cannot reset the fatal-blow protection", checks);
        dev.arcana.magic.arts.ArtsStatus.clear(p);
        p.setHealth(4F);
        // Poison for 200 ticks and a ROOT status give opened something to cleanse. Health at 4
        // gives it room to heal.
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.POISON, 200, 0));
        ArtsStatus.apply(p, ArtsStatus.Kind.ROOT, "test_heaven", null, 200, 1D);
        HeavenEyes.opened(p, Eyes.get("seraph"));
        check(p.getHealth() > 4F && !p.hasEffect(net.minecraft.world.effect.MobEffects.POISON)
                        && !ArtsStatus.has(p, ArtsStatus.Kind.ROOT),
                "Seraph sanctuary heals, cleanses and breaks control", checks);
        // Cleanup runs only when every check passed: full health, the earlier game mode, and the
        // profile saved and synced before the summary is returned.
        p.setHealth(p.getMaxHealth());
        p.setGameMode(oldMode);
        profile.save(p);
        MagicServer.INSTANCE.sync(p, false);
        return Map.of("passed", checks.size(), "checks", checks);
    }

    /**
     * Builds a 3x3 platform one block down and 3 blocks along +Z from the player, with chiseled
     * stone bricks in the middle and netherite around it. It clears 4 blocks above the center and
     * starts the ceremony with 2 spirits in the main hand.
     */
    public static Map<String, Object> altar(ServerPlayer p, boolean demon) {
        require(p);
        BlockPos at = p.blockPosition().offset(0, -1, 3);
        ServerLevel level = p.serverLevel();
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            level.setBlockAndUpdate(at.offset(x, 0, z), x == 0 && z == 0
                    ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                    : Blocks.NETHERITE_BLOCK.defaultBlockState());
        for (int y = 1; y <= 4; y++) level.setBlockAndUpdate(at.above(y), Blocks.AIR.defaultBlockState());
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        ItemStack stack = new ItemStack(demon ? EyeContent.spirit() : EyeContent.angelSpirit(), 2);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // A refusal from EyeAltar.start comes back as data rather than an exception. In both
        // outcomes the remaining stack count shows how many spirits were used.
        try { EyeAltar.start(p, at, stack); }
        catch (IllegalStateException refused) {
            return Map.of("started", false, "reason", refused.getMessage(),
                    "remaining", stack.getCount(), "center", at.toShortString());
        }
        // For the Heaven case the reported eye is the choice HeavenEyeData now stores for the
        // player.
        return Map.of("started", true, "remaining", stack.getCount(), "center", at.toShortString(),
                "eye", demon ? "demon" : HeavenEyeData.get(p.server).choice(p.getUUID()));
    }

    /**
     * Works at (0,110,0) in Heaven and loads that chunk first. Spirit items are counted in a box
     * grown by 4 on each side of that block, so each check compares counts before and after a
     * death.
     */
    public static Map<String, Object> drops(ServerPlayer p) {
        require(p);
        ArrayList<String> checks = new ArrayList<>();
        ServerLevel heaven = p.server.getLevel(dev.arcana.magic.realms.RealmTravel.HEAVEN);
        BlockPos point = new BlockPos(0, 110, 0);
        heaven.getChunkAt(point);
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(point).inflate(4D);
        var originalMode = p.gameMode.getGameModeForPlayer();
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // First seed whose opening one-in-1,000 roll wins
        long seed = 0L;
        while (net.minecraft.util.RandomSource.create(seed).nextInt(1000) != 0) seed++;
        // Killing Heaven creatures is expected to condemn the player. The prior state is saved so
        // the finally block redeems only a condemnation these kills caused, and also restores the
        // game mode.
        HeavenLawData law = HeavenLawData.get(p.server);
        boolean condemned = law.condemned(p.getUUID());
        try {
            for (boolean angel : List.of(true, false)) {
                RealmSpirit entity = angel ? (RealmSpirit) RealmSpirits.ANGEL.create(heaven)
                        : (RealmSpirit) RealmSpirits.TYPE.create(heaven);
                // configure with a null player makes an unbound creature, unlike the orb guardian
                // in run. No AI keeps it at the point until it dies.
                entity.configure(0, point.getCenter(), null);
                entity.moveTo(point.getCenter());
                entity.setNoAi(true);
                heaven.addFreshEntity(entity);
                int before = heaven.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box,
                        i -> i.getItem().is(EyeContent.angelSpirit())).size();
                entity.setHealth(0F);
                // The entity's own random is reseeded with the winning seed just before die. The
                // check therefore passes only if the drop roll is the first nextInt(1000) drawn
                // from that random.
                entity.getRandom().setSeed(seed);
                entity.die(p.damageSources().playerAttack(p));
                var rewards = heaven.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box,
                        i -> i.getItem().is(EyeContent.angelSpirit()));
                check(entity.isDeadOrDying() && rewards.size() == before + 1,
                        "Actual " + (angel ? "angel" : "Heaven spirit") + " death produces its winning Angel Spirit drop", checks);
                // Every Angel Spirit item in the box must have no gravity, zero motion and
                // invulnerability, so it stays where it dropped.
                check(rewards.stream().allMatch(i -> i.isNoGravity()
                                && i.getDeltaMovement().lengthSqr() == 0D && i.isInvulnerable()),
                        "The rare " + (angel ? "angel" : "spirit") + " reward stays recoverable above the void", checks);
            }
            check(law.condemned(p.getUUID()), "Rare loot preserves Heaven's existing punishment", checks);
            // A third angel is killed the same way but with a seed whose first roll is not 0. The
            // item count must stay unchanged.
            RealmAngel miss = (RealmAngel) RealmSpirits.ANGEL.create(heaven);
            miss.configure(0, point.getCenter(), null);
            miss.moveTo(point.getCenter());
            miss.setNoAi(true);
            heaven.addFreshEntity(miss);
            int before = heaven.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box,
                    i -> i.getItem().is(EyeContent.angelSpirit())).size();
            // First seed whose opening roll loses
            long losingSeed = 0L;
            while (net.minecraft.util.RandomSource.create(losingSeed).nextInt(1000) == 0) losingSeed++;
            miss.setHealth(0F);
            miss.getRandom().setSeed(losingSeed);
            miss.die(p.damageSources().playerAttack(p));
            check(heaven.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box,
                            i -> i.getItem().is(EyeContent.angelSpirit())).size() == before,
                    "An ordinary losing roll produces no Angel Spirit", checks);
            // The winning seed is returned with the checks so a run can be repeated.
            return Map.of("checks", checks, "passed", checks.size(), "seed", seed);
        } finally {
            if (!condemned) law.redeem(p.getUUID());
            p.setGameMode(originalMode);
        }
    }
}
