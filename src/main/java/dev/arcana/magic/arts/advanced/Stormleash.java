/*
 * Runs a lightning-leash spell: a projectile leashes enemies, hops to nearby ones, and then snaps
 * each caught target back toward its owner or toward a fence post. release fires the shot, and
 * bite/tether record a Leash in LEASHES for each target it hits. On every server tick, tick calls
 * step for each leash to check that it is still valid, snap it, pull it, and cut across other
 * enemies with it. It also calls pulses to run and retire the posts in POSTS. rightClick hitches
 * leashes to a clicked fence, and a sneaking recast "claps" every post the player has; all of this
 * state is static and per owner, and stopping wipes it.
 */
package dev.arcana.magic.arts.advanced;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Штормовая привязь: снаряд цепляет врагов молниевой цепью (с прыжками на соседних),
 * цепь дёргает пойманных к хозяину или к колышку на ограде.
 */
@EventBusSubscriber(modid = "arcana")
public final class Stormleash {

    /**
     * Label passed to Guard.run and Guard.always, so errors from this spell's handlers are
     * reported under one name.
     */
    static final String FEATURE = "Arcana Arts: Stormleash";

    public static final String SPELL = "arcana:stormleash";
    public static final int STYLE = 707;

    /**
     * Part ids given to shots and visuals so the client can tell the pieces apart: LEAD for the
     * main shot, FORK for a hop, TETHER for the live chain, SNAP for a yank, POST for a hitched
     * post, CLAP for a clap, ZAP for a wire hit and BREAK for a broken chain.
     */
    public static final int LEAD = 0;
    public static final int FORK = 1;
    public static final int TETHER = 2;
    public static final int SNAP = 3;
    public static final int POST = 4;
    public static final int CLAP = 5;
    public static final int ZAP = 6;
    public static final int BREAK = 7;

    /**
     * Each BASE/FULL pair is passed through cast.scale in release to get the speed, range, tether
     * ticks, fork count, snap damage and mana cost per snap for the cast; the snap cost pair runs
     * from 6 down to 4.
     */
    static final double RANGE_BASE = 16;
    static final double RANGE_FULL = 24;
    static final double SPEED_BASE = 1.5;
    static final double SPEED_FULL = 3.0;
    static final int TETHER_BASE = 240;
    static final int TETHER_FULL = 400;
    static final int FORKS_BASE = 2;
    static final int FORKS_FULL = 4;
    static final double FORK_RADIUS = 6;
    static final float SNAP_BASE = 5;
    static final float SNAP_FULL = 7;
    static final double SNAP_COST_BASE = 6;
    static final double SNAP_COST_FULL = 4;
    /**
     * An unhitched target farther than PULL_FROM from its anchor gets snapped, thrown to PULL_TO
     * blocks from the anchor, and pulled for PULL_TICKS ticks.
     */
    static final double PULL_FROM = 10;
    static final double PULL_TO = 6;
    static final int PULL_TICKS = 6;
    static final double STRETCH = 32; // тетива рвётся
    static final int SNAP_GAP = 20; // тик
    /**
     * A leashed player breaks free after 100 ticks or after 3 snaps, whichever comes first.
     */
    static final int PLAYER_FREE_TICKS = 100;
    static final int PLAYER_FREE_SNAPS = 3;
    static final int NO_FALL = 50; // тиков без урона от падения после щелчка
    /**
     * A target must be within HITCH_RADIUS of the fence to be hitched, and a hitched target is
     * snapped once it strays beyond POST_HOLD.
     */
    static final double HITCH_RADIUS = 7;
    static final double POST_HOLD = 6;
    static final double POST_RANGE = 64; // дальше от хозяина — цепь рвётся
    static final double PULSE_RADIUS = 3;
    static final int HITCH_MOST = 6; // пойманных на колышках
    static final int PULSE_TICKS = 40; // период удара колышка
    static final float PULSE_DAMAGE = 3;
    static final float WIRE_DAMAGE = 8;
    static final float CLAP_DAMAGE = 12;
    static final int WIRE_SLOW = 60;
    static final int WIRE_GAP = 40;
    static final int CLAP_GAP = 80; // тиков перезарядки хлопка
    static final double CLAP_COST = 10;
    static final double SCORCH_RADIUS = 3;
    public static final int END_FADE = 10;

    /**
     * Registers the active art that calls release on cast; the sneaking recast is hooked in
     * separately by the static block below.
     */
    public static final Art ART = Art.active(
            SPELL,
            STYLE,
            Art.Target.NONE,
            0,
            Stormleash::release
    );

