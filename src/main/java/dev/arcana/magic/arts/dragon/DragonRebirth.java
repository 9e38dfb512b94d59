/*
 * Lets a player bring the Ender Dragon back with a spell. check runs when the chant starts: it
 * refuses unless the player is in the End, the fight is marked killed, no dragon is loaded, no
 * respawn is under way and the player is within REACH of the portal, and it starts a rite effect
 * stored in RITES. release checks again, places crystals, opens a gentle window in GENTLE, starts
 * vanilla's respawn and records the tier in PENDING. joined stamps that tier on the next dragon,
 * died schedules its egg in FALLEN, and tick retires rites, drops eggs and expires windows; all
 * this state lives in static maps keyed by player UUID or dimension.
 */
package dev.arcana.magic.arts.dragon;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.mixin.EndDragonFightAccess;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndPodiumFeature;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * "Dragon Rebirth" - summon the Ender Dragon back after it has been killed.
 *
 * The player chants a rite near the End portal; on release four End Crystals
 * are placed around the portal and vanilla's respawn sequence is started.
 * The dragon that joins within the window carries the cast's tier.
 *
 * - Tier 1 and up : after its death a dragon egg is placed on the podium.
 * - Tier 2 and up : the dragon returns with doubled max health and a name,
 *                   and drops extra experience when it falls.
 */
@EventBusSubscriber(modid = "arcana")
public final class DragonRebirth {

    /**
     * Looked up in MagicCatalog for the chant length, and compared in tick with the player's
     * channel and preparing ability to decide whether the rite is still going.
     */
    public static final String SPELL = "arcana:dragon_rebirth";
    public static final String FEATURE = "Dragon Rebirth";

    /** Visual style id of the rite. */
    public static final int STYLE = 117;

    /** Which part of the chant is on: the rite itself. */
    public static final int RITE = 1;
    /** Which part: the dragon being born of it. */
    public static final int BIRTH = 2;

    /** How close to the portal the rite must be cast. */
    public static final double REACH = 48;
    /** Ticks the rebirth stays gentle and pending after release. */
    public static final int WINDOW = 20 * 120;
    /** Ticks between the kill and the egg. */
    public static final int EGG_DELAY = 10 * 21;
    /** Experience dropped by a fallen dragon of tier 2 or higher. */
    public static final int ELDER_XP = 1000;

    // The dragon's health is one attribute modifier, stable id so re-resolving
    // never stacks it.
    private static final ResourceLocation ELDER =
        ResourceLocation.fromNamespaceAndPath("arcana", "elder_dragon");
    // Tag on the new dragon - the tier rides it into the death event.
    private static final String TAG = "arcana_reborn_tier";
    /**
     * check validates the cast and starts the rite effect; release places the crystals and starts
     * the rebirth.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, DragonRebirth::check,
        DragonRebirth::release);

    /**
     * fx is the effect ended by ArtsVisuals.finish; started is the game tick used for the
     * four-tick grace in tick.
     */
    private record Rite(UUID fx, ServerLevel level, long started) {}
    /**
     * until is the last game tick at which a joining dragon still takes this tier.
     */
    private record Pending(int tier, long until) {}
    /**
     * when is the game tick at which tick places the egg and any experience.
     */
    private record Fallen(ServerLevel level, int tier, Vec3 at, long when) {}
    /**
     * At most one rite per player, because check removes any earlier one before storing a new one.
     */
    private static final Map<UUID, Rite> RITES = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> GENTLE = new HashMap<>();
    private static final Map<ResourceKey<Level>, Pending> PENDING = new HashMap<>();
    private static final List<Fallen> FALLEN = new ArrayList<>();
    /**
     * Counters reported by debug only; stopped does not reset them.
     */
    private static int reborn, eggs;
    private DragonRebirth() {}

    /** True while a rebirth window is open in this level. */
    public static boolean gentle(ServerLevel level) {
        // Example: released at tick 1000 gives until 3400, so this is true up to tick 3399 and
        // false from 3400, although tick only removes the entry once game time passes 3400.
        Long until = GENTLE.get(level.dimension());
        return until != null && level.getGameTime() < until;
    }

    /** A block the dragon could have pulled down anyway. Not an attributed grief. */
    public static boolean natural(BlockState state) {
        // Air, end stone, obsidian, bedrock, iron bars and any block in the fire tag count as
        // natural; every other state does not.
        return state.isAir()
            || state.is(Blocks.END_STONE) || state.is(Blocks.OBSIDIAN)
            || state.is(Blocks.BEDROCK) || state.is(Blocks.IRON_BARS)
            || state.is(BlockTags.FIRE);
    }

