/*
 * Keeps per-player state for a toggled art that links the caster's tamed wolves within a
 * mastery-scaled range, puts an armor modifier on each linked wolf and keeps one long-lived visual
 * that shows them. The PassiveHooks built in the static block drive it: enable and tick create the
 * Pack and call relink, second charges mana once a second, and disable tears the state down.
 * Static maps shared by all players (LINKED, WOLF_READY, LOST, HOLDS and others) are read by the
 * event handlers that cancel fall damage, block retargeting and snap held wolves back. Logout,
 * death, dimension change and server stop clear this state, and forget and disable both unlink
 * wolves, drop holds and fade the visual.
 */
package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "arcana")
// Arcana Arts: Packbond — a toggled art that links the caster's nearby tamed wolves: linked wolves gain armor, take no fall damage,
// and are shown around the caster; each linked wolf adds to the upkeep.
public final class Packbond {
    /**
     * SPELL is the key for mastery, tier, upgrades, task cancelling and the passives check in
     * active; STYLE picks the visual style for Art.toggle and ArtsVisuals.make.
     */
    public static final String SPELL = "arcana:packbond"; public static final int STYLE = 608; public static final String FEATURE = "Arcana Arts: Packbond";
    /**
     * PRESENCE is the part index given to the standing link visual built in presence.
     */
    public static final int PRESENCE = 0, BLINK = 1, BITE = 2, SWAP = 3, RING = 4, HOLD = 5;
    // Practice-scaled numbers: each pair is the value at mastery 0 and at mastery 10.
    public static final double LINK_RANGE = 32.0, LINK_RANGE_FULL = 48.0; public static final int PER_HIT = 2, PER_HIT_FULL = 4; public static final double ARMOR = 4.0, ARMOR_FULL = 6.0;
    public static final double BLINK_COOLDOWN = 4.0, BLINK_COOLDOWN_FULL = 2.5; public static final float BITE_DAMAGE = 4;
    /**
     * Each linked wolf costs the upgrade's upkeep once per upkeepSeconds, so more practice spreads
     * the same cost over more seconds.
     */
    public static final double UPKEEP_SECONDS = 5, UPKEEP_SECONDS_FULL = 8, BLINK_COST = 3, SWAP_RANGE = 48, SWAP_COST = 12, SWAP_COOLDOWN = 3; public static final int HOLD_TICKS = 20;
    public static final double RING_RADIUS = 4; public static final float RING_DAMAGE = 5;
    public static final int LOST_TICKS = 40, BLIND_TICKS = 20;
    public static final int CHAIN_SWAPS = 3; public static final double CHAIN_WINDOW = 4, CHAIN_RANGE = 16; public static final int RING_HITS = 2;
    /**
     * LINK_SCAN is the relink period in ticks and LINK_LIMIT caps how many wolves one pack can
     * hold.
     */
    static final int LINK_SCAN = 10, LINK_LIMIT = 48, BLINK_HIDE = 5, BITE_DELAY = 6; public static final int BITE_LEAD = 3; static final double BITE_REACH = 2.5; static final int SPOT_MISSES = 2, SWAP_GAP = 4, SWAP_PRACTICE = 3, BLINK_VISUAL = 34, BITE_VISUAL = 16, SWAP_VISUAL = 28, RING_VISUAL = 44, HOLD_VISUAL = 30, PRESENCE_TICKS = 72000, SNAP_TICKS = 10;
    /**
     * A fixed modifier id lets relink update the armor bonus in place and lets unlink remove
     * exactly this bonus.
     */
    static final ResourceLocation ARMOR_ID = ResourceLocation.fromNamespaceAndPath("arcana", "packbond_armor");

