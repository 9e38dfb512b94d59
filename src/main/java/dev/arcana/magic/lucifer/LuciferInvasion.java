package dev.arcana.magic.lucifer;

import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.realms.CelestialSites;
import dev.arcana.magic.realms.HeavenChunkGenerator;
import dev.arcana.magic.realms.RealmSpirits;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "arcana")
public final class LuciferInvasion {
    public static final String FEATURE = "Lucifer (invasion)";

    /** Whether Lucifer may invade heaven. On by default; {@code /gamerule
     * arcanaLuciferInvasions false} turns invasions off. */
    public static final GameRules.Key<GameRules.BooleanValue> ENABLED = GameRules.register(
            "arcanaLuciferInvasions", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));

    /** Cooldown between invasions, in ticks. */
    static final long COOLDOWN = 144_000L;
    /** Players within this distance of Lucifer engage him. */
    public static final double ENGAGE = 48;
    /** Angels within this horizontal distance of an engaged invader are pushed away. */
    static final double KEEP_AWAY = 96;
    /** Angels within this distance of an unengaged invader take him as their foe. */
    static final double JOIN = 72;
    /** Players within this distance count as watching Lucifer. */
    static final double WATCH = 128;
    /** How long an invasion may go without contact before it is called off, in ticks. */
    static final long UNTOUCHED = 600L * 22;
    /** Most angels called near him at once. */
    private static final int HOST = 6;

    /** Loaded invaders: an entity registers itself from its own tick and leaves
     * through {@link #over}. Weak, so unloaded ones don't linger. */
    private static final Set<Lucifer> INVADERS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * A no-op until a client installs a receiver, so a dedicated server can receive the payload
     * registration without client code.
     */
    private static Consumer<Omen> client = omen -> {};

    /** Offsets from the plaza to try for a landing spot, nearest ring first. */
    private static final int[][] BESIDE = {
            {0, 0}, {12, 0}, {-12, 0}, {0, 12}, {0, -12}, {17, 17}, {-17, 17}, {17, -17}, {-17, -17},
            {24, 0}, {-24, 0}, {0, 24}, {0, -24}, {34, 0}, {-34, 0}, {0, 34}, {0, -34}};

    private LuciferInvasion() {}

    // ------------------------------------------------------------ the record

    /**
     * Saved state of the current or last invasion, kept in heaven's data
     * storage. Times are game time.
     */
    static final class Record extends SavedData {
        static final Factory<Record> FACTORY = new Factory<>(Record::new, Record::load);

        boolean active;
        UUID invader;
        BlockPos site = BlockPos.ZERO;
        BlockPos plaza;
        long started;
        long touched;
        /** When the last invasion ended; the cooldown runs from then. Defaults to one
         * full cooldown in the past so a fresh world isn't stuck waiting out an
         * invasion that never happened. */
        long ended = -COOLDOWN;
        double lastX, lastY, lastZ;
        /**
         * Placeholders until an invader is recorded; load keeps them when an older record has no
         * health.
         */
        float health = 10000;
        float maxHealth = 10000;
        int soulColor;

        static Record load(CompoundTag tag, HolderLookup.Provider registries) {
            Record r = new Record();
            r.active = tag.getBoolean("active");
            if (tag.hasUUID("invader")) r.invader = tag.getUUID("invader");
            r.site = BlockPos.of(tag.getLong("site"));
            r.started = tag.getLong("started");
            r.touched = tag.getLong("touched");
            // in the past, not zero, when missing. Always present in a record we wrote.
            r.ended = tag.contains("ended") ? tag.getLong("ended") : -COOLDOWN;
            if (tag.contains("plaza")) r.plaza = BlockPos.of(tag.getLong("plaza"));
            r.lastX = tag.getDouble("lastX");
            r.lastY = tag.getDouble("lastY");
            r.lastZ = tag.getDouble("lastZ");
            if (tag.contains("health")) {
                r.health = tag.getFloat("health");
                r.maxHealth = tag.getFloat("maxHealth");
            }
            r.soulColor = tag.getInt("soulColor");
            return r;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("active", active);
            if (invader != null) tag.putUUID("invader", invader);
            tag.putLong("site", site.asLong());
            tag.putLong("started", started);
            tag.putLong("touched", touched);
            tag.putLong("ended", ended);
            if (plaza != null) tag.putLong("plaza", plaza.asLong());
            tag.putDouble("lastX", lastX);
            tag.putDouble("lastY", lastY);
            tag.putDouble("lastZ", lastZ);
            tag.putFloat("health", health);
            tag.putFloat("maxHealth", maxHealth);
            tag.putInt("soulColor", soulColor);
            return tag;
        }
    }

    static Record record(ServerLevel heaven) {
        // The key under which the record is stored in heaven's data; changing it orphans existing
        // saves.
        return heaven.getDataStorage().computeIfAbsent(Record.FACTORY, "arcana_lucifer_invasion");
    }

    /**
     * Spectators and creative players don't count as seeing or engaging him.
     */
    private static boolean witness(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isCreative();
    }

    // --------------------------------------------------------------- driving

    /**
     * Once a second: call off an invasion that has gone too long without
     * contact, and now and then roll distant thunder while one is on.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Everything below runs once every 20 server ticks, not every tick.
        if (server.getTickCount() % 20 != 0) return;
        ServerLevel heaven = server.getLevel(RealmTravel.HEAVEN);
        if (heaven == null) return;
        Guard.run(FEATURE, () -> {
            Record rec = record(heaven);
            long now = heaven.getGameTime();
            // An invasion is called off once more than UNTOUCHED ticks pass since the later of its
            // start and its last contact. Using the later one means a fresh invasion gets a full
            // window even though touched starts equal to started. For example, with started 1000
            // and touched 5000, it ends once now is past 5000 + 13200 = 18200. Because this check
            // runs once a second, it can fire up to 19 ticks past that point.
            if (rec.active && now - Math.max(rec.touched, rec.started) > UNTOUCHED) {
                end(heaven, rec, false);
            }
            // occasional faint thunder for everyone in heaven while he is here
            if (rec.active && heaven.random.nextInt(45) == 0) {
                for (ServerPlayer p : heaven.players()) {
                    p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                            0.30f + heaven.random.nextFloat() * 0.15f,
                            0.45f + heaven.random.nextFloat() * 0.15f);
                }
            }
        });
    }

    // --------------------------------------------------------------- summons

    /**
     * Start an invasion near a randomly chosen player in heaven; null if one
     * is already on or no landing spot is found.
     */
    static Lucifer begin(ServerLevel heaven) {
        return begin(heaven, reference(heaven));
    }

    /**
     * Start an invasion at the plaza nearest {@code near}; null if one is
     * already on or no landing spot is found.
     */
    static Lucifer begin(ServerLevel heaven, BlockPos near) {
        // Only one invasion at a time. The record, not INVADERS, decides this, so it also holds
        // while the invader is unloaded.
        if (record(heaven).active) return null;
        BlockPos pos = site(heaven, near);
        if (pos == null) return null; // no open air beside the plaza
        return arrive(heaven, pos);
    }

    /** Whether an invasion is currently on. */
    public static boolean present(ServerLevel heaven) {
        return record(heaven).active;
    }

    /**
     * May Lucifer invade this level? Needs the level to be heaven, a difficulty
     * other than peaceful, and the game rule on. Separate from the cooldown.
     */
    public static boolean summonable(ServerLevel level) {
        return level.dimension().equals(RealmTravel.HEAVEN)
                && level.getDifficulty() != Difficulty.PEACEFUL
                && level.getGameRules().getBoolean(ENABLED);
    }

    private static Lucifer arrive(ServerLevel heaven, BlockPos pos) {
        Record rec = record(heaven);
        Lucifer lucifer = LuciferContent.TYPE.create(heaven);
        if (lucifer == null) return null;
        lucifer.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                heaven.random.nextFloat() * 360f, 0f);
        EventHooks.finalizeMobSpawn(lucifer, heaven, heaven.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
        // The flag has to be set before the entity joins the world. over() ignores any Lucifer
        // that isn't invading, so a removal during the join would otherwise leave the record
        // active.
        lucifer.invading(true); // before entering the world
        // If the world refuses the entity, nothing has been written to the record yet, so no
        // invasion is left half-started.
        if (!heaven.addFreshEntity(lucifer)) return null;

        long now = heaven.getGameTime();
        rec.active = true;
        rec.invader = lucifer.getUUID();
        rec.site = pos;
        rec.touched = now;
        rec.started = now;
        rec.lastX = pos.getX() + 0.5;
        rec.lastY = pos.getY();
        rec.lastZ = pos.getZ() + 0.5;
        // Both values come from the new entity, so a sighting shows full health until his first
        // tick updates them.
        rec.health = rec.maxHealth = lucifer.getMaxHealth();
        rec.setDirty();
        INVADERS.add(lucifer);

        Omen omen = new Omen(pos.getX(), pos.getY(), pos.getZ());
        for (ServerPlayer p : heaven.players()) {
            herald(p, true);
            PacketDistributor.sendToPlayer(p, omen);
        }
        return lucifer;
    }

    // ------------------------------------------------------------------ site

    /**
     * Where Lucifer lands: the first offset beside the nearest plaza with
     * enough open room around him, or null if there is none.
     */
    static BlockPos site(ServerLevel heaven) {
        return site(heaven, reference(heaven));
    }

    /** As {@link #site(ServerLevel)}, with the spot to be near given rather than picked. */
    static BlockPos site(ServerLevel heaven, BlockPos near) {
        Record rec = record(heaven);
        BlockPos plaza = plaza(heaven, near);
        if (plaza == null) return null;
        EntityDimensions size = LuciferContent.TYPE.getDimensions();
        for (int[] off : BESIDE) {
            int x = plaza.getX() + off[0], z = plaza.getZ() + off[1];
            int top = heaven.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // at least 18 above the plaza and 6 above the surface here
            BlockPos pos = new BlockPos(x, Math.max(plaza.getY() + 18, top + 6), z);
            // Keeps at least 10 blocks of headroom below the build limit; offsets too close to it
            // are skipped.
            if (pos.getY() + 10 > heaven.getMaxBuildHeight()) continue;
            // The margin is 3 blocks horizontally and 2.5 vertically around his own box, so he
            // doesn't land touching a wall or ceiling.
            AABB room = size.makeBoundingBox(Vec3.atBottomCenterOf(pos)).inflate(3.0, 2.5, 3.0);
            // load every chunk the box spans before the collision check
            for (int cx = (int) Math.floor(room.minX) >> 4; cx <= (int) Math.floor(room.maxX) >> 4; cx++) {
                for (int cz = (int) Math.floor(room.minZ) >> 4; cz <= (int) Math.floor(room.maxZ) >> 4; cz++) {
                    heaven.getChunk(cx, cz);
                }
            }
            if (heaven.noCollision(room)) {
                // The plaza is stored only when a spot is found, so a failed search leaves the
                // earlier plaza in place.
                rec.plaza = plaza;
                rec.setDirty();
                return pos;
            }
        }
        return null;
    }

    /**
     * The heaven's plaza nearest {@code near}, computed from the structure
     * placement over the surrounding regions; null if heaven doesn't use
     * {@link HeavenChunkGenerator} or no region allows a site.
     */
    static BlockPos plaza(ServerLevel heaven, BlockPos near) {
        if (!(heaven.getChunkSource().getGenerator() instanceof HeavenChunkGenerator heavenGen)) return null;
        final int R = 1536;
        // Regions are 1536 blocks, which is 96 chunks, matching rx * 96 below. Flooring keeps
        // negative coordinates in the region to their west or north: x = -10 gives region -1.
        int rx0 = Math.floorDiv(near.getX(), R), rz0 = Math.floorDiv(near.getZ(), R);
        BlockPos best = null;
        long bestDist = Long.MAX_VALUE;
        // Searches the 5 by 5 regions centred on the one holding near, so the result is only the
        // nearest plaza within that area.
        for (int rx = rx0 - 2; rx <= rx0 + 2; rx++) {
            for (int rz = rz0 - 2; rz <= rz0 + 2; rz++) {
                ChunkPos chunk = CelestialSites.PLACEMENT.getPotentialStructureChunk(heavenGen.worldSeed(), rx * 96, rz * 96);
                if (!CelestialSites.allowed(chunk)) continue;
                BlockPos plaza = CelestialSites.origin(chunk).offset(CelestialSites.LANDING);
                // Widened to long so squaring far-apart coordinates can't overflow int.
                long dx = (long) plaza.getX() - near.getX();
                long dz = (long) plaza.getZ() - near.getZ();
                long dist = dx * dx + dz * dz;
                // Strictly less, so on a tie the first region scanned wins.
                if (dist < bestDist) {
                    bestDist = dist;
                    best = plaza;
                }
            }
        }
        return best;
    }

    /**
     * The position of a random witnessing player in heaven, any player if none
     * witness, or the origin if heaven is empty.
     */
    static BlockPos reference(ServerLevel heaven) {
        List<ServerPlayer> here = heaven.players().stream().filter(LuciferInvasion::witness).toList();
        // Falls back to any player, spectators and creative included, so a command run from an
        // empty-handed heaven still has somewhere to aim.
        if (here.isEmpty()) here = List.copyOf(heaven.players());
        return here.isEmpty()
                ? BlockPos.ZERO
                : here.get(heaven.random.nextInt(here.size())).blockPosition();
    }

    // --------------------------------------------------------------- the tail

    private static void end(ServerLevel heaven, Record rec, boolean defeated) {
        // Guarded so a second call, from the timeout and a removal in the same moment, neither
        // resets the cooldown nor repeats the messages.
        if (!rec.active) return;
        rec.active = false;
        rec.invader = null;
        // The cooldown counts from here.
        rec.ended = heaven.getGameTime();
        rec.setDirty();
        for (ServerPlayer p : heaven.players()) {
            if (defeated) {
                herald(p, false);
            } else {
                p.sendSystemMessage(Component.translatable("event.arcana.lucifer.invasion.gone")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** Last known position, health, level and soul color of the current invader. */
    public record Sighting(UUID id, double x, double y, double z,
                           float health, float maxHealth, int ep, int soulColor) {}

    /** The current invader's sighting, or null when no invasion is on. */
    public static Sighting sighting(ServerLevel level) {
        if (!level.dimension().equals(RealmTravel.HEAVEN)) return null;
        Record rec = record(level);
        if (!rec.active || rec.invader == null) return null;
        return new Sighting(rec.invader, rec.lastX, rec.lastY, rec.lastZ,
                rec.health, rec.maxHealth,
                MobExistence.INSTANCE.ep(LuciferContent.TYPE), rec.soulColor);
    }

    /** The invader had contact; resets the clock that calls off an untouched invasion. */
    static void touched(Lucifer lucifer) {
        // Contact outside heaven, or by a Lucifer that isn't the recorded invader, doesn't extend
        // the invasion.
        if (!(lucifer.level() instanceof ServerLevel heaven) || !heaven.dimension().equals(RealmTravel.HEAVEN)) return;
        Record rec = record(heaven);
        if (rec.active && lucifer.getUUID().equals(rec.invader)) {
            rec.touched = heaven.getGameTime();
            rec.setDirty();
        }
    }

    /**
     * An invading Lucifer left the world. If he is the recorded invader the
     * invasion ends; {@code defeated} picks the victory herald over the plain
     * "gone" message.
     */
    static void over(Lucifer lucifer, boolean defeated) {
        // The entity leaves INVADERS wherever it is, but only a removal in heaven can end the
        // recorded invasion.
        if (!lucifer.invading() || !(lucifer.level() instanceof ServerLevel heaven)) return;
        INVADERS.remove(lucifer);
        if (!heaven.dimension().equals(RealmTravel.HEAVEN)) return;
        Record rec = record(heaven);
        if (rec.active && lucifer.getUUID().equals(rec.invader)) end(heaven, rec, defeated);
    }

    // --------------------------------------------------------------- heralds

    private static void herald(ServerPlayer p, boolean begin) {
        String loc = begin ? "event.arcana.lucifer.invasion" : "event.arcana.lucifer.invasion.end";
        // Title fade-in, stay and fade-out times, in ticks.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(12, 80, 30));
        p.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(loc + ".subtitle")
                .withStyle(begin ? ChatFormatting.RED : ChatFormatting.YELLOW)));
        p.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(loc + ".title")
                .withStyle(begin ? ChatFormatting.DARK_RED : ChatFormatting.GOLD)));
        p.sendSystemMessage(Component.translatable(loc + ".message")
                .withStyle(begin ? ChatFormatting.RED : ChatFormatting.GOLD));
        if (begin) {
            p.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.80f, 0.40f);
            p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 1.00f, 0.45f);
        } else {
            p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.AMBIENT, 1.00f, 1.30f);
            p.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 1.00f, 1.10f);
        }
    }

    /** Players arriving in heaven mid-invasion get a reminder message, not the title. */
    private static void arrived(ServerPlayer p) {
        if (!p.level().dimension().equals(RealmTravel.HEAVEN)) return;
        // Only the reminder is sent; the title and sounds are reserved for the invasion's start.
        if (!record(p.serverLevel()).active) return;
        p.sendSystemMessage(Component.translatable("event.arcana.lucifer.invasion.reminder")
                .withStyle(ChatFormatting.RED));
    }

    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Guard.run(FEATURE, () -> arrived(p));
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Guard.run(FEATURE, () -> arrived(p));
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Guard.run(FEATURE, () -> arrived(p));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Cleared when the server stops so entities from one world don't carry into the next
        // server started in the same process.
        INVADERS.clear();
    }

    // ------------------------------------------------------------- the omen

    public static void clientReceiver(Consumer<Omen> receiver) {
        client = receiver;
    }

    @SubscribeEvent
    public static void payloads(RegisterPayloadHandlersEvent event) {
        // Protocol version "1". The handler defers to the client's main thread before reaching the
        // receiver.
        event.registrar("1").playToClient(Omen.TYPE, Omen.CODEC,
                (omen, ctx) -> ctx.enqueueWork(() -> client.accept(omen)));
    }

    public record Omen(int x, int y, int z) implements CustomPacketPayload {
        public static final Type<Omen> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "lucifer_omen"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Omen> CODEC =
                StreamCodec.of(
                        (buf, v) -> { buf.writeVarInt(v.x); buf.writeVarInt(v.y); buf.writeVarInt(v.z); },
                        buf -> new Omen(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        @Override public Type<Omen> type() { return TYPE; }
    }

    // -------------------------------------------------------------- defense

    /**
     * Called from Lucifer's own tick: keeps the record's last position, health
     * and color current, marks him engaged when a player is within
     * {@link #ENGAGE}, and calls angels around him while players only watch
     * from afar. A Lucifer in heaven that isn't the recorded invader withdraws.
     */
    static void tick(Lucifer lucifer, ServerLevel level) {
        // Re-registered every tick so an invader reloaded from disk joins the set again. The set
        // ignores duplicates.
        INVADERS.add(lucifer);
        if (!level.dimension().equals(RealmTravel.HEAVEN)) {
            return;
        }
        Record rec = record(level);
        // Any Lucifer in heaven that isn't the recorded, active invader withdraws. This includes
        // one left over after the invasion was called off.
        if (!rec.active || !lucifer.getUUID().equals(rec.invader)) {
            lucifer.withdraw();
            return;
        }
        rec.lastX = lucifer.getX();
        rec.lastY = lucifer.getY();
        rec.lastZ = lucifer.getZ();
        rec.health = lucifer.getHealth();
        rec.maxHealth = lucifer.getMaxHealth();
        // Only the low 24 bits are kept, as an RGB colour. A missing tag reads as 0.
        rec.soulColor = lucifer.getPersistentData().getInt("arcana_soul_color") & 0xFFFFFF;
        rec.setDirty();

        boolean engaged = false;
        boolean watched = false;
        for (ServerPlayer p : level.players()) {
            if (!witness(p)) continue;
            // Distances are compared squared, so no square root is taken per player.
            double d = p.distanceToSqr(lucifer);
            if (d < ENGAGE * ENGAGE) engaged = true;
            if (d < WATCH * WATCH) watched = true;
        }
        lucifer.engaged(engaged);

        // angels are called only while players watch without engaging
        if (engaged || !watched || lucifer.busy()) return;
        // Angels are called only during 10 of every 200 ticks. Adding the entity id shifts that
        // window so several invaders don't all call at once.
        if ((lucifer.tickCount + lucifer.getId()) % 200 >= 10) return;
        int near = level.getEntitiesOfClass(Mob.class,
                new AABB(lucifer.blockPosition()).inflate(64),
                e -> e.getType() == RealmSpirits.ANGEL && e.isAlive()).size();
        RandomSource r = lucifer.getRandom();
        // If HOST angels or more are already within 64 blocks, the budget is zero or negative and
        // the loop doesn't run. For example, with 5 near it is min(1, 2 or 3) = 1.
        int budget = Math.min(HOST - near, 2 + r.nextInt(2));
        // At most 12 attempts, so failed spawns can't loop forever.
        for (int tries = 0; tries < 12 && budget > 0; tries++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Angels appear on a ring 28 to 40 blocks out, from 3 below to 7 above him.
            double d = 28 + r.nextDouble() * 12;
            Vec3 at = lucifer.position().add(Math.cos(a) * d, (r.nextDouble() - 0.3) * 10, Math.sin(a) * d);
            if (RealmSpirits.spawnAngel(level, at) != null) budget--;
        }
    }

    /**
     * The first live, unengaged invader in the angel's level within {@link #JOIN},
     * for the angel to attack; null if none.
     */
    public static LivingEntity foe(Mob angel) {
        // A one-element array, so the lambda passed to Guard can hand its result out.
        final LivingEntity[] best = {null};
        // With no invaders loaded, every angel returns here at once without running Guard.
        if (INVADERS.isEmpty()) return null; // the common case — skip the Guard frame
        Guard.run(FEATURE, () -> {
            for (Lucifer l : INVADERS) {
                // The first match in set order is taken, not the nearest.
                if (l.isAlive() && !l.engaged() && l.level() == angel.level()
                        && l.distanceToSqr(angel) < 72 * 72) {
                    best[0] = l;
                    return;
                }
            }
        });
        return best[0];
    }

    /**
     * A horizontal push away from the first engaged invader within
     * {@link #KEEP_AWAY} of the angel; null if none.
     */
    public static Vec3 keepAway(Mob angel) {
        final Vec3[] push = {null};
        if (INVADERS.isEmpty()) return null;
        Guard.run(FEATURE, () -> {
            for (Lucifer l : INVADERS) {
                if (!l.isAlive() || !l.engaged() || l.level() != angel.level()) continue;
                Vec3 away = angel.position().subtract(l.position()).multiply(1, 0, 1);
                double d = away.length();
                if (d >= KEEP_AWAY) continue;
                // When the angel stands right above him, the direction is undefined, so the push
                // goes along +x instead.
                Vec3 n = d < 0.001 ? new Vec3(1, 0, 0) : away.scale(1 / d);
                // A push of 0.2 horizontally with a slight lift of 0.03, the same size at any
                // distance below KEEP_AWAY.
                push[0] = new Vec3(n.x * 0.2d, 0.03d, n.z * 0.2d);
                return;
            }
        });
        return push[0];
    }

    // ------------------------------------------------------------- commands

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("arcana")
                .then(Commands.literal("lucifer")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("invade").executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            ServerLevel heaven = src.getServer().getLevel(RealmTravel.HEAVEN);
                            if (heaven == null) {
                                src.sendFailure(ArcanaText.tr("arcana.command.lucifer.no_heaven"));
                                return 0;
                            }
                            if (record(heaven).active) {
                                src.sendFailure(ArcanaText.tr("arcana.command.lucifer.already_invading"));
                                return 0;
                            }
                            // anchor on the sender when they stand in heaven, else on a random player there
                            Lucifer[] made = {null};
                            // If begin throws, Guard leaves made[0] null, and that is reported the
                            // same way as no site.
                            Guard.run(FEATURE, () -> made[0] = begin(heaven,
                                    src.getLevel() == heaven ? BlockPos.containing(src.getPosition()) : reference(heaven)));
                            if (made[0] == null) {
                                src.sendFailure(ArcanaText.tr("arcana.command.lucifer.no_site"));
                                return 0;
                            }
                            BlockPos at = made[0].blockPosition();
                            src.sendSuccess(() -> ArcanaText.tr("arcana.command.lucifer.invades", at.toShortString()), true);
                            return 1;
                        }))
                        .then(Commands.literal("status").executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            ServerLevel heaven = src.getServer().getLevel(RealmTravel.HEAVEN);
                            if (heaven == null) {
                                src.sendFailure(ArcanaText.tr("arcana.command.lucifer.no_heaven"));
                                return 0;
                            }
                            Record rec = record(heaven);
                            long now = heaven.getGameTime();
                            Component line = rec.active
                                    ? ArcanaText.tr("arcana.command.lucifer.status.active",
                                            ArcanaText.num((now - rec.started) / 20),
                                            rec.site.toShortString())
                                    : ArcanaText.tr(heaven.getGameRules().getBoolean(ENABLED)
                                            ? "arcana.command.lucifer.status.allowed"
                                            : "arcana.command.lucifer.status.off");
                            src.sendSuccess(() -> line, false);
                            // Returns 1 only while an invasion is on, so command chains can test
                            // for it.
                            return rec.active ? 1 : 0;
                        }))));
    }
}