    /**
     * Null in every dimension but the End, so callers use this as their "are we in the End" test.
     */
    @Nullable
    private static EndDragonFight fight(ServerLevel level) {
        return level.dimension() == Level.END ? level.getDragonFight() : null;
    }

    /** Where the portal is - the fight's known location, else the podium at the origin. */
    private static BlockPos portal(EndDragonFight fight) {
        // The accessor exposes the fight's stored portal location, which can be null.
        BlockPos known = ((EndDragonFightAccess) fight).arcana$portalLocation();
        if (known != null) {
            return known;
        }
        // When the location is unknown, tryRespawn is called so the fight can set it, and the
        // accessor is read again; if it is still null the podium location at the origin is used.
        fight.tryRespawn();
        known = ((EndDragonFightAccess) fight).arcana$portalLocation();
        return known != null ? known : EndPodiumFeature.getLocation(BlockPos.ZERO);
    }

    /** The four crystal spots: one block above the portal, two out on each side. */
    private static List<BlockPos> spots(BlockPos portal) {
        // Example: portal at (0,64,0) gives (0,65,-2), (2,65,0), (0,65,2), (-2,65,0), in the
        // north, east, south, west order of the horizontal plane.
        ArrayList<BlockPos> out = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            out.add(portal.above(1).relative(direction, 2));
        }
        return out;
    }

    // The rite.

    private static void check(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        EndDragonFight fight = fight(level);
        if (fight == null) {
            throw Refusal.of("arcana.dragon_rebirth.refusal.not_end");
        }
        EndDragonFightAccess access = (EndDragonFightAccess) fight;
        // Refused both when the fight has not recorded a kill and when any dragon is loaded in the
        // level.
        if (!access.arcana$dragonKilled() || !level.getDragons().isEmpty()) {
            throw Refusal.of("arcana.dragon_rebirth.refusal.alive");
        }
        // A non-null respawn stage means vanilla's sequence is already running.
        if (access.arcana$respawnStage() != null) {
            throw Refusal.of("arcana.dragon_rebirth.refusal.returning");
        }
        BlockPos portal = portal(fight);
        // Distance is horizontal only, measured from the portal block's centre. Example: player at
        // (30.5, y, 40.5), portal at (0, y, 0) gives hypot(30, 40) = 50, over 48, so refused.
        if (Math.hypot(p.getX() - portal.getX() - 0.5,
                p.getZ() - portal.getZ() - 0.5) > REACH) {
            throw Refusal.of("arcana.dragon_rebirth.refusal.too_far", ArcanaText.num((long) REACH));
        }
        // requireNonNull throws if the catalog has no entry for SPELL.
        int chant = SpellMastery.castTicks(p,
            Objects.requireNonNull(MagicCatalog.INSTANCE.spell(SPELL)));
        // Recasting replaces the player's earlier rite and ends its effect first.
        Rite old = RITES.remove(p.getUUID());
        if (old != null) {
            ArtsVisuals.finish(old.fx, 10);
        }
        // The effect lasts 40 ticks past the chant, is centred one block above the portal and
        // marks the four crystal spots.
        ArtsVisuals.Effect fx = ArtsVisuals.make(level, STYLE).part(RITE).owner(p)
            .at(Vec3.atBottomCenterOf(portal.above(1)))
            .power(cast.mastery, cast.tier)
            .radius(5.0)
            .duration(chant + 40)
            .points(spots(portal).stream().map(Vec3::atBottomCenterOf).toList())
            .seed(cast.seed())
            .live();
        // The start tick gives tick a grace before it decides the player has stopped channelling.
        RITES.put(p.getUUID(), new Rite(fx.id(), level, level.getGameTime()));
        level.playSound(null, portal.getX() + 0.5, portal.getY() + 1, portal.getZ() + 0.5,
            SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.PLAYERS, 1.2F, 0.7F);
    }

    /** Crystals are placed and the dragon is called back. */
    private static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        // The rite effect ends whether or not the rebirth below goes ahead.
        Rite rite = RITES.remove(p.getUUID());
        if (rite != null) {
            ArtsVisuals.finish(rite.fx, 8);
        }
        EndDragonFight fight = fight(level);
        if (fight == null) {
            MagicServer.notice(p, "ERROR", ArcanaText.tr("arcana.dragon_rebirth.lost_end"));
            return;
        }
        EndDragonFightAccess access = (EndDragonFightAccess) fight;
        // Same conditions as check, tested again because the world may have changed during the
        // chant.
        if (!access.arcana$dragonKilled() || !level.getDragons().isEmpty()
            || access.arcana$respawnStage() != null) {
            MagicServer.notice(p, "ERROR", ArcanaText.tr("arcana.dragon_rebirth.already_returned"));
            return;
        }
        BlockPos portal = portal(fight);
        List<BlockPos> spots = spots(portal);
        for (BlockPos spot : spots) {
            // A crystal is added only where none stands in that block's box, so casting again
            // never doubles them.
            if (level.getEntitiesOfClass(EndCrystal.class, new AABB(spot)).isEmpty()) {
                EndCrystal crystal = new EndCrystal(level, spot.getX() + 0.5,
                    spot.getY(), spot.getZ() + 0.5);
                crystal.setShowBottom(false);
                level.addFreshEntity(crystal);
            }
        }
        // Open the gentle window before starting vanilla's respawn sequence.
        GENTLE.put(level.dimension(), level.getGameTime() + WINDOW);
        // Success is judged by the respawn stage being set afterwards, not by any return value.
        fight.tryRespawn();
        // On failure the gentle window just opened is withdrawn and nothing is recorded in
        // PENDING.
        if (access.arcana$respawnStage() == null) {
            // The world would not let it. Say so.
            GENTLE.remove(level.dimension());
            MagicServer.notice(p, "ERROR", ArcanaText.tr("arcana.dragon_rebirth.blocked"));
            return;
        }
        // The countdown starts when the rite does.
        PENDING.put(level.dimension(), new Pending(cast.tier, level.getGameTime() + WINDOW));
        // Counts only rebirths whose respawn sequence actually started.
        reborn++;
        ArtsVisuals.make(level, STYLE).part(BIRTH).owner(p)
            .at(Vec3.atBottomCenterOf(portal.above(1)))
            .power(cast.mastery, cast.tier)
            .radius(6.0)
            .duration(40)
            .points(spots.stream().map(Vec3::atBottomCenterOf).toList())
            .seed(cast.seed() ^ 0x4D)
            .send();
        level.playSound(null, portal.getX() + 0.5, portal.getY() + 2, portal.getZ() + 0.5,
            SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.5F, 0.9F);
        MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.dragon_rebirth.reborn"));
    }

    // The return.

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Client-side joins and every entity but a dragon are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)
            || !(event.getEntity() instanceof EnderDragon dragon)) {
            return;
        }
        Pending pending = PENDING.get(level.dimension());
        // Skipped when no rebirth is pending, the window has passed, or the dragon already carries
        // a tier. The test is "greater than", so a dragon joining exactly at tick until is still
        // accepted.
        if (pending == null || level.getGameTime() > pending.until
            || dragon.getPersistentData().contains(TAG)) {
            return;
        }
        Guard.run(FEATURE, () -> {
            // Removing both entries means only the first dragon to join takes the tier, and the
            // gentle window closes as soon as it has arrived.
            PENDING.remove(level.dimension());
            GENTLE.remove(level.dimension());
            // Stored in persistent data so died can read the tier when this dragon falls.
            dragon.getPersistentData().putInt(TAG, pending.tier);
            if (pending.tier >= 2) {
                AttributeInstance health = dragon.getAttribute(Attributes.MAX_HEALTH);
                // ADD_MULTIPLIED_TOTAL with 1.0 doubles the total, e.g. the vanilla 200 becomes
                // 400.
                if (health != null && !health.hasModifier(ELDER)) {
                    // Stable id, guarded so it is never added twice.
                    health.addPermanentModifier(new AttributeModifier(
                        ELDER, 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
                // Raising the maximum does not raise current health, so the dragon is healed to
                // the new maximum.
                dragon.setHealth(dragon.getMaxHealth());
                dragon.setCustomName(ArcanaText.tr("arcana.dragon_rebirth.elder_name"));
            }
        });
    }

    /** A reborn dragon's death schedules its egg (and experience) after a delay. */
    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        // Only server-side dragon deaths are handled.
        if (!(event.getEntity() instanceof EnderDragon dragon)
            || !(dragon.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = dragon.getPersistentData();
        if (!tag.contains(TAG)) {
            return;
        }
        // The tag is removed once read, so a second death event for the same dragon schedules
        // nothing more.
        int tier = tag.getInt(TAG);
        tag.remove(TAG);
        // Tier 0 is tagged but earns no reward.
        if (tier >= 1) {
            // Due EGG_DELAY (210) ticks after death, measured on this level's game time.
            FALLEN.add(new Fallen(level, tier, dragon.position(), level.getGameTime() + EGG_DELAY));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Cheap early exit on the many ticks with nothing to track.
        if (RITES.isEmpty() && FALLEN.isEmpty() && PENDING.isEmpty() && GENTLE.isEmpty()) {
            return;
        }
        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();
            // Iterates over copies so entries can be removed inside the loops.
            for (var entry : List.copyOf(RITES.entrySet())) {
                ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
                // A rite counts as going while the player is channelling SPELL or preparing it; a
                // player who has logged out counts as not going.
                boolean going = p != null && (SPELL.equals(MagicServer.INSTANCE.channelOf(p))
                    || SPELL.equals(AbilityManager.INSTANCE.preparingAbility(p.getUUID())));
                // Only removed once more than four ticks have passed since the rite started.
                if (!going && entry.getValue().level.getGameTime()
                    - entry.getValue().started > 4) {
                    RITES.remove(entry.getKey());
                    ArtsVisuals.finish(entry.getValue().fx, 16);
                }
            }
            // Entries not yet due are left for a later tick.
            for (Fallen fallen : List.copyOf(FALLEN)) {
                if (fallen.level.getGameTime() < fallen.when) {
                    continue;
                }
                FALLEN.remove(fallen);
                // The egg goes on the highest motion-blocking position of the podium column at the
                // origin, not where the dragon died.
                BlockPos top = fallen.level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                    EndPodiumFeature.getLocation(BlockPos.ZERO));
                // Only an air block is filled, so an egg or block already there is kept and eggs
                // is not counted.
                if (fallen.level.getBlockState(top).isAir()) {
                    fallen.level.setBlockAndUpdate(top, Blocks.DRAGON_EGG.defaultBlockState());
                    eggs++;
                }
                // Experience comes for tier 2 and up, two blocks above that spot, whether or not
                // an egg was placed.
                if (fallen.tier >= 2) {
                    ExperienceOrb.award(fallen.level,
                        Vec3.atCenterOf(top.above(2)), ELDER_XP);
                }
            }
            // Expired entries are removed only for levels the server returns, using each level's
            // own game time.
            for (ServerLevel level : server.getAllLevels()) {
                Pending pending = PENDING.get(level.dimension());
                if (pending != null && level.getGameTime() > pending.until) {
                    PENDING.remove(level.dimension());
                }
                Long until = GENTLE.get(level.dimension());
                if (until != null && level.getGameTime() > until) {
                    GENTLE.remove(level.dimension());
                }
            }
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears all tracked state so nothing carries into a later server in the same process.
        RITES.clear();
        GENTLE.clear();
        PENDING.clear();
        FALLEN.clear();
    }

    /**
     * Counters, the player's rite and window state, and, in the End only, fight details, dragons
     * and spikes, in insertion order.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        ServerLevel level = p.serverLevel();
        out.put("reborn", reborn);
        out.put("eggs", eggs);
        out.put("gentle", gentle(level));
        out.put("pending", PENDING.containsKey(level.dimension()));
        out.put("rite", RITES.containsKey(p.getUUID()));
        EndDragonFight fight = fight(level);
        if (fight != null) {
            EndDragonFightAccess access = (EndDragonFightAccess) fight;
            out.put("dragonKilled", access.arcana$dragonKilled());
            // An empty string stands for no respawn stage.
            out.put("respawning", access.arcana$respawnStage() == null
                ? "" : access.arcana$respawnStage().name());
            BlockPos portal = access.arcana$portalLocation();
            out.put("portal", portal == null ? List.of()
                : List.of(portal.getX(), portal.getY(), portal.getZ()));
            // tier is -1 for a dragon without the tag.
            out.put("dragons", level.getDragons().stream().map(d -> Map.of(
                "health", d.getHealth(), "max", d.getMaxHealth(),
                "name", ArcanaText.english(d.getName()),
                "tier", d.getPersistentData().contains(TAG)
                    ? d.getPersistentData().getInt(TAG) : -1)).toList());
            // Each spike is listed as centre x, height, centre z and radius.
            out.put("spikes", SpikeFeature
                .getSpikesForLevel(level).stream().map(s -> List.of(
                s.getCenterX(), s.getHeight(), s.getCenterZ(), s.getRadius())).toList());
        }
        return out;
    }
}
