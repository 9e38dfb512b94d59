package dev.arcana.magic.arts.quick;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/** Sigil Shot: brand one creature so your next spell strike there bursts for a heavy second hit. */
@EventBusSubscriber(modid = "arcana")
public final class SigilShot {
    public static final String SPELL = "arcana:sigil_shot";
    public static final int STYLE = 809;
    static final String FEATURE = "Arcana Arts: Sigil Shot";
    public static final int GLYPH = 0, HIT = 1, SIGIL = 2, BURST = 3, FIZZLE = 4;

    public static final double REACH = 40.0;
    public static final double RANGE = 40.0;
    public static final double HALF_ANGLE = 60.0;

    /** Glyph speed and homing turn toward the point or mark. */
    static final double SPEED = 2.2;
    static final double TURN = 0.3;

    /** Glyph hit damage, scaled by cast power. */
    static final float DAMAGE_BASE = 4.0F;
    static final float DAMAGE_FULL = 6.0F;

    /** Sigil burns 5 s and carries 2 charges from tier 1. */
    public static final int SIGIL_TICKS = 100;
    /** A burst hits for this share of the landing strike. */
    static final float BURST_SHARE = 0.6F;
    static final float BURST_MIN = 6.0F;
    /** How recently a hit on a creature counts as the focus of a cast. */
    static final int RECENT_TICKS = 200;
    /** A tier 1 sigil carries two bursts; basic carries one. */
    public static final int CHARGES_MASTER = 2;
    /** Ticks between a sigil's charges. */
    static final int BURST_GAP = 10;
    /** At tier 2 a burst also strikes enemies within this radius of the mark. */
    public static final double SPLASH_RADIUS = 3.0;
    /** Tier 2 refunds a sliver of mana per burst spent. */
    static final double REFUND = 5.0;

    public static final int HIT_SHOWN = 12;
    public static final int BURST_SHOWN = 26;
    public static final int FIZZLE_SHOWN = 18;

    /** One mark's sigil. */
    private static final class Sigil {
        final UUID target, owner;
        final ServerLevel level;
        int charges;
        int mastery, tier;
        long until;
        long quietUntil = Long.MIN_VALUE;
        @Nullable UUID look;

        Sigil(UUID target, UUID owner, ServerLevel level) {
            this.target = target;
            this.owner = owner;
            this.level = level;
        }
    }

    /** A burst waiting for the next tick, with its damage and fallback position. */
    private record Burst(Sigil sigil, float damage, Vec3 at) {}

    /** Where a caster's last spell blow landed, and when. */
    private record Recent(UUID target, long tick) {}

    private static final java.util.List<Sigil> SIGILS = new ArrayList<>();
    private static final java.util.List<Burst> BURSTS = new ArrayList<>();
    private static final Map<UUID, Recent> LAST = new HashMap<>();

    /** Set while this spell deals its own damage so the damage listener ignores it. */
    private static boolean own;

