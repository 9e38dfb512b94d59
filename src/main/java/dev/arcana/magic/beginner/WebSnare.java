/*
 * Runs a web snare spell: a cobweb-like block that tracks each placed web in BeginnerData with an
 * owner, an expiry in overworld game time, a tier and a spread flag. Players place webs through
 * create and place, and mobs through createMob. The tick handler expires webs, shows them to
 * friendly players and lets spreading webs jump once to a nearby hostile. Breaking a tier 2 web
 * tightens it instead and roots hostiles inside in ROOTS. Those roots are pinned every tick until
 * they end, and ROOTS is cleared when the server stops.
 */
package dev.arcana.magic.beginner;

import dev.arcana.magic.fire.FireNet;
import dev.arcana.magic.greenwork.GreenworkTerrain;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.pressure.PressureSpells;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ShieldTerrain;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class WebSnare {
    /**
     * Set only when the block registry event fires, so it is null before registration and every
     * placement or state check depends on that having happened.
     */
    public static Block BLOCK;
    public static final BooleanProperty TIGHT = BooleanProperty.create("tightening");
    /**
     * A root pins one entity instance at point until end, which is measured in the game time of
     * that entity's own level.
     */
    private record Root(LivingEntity entity, ServerLevel level, Vec3 point, long end) {}
    private static final Map<UUID, Root> ROOTS = new HashMap<>();
    /**
     * Client-side answers for rooted and for pass-through, which default to false until another
     * caller installs real predicates.
     */
    private static Predicate<Entity> client = entity -> false;
    private static BiPredicate<Entity, BlockPos> clientFriendly = (entity, pos) -> false;
    public static void clientFriendly(BiPredicate<Entity, BlockPos> value) { clientFriendly = value; }
    private WebSnare() {}

    public static void client(Predicate<Entity> value) { client = value; }

    /**
     * On the server an entry counts only while it holds the same entity instance, that entity is
     * alive and in the recorded level, and that level's time is before end, so stale entries read
     * as false even before tick prunes them.
     */
    public static boolean rooted(Entity entity) {
        if (entity.level().isClientSide()) return client.test(entity);
        Root root = ROOTS.get(entity.getUUID());
        return root != null && root.entity == entity && entity.isAlive() && entity.level() == root.level && root.level.getGameTime() < root.end;
    }
    /**
     * Movement that drifts more than 0.01 blocks (squared distance 0.0001) from the pinned point
     * is teleported back, keeping the current view angles.
     */
    public static void constrain(ServerPlayer player) {
        if (!rooted(player)) return;
        Vec3 at = ROOTS.get(player.getUUID()).point;
        player.setDeltaMovement(Vec3.ZERO);
        if (player.position().distanceToSqr(at) > 0.0001)
            player.connection.teleport(at.x, at.y, at.z, player.getYRot(), player.getXRot());
    }

    /**
     * Decides who a web ignores. The owner itself always counts. A loaded mob owner defers to its
     * own ally rule, and a player candidate defers to party alliance. Otherwise only an online
     * owner's summons count, so an offline owner befriends nobody but itself.
     */
    public static boolean friendly(ServerLevel level, UUID owner, Entity candidate) {
        if (candidate.getUUID().equals(owner)) return true;
        if (level.getEntity(owner) instanceof Mob mob) return MobSpellcasting.friendly(mob, candidate);
        if (candidate instanceof ServerPlayer player)
            return PartyService.areAllied(level.getServer(), owner, player.getUUID());
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        return player != null && candidate instanceof LivingEntity living
            && SummonAction.friendly(player, living);
    }
    public static boolean createMob(Mob owner, BlockPos at, int duration) {
        // Mob webs need a loaded, in-border air block and permission for the mob to grief.
        if (!(owner.level() instanceof ServerLevel level) || !level.hasChunkAt(at)
            || !level.getWorldBorder().isWithinBounds(at) || !level.getBlockState(at).isAir()
            || !EventHooks.canEntityGrief(level, owner)) return false;
        BeginnerData store = BeginnerData.get(level.getServer());
        // The 2048 cap counts webs in every dimension together.
        if (store.webs.size() >= 2048) return false;
        // The snapshot is taken before setBlock so that a cancelled place event can put the old
        // block back.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, at);
        if (!level.setBlock(at, BLOCK.defaultBlockState(), 3)) return false;
        if (EventHooks
            .onBlockPlace(owner, snapshot, Direction.UP)) {
            snapshot.restore();
            return false;
        }
        // Mob webs are tier 0 and never spread; expiry is overworld time plus duration, matching
        // the clock the tick handler uses.
        store.webs.put(GlobalPos.of(level.dimension(), at.immutable()),
            new BeginnerData.Web(owner.getUUID(), level.getServer().overworld().getGameTime() + duration, 0, false));
        store.setDirty();
        Vec3 point = Vec3.atCenterOf(at);
        BeginnerVisuals.Wave wave = new BeginnerVisuals.Wave(level.dimension().location(),
            UUID.randomUUID(), owner.getUUID(), owner.getUUID(), 6,
            point, point, 0.75D, 0, duration, List.of(at), level.getGameTime());
        // The visual wave goes to players within 96 blocks of the web centre.
        FireNet.near(level, point, 96D, null, wave);
        return true;
    }
    /**
     * A spot qualifies only if its chunk is loaded, it is air and the terrain rules permit this
     * player to change it.
     */
    public static boolean space(ServerPlayer player, BlockPos at) {
        ServerLevel level = player.serverLevel();
        return level.hasChunkAt(at) && level.getBlockState(at).isAir()
                && GreenworkTerrain.permitted(level, player, at, level.getBlockState(at), true);
    }
    public static void create(ServerPlayer player, LivingEntity target, int mastery, int tier) {
        if (!PressureSpells.hostile(player, target))
            throw Refusal.of("arcana.beginner.refusal.web_enemy");
        // The web lands on the target's feet block; tier 1 and above may spread once.
        place(player, target.blockPosition(), BeginnerBalance.webTicks(mastery), tier, tier >= 1);
    }
    /**
     * Each failure throws a refusal, and the web record is written only after the terrain change
     * is accepted.
     */
    private static void place(ServerPlayer player, BlockPos at, int duration, int tier, boolean spread) {
        BeginnerData store = BeginnerData.get(player.server);
        if (store.webs.size() >= 2048)
            throw Refusal.of("arcana.beginner.refusal.web_too_many");
        if (!space(player, at))
            throw Refusal.of("arcana.beginner.refusal.web_feet");
        GreenworkTerrain.Result result = GreenworkTerrain.change(player, at,
            () -> player.level().setBlock(at, BLOCK.defaultBlockState(), 3));
        if (!result.accepted())
            throw Refusal.of("arcana.beginner.refusal.web_placement");
        store.webs.put(GlobalPos.of(player.level().dimension(), at.immutable()),
            new BeginnerData.Web(player.getUUID(), player.server.overworld().getGameTime() + duration, tier, spread));
        store.setDirty();
        BeginnerVisuals.send(player, 6, Vec3.atCenterOf(at), Vec3.atCenterOf(at),
            0.75D, tier, duration, List.of(at), false);
    }

    /**
     * Behaves as a cobweb except that the web owner's friends are not slowed.
     */
    public static final class SnareBlock extends WebBlock {
        public SnareBlock(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(TIGHT, false));
        }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(TIGHT);
        }
        /**
         * On the server friendliness comes from the stored web record, and on the client it comes
         * from the installed predicate. A server web with no record slows everyone.
         */
        @Override protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
            if (level instanceof ServerLevel server) {
                var web = BeginnerData.get(server.getServer()).webs.get(GlobalPos.of(level.dimension(), pos));
                // Friends of the web's owner pass through without being slowed.
                if (web != null && friendly(server, web.owner(), entity)) return;
            }
            if (level.isClientSide() && clientFriendly.test(entity, pos)) return;
            super.entityInside(state, level, pos, entity);
        }
    }

    /**
     * Runs at lowest priority so that earlier listeners have already had their say before this
     * cancels the break.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broken(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !event.getState().is(BLOCK)) return;
        BeginnerData store = BeginnerData.get(player.server);
        GlobalPos key = GlobalPos.of(player.level().dimension(), event.getPos());
        BeginnerData.Web web = store.webs.get(key);
        // Only webs of tier 2 and above resist breaking; lower tiers and unrecorded webs break
        // normally.
        if (web == null || web.tier() < 2) return;
        event.setCanceled(true);
        // An already tightened web just stays, so repeated hits cannot renew it or the roots.
        if (event.getState().getValue(TIGHT)) return;
        player.level().setBlock(event.getPos(), event.getState().setValue(TIGHT, true), 3);
        // Tightening shortens the web's life to 20 overworld ticks and clears its spread flag.
        store.webs.put(key, new BeginnerData.Web(web.owner(), player.server.overworld().getGameTime() + 20L, web.tier(), false));
        store.setDirty();
        // Up to 16 living, non-spectator, non-friendly entities touching the block grown by 0.3
        // are rooted.
        List<LivingEntity> targets = player.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(event.getPos()).inflate(0.3D),
                target -> target.isAlive()
                    && !target.isSpectator()
                    && !friendly(player.serverLevel(), web.owner(), target))
            .stream().limit(16L).toList();
        for (LivingEntity target : targets) {
            // Mounts and passengers are dropped so the pinned entity cannot be carried away.
            target.stopRiding();
            target.ejectPassengers();
            // Each root lasts 25 ticks of the breaker's level time and replaces any earlier root
            // on the same entity.
            ROOTS.put(target.getUUID(), new Root(target, player.serverLevel(),
                target.position(), player.level().getGameTime() + 25L));
            target.setDeltaMovement(Vec3.ZERO);
            BeginnerVisuals.sendTarget(player, 10, target.getUUID(),
                target.position(), target.position().add(0D, target.getBbHeight(), 0D),
                Math.max(0.5D, target.getBbWidth()), 2,
                25, List.of(), false);
        }
    }

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // Dead, removed, moved-away and expired roots are dropped before the rest are held still.
        ROOTS.values().removeIf(root -> root.entity.isRemoved() || !root.entity.isAlive()
            || root.entity.level() != root.level || root.level.getGameTime() >= root.end);
        for (Root root : ROOTS.values()) {
            root.entity.setDeltaMovement(Vec3.ZERO);
            if (root.entity instanceof Mob mob) mob.getNavigation().stop();
            if (root.entity instanceof ServerPlayer player) constrain(player);
        }
        MinecraftServer server = event.getServer();
        // Web upkeep runs every 5 overworld ticks; the snapshot copy lets the loop remove and
        // replace entries.
        if (server.overworld().getGameTime() % 5L != 0L) return;
        BeginnerData store = BeginnerData.get(server);
        int budget = 0;
        for (Map.Entry<GlobalPos, BeginnerData.Web> entry : List.copyOf(store.webs.entrySet())) {
            GlobalPos key = entry.getKey();
            BeginnerData.Web web = entry.getValue();
            ServerLevel level = server.getLevel(key.dimension());
            // Webs in missing levels or unloaded chunks are left untouched until they load.
            if (level == null || !level.hasChunkAt(key.pos())) continue;
            BlockState state = level.getBlockState(key.pos());
            if (!state.is(BLOCK)) { store.webs.remove(key); store.setDirty(); continue; }
            if (server.overworld().getGameTime() >= web.expires()) {
                // An expired web becomes the block form of its fluid state, which is air when
                // there is no fluid.
                ShieldTerrain.restore(level, key.pos(), state, state.getFluidState().createLegacyBlock(), 3);
                store.webs.remove(key); store.setDirty(); continue;
            }
            // Every 10 ticks, which is every second upkeep pass, friendly players within 16 blocks
            // (256 squared) get a highlight.
            if (server.overworld().getGameTime() % 10L == 0L) for (ServerPlayer view : level.players())
                if (view.distanceToSqr(Vec3.atCenterOf(key.pos())) < 256D
                    && friendly(level, web.owner(), view))
                    BeginnerVisuals.send(view, 12, Vec3.atCenterOf(key.pos()),
                        Vec3.atCenterOf(key.pos()), 1D, 0, 20, List.of(key.pos()), true);
            // The post-increment lets 129 spread checks through per pass (budget 0 to 128);
            // tightened and non-spreading webs do not use the budget.
            if (!web.spread() || state.getValue(TIGHT) || budget++ > 128) continue;
            ServerPlayer owner = server.getPlayerList().getPlayer(web.owner());
            // Spreading needs the owner online and in the web's level, because placement runs as
            // that player.
            if (owner == null || owner.level() != level) continue;
            List<LivingEntity> trapped = level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(key.pos()), target -> PressureSpells.hostile(owner, target));
            boolean done = false;
            // For a hostile touching the web, a second hostile within 0.35 of it in another free
            // block receives a new web.
            for (LivingEntity source : trapped) {
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                        source.getBoundingBox().inflate(0.35D), candidate -> candidate != source
                            && PressureSpells.hostile(owner, candidate))) {
                    if (target.blockPosition().equals(key.pos())
                        || !space(owner, target.blockPosition())) continue;
                    // The new web inherits the remaining time, kept between 1 and 300 ticks: with
                    // 100 left it gets 100, and with 500 left it gets 300.
                    int left = Math.clamp(web.expires() - server.overworld().getGameTime(), 1, 300);
                    Guard.run("Web Snare", () -> place(owner, target.blockPosition(), left, web.tier(), false));
                    // The source web loses spread once an attempt is made, whether or not
                    // placement succeeded, so each web jumps at most once.
                    store.webs.put(key, new BeginnerData.Web(web.owner(), web.expires(), web.tier(), false));
                    store.setDirty();
                    done = true;
                    break;
                }
                if (done) break;
            }
        }
    }
    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Copies cobweb behaviour but drops nothing when broken.
            BLOCK = new SnareBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.COBWEB)
                    .noLootTable());
            helper.register(ResourceLocation.parse("arcana:snare_web"), BLOCK);
        });
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { ROOTS.clear(); }
}