    /** Цепи по владельцу. */
    private static final Map<UUID, List<Leash>> LEASHES = new HashMap<>();
    /** Колышки: игрок → позиция → {эффект, тик установки}. */
    private static final Map<UUID, Map<BlockPos, Post>> POSTS = new HashMap<>();
    /** Уровень последнего заброса по игроку. */
    private static final Map<UUID, Integer> TIERS = new HashMap<>();
    /** Тик, с которого игроку снова доступен хлопок. */
    private static final Map<UUID, Long> CLAP_READY = new HashMap<>();
    /** Тик, с которого сцепка снова бьёт эту цель. */
    private static final Map<UUID, Long> WIRE_READY = new HashMap<>();

    static {
        // Routes a recast of this spell to recast, which claps every post the player has.
        ArtsRecast.register(SPELL, Stormleash::recast);
    }

    /** Один пойманный враг. */
    static final class Leash {
        /**
         * Id of the chain visual, used to update the visual with refresh and to close it with end.
         */
        final UUID id = UUID.randomUUID();
        final UUID owner;
        /**
         * The shot's caster. snap charges mana per snap only when this equals the owner.
         */
        final UUID payer;
        final UUID entity;
        final ServerLevel level;
        final long born;
        final int duration;
        final int mastery;
        final int tier;
        final float snapDamage;
        final double snapCost;
        final boolean player;
        @Nullable BlockPos post;
        int snaps;
        /**
         * Starts at half of Long.MIN_VALUE so that now - lastSnap stays a large positive number
         * and never overflows: with Long.MIN_VALUE itself, now - MIN_VALUE would wrap around to a
         * negative value and block the first snap.
         */
        long lastSnap = Long.MIN_VALUE / 2; // щелчков ещё не было
        long pullUntil = Long.MIN_VALUE / 2; // до какого тика тянет
        /**
         * Set by snap. step keeps pulling toward it until pullUntil, and it stays null until the
         * first snap.
         */
        Vec3 pullTo;                    // куда тянет
        /** Последняя известная позиция цели. */
        Vec3 last;

        /**
         * Captures the owner's level and game time, so step measures age in that level and ends
         * the leash if the owner changes dimension.
         */
        Leash(
                ServerPlayer owner,
                UUID payer,
                LivingEntity entity,
                int duration,
                int mastery,
                int tier,
                float snapDamage,
                double snapCost
        ) {
            this.owner = owner.getUUID();
            this.payer = payer;
            this.entity = entity.getUUID();
            this.level = owner.serverLevel();
            this.born = level.getGameTime();
            this.duration = duration;
            this.mastery = mastery;
            this.tier = tier;
            this.snapDamage = snapDamage;
            this.snapCost = snapCost;
            this.player = entity instanceof ServerPlayer;
            this.last = entity.position();
        }
    }

    /**
     * A hitched fence post: the id of its long-lived POST visual and the tick it was first
     * created, which pulses uses to time its strikes.
     */
    private record Post(UUID effect, long born) {
    }

    private Stormleash() {
    }

    /** Выпуск: снимает непривязанные цепи и пускает снаряд. */
    private static void release(ServerPlayer p, ArtsCast cast) {
        // Iterates over a copy because end removes from the same list. Hitched leashes survive a
        // new cast, and only owner-held ones are dropped.
        for (Leash l : List.copyOf(leashes(p.getUUID()))) {
            if (l.post == null) {
                end(l, "recast");
            }
        }

        // Remembers the tier of this cast so recast can require tier 2 later.
        TIERS.put(p.getUUID(), cast.tier);
        double speed = cast.scale(SPEED_BASE, SPEED_FULL);
        double range = cast.scale(RANGE_BASE, RANGE_FULL);
        // Tether and fork counts are rounded to whole ticks and hops after scaling.
        int tether = (int) Math.round(cast.scale(TETHER_BASE, TETHER_FULL));
        int forks = (int) Math.round(cast.scale(FORKS_BASE, FORKS_FULL));
        float snap = (float) cast.scale(SNAP_BASE, SNAP_FULL);
        double snapCost = cast.scale(SNAP_COST_BASE, SNAP_COST_FULL);

        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // The shot starts 0.4 blocks in front of the eyes. Its life is range/speed rounded up, so
        // with range 16 and speed 1.5 it flies ceil(10.67) = 11 ticks, covering about the full
        // range.
        ArtsShots.shot(p, SPELL, STYLE, LEAD,
                        eye.add(look.scale(0.4)),
                        look.scale(speed)
                )
                .radius(0.35)
                .life((int) Math.ceil(range / speed))
                .threat(snap)
                .power(cast.mastery, cast.tier)
                .fade(8)
                .onHit((owner, shot, target, at) ->
                        bite(owner, shot, target, tether, forks, snap, snapCost, speed, true)
                )
                .launch();

        ArtsTargets.sound(p, eye, SoundEvents.LEASH_KNOT_PLACE, 1f, 0.6f);
        ArtsTargets.sound(p, eye, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5f, 1.8f);
    }

