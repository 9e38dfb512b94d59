/*
 * Casts a fan of thorn shots from just in front of the player's eyes toward an aimed point, and
 * lingering state handles what happens after. Each shot that lands deals damage that weakens with
 * distance from the launch point and adds a timed bleed stack. At tier 1 or higher, a non-boss
 * enemy is rooted when a fourth thorn from one cast hits it. At tier 2, thorns that end on terrain
 * or expire can leave ground patches, up to four per cast. The shot callbacks write into two
 * static collections, BLEEDS and PATCH_LIST, which the server tick handler reads to deal bleed
 * damage, slow and cut enemies standing in patches, and remove expired entries. The server-stopped
 * handler clears both collections.
 */
package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Thorn Burst
 *
 * <p>가시를 부채꼴로 흩뿌린다 — 가까이 맞을수록 세고, 멀수록 약해진다.
 * 맞은 적은 피를 흘린다(스택은 최대 셋).</p>
 *
 * <p>열매조각(tier 1)은 가시를 여섯에서 아홉으로 늘리고, 한 적에게 네 번째
 * 가시가 꽂히면 뿌리가 잠시 붙잡는다. tier 2의 빗나간 가시는 땅에 즙 웅덩이를
 * 남긴다. 보스에게는 맞춰질 뿐, 뿌리는 없다.</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class ThornBurst {

    public static final String SPELL = "arcana:thorn_burst";
    public static final int STYLE = 0x0324;
    static final String FEATURE = "Arcana Arts: Thorn Burst";

    // 가시 종류
    public static final int THORN   = 0;
    /**
     * The kind indices are passed to ArtsShots.shot (THORN) and to ArtsVisuals.part (STUCK, ROOT,
     * BRAMBLE) to pick what is drawn.
     */
    public static final int STUCK   = 1;
    public static final int ROOT    = 2;
    public static final int BRAMBLE = 3;

    public static final double REACH = 14.0;
    public static final double RANGE = 10.0;
    public static final double HALF_ANGLE = 120.0;
    static final int THORNS = 6;

    static final double SPREAD = 13.0;
    /**
     * With SPEED at 1.6, a thorn's life is ceil(12 / 1.6) + 1 = 9 ticks, which carries it roughly
     * past FAR before it ends.
     */
    static final double SPEED = 1.6; // b/t

    // FULL_TO 안은 온전히, FAR까지 FAR_SHARE 몫으로 줄어든다
    static final float DAMAGE_BASE = 2.0f;
    static final float DAMAGE_FULL = 3.0f;
    static final double FULL_TO = 6.0;
    static final double FAR = 12.0;
    static final float FAR_SHARE = 0.3f;

    // ── 피 (상태) ──
    static final float BLEED_DAMAGE = 1.0f;
    public static final int BLEED_TICKS = 60;
    static final int BLEED_STACKS = 3;

    // 열매조각
    static final int THORNS_MASTER = 9;
    static final int ROOT_HITS = 4;
    public static final int ROOT_TICKS = 10;

    // ── 즙 웅덩이 (큰 가시) ──
    static final int PATCHES = 4;
    public static final int PATCH_TICKS = 60;
    public static final double PATCH_RADIUS = 0.9;
    static final float PATCH_DAMAGE = 1.0f;

    /**
     * until is measured in that level's game time, and look is the id of the live visual, which is
     * finished when the patch expires.
     */
    private record Patch(ServerLevel level, Vec3 at, UUID owner, long until, UUID look) {}

    /**
     * There is one Bleed per target entity, shared by all casters; its owner field is overwritten
     * by whoever hit last.
     */
    private static final Map<UUID, Bleed> BLEEDS = new HashMap<>();
    /**
     * Patches from every player and cast share this list, so the overlap check in missed spans all
     * of them.
     */
    private static final List<Patch> PATCH_LIST = new ArrayList<>();

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE,
            REACH, ThornBurst::release);

    private ThornBurst() {}

    // ── 시전 ──────────────────────────────────────────────────────────────────

    private static void release(ServerPlayer p, ArtsCast cast) {
        float damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);
        QuickAim.Aim aim = QuickAim.choose(p, REACH, RANGE, HALF_ANGLE, t -> t.distanceToSqr(p));
        Vec3 eye = p.getEyePosition();
        // The direction falls back to the look angle when aiming found no point, or when the point
        // sits at the eye and normalizing a near-zero vector would be meaningless.
        Vec3 center = aim.point() != null ? aim.point().subtract(eye) : p.getLookAngle();
        Vec3 face = center.lengthSqr() < 1.0e-6 ? p.getLookAngle() : center.normalize();

        int thorns = cast.tier >= 1 ? THORNS_MASTER : THORNS;
        ServerLevel level = p.serverLevel();
        // The map is created per cast, so root counting starts fresh with every cast.
        Map<UUID, Integer> hits = new HashMap<>();
        // A one-element array gives every thorn's onEnd lambda a shared, mutable patch counter for
        // this cast.
        int[] patches = new int[1];

        // 조준 방향 둘레의 원판에 가시를 펴서 깔고, 하나씩 황금각만큼
        // 돌려 가며 놓아 한 점으로 몰리지 않게 한다.
        Vec3 rightAx = face.cross(new Vec3(0, 1, 0));
        // When looking straight up or down, the cross product with world-up is zero, so the X axis
        // stands in as the right-hand axis.
        if (rightAx.lengthSqr() < 1.0e-6) rightAx = new Vec3(1, 0, 0);
        rightAx = rightAx.normalize();
        Vec3 upAx = rightAx.cross(face).normalize();
        double half = Math.toRadians(SPREAD);
        double golden = 2.39996; // 황금각 (rad)
        for (int i = 0; i < thorns; i++) {
            // The square root spreads thorns evenly over the disc's area. With 6 thorns and a 13°
            // half-spread, i=0 gives about 3.8° off centre and i=5 about 12.4°.
            double r = half * Math.sqrt((i + 0.5) / thorns);
            // Up to 0.5 rad of random jitter is added on top of the golden-angle step, so casts do
            // not repeat the same pattern.
            double theta = i * golden + level.random.nextDouble() * 0.5;
            // The tangent offsets lie on a plane one unit ahead, so each thorn's angle from face
            // is exactly r.
            double tx = Math.tan(r) * Math.cos(theta);
            double ty = Math.tan(r) * Math.sin(theta);
            Vec3 dir = face.add(rightAx.scale(tx)).add(upAx.scale(ty)).normalize();
            // Every thorn shares this origin, half a block ahead and slightly below the eye, and
            // all falloff distances are measured from it.
            Vec3 origin = eye.add(face.scale(0.5)).add(0, -0.15, 0);
            // Each thorn's speed is randomized between 0.9 and 1.1 times SPEED.
            ArtsShots.shot(p, SPELL, STYLE, THORN, origin, dir.scale(SPEED * (0.9 + 0.2 * level.random.nextDouble())))
                    .radius(0.12).life((int) Math.ceil(FAR / SPEED) + 1).gravity(0.012)
                    .homingWall(aim.wall(), 0.0).threat(damage)
                    // 가시는 멀수록 약하다
                    .wallDamage(sh -> damage * falloff(sh.pos.distanceTo(origin)))
                    .power(cast.mastery, cast.tier)
                    .fade(3)
                    .onHit((owner, sh, e, point) -> stick(owner, sh, e, point, damage, origin, hits))
                    .onEnd((owner, sh, ePos, ending) -> missed(owner, sh, ePos, ending, patches))
                    .launch();
        }
        ArtsTargets.sound(p, eye, SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.8f, 1.3f);
    }

    /** 멀수록 얇아지는 댐핑 — 가까울수록 세다. origin 기준 */
    static float falloff(double distance) {
        // The falloff is full within 6 blocks, then falls linearly to 0.3 at 12 blocks and stays
        // there. At 9 blocks, t = 0.5 and the factor is 1 − 0.7 × 0.5 = 0.65.
        if (distance <= FULL_TO) return 1.0f;
        double t = Math.clamp((distance - FULL_TO) / (FAR - FULL_TO), 0.0, 1.0);
        return (float) (1.0 - (1.0f - FAR_SHARE) * t);
    }

    // ── 피격 ──────────────────────────────────────────────────────────────────

    /** 적중 — 가시가 살점에 꽂혀 피 한 스택을 남긴다. 열매조각이면 한 적에게
     *  네 번째로 꽂힌 가시가 뿌리로 묶는다. */
    private static void stick(ServerPlayer owner, ArtsShots.Shot sh, LivingEntity e,
                              Vec3 point, float damage, Vec3 origin, Map<UUID, Integer> hits) {
        float dmg = damage * falloff(point.distanceTo(origin));
        // Bleed, visuals and the hit count are skipped when ArtsTargets.hit reports false, so
        // rejected hits never count toward the root.
        if (!ArtsTargets.hit(owner, SPELL, e, point, dmg, ArtsDamage.NATURE)) return;

        ServerLevel level = owner.serverLevel();
        long now = level.getGameTime();
        // A Bleed is bound to the level in which the entity was first hit.
        Bleed b = BLEEDS.computeIfAbsent(e.getUUID(), k -> new Bleed(level));
        b.until.removeIf(u -> u <= now);
        // Expired stacks are pruned first. If three live stacks remain, the earliest-added one is
        // dropped; since every stack lasts BLEED_TICKS, this is also the one that would expire
        // soonest. The count therefore stays at most three, and the newest hit restarts a full 60
        // ticks.
        if (b.until.size() >= BLEED_STACKS) b.until.removeFirst();
        b.until.add(now + BLEED_TICKS);
        // Later bleed damage is credited to whoever hit last.
        b.owner = owner.getUUID();
        // 박힌 가시 — 적중점에 붙어 쏜 방향을 향한 채 적을 따라간다.
        ArtsVisuals.make(level, STYLE).part(STUCK).owner(owner).target(e)
                .power(sh.mastery, sh.tier).at(point).vector(sh.vel)
                .points(List.of(point.subtract(e.position()))) // 적 발끝 기준 — 살에 묶여 따라간다
                .duration(70).seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, point, SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH,
                0.55f, 1.2f + level.random.nextFloat() * 0.3f);

        // 열매조각이면 네 번째 가시가 뿌리를 붙잡는다. 보스는 맞춰질 뿐,
        // 속박되지 않는다.
        int n = hits.merge(e.getUUID(), 1, Integer::sum);
        // Equality means the root fires once, on exactly the fourth successful hit of this cast; a
        // fifth or sixth hit does not root again.
        if (sh.tier >= 1 && n == ROOT_HITS && e.isAlive() && !ArtsTargets.boss(e)) {
            ArtsStatus.apply(e, ArtsStatus.Kind.ROOT, SPELL, owner.getUUID(), ROOT_TICKS, 1.0);
            ArtsVisuals.make(level, STYLE).part(ROOT).owner(owner).target(e)
                    .power(sh.mastery, sh.tier).at(e.position())
                    .duration(22).seed(level.random.nextInt()).send();
            ArtsTargets.sound(level, e.position(), SoundEvents.ROOTED_DIRT_BREAK, 1.0f, 0.7f);
        }
    }

    // ── 웅덩이(즙) ────────────────────────────────────────────────────────────

    /** 빗나감 — tier 2의 가시는 지형에 막히거나 수명이 다한 곳 아래 땅에
     *  즙 웅덩이를 남긴다. 한 시전에 최대 PATCHES곳, 다른 웅덩이와는
     *  겹치지 않는다. */
    private static void missed(ServerPlayer owner, ArtsShots.Shot sh, Vec3 ePos,
                               ArtsShots.Ending ending, int[] patches) {
        if (sh.tier < 2 || owner == null) return;
        // Other endings, such as striking an entity, leave no patch.
        if (ending != ArtsShots.Ending.TERRAIN && ending != ArtsShots.Ending.EXPIRED) return;
        // The cap is checked here, but the counter only rises after a patch is placed, so failed
        // ground checks or overlaps do not use up any of the four slots.
        if (patches[0] >= PATCHES) return;

        ServerLevel level = owner.serverLevel();
        // The ray runs from 0.3 above the end point to 4 blocks below it. With no solid block in
        // that span, no patch forms.
        BlockHitResult clip = level.clip(new ClipContext(ePos.add(0, 0.3, 0), ePos.add(0, -4.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (clip.getType() != HitResult.Type.BLOCK) return;
        Vec3 spot = clip.getLocation();
        for (Patch q : PATCH_LIST) {
            // A spot closer than PATCH_RADIUS to an existing patch centre in the same level is
            // rejected.
            if (q.level == level && q.at.distanceToSqr(spot) < PATCH_RADIUS * PATCH_RADIUS) return;
        }
        patches[0]++;

        long until = level.getGameTime() + PATCH_TICKS;
        ArtsVisuals.Effect look = ArtsVisuals.make(level, STYLE).part(BRAMBLE).owner(owner)
                .power(sh.mastery, sh.tier).at(spot).radius(PATCH_RADIUS)
                .duration(PATCH_TICKS + 20).seed(level.random.nextInt()).live();
        PATCH_LIST.add(new Patch(level, spot, owner.getUUID(), until, look.id()));
        ArtsTargets.sound(level, spot, SoundEvents.SWEET_BERRY_BUSH_PLACE, 0.7f, 0.8f);
    }

    // ── 틱 (피 DoT + 웅덩이) ──────────────────────────────────────────────────

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // When nothing is active, the handler returns before any per-tick work.
        if (BLEEDS.isEmpty() && PATCH_LIST.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();
            // The once-per-second cadence uses the server tick count, while expiry uses each
            // level's own game time.
            long tick = server.getTickCount();

            Iterator<Map.Entry<UUID, Bleed>> it = BLEEDS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Bleed> en = it.next();
                Bleed b = en.getValue();
                long now = b.level.getGameTime();
                b.until.removeIf(u -> u <= now);
                LivingEntity e = b.level.getEntity(en.getKey()) instanceof LivingEntity le
                        && le.isAlive() ? le : null;
                // Entries are dropped once the entity is missing, dead or out of stacks; pruning
                // runs every tick, not just on damage ticks.
                if (e == null || b.until.isEmpty()) { it.remove(); continue; }
                if (tick % 20L != 0L) continue;
                ServerPlayer owner = ArtsProxies.player(server, b.owner);
                // While the owner is offline or in another level, no damage is dealt, but the
                // stacks keep running out.
                if (owner != null && owner.level() == b.level) {
                    ArtsTargets.hit(owner, SPELL, e, e.position(),
                            BLEED_DAMAGE * b.until.size(), ArtsDamage.NATURE);
                }
            }

            Iterator<Patch> pit = PATCH_LIST.iterator();
            while (pit.hasNext()) {
                Patch p = pit.next();
                long now = p.level.getGameTime();
                if (now >= p.until) {
                    ArtsVisuals.finish(p.look, 16);
                    pit.remove();
                    continue;
                }
                ServerPlayer owner = ArtsProxies.player(server, p.owner);
                // While the owner is absent, the patch stays idle but still expires on time.
                if (owner == null || owner.level() != p.level) continue;
                // 웅덩이 안의 적은 매 틱 느려지고, 초마다 베인다.
                var hits = ArtsTargets.enemies(owner, p.at, 1.3, 8);
                for (LivingEntity e : hits) {
                    // The search radius of 1.3 is wider than PATCH_RADIUS, and only enemies within
                    // 1.5 blocks vertically of the patch are affected.
                    if (Math.abs(e.getY() - p.at.y) > 1.5) continue; // 같은 높이만
                    // Slowness at amplifier 1 lasts 20 ticks and is reapplied every tick, so it
                    // holds while an enemy stands in the patch and fades about a second after
                    // leaving.
                    e.addEffect(new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN, 20, 1, false, true, true), owner);
                    if (tick % 20L != 0L) continue;
                    ArtsTargets.hit(owner, SPELL, e, p.at, PATCH_DAMAGE, ArtsDamage.NATURE);
                }
            }
        });
    }

    // ── 수명주기 ──────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing stops entities, levels and visual ids from one server run from leaking into the
        // next start within the same process.
        BLEEDS.clear();
        PATCH_LIST.clear();
    }

    private static final class Bleed {
        final ServerLevel level;
        /**
         * The list holds one expiry game time per bleed stack, in the order the stacks were added.
         */
        final List<Long> until = new ArrayList<>();
        UUID owner;

        Bleed(ServerLevel level) { this.level = level; }
    }

    /**
     * Only bleeds whose latest owner is p and patches that p created are counted; in-flight thorns
     * come from ArtsShots for this spell.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        List<Map<String, Object>> bleeding = new ArrayList<>();
        for (var en : BLEEDS.entrySet()) {
            if (!p.getUUID().equals(en.getValue().owner)) continue;
            bleeding.add(Map.of("entity", en.getKey().toString(), "stacks", en.getValue().until.size()));
        }
        int patches = 0;
        for (Patch q : PATCH_LIST) if (q.owner.equals(p.getUUID())) patches++;
        return Map.of("bleeding", bleeding, "patches", patches,
                "thorns", ArtsShots.of(p.getUUID(), SPELL).size());
    }
}
