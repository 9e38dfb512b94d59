/*
 * Lets an Anti-Mage pay held anti-magic to raise a dome where they stand, and keeps enemies inside
 * it from casting. check refuses the cast when the caster is not an Anti-Mage or holds too little;
 * release spends the cost, starts the dome visual, adds a Hush to the shared HUSHES list and
 * strikes once at once. Each server tick walks HUSHES, drops domes that have expired or whose
 * owner is offline or no longer an Anti-Mage, and strikes again every 5 game ticks. The cast gate,
 * registered at server start, scans the same list to refuse casts, and SHOWN limits how often the
 * crack feedback plays; both collections are emptied when the server stops.
 */
package dev.arcana.magic.antimagic;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsGates;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Silence: the Anti-Mage raises a dome of radius 5 at the spot they stand on, for 200 ticks, paid from the
 * held anti-magic. Enemies inside it cannot start new casts, and every 5 ticks their unmakeable passives and
 * soul concord session are ended. Each enemy also has their ability cancelled once per dome.
 */
@EventBusSubscriber(modid = "arcana")
public final class Silence {
    public static final String SPELL = "arcana:silence";
    public static final int STYLE = 1409;
    /**
     * Part index handed to the visual builder for the dome shape.
     */
    public static final int DOME = 1;
    /**
     * Dome lifetime in game ticks; release sets the deadline to cast time plus this.
     */
    public static final int LIFE = 200;
    public static final double RADIUS = 5;
    /**
     * Base cost before thrift scaling; check and release each recompute the scaled amount.
     */
    public static final double OPEN = 250;