    private SigilShot() {}

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, RANGE, SigilShot::release);

    static {
        // Every spell blow updates the focus memory and may trigger a sigil burst.
        ArtsStatus.listen(SigilShot::dealt);
    }

    private static void release(ServerPlayer caster, ArtsCast cast) {
        float damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);
        // Prefer creatures without a live sigil, then the last creature struck, then the nearest.
        long now = caster.serverLevel().getGameTime();
        // The focus counts only if the caster's last spell blow landed within RECENT_TICKS of now;
        // an older or absent entry leaves no focus.
        UUID focus = LAST.get(caster.getUUID()) instanceof Recent r && now - r.tick() <= RECENT_TICKS ? r.target() : null;
        // Lower score wins: a creature already carrying this caster's charged sigil gets 1e6 added
        // and a non-focus creature 1e4, so an unbranded focus beats any unbranded stranger, and
        // distance squared only breaks ties within a band.
        QuickAim.Aim chosen = QuickAim.choose(caster, RANGE, REACH, HALF_ANGLE, e ->
                (find(caster.getUUID(), e.getUUID()) != null ? 1e6 : 0)
                        + (e.getUUID().equals(focus) ? 0 : 1e4)
                        + e.distanceToSqr(caster));
        LivingEntity target = chosen.creature();
        Vec3 eye = caster.getEyePosition();
        Vec3 aim = chosen.point() != null ? chosen.point() : QuickAim.point(caster, RANGE);
        Vec3 dir = aim.subtract(eye);
        // When the aim point sits on the eye, normalize would divide by a near-zero length, so the
        // look direction stands in.
        dir = dir.lengthSqr() < 1.0E-6 ? caster.getLookAngle() : dir.normalize();
        // Home on the chosen creature or wall.
        ArtsShots.shot(caster, SPELL, STYLE, GLYPH, eye.add(dir.scale(0.7)).add(0, -0.15, 0), dir.scale(SPEED))
                .radius(0.22).life((int) Math.ceil(64.0 / SPEED) + 4)
                .homing(target, TURN).homingWall(chosen.wall(), TURN).threat(damage)
                .power(cast.mastery, cast.tier).fade(5)
                .onHit((owner, shot, struck, at) -> strike(owner, shot, struck, at, damage))
                .onEnd((owner, shot, at, ending) -> ended(shot, at, ending)).launch();
        ArtsTargets.sound(caster, eye, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7F, 1.6F);
    }

    /** The glyph hit a creature: damage it and, if it survives, brand it. */
    private static void strike(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity e, Vec3 at, float damage) {
        // Raised around the glyph's own hit so dealt ignores it; the finally clears it even if the
        // hit throws, otherwise every later spell blow would be ignored.
        own = true;
        boolean hurt;
        try {
            hurt = ArtsTargets.hit(owner, SPELL, e, at, damage, ArtsDamage.ARCANE);
        } finally {
            own = false;
        }
        if (!hurt) return; // a blocked blow brands nothing
        ServerLevel level = owner.serverLevel();
        ArtsVisuals.make(level, STYLE).part(HIT).owner(owner).target(e).power(shot.mastery, shot.tier)
                .at(at).vector(shot.vel).duration(HIT_SHOWN).seed(level.random.nextInt()).send();
        ArtsTargets.sound(level, at, SoundEvents.AMETHYST_BLOCK_HIT, 1.0F, 1.3F);
        // Only a living creature can carry a sigil.
        if (e.isAlive()) brand(owner, e, shot.mastery, shot.tier);
    }

    /** Terrain, shields and expiry fizzle the glyph; other endings pass silently. */
    private static void ended(ArtsShots.Shot shot, Vec3 at, ArtsShots.Ending ending) {
        boolean wall = ending == ArtsShots.Ending.TERRAIN || ending == ArtsShots.Ending.SHIELD;
        if (!wall && ending != ArtsShots.Ending.EXPIRED) return;
        ArtsVisuals.make(shot.level, STYLE).part(FIZZLE).owner(shot.owner).power(shot.mastery, shot.tier)
                .at(at).vector(shot.vel).duration(FIZZLE_SHOWN).seed(shot.level.random.nextInt()).send();
        if (wall) ArtsTargets.sound(shot.level, at, SoundEvents.AMETHYST_BLOCK_BREAK, 0.5F, 1.6F);
    }

    /** The caster's sigil on a creature, if it still has charges. */
    @Nullable
    private static Sigil find(UUID owner, UUID target) {
        for (Sigil s : SIGILS) {
            if (s.owner.equals(owner) && s.target.equals(target) && s.charges > 0) return s;
        }
        return null;
    }

    /** Stamp (or refresh) the caster's sigil on a creature. */
    private static void brand(ServerPlayer owner, LivingEntity e, int mastery, int tier) {
        ServerLevel level = owner.serverLevel();
        Sigil s = find(owner.getUUID(), e.getUUID());
        if (s == null) {
            s = new Sigil(e.getUUID(), owner.getUUID(), level);
            SIGILS.add(s);
        }
        // Re-marking restocks and resolves on the caster's latest tier; charges never stack past two.
        s.charges = tier >= 1 ? CHARGES_MASTER : 1;
        s.until = level.getGameTime() + SIGIL_TICKS;
        s.mastery = mastery;
        s.tier = tier;
        show(s, e, 4);
        ArtsTargets.sound(level, e.position(), SoundEvents.ENCHANTMENT_TABLE_USE, 0.8F, 1.5F);
    }

    /**
     * Draw the sigil's mark over the creature, replacing any previous mark.
     *
     * @param fade ticks for the old mark to fade out
     */
    private static void show(Sigil s, LivingEntity e, int fade) {
        if (s.look != null) ArtsVisuals.finish(s.look, fade);
        // At least one tick, so a mark drawn on the expiry tick still gets a positive duration; 20
        // ticks are added so the visual outlasts the sigil and is ended by finish rather than by
        // timing out.
        long left = Math.max(1, s.until - s.level.getGameTime());
        s.look = ArtsVisuals.make(s.level, STYLE).part(SIGIL).owner(s.owner).target(e)
                .power(s.mastery, s.tier).at(e.position())
                .vector(new Vec3(s.charges, e.getBbHeight(), 0))
                .radius(Math.max(0.3, e.getBbWidth() * 0.5))
                .duration((int) left + 20).seed(s.level.random.nextInt()).live().id();
    }

    /** Remember who struck what, queue a burst off any caster blow on a sigilled mark, and never re-burst the echo. */
    private static void dealt(LivingDamageEvent.Post event, LivingEntity target, LivingEntity attacker, boolean spell, float amount) {
        // Skips the spell's own glyph and burst damage, non-spell blows, and anything not struck
        // by a player on a server level.
        if (own || !spell || !(attacker instanceof ServerPlayer caster) || !(caster.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Every qualifying blow refreshes the focus, even on a creature with no sigil.
        LAST.put(caster.getUUID(), new Recent(target.getUUID(), now));
        Sigil s = find(caster.getUUID(), target.getUUID());
        // Past until the sigil takes no more bursts; tick removes it later.
        if (s == null || now > s.until) return;
        // One charge a beat: until the gap clears, the blow leaves the sigil intact.
        if (now < s.quietUntil) return;
        s.charges--;
        s.quietUntil = now + BURST_GAP;
        // The burst is queued rather than dealt here, so it never runs inside another damage
        // event. Example: a 5 damage blow gives max(6, 5 * 0.6) = 6; a 20 damage blow gives 12.
        BURSTS.add(new Burst(s, Math.max(BURST_MIN, amount * BURST_SHARE), target.getBoundingBox().getCenter()));
    }

    /** The burst lands: a magic hit on the mark, and at tier 2 on everyone nearby. */
    private static void burst(Burst burst) {
        Sigil s = burst.sigil();
        ServerLevel level = s.level;
        LivingEntity e = level.getEntity(s.target) instanceof LivingEntity l ? l : null;
        // If the mark has unloaded or vanished, the burst plays at the position saved when it was
        // queued, with feet taken 0.9 below that centre.
        Vec3 center = e != null ? e.getBoundingBox().getCenter() : burst.at();
        Vec3 feet = e != null ? e.position() : burst.at().subtract(0, 0.9, 0);
        // Tier 2 shows the wider splash.
        ArtsVisuals.Spec flash = ArtsVisuals.make(level, STYLE).part(BURST).owner(s.owner).power(s.mastery, s.tier).at(feet)
                .vector(new Vec3(s.charges, e != null ? e.getBbHeight() : 1.8, 0))
                .radius(s.tier >= 2 ? SPLASH_RADIUS : 1.4)
                .duration(BURST_SHOWN).seed(level.random.nextInt());
        if (e != null) flash.target(e);
        flash.send();
        ArtsTargets.sound(level, center, SoundEvents.EVOKER_CAST_SPELL, 1.0F, 1.5F);
        ArtsTargets.sound(level, center, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0F, 0.9F);
        // Redraw the mark only while charges remain on a living creature.
        if (s.charges > 0 && e != null && e.isAlive()) show(s, e, 3);

        ServerPlayer owner = ArtsProxies.player(level.getServer(), s.owner);
        // With the caster offline or in another level, only the visuals play; no damage and no
        // refund.
        if (owner == null || owner.level() != level) return;
        // Flag the burst's own damage so it cannot trigger another burst.
        own = true;
        try {
            if (e != null && e.isAlive()) {
                ArtsTargets.hit(owner, SPELL, e, center, burst.damage(), ArtsDamage.ARCANE);
            }
            if (s.tier >= 2) {
                for (LivingEntity near : ArtsTargets.enemies(owner, center, SPLASH_RADIUS, 16)) {
                    // The mark is skipped so it is not hit twice by one burst.
                    if (near != e) ArtsTargets.hit(owner, SPELL, near, center, burst.damage(), ArtsDamage.ARCANE);
                }
            }
        } finally {
            own = false;
        }
        // Tier 2 refunds some mana per burst.
        if (s.tier >= 2) {
            // The refund is paid even when the mark was gone and nothing was hit.
            ManaPool.restore(owner, REFUND);
            MagicServer.INSTANCE.sync(owner, false);
        }
    }

    /** Run due bursts, drop spent or expired sigils, and forget stale focus entries. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Skips the guarded work entirely when nothing is pending.
        if (SIGILS.isEmpty() && BURSTS.isEmpty() && LAST.isEmpty()) return;
        Guard.run(FEATURE, () -> {
        if (!BURSTS.isEmpty()) {
            // Bursts run from a copy and the list is cleared first, so anything queued while they
            // run waits for the next tick instead of changing the list mid-loop.
            List<Burst> due = List.copyOf(BURSTS);
            BURSTS.clear();
            for (Burst b : due) burst(b);
        }
        Iterator<Sigil> it = SIGILS.iterator();
        while (it.hasNext()) {
            Sigil s = it.next();
            long now = s.level.getGameTime();
            Entity found = s.level.getEntity(s.target);
            boolean gone = !(found instanceof LivingEntity l) || !l.isAlive();
            // A sigil is kept only while it has charges, its creature is loaded and alive, and it
            // has not expired.
            if (s.charges > 0 && !gone && now <= s.until) continue;
            // A spent sigil fades fast, an expired or orphaned one slowly.
            if (s.look != null) ArtsVisuals.finish(s.look, s.charges > 0 ? 12 : 2);
            it.remove();
        }
        // Forget focus entries older than the recent window.
        long now = event.getServer().overworld().getGameTime();
        LAST.values().removeIf(r -> now - r.tick() > RECENT_TICKS);
        });
    }

    /** Drop all state when the server stops. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SIGILS.clear();
        BURSTS.clear();
        LAST.clear();
        // Reset as well so a stop during a flagged hit cannot leave dealt ignoring blows in the
        // next run.
        own = false;
    }

    /** Live sigils, the focus and glyphs in flight for a caster. */
    public static Map<String, Object> debug(ServerPlayer p) {
        java.util.ArrayList<Map<String, Object>> sigils = new java.util.ArrayList<>();
        for (Sigil s : SIGILS) {
            if (!s.owner.equals(p.getUUID())) continue;
            sigils.add(Map.of("target", s.target.toString(), "charges", s.charges,
                    "left", Math.max(0, s.until - s.level.getGameTime()), "tier", s.tier));
        }
        Recent focus = LAST.get(p.getUUID());
        // No focus is reported as an empty string, since Map.of rejects null values.
        return Map.of("sigils", sigils, "focus", focus == null ? "" : focus.target().toString(),
                "glyphs", ArtsShots.of(p.getUUID(), SPELL).size());
    }
}