    /**
     * Handles a hit from the main shot (fork=true) or from a hop (fork=false). Hops call back in
     * with false, so chaining stops after one level.
     */
    private static void bite(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity target,
                             int tether, int forks, float snap, double snapCost,
                             double speed, boolean fork) {
        // Non-enemies and dead entities are ignored outright: they are neither leashed, damaged,
        // nor forked from.
        if (!ArtsTargets.enemy(owner, target) || !target.isAlive()) {
            return;
        }

        // Leash first, then damage. An already-leashed target is still damaged, but tether skips
        // adding a second leash.
        tether(owner, shot.caster, target, tether, shot.mastery, shot.tier, snap, snapCost);
        ArtsTargets.hit(owner, SPELL, target, shot.pos, 1, ArtsDamage.STORM);
        ArtsTargets.sound(owner.serverLevel(), target.position(),
                SoundEvents.LIGHTNING_BOLT_IMPACT, 0.7f, 1.5f);

        if (!fork) {
            return;
        }
        // made counts only the hops actually launched, so skipped candidates don't use up the
        // forks budget; with forks = 2, at most two hops fly.
        int made = 0;
        for (LivingEntity e : ArtsTargets.enemies(owner, target.position(), FORK_RADIUS, 16)) {
            if (made >= forks) {
                break;
            }

            // Skips the bitten target itself and enemies this owner already holds, so hops go only
            // to fresh targets.
            if (e == target || leashed(owner.getUUID(), e.getUUID())) {
                continue;
            }

            Vec3 from = target.getEyePosition();
            Vec3 dir = e.getBoundingBox().getCenter().subtract(from);
            // An enemy whose centre nearly coincides with the jump origin gives no usable
            // direction to normalize, so it is skipped.
            if (dir.lengthSqr() < 0.0001) {
                continue;
            }

            // Прыжок — отдельный самонаводящийся снаряд, сам уже не ветвится.
            ArtsShots.Shot forked = ArtsShots.shot(owner, SPELL, STYLE, FORK,
                            from, dir.normalize().scale(speed)
                    )
                    .radius(0.3)
                    .life(12)
                    .homing(e, 0.6)
                    .threat(snap)
                    .power(shot.mastery, shot.tier)
                    .fade(6)
                    .put("from", target.getUUID())
                    .onHit((o, s, t, at) ->
                            bite(o, s, t, tether, forks, snap, snapCost, speed, false)
                    );

            // Цель, от которой прыгнули, повторно не задевается.
            forked.hit.add(target.getUUID());
            // Each hop carries the same tether, snap and cost values as the shot that spawned it.
            forked.launch();
            made++;
        }
    }

    /**
     * Adds at most one leash per owner and entity, and starts a live TETHER visual that lasts 40
     * ticks longer than the leash itself.
     */
    private static void tether(
            ServerPlayer owner, UUID payer, LivingEntity entity,
            int duration, int mastery, int tier, float snapDamage, double snapCost
    ) {
        if (leashed(owner.getUUID(), entity.getUUID())) {
            return;
        }

        Leash l = new Leash(owner, payer, entity, duration, mastery, tier, snapDamage, snapCost);
        // The leash list is created lazily. end removes it again once it is empty, so an empty
        // LEASHES map means no owner has a chain.
        LEASHES.computeIfAbsent(l.owner, uuid -> new ArrayList<>()).add(l);

        ArtsVisuals.make(l.level, STYLE)
                .id(l.id)
                .part(TETHER)
                .owner(owner)
                .target(entity)
                .power(mastery, tier)
                .at(entity.position())
                .radius(32)
                .duration(duration + 40)
                .points(control(l))
                .live();
    }

