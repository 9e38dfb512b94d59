package dev.arcana.magic.ancient;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SculkShriekerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The Ancient City's own guardians: sculk revenants and echo moths. Registers them and
 * periodically tops them up around players standing inside a city.
 */
@EventBusSubscriber(modid = "arcana")
public final class AncientCity {

    private AncientCity() {
    }

    public static final String FEATURE = "Ancient City guardians";

    /** The city's defenders. */
    public static EntityType<SculkRevenant> REVENANT;
    public static EntityType<EchoMoth> MOTH;

    /** Their spawn eggs. */
    public static Item REVENANT_EGG;
    public static Item MOTH_EGG;

    /** Ticks between heartbeats. */
    static final int EVERY = 300;
    /** How far around a player guardians are counted. */
    static final int NEAR = 48;
    static final int LEAVE = 96;
    static final int MOST_REVENANTS = 6;
    static final int FEW_REVENANTS = 2;
    static final int MOST_MOTHS = 18;

    /** Chance a pack is sent out this heartbeat. */
    static final float PACK_CHANCE = 0.25F;
    /** ...and when only a few revenants are near. */
    static final float FIRST_PACK_CHANCE = 0.6F;
    /** Chance a swarm is sent out this heartbeat. */
    static final float SWARM_CHANCE = 0.35F;
    /** How long a mark lasts; each new mark restarts it. */
    static final int MARK_TICKS = 600;
    /** Sense range multiplier while marked. */
    static final double MARK_REACH = 1.75D;

    /**
     * Shared by the heartbeat and spot search, so a seeded test cannot replay one without the
     * other shifting.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** The tick until which each player is marked. */
    private static final Map<UUID, Long> MARKS = new HashMap<>();

    // ── Registration ────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            REVENANT = EntityType.Builder.of(SculkRevenant::new, MobCategory.MONSTER)
                    .sized(0.8F, 2.2F)
                    .eyeHeight(1.9F)
                    .clientTrackingRange(10)
                    .build("arcana:sculk_revenant");
            helper.register(MagicContent.id("sculk_revenant"), REVENANT);