    /**
     * Live domes, appended by release and pruned by tick; silencing and gate scan them in order
     * and use the first match.
     */
    private static final List<Hush> HUSHES = new ArrayList<>();
    /**
     * Game time of each player's last crack, keyed by UUID; entries are only removed when the
     * server stops.
     */
    private static final Map<UUID, Long> SHOWN = new HashMap<>();

    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, Silence::check, Silence::release);

    private Silence() {}

    private static void check(ServerPlayer caster, ArtsCast cast) {
        if (!AntiMagic.antiMage(caster)) throw Refusal.of("arcana.anti_magic.refusal.only_anti_mage");
        // Thrift scales the cost, e.g. a thrift of 0.8 makes it 250 * 0.8 = 200.
        double open = OPEN * AntiMagicForms.thrift(caster);
        // The 1e-6 slack lets a held amount that matches the cost only up to rounding error pass;
        // the message rounds held and rounds the cost up.
        if (AntiMagic.held(caster) + 1.0e-6 < open) {
            throw Refusal.of("arcana.anti_magic.silence.thin_count",
                    ArcanaText.num(Math.round(AntiMagic.held(caster))), ArcanaText.num((int) Math.ceil(open)));
        }
    }

    private static void release(ServerPlayer caster, ArtsCast cast) {
        // Spending can still fail after check passed; then a short action-bar message shows and no
        // dome is made.
        if (!AntiMagic.spend(caster, OPEN * AntiMagicForms.thrift(caster))) {
            caster.displayClientMessage(ArcanaText.tr("arcana.anti_magic.silence.thin"), true);
            return;
        }
        ServerLevel level = caster.serverLevel();
        Vec3 centre = caster.position();
        long now = level.getGameTime();
        ArtsVisuals.Effect effect = ArtsVisuals.make(level, STYLE)
                .part(DOME).owner(caster).at(centre).radius(RADIUS)
                .power(cast.mastery, cast.tier)
                .born(now).duration(230).live();
        // look is the visual id that tick later ends; met starts empty for this dome.
        Hush hush = new Hush(effect.id(), level, centre, caster.getUUID(), now + LIFE, new HashSet<>());
        HUSHES.add(hush);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.WARDEN_SONIC_CHARGE,
                SoundSource.PLAYERS, 1.0F, 0.4F);
        // One low thud — press, not clang.
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.2F, 0.5F);
        // Strikes at once, so enemies already inside are hit on the cast tick and not only at the
        // next multiple of 5.
        hush(hush, caster);
    }

    /**
     * One dome's fixed data; met is its only mutable part and collects the players whose ability
     * this dome has already cancelled.
     */
    private static final class Hush {
        final UUID look;
        final ServerLevel level;
        final Vec3 centre;
        final UUID owner;
        final long until;
        final Set<UUID> met;
        Hush(UUID look, ServerLevel level, Vec3 centre, UUID owner, long until, Set<UUID> met) {
            this.look = look; this.level = level; this.centre = centre;
            this.owner = owner; this.until = until; this.met = met;
        }
    }

    /** The live dome holding over this player, if any — what keeps them quiet. */
    @Nullable
    private static Hush silencing(ServerPlayer player) {
        for (Hush hush : HUSHES) {
            // Levels are compared by identity, so domes in another dimension never apply.
            if (hush.level != player.serverLevel()) continue;
            if (player.getUUID().equals(hush.owner)) continue;
            Vec3 at = player.position();
            // The catch zone is a sphere of radius 5 cut off one block below the centre: with the
            // centre at y 64, a player at y 62.5 is skipped even within 5 blocks.
            if (at.y < hush.centre.y - 1 || at.distanceTo(hush.centre) > RADIUS) continue;
            // Enemy status is judged against the owner as looked up now; if the owner is offline
            // the dome is skipped until tick removes it.
            ServerPlayer owner = hush.level.getServer().getPlayerList().getPlayer(hush.owner);
            if (owner != null && SaintTargets.enemy(owner, player)) return hush;
        }
        return null;
    }

    /** Whether this player's magic is silenced right now. */
    public static boolean silenced(ServerPlayer player) { return silencing(player) != null; }

    /** The cast gate: a new cast from a player inside an enemy's dome is refused. */
    private static void gate(ServerPlayer caster, String spell) {
        // Cheap exit when no dome is live; spells already running as passive, toggle or arrow
        // enchantment always pass.
        if (HUSHES.isEmpty() || running(caster, spell)) return;
        Hush hush = silencing(caster);
        if (hush == null) return;
        // Feedback is given before the refusal aborts the cast.
        crack(caster);
        throw Refusal.of("arcana.anti_magic.silence.no_voice");
    }

    /** Whether the spell is already running as a passive, toggle or arrow enchantment; the gate lets those through. */
    private static boolean running(ServerPlayer player, String spell) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        return profile.passives.contains(spell) || profile.toggles.contains(spell) || profile.arrowEnchantments.contains(spell);
    }

    /** The small sign a silenced cast gives — a crack a bystander would miss. At most once per second. */
    private static void crack(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        Long last = SHOWN.get(player.getUUID());
        // 20 ticks is one second: with the last crack at 100, a cast at 115 shows nothing and one
        // at 120 shows again.
        if (last != null && now - last < 20) return;
        SHOWN.put(player.getUUID(), now);
        // Placed at 0.6 of the player's bounding height with a random seed per crack.
        ArtsVisuals.make(player.serverLevel(), 1401)
                .part(1).owner(player)
                .at(player.position().add(0, player.getBbHeight() * 0.6, 0))
                .radius(0.8).duration(16).seed(player.getRandom().nextInt()).send();
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.5F, 0.7F);
    }

    /**
     * Strikes every enemy inside the dome: their soul concord session is split and their unmakeable passives
     * are ended. Each enemy's ability is cancelled once per dome.
     */
    private static void hush(Hush hush, ServerPlayer caster) {
        for (ServerPlayer other : hush.level.players()) {
            if (other.getUUID().equals(hush.owner)) continue;
            // Same cut-off sphere as silencing, measured from the dome centre.
            if (other.position().y < hush.centre.y - 1) continue;
            if (other.position().distanceTo(hush.centre) > RADIUS) continue;
            // Enemy status here is against the caster passed in, which tick looks up each time.
            if (!SaintTargets.enemy(caster, other)) continue;
            boolean struck = false;
            // Their own session first.
            if (SoulConcord.active(other) && AntiMagic.unmakeable("arcana:soul_concord")) {
                SoulConcord.split(SoulConcord.session(other), false,
                        ArcanaText.tr("arcana.anti_magic.silence.fused_torn"));
                struck = true;
            }
            MagicProfile profile = MagicServer.INSTANCE.profile(other);
            // Loops over a copy, so ending a passive cannot affect which entries the loop sees.
            for (String gift : List.copyOf(profile.passives)) {
                if (!AntiMagic.unmakeable(gift)) continue;
                MagicServer.INSTANCE.endPassiveWith(other, gift, false,
                        ArcanaText.tr("arcana.anti_magic.silence.unmade_your", AntiMagic.name(gift)));
                struck = true;
            }
            // Only on the first meeting with this dome.
            if (hush.met.add(other.getUUID())) {
                AbilityManager.INSTANCE.cancel(other,
                        ArcanaText.tr("arcana.anti_magic.silence.broken"));
            }
            // Only a real loss of concord or passives plays the crack; a cancelled ability alone
            // does not.
            if (struck) crack(other);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (HUSHES.isEmpty()) return;
        // An explicit iterator allows removal while walking the list.
        Iterator<Hush> hushes = HUSHES.iterator();
        while (hushes.hasNext()) {
            Hush hush = hushes.next();
            ServerPlayer caster = hush.level.getServer().getPlayerList().getPlayer(hush.owner);
            long now = hush.level.getGameTime();
            // A dome ends at its deadline, or at once if its owner left or lost the Anti-Mage
            // bond; its visual is ended with it.
            if (now >= hush.until || caster == null || !AntiMagic.antiMage(caster)) {
                hushes.remove();
                ArtsVisuals.finish(hush.look, 24);
                continue;
            }
            // Strikes land on game times divisible by 5, so the first periodic strike comes 1 to 5
            // ticks after release; Guard.run wraps each strike with a label and the caster.
            if (now % 5 == 0) Guard.run("Anti-Magic", caster, () -> hush(hush, caster));
        }
    }

    @SubscribeEvent
    public static void starting(ServerStartingEvent event) {
        // Hooks the gate into the shared cast checks for each server run.
        ArtsGates.register(Silence::gate);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state outlives a server, so domes and crack times are dropped to keep them out of
        // the next world loaded in the same process.
        HUSHES.clear();
        SHOWN.clear();
    }
}
