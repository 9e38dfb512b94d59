package dev.arcana.magic.spirit;

import dev.arcana.magic.realms.RealmProgression;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.rebirth.RebirthInsight;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The wraith's place in the world: its registration, its egg, what killing it earns, and where
 * it comes from.
 *
 * <p>It is spawned here: every {@link #EVERY} ticks each player standing in the steppe of the
 * spirit realm may get one, as long as fewer than {@link #MOST} are alive within {@link #NEAR}
 * blocks, with a chance of {@link #CHANCE} per roll.</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class HollowWraiths {
    /** The one kind of wraith. */
    public static EntityType<HollowWraith> TYPE;
    /** Its spawn egg. */
    public static Item EGG;

    /** Ticks between spawn rolls, per spirit-realm player. */
    static final int EVERY = 160;
    /** Radius in blocks around a player in which living wraiths are counted. */
    static final int NEAR = 96;
    /** Most living wraiths near a player before no more are spawned. */
    static final int MOST = 2;
    /** Chance per roll. */
    static final float CHANCE = 0.45F;
    /**
     * Not read by any code in this class.
     */
    static final int INSIGHT_TIMES = 3;

    private HollowWraiths() {
    }

    /**
     * Registers the entity type and its egg.
     *
     * @param event the registry event.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            TYPE = EntityType.Builder.of(HollowWraith::new, MobCategory.MONSTER)
                    // A little over two blocks tall.
                    .sized(1.2F, 2.4F)
                    .eyeHeight(1.65F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("arcana:hollow_wraith");
            // The type is built and assigned before registering, because the egg's supplier reads
            // TYPE later on.
            helper.register(MagicContent.id("hollow_wraith"), TYPE);
        });
        event.register(Registries.ITEM, helper -> {
            // The egg takes a supplier because TYPE may not be set yet when the item is made.
            EGG = new DeferredSpawnEggItem(() -> TYPE, 0xE8E2D6, 0x8E1426, new Item.Properties());
            helper.register(MagicContent.id("hollow_wraith_spawn_egg"), EGG);
        });
    }

    /**
     * Attaches its attributes.
     *
     * @param event the attribute creation event.
     */
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(TYPE, HollowWraith.attributes());
    }

    /**
     * Puts the egg in the mod's creative tab.
     *
     * @param event the tab event.
     */
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) return;
        event.accept(EGG);
    }

    /**
     * The haunting: every {@link #EVERY} ticks, each player in the spirit realm may be given one.
     *
     * @param event the post-tick event.
     */
    @SubscribeEvent
    public static void haunt(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Rolls happen only on server ticks that are multiples of EVERY, which is once every 8
        // seconds at 20 ticks per second.
        if (server.getTickCount() % EVERY != 0) return;
        ServerLevel realm = server.getLevel(RealmTravel.SPIRIT);
        if (realm == null || realm.players().isEmpty() || realm.getDifficulty() == Difficulty.PEACEFUL
                || !realm.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) return;

        Guard.run(HollowWraith.FEATURE, () -> {
            // The list is copied so that spawning, or players leaving during the loop, cannot
            // change the list while it is being walked.
            for (ServerPlayer player : List.copyOf(realm.players())) {
                if (!player.isAlive() || player.isSpectator() || player.isCreative()) continue;
                if (!StormveilSteppe.inSteppe(realm, player.blockPosition())) continue;

                // Never more than MOST living wraiths around one player.
                if (realm.getEntitiesOfClass(HollowWraith.class, player.getBoundingBox().inflate(NEAR),
                        LivingEntity::isAlive).size() >= MOST) continue;
                // This gives a 45% chance per player per roll, once the cap has room.
                if (realm.random.nextFloat() >= CHANCE) continue;

                // Somewhere a few dozen blocks out, still in the steppe, and floating above the
                // ground because it does not walk to you.
                for (int attempt = 0; attempt < 6; attempt++) {
                    double a = realm.random.nextDouble() * Math.PI * 2.0;
                    // The distance is 22 to 40 blocks from the player, in a random direction.
                    double d = 22.0 + realm.random.nextDouble() * 18.0;
                    int x = (int) Math.floor(player.getX() + Math.cos(a) * d);
                    int z = (int) Math.floor(player.getZ() + Math.sin(a) * d);
                    // Shifting by 4 gives the chunk coordinates. Unloaded chunks are skipped, so
                    // spawning never forces a chunk to load.
                    if (!realm.hasChunk(x >> 4, z >> 4) || !StormveilSteppe.inSteppe(realm, new BlockPos(x, (int) player.getY(), z))) continue;
                    int ground = realm.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
                    // This skips columns with no ground near the bottom of the world, and those
                    // more than 40 blocks above or below the player.
                    if (ground <= realm.getMinBuildHeight() + 2 || Math.abs(ground - player.getY()) > 40.0) continue;
                    // The wraith is placed 3 to 7 blocks above the ground, and the loop stops at
                    // the first success.
                    if (summon(realm, new Vec3(x + 0.5, ground + 3 + realm.random.nextDouble() * 4.0, z + 0.5),
                            MobSpawnType.NATURAL) != null) break;
                }
            }
        });
    }

    /**
     * Summons one exactly where asked, if that spot is loaded and inside the world border.
     *
     * @param level  the level to add it to.
     * @param at     where its (floating) feet end up.
     * @param reason the spawn reason passed to its spawn setup.
     * @return the living wraith, or null if it could not be put there.
     */
    public static HollowWraith summon(ServerLevel level, Vec3 at, MobSpawnType reason) {
        // This is checked before the entity is created, so a refused spot allocates nothing.
        if (!level.hasChunkAt(BlockPos.containing(at)) || !level.getWorldBorder().isWithinBounds(BlockPos.containing(at))) return null;
        HollowWraith wraith = TYPE.create(level);
        if (wraith == null) return null;
        wraith.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360.0F, 0.0F);
        // Spawn setup runs before it is added, so arriving and home are already set when its first
        // server step runs.
        wraith.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), reason, null);
        return level.addFreshEntity(wraith) ? wraith : null;
    }

    /**
     * Credits the killer with the spirit defeat.
     *
     * @param event the death event.
     */
    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        // It must be a wraith on the server; other deaths and client copies are ignored.
        if (!(event.getEntity() instanceof HollowWraith wraith) || !(wraith.level() instanceof ServerLevel)) return;
        // A summoned wraith earns nothing.
        if (SummonAction.owned(wraith)) return;
        // The killing blow's source first, then whoever holds the kill credit.
        ServerPlayer killer = credit(event.getSource().getEntity());
        if (killer == null) killer = credit(wraith.getKillCredit());
        // A spectator credited with the kill earns nothing.
        if (killer == null || killer.isSpectator()) return;
        // A final copy is made for the lambda, because killer is reassigned above.
        ServerPlayer who = killer;
        Guard.run(HollowWraith.FEATURE, () -> {
            RealmProgression.spiritDefeated(who, false);
            // Rebirth insight only while the killer is alive and still in the spirit realm.
            if (who.level().dimension().equals(RealmTravel.SPIRIT) && who.isAlive()) {
                RebirthInsight.gain(who, 50.0, "hollow_wraith");
            }
        });
    }

    /**
     * Who earns from a killing blow. A player earns it unless they are in an arts body; any other
     * attacker credits its party owner, if that player is online.
     *
     * @param attacker the killer.
     * @return the player to credit, or null.
     */
    private static ServerPlayer credit(net.minecraft.world.entity.Entity attacker) {
        if (attacker instanceof ServerPlayer player) {
            // Riding a body: no credit.
            return dev.arcana.magic.arts.ArtsProxies.body(player) != null ? null : player;
        }
        if (attacker == null || attacker.getServer() == null) return null;
        java.util.UUID owner = dev.arcana.magic.party.PartyService.ownerId(attacker);
        // An offline owner is not found and so earns nothing.
        return owner == null ? null : attacker.getServer().getPlayerList().getPlayer(owner);
    }

    /**
     * Explosions caused by a wraith break no blocks.
     *
     * @param event the detonation event.
     */
    @SubscribeEvent
    public static void blast(ExplosionEvent.Detonate event) {
        // Both the direct and indirect source are checked, so blasts from its projectiles are
        // covered. Entities in the blast are still affected; only blocks are spared.
        if (event.getExplosion().getDirectSourceEntity() instanceof HollowWraith
                || event.getExplosion().getIndirectSourceEntity() instanceof HollowWraith) {
            event.getAffectedBlocks().clear();
        }
    }

    /**
     * Plays a hostile sound at the wraith's eyes.
     *
     * @param w      the wraith.
     * @param sound  the sound.
     * @param volume volume.
     * @param pitch  pitch.
     */
    static void sound(HollowWraith w, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // The null player means the sound goes to everyone in range, the causing player included.
        w.level().playSound(null, w.getX(), w.getEyeY(), w.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Debug state: the wraiths near the player, the open tears, and the last cero.
     *
     * @param player whose surroundings to look at.
     * @return the state as nested readings.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> near = new ArrayList<>();
        for (HollowWraith w : player.serverLevel().getEntitiesOfClass(HollowWraith.class,
                player.getBoundingBox().inflate(96.0), w -> true)) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("id", w.getId());
            // Values are rounded to one decimal place, so 12.345 becomes 12.3.
            one.put("pos", List.of(Math.round(w.getX() * 10) / 10.0, Math.round(w.getY() * 10) / 10.0, Math.round(w.getZ() * 10) / 10.0));
            one.put("health", Math.round(w.getHealth() * 10) / 10.0);
            one.put("action", w.action());
            one.put("doing", WraithMind.doing(w));
            one.put("target", w.getTarget() == null ? "" : ArcanaText.english(w.getTarget().getName()));
            one.put("leaving", w.leaving);
            near.add(one);
        }
        out.put("wraiths", near);
        out.put("tears", WraithSpells.tears());
        // LAST is copied so the returned map does not change along with it.
        out.put("lastCero", new LinkedHashMap<>(WraithCero.LAST));
        return out;
    }
}
