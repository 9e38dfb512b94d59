/*
 * Keeps at most one shield disc per player, held in front of their eyes while they hold the
 * butterfly spell, and uses it to stop projectiles and line attacks. A cast raises the shield. The
 * server tick re-poses it, charges mana every 20 ticks and ends it once the caster no longer
 * qualifies. Each projectile tick, or a call to travel from other attack code, tests the path
 * against shields in the same level. A hit is converted when the attacker's EP does not exceed the
 * owner's; otherwise the shield shatters. State changes go to nearby clients through
 * ButterflyVisuals, and LAST keeps the latest outcome for debug.
 */
package dev.arcana.magic.butterfly;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.pressure.PressureSpells;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class ButterflyAegis {
    /**
     * Key in a projectile's persistent data holding its owner's EP as of its last tick, so
     * sourceEp still has a value once the owner can no longer be resolved.
     */
    private static final String SHOT_EP = "arcana_butterfly_source_ep";
    /**
     * Keyed by owner UUID, so a player has at most one shield and raising a new one replaces the
     * old.
     */
    private static final Map<UUID, Shield> SHIELDS = new HashMap<>();
    /**
     * Latest status text per player; it outlives the shield and is only dropped on logout or
     * server stop.
     */
    private static final Map<UUID, String> LAST = new HashMap<>();

    /**
     * One raised shield, with its own id used as the visual's id, the level it was raised in, and
     * the game time of the cast that drives both the mana cadence and the visuals' born time.
     */
    private static final class Shield {
        final UUID id = UUID.randomUUID();
        final UUID owner;
        final ServerLevel level;
        final long born;
        Vec3 at;
        Vec3 normal;
        int converted;
        Shield(ServerPlayer p) {
            owner = p.getUUID();
            level = p.serverLevel();
            born = level.getGameTime();
            pose(p);
        }
        /**
         * Called on every tick and query so the disc follows the owner's look direction; normal is
         * kept unit length, which the Effect packet also requires.
         */
        void pose(ServerPlayer p) {
            normal = p.getLookAngle().normalize();
            at = ButterflyShape.center(p.getEyePosition(), normal);
        }
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e) {
        // Deferred with enqueueWork so the handler is registered off the parallel setup phase.
        e.enqueueWork(() -> AbilityManager.INSTANCE.events().register(
                ButterflyShape.SPELL, ButterflyAegis::raise));
    }

    private static void raise(AbilityInstance cast, AbilityDefinition.Action action, int cue) {
        ServerPlayer p = cast.caster;
        if (!MagicServer.INSTANCE.holding(p, ButterflyShape.SPELL)) return;
        // A re-cast first ends any existing shield (phase 1 for the old id) before the new one is
        // announced with phase 0.
        stop(p.getUUID(), false);
        Shield s = new Shield(p);
        SHIELDS.put(p.getUUID(), s);
        LAST.put(p.getUUID(), "raised");
        sync(s, 0, s.born);
        sound(s, SoundEvents.ENCHANTMENT_TABLE_USE, 0.6f, 1.4f);
    }

    /**
     * Only a cancelled cast of this spell ends the shield here; other end states leave it to the
     * per-tick validity checks.
     */
    public static void ended(AbilityInstance cast, AbilityState state) {
        if (ButterflyShape.SPELL.equals(cast.ability.definition().id()) && state == AbilityState.CANCELLED)
            stop(cast.caster.getUUID(), false);
    }

    /**
     * Every condition must hold for the shield to stay up: a live, connected, non-spectating
     * player who is not riding and is still in the shield's level, not under the listed control
     * effects or shape change, and still holding the spell.
     */
    private static boolean valid(ServerPlayer p, Shield s) {
        return p != null && p.isAlive() && !p.isRemoved() && !p.hasDisconnected()
                && !p.isSpectator() && !p.isPassenger() && p.level() == s.level
                && !TimeStop.frozen(p) && !PrisonCapture.restrained(p)
                && !Rebirth.ceremonial(p) && !WildShape.shaped(p)
                && MagicServer.INSTANCE.holding(p, ButterflyShape.SPELL);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Iterates a copy because stop removes entries from SHIELDS during the loop.
        for (Shield s : List.copyOf(SHIELDS.values())) {
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(s.owner);
            if (!valid(p, s) || Guard.off(ButterflyVisuals.FEATURE)) { stop(s.owner, false); continue; }
            s.pose(p);
            long elapsed = s.level.getGameTime() - s.born;
            // Charges at elapsed multiples of 20 (20, 40, 60 ...) measured from the cast. A failed
            // payment ends the shield; a success re-sends phase 0 with the original born time so
            // clients refresh position and keep their timing.
            if (elapsed % 20L == 0L) {
                if (!ManaPool.spendQuoted(p, ManaPool.cost(p, 2.0))) {
                    LAST.put(s.owner, "magicule depleted");
                    stop(s.owner, false);
                    continue;
                }
                sync(s, 0, s.born);
                MagicServer.INSTANCE.sync(p, false);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void projectile(EntityTickEvent.Pre event) {
        // Only live projectiles on the server are handled, and ArcanaTornado is excluded entirely.
        if (!(event.getEntity() instanceof Projectile shot) || !(shot.level() instanceof ServerLevel)
                || shot.isRemoved() || shot instanceof ArcanaTornado)
            return;
        Entity owner = DeflectingAura.combatOwner(shot);
        // The owner's EP is stored on every tick, even with no shields up, so the latest value is
        // on hand if the owner later disappears.
        if (owner instanceof LivingEntity living)
            shot.getPersistentData().putDouble(SHOT_EP, PressureSpells.ep(living));
        if (SHIELDS.isEmpty()) return;
        Guard.run(ButterflyVisuals.FEATURE, () -> intercept(shot));
        // Cancelling the tick keeps a projectile that intercept just discarded from moving or
        // hitting anything this tick.
        if (shot.isRemoved()) event.setCanceled(true);
    }

    /**
     * A resolvable living owner's current EP wins; otherwise the stored value, which reads 0 when
     * absent and is never negative.
     */
    public static double sourceEp(Projectile shot) {
        Entity owner = DeflectingAura.combatOwner(shot);
        return owner instanceof LivingEntity living ? PressureSpells.ep(living)
                : Math.max(0.0, shot.getPersistentData().getDouble(SHOT_EP));
    }

    /**
     * distance is the squared distance from the segment start, used only for ordering.
     */
    private record Contact(Shield shield, ServerPlayer player, Vec3 at, double distance) {}

    /**
     * Besides finding hits, this stops any shield whose owner no longer passes valid and re-poses
     * the rest, so every caller works on current positions.
     */
    private static List<Contact> contacts(ServerLevel level, Vec3 from, Vec3 to, double padding) {
        ArrayList<Contact> found = new ArrayList<>();
        for (Shield s : List.copyOf(SHIELDS.values())) {
            if (s.level != level) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(s.owner);
            if (!valid(p, s)) { stop(s.owner, false); continue; }
            s.pose(p);
            Vec3 at = ButterflyShape.contact(from, to, s.at, s.normal, ButterflyShape.RADIUS, padding);
            if (at != null) found.add(new Contact(s, p, at, from.distanceToSqr(at)));
        }
        // Nearest contact first, so the shield the attack reaches first gets the first chance to
        // stop it.
        found.sort(Comparator.comparingDouble(Contact::distance));
        return found;
    }

    /**
     * Ties go to the defender: an EP of 50 against an owner with 50 is converted, while 51
     * shatters the shield and the caller moves on.
     */
    private static boolean accepts(Contact hit, double ep) {
        if (ep <= PressureSpells.ep(hit.player)) return true;
        LAST.put(hit.shield.owner, "shattered by higher EP");
        stop(hit.shield.owner, true);
        return false;
    }

    private static void convert(Contact hit) {
        hit.shield.converted++;
        LAST.put(hit.shield.owner, "converted");
        // A fresh random id makes the conversion flash (phase 2) a separate visual from the
        // shield's own.
        ButterflyVisuals.send(hit.shield.level, UUID.randomUUID(), hit.shield.owner,
                hit.at, hit.shield.normal, hit.shield.level.getGameTime(), 2);
        sound(hit.shield, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f,
                0.9f + hit.player.getRandom().nextFloat() * 0.5f);
        SpellMastery.combat(hit.player, ButterflyShape.SPELL);
    }

    /**
     * Off the server this returns null and never touches any shield.
     */
    public static Vec3 travel(LivingEntity attacker, Vec3 from, Vec3 to, double padding) {
        if (attacker.level() instanceof ServerLevel level)
            return travel(level, attacker, PressureSpells.ep(attacker), from, to, padding);
        return null;
    }

    /**
     * Returns the point where a shield absorbed the attack, or null when it passes. Each converted
     * hit counts toward the owner's converted total and mastery.
     */
    public static Vec3 travel(ServerLevel level, Entity attacker, double sourceEp, Vec3 from, Vec3 to, double padding) {
        if (NewEyePowers.accurate(attacker)) return null;
        if (SHIELDS.isEmpty()) return null;
        for (Contact hit : contacts(level, from, to, padding)) {
            // A player's own shield never stops their attacks.
            if (attacker != null && hit.shield.owner.equals(attacker.getUUID())) continue;
            // If a block lies between the start and the nearest remaining contact, the whole
            // search ends with null and farther shields are not tried.
            if (level.clip(new ClipContext(from, hit.at, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, attacker == null
                    ? CollisionContext.empty()
                    : CollisionContext.of(attacker)))
                    .getType() != HitResult.Type.MISS) return null;
            // A shattered shield falls through to the next contact in the list.
            if (accepts(hit, sourceEp)) { convert(hit); return hit.at; }
        }
        return null;
    }

    private static void intercept(Projectile shot) {
        if (NewEyePowers.accurate(shot)) return;
        Vec3 from = shot.position();
        Vec3 motion = shot.getDeltaMovement();
        // Skips stationary projectiles and ones with non-finite motion.
        if (!Double.isFinite(motion.lengthSqr()) || motion.lengthSqr() < 1e-8) return;
        // The tested segment is one tick of travel, from the current position to where the motion
        // would take it.
        Vec3 to = from.add(motion);
        ServerLevel level = (ServerLevel) shot.level();
        // Half the larger box side, kept within 0.04 to 0.4: a 0.5-wide shot pads by 0.25, while a
        // 1.0-wide one is capped at 0.4.
        double padding = Math.clamp(Math.max(shot.getBbWidth(), shot.getBbHeight()) * 0.5, 0.04, 0.4);
        Entity owner = DeflectingAura.combatOwner(shot);
        for (Contact hit : contacts(level, from, to, padding)) {
            if (owner != null && hit.shield.owner.equals(owner.getUUID())) continue;
            BlockHitResult wall = level.clip(new ClipContext(from, hit.at,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shot));
            // A wall or an entity in front of the nearest contact ends the check, leaving the
            // projectile to fly on.
            if (wall.getType() != HitResult.Type.MISS) return;
            if (DeflectingAura.blockedByEntity(shot, from, hit.at)) return;
            if (!accepts(hit, sourceEp(shot))) continue;
            // The shot is moved onto the contact point before removal so its last position is at
            // the shield.
            shot.setPos(hit.at);
            shot.discard();
            convert(hit);
            return;
        }
    }

    public static void stop(UUID owner, boolean shatter) {
        Shield s = SHIELDS.remove(owner);
        if (s == null) return;
        // Sends phase 3 for a shatter and 1 for a normal end, with the current game time as born.
        // Calling it for a player with no shield does nothing.
        sync(s, shatter ? 3 : 1, s.level.getGameTime());
        if (shatter) sound(s, SoundEvents.GLASS_BREAK, 0.9f, 0.75f);
    }

    private static void sync(Shield s, int phase, long born) {
        ButterflyVisuals.send(s.level, s.id, s.owner, s.at, s.normal, born, phase);
    }

    private static void sound(Shield s, SoundEvent event,
                              float volume, float pitch) {
        s.level.playSound(null, s.at.x, s.at.y, s.at.z, event, SoundSource.PLAYERS, volume, pitch);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Also drops LAST, unlike stop, so no status survives a logout.
        stop(e.getEntity().getUUID(), false);
        LAST.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Clears state without sending packets, since no players remain to receive them.
        SHIELDS.clear();
        LAST.clear();
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        Shield s = SHIELDS.get(p.getUUID());
        // converted reads 0 and last reads empty text when there is no shield or status.
        return Map.of("active", s != null, "converted", s == null ? 0 : s.converted,
                "last", LAST.getOrDefault(p.getUUID(), ""));
    }

    private ButterflyAegis() {}
}
