package dev.arcana.magic.shield;

import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** A Spell layer on a Shield: when something strikes the dome, the wall
 *  casts the owner's chosen spell back at it, paid from the core's fuel. */
@EventBusSubscriber(modid = "arcana")
public final class ShieldSpellLayer {
    private ShieldSpellLayer() {
    }

    /** The spells a Spell layer can hold. */
    public static final List<String> SPELLS = List.of(
            "arcana:fireball", "arcana:water_shot",
            "arcana:air_slashes", "arcana:explosion_shot",
            "arcana:homing_light", "arcana:frost_dart",
            "arcana:slingstone", "arcana:thorn_burst",
            "arcana:fallout_spit", "arcana:rift_needle",
            "arcana:shade_fang", "arcana:echo_bolt",
            "arcana:sigil_shot",
            "arcana:gale_shot");

    /** Farthest distance from the muzzle to the target. */
    static final double REACH = 48.0;
    /** Chant factor handed to the wall's cast. */
    static final double CHANT = 0.35;
    /** Minimum ticks between shots of one dome, under the spell's own
     *  chant plus cooldown. */
    static final int MIN_GAP = 20;

    /**
     * Next tick at which each dome may fire, keyed by dimension and dome position so domes in
     * different dimensions do not share a cooldown.
     */
    private static final Map<String, Long> READY =
            new HashMap<>();

    /** A layer spell must be on the list, at most ADVANCED rank, and known
     *  by the owner. */
    public static boolean eligible(ServerPlayer owner, String spell) {
        if (!SPELLS.contains(spell)) {
            return false;
        }
        var catalog = MagicCatalog.INSTANCE
                .spell(spell);
        return catalog != null
                && catalog.rank().ordinal() <= MagicCatalog.Rank.ADVANCED.ordinal()
                && MagicServer.INSTANCE.profile(owner).spells
                .contains(spell);
    }

    static ShieldLayers.Active wall(ServerLevel level, ShieldRecords.Dome dome) {
        for (ShieldLayers.Active wall : ShieldLayers.active(level)) {
            if (wall.dome() == dome && wall.layer().kind() == LayerKind.SPELL) {
                return wall;
            }
        }
        return null;
    }

    /** Something struck this dome: answer with the wall's spell.
     *  True if the wall fired. */
    static boolean struck(ServerLevel level, ShieldRecords.Dome dome, Entity attacker) {
        if (dome == null || !(attacker instanceof LivingEntity target)
                || !target.isAlive() || target.level() != level) {
            return false;
        }
        ShieldLayers.Active wall = wall(level, dome);
        if (wall == null || wall.layer().option().isEmpty()) {
            return false;
        }
        // Allies of the barrier are never fired upon.
        UUID side = ProtectionShields.ownerOf(attacker);
        // Attackers with no owner, or whose owner is not allied to the barrier, can be fired upon.
        if (side != null && ProtectionShields.allied(level.getServer(), wall.barrier(), side)) {
            return false;
        }
        String key = level.dimension().location() + "@" + dome.pos;
        long now = level.getGameTime();
        if (READY.getOrDefault(key, Long.MIN_VALUE) > now) {
            return false;
        }
        // The owner must be online here, alive, and still able to cast the
        // spell for every shot.
        ServerPlayer owner = level.getServer().getPlayerList()
                .getPlayer(dome.owner);
        String spell = wall.layer().option();
        if (owner == null || owner.level() != level || !owner.isAlive()
                || owner.isSpectator() || !eligible(owner, spell)
                || !PastCasting.castable(spell)) {
            return false;
        }
        // The shot leaves the dome's surface on the side facing the target.
        Vec3 centre = new Vec3(wall.x(), wall.y(), wall.z());
        Vec3 aim = target.getBoundingBox().getCenter();
        Vec3 out = aim.subtract(centre);
        // If the target's centre sits on the dome's centre there is no direction to aim, so the
        // shot goes straight up instead.
        if (out.lengthSqr() < 1.0e-6) {
            out = new Vec3(0, 1, 0);
        }
        // The muzzle sits 0.6 blocks outside the dome's radius, so the shot starts outside the
        // wall.
        Vec3 muzzle = centre.add(out.normalize().scale(wall.radius() + 0.6));
        if (muzzle.distanceTo(aim) > REACH) {
            return false;
        }
        if (!(level.getBlockEntity(dome.block()) instanceof ShieldCoreBlockEntity core)) {
            return false;
        }
        int tier = SpellEvolution
                .tier(owner, spell);
        int xp = MagicServer.INSTANCE.profile(owner).mastery
                        .getOrDefault(spell, 0);
        double price = PastCasting
                .price(spell, tier);
        if (core.fuel() < price) {
            return false;            // dry until fed
        }
        // The base price is drawn up front. Any further quotes made during the cast are paid
        // through the callback, which refuses when the fuel is short.
        core.draw(price);
        // Invisible stand-in body at the muzzle to cast from.
        ArmorStand body = new ArmorStand(EntityType.ARMOR_STAND, level);
        body.setInvisible(true);
        body.setNoGravity(true);
        // Eye height is subtracted so the stand's eyes, where the cast starts from, sit at the
        // muzzle.
        body.setPos(muzzle.x, muzzle.y - body.getEyeHeight(), muzzle.z);
        PastCasting.Aim aimAs =
                PastCasting.aimFor(spell);
        try {
            PastCasting.Cast cast = PastCasting.begin(
                    owner, spell, xp, tier, body,
                    quoted -> core.fuel() >= quoted && core.draw(quoted) >= quoted,
                    target, PastCasting.point(target,
                    aimAs), aimAs, CHANT);
            // The cooldown is the spell's chant plus its cooldown, but never less than MIN_GAP
            // ticks.
            READY.put(key, now + Math.max(MIN_GAP, cast.chant()
                            + PastCasting
                            .cooldown(spell)));
        } catch (IllegalStateException | IllegalArgumentException refused) {
            // Only the up-front price is refunded; fuel drawn through the quote callback before
            // the failure stays spent.
            core.feed(price);          // refund
            READY.put(key, now + 40L); // no retry storm
            return false;
        }
        ProtectionShields.ripple(level, wall.barrier(), muzzle,
                1.3f, (byte) 4);
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.4f, 1.5f);
        // Prune expired entries so the map cannot grow forever.
        if (READY.size() > 2048) {
            READY.values().removeIf(until -> until < now);
        }
        return true;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        READY.clear();
    }
}
