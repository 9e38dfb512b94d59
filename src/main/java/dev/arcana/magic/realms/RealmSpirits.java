/*
 * Registers the realm spirit and angel entity types and the redemption totem, and enforces
 * heaven's law on players through NeoForge event handlers. In heaven, damage from kind-0 spirits
 * is cancelled during an arrival grace window or at low health, and otherwise capped so health
 * stops at a floor, which puts the player in MERCY. The per-tick judgment then expels marked,
 * condemned or knocked players once their health falls below LOW. Killing a kind-0 spirit in
 * heaven condemns the killer, and holding a totem redeems a condemned player when they are judged.
 * The two in-memory UUID sets are cleared on logout, server stop, death and leaving heaven, and a
 * server tick spawns spirits and angels around players in heaven and the spirit realm.
 */
package dev.arcana.magic.realms;

import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.eyes.HeavenEyes;
import dev.arcana.magic.eyes.SpiritDrops;
import dev.arcana.magic.nimbus.PureHeart;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.text.ArcanaText;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class RealmSpirits {
    /**
     * Assigned by register during the entity-type registry event and null before it, so
     * attributes, spawn and spawnAngel rely on registration having run first.
     */
    public static EntityType<RealmSpirit> TYPE;
    public static EntityType<RealmAngel> ANGEL;
    public static Item REDEMPTION;
    /**
     * Condemned players whose judgment was deferred because they were still mid dimension change;
     * judgment re-runs canEnterHeaven for them each tick until it settles. Held only in memory.
     */
    private static final Set<UUID> PENDING_JUDGMENT = new HashSet<>();
    /**
     * Players whose heavenly damage was capped by mercy; judgment treats them like condemned
     * players and expels them once their health is below LOW.
     */
    private static final Set<UUID> MERCY = new HashSet<>();
    /**
     * Measured in ticks against the overworld clock stamped by arrived; 200 ticks is ten seconds
     * at the normal 20 ticks per second.
     */
    public static final int ARRIVAL_GRACE = 200;
    /**
     * With MERCY_FLOOR, a hit that would leave health under 6 is shrunk so that health lands at 4
     * instead.
     */
    public static final float LOW = 6.0F;
    public static final float MERCY_FLOOR = 4.0F;
    /**
     * Persistent-data key holding the overworld game time of the player's latest arrival in
     * heaven.
     */
    private static final String ARRIVED = "arcana_heaven_arrived";

    private RealmSpirits() {
    }

    /**
     * Called on dimension change, login and respawn in heaven, always before canEnterHeaven, so
     * the grace window restarts on each arrival.
     */
    static void arrived(ServerPlayer player) {
        player.getPersistentData().putLong(ARRIVED, player.server.overworld().getGameTime());
    }

    /**
     * Only players in heaven can be spared. Example: arrival stamped at 1000, clock now 1150,
     * since is 150 and under 200, so spared. The since >= 0 check rejects a stamp ahead of the
     * clock, and an absent key reads as 0, so grace then applies only during the world's first 200
     * ticks.
     */
    public static boolean spared(ServerPlayer player) {
        if (!player.level().dimension().equals(RealmTravel.HEAVEN)) {
            return false;
        }
        long since = player.server.overworld().getGameTime()
            - player.getPersistentData().getLong(ARRIVED);
        return since >= 0 && since < ARRIVAL_GRACE
            || player.getHealth() < LOW
            || HeavenRevival.knocked(player);
    }

    /**
     * Angels pass the instanceof test too, since spawnAngel configures them as kind 0. Attacker
     * and player must share the same level, and that level must be heaven.
     */
    private static boolean heavenly(DamageSource source, ServerPlayer player) {
        return source.getEntity() instanceof RealmSpirit spirit
            && spirit.kind() == 0
            && spirit.level() == player.level()
            && player.level().dimension().equals(RealmTravel.HEAVEN);
    }

    /**
     * Entity types and the item are created inside their own registry callbacks. The totem stacks
     * to one, resists fire, always glints, and shows three translated tooltip lines, one gold and
     * two gray.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            TYPE = EntityType.Builder.<RealmSpirit>of(RealmSpirit::new, MobCategory.CREATURE)
                .sized(0.7F, 1.15F)
                .clientTrackingRange(8)
                .updateInterval(2)
                .fireImmune()
                .build("arcana:realm_spirit");
            helper.register(MagicContent.id("realm_spirit"), TYPE);
            ANGEL = EntityType.Builder.<RealmAngel>of(RealmAngel::new, MobCategory.CREATURE)
                .sized(0.7F, 2.05F)
                .clientTrackingRange(10)
                .updateInterval(2)
                .fireImmune()
                .build("arcana:heaven_angel");
            helper.register(MagicContent.id("heaven_angel"), ANGEL);
        });
        event.register(Registries.ITEM, helper -> {
            REDEMPTION = new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()) {
                @Override
                public boolean isFoil(ItemStack stack) {
                    return true;
                }

                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                            List<Component> lines,
                                            TooltipFlag flag) {
                    lines.add(Component.translatable("item.arcana.totem_of_redemption.tip.1")
                        .withStyle(ChatFormatting.GOLD));
                    lines.add(Component.translatable("item.arcana.totem_of_redemption.tip.2")
                        .withStyle(ChatFormatting.GRAY));
                    lines.add(Component.translatable("item.arcana.totem_of_redemption.tip.3")
                        .withStyle(ChatFormatting.GRAY));
                }
            };
            helper.register(MagicContent.id("totem_of_redemption"), REDEMPTION);
        });
    }

    /**
     * Runs after register has assigned TYPE and ANGEL, since it passes them as keys.
     */
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(TYPE, RealmSpirit.attributes());
        event.put(ANGEL, RealmAngel.attributes());
    }

    /**
     * The totem is only added to the tab whose key matches this mod's arcana id.
     */
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            event.accept(REDEMPTION);
        }
    }

    /**
     * Returns true for players who are not condemned, who hold a totem (one is consumed and they
     * are redeemed), who are outside heaven, or whose banishment is already under way. Otherwise
     * returns false and either defers judgment or starts banishment.
     */
    public static boolean canEnterHeaven(ServerPlayer player) {
        HeavenLawData law = HeavenLawData.get(player.server);
        if (!law.condemned(player.getUUID())) {
            PENDING_JUDGMENT.remove(player.getUUID());
            return true;
        }
        // Main hand is checked before off hand, and the return inside the loop means at most one
        // totem is used.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (!held.is(REDEMPTION)) {
                continue;
            }
            held.shrink(1);
            // Marks the inventory changed and pushes the shrunk stack to the open menu so the
            // client sees the totem vanish.
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            law.redeem(player.getUUID());
            MERCY.remove(player.getUUID());
            PENDING_JUDGMENT.remove(player.getUUID());
            // Forgiveness reaches only entities loaded in heaven: kind-0 spirits and every angel.
            ServerLevel heaven = player.server.getLevel(RealmTravel.HEAVEN);
            if (heaven != null) {
                for (RealmSpirit spirit : heaven.getEntities(TYPE,
                    (Predicate<RealmSpirit>) e -> e.kind() == 0)) {
                    spirit.forgive(player.getUUID());
                }
                for (RealmAngel angel : heaven.getEntities(ANGEL, (Predicate<RealmAngel>) e -> true)) {
                    angel.forgive(player.getUUID());
                }
            }
            player.playSound(SoundEvents.TOTEM_USE, 1.0F, 1.1F);
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.heaven.redeemed"));
            ExplorationAchievements.award(player, "redemption");
            return true;
        }
        // A condemned player without a totem is only acted on while actually in heaven.
        if (!player.level().dimension().equals(RealmTravel.HEAVEN)) {
            PENDING_JUDGMENT.remove(player.getUUID());
            return true;
        }
        if (law.awaitingBanishment(player.getUUID())) {
            PENDING_JUDGMENT.remove(player.getUUID());
            return true;
        }
        // Banishment waits until the teleport has finished; judgment retries each tick through
        // PENDING_JUDGMENT.
        if (player.isChangingDimension()) {
            PENDING_JUDGMENT.add(player.getUUID());
            return false;
        }
        PENDING_JUDGMENT.remove(player.getUUID());
        // Once banishment begins, awaitingBanishment makes later calls return true, so the
        // "remembers" notice is sent once per banishment.
        law.beginBanishment(player.getUUID());
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.heaven.remembers"));
        return false;
    }

    /**
     * Only ordinary spirits in the spirit realm qualify: not angels, not guardians, not summoned.
     * drops clears the loot of every other spirit.
     */
    public static boolean progressionEligible(RealmSpirit spirit) {
        return !(spirit instanceof RealmAngel)
            && !spirit.guardian()
            && !SummonAction.owned(spirit)
            && spirit.level().dimension().equals(RealmTravel.SPIRIT);
    }

    /**
     * Any change to a dimension other than heaven clears both sets and ends banishment, even a
     * move between two non-heaven dimensions.
     */
    @SubscribeEvent
    public static void entered(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getTo().equals(RealmTravel.HEAVEN)) {
            arrived(player);
            canEnterHeaven(player);
        } else {
            PENDING_JUDGMENT.remove(player.getUUID());
            MERCY.remove(player.getUUID());
            HeavenLawData.get(player.server).endBanishment(player.getUUID());
        }
    }

    /**
     * Players who log in already in heaven get a fresh grace window and a judgment.
     */
    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.level().dimension().equals(RealmTravel.HEAVEN)) {
            arrived(player);
            canEnterHeaven(player);
        }
    }

    /**
     * Respawning into heaven is handled the same way as logging in there.
     */
    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.level().dimension().equals(RealmTravel.HEAVEN)) {
            arrived(player);
            canEnterHeaven(player);
        }
    }

    /**
     * Order matters here. Dead or absent players are dropped from pending, and mid-change players
     * are skipped. The pending retry comes before the creative check, so creative players are
     * still judged. Since && binds tighter, knocked players are expelled at any health and hunted
     * ones only below LOW. Cleanup and the notice run only if expelFromHeaven succeeds; otherwise
     * the next tick tries again.
     */
    @SubscribeEvent
    public static void judgment(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.isAlive() || !player.level().dimension().equals(RealmTravel.HEAVEN)) {
            PENDING_JUDGMENT.remove(player.getUUID());
            return;
        }
        if (player.isChangingDimension()) {
            return;
        }
        if (PENDING_JUDGMENT.contains(player.getUUID())) {
            canEnterHeaven(player);
            return;
        }
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        boolean knocked = HeavenRevival.knocked(player);
        HeavenLawData law = HeavenLawData.get(player.server);
        boolean hunted = MERCY.contains(player.getUUID()) || law.condemned(player.getUUID());
        if ((knocked || hunted && player.getHealth() < LOW) && RealmTravel.expelFromHeaven(player)) {
            if (knocked) {
                HeavenRevival.wake(player);
            }
            MERCY.remove(player.getUUID());
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.heaven.cast_out"));
        }
    }

    /**
     * Runs at HIGH priority and cancels heavenly damage outright for spared players, so mercy
     * never sees those hits.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void sparing(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !player.isCreative() && !player.isSpectator()
                && heavenly(event.getSource(), player) && spared(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs at LOWEST priority so it acts on the final damage amount. Example: health 10, damage 7
     * leaves 3, which is below 6, so damage becomes 10 - 4 = 6 and leaves 4. Health at or under
     * the floor gives max(0, negative) = 0 damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void mercy(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.isCreative() || player.isSpectator()
                || event.getNewDamage() <= 0
                || !heavenly(event.getSource(), player)) {
            return;
        }
        if (player.getHealth() - event.getNewDamage() < LOW) {
            event.setNewDamage(Math.max(0.0F, player.getHealth() - MERCY_FLOOR));
            MERCY.add(player.getUUID());
        }
    }

    /**
     * Only the in-memory sets are cleared; banishment state in HeavenLawData is left as is.
     */
    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING_JUDGMENT.remove(event.getEntity().getUUID());
        MERCY.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PENDING_JUDGMENT.clear();
        MERCY.clear();
    }

    /**
     * Any dying player has banishment and mercy ended. For a dying spirit, the killer is taken
     * from the damage source, falling back to kill credit. Eye and heart drops happen in every
     * dimension, before the heaven and spirit-realm branches.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer dead) {
            HeavenLawData.get(dead.server).endBanishment(dead.getUUID());
            MERCY.remove(dead.getUUID());
        }
        if (!(event.getEntity() instanceof RealmSpirit spirit)
                || !(spirit.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = credit(event.getSource().getEntity());
        if (player == null) {
            player = credit(spirit.getKillCredit());
        }
        if (player == null || player.isSpectator()) {
            return;
        }
        HeavenEyes.drop(spirit, player);
        SpiritDrops.heart(spirit, player);
        // Heaven kills return early and never count toward progression. Only the first
        // condemnation starts banishment, and only while the killer is alive in the same level;
        // condemn runs on every kind-0 kill.
        if (level.dimension().equals(RealmTravel.HEAVEN)) {
            if (spirit.kind() == 0) {
                HeavenLawData law = HeavenLawData.get(level.getServer());
                if (!law.condemned(player.getUUID()) && player.isAlive()
                        && player.level() == level) {
                    law.beginBanishment(player.getUUID());
                }
                law.condemn(player.getUUID());
                MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.heaven.guardians_turn"));
                PureHeart.heavenKill(player);
            }
            return;
        }
        // Matches progressionEligible except for the guardian test, because guardian kills still
        // count as progression with the guardian flag passed through.
        if (spirit instanceof RealmAngel
                || !level.dimension().equals(RealmTravel.SPIRIT)
                || SummonAction.owned(spirit)) {
            return;
        }
        RealmProgression.spiritDefeated(player, spirit.guardian());
        // Non-creative players get a 1 in 12 chance of a totem from each non-guardian spirit.
        if (!spirit.guardian() && !player.isCreative()
                && level.random.nextInt(12) == 0) {
            spirit.spawnAtLocation(REDEMPTION);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity() instanceof RealmSpirit spirit
                && !progressionEligible(spirit)) {
            event.getDrops().clear();
        }
    }

    /**
     * A player is credited directly only when ArtsProxies.body returns null for them. Any other
     * attacker credits its PartyService owner, and that owner must be online, since getPlayer
     * returns null for absent players.
     */
    private static ServerPlayer credit(Entity attacker) {
        if (attacker instanceof ServerPlayer player) {
            return ArtsProxies.body(player) == null ? player : null;
        }
        if (attacker == null || attacker.getServer() == null) {
            return null;
        }
        UUID owner = PartyService.ownerId(attacker);
        return owner == null ? null : attacker.getServer().getPlayerList().getPlayer(owner);
    }

    /**
     * Tops up to four guardians angry at the breaker within 64 blocks of the orb, trying at most
     * 16 positions. Example: one such guardian exists, so wanted is 3. The notice is sent even
     * when nothing spawns.
     */
    public static void spawnAngrySpirits(ServerPlayer breaker, BlockPos orb) {
        ServerLevel level = breaker.serverLevel();
        if (!level.dimension().equals(RealmTravel.SPIRIT)) {
            return;
        }
        long existing = level.getEntitiesOfClass(RealmSpirit.class, new AABB(orb).inflate(64),
            spirit -> spirit.guardian() && breaker.getUUID().equals(spirit.angerTarget())).size();
        int wanted = Math.max(0, 4 - (int) existing);
        int spawned = 0;
        for (int i = 0; i < 16 && spawned < wanted; i++) {
            // Golden-angle spiral around the orb.
            double angle = i * 2.399963229728653;
            // The radius grows 0.12 blocks per step, from 2.5 to 4.3 at i = 15, and the height
            // cycles through 1.3, 1.7 and 2.1 above the orb's centre.
            Vec3 at = Vec3.atCenterOf(orb).add(Math.cos(angle) * (2.5 + i * 0.12),
                1.3 + (i % 3) * 0.4, Math.sin(angle) * (2.5 + i * 0.12));
            if (spawn(level, at, 0, breaker) != null) {
                spawned++;
            }
        }
        MagicServer.notice(breaker, "INFO", ArcanaText.tr("arcana.spirit_realm.orb_broken"));
    }

    /**
     * Returns null on an unloaded chunk, a position outside the world border, a collision, liquid,
     * or a failed add, so callers can count successes or retry. configure runs only after the
     * position checks pass.
     */
    public static RealmSpirit spawn(ServerLevel level, Vec3 at, int kind, ServerPlayer angryAt) {
        if (!level.hasChunkAt(BlockPos.containing(at))
                || !level.getWorldBorder().isWithinBounds(BlockPos.containing(at))) {
            return null;
        }
        RealmSpirit spirit = TYPE.create(level);
        if (spirit == null) {
            return null;
        }
        spirit.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360.0F, 0.0F);
        if (!level.noCollision(spirit) || level.containsAnyLiquid(spirit.getBoundingBox())) {
            return null;
        }
        spirit.configure(kind, at, angryAt);
        return level.addFreshEntity(spirit) ? spirit : null;
    }

    /**
     * Mirrors spawn, configuring the angel as kind 0 with no anger target.
     */
    public static RealmAngel spawnAngel(ServerLevel level, Vec3 at) {
        if (!level.hasChunkAt(BlockPos.containing(at))
                || !level.getWorldBorder().isWithinBounds(BlockPos.containing(at))) {
            return null;
        }
        RealmAngel angel = ANGEL.create(level);
        if (angel == null) {
            return null;
        }
        angel.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360.0F, 0.0F);
        if (!level.noCollision(angel) || level.containsAnyLiquid(angel.getBoundingBox())) {
            return null;
        }
        angel.configure(0, at, null);
        return level.addFreshEntity(angel) ? angel : null;
    }

    /**
     * Runs every 80 ticks and serves at most 8 eligible players per pass. start rotates so that a
     * crowded server serves different players first; with 20 players at tick 800, start is 10 % 20
     * = 10.
     */
    @SubscribeEvent
    public static void populate(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 80 != 0) {
            return;
        }
        int budget = 8;
        List<ServerPlayer> players = event.getServer().getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return;
        }
        int start = Math.floorMod(event.getServer().getTickCount() / 80, players.size());
        for (int n = 0; n < players.size() && budget > 0; n++) {
            ServerPlayer player = players.get((start + n) % players.size());
            ServerLevel level = player.serverLevel();
            boolean heaven = level.dimension().equals(RealmTravel.HEAVEN);
            if ((!heaven && !level.dimension().equals(RealmTravel.SPIRIT)) || !player.isAlive()
                    || player.isSpectator()
                    || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
                continue;
            }
            budget--;
            List<RealmSpirit> nearby = level.getEntitiesOfClass(RealmSpirit.class,
                player.getBoundingBox().inflate(56), candidate -> !heaven || candidate.isAlive() && candidate.fading() == 0);
            if (heaven) {
                int lights = 0;
                for (RealmSpirit spirit : nearby) {
                    // Ordinary heaven spirits beyond the first two are faded. Short-circuiting
                    // means ++lights only counts spirits that pass the earlier tests.
                    if (!(spirit instanceof RealmAngel) && !spirit.guardian()
                            && !spirit.isPersistenceRequired() && !spirit.hasCustomName()
                            && ++lights > 2) {
                        spirit.fade();
                    }
                }
            }
            // No spawn attempt is made when seven or more counted spirits are already within 56
            // blocks.
            if (nearby.stream().filter(candidate -> !heaven || candidate.fading() == 0).count() >= 7) {
                continue;
            }
            for (int attempt = 0; attempt < 5; attempt++) {
                // Offsets fall in -32..32 on each axis.
                int x = player.getBlockX() + level.random.nextInt(65) - 32;
                int z = player.getBlockZ() + level.random.nextInt(65) - 32;
                // Shifting by 4 gives chunk coordinates; positions in unloaded chunks are skipped
                // rather than loaded.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Outside heaven, the column needs ground more than 2 blocks above the build floor
                // and within 48 blocks of the player's height.
                if (!heaven && (ground <= level.getMinBuildHeight() + 2
                        || Math.abs(ground - player.getY()) > 48)) {
                    continue;
                }
                // In heaven spirits float above the player and are lifted over terrain
                // that rises above that height; elsewhere they appear just above the ground.
                double height = heaven
                    ? Math.clamp(player.getY() + 2 + level.random.nextDouble() * 10,
                        level.getMinBuildHeight() + 48, level.getMaxBuildHeight() - 12)
                    : ground + 1.5 + level.random.nextDouble() * 2.0;
                // Example: player at y 100 and height 105; ground at 110 is above that and under
                // 118, so height becomes 112.5. Ground at 118 or higher leaves the height
                // unchanged.
                if (heaven && ground > height && ground < player.getY() + 18) {
                    height = ground + 2.5;
                }
                Vec3 at = new Vec3(x + 0.5, height, z + 0.5);
                // 144 is 12 squared, which keeps spawns at least 12 blocks from the player.
                if (player.distanceToSqr(at) < 144.0) {
                    continue;
                }
                // In heaven, three attempts in four try an angel and the rest a kind-0 spirit;
                // elsewhere kinds 0 to 4 are picked at random. The loop stops at the first
                // success.
                if ((heaven && level.random.nextInt(4) != 0
                        ? spawnAngel(level, at)
                        : spawn(level, at, heaven ? 0 : level.random.nextInt(5), null)) != null) {
                    break;
                }
            }
        }
    }
}
