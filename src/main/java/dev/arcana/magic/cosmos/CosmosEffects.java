package dev.arcana.magic.cosmos;

/**
 * Visual effect ids and their part tags for the Cosmos content, sent through
 * {@code ArtsVisuals}, with the number of ticks each is shown.
 */
public final class CosmosEffects {

    /**
     * Effect id for rifts; the three constants below are its part tags.
     */
    public static final int RIFT = 971;
    public static final int RIFT_SHOT = 0;
    public static final int RIFT_STRIKE = 1;
    public static final int RIFT_CLOSE = 2;
    /** The air tearing at a player's eyes. */
    public static final int AIR_TORN = 972;
    /**
     * Ticks the torn-air visual is shown.
     */
    public static final int AIR_TORN_SHOWN = 26;

    /** Void rifts opening around the serpent. */
    public static final int SERPENT_RIFT = 973;
    /** Part: the serpent arrives. */
    public static final int SERPENT_ARRIVES = 0;
    /** Part: the serpent leaves. */
    public static final int SERPENT_LEAVES = 1;
    /**
     * Ticks the serpent rift visual is shown.
     */
    public static final int SERPENT_RIFT_SHOWN = 50;

    /** Dust thrown up from the ground. */
    public static final int DUST = 974;
    public static final int DUST_BURST = 0;
    public static final int DUST_DIVE = 1;
    public static final int DUST_CRUMBLE = 2;
    /** Part: the wind-up before a crumble. */
    public static final int DUST_WARN = 3;
    public static final int DUST_SHOWN = 30;

    /** Rime and ice. */
    public static final int FROST = 978;
    /**
     * Part tags for FROST; FROST_SHOWN below is the display time in ticks.
     */
    public static final int FROST_SHOT = 0;
    public static final int FROST_STRIKE = 1;
    public static final int FROST_SHATTER = 2;
    public static final int FROST_SHOWN = 22;

    private CosmosEffects() {
    }

    /**
     * Shows the torn-air visual and plays two sounds at the player's eyes; bite gives the visual
     * its direction.
     */
    public static void airTorn(net.minecraft.server.level.ServerPlayer player,
            net.minecraft.world.phys.Vec3 bite) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.world.phys.Vec3 at = player.getEyePosition();
        // A fresh random seed per call keeps repeated effects from looking the same.
        dev.arcana.magic.arts.ArtsVisuals.make(level, AIR_TORN).target(player).at(at).vector(bite)
                .duration(AIR_TORN_SHOWN).seed(level.random.nextInt()).send();
        // glass shatter plus a freezing sting, both at the player's eyes
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.1F, 1.5F);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.PLAYER_HURT_FREEZE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /** A void rift around the serpent; part tells arrival from departure,
     *  radius is its breadth and the serpent's look angle its heading. */
    public static void serpentRift(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.Entity serpent, int part, double radius) {
        net.minecraft.world.phys.Vec3 at = serpent.position();
        dev.arcana.magic.arts.ArtsVisuals.make(level, SERPENT_RIFT).part(part).target(serpent).at(at)
                .vector(serpent.getLookAngle()).radius(radius).duration(SERPENT_RIFT_SHOWN)
                .seed(level.random.nextInt()).send();
    }

    /** Dust from the ground at {@code at}; the part picks the phase and how long it is shown. */
    public static void dust(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.phys.Vec3 at, int part, double radius,
            net.minecraft.world.phys.Vec3 heading) {
        // Each phase has its own display time in ticks. DUST_SHOWN (30) matches only the burst and
        // the default case; the warning lasts longest at 44.
        int lifetime = switch (part) {
            case DUST_BURST -> 30;
            case DUST_DIVE -> 24;
            case DUST_CRUMBLE -> 34;
            case DUST_WARN -> 44;
            default -> 30;
        };
        dev.arcana.magic.arts.ArtsVisuals.make(level, DUST).part(part).at(at).vector(heading)
                .radius(radius).duration(lifetime).seed(level.random.nextInt()).send();
    }
}