            MOTH = EntityType
                    .Builder.of(EchoMoth::new, MobCategory.AMBIENT)
                    .sized(0.5F, 0.4F)
                    .eyeHeight(0.2F)
                    .clientTrackingRange(8)
                    .build("arcana:echo_moth");
            helper.register(MagicContent.id("echo_moth"), MOTH);
        });
        event.register(Registries.ITEM, helper -> {
            REVENANT_EGG = new DeferredSpawnEggItem(
                    () -> REVENANT, 0x1E2A30, 0x3CE0E0, new Item.Properties());
            helper.register(MagicContent.id("sculk_revenant_spawn_egg"), REVENANT_EGG);
            MOTH_EGG = new DeferredSpawnEggItem(
                    () -> MOTH, 0xD6D4D4, 0x3FC8D4, new Item.Properties());
            helper.register(MagicContent.id("echo_moth_spawn_egg"), MOTH_EGG);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(REVENANT, SculkRevenant.attributes());
        event.put(MOTH, EchoMoth.attributes());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            return;
        }
        event.accept(REVENANT_EGG);
        event.accept(MOTH_EGG);
    }

    // ── The city, as it is defined for us ───────────────────────────────────

    /**
     * Whether a position lies inside a piece of a placed Ancient City structure. Positions
     * in unloaded chunks count as outside.
     */
    public static boolean inCity(ServerLevel level, BlockPos pos) {
        // Checked first so a structure lookup never forces a chunk to load.
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        return level.structureManager()
                .getStructureWithPieceAt(pos, structure -> structure.is(BuiltinStructures.ANCIENT_CITY))
                .isValid();
    }

    /** How far, in blocks, this player's city can see them. */
    public static double senseRange(ServerPlayer player) {
        // A negative pool is treated as empty so the log below never sees a value under zero.
        double magicule = Math.max(0.0D, ManaPool.refresh(player));
        // 8 bare, growing on a log curve with mana, capped at 40; a mark stretches it up to 64.
        double range = Math.min(40.0D, 8.0D + 4.0D * Math.log1p(magicule / 100.0D));
        if (marked(player)) {
            // A marked player at the 40 cap reaches 70 before this cap pulls it back to 64.
            range = Math.min(64.0D, range * MARK_REACH);
        }
        return range;
    }

    /**
     * Whether the player carries a live mark: the timer has not run out and they still glow.
     */
    public static boolean marked(ServerPlayer player) {
        // Expired entries stay in the map until the next heartbeat sweeps them, so the tick check
        // below is still needed.
        Long until = MARKS.get(player.getUUID());
        if (until == null) {
            return false;
        }
        // A mark ends on the exact tick stored, not one after; MARK_TICKS of 600 gives 30 seconds
        // at 20 ticks per second.
        if (until <= player.server.getTickCount()) {
            return false;
        }
        // If anything else removes the glowing effect, the mark goes with it.
        return player.hasEffect(MobEffects.GLOWING);
    }

    /** Mark a player on a moth's behalf. */
    static void mark(ServerPlayer player, EchoMoth moth) {
        // Read before the map and effect change below, otherwise every mark would look like a
        // renewal.
        boolean fresh = !marked(player);
        // Each mark replaces the deadline, so marks restart rather than stack.
        MARKS.put(player.getUUID(), (long) player.server.getTickCount() + MARK_TICKS);
        // The moth is passed as the source of the effect; the timer and the glow both last
        // MARK_TICKS, keeping them in step.
        player.addEffect(new MobEffectInstance(MobEffects.GLOWING, MARK_TICKS, 0, false, false, true), moth);

        ServerLevel level = player.serverLevel();
        level.sendParticles(ParticleTypes.SCULK_CHARGE_POP,
                player.getX(), player.getY() + player.getBbHeight() * 0.6D, player.getZ(),
                10, 0.3D, 0.4D, 0.3D, 0.02D);
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE, 0.8F, 1.6F);
        if (fresh) {
            // Only a new mark plays the chime and shows the message.
            level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 0.7F, 0.6F);
            player.displayClientMessage(ArcanaText.tr("arcana.ancient.marked"), true);
        }
    }

    /**
     * Asks every shrieker in loaded chunks within {@code radius} of {@code at} to shriek
     * on the player's behalf. Returns how many were asked.
     */
    static int setOffShriekers(ServerLevel level, BlockPos at, ServerPlayer source, int radius) {
        List<SculkShriekerBlockEntity> found = new ArrayList<>();
        // Shifting by 4 turns block coordinates into chunk coordinates; the loop covers the square
        // of chunks that can hold the radius.
        for (int cx = (at.getX() - radius) >> 4; cx <= (at.getX() + radius) >> 4; cx++) {
            for (int cz = (at.getZ() - radius) >> 4; cz <= (at.getZ() + radius) >> 4; cz++) {
                // Unloaded chunks are skipped rather than loaded, so distant shriekers stay
                // silent.
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (be instanceof SculkShriekerBlockEntity shrieker
                            && be.getBlockPos().distSqr(at) <= (double) radius * radius) {
                        found.add(shrieker);
                    }
                }
            }
        }
        // Collected first and triggered after, so shrieking never touches the chunk's block entity
        // map while it is being iterated.
        for (SculkShriekerBlockEntity shrieker : found) {
            shrieker.tryShriek(level, source);
        }
        return found.size();
    }

    // ── The return ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 300 ticks, about 15 seconds at 20 ticks per second, and only on ticks
        // that are exact multiples.
        if (server.getTickCount() % EVERY != 0) {
            return;
        }
        // One guard around the whole heartbeat.
        Guard.run(FEATURE, () -> {
            long now = server.getTickCount();
            // Sweeps expired marks so the map does not keep entries for players who left.
            MARKS.values().removeIf(until -> until <= now);
            for (ServerLevel level : server.getAllLevels()) {
                // No spawning in empty levels, on peaceful, or when mob spawning is switched off.
                if (level.players().isEmpty() || level.getDifficulty() == Difficulty.PEACEFUL
                        || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
                    continue;
                }
                // Iterate over a copy of the player list.
                for (ServerPlayer player : List.copyOf(level.players())) {
                    if (!player.isAlive() || player.isSpectator()
                            || !inCity(level, player.blockPosition())) {
                        continue;
                    }
                    returnTo(level, player);
                }
            }
        });
    }

    private static void returnTo(ServerLevel level, ServerPlayer player) {
        AABB box = player.getBoundingBox().inflate(NEAR);
        int revenants = level.getEntitiesOfClass(SculkRevenant.class, box, LivingEntity::isAlive).size();
        int moths = level.getEntitiesOfClass(EchoMoth.class, box, LivingEntity::isAlive).size();
        RandomSource random = RANDOM;

        // Holds only the last player handled, so with several players in a city the debug output
        // shows whoever came last.
        LAST_RETURN.clear();
        LAST_RETURN.put("time", level.getGameTime());
        LAST_RETURN.put("revenantsNear", revenants);
        LAST_RETURN.put("mothsNear", moths);

        // A pack, more likely when few revenants are near, never beyond the cap.
        if (revenants < MOST_REVENANTS
                && random.nextFloat() < (revenants < FEW_REVENANTS ? FIRST_PACK_CHANCE : PACK_CHANCE)) {
            BlockPos at = spot(level, player, 14, 36, 3);
            LAST_RETURN.put("pack", at == null ? "no spot" : at.toShortString());
            if (at != null) {
                // Two or three revenants, cut down so the total never passes 6: with 5 near, only
                // 1 is added.
                pack(level, at, Math.min(2 + random.nextInt(2), MOST_REVENANTS - revenants),
                        MobSpawnType.NATURAL);
            }
        }

        // A swarm, somewhere 10 to 30 blocks out.
        if (moths <= 14 && random.nextFloat() < SWARM_CHANCE) {
            BlockPos at = spot(level, player, 10, 30, 2);
            LAST_RETURN.put("swarm", at == null ? "no spot" : at.toShortString());
            if (at != null) {
                // Moths hover one or two blocks above the found floor, in swarms of 4 to 6.
                swarm(level, at.above(1 + random.nextInt(2)), 4 + random.nextInt(3), MobSpawnType.NATURAL);
            }
        }
    }

    /**
     * A standing spot between {@code min} and {@code max} blocks from the player: on the
     * ground, with room to stand, in the city, and out of their line of sight. Null if none
     * is found.
     */
    private static BlockPos spot(ServerLevel level, ServerPlayer player, int min, int max, int headroom) {
        RandomSource random = RANDOM;
        // Gives up after 28 random tries and returns null; callers then skip spawning this
        // heartbeat.
        for (int attempt = 0; attempt < 28; attempt++) {
            double a = random.nextDouble() * Math.PI * 2.0D;
            // The distance is spread evenly between min and max, so spots near max are as likely
            // as near min.
            double d = min + random.nextDouble() * (max - min);
            int x = (int) Math.floor(player.getX() + Math.cos(a) * d);
            int z = (int) Math.floor(player.getZ() + Math.sin(a) * d);

            // Search from 10 above to 12 below the player for ground to stand on.
            BlockPos floor = null;
            // Top down, so the highest standable spot in the column wins.
            for (int dy = 10; dy >= -12 && floor == null; dy--) {
                BlockPos feet = new BlockPos(x, (int) Math.floor(player.getY()) + dy, z);
                if (!level.hasChunkAt(feet)) {
                    // Stops the column at the first unloaded block instead of loading it.
                    break;
                }
                if (standable(level, feet, headroom)) {
                    floor = feet;
                }
            }
            if (floor == null || !inCity(level, floor)) {
                continue;
            }

            // The ray aims one block above the floor, about the height of a body rather than its
            // feet.
            Vec3 middle = Vec3.atBottomCenterOf(floor).add(0.0D, 1.0D, 0.0D);
            boolean seen = level.clip(new ClipContext(player.getEyePosition(), middle,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
            // A ray that reaches the spot unblocked means the player could see it, so that spot is
            // rejected.
            if (!seen) {
                return floor;
            }
        }
        return null;
    }

    /** Solid under {@code feet} and room for {@code headroom} of them. */
    static boolean standable(ServerLevel level, BlockPos feet, int headroom) {
        BlockPos below = feet.below();
        // The floor block must hold weight on its upper face; slabs placed low or carpets fail
        // here.
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            return false;
        }
        for (int i = 0; i < headroom; i++) {
            BlockPos p = feet.above(i);
            BlockState state = level.getBlockState(p);
            // Fluid fails too, so nothing is placed standing in water or lava.
            if (!state.getCollisionShape(level, p).isEmpty() || !state.getFluidState().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // ── Spawning ────────────────────────────────────────────────────────────

    /**
     * A pack around one centre. All members share one random {@link SculkRevenant#pack} id.
     */
    public static List<SculkRevenant> pack(ServerLevel level, BlockPos at, int count, MobSpawnType reason) {
        List<SculkRevenant> out = new ArrayList<>();
        // One random id for the whole call, so every member of this pack carries the same value.
        int pack = level.random.nextInt();
        for (int i = 0; i < count; i++) {
            BlockPos pos = at;
            // The first member always stands on the given centre; the others try up to 8 offsets
            // within 2 blocks and fall back to the centre.
            for (int attempt = 0; i > 0 && attempt < 8; attempt++) {
                BlockPos p = at.offset(level.random.nextInt(5) - 2, 0, level.random.nextInt(5) - 2);
                if (standable(level, p, 3)) {
                    pos = p;
                    break;
                }
            }
            SculkRevenant revenant = REVENANT.create(level);
            if (revenant == null) {
                continue;
            }
            // Centred in the block with a random facing, so a pack does not all look one way.
            revenant.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
                    level.random.nextFloat() * 360.0F, 0.0F);
            revenant.pack = pack;
            revenant.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
            // Only entities the level accepted are returned, so the list can be shorter than
            // count.
            if (level.addFreshEntity(revenant)) {
                out.add(revenant);
            }
        }
        return out;
    }

    /**
     * A swarm around one nest. Each moth is placed with some jitter around the nest
     * centre; if the jittered spot collides, it falls back to the centre itself.
     */
    public static List<EchoMoth> swarm(ServerLevel level, BlockPos at, int count, MobSpawnType reason) {
        List<EchoMoth> out = new ArrayList<>();
        Vec3 home = Vec3.atCenterOf(at);
        for (int i = 0; i < count; i++) {
            EchoMoth moth = MOTH.create(level);
            if (moth == null) {
                continue;
            }
            // Jitter of 2.4 wide and 1.2 tall gives up to 1.2 blocks sideways and 0.6 up or down
            // from the centre.
            double horizontal = 2.4D;
            double vertical = 1.2D;
            double x = home.x + (level.random.nextDouble() - 0.5D) * horizontal;
            double y = home.y + (level.random.nextDouble() - 0.5D) * vertical;
            double z = home.z + (level.random.nextDouble() - 0.5D) * horizontal;
            // Only the block under the jittered point is tested; on a hit the moth goes to the
            // centre.
            if (!level.getBlockState(BlockPos.containing(x, y, z))
                    .getCollisionShape(level, BlockPos.containing(x, y, z)).isEmpty()) {
                x = home.x;
                y = home.y;
                z = home.z;
            }
            moth.moveTo(x, y, z, level.random.nextFloat() * 360.0F, 0.0F);
            // Every moth keeps the nest centre, not its own start point, as home.
            moth.home = home;
            moth.finalizeSpawn(level, level.getCurrentDifficultyAt(at), reason, null);
            if (level.addFreshEntity(moth)) {
                out.add(moth);
            }
        }
        return out;
    }

    // ── Small things ────────────────────────────────────────────────────────

    /** Whether an entity is one of the city's guardians. */
    static boolean kin(Entity entity) {
        return entity instanceof SculkRevenant || entity instanceof EchoMoth;
    }

    static void sound(Entity at, SoundEvent sound, float volume, float pitch) {
        at.level().playSound(null, at.getX(), at.getEyeY(), at.getZ(),
                sound, SoundSource.HOSTILE, volume, pitch);
    }

    // ── Debug ───────────────────────────────────────────────────────────────
    /** Details of the last wail and the last return, reported by {@link #debug}. */
    static final Map<String, Object> LAST_WAIL = new LinkedHashMap<>();

    static final Map<String, Object> LAST_RETURN = new LinkedHashMap<>();

    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        ServerLevel level = p.serverLevel();
        out.put("inCity", inCity(level, p.blockPosition()));
        // Rounded to one decimal for the debug readout.
        out.put("sense", Math.round(senseRange(p) * 10.0D) / 10.0D);
        out.put("marked", marked(p));

        List<SculkRevenant> revenants = level.getEntitiesOfClass(SculkRevenant.class,
                p.getBoundingBox().inflate(64.0D), e -> true);
        List<Map<String, Object>> revenantList = new ArrayList<>();
        for (SculkRevenant r : revenants) {
            LinkedHashMap<String, Object> one = new LinkedHashMap<>();
            one.put("id", r.getId());
            one.put("pos", List.of(Math.round(r.getX() * 10.0D) / 10.0D,
                    Math.round(r.getY() * 10.0D) / 10.0D, Math.round(r.getZ() * 10.0D) / 10.0D));
            one.put("health", Math.round(r.getHealth() * 10.0F) / 10.0D);
            one.put("action", r.action());
            one.put("target", r.getTarget() == null ? "" : ArcanaText.english(r.getTarget().getName()));
            one.put("pack", r.pack);
            one.put("doing", r.mind == null ? "" : r.mind.doing);
            revenantList.add(one);
        }
        out.put("revenants", revenantList);

        List<EchoMoth> moths = level.getEntitiesOfClass(EchoMoth.class,
                p.getBoundingBox().inflate(64.0D), e -> true);
        List<Map<String, Object>> mothList = new ArrayList<>();
        for (EchoMoth m : moths) {
            LinkedHashMap<String, Object> one = new LinkedHashMap<>();
            one.put("id", m.getId());
            one.put("pos", List.of(Math.round(m.getX() * 10.0D) / 10.0D,
                    Math.round(m.getY() * 10.0D) / 10.0D, Math.round(m.getZ() * 10.0D) / 10.0D));
            one.put("doing", m.doing);
            mothList.add(one);
        }
        out.put("moths", mothList);
        // Copies taken so the report does not change as later heartbeats rewrite the maps.
        out.put("lastWail", new LinkedHashMap<>(LAST_WAIL));
        out.put("lastReturn", new LinkedHashMap<>(LAST_RETURN));
        return out;
    }
}