    /**
     * armor starts as NaN, and NaN never equals any number, so the first relink of a wolf always
     * applies the modifier; entityId is the network id sent in the visual's points.
     */
    static final class Link { final UUID wolf; int entityId; double armor = Double.NaN; Link(UUID wolf) { this.wolf = wolf; } }
    /**
     * Per-player state; links keeps the nearest-first order that relink builds.
     */
    static final class Pack {
        final UUID owner; ServerLevel level; boolean active;
        LinkedHashMap<UUID, Link> links = new LinkedHashMap<>();
        double paid;
        /**
         * presence is the id of the live visual, and shown, shownTier and shownAt record what it
         * last showed, so presence can skip unchanged updates; a shownTier of -1 never matches a
         * real tier.
         */
        @Nullable UUID presence; long presenceBorn; List<Vec3> shown = List.of(); int shownTier = -1; Vec3 shownAt = Vec3.ZERO;
        int chainSwaps; long chainStart; long lastSwap = -1_000_000L; final Map<UUID, Integer> ringed = new HashMap<>();
        @Nullable UUID holdWatch; long holdBorn;
        int blinks, bites, swaps, rings, ringHits, refused, released;
        Map<String, Object> last = Map.of();
        Pack(UUID owner, ServerLevel level) { this.owner = owner; this.level = level; }
    }
    static final Map<UUID, Pack> PACKS = new ConcurrentHashMap<>();
    /**
     * The reverse map lets the fall handler test any wolf without knowing its owner.
     */
    static final Map<UUID, UUID> LINKED = new ConcurrentHashMap<>();   // wolf -> owner
    static final Map<UUID, Long> WOLF_READY = new ConcurrentHashMap<>(); // wolf -> game time it is ready again
    static final Map<UUID, Long> SWAP_READY = new ConcurrentHashMap<>();
    /**
     * Fractional upkeep carried between seconds; it is removed on logout and server stop but not
     * on disable.
     */
    static final Map<UUID, Double> OWED = new ConcurrentHashMap<>();
    /**
     * The caster must move SHOWN_MOVE blocks (16 squared) from where the visual was last placed
     * before it is moved.
     */
    static final double SHOWN_MOVE = 4; static final Map<UUID, Long> LOST = new ConcurrentHashMap<>(); // mob -> game time
    /**
     * last is the wolf's last accepted position and until is the game time at which the hold ends.
     */
    static final class Hold { final UUID owner; Vec3 last; final long until; Hold(UUID owner, Vec3 at, long until) { this.owner = owner; this.last = at; this.until = until; } }
    static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();
    /**
     * Used twice: as the hold length in ticks and as a squared distance of 36, so a move of more
     * than 6 blocks counts as a jump.
     */
    static final int HOLD_PLACE = 36;
    public static final PassiveHooks HOOKS;
    public static final Art ART;