    /** Повторный заброс с крадка (уровень 2+): хлопок по всем колышкам игрока. */
    private static boolean recast(ServerPlayer p) {
        // A false result means no clap happened, for example when the player isn't sneaking, the
        // last cast was below tier 2, or there are no posts.
        if (!p.isShiftKeyDown() || TIERS.getOrDefault(p.getUUID(), 0) < 2) {
            return false;
        }

        Map<BlockPos, Post> posts = POSTS.get(p.getUUID());
        if (posts == null || posts.isEmpty()) {
            return false;
        }

        long now = p.serverLevel().getGameTime();
        // The cooldown is checked before mana is spent, so a refused clap costs nothing. The
        // cooldown is set only after payment succeeds.
        if (now < CLAP_READY.getOrDefault(p.getUUID(), Long.MIN_VALUE)) {
            // Refuses by throwing Refusal with a message key, rather than returning false.
            throw Refusal.of("arcana.stormleash.ringing");
        }

        if (!ManaPool.spend(p, CLAP_COST)) {
            throw Refusal.of("arcana.stormleash.clap_unpaid", ArcanaText.num((long) CLAP_COST));
        }
        // Pushes the new mana value to the player after spending it.
        MagicServer.INSTANCE.sync(p, false);
        CLAP_READY.put(p.getUUID(), now + CLAP_GAP);

        // Uses a copy of the post positions so that clap can't disturb the iteration over the map.
        for (BlockPos post : List.copyOf(posts.keySet())) {
            clap(p, post, now);
        }
        return true;
    }

