package dev.arcana.magic.antimagic;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.clash.ClashLedger;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Black Sun — the anti-mage's channelled sphere. Held anti-magic is poured into a sun above the caster,
 * which grows while the channel lasts and eats spells that drift close; on release it flies toward the
 * aimed point, dragging enemies in, and bursts where it ends. Anti-mage only.
 *
 * <p>The poured amount sets the radius; the radius sets the pull reach, the burst reach and the burst
 * damage, which falls off with distance from the centre.
 */
public final class BlackSun {

    public static final String SPELL = "arcana:black_sun";
    /** Visual style of the sun. */
    public static final int STYLE = 1407;
    /** Visual sub-effects: the held sphere, and the detonation. */
    public static final int SUN = 1, BLAST = 2;

    /** Minimum hold before letting go ends the channel. */
    static final int MIN_TICKS = 10;
    /** Maximum channel (6s) and flight (5s). */
    static final int CHARGE_TICKS = 120, FLIGHT_TICKS = 100;

    /** Cost to open a sun (× thrift), and the floor of the per-second growth cost. */
    static final double OPEN = 120, GROW = 20;
    /** Share of the caster's depth paid per second of growth. */
    static final double GROW_SHARE = 0.04;
    /** Launch speed (~11 blocks/s). */
    static final double SPEED = 0.55;
    /** Largest sphere radius before the form bonus. */
    static final double CAP = 7;

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0,
            BlackSun::check, BlackSun::release);

    private BlackSun() {
    }

    /** Poured anti-magic → sphere radius, capped; the third form enlarges it by a quarter. */
    public static double radius(double poured, int form) {
        // Worked example: 100 poured gives 0.6 + 0.9 × 1 = 1.5; the cap of 7 is reached near 6,320
        // poured. The third form then lifts the cap itself to 8.75. A negative amount is treated
        // as zero, so the smallest sun has radius 0.6.
        return Math.min(CAP, 0.6 + 0.9 * Math.sqrt(Math.max(0, poured) / 100)) * (form >= 3 ? 1.25 : 1);
    }

    /** Growth cost per second: a share of the caster's depth, floored, thrift-discounted. */
    static double grow(ServerPlayer p) {
        // GROW * 100 / 100 is simply GROW, so the per-second floor is 20 before thrift. A depth of
        // 1,000 gives 40, above the floor.
        return Math.max(GROW * 100 / 100, AntiMagic.depth(p) * GROW_SHARE) * AntiMagicForms.thrift(p);
    }

    /** Grip radius around the sun. */
    static double pull(double radius) {
        // A 1.5-radius sun grips out to 9 blocks, and a capped 7-radius sun out to 31.
        return radius * 4 + 3;
    }

    /** Burst damage for a sun of the given radius. */
    static float damage(double radius) {
        // Damage runs from 8 at the smallest radius (0.6) to 40 at radius 7, linear in between.
        // The 1.25 form bonus can push the radius past 7, but the clamp holds damage at 40.
        return (float) (8 + 32 * Math.clamp((radius - 0.6) / 6.4, 0, 1));
    }

    /** The held sun floats over the caster's head. */
    static Vec3 overhead(ServerPlayer p, double radius) {
        // The sun's centre sits a full radius above head height plus 0.6, so the sphere clears the
        // caster's head whatever its size.
        return p.position().add(0, p.getBbHeight() + 0.6 + radius, 0);
    }

    private static void check(ServerPlayer p, ArtsCast cast) {
        if (!AntiMagic.antiMage(p)) throw Refusal.of("arcana.anti_magic.refusal.only_anti_mage");
        double open = OPEN * AntiMagicForms.thrift(p);
        // The 1e-6 slack keeps rounding error in the stored amount from refusing a caster who
        // holds exactly the opening cost.
        if (AntiMagic.held(p) + 1e-6 < open)
            throw Refusal.of("arcana.anti_magic.black_sun.thin_count",
                    ArcanaText.num(Math.round(AntiMagic.held(p))), ArcanaText.num((int) Math.ceil(open)));
    }

    /** Pays the opening cost, grows the sun while held, then launches it. */
    private static void release(ServerPlayer p, ArtsCast cast) {
        // Cancelling first means a second cast replaces a running channel instead of running two
        // suns at once.
        ArtsTasks.cancel(p.getUUID(), SPELL);
        double open = OPEN * AntiMagicForms.thrift(p);
        if (!AntiMagic.spend(p, open)) {
            p.displayClientMessage(ArcanaText.tr("arcana.anti_magic.black_sun.thin"), true);
            return;
        }
        ServerLevel level = p.serverLevel();
        int form = AntiMagicForms.form(p); // sampled once for channel and flight
        UUID id = UUID.randomUUID();
        long born = level.getGameTime();
        // A one-element array, so the tick and end lambdas can both add to the poured total; the
        // opening cost counts toward the radius from the start.
        double[] poured = {open};

        Consumer<ServerPlayer> show = caster -> ArtsVisuals.update(
                ArtsVisuals.make(level, STYLE).id(id).part(SUN).owner(caster).target(caster)
                        .at(overhead(caster, radius(poured[0], form))).radius(radius(poured[0], form))
                        .power(cast.mastery, cast.tier).vector(Vec3.ZERO).born(born).duration(280).phase(0)
                        .build(), level);
        show.accept(p);
        // The hum: a low sonic charge and the beacon undertone.
        sound(level, p.position(), SoundEvents.WARDEN_SONIC_CHARGE, 1.2F, 0.45F);
        sound(level, p.position(), SoundEvents.BEACON_ACTIVATE, 1, 0.5F);

        // The channel ends on whichever comes first: CHARGE_TICKS elapsing, letting go after
        // MIN_TICKS, losing anti-mage status, or failing to pay for growth.
        ArtsTasks.start(p, SPELL, CHARGE_TICKS, (task, caster, age) -> {
            if (!AntiMagic.antiMage(caster)) return false;
            if (age >= MIN_TICKS && !MagicServer.INSTANCE.holding(caster, SPELL)) return false;
            // Growth is paid every 5 ticks at a quarter of the per-second cost, on ticks 4, 9, 14
            // and so on, so the first payment falls at the end of the first quarter-second.
            if (age % 5 == 4) {
                double sip = grow(caster) / 4;
                if (!AntiMagic.spend(caster, sip)) {
                    caster.displayClientMessage(ArcanaText.tr("arcana.anti_magic.black_sun.dry")
                            .withStyle(s -> s.withColor(14690362)), true);
                    return false; // channel over; the sun launches as it is
                }
                poured[0] += sip;
                show.accept(caster);
            }
            // The sun eats spells that drift close and grows by what it eats.
            double r = radius(poured[0], form);
            Vec3 at = overhead(caster, r);
            // The radius and position are recomputed each tick, so prey eaten this tick grows the
            // reach for the next one.
            for (AntiMagic.Prey prey : AntiMagic.prey(caster, at, pull(r), true)) {
                if (!eats(caster, poured[0], r, prey)) continue;
                double fed = AntiMagic.unmake(prey);
                AntiMagic.eat(caster, fed, prey.at());
                AntiMagic.counted(caster, 1);
                poured[0] += fed;
            }
            // The pitch rises with size, from 0.45 for a tiny sun to 0.65 once the radius reaches
            // CAP.
            if (age % 25 == 0) sound(caster.serverLevel(), at, SoundEvents.SCULK_CATALYST_BLOOM, 0.9F, 0.45F + (float) Math.min(1, r / CAP) * 0.2F);
            return true;
        }, (task, caster, reason) -> {
            // When the caster is gone or no longer an anti-mage, the sun fades where it hangs and
            // nothing is launched. Every other reason, including running dry or timing out, still
            // launches it.
            if (caster == null || reason == ArtsTasks.Reason.CASTER_GONE
                    || !AntiMagic.antiMage(caster)) {
                ArtsVisuals.finish(id, BLAST + 12); // no launch — the sun dies down where it hangs
                return;
            }
            last = "poured " + Math.round(poured[0]) + " (r " + Math.round(radius(poured[0], form) * 10) / 10.0 + ") after " + task.age() + " ticks (" + reason + ")";
            launch(caster, id, poured[0], form, cast.mastery, cast.tier);
        });
    }

    /** Description of the last sun's life, for debugging. */
    static String last = "";

    // ─────────────────────────────────────────────────────── flight & burst

    /** Fires the sun from overhead toward the aimed point, or along the look direction when there is none. */
    private static void launch(ServerPlayer p, UUID id, double poured, int form, int mastery, int tier) {
        ServerLevel level = p.serverLevel();
        double r = radius(poured, form);
        // Burst reach is 2.5 × radius + 2, so a radius-7 sun bursts out to 19.5 blocks. eats() and
        // burst() repeat the same formula.
        double blast = r * 2.5 + 2;
        Vec3 start = overhead(p, r);
        Vec3 aim = ArtsTargets.aimedPoint(p, 64);
        // A missing aim point, or one within 1 block of the start, would give no usable direction,
        // so the look direction is used instead.
        Vec3 toward = aim == null || aim.distanceToSqr(start) < 1 ? p.getLookAngle()
                : aim.subtract(start).normalize();

        // The held sphere's visual gets a short fade, since the shot below draws the flying sun.
        ArtsVisuals.finish(id, 1); // the held sphere passes to the flight
        // Only the amount poured at launch is recorded. What the flying sun eats afterwards is
        // never added to this total or to its radius.
        ClashLedger.paid(p, SPELL, poured);
        sound(level, start, SoundEvents.WARDEN_SONIC_BOOM, 0.8F, 0.5F); // the throw

        ArtsShots.shot(p, SPELL, STYLE, SUN, start, toward.scale(SPEED))
                .radius(r * 0.9).life(FLIGHT_TICKS).pierce(1).power(mastery, tier).threat(damage(r))
                .put("blast", blast).fade(12)
                .targets(BlackSun::enemy)
                .onStep((owner, s) -> {
                    drag(owner, s.level, s.pos, r, s.age);
                    // The flying sun also eats the spells it crosses.
                    for (AntiMagic.Prey prey : AntiMagic.prey(owner, s.pos, r * 1.3, true)) {
                        if (!eats(owner, poured, r, prey)) continue;
                        AntiMagic.eat(owner, AntiMagic.unmake(prey), prey.at());
                        AntiMagic.counted(owner, 1);
                    }
                    if (s.age % 20 == 0) sound(s.level, s.pos, SoundEvents.WARDEN_HEARTBEAT, 1.4F, 0.5F);
                })
                .onEnd((owner, s, at, ending) -> {
                    // Only a shot that is absorbed, transmuted, or loses its owner ends without a
                    // burst. Every other ending, including running out of life, detonates.
                    if (owner == null || ending == ArtsShots.Ending.ABSORBED
                            || ending == ArtsShots.Ending.TRANSMUTED
                            || ending == ArtsShots.Ending.OWNER_GONE) {
                        last += ", ended " + ending;
                        return; // fizzled or eaten — no burst
                    }
                    // The burst uses the larger of the base damage and the shot's threat at its
                    // end.
                    burst(owner, at, r, Math.max(damage(r), s.threat), mastery, tier);
                })
                .launch();
    }

    /** Whether the sun outweighs the spell shot or projectile it touches. */
    private static boolean eats(ServerPlayer maker, double poured, double r, AntiMagic.Prey prey) {
        // A shot takes priority over a projectile. A prey with neither is never eaten.
        Object spell = prey.shot() != null ? prey.shot() : (Object) prey.projectile();
        return spell != null
                && SpellClash.outweighs(maker, SPELL, poured, r * 0.9, r * 2.5 + 2, spell);
    }

    /** Enemies only: never the caster, allies, non-hostile players, or creative and spectator players. */
    private static boolean enemy(ServerPlayer caster, LivingEntity e) {
        if (e == caster || SaintTargets.ally(caster, e)) return false;
        if (e instanceof Player && !SaintTargets.enemy(caster, e)) return false;
        // A hostile player is struck only in survival or adventure mode. Non-player entities pass
        // when they are neither the caster nor an ally.
        return !(e instanceof ServerPlayer sp) || !(sp.isCreative() || sp.isSpectator());
    }

    /** The sun's grip: enemies, items and projectiles in reach are pulled toward it, harder the closer
     * they are; those touching the sphere take damage. Sheltered entities are left alone. */
    private static void drag(ServerPlayer caster, ServerLevel level, Vec3 at, double r, int age) {
        double reach = pull(r);
        List<Entity> pulled = level.getEntities(caster, new AABB(at, at).inflate(reach), e ->
                e.isAlive() && !e.isSpectator()
                        && (e instanceof LivingEntity || e instanceof ItemEntity || e instanceof Projectile));
        for (Entity e : pulled) {
            Vec3 centre = e.getBoundingBox().getCenter();
            double d = centre.distanceTo(at);
            // The box query is a cube, so this distance check trims it to a sphere.
            if (d > reach) continue;
            if (e instanceof LivingEntity living && enemy(caster, living)) {
                // enemies are pulled
            } else if (!(e instanceof LivingEntity)) {
                // items and projectiles are pulled too
            } else continue; // allies stay out of the well
            if (ProtectionShields.shelters(e, at, caster)) continue;
            // Pull ranges from 0.4 at the centre to 0.08 at the edge of reach. Items and
            // projectiles are pulled 1.6 times harder.
            double pull = (0.08 + 0.32 * (1 - d / reach)) * (e instanceof LivingEntity ? 1 : 1.6);
            Vec3 v = e.getDeltaMovement().scale(0.8).add(at.subtract(centre).normalize().scale(pull));
            // Speed is capped at 2 blocks per tick so the compounding pull cannot fling entities.
            if (v.lengthSqr() > 4) v = v.normalize().scale(2);
            e.setDeltaMovement(v);
            // Fall distance is reset so being lifted by the well never causes fall damage
            // afterwards.
            e.fallDistance = 0;
            e.hasImpulse = true;
            e.hurtMarked = true;
            // Players move on their own client, so the new velocity is sent directly every other
            // tick. hurtMarked is cleared here so the same motion is not sent a second time.
            if (e instanceof ServerPlayer sp && age % 2 == 0) {
                sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
                sp.hurtMarked = false;
            }
            // Entities touching the sphere take 3 damage every 10 ticks.
            if (d <= r + 0.6 && e instanceof LivingEntity living && age % 10 == 0)
                living.hurt(level.damageSources().indirectMagic(caster, caster), 3.0F);
        }
    }

    /** The detonation: entity by entity with distance falloff and knockback; blocks are untouched. */
    private static void burst(ServerPlayer caster, Vec3 at, double r, float damage, int mastery, int tier) {
        ServerLevel level = caster.serverLevel();
        double blast = r * 2.5 + 2;
        // Tallied for the debug line in last.
        int near = 0, spared = 0, struck = 0;
        for (Entity e : level.getEntities(caster, new AABB(at, at).inflate(blast),
                e -> e instanceof LivingEntity l && l.isAlive())) {
            LivingEntity living = (LivingEntity) e;
            near++;
            // Struck counts every entity that passes the filter, including those beyond blast that
            // are skipped just below.
            if (!enemy(caster, living) || ProtectionShields.shelters(e, at, caster)) {
                spared++;
                continue;
            }
            struck++;
            double d = e.getBoundingBox().getCenter().distanceTo(at);
            if (d > blast) continue;
            // Share falls from 1 at the centre to 0.3 at the blast edge.
            double share = 1 - d / blast * 0.7; // the edge still takes 30%
            // Cleared so that grip damage taken just before the burst does not swallow the burst
            // hit.
            living.invulnerableTime = 0;
            living.hurt(level.damageSources().indirectMagic(caster, caster), (float) (damage * share));
            Vec3 away = e.position().subtract(at);
            // An entity sitting exactly at the centre is thrown straight up instead of normalising
            // a zero vector.
            away = away.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : away.normalize();
            e.push(away.x * 1.4 * share, 0.45 + 0.4 * share, away.z * 1.4 * share);
            e.hurtMarked = true;
        }
        last += ", burst r " + Math.round(r * 10) / 10.0 + " at " + Math.round(at.x) + "/"
                + Math.round(at.y * 10) / 10.0 + "/" + Math.round(at.z) + " near " + near + " spared " + spared + " struck " + struck;
        ArtsVisuals.make(level, STYLE).part(BLAST).owner(caster).at(at).radius(blast)
                .power(mastery, tier).duration(30).seed(level.random.nextInt()).send();
        sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 2.2F, 0.55F);
        sound(level, at, SoundEvents.WARDEN_SONIC_BOOM, 1.4F, 0.45F);
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Overload for the sound events held as Holders, such as the sonic boom and the sculk sounds.
     */
    private static void sound(ServerLevel level, Vec3 at, Holder<SoundEvent> sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