    static {
        ArtsRecast.register(SPELL, PackbondSwap::recast);
        HOOKS = new PassiveHooks() {
            @Override public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
                Pack q = PACKS.computeIfAbsent(p.getUUID(), id -> new Pack(id, p.serverLevel()));
                q.active = true;
                // Relinking at once armors the wolves and shows the visual on enable instead of
                // waiting for the next scan tick.
                relink(p, q);
                Vec3 at = p.position().add(0, 0.4, 0); ServerLevel level = p.serverLevel();
                ArtsTargets.sound(level, at, SoundEvents.WOLF_HOWL, 0.55F, 1.25F);
                ArtsTargets.sound(level, at, SoundEvents.SOUL_ESCAPE.value(), 1.1F, 0.6F);
                ArtsTargets.sound(level, at, SoundEvents.SCULK_CLICKING, 0.6F, 0.7F);
            }
            @Override public boolean tick(ServerPlayer p) {
                if (Guard.off(FEATURE)) return false;
                Pack q = PACKS.computeIfAbsent(p.getUUID(), id -> new Pack(id, p.serverLevel()));
                q.active = true;
                long now = p.serverLevel().getGameTime();
                // unlinkAll runs before q.level is replaced, so modifiers are removed from wolves
                // in the old level; dropping the presence leaves it null, which forces the relink
                // below.
                if (q.level != p.serverLevel()) { unlinkAll(q); q.level = p.serverLevel(); dropPresence(q, 1); }
                // Adding the player's entity id spreads scans over ticks: with id 7, relinks
                // happen at game times ending in 3, plus any tick without a visual.
                if ((now + p.getId()) % LINK_SCAN == 0 || q.presence == null) relink(p, q);
                PackbondSwap.settle(p, q, now);
                return true;
            }
            @Override public boolean second(ServerPlayer p, MagicCatalog.Spell spell) {
                // The base upkeep is charged first; if that fails nothing else is charged and
                // false is returned.
                if (!ManaPool.spend(p, SpellEvolution.upkeep(p, spell))) return false;
                Pack q = PACKS.get(p.getUUID()); if (q == null) return true;
                q.paid += SpellEvolution.upkeep(p, spell);
                if (q.links.isEmpty()) return true;
                // each linked wolf adds a fractional cost; only whole points are charged, the rest is carried over
                double owed = OWED.getOrDefault(p.getUUID(), 0.0) + q.links.size() / upkeepSeconds(practice(p)) * SpellEvolution.upgrade(p, SPELL).upkeep();
                double whole = Math.floor(owed);
                if (whole >= 1) {
                    // On a failed charge the whole debt stays owed for the next try.
                    if (!ManaPool.spend(p, whole)) { OWED.put(p.getUUID(), owed); return false; }
                    owed -= whole; q.paid += whole;
                }
                OWED.put(p.getUUID(), owed);
                return true;
            }
            @Override public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
                // The pack leaves PACKS before cleanup, so event handlers stop finding it while
                // the wolves are unlinked.
                Pack q = PACKS.remove(p.getUUID());
                ArtsTasks.cancel(p.getUUID(), SPELL);
                if (q == null) return;
                q.active = false;
                PackbondSwap.close(p.getUUID(), q, q.level.getGameTime());
                unlinkAll(q);
                HOLDS.values().removeIf(h -> h.owner.equals(p.getUUID()));
                // A quiet disable fades over 6 ticks, a loud one over 10, both at the player's
                // position.
                dropPresence(q, quiet ? 6 : 10, p.position());
                if (quiet) return;
                ServerLevel level = q.level; Vec3 at = p.position().add(0, 0.3, 0);
                ArtsTargets.sound(level, at, SoundEvents.WOLF_WHINE, 0.5F, 0.85F);
                ArtsTargets.sound(level, at, SoundEvents.SOUL_ESCAPE.value(), 0.8F, 1.35F);
            }
            @Override public Component releasedText(MagicCatalog.Spell spell, boolean recoil) { return ArcanaText.tr("arcana.packbond.released"); }
        };
        ART = Art.toggle(SPELL, STYLE, HOOKS);
    }

    /**
     * Records where the wolf stands and keeps the hold for HOLD_PLACE ticks; expired holds are
     * pruned only once the map passes 256 entries.
     */
    static void hold(Wolf w, UUID owner, long now) {
        HOLDS.put(w.getUUID(), new Hold(owner, w.position(), now + HOLD_PLACE));
        if (HOLDS.size() > 256) HOLDS.values().removeIf(h -> h.until < now); // growth guard: drop expired holds
    }
    /**
     * Ends a hold on expiry, death, sitting, riding, a leash or a change of owner; otherwise it
     * watches each tick for the wolf jumping away from its last position.
     */
    @SubscribeEvent public static void held(EntityTickEvent.Post e) {
        if (HOLDS.isEmpty() || !(e.getEntity() instanceof Wolf w) || !(w.level() instanceof ServerLevel level)) return;
        Hold h = HOLDS.get(w.getUUID()); if (h == null) return;
        Guard.run(FEATURE, () -> {
            if (level.getGameTime() > h.until || !w.isAlive() || w.isOrderedToSit() || w.isPassenger() || w.isLeashed() || !h.owner.equals(w.getOwnerUUID())) { HOLDS.remove(w.getUUID()); return; }
            Vec3 here = w.position(); LivingEntity owner = w.getOwner();
            // Example: a wolf recorded 10 blocks from its owner that appears 2 blocks from the
            // owner on the next tick has moved more than 6 blocks and is within 7 (49 squared), so
            // it is put back and its path stopped.
            if (here.distanceToSqr(h.last) > (double) HOLD_PLACE && owner != null && here.distanceToSqr(owner.position()) < 49) { w.moveTo(h.last.x, h.last.y, h.last.z, w.getYRot(), w.getXRot()); w.getNavigation().stop(); }
            else h.last = here; // only put back when it jumped far while near its owner
        });
    }
    private Packbond() {}
    /**
     * All three must hold: a pack exists, it is marked active, and the spell is among the
     * profile's passives.
     */
    public static boolean active(ServerPlayer p) { Pack q = PACKS.get(p.getUUID()); return q != null && q.active && MagicServer.INSTANCE.profile(p).passives.contains(SPELL); }
    static int practice(ServerPlayer p) { return Math.clamp(SpellMastery.level(p, SPELL), 0, 10); }
    /**
     * Linear in clamped mastery: mastery 5 gives a range of 32 + 16 * 5 / 10 = 40 blocks.
     */
    public static double linkRange(int m) { return LINK_RANGE + (LINK_RANGE_FULL - LINK_RANGE) * Math.clamp(m, 0, 10) / 10.0; }
    /**
     * Integer division rounds down: mastery 4 gives 2 + 2 * 4 / 10 = 2, and mastery 5 gives 3.
     */
    public static int perHit(int m) { return PER_HIT + (PER_HIT_FULL - PER_HIT) * Math.clamp(m, 0, 10) / 10; }
    public static double armor(int m) { return ARMOR + (ARMOR_FULL - ARMOR) * Math.clamp(m, 0, 10) / 10.0; }
    /**
     * Seconds turn into ticks: mastery 0 gives 80 ticks and mastery 10 gives 50.
     */
    public static int blinkCooldownTicks(int m) { return (int) Math.round(20.0 * (BLINK_COOLDOWN + (BLINK_COOLDOWN_FULL - BLINK_COOLDOWN) * Math.clamp(m, 0, 10) / 10.0)); }
    public static double upkeepSeconds(int m) { return UPKEEP_SECONDS + (UPKEEP_SECONDS_FULL - UPKEEP_SECONDS) * Math.clamp(m, 0, 10) / 10.0; }
    static int ticks(double seconds) { return (int) Math.round(seconds * 20.0); }

    /**
     * A wolf counts only while alive, not removed, tamed by this exact player and in the player's
     * level.
     */
    static boolean ours(ServerPlayer p, @Nullable Wolf w) { return w != null && w.isAlive() && !w.isRemoved() && w.isTame() && p.getUUID().equals(w.getOwnerUUID()) && w.level() == p.level(); }
    /**
     * Resolves the id in the pack's level and returns null for any entity that is not one of the
     * player's own wolves.
     */
    @Nullable static Wolf wolf(ServerPlayer p, Pack q, UUID id) { return q.level.getEntity(id) instanceof Wolf w && ours(p, w) ? w : null; }

    static void relink(ServerPlayer p, Pack q) {
        ServerLevel level = p.serverLevel(); q.level = level;
        // The range and armor are worked out once per relink from the current mastery.
        int m = practice(p); double range = linkRange(m), armor = armor(m);
        // nearest wolves first, capped at LINK_LIMIT
        ArrayList<Wolf> found = new ArrayList<>(level.getEntitiesOfClass(Wolf.class, p.getBoundingBox().inflate(range),
                w -> ours(p, w) && w.distanceToSqr(p) <= range * range));
        // The bounding box is a cube, so the filter's squared-distance check trims it to a sphere
        // before sorting.
        found.sort((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p)));
        if (found.size() > LINK_LIMIT) found.subList(LINK_LIMIT, found.size()).clear();
        LinkedHashMap<UUID, Link> next = new LinkedHashMap<>();
        for (Wolf w : found) {
            // Existing Link objects are reused so their cached armor value survives and the
            // modifier is not reapplied each scan.
            Link l = q.links.get(w.getUUID());
            if (l == null) l = new Link(w.getUUID());
            next.put(w.getUUID(), l); l.entityId = w.getId();
            if (l.armor != armor) { // only touch the modifier when the bonus changed
                AttributeInstance a = w.getAttribute(Attributes.ARMOR);
                if (a != null) a.addOrUpdateTransientModifier(new AttributeModifier(ARMOR_ID, armor, AttributeModifier.Operation.ADD_VALUE));
                l.armor = armor;
            }
            LINKED.put(w.getUUID(), p.getUUID());
        }
        // Wolves that dropped out of range or ownership lose their modifier and reverse link;
        // q.level was already set to the current level above.
        for (Link l : q.links.values()) if (!next.containsKey(l.wolf)) unlink(q.level, l.wolf);
        q.links = next;
        // Every relink refreshes the visual, which itself skips work when nothing changed.
        presence(p, q);
    }
    /**
     * The reverse link is always removed, but the modifier only goes when the wolf is loaded in
     * the given level.
     */
    static void unlink(@Nullable ServerLevel level, UUID wolf) {
        LINKED.remove(wolf); if (level == null) return;
        if (level.getEntity(wolf) instanceof Wolf w) { var a = w.getAttribute(Attributes.ARMOR); if (a != null) a.removeModifier(ARMOR_ID); }
    }
    static void unlinkAll(Pack q) { for (Link l : q.links.values()) unlink(q.level, l.wolf); q.links.clear(); }

    /**
     * The default lies far in the past so ready(wolf) > now is false, and dividing by 4 keeps
     * ready - now in debug from wrapping around.
     */
    static long ready(UUID wolf) { return WOLF_READY.getOrDefault(wolf, Long.MIN_VALUE / 4L); }
    /**
     * Past entries are pruned only after the map passes 512.
     */
    static void rested(UUID wolf, long until, long now) { WOLF_READY.put(wolf, until); if (WOLF_READY.size() > 512) WOLF_READY.values().removeIf(t -> t < now); }

    /**
     * Each point encodes one wolf as x = entity id, y = 1 while it rests (ready after now) and z =
     * 1 while it sits, with at most 64 points.
     */
    static void presence(ServerPlayer p, Pack q) {
        ServerLevel level = p.serverLevel(); long now = level.getGameTime(); int m = practice(p); int tier = SpellEvolution.tier(p, SPELL);
        ArrayList<Vec3> points = new ArrayList<>(Math.min(64, q.links.size()));
        for (Link l : q.links.values()) {
            if (points.size() >= 64) break;
            boolean sits = level.getEntity(l.wolf) instanceof Wolf w && (w.isOrderedToSit() || w.isInSittingPose());
            points.add(new Vec3(l.entityId, ready(l.wolf) > now ? 1 : 0, sits ? 1 : 0));
        }
        // reuse the live visual; update it only when it is about to expire or what it shows has changed
        if (q.presence != null && ArtsVisuals.alive(q.presence)) {
            // A renewal happens once the visual is older than PRESENCE_TICKS - 200 (71800 ticks),
            // and its birth is reset to 20 ticks ago.
            boolean renew = now - q.presenceBorn > PRESENCE_TICKS - 200;
            if (renew || !points.equals(q.shown) || tier != q.shownTier || p.position().distanceToSqr(q.shownAt) >= SHOWN_MOVE * SHOWN_MOVE) {
                // With no current effect to copy, it returns without touching the shown fields, so
                // the next relink tries again.
                ArtsVisuals.Effect e0 = ArtsVisuals.current(q.presence); if (e0 == null) return;
                long born = renew ? now - 20 : e0.born();
                if (renew) q.presenceBorn = born;
                ArtsVisuals.update(new ArtsVisuals.Effect(e0.dimension(), e0.id(), e0.owner(), e0.target(), e0.style(), e0.part(),
                        1, m, tier, p.position(), new Vec3(tier, 0, 0), linkRange(m), born, e0.duration(), e0.seed(), points), level);
                q.shown = points; q.shownTier = tier; q.shownAt = p.position();
            }
            return;
        }
        // With no live visual, a fresh one is made under a new random id.
        q.presence = UUID.randomUUID(); q.presenceBorn = now;
        ArtsVisuals.make(level, STYLE).id(q.presence).part(PRESENCE).owner(p).target(p).power(m, tier).at(p.position())
                .vector(new Vec3(tier, 0, 0)).radius(linkRange(m)).duration(PRESENCE_TICKS).points(points).live();
        q.shown = points; q.shownTier = tier; q.shownAt = p.position();
    }
    static void dropPresence(Pack q, int fade) { dropPresence(q, fade, null); }

    /**
     * Clearing the shown fields and the id makes the next presence call build a fresh visual.
     */
    static void dropPresence(Pack q, int fade, @Nullable Vec3 at) {
        if (q.presence != null) { if (at != null) ArtsVisuals.finish(q.presence, at, fade); else ArtsVisuals.finish(q.presence, fade); } q.presence = null; q.shown = List.of(); q.shownTier = -1;
    }

    @SubscribeEvent public static void struck(LivingDamageEvent.Post e) {
        // Only hits whose responsible entity is a player with an active pack are passed on,
        // carrying the damage left after reductions.
        if (PACKS.isEmpty()) return; LivingEntity victim = e.getEntity(); if (victim.level().isClientSide) return;
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)) return;
        Pack q = PACKS.get(p.getUUID()); if (q == null || !q.active) return;
        Guard.run(FEATURE, p, () -> PackbondBlink.struck(p, q, victim, e.getSource(), e.getNewDamage()));
    }
    // Linked wolves take no fall damage.
    @SubscribeEvent public static void fall(LivingFallEvent e) {
        if (LINKED.isEmpty() || !(e.getEntity() instanceof Wolf w) || w.level().isClientSide) return;
        Guard.run(FEATURE, () -> { if (LINKED.containsKey(w.getUUID())) e.setCanceled(true); });
    }
    // Mobs in LOST cannot pick a new target until their time runs out.
    @SubscribeEvent public static void retarget(LivingChangeTargetEvent e) {
        // Only changes to a non-null target are blocked, and expired entries are removed lazily
        // when the mob next retargets.
        if (LOST.isEmpty() || e.getNewAboutToBeSetTarget() == null || !(e.getEntity().level() instanceof ServerLevel level)) return;
        Guard.run(FEATURE, () -> {
            UUID id = e.getEntity().getUUID(); Long until = LOST.get(id); if (until == null) return;
            if (level.getGameTime() > until) { LOST.remove(id); return; }
            e.setNewAboutToBeSetTarget(null);
        });
    }
    static void lose(Mob mob, long now, int ticks) {
        // The target, the brain's attack memory and the current path are all cleared, so the mob
        // stops at once.
        mob.setTarget(null); mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET); mob.getNavigation().stop();
        // Merging with max keeps the later end: an entry until 150 stays at 150 when a new loss at
        // 100 for 20 ticks gives 120.
        LOST.merge(mob.getUUID(), now + ticks, Math::max);
        if (LOST.size() > 256) LOST.values().removeIf(t -> t < now);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { Guard.always(FEATURE + " (cleanup)", () -> {
        // Logout also drops the swap cooldown and the carried upkeep, which disable keeps.
        UUID id = e.getEntity().getUUID(); forget(id, e.getEntity().position()); SWAP_READY.remove(id); OWED.remove(id);
    }); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { Guard.always(FEATURE + " (cleanup)", () -> {
        UUID id = e.getEntity().getUUID(); Pack q = PACKS.get(id); if (q == null) return;
        PackbondSwap.close(id, q, q.level.getGameTime());
        // The pack survives the move; dropping the visual leaves presence null, so the next tick
        // relinks in the new level.
        unlinkAll(q); dropPresence(q, 6);
    }); }
    /**
     * LOWEST priority runs this after other handlers, and a death canceled before it is not
     * received because receiveCanceled is not set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void died(LivingDeathEvent e) {
        if (PACKS.isEmpty() || !(e.getEntity() instanceof ServerPlayer p)) return;
        Guard.always(FEATURE + " (cleanup)", () -> {
            if (!PACKS.containsKey(p.getUUID())) return;
            ArtsTasks.cancel(p.getUUID(), SPELL);
            forget(p.getUUID(), p.position());
        });
    }
    /**
     * Shared by logout and death: removes the pack, closes swaps, unlinks the wolves, drops this
     * owner's holds and fades the visual at the given position.
     */
    private static void forget(UUID id, @Nullable Vec3 at) {
        Pack q = PACKS.remove(id); if (q == null) return; q.active = false;
        PackbondSwap.close(id, q, q.level.getGameTime());
        unlinkAll(q);
        HOLDS.values().removeIf(h -> h.owner.equals(id));
        dropPresence(q, 6, at);
    }
    /**
     * Clearing every static map keeps state from one server from leaking into the next one started
     * in the same JVM.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { Guard.always(FEATURE + " (cleanup)", () -> { PACKS.clear(); LINKED.clear(); WOLF_READY.clear(); SWAP_READY.clear(); OWED.clear(); LOST.clear(); HOLDS.clear(); }); }

    /**
     * Builds an ordered snapshot of the numbers and counters; at most 12 wolves are listed,
     * unloaded ones show -1 for armor and distance, and distance is rounded to tenths and owed to
     * thousandths.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> o = new LinkedHashMap<>();
        int m = practice(p); long now = p.serverLevel().getGameTime();
        o.put("active", active(p)); o.put("mastery", m); o.put("tier", SpellEvolution.tier(p, SPELL));
        o.put("numbers", Map.of("range", linkRange(m), "perHit", perHit(m), "armor", armor(m), "blinkCooldownTicks", blinkCooldownTicks(m), "upkeepSeconds", upkeepSeconds(m)));
        Pack q = PACKS.get(p.getUUID());
        if (q != null) {
            ArrayList<Map<String, Object>> wolves = new ArrayList<>();
            for (Link l : q.links.values()) {
                if (wolves.size() >= 12) break;
                Wolf w = wolf(p, q, l.wolf); var a = w == null ? null : w.getAttribute(Attributes.ARMOR);
                wolves.add(Map.of("id", l.entityId, "armor", a == null ? -1 : a.getValue(), "readyIn", Math.max(0, ready(l.wolf) - now),
                        "sitting", w != null && (w.isOrderedToSit() || w.isInSittingPose()),
                        "distance", w == null ? -1.0 : Math.round(w.distanceTo(p) * 10) / 10.0));
            }
            o.put("linked", q.links.size()); o.put("wolves", wolves); o.put("paid", q.paid);
            o.put("blinks", q.blinks); o.put("bites", q.bites); o.put("swaps", q.swaps);
            o.put("rings", q.rings); o.put("ringHits", q.ringHits); o.put("refused", q.refused);
            o.put("chain", Map.of("swaps", q.chainSwaps, "age", q.chainSwaps > 0 ? now - q.chainStart : -1L));
            o.put("holdWatch", q.holdWatch != null);
            o.put("last", q.last);
        }
        o.put("owed", Math.round(OWED.getOrDefault(p.getUUID(), 0.0) * 1000) / 1000.0);
        // With no recorded swap the default of 0 makes this read 0 once game time is positive.
        o.put("swapReadyIn", Math.max(0, SWAP_READY.getOrDefault(p.getUUID(), 0L) - now));
        o.put("lostMobs", LOST.size()); o.put("packs", PACKS.size()); o.put("linkedTotal", LINKED.size());
        return o;
    }
    /**
     * Rounds each coordinate to two decimal places.
     */
    static List<Double> round(Vec3 v) { return List.of(Math.round(v.x * 100) / 100.0, Math.round(v.y * 100) / 100.0, Math.round(v.z * 100) / 100.0); }
}
