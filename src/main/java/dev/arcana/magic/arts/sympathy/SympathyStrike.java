package dev.arcana.magic.arts.sympathy;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Sympathy Strike - takes the material of the block the player is looking at, grows a vein of it
 * outward ({@link SympathyVein}), and erupts the vein under hostiles standing on it.
 *
 * <p>At {@link #ERUPT} and above, sneak-casting links further veins of other materials through
 * recasts; at {@link #GEYSER} eruptions dig craters and the veins keep ringing for a while after
 * the first eruption, striking again at half strength.
 */
@EventBusSubscriber(modid = "arcana")
public final class SympathyStrike {
    /** The spell id. */
    public static final String SPELL = "arcana:sympathy_strike";
    /** The visual style the spell's visuals are made with. */
    public static final int STYLE = 0xDA;
    /** The feature name the guards report under. */
    public static final String FEATURE = "Arcana Arts: Sympathy Strike";

    static {
        ArtsRecast.register(SPELL, SympathyStrike::recast);
    }

    /** Tier: a single vein. */
    public static final int VEIN = 0;
    /** Tier: sneak-casting links a second vein. */
    public static final int ERUPT = 1;
    /** Tier: craters, ringing, and a third linked vein. */
    public static final int GEYSER = 2;

    /** The translation key shown when no block is under the aim. */
    static final String REACH = "arcana.sympathy_strike.reach";

    /** Mana paid for the first vein. */
    static final double COST = 120;
    /** Total fare once a second vein is linked. */
    static final double LINK_COST = 180;
    /** Total fare once a third vein is linked. */
    static final double TRIPLE_COST = 240;
    /** Spread radius at base and at full mastery. */
    static final double RADIUS_BASE = 64, RADIUS_FULL = 96;
    /** Total blocks grown across every vein of one blow. */
    static final int BUDGET_BASE = 4096, BUDGET_FULL = 8192;
    /** Eruption damage at base and at full mastery. */
    static final float DAMAGE_BASE = 28F, DAMAGE_FULL = 38F;
    /** Spread speed in depth per tick, at base and at full mastery. */
    static final double SPEED_BASE = 1.6, SPEED_FULL = 2.4;
    /** Upward velocity given to a struck entity. */
    static final double LAUNCH = 1.05;
    /** The most of a boss's max health one eruption may take. */
    static final float BOSS_SHARE = 0.15F;
    /** The damage cap against players. */
    static final float PVP_MOST = 16;
    /** How long a sneak-cast blow waits for its linked veins (two-vein and three-vein links). */
    static final int LINK_TICKS = 40, LINK_TICKS_MAX = 80;
    /** How long a geyser-tier blow keeps ringing after its eruption. */
    static final int RING_TICKS = 120;

    /** The most craters one blow may dig. */
    static final int CRATERS = 48;

    /** Ticks the vein visuals take to fade out when a blow ends. */
    public static final int DRAIN = 24;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0,
            SympathyStrike::check, SympathyStrike::release);

    /** The blow in flight per player. */
    private static final Map<UUID, Blow> BLOWS = new HashMap<>();

    /** One grown vein: its topology and its clock, depths paying out by the blow's speed. */
    static final class Vein {
        final UUID visual;
        final SympathyVein.Material material;
        final BlockPos origin;
        final SympathyVein.Tree tree;
        final Map<Long, Integer> index;
        /** The tick the vein started growing. */
        final long start;

        Vein(UUID visual, SympathyVein.Material material, BlockPos origin, SympathyVein.Tree tree, long start) {
            this.visual = visual;
            this.material = material;
            this.origin = origin;
            this.tree = tree;
            this.start = start;
            // The index maps each packed block position to its slot in the tree's parallel arrays.
            // It is sized at twice the tree to avoid rehashing.
            this.index = new HashMap<>(tree.size() * 2);
            for (int i = 0; i < tree.size(); i++) {
                this.index.put(tree.pos()[i], i);
            }
        }

        /** The depth the spread reaches by tick {@code now} at {@code speed}. */
        double front(long now, double speed) {
            // The front grows linearly from the start tick. For example, 10 ticks at speed 2.4
            // reach depth 24.
            return (now - start) * speed;
        }

        /** Whether the front has reached the deepest block of the tree. */
        boolean spread(long now, double speed) {
            return front(now, speed) >= tree.maxDepth();
        }

        boolean water() {
            // Mode 2 is the water vein. It breaks no terrain and uses the splash visuals.
            return material.mode() == 2;
        }
    }

    /** One blow in flight and the veins it owns. */
    static final class Blow {
        final UUID owner;
        final ServerLevel level;
        final int mastery, tier;
        /** Blocks the blow may grow in total, across every vein. */
        final int budget;
        final double radius, speed;
        final float damage;

        final List<Vein> veins = new ArrayList<>();
        /** Entities struck by a full eruption - each only once. */
        final Set<UUID> hit = new HashSet<>();
        /** Entities struck by a ringing eruption - each only once. */
        final Set<UUID> rang = new HashSet<>();

        /** Whether the blow was sneak-cast to link several veins. */
        boolean linked;
        /** Whether the blow is still waiting for linked veins. */
        boolean waiting;
        /** Whether the main eruption has happened. */
        boolean erupted;
        long waitUntil;
        /** The tick the ringing ends. */
        long ringUntil = -1L;
        /** The most veins this blow will ever carry. */
        int most = 1;
        int craters;
        /** Mana paid toward this blow so far. */
        double paid;

        Blow(ServerPlayer player, ArtsCast cast) {
            this.owner = player.getUUID();
            this.level = player.serverLevel();
            this.mastery = cast.mastery;
            this.tier = cast.tier;
            this.radius = cast.scale(RADIUS_BASE, RADIUS_FULL);
            // The budget is rounded to the nearest whole block.
            this.budget = (int) Math.round(cast.scale(BUDGET_BASE, BUDGET_FULL));
            this.speed = cast.scale(SPEED_BASE, SPEED_FULL);
            this.damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);
        }

        /** Blocks already grown across every vein. */
        int used() {
            int n = 0;
            for (Vein v : veins) n += v.tree.size();
            return n;
        }
    }

    private SympathyStrike() {}

    /** The non-air block the player is looking at within reach, fluids included, or null. */
    @Nullable
    static BlockHitResult aim(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(player.blockInteractionRange()));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.ANY, player));
        // A clip that ends on air, or misses, gives null, so the cast is refused.
        return hit.getType() == HitResult.Type.BLOCK && !player.level().getBlockState(hit.getBlockPos()).isAir()
                ? hit : null;
    }

    private static void check(ServerPlayer player, ArtsCast cast) {
        if (aim(player) == null) throw Refusal.of(REACH);
    }

    private static void release(ServerPlayer player, ArtsCast cast) {
        BlockHitResult hit = aim(player);
        // Checked again: the aim may have changed since the check.
        if (hit == null) throw Refusal.of(REACH);
        ServerLevel level = player.serverLevel();
        BlockPos at = hit.getBlockPos();
        // The second argument is true only from ERUPT upward, so the material is resolved
        // differently for the lowest tier.
        SympathyVein.Material material = SympathyVein.Material.of(level.getBlockState(at), cast.tier >= ERUPT);
        Blow blow = new Blow(player, cast);
        // The base cost is counted as paid, so later linked fares only charge the difference.
        blow.paid = COST;
        long now = level.getGameTime();
        // One blow per player at a time - a new cast ends the old one.
        Blow old = BLOWS.remove(player.getUUID());
        if (old != null) end(old);
        // Sneaking links: the blow waits for further veins founded by recasts.
        if (cast.tier >= ERUPT && player.isShiftKeyDown()) {
            blow.waiting = true;
            blow.linked = true;
            blow.most = cast.tier >= GEYSER ? 3 : 2;
            blow.waitUntil = now + (cast.tier >= GEYSER ? LINK_TICKS_MAX : LINK_TICKS);
        }
        BLOWS.put(player.getUUID(), blow);
        vein(blow, player, at, material, now);
    }

    /**
     * A recast while a linked blow is waiting founds another vein, paying the rest of the fare.
     * Returns false when there is no waiting blow to take it.
     */
    private static boolean recast(ServerPlayer player) {
        Blow blow = BLOWS.get(player.getUUID());
        if (blow == null || !blow.waiting) return false;
        long now = blow.level.getGameTime();
        // Past the link window, or once the blow holds as many veins as it may, the recast is not
        // taken.
        if (now >= blow.waitUntil || blow.veins.size() >= blow.most) return false;
        BlockHitResult hit = aim(player);
        if (hit == null) {
            player.displayClientMessage(ArcanaText.tr(REACH), true);
            // Returning true claims the recast for this blow even though no vein was founded, so
            // an aim or material refusal is reported without a vein being founded here.
            return true;
        }
        // Each linked vein must carry a material none of the others carries.
        SympathyVein.Material m = SympathyVein.Material.of(blow.level.getBlockState(hit.getBlockPos()), true);
        for (Vein v : blow.veins) {
            if (v.material.same(m)) {
                player.displayClientMessage(ArcanaText.tr("arcana.sympathy_strike.same_material"), true);
                return true;
            }
        }
        // Two veins already present means this recast founds the third, so the total moves to the
        // triple fare.
        double fare = blow.veins.size() >= 2 ? TRIPLE_COST : LINK_COST;
        if (!pay(player, blow, fare)) {
            player.displayClientMessage(
                    ArcanaText.tr("arcana.sympathy_strike.unpaid", ArcanaText.num((int) (fare - blow.paid))), true);
            return true;
        }
        vein(blow, player, hit.getBlockPos(), m, now);
        return true;
    }

    /** Pays whatever of the total fare has not been paid yet. */
    private static boolean pay(ServerPlayer player, Blow blow, double fare) {
        double owed = fare - blow.paid;
        // Nothing is spent when the total is already covered (owed <= 0). The pool is synced even
        // then.
        if (owed > 0 && !ManaPool.spend(player, owed)) return false;
        // The fare is the cumulative total, not a per-vein price. With 120 paid at the first cast,
        // the second vein owes 180 - 120 = 60 and the third owes 240 - 180 = 60. Taking the max
        // means paid never falls when a smaller fare is passed.
        blow.paid = Math.max(blow.paid, fare);
        MagicServer.INSTANCE.sync(player, false);
        return true;
    }

    private static void vein(Blow blow, ServerPlayer player, BlockPos at, SympathyVein.Material material,
                             long now) {
        // A vein's share never overdraws what is left of the budget, and every vein gets at least one block.
        int left = blow.budget - blow.used();
        // Each vein's share of the budget is capped by what is left. A linked blow splits its
        // budget evenly across the most veins it may carry. For example, a budget of 4096 with
        // three veins gives 1365 each, and a single vein takes the whole budget. Math.max(1, ...)
        // still grants one block when nothing is left, so the total can run past the budget by a
        // block per vein.
        int budget = Math.max(1, Math.min(blow.linked ? blow.budget / blow.most : blow.budget, left));
        UUID id = UUID.randomUUID();
        // The spread's seed is derived from the vein's id.
        int seed = (int) (id.getLeastSignificantBits() ^ id.getMostSignificantBits());
        SympathyVein.Tree tree = SympathyVein.spread(blow.level, at, material, blow.radius, budget, seed);
        Vein vein = new Vein(id, material, at.immutable(), tree, now);
        blow.veins.add(vein);
        // How long the tree takes to spread at this blow's speed.
        int spread = (int) Math.ceil(tree.maxDepth() / blow.speed);
        // The visual's lifetime covers the spread, the longest link wait, the whole ringing window
        // and 80 spare ticks. Its drawn duration therefore never ends before the blow does; end()
        // fades it sooner.
        int drawn = spread + LINK_TICKS_MAX + RING_TICKS + 80;
        ArtsVisuals.make(blow.level, STYLE)
                .id(id).part(0).owner(player).power(blow.mastery, blow.tier)
                .at(Vec3.atCenterOf(at)).radius(blow.radius).duration(drawn)
                .points(List.of(new Vec3(material.blockId(), material.mode(), budget),
                        new Vec3(blow.speed, blow.linked ? 1 : 0, 0)))
                .live();
        Vec3 c = Vec3.atCenterOf(at);
        ArtsTargets.sound(blow.level, c, SoundEvents.BELL_BLOCK, 1.6F,
                material.mode() == 2 ? 0.7F : 0.55F);
        ArtsTargets.sound(blow.level, c, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4F, 0.6F);
        ArtsTargets.sound(blow.level, c, SoundEvents.ANVIL_LAND, 0.5F, 1.6F);
    }

    /** The enemies within reach of any of the blow's veins. */
    private static List<LivingEntity> enemies(Blow blow, ServerPlayer player) {
        AABB box = null;
        for (Vein v : blow.veins) {
            AABB a = new AABB(v.origin).inflate(blow.radius + 2);
            // The search box is the union of every vein's reach, radius plus two blocks around
            // each origin.
            box = box == null ? a : box.minmax(a);
        }
        // A blow with no veins finds no enemies.
        if (box == null) return List.of();
        return blow.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != player && !e.isSpectator() && ArtsTargets.enemy(player, e));
    }

    /**
     * The vein block the entity is standing on or touching, if the front has reached it - the block
     * underfoot first, then any block the slightly inflated bounding box overlaps.
     */
    @Nullable
    private static BlockPos touch(Vein v, LivingEntity e, double front) {
        AABB bb = e.getBoundingBox();
        // This probes 0.08 below the feet so the block an entity stands on is found even when the
        // box sits exactly on its top face.
        BlockPos under = BlockPos.containing(e.getX(), bb.minY - 0.08, e.getZ());
        if (reached(v, under, front)) return under;
        // The small inflation lets blocks the entity is pressed against count as touched.
        AABB box = bb.inflate(0.06);
        for (BlockPos q : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            if (reached(v, q, front)) return q.immutable();
        }
        return null;
    }

    /** Whether {@code pos} is a block of the vein's tree and the spread has carried it up to {@code front}. */
    private static boolean reached(Vein v, BlockPos pos, double front) {
        Integer i = v.index.get(pos.asLong());
        // A position counts only if it is in the tree and its depth is at or behind the front.
        // Positions outside the tree give null, and the check returns false.
        return i != null && v.tree.depth()[i] <= front;
    }

    /**
     * One blow, one tick - {@code false} when it is over. A blow ends when its owner is gone or in
     * another level.
     */
    private static boolean step(Blow blow, @Nullable ServerPlayer player, long now) {
        if (player == null || player.serverLevel() != blow.level) return false;
        boolean spreading = false;
        for (Vein v : blow.veins) {
            if (!v.spread(now, blow.speed)) spreading = true;
        }
        // Nothing erupts until every linked vein is founded or the window passes.
        if (blow.waiting) {
            // While linked veins may still arrive, the blow stays alive but nothing erupts.
            if (now < blow.waitUntil && blow.veins.size() < blow.most) return true;
            blow.waiting = false;
        }
        if (!blow.erupted) {
            if (blow.linked) {
                // Linked veins erupt once, after every vein has finished spreading.
                if (spreading) return true;
                for (LivingEntity e : enemies(blow, player)) {
                    for (Vein v : blow.veins) {
                        // Every vein has finished spreading here, so the whole tree counts as
                        // reached.
                        BlockPos at = touch(v, e, Double.MAX_VALUE);
                        if (at != null) {
                            erupt(blow, player, v, e, at, false);
                            // Each entity erupts under at most one vein per pass, the first vein
                            // that touches it.
                            break;
                        }
                    }
                }
            } else {
                // Unlinked veins erupt under each enemy as the front reaches it, once per entity.
                for (LivingEntity e : enemies(blow, player)) {
                    // Unlinked blows strike each entity once, the first tick the front reaches it.
                    if (blow.hit.contains(e.getUUID())) continue;
                    for (Vein v : blow.veins) {
                        BlockPos at = touch(v, e, v.front(now, blow.speed));
                        if (at != null) {
                            erupt(blow, player, v, e, at, false);
                            break;
                        }
                    }
                }
                // This keeps checking each tick until every vein has spread; only then is the
                // eruption marked done.
                if (spreading) return true;
            }
            blow.erupted = true;
            // Below GEYSER, ringUntil stays -1, so the check below fails and the blow ends on this
            // tick.
            if (blow.tier >= GEYSER) blow.ringUntil = now + RING_TICKS;
        }
        if (now < blow.ringUntil) {
            // Every other tick, enemies on any vein erupt at half strength, once each.
            if (now % 2 == 0) {
                for (LivingEntity e : enemies(blow, player)) {
                    if (blow.rang.contains(e.getUUID())) continue;
                    for (Vein v : blow.veins) {
                        BlockPos at = touch(v, e, Double.MAX_VALUE);
                        if (at != null) {
                            erupt(blow, player, v, e, at, true);
                            break;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /** One eruption under an entity: breaks terrain, deals capped damage, launches and shows it. */
    private static void erupt(Blow blow, ServerPlayer player, Vein vein, LivingEntity entity, BlockPos at,
                              boolean half) {
        (half ? blow.rang : blow.hit).add(entity.getUUID());
        ServerLevel level = blow.level;
        float damage = blow.damage * (half ? 0.5F : 1.0F);
        boolean boss = ArtsTargets.boss(entity);
        // Bosses take at most a share of their max health, players at most a fixed cap.
        if (boss) damage = Math.min(damage, entity.getMaxHealth() * BOSS_SHARE);
        if (entity instanceof Player) damage = Math.min(damage, PVP_MOST);
        int stateId = Block.getId(level.getBlockState(at));
        // Dry veins break the block under the foe, or a crater at geyser tier when the foe is grounded.
        if (!vein.water()) {
            if (blow.tier >= GEYSER && entity.onGround() && blow.craters < CRATERS) {
                // A crater counts toward the limit only if it broke at least one block.
                if (crater(level, player, at) > 0) blow.craters++;
            } else {
                burst(level, player, at);
            }
        }
        boolean landed = ArtsTargets.hit(player, SPELL, entity, Vec3.atCenterOf(at), damage, ArtsDamage.SOUL);
        if (landed && !boss) {
            // Bosses are never launched; a ringing eruption lifts less.
            Vec3 m = entity.getDeltaMovement();
            // Horizontal motion is damped to 30% and vertical motion is replaced. A ringing
            // eruption lifts by 1.05 * 0.8 = 0.84.
            entity.setDeltaMovement(m.x * 0.3, LAUNCH * (half ? 0.8 : 1), m.z * 0.3);
            // This marks the entity so the new velocity is sent to clients.
            entity.hurtMarked = true;
        }
        Vec3 top = vein.water()
                ? new Vec3(entity.getX(), at.getY() + 0.9, entity.getZ())
                : Vec3.atBottomCenterOf(at.above());
        ArtsVisuals.make(level, STYLE)
                .part(vein.water() ? 2 : 1)
                .owner(player).power(blow.mastery, blow.tier).at(top).vector(new Vec3(0, 1, 0))
                .duration(vein.water() ? 34 : 30).points(List.of(new Vec3(stateId, half ? 1 : 0, 0))).send();
        if (vein.water()) {
            ArtsTargets.sound(level, top, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.4F, 0.8F);
        } else {
            ArtsTargets.sound(level, top, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 1.3F);
        }
        ArtsTargets.sound(level, top, SoundEvents.BELL_RESONATE, 1.0F, half ? 1.4F : 1.1F);
    }

    /**
     * Breaks one block as an iron pickaxe would, dropping its resources. Air, block entities,
     * unbreakable, tracked and liquid blocks, blocks an iron pickaxe cannot harvest and blocks that
     * are not safe for the player to break are left alone.
     */
    static boolean burst(ServerLevel level, ServerPlayer player, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.isAir() || s.hasBlockEntity() || s.getDestroySpeed(level, pos) < 0
                || ArtsTerrain.tracked(level, pos)) return false;
        // Liquids are never broken, even when no other check refuses them.
        if (s.getBlock() instanceof LiquidBlock) return false;
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        // A block that needs a tool is broken only if an iron pickaxe would harvest it.
        if (s.requiresCorrectToolForDrops() && !pick.isCorrectToolForDrops(s)) return false;
        if (!ArtsTargets.safeBlock(player, pos)) return false;
        // Resources are dropped here with the iron pickaxe, and the block is then destroyed
        // without drops so nothing drops twice.
        Block.dropResources(s, level, pos, null, player, pick);
        level.destroyBlock(pos, false, player);
        return true;
    }

    /** Bursts a 3x3 area, two layers deep, at and below {@code at}; returns the blocks broken. */
    private static int crater(ServerLevel level, ServerPlayer player, BlockPos at) {
        int n = 0;
        // The top layer, dy = 0, is burst before the layer below.
        for (int dy = 0; dy >= -1; dy--) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (burst(level, player, at.offset(dx, dy, dz))) n++;
                }
            }
        }
        return n;
    }

    /** Fades out every vein's visual and sounds its close. */
    private static void end(Blow blow) {
        for (Vein v : blow.veins) {
            ArtsVisuals.finish(v.visual, DRAIN);
            ArtsTargets.sound(blow.level, Vec3.atCenterOf(v.origin), SoundEvents.BELL_RESONATE, 0.6F, 0.7F);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Skips the guarded run entirely when no blow is in flight.
        if (BLOWS.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();
            // The iterator allows finished blows to be removed while the map is walked.
            Iterator<Blow> it = BLOWS.values().iterator();
            while (it.hasNext()) {
                Blow blow = it.next();
                ServerPlayer owner = server.getPlayerList().getPlayer(blow.owner);
                // A missing owner (null) makes step return false, so the blow is ended and
                // removed.
                if (!step(blow, owner, blow.level.getGameTime())) {
                    end(blow);
                    it.remove();
                }
            }
        });
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Blows hold level and player references, so they are dropped when the server stops.
        Guard.always(FEATURE, BLOWS::clear);
    }

    /** Debug view of the player's blow in flight - never coordinates. */
    public static Map<String, Object> debug(ServerPlayer player) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        Blow blow = BLOWS.get(player.getUUID());
        if (blow == null) {
            out.put("blow", false);
            return out;
        }
        long now = blow.level.getGameTime();
        out.put("blow", true);
        out.put("waiting", blow.waiting);
        out.put("linked", blow.linked);
        out.put("erupted", blow.erupted);
        out.put("ringing", now < blow.ringUntil);
        out.put("hit", blow.hit.size());
        out.put("rang", blow.rang.size());
        out.put("craters", blow.craters);
        out.put("paid", Math.round(blow.paid));
        ArrayList<Object> veins = new ArrayList<>();
        for (Vein v : blow.veins) {
            veins.add(Map.of(
                    "material", v.material.family(),
                    "mode", v.material.mode(),
                    "blocks", v.tree.size(),
                    "depth", v.tree.maxDepth(),
                    "front", Math.round(v.front(now, blow.speed))));
        }
        out.put("veins", veins);
        return out;
    }
}