    /**
     * Yanks every live entity hitched to this post toward it, damages each one, scorches grass
     * around the post, and plays a burst visual and thunder.
     */
    private static void clap(ServerPlayer p, BlockPos post, long now) {
        ServerLevel level = p.serverLevel();
        Vec3 at = Vec3.atCenterOf(post);

        // Живые пойманные, привязанные к этому колышку.
        ArrayList<LivingEntity> here = new ArrayList<>();
        for (Leash l : leashes(p.getUUID())) {
            // Matches only leashes whose post equals this position; unhitched leashes have a null
            // post and fail the equals test.
            if (post.equals(l.post) && level.getEntity(l.entity) instanceof LivingEntity e && e.isAlive()) {
                here.add(e);
            }
        }
        ArrayList<Vec3> points = new ArrayList<>();

        for (LivingEntity e : here) {
            Vec3 pull = at.subtract(e.position());
            double d = pull.length();
            if (d > 0.001) {
                // Launch speed is min(1.6, 0.45·d) toward the post, plus a 0.15 upward lift. A
                // target 2 blocks away moves at 0.9, and one 5 or more blocks away at 1.6.
                e.setDeltaMovement(pull.scale(Math.min(1.6, d * 0.45) / d).add(0, 0.15, 0));
            }
            e.hurtMarked = true;
            // Resets fall distance so the yank doesn't cause fall damage.
            e.fallDistance = 0;

            // Один пойманный получает урон щелчка, несколько — урон хлопка.
            ArtsTargets.hit(p, SPELL, e, at,
                    (float) (here.size() > 1 ? CLAP_DAMAGE : leashes(p.getUUID()).get(0).snapDamage),
                    ArtsDamage.STORM);
            // Sends at most 32 target centres to the visual.
            if (points.size() < 32) {
                points.add(e.getBoundingBox().getCenter());
            }
        }

        // Выжигает траву вокруг колышка в грубую землю.
        int r = (int) Math.ceil(SCORCH_RADIUS);
        // Scans a box from 3 blocks below to 1 above the post and r blocks to each side, but keeps
        // only blocks within squared distance 13 of the post. The result is a rounded patch inside
        // the box.
        for (BlockPos pos : BlockPos.betweenClosed(post.offset(-r, -3, -r), post.offset(r, 1, r))) {
            if (pos.distSqr(post) > 13.0) {
                continue;
            }
            // Only grass blocks that ArtsTargets.safeBlock allows for this player are turned into
            // coarse dirt.
            if (level.getBlockState(pos).is(Blocks.GRASS_BLOCK) && ArtsTargets.safeBlock(p, pos)) {
                level.setBlock(pos, Blocks.COARSE_DIRT.defaultBlockState(), 3);
            }
        }

        ArtsVisuals.make(level, STYLE)
                .part(CLAP)
                .owner(p)
                .power(0, 2)
                .at(at)
                .radius(SCORCH_RADIUS)
                .duration(30)
                .points(points)
                .send();
        ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.5f, 0.9f);
        ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.5f, 0.8f);
    }

    /** Правый клик по блоку забора: привязать цепь. */
    @SubscribeEvent
    public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        // hitching drops any right-click event that fires while a hitch is in progress. The
        // empty-LEASHES check skips all work when nobody holds a chain.
        if (hitching || !(event.getEntity() instanceof ServerPlayer p) || LEASHES.isEmpty()) {
            return;
        }

        ServerLevel level = p.serverLevel();
        BlockPos pos = event.getPos();
        if (!level.getBlockState(pos).is(BlockTags.FENCES)) {
            return;
        }

        // A one-element array so the lambda passed to Guard.run can report hitch's result.
        boolean[] used = {false};
        hitching = true;
        try {
            Guard.run(FEATURE, p, () -> used[0] = hitch(p, pos.immutable()));
        } finally {
            hitching = false;
        }

        if (!used[0]) {
            return;
        }

        // Клик ушёл на привязку — обычное взаимодействие с оградой отменяется.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * True only while rightClick is running hitch.
     */
    private static boolean hitching;

    /**
     * Hitches the player's leashes to a fence post. A leash qualifies if it is tier 1 or higher,
     * not yet hitched, not on a boss, and its target is within 7 blocks of the post's centre; the
     * return value tells rightClick whether the click was used.
     */
    private static boolean hitch(ServerPlayer p, BlockPos post) {
        List<Leash> mine = leashes(p.getUUID());
        if (mine.isEmpty() || mine.stream().allMatch(l -> l.tier < 1)
                || !ArtsTargets.safeBlock(p, post)) {
            return false;
        }

        ServerLevel level = p.serverLevel();
        Vec3 at = Vec3.atCenterOf(post);
        // Уже привязанные к любым колышкам тоже идут в лимит HITCH_MOST.
        int hitched = (int) mine.stream().filter(l -> l.post != null).count();
        boolean any = false;
        for (Leash l : mine) {
            if (hitched >= HITCH_MOST) {
                break;
            }

            // Skips leashes whose entity isn't currently loaded in the player's level as a living
            // entity.
            if (l.post != null || l.tier < 1 || !(level.getEntity(l.entity) instanceof LivingEntity e)) {
                continue;
            }

            if (ArtsTargets.boss(e) || e.position().distanceTo(at) > HITCH_RADIUS) {
                continue;
            }

            l.post = post;
            hitched++;
            any = true;
            // Resends the chain visual so it now shows the post as its anchor.
            refresh(l);
        }
        if (!any) {
            return false;
        }

        // A post entry and its visual are made only the first time a position is used. Later
        // hitches to the same fence keep the original born tick, so its pulse timing doesn't
        // reset.
        POSTS.computeIfAbsent(p.getUUID(), uuid -> new HashMap<>()).computeIfAbsent(post, k -> {
            UUID effect = UUID.randomUUID();
            ArtsVisuals.make(level, STYLE)
                    .id(effect)
                    .part(POST)
                    .owner(p)
                    .power(0, 1)
                    .at(at)
                    .radius(SCORCH_RADIUS)
                    .duration(72000)
                    .live();
            return new Post(effect, level.getGameTime());
        });

        ArtsTargets.sound(level, at, SoundEvents.LEASH_KNOT_PLACE, 1.2f, 0.7f);
        ArtsTargets.sound(level, at, SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.6f);
        p.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Skips the tick entirely when no leashes or posts exist anywhere.
        if (LEASHES.isEmpty() && POSTS.isEmpty()) {
            return;
        }

        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();

            // Copies both the map values and each list, because step may end leashes and remove
            // lists while this loop runs.
            for (List<Leash> list : List.copyOf(LEASHES.values())) {
                for (Leash l : List.copyOf(list)) {
                    step(server, l);
                }
            }
            pulses(server);
            // Старые отметки перезарядки сцепки выбрасываются.
            WIRE_READY.values().removeIf(t -> t < server.overworld().getGameTime() - 200);
        });
    }

    /**
     * Checks run in a fixed order, and the first failure ends the leash: entity or owner gone,
     * owner in another level, duration over, player broke free, no longer an enemy, post lost or
     * too far, chain overstretched. Only a leash that passes every check goes on to snap, pull and
     * wire.
     */
    private static void step(MinecraftServer server, Leash l) {
        ServerLevel level = l.level;
        long now = level.getGameTime();

        ServerPlayer owner = server.getPlayerList().getPlayer(l.owner);
        LivingEntity e = level.getEntity(l.entity) instanceof LivingEntity living ? living : null;
        if (e != null) {
            // Records the position before any end call, so the break visual appears where the
            // target last stood.
            l.last = e.position();
        }

        if (e == null || !e.isAlive() || owner == null || !owner.isAlive()
                || owner.serverLevel() != level) {
            end(l, "gone");
            return;
        }

        if (now - l.born >= l.duration) {
            end(l, "expired");
            return;
        }

        // Игрок вырывается по времени или после нескольких щелчков.
        if (l.player && (now - l.born >= PLAYER_FREE_TICKS || l.snaps >= PLAYER_FREE_SNAPS)) {
            end(l, "broke free");
            return;
        }

        if (!ArtsTargets.enemy(owner, e)) {
            end(l, "no longer an enemy");
            return;
        }

        // A hitched leash breaks if its fence block is gone, or if the owner is more than 64
        // blocks from the post (compared squared to avoid a square root).
        if (l.post != null && (!level.getBlockState(l.post).is(BlockTags.FENCES)
                || owner.distanceToSqr(Vec3.atCenterOf(l.post)) > POST_RANGE * POST_RANGE)) {
            end(l, "post");
            return;
        }

        Vec3 anchor = anchor(owner, l);
        // Distance is measured from the target's mid-height, not its feet.
        Vec3 body = e.position().add(0, e.getBbHeight() * 0.5, 0);
        double d = body.distanceTo(anchor);

        // Only owner-held chains can overstretch. A hitched chain is limited instead by the
        // owner's distance to the post.
        if (l.post == null && d > STRETCH) {
            end(l, "stretched");
            return;
        }

        // Snap thresholds: more than 6 blocks from a post, or 10 from the owner, and at least 20
        // ticks since the last snap. A target 12 blocks from its owner is snapped at most once a
        // second.
        if (d > (l.post != null ? POST_HOLD : PULL_FROM) && now - l.lastSnap >= SNAP_GAP) {
            snap(owner, l, e, anchor, d, now);
        }
        // Пока идёт рывок после щелчка — тянем к точке.
        if (now < l.pullUntil && l.pullTo != null) {
            pull(e, l.pullTo);
        }
        // Fall damage stays off for 50 ticks after each snap.
        if (now - l.lastSnap < NO_FALL) {
            e.fallDistance = 0;
        }

        // From tier 2, the chain damages other enemies it crosses, checked every second tick. The
        // containsKey check skips this if the snap above ended the owner's last leash.
        if (l.tier >= 2 && now % 2 == 0 && LEASHES.containsKey(l.owner)) {
            wire(owner, l, e, anchor, now);
        }
    }

    /** Тянет к точке по горизонтали; вверх не подбрасывает. */
    private static void pull(LivingEntity e, Vec3 to) {
        // Above 5.33 blocks (2.4/0.45) the speed is capped at 2.4; closer in, it is 0.45 of the
        // gap. A target 10 away moves at 2.4, and one 4 away at 1.8.
        Vec3 want = to.subtract(e.position());
        double len = want.length();
        Vec3 v = len > 5.333333333333333
                ? want.scale(2.4 / len)
                : want.scale(0.45); // вблизи — доля расстояния
        e.setDeltaMovement(
                v.x,
                Math.min(e.getDeltaMovement().y, Math.min(0, v.y)),
                v.z
        );
        e.hurtMarked = true;
    }

    /** Якорь цепи: колышек или хозяин (на 1.1 выше ног). */
    static Vec3 anchor(ServerPlayer owner, Leash l) {
        // Aims at the owner 1.1 blocks above the feet rather than at the feet.
        return l.post != null ? Vec3.atCenterOf(l.post) : owner.position().add(0, 1.1, 0);
    }

    private static void snap(
            ServerPlayer owner, Leash l, LivingEntity e,
            Vec3 anchor, double d, long now
    ) {
        // Mana is charged only when the owner was also the shot's caster. If the owner can't pay,
        // the leash ends before any damage is dealt.
        if (owner.getUUID().equals(l.payer)) {
            if (!ManaPool.spend(owner, l.snapCost)) {
                end(l, "unpaid");
                return;
            }

            MagicServer.INSTANCE.sync(owner, false);
        }

        // Counting the snap before the boss check means a boss is still hit once before its chain
        // breaks.
        l.snaps++;
        l.lastSnap = now;
        ArtsTargets.hit(owner, SPELL, e, anchor, l.snapDamage, ArtsDamage.STORM);

        // Босса щелчок бьёт, но цепь на нём рвётся.
        if (ArtsTargets.boss(e)) {
            end(l, "boss");
            return;
        }

        // Откидываем на hold от якоря по горизонтали, со стороны пойманного.
        double hold = l.post != null ? POST_HOLD * 0.5 : PULL_TO;
        Vec3 away = new Vec3(e.getX() - anchor.x, 0, e.getZ() - anchor.z);
        // A target directly above or below the anchor has no horizontal direction, so it is thrown
        // along +X.
        away = away.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : away.normalize();
        // В воздухе — не выше якоря минус блок.
        double y = e.getY();
        // An airborne target is aimed no higher than 1 block below the anchor, so the pull never
        // lifts it.
        if (!e.onGround() && y > anchor.y - 1) {
            y = Math.min(y, anchor.y - 1);
        }

        l.pullTo = new Vec3(anchor.x + away.x * hold, y, anchor.z + away.z * hold);
        l.pullUntil = now + PULL_TICKS;
        pull(e, l.pullTo);
        e.fallDistance = 0;

        // Игрока в полёте на элитрах сбиваем.
        if (e instanceof ServerPlayer sp && sp.isFallFlying()) {
            sp.stopFallFlying();
        }

        ArtsVisuals.make(l.level, STYLE)
                .part(SNAP)
                .owner(owner)
                .target(e)
                .power(l.mastery, l.tier)
                .at(anchor)
                .vector(e.getBoundingBox().getCenter().subtract(anchor))
                .duration(12)
                .send();
        // Resends the chain visual so its control data carries the new snap time.
        refresh(l); // обновить контрольные точки эффекта цепи
        ArtsTargets.sound(l.level, e.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 1, 1.3f);
        ArtsTargets.sound(l.level, anchor, SoundEvents.LEASH_KNOT_BREAK, 0.8f, 0.6f);
    }

    /** Сцепка: бьёт и замедляет врагов, которых пересекает цепь между якорем и пойманным. */
    private static void wire(ServerPlayer owner, Leash l, LivingEntity leashed, Vec3 anchor, long now) {
        Vec3 to = leashed.getBoundingBox().getCenter();
        // Searches only the box spanned by anchor and target, grown by 1.2, before doing the exact
        // distance-to-segment test.
        AABB box = new AABB(anchor, to).inflate(1.2);

        for (LivingEntity e : l.level.getEntitiesOfClass(LivingEntity.class, box,
                x -> x != leashed && x != owner && x.isAlive())) {
            // WIRE_READY is keyed by the struck entity alone, so one wire hit puts that entity on
            // cooldown for every owner's chain.
            if (now < WIRE_READY.getOrDefault(e.getUUID(), Long.MIN_VALUE)) {
                continue;
            }
            if (!ArtsTargets.enemy(owner, e)) {
                continue;
            }

            // Удар приходится в ближайшую к цели точку цепи.
            Vec3 c = e.getBoundingBox().getCenter();
            Vec3 near = closest(anchor, to, c);
            // Reach is 0.6 plus half the width plus a quarter of the height. For a 0.6×1.8 mob
            // that is 0.6+0.3+0.45 = 1.35 blocks from the chain.
            if (near.distanceTo(c) > 0.6 + e.getBbWidth() * 0.5 + e.getBbHeight() * 0.25) {
                continue;
            }

            // If ArtsTargets.hit reports no hit, the slow, the cooldown and the visual are all
            // skipped.
            if (!ArtsTargets.hit(owner, SPELL, e, near, WIRE_DAMAGE, ArtsDamage.STORM)) {
                continue;
            }

            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, WIRE_SLOW, 1), owner);
            WIRE_READY.put(e.getUUID(), now + WIRE_GAP);
            ArtsVisuals.make(l.level, STYLE)
                    .part(ZAP)
                    .owner(owner)
                    .power(l.mastery, l.tier)
                    .at(near)
                    .vector(c.subtract(near))
                    .duration(10)
                    .send();
            ArtsTargets.sound(l.level, c, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 1.7f);
        }
    }

    /** Ближайшая к p точка отрезка ab; вырожденный отрезок — точка a. */
    static Vec3 closest(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        if (len < 1.0e-8) {
            return a;
        }
        // Projects p onto ab and clamps to the segment. With a=(0,0,0), b=(10,0,0) and p=(4,3,0),
        // t is 0.4 and the result is (4,0,0); for p=(-2,1,0), t is clamped to 0 and the result is
        // a.
        double t = Math.clamp(p.subtract(a).dot(ab) / len, 0, 1);
        return a.add(ab.scale(t));
    }

    /**
     * Колышек стоит, пока к нему привязан хоть кто-то, и раз в {@link #PULSE_TICKS} тиков
     * бьёт врагов рядом. Без привязанных или без хозяина — эффект гаснет, колышек снимается.
     */
    private static void pulses(MinecraftServer server) {
        for (Map.Entry<UUID, Map<BlockPos, Post>> entry : List.copyOf(POSTS.entrySet())) {
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            Map<BlockPos, Post> posts = entry.getValue();

            // Uses an explicit iterator so posts can be removed during the loop.
            var it = posts.entrySet().iterator();
            while (it.hasNext()) {
                var post = it.next();
                boolean held = false;
                for (Leash l : leashes(entry.getKey())) {
                    // A post counts as held if any of the owner's leashes names it. Ended leashes
                    // are already out of the list, so their posts are dropped on this tick.
                    held |= post.getKey().equals(l.post);
                }

                if (!held || owner == null) {
                    ArtsVisuals.finish(post.getValue().effect(), 12);
                    it.remove();
                    continue;
                }

                ServerLevel level = owner.serverLevel();
                long age = level.getGameTime() - post.getValue().born();
                // Strikes at exactly 40, 80, 120… ticks after the post was created, and never on
                // the tick it was created.
                if (age <= 0 || age % PULSE_TICKS != 0) {
                    continue;
                }

                Vec3 at = Vec3.atCenterOf(post.getKey());
                for (LivingEntity e : ArtsTargets.enemies(owner, at, PULSE_RADIUS, 16)) {
                    ArtsTargets.hit(owner, SPELL, e, at, PULSE_DAMAGE, ArtsDamage.STORM);
                }
                ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6f, 2);
            }

            // Removes the owner's entry once the last post is gone, which lets tick return early
            // once nothing is left.
            if (posts.isEmpty()) {
                POSTS.remove(entry.getKey());
            }
        }
    }

    private static void end(Leash l, String why) {
        List<Leash> list = LEASHES.get(l.owner);
        // A leash that isn't in its owner's list is ignored, so ending the same leash twice has no
        // effect.
        if (list == null || !list.remove(l)) {
            return;
        }

        if (list.isEmpty()) {
            LEASHES.remove(l.owner);
        }

        ArtsVisuals.finish(l.id, l.last, END_FADE);
        ArtsVisuals.make(l.level, STYLE)
                .part(BREAK)
                .owner(l.owner)
                .power(l.mastery, l.tier)
                .at(l.last.add(0, 1, 0))
                .duration(14)
                .send();
        ArtsTargets.sound(l.level, l.last, SoundEvents.LEASH_KNOT_BREAK, 0.9f, 1.1f);
    }

    /**
     * Контрольные точки цепи: [тики от рождения до последнего щелчка, привязана ли к колышку,
     * уровень 2+], затем центр колышка, если он есть.
     */
    private static List<Vec3> control(Leash l) {
        ArrayList<Vec3> out = new ArrayList<>();
        // Packs the state into one vector: x is the ticks from birth to the last snap, or -100000
        // if there hasn't been one; y is 1 if hitched; z is 1 for tier 2 and up.
        out.add(new Vec3(
                l.lastSnap < l.born ? -100000.0 : l.lastSnap - l.born,
                l.post != null ? 1 : 0,
                l.tier >= 2 ? 1 : 0
        ));
        if (l.post != null) {
            out.add(Vec3.atCenterOf(l.post));
        }
        return out;
    }

    /** Переотправить эффект цепи с новыми контрольными точками. */
    private static void refresh(Leash l) {
        // If the chain visual is no longer registered, there is nothing to update.
        ArtsVisuals.Effect e = ArtsVisuals.current(l.id);
        if (e == null) {
            return;
        }

        // Rebuilds the effect with every field copied unchanged except the control points.
        ArtsVisuals.update(new ArtsVisuals.Effect(
                        e.dimension(), e.id(), e.owner(), e.target(), e.style(),
                        e.part(), e.phase(), e.mastery(), e.tier(),
                        e.origin(), e.vector(), e.radius(), e.born(), e.duration(),
                        e.seed(), control(l)),
                l.level
        );
    }

    private static List<Leash> leashes(UUID owner) {
        // Returns an empty immutable list for an owner with no chains. Callers only read it or
        // copy it, and never add to it.
        return LEASHES.getOrDefault(owner, List.of());
    }

    private static boolean leashed(UUID owner, UUID entity) {
        for (Leash l : leashes(owner)) {
            if (l.entity.equals(entity)) {
                return true;
            }
        }

        return false;
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Ends each leash first, so its visual closes and its break effect plays, then clears all
        // per-player state.
        Guard.always(FEATURE, () -> {
            for (List<Leash> list : List.copyOf(LEASHES.values())) {
                for (Leash l : List.copyOf(list)) {
                    end(l, "stopping");
                }
            }

            LEASHES.clear();
            POSTS.clear();
            TIERS.clear();
            CLAP_READY.clear();
            WIRE_READY.clear();
        });
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        List<Leash> mine = leashes(p.getUUID());
        out.put("leashes", mine.size());
        out.put("hitched", mine.stream().filter(l -> l.post != null).count());
        out.put("snaps", mine.stream().mapToInt(l -> l.snaps).sum());
        out.put("posts", POSTS.getOrDefault(p.getUUID(), Map.of()).size());
        out.put("tier", TIERS.getOrDefault(p.getUUID(), -1));

        ArrayList<String> list = new ArrayList<>();
        for (Leash l : mine) {
            // Shows the first 8 characters of the entity UUID, which is its first hex group.
            list.add(l.entity.toString().substring(0, 8)
                    + (l.post != null ? "@post" : "")
                    + " snaps " + l.snaps);
        }
        out.put("list", list);
        return out;
    }
}
