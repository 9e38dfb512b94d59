package dev.arcana.magic.arts.advanced;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Arcana Arts: Crystal Covenant (704). A column of obsidian rises where you point,
 * topped by an invisible, invulnerable armour stand that is the crystal's body.
 *
 * <p>Armed crystals lure nearby hostile mobs, heal their owner when in sight, and
 * explode when struck by the owner, an ally, an enemy player or a mob targeting
 * them. Sneaking while looking at one detonates it for mana. Higher tiers regrow
 * after detonating, link to each other and set each other off in a chain.</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class CrystalCovenant {
    public static final String SPELL = "arcana:crystal_covenant";
    public static final int STYLE = 704;
    static final String FEATURE = "Arcana Arts: Crystal Covenant";
    /** Entity tag on every crystal stand. */
    static final String TAG = "arcana_crystal_covenant";

    /** Visual part ids. */
    public static final int CRYSTAL = 0;
    public static final int TETHER = 1;
    public static final int BURST = 2;
    public static final int LINKS = 3;
    public static final int RISE = 4;
    public static final int REGROWTH = 5;

    static final double COST_BASE = 30.0;
    static final double RANGE_BASE = 24.0;
    static final double RANGE_FULL = 40.0;
    /** Blocks in a column. */
    static final int PILLAR = 4;
    /** The rise, in ticks, base and full. */
    static final int RISE_BASE = 20;
    static final int RISE_FULL = 10;
    /** Crystals per caster, base and full. */
    static final int MOST_BASE = 3;
    static final int MOST_FULL = 4;
    /** The heal: range, and amount per second, base and full. */
    static final double HEAL_RANGE = 32.0;
    static final float HEAL_BASE = 2.0F;
    static final float HEAL_FULL = 3.0F;
    /** Lure radius around the stand, re-asserted once a second. */
    static final double LURE = 16.0;
    /** The burst: damage to others, damage to the owner's side, and radius. */
    static final float BLAST = 20.0F;
    static final float BACKFIRE = 12.0F;
    static final float BLAST_RADIUS = 5.0F;
    /** Lifetime in ticks, base and full. */
    static final int LIFE_BASE = 1200;
    static final int LIFE_FULL = 1800;
    /** The sneak detonation: range and mana cost. */
    static final double COMMAND_RANGE = 64.0;
    static final double COMMAND_COST = 10.0;
    /** Ticks before a detonated crystal of tier 1 or more grows back. */
    public static final int REGROW = 240;
    /** Tier 2: link range, ticks between chain detonations, and the owner's heal. */
    static final double LINK = 16.0;
    static final int CHAIN_GAP = 8;
    static final float CHAIN_HEAL = 4.0F;
    /** Fade-out ticks for a crystal's visual. */
    public static final int END_FADE = 20;

    public static final Art ART = Art.active(
            SPELL, STYLE, Art.Target.SURFACE, 40.0,
            CrystalCovenant::check, CrystalCovenant::release);

    private static final Map<UUID, List<Crystal>> CRYSTALS = new HashMap<>();
    private static final Map<UUID, Crystal> BY_STAND = new HashMap<>();
    private static final List<Pending> PENDING = new ArrayList<>();
    private static final Map<UUID, UUID> LINK_LOOKS = new HashMap<>();

    static {
        ArtsRecast.register(SPELL, CrystalCovenant::recast);
    }

    /** One crystal: its column, its stand and its visual. */
    static final class Crystal {
        final UUID owner;
        final UUID effect = UUID.randomUUID();
        final ServerLevel level;
        final BlockPos base;
        final int mastery;
        final int tier;
        final long born;
        final long until;
        final float heal;
        @Nullable UUID stand;
        /** {@code Long.MAX_VALUE} while spent; {@link #armed} adds the grown test. */
        long ready;
        boolean gone;

        Crystal(ServerPlayer p, ArtsCast cast, BlockPos base, long now, int rise) {
            this.owner = p.getUUID();
            this.level = p.serverLevel();
            this.base = base;
            this.mastery = cast.mastery;
            this.tier = cast.tier;
            this.born = now;
            this.until = now + Math.round(cast.scale(LIFE_BASE, LIFE_FULL));
            this.heal = (float) (cast.scale(HEAL_BASE, HEAL_FULL) * SpellOutput.factor(p, SPELL));
            // The crystal arms once the rise is over. Until then it has no body, and step grows
            // one when this time is reached.
            this.ready = now + rise;
        }

        /** Just above the column's top. */
        Vec3 at() {
            // The crystal sits 0.75 above the column top. grow takes that back off, so the stand's
            // feet rest on the top block.
            return Vec3.atBottomCenterOf(base.above(PILLAR)).add(0, 0.75, 0);
        }

        boolean armed(long now) {
            return !gone && stand != null && now >= ready;
        }
    }

    /** A chain link, fired on schedule. */
    private record Pending(Crystal crystal, long at, @Nullable ServerPlayer mine, @Nullable Entity enemy) {}

    private CrystalCovenant() {}

    // ---- the active --------------------------------------------------------------

    private static void check(ServerPlayer p, ArtsCast cast) {
        double range = cast.scale(RANGE_BASE, RANGE_FULL);
        // A half-block allowance over the range covers the point landing on a block face just past
        // it.
        if (cast.point.distanceTo(p.getEyePosition()) > range + 0.5) {
            throw Refusal.of("arcana.crystal_covenant.too_far", ArcanaText.num((int) range));
        }
    }

    private static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        BlockPos base = BlockPos.containing(cast.point);
        long now = level.getGameTime();
        // The whole column needs room, up front.
        for (int i = 0; i <= PILLAR; i++) {
            BlockState s = level.getBlockState(base.above(i));
            // Fluid is checked on its own, since a fluid block such as water can count as
            // replaceable.
            if (!(s.isAir() || s.canBeReplaced()) || !s.getFluidState().isEmpty()
                    || !ArtsTargets.safeBlock(p, base.above(i))) {
                throw Refusal.of("arcana.crystal_covenant.no_room");
            }
        }
        List<Crystal> mine = CRYSTALS.computeIfAbsent(p.getUUID(), k -> new ArrayList<>());
        // At the limit, the oldest crystals make way.
        int most = (int) Math.round(cast.scale(MOST_BASE, MOST_FULL));
        // sink removes the crystal from this same list, so each pass shrinks it and the loop ends.
        // The oldest crystal, at index 0, goes first.
        while (mine.size() >= most) {
            sink(mine.get(0), "replaced");
        }
        int rise = (int) Math.round(cast.scale(RISE_BASE, RISE_FULL));
        Crystal c = new Crystal(p, cast, base, now, rise);
        mine.add(c);
        int life = (int) (c.until - now);

        // The column rises one block at a time over the rise.
        for (int i = 0; i < PILLAR; i++) {
            int layer = i;
            // Layer i appears after rise * i / PILLAR ticks. For a rise of 20, that is at 0, 5, 10
            // and 15.
            ArtsTasks.later(p, SPELL, rise * i / PILLAR, (t, caster, age) -> {
                if (!c.gone) ArtsTerrain.place(caster, c.base.above(layer),
                        Blocks.OBSIDIAN.defaultBlockState(),
                        (int) (c.until - c.level.getGameTime()) + 40, null,
                        s -> s.isAir() || s.canBeReplaced());
                ArtsTargets.sound(c.level, Vec3.atCenterOf(c.base.above(layer)),
                        SoundEvents.DEEPSLATE_PLACE, 1.0F, 0.6F + 0.1F * layer);
                return false;
            });
        }
        ArtsVisuals.make(level, STYLE).part(RISE).owner(p).power(cast.mastery, cast.tier)
                .at(Vec3.atBottomCenterOf(base)).duration(rise + END_FADE)
                .vector(new Vec3(0, rise, 0)).send();
        ArtsVisuals.make(level, STYLE).id(c.effect).part(CRYSTAL).owner(p)
                .power(cast.mastery, cast.tier).at(c.at()).duration(life + 40)
                .points(control(c)).live();
        ArtsTargets.sound(level, Vec3.atCenterOf(base), SoundEvents.AMETHYST_BLOCK_CHIME, 1.5F, 0.7F);
        ArtsTargets.sound(level, Vec3.atCenterOf(base), SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0F, 0.8F);
    }

    /** Sneaking while looking at an armed crystal of tier 1 or more detonates it
     *  for mana. Returns whether it took the recast. */
    private static boolean recast(ServerPlayer p) {
        if (!p.isShiftKeyDown()) return false;
        List<Crystal> mine = CRYSTALS.get(p.getUUID());
        if (mine == null || mine.isEmpty()) return false;
        long now = p.serverLevel().getGameTime();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Crystal best = null;
        double bestAngle = Math.toRadians(8.0);
        for (Crystal c : mine) {
            if (c.tier < 1 || !c.armed(now) || c.level != p.serverLevel()) continue;
            Vec3 to = c.at().subtract(eye);
            double d = to.length();
            // A crystal at the eye itself is skipped; normalising a near-zero vector would divide
            // by almost nothing.
            if (d > COMMAND_RANGE || d < 1e-3) continue;
            // The clamp keeps rounding from pushing the dot product outside acos's range. Only
            // crystals within 8 degrees of the look direction count, and the closest angle wins.
            double angle = Math.acos(Math.clamp(to.scale(1 / d).dot(look), -1, 1));
            if (angle < bestAngle) {
                bestAngle = angle;
                best = c;
            }
        }
        if (best == null) return false;
        // Mana is spent only after a crystal is found, so a sneak that hits nothing costs nothing.
        if (!ManaPool.spend(p, COMMAND_COST)) {
            throw Refusal.of("arcana.crystal_covenant.unpaid", ArcanaText.num((long) COMMAND_COST));
        }
        MagicServer.INSTANCE.sync(p, false);
        detonate(best, p, null, now, true);
        return true;
    }

    // ---- the body ----------------------------------------------------------------

    private static void grow(Crystal c) {
        ArmorStand stand = new ArmorStand(EntityType.ARMOR_STAND, c.level);
        Vec3 at = c.at().subtract(0, 0.75, 0);
        stand.moveTo(at.x, at.y, at.z, 0, 0);
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setSilent(true);
        stand.setNoBasePlate(true);
        stand.addTag(TAG);
        stand.setCustomNameVisible(false);
        c.stand = stand.getUUID();
        // The stand is registered before it is added, because join cancels any tagged stand
        // missing from BY_STAND. Registering afterwards would make grow refuse its own body. A
        // failed add rolls the entry back.
        BY_STAND.put(c.stand, c);
        if (!c.level.addFreshEntity(stand)) {
            BY_STAND.remove(c.stand);
            c.stand = null;
        }
    }

    private static void dropBody(Crystal c) {
        if (c.stand == null) return;
        BY_STAND.remove(c.stand);
        if (c.level.getEntity(c.stand) instanceof ArmorStand stand) stand.discard();
        c.stand = null;
    }

    /** Crystal stands never take damage; a hit on an armed one may set it off. */
    @SubscribeEvent
    public static void invulnerable(EntityInvulnerabilityCheckEvent event) {
        if (!(event.getEntity() instanceof ArmorStand stand) || !stand.getTags().contains(TAG)) return;
        event.setInvulnerable(true);
        // Invulnerability is granted on both sides. Only the server tracks crystals or detonates
        // them.
        if (stand.level().isClientSide) return;
        Crystal c = BY_STAND.get(stand.getUUID());
        if (c == null) return;
        Guard.run(FEATURE, () -> struck(c, event.getSource()));
    }

    /** Crystal stands can't be interacted with. */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getTarget() instanceof ArmorStand stand && stand.getTags().contains(TAG)) {
            event.setCanceled(true);
        }
    }

    /** Bodies arrive from {@link #grow} and nowhere else: any other tagged stand
     *  is refused. */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ArmorStand stand)
                || !stand.getTags().contains(TAG)) return;
        if (!BY_STAND.containsKey(stand.getUUID())) event.setCanceled(true);
    }

    private static void struck(Crystal c, DamageSource source) {
        long now = c.level.getGameTime();
        if (!c.armed(now)) return;
        Entity who = source.getEntity();
        ServerPlayer owner = c.level.getServer().getPlayerList().getPlayer(c.owner);
        if (who instanceof Player player) {
            // With the owner offline, any player who strikes it sets it off as an enemy.
            if (owner != null && (player == owner || ArtsTargets.ally(owner, player))) {
                // Set off by the owner's side: the owner's own blast.
                detonate(c, owner, null, now, true);
            } else if (owner == null || ArtsTargets.enemy(owner, player)) {
                detonate(c, owner, player, now, true);
            }
            // else: a striker neither ally nor enemy leaves the crystal standing.
        } else if (who instanceof Mob mob && c.stand != null && mob.getTarget() != null
                && c.stand.equals(mob.getTarget().getUUID())) {
            // Only a mob targeting this stand sets it off.
            if (owner != null && ArtsTargets.ally(owner, mob)) detonate(c, owner, null, now, true);
            else detonate(c, owner, mob, now, true);
        }
    }

    // ---- fate --------------------------------------------------------------------

    private static void detonate(Crystal c, @Nullable ServerPlayer owner,
                                 @Nullable Entity enemy, long now, boolean spread) {
        if (!c.armed(now)) return;
        Vec3 at = c.at();
        // With the body dropped, armed is false from here on. Any hit that arrives while the blast
        // below runs cannot set this crystal off a second time.
        dropBody(c);
        // Tier 0 is spent for good. Long.MAX_VALUE keeps step from regrowing it and makes control
        // report it as spent. Higher tiers regrow REGROW ticks later.
        c.ready = c.tier >= 1 ? now + REGROW : Long.MAX_VALUE;
        refresh(c);

        ServerLevel level = c.level;
        // The crater tier passed to the blast never goes above 1, whatever the crystal's tier.
        int craterTier = Math.min(1, c.tier);
        if (owner != null && enemy == null) {
            ArtsBlast.blast(owner, at, BLAST, BLAST_RADIUS, craterTier, SPELL);
        } else {
            // Set off by an enemy or without its owner: the owner's blast only
            // leaves the crater, and the blow is dealt here.
            if (owner != null) ArtsBlast.blast(owner, at, 0, BLAST_RADIUS, craterTier, SPELL);
            // The blow is credited to whoever set it off.
            DamageSource source = level.damageSources().explosion(enemy, enemy);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(BLAST_RADIUS + 1), living ->
                            living.isAlive() && !(living instanceof ArmorStand))) {
                // Centre-to-centre, falling off with distance.
                double d = e.getBoundingBox().getCenter().distanceTo(at);
                // The cutoff adds half the entity's width, so a wide mob whose centre is just
                // outside the radius is still caught.
                if (d > BLAST_RADIUS + e.getBbWidth() * 0.5) continue;
                // Falloff runs over radius + 1. For example, at d = 3: 1 - 3/6 = 0.5, giving 10
                // damage to others or 6 to the owner's side. At d = 5 it is about 0.17, never
                // quite zero.
                double fall = 1.0 - Math.clamp(d / (BLAST_RADIUS + 1.0), 0.0, 1.0);
                boolean mine = owner != null && (e == owner || ArtsTargets.ally(owner, e));
                // Players the owner neither claims nor fights are spared, unless
                // they set it off.
                if (!mine && e instanceof Player other && (owner != null && !ArtsTargets.enemy(owner, other)
                        && other != enemy)) continue;
                e.hurt(source, (float) ((mine ? BACKFIRE : BLAST) * fall));
            }
        }
        ArtsVisuals.make(level, STYLE).part(BURST).owner(c.owner).power(c.mastery, c.tier)
                .at(at).radius(BLAST_RADIUS).vector(new Vec3(enemy == null ? 0 : 1, 0, 0))
                .duration(END_FADE * 2).send();
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 2.0F, 0.8F);
        ArtsTargets.sound(level, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 2.0F, 0.6F);

        // Tier 2: the owner's own detonation also heals them.
        if (enemy == null && owner != null && c.tier >= 2) {
            healFrom(c, owner, CHAIN_HEAL);
        }
        // Tier 2: armed crystals linked to this one go off after it, one by one,
        // nearest links first.
        if (spread && c.tier >= 2) {
            List<Crystal> chain = new ArrayList<>();
            ArrayDeque<Crystal> queue = new ArrayDeque<>();
            queue.add(c);
            Set<Crystal> seen = new HashSet<>();
            seen.add(c);
            // Everything reachable through links in range.
            while (!queue.isEmpty()) {
                Crystal x = queue.poll();
                // Only the same owner's crystals can link. Distance is measured from the crystal
                // just reached, so the chain can run well beyond LINK from the first one.
                for (Crystal y : CRYSTALS.getOrDefault(c.owner, List.of())) {
                    if (seen.contains(y) || !y.armed(now) || y.level != c.level
                            || y.at().distanceTo(x.at()) > LINK) continue;
                    seen.add(y);
                    chain.add(y);
                    queue.add(y);
                }
            }
            for (int i = 0; i < chain.size(); i++) {
                // Link i goes off CHAIN_GAP * (i + 1) ticks after this one: +8, +16, +24 and so
                // on, in the breadth-first order gathered above. The owner is carried only when
                // the owner's side set it off; otherwise the enemy is carried.
                PENDING.add(new Pending(chain.get(i), now + (long) CHAIN_GAP * (i + 1),
                        enemy == null ? owner : null, enemy));
            }
        }
    }

    // ---- time --------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (CRYSTALS.isEmpty() && PENDING.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();
            // Both loops work on copies. detonate can add to PENDING and sink removes from PENDING
            // and from the owner lists while they are being walked.
            for (Pending p : List.copyOf(PENDING)) {
                if (p.crystal.level.getGameTime() < p.at) continue;
                PENDING.remove(p);
                ServerPlayer owner = server.getPlayerList().getPlayer(p.crystal.owner);
                // Scheduled links pass spread = false. The first detonation already gathered the
                // whole chain, so a link must not schedule more of its own.
                detonate(p.crystal, owner, p.enemy, p.crystal.level.getGameTime(), false);
            }
            for (var entry : List.copyOf(CRYSTALS.entrySet())) {
                step(server, entry.getKey(), entry.getValue());
            }
        });
    }

    private static void step(MinecraftServer server, UUID ownerId, List<Crystal> mine) {
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        for (Crystal c : List.copyOf(mine)) {
            long now = c.level.getGameTime();
            if (now >= c.until) {
                sink(c, "expired");
                continue;
            }
            // The column's top block tells whether it still stands.
            boolean standing = c.level.getBlockState(c.base.above(PILLAR - 1))
                    .is(Blocks.OBSIDIAN);
            // Give the column time to rise before calling it broken.
            if (now > c.born + RISE_BASE + 5 && !standing) {
                sink(c, "broken");
                continue;
            }
            // A body grows only once the crystal is ready, not spent for good, and the column is
            // still standing.
            if (c.stand == null && now >= c.ready && c.ready != Long.MAX_VALUE && standing) {
                grow(c);
                refresh(c);
                ArtsTargets.sound(c.level, c.at(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5F, 1.2F);
            }
            // armed already ensures c.stand is set, so the entity lookup has an id to use.
            if (c.armed(now) && now % 20 == 0 && c.level.getEntity(c.stand) instanceof ArmorStand stand) {
                // The lure: hostile mobs nearby, not bosses nor the owner's allies,
                // are set on the stand.
                for (Mob mob : c.level.getEntitiesOfClass(Mob.class,
                        new AABB(c.at(), c.at()).inflate(LURE),
                        e -> e instanceof Enemy && e.isAlive())) {
                    if (!ArtsTargets.boss(mob) && (owner == null || !ArtsTargets.ally(owner, mob))) {
                        LivingEntity target = mob.getTarget();
                        // A mob already set on any crystal is left alone, so overlapping lures
                        // don't pull it back and forth between stands.
                        if (target != null && target.getTags().contains(TAG)) continue;
                        mob.setTarget(stand);
                    }
                }
            }
        }

        if (owner != null && owner.isAlive()) heal(owner, mine);
        links(ownerId, mine);
        // An owner with no crystals left is dropped from the map, so the tick can return early
        // once nothing remains.
        if (mine.isEmpty()) CRYSTALS.remove(ownerId);
    }

    private static void heal(ServerPlayer p, List<Crystal> mine) {
        long now = p.serverLevel().getGameTime();
        // Heals fire only on whole-second ticks. The amount is therefore per second, from a single
        // crystal at most.
        if (now % 20 != 0) return;
        // Once a second, from the nearest armed crystal in sight.
        Crystal best = null;
        double bestD = HEAL_RANGE;
        for (Crystal c : mine) {
            if (!c.armed(now) || c.level != p.serverLevel()) continue;
            double d = c.at().distanceTo(p.getEyePosition());
            if (d < bestD && sight(c, p)) {
                bestD = d;
                best = c;
            }
        }
        if (best == null) return;
        healFrom(best, p, best.heal);
    }

    private static void healFrom(Crystal c, ServerPlayer p, float amount) {
        if (c.at().distanceTo(p.getEyePosition()) > HEAL_RANGE || !sight(c, p)) return;
        if (p.getHealth() < p.getMaxHealth()) ArtsTargets.heal(p, amount);
        ArtsVisuals.make(c.level, STYLE).part(TETHER)
                .owner(p).target(p).power(c.mastery, c.tier).at(c.at()).duration(24).send();
    }

    private static boolean sight(Crystal c, ServerPlayer p) {
        // A block right next to the player's eyes doesn't count as cover.
        BlockHitResult hit = c.level.clip(new ClipContext(c.at(), p.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A miss means clear sight. A hit on a block within 1.5 of the eyes still counts as seen.
        return hit.getType() == HitResult.Type.MISS
                || hit.getBlockPos().closerToCenterThan(p.getEyePosition(), 1.5);
    }

    private static void links(UUID ownerId, List<Crystal> mine) {
        // Every half second, a line per pair of armed tier-2 crystals in range,
        // at most 31 pairs.
        if (mine.isEmpty()) {
            UUID gone = LINK_LOOKS.remove(ownerId);
            if (gone != null) ArtsVisuals.finish(gone, END_FADE / 2);
            return;
        }
        if (mine.get(0).level.getGameTime() % 10 != 0) return;
        ServerLevel level = mine.get(0).level;
        long now = level.getGameTime();
        List<Vec3> pairs = new ArrayList<>();
        for (int i = 0; i < mine.size(); i++) {
            for (int j = i + 1; j < mine.size(); j++) {
                Crystal a = mine.get(i), b = mine.get(j);
                if (a.tier < 2 || b.tier < 2 || !a.armed(now) || !b.armed(now)
                        || a.at().distanceTo(b.at()) > LINK || pairs.size() >= 62) continue;
                pairs.add(a.at());
                pairs.add(b.at());
            }
        }
        // One link visual per caster, updated in place.
        UUID look = LINK_LOOKS.get(ownerId);
        if (pairs.isEmpty()) {
            if (look != null) {
                ArtsVisuals.finish(look, END_FADE / 2);
                LINK_LOOKS.remove(ownerId);
            }
            return;
        }
        if (look != null && ArtsVisuals.alive(look)) {
            ArtsVisuals.Effect e = ArtsVisuals.current(look);
            if (e != null) ArtsVisuals.update(e.with(e.phase(), pairs.get(0), e.vector(),
                    e.born(), e.duration(), pairs), level);
        } else {
            look = UUID.randomUUID();
            LINK_LOOKS.put(ownerId, look);
            // The long duration keeps the visual up until it is finished above, once no pairs are
            // left.
            ArtsVisuals.make(level, STYLE).id(look).part(LINKS).owner(ownerId).power(0, 2)
                    .at(pairs.get(0)).radius(LINK).duration(72000).points(pairs).live();
        }
    }

    /** Removes a crystal: its body, its pending links, its visual and, from the
     *  top down, its column. */
    private static void sink(Crystal c, String why) {
        if (c.gone) return;
        c.gone = true;
        dropBody(c);
        List<Crystal> list = CRYSTALS.get(c.owner);
        if (list != null) list.remove(c);
        PENDING.removeIf(p -> p.crystal == c);
        ArtsVisuals.finish(c.effect, END_FADE);
        ServerPlayer owner = c.level.getServer().getPlayerList().getPlayer(c.owner);
        for (int i = PILLAR - 1; i >= 0; i--) {
            BlockPos pos = c.base.above(i);
            // The top block goes first, then each lower one 5 ticks later: 0, 5, 10, 15.
            int delay = (PILLAR - 1 - i) * 5;
            // Delayed removal runs through the owner's tasks, so it needs the owner online and in
            // the crystal's level. Otherwise the column is taken down at once.
            if (owner != null && owner.serverLevel() == c.level) {
                ArtsTasks.later(owner, SPELL, delay, (t, caster, age) -> {
                    restore(c.level, pos);
                    return false;
                });
            } else {
                restore(c.level, pos);
            }
        }
        ArtsTargets.sound(c.level, c.at(), SoundEvents.AMETHYST_BLOCK_BREAK, 1.2F, 0.6F);
    }

    private static void restore(ServerLevel level, BlockPos pos) {
        // Only a block that is still obsidian and still tracked by the terrain system is put back.
        // A column already broken or restored is left as it is.
        if (!level.getBlockState(pos).is(Blocks.OBSIDIAN) || !ArtsTerrain.tracked(level, pos)) return;
        ArtsTerrain.restore(level, pos);
        level.levelEvent(2001, pos, Block.getId(Blocks.OBSIDIAN.defaultBlockState()));
    }

    /** The crystal's state as points for the client: ticks from the visual's birth
     *  until ready (a large negative while spent), grown (1/0), tier. */
    private static List<Vec3> control(Crystal c) {
        long now = c.level.getGameTime();
        ArtsVisuals.Effect e = ArtsVisuals.current(c.effect);
        long born = e == null ? now : e.born();
        boolean arming = c.armed(now) || c.stand == null
                && c.ready > now && c.ready != Long.MAX_VALUE && c.ready - now <= END_FADE;
        return List.of(new Vec3(
                c.ready == Long.MAX_VALUE ? -100_000.0 : (double) (c.ready - born),
                c.stand != null ? 1 : 0, c.tier));
    }

    private static void refresh(Crystal c) {
        ArtsVisuals.Effect e = ArtsVisuals.current(c.effect);
        if (e == null) return;
        ArtsVisuals.update(e.with(e.phase(), c.at(), e.vector(), e.born(), e.duration(), control(c)), c.level);
    }

    // ---- lifecycle ---------------------------------------------------------------

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Take down every body and column before the world is saved.
        Guard.always(FEATURE, () -> {
            for (List<Crystal> list : List.copyOf(CRYSTALS.values())) {
                // Copies are used because dropBody changes BY_STAND, and the maps are cleared only
                // after every crystal has been handled.
                for (Crystal c : List.copyOf(list)) {
                    dropBody(c);
                    // On shutdown the column is restored at once, with no delayed tasks, so it is
                    // gone before the world saves.
                    for (int i = 0; i < PILLAR; i++) restore(c.level, c.base.above(i));
                }
            }
            CRYSTALS.clear();
            BY_STAND.clear();
            PENDING.clear();
            LINK_LOOKS.clear();
        });
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        List<Crystal> mine = CRYSTALS.getOrDefault(p.getUUID(), List.of());
        long now = p.serverLevel().getGameTime();
        out.put("crystals", mine.size());
        List<String> list = new ArrayList<>();
        for (Crystal c : mine) {
            list.add(c.base.toShortString()
                    + (c.armed(now) ? " armed" : c.ready == Long.MAX_VALUE ? " spent" : " growing"));
        }
        out.put("list", list);
        out.put("pending", PENDING.size());
        return out;
    }
}
