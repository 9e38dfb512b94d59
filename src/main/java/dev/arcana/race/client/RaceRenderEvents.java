/*
 * Client-only hooks that change how players look, each tied to their race. The Pre and Post
 * player-render handlers work as a pair. Pre saves the model's leg and head visibility flags into
 * maps keyed by model, then hides those parts, and may push a lowered pose for a sinking player,
 * recording that in a map keyed by player. Post takes each entry back out, restoring the flags and
 * popping the pose. A fog handler widens the local player's underwater view for three water races,
 * and a per-tick handler spawns ambient particles around each nearby RaceAppearance, some through
 * a helper that honours the particle setting.
 */
package dev.arcana.race.client;

import dev.arcana.race.RaceCatalog;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Renders each player's race while they walk around:
 *
 * <ul>
 *   <li><b>Mermaid tail</b> — hide the legs for the frame.</li>
 *   <li><b>Cactus head</b> — hide the head and hat for the frame.</li>
 *   <li><b>Scroom sink</b> — lower the player model by the sink amount.</li>
 *   <li>Clear underwater sight for the waterfolk, and each race's particles.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RaceRenderEvents {

    /**
     * Label passed to Guard.run by both the render Pre handler and the tick handler.
     */
    private static final String FEATURE = "Races (client)";

    private RaceRenderEvents() {}

    /** Legs to restore after the model renders, keyed by model. */
    private static final Map<PlayerModel<?>, boolean[]> HIDDEN = new HashMap<>();

    /** The head to restore, keyed by model. */
    private static final Map<PlayerModel<?>, boolean[]> HEADS = new HashMap<>();

    /** Players currently pushed, so the Post pops only what Pre shoved. */
    private static final Map<AbstractClientPlayer, Boolean> SUNK = new HashMap<>();

    /**
     * Runs at LOWEST priority, after other listeners have had the chance to cancel the event, and
     * stores nothing for a canceled event. Because the snapshots are keyed by model and not by
     * player, each Pre must be followed by its Post before the same model is used again. A second
     * Pre would overwrite the saved flags with already-hidden ones.
     */
    @SuppressWarnings("unchecked")
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderPlayerEvent.Pre event) {
        if (event.isCanceled() || !(event.getEntity() instanceof AbstractClientPlayer player)) return;
        Guard.run(FEATURE, () -> {
        // The same model instance must come back in the Post event, because it is the key the
        // saved flags are looked up by.
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) event.getRenderer().getModel();
        // A tailed race hides its legs for this frame; the Post handler
        // restores them.
        if (RaceClient.mermaidTail(player)) {
            // The values are saved before they are cleared, so Post restores whatever they were,
            // not a forced true. The index order (left leg, right leg, left pants, right pants)
            // must match the restore in after.
            HIDDEN.put(model, new boolean[] {model.leftLeg.visible, model.rightLeg.visible,
                    model.leftPants.visible, model.rightPants.visible});
            model.leftLeg.visible = false;
            model.rightLeg.visible = false;
            model.leftPants.visible = false;
            model.rightPants.visible = false;
        }
        // Cactorian: the head IS the cactus. Hide the face's part and the hat
        // for this frame.
        if (CactorianClient.cactusHead(player)) {
            // Index 0 holds the head's skipDraw flag and index 1 holds the hat's visibility, read
            // back in the same order by after.
            HEADS.put(model, new boolean[] {model.head.skipDraw, model.hat.visible});
            model.head.skipDraw = true;
            model.hat.visible = false;
        }
        // Uses the partial tick, so the sink can change smoothly between ticks. A value of zero or
        // below skips the pose push altogether.
        float sink = RaceClient.scroomSink(player, event.getPartialTick());
        if (sink > 0.0F) {
            // The push is only made when sink is positive. SUNK records it so that Post pops
            // exactly once. Smoothstep worked through: sink 0.5 gives 0.5 × 0.5 × (3 − 1) = 0.5,
            // so the model drops 0.45 × 0.5 = 0.225 blocks. Sink 1 gives the full 0.45.
            event.getPoseStack().pushPose();
            // smoothstep, so the sink eases in and settles out
            event.getPoseStack().translate(0.0, -0.45 * sink * sink * (3.0F - 2.0F * sink), 0.0);
            SUNK.put(player, Boolean.TRUE);
        }
        });
    }

    /**
     * Runs at default priority without checking for cancellation. Every restore is driven by what
     * Pre stored, so a player Pre left alone is left alone here too.
     */
    @SuppressWarnings("unchecked")
    @SubscribeEvent
    public static void after(RenderPlayerEvent.Post event) {
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) event.getRenderer().getModel();
        // Removing, rather than reading, uses each snapshot only once and leaves no model in the
        // map between frames. A null result means Pre hid nothing for this model.
        boolean[] hidden = HIDDEN.remove(model);
        if (hidden != null) {
            model.leftLeg.visible = hidden[0];
            model.rightLeg.visible = hidden[1];
            model.leftPants.visible = hidden[2];
            model.rightPants.visible = hidden[3];
        }
        boolean[] head = HEADS.remove(model);
        if (head != null) {
            model.head.skipDraw = head[0];
            model.hat.visible = head[1];
        }
        // remove returns non-null only when Pre pushed a pose for this player. That keeps every
        // pushPose matched by exactly one popPose on the same stack.
        if (event.getEntity() instanceof AbstractClientPlayer player
                && SUNK.remove(player) != null) {
            event.getPoseStack().popPose();
        }
    }

    /** Spawn a race mote unless particles are minimal; on decreased, a third are dropped. */
    static void mote(Minecraft mc,
            ParticleOptions type,
            double x, double y, double z, double mx, double my, double mz,
            float scale) {
        // The setting is read on each call. MINIMAL spawns nothing. DECREASED skips the spawn
        // whenever nextInt(3) is 0, one roll in three. Any other setting always spawns.
        ParticleStatus setting = mc.options.particles().get();
        if (setting == ParticleStatus.MINIMAL) return;
        if (setting == ParticleStatus.DECREASED
                && mc.level.random.nextInt(3) == 0) return;
        // Unlike level.addParticle, this goes straight to the particle engine and returns the
        // instance, which lets the scale be applied.
        Particle particle =
                mc.particleEngine.createParticle(type, x, y, z, mx, my, mz);
        // createParticle can return null, and in that case there is nothing to scale.
        if (particle != null) particle.scale(scale);
    }

    /**
     * Underwater fog for the waterfolk: the haze pulls back and the far plane
     * rises to most of the render distance. Other fog types are untouched.
     */
    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        // Lava, powder-snow and open-air fog pass through unchanged.
        if (event.getType() != FogType.WATER) return;
        Minecraft local = Minecraft.getInstance();
        String race = RaceClient.selfRace();
        // No local player means no fog change, even though the race was already read.
        if (local.player == null) return;
        // Exactly the waterfolk get the sight.
        boolean waterfolk = race.equals(RaceCatalog.MERMAID.id().getPath())
                || race.equals(RaceCatalog.SIREN.id().getPath())
                || race.equals(RaceCatalog.KRAKENBORN.id().getPath());
        // Any race id other than those three, including an unknown one, keeps the normal water
        // fog.
        if (!waterfolk) return;
        // Example: a render distance of 100 gives 90, while 40 gives 36, which is raised to the 48
        // floor.
        float view = Math.max(48.0F, event.getRenderer().getRenderDistance() * 0.9F);
        // Start the fog behind the eyes so it is clear from the first block.
        event.setNearPlaneDistance(-8.0F);
        event.setFarPlaneDistance(view);
        // The event has to be canceled for the new near and far plane values to take effect.
        event.setCanceled(true);
    }

    /** Spawns each visible race's ambient particles around nearby players. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing spawns without a loaded level or while the game is paused.
        if (mc.level == null || mc.isPaused()) return;
        Guard.run(FEATURE, () -> {
        ClientLevel level = mc.level;
        RandomSource random = level.random;
        // Iterates over the appearances RaceClient supplies. Each one pairs a player with its
        // visual type and the state the cases below read: variant, phase, spread, aloft, resting
        // and tailShown.
        for (RaceAppearance look : RaceClient.looks()) {
            AbstractClientPlayer p = look.player;
            // Invisible or dead players get no particles of any kind.
            if (p.isInvisible() || !p.isAlive()) continue;
            // Culled — nobody ever sees mites three chunks over.
            if (p.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 48 * 48) continue;
            // Elemental visuals get an aura mote first: ELEMENTAL on one tick in five at a radius
            // of 0.35 to 0.6, and the other elemental visuals on one tick in three at a radius of
            // 0.35 to 0.8. The race-specific case below still runs afterwards.
            double angle;
            // Elemental auras: a mote drifts off the body in its element's particle.
            if (look.visual.elemental()
                    && random.nextInt(look.visual == RaceVisual.ELEMENTAL ? 5 : 3) == 0) {
                angle = random.nextDouble() * Math.PI * 2.0;
                double radius = 0.35 + random.nextDouble()
                        * (look.visual == RaceVisual.ELEMENTAL ? 0.25 : 0.45);
                double flame = p.getX() + Math.cos(angle) * radius;
                // The height falls between 45% and 95% of the bounding box, so motes stay on the
                // body rather than at the feet.
                double flameY = p.getY() + p.getBbHeight() * (0.45 + random.nextDouble() * 0.5);
                double flameZ = p.getZ() + Math.sin(angle) * radius;
                level.addParticle(element(look.variant), flame, flameY, flameZ,
                        0.0, 0.01 + random.nextDouble() * 0.02, 0.0);
            }
            // h scales vertical placement to the player's bounding box, so larger or smaller
            // players get matching offsets.
            double h = p.getBbHeight();
            double ry = Math.toRadians(p.yBodyRot);
            // Given Minecraft's facing of (−sin yaw, cos yaw), (bx, bz) points 0.30 blocks behind
            // the body. (cos ry, sin ry) is the sideways axis. Example: yBodyRot 0 faces +z,
            // giving bx 0 and bz −0.3. Each case multiplies these to reach the tail, wings or
            // back.
            double bx = Math.sin(ry) * 0.30;
            double bz = -Math.cos(ry) * 0.30;
            // Visuals with no case here get only the elemental aura above, if they have one.
            switch (look.visual) {
                case SCROOM -> {
                    // Roughly one spore every 50 ticks, falling from just above the head.
                    if (random.nextInt(50) == 0) {
                        level.addParticle(ParticleTypes.SPORE_BLOSSOM_AIR,
                                p.getX() + (random.nextDouble() - 0.5) * 0.8,
                                p.getY() + h + 0.1,
                                p.getZ() + (random.nextDouble() - 0.5) * 0.8,
                                0, -0.01, 0);
                    }
                }
                case METASCROOM -> {
                    // Smoke comes far more often while resting (one in 5) than otherwise (one in
                    // 45). It leaves from 0.36 blocks behind and drifts further back.
                    if (random.nextInt(look.resting() ? 5 : 45) == 0) {
                        level.addParticle(ParticleTypes.WHITE_SMOKE,
                                p.getX() + bx * 1.2, p.getY() + h * 0.8, p.getZ() + bz * 1.2,
                                bx * 0.05, 0.04 + random.nextDouble() * 0.03, bz * 0.05);
                    }
                }
                case NEKOMATA -> {
                    if (random.nextInt(9) == 0) {
                        // Half the flames spread sideways at head height, and the rest hang 0.6
                        // blocks behind the body at 55% of its height.
                        boolean tips = random.nextBoolean();
                        double side = (random.nextDouble() - 0.5) * 0.5;
                        double tx = p.getX() + (tips ? Math.cos(ry) * side
                                : bx * 2.0 + Math.cos(ry) * side * 0.6);
                        double tz = p.getZ() + (tips ? Math.sin(ry) * side
                                : bz * 2.0 + Math.sin(ry) * side * 0.6);
                        level.addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                                tx, p.getY() + (tips ? h + 0.05 : h * 0.55), tz,
                                0, 0.012 + random.nextDouble() * 0.015, 0);
                    }
                }
                case TITAN -> {
                    // Two independent rolls, so a lava drop and a flame can both spawn on the same
                    // tick.
                    if (random.nextInt(70) == 0) {
                        level.addParticle(ParticleTypes.LAVA,
                                p.getX() + bx, p.getY() + h * 0.7, p.getZ() + bz,
                                0, 0, 0);
                    }
                    if (random.nextInt(25) == 0) {
                        level.addParticle(ParticleTypes.SMALL_FLAME,
                                p.getX() + (random.nextDouble() - 0.5) * 0.7,
                                p.getY() + h * (0.55 + random.nextDouble() * 0.3),
                                p.getZ() + (random.nextDouble() - 0.5) * 0.7,
                                0, 0.01, 0);
                    }
                }
                case WRAITH -> {
                    if (random.nextInt(7) == 0) {
                        level.addParticle(ParticleTypes.WHITE_ASH,
                                p.getX() + bx * 1.5 + (random.nextDouble() - 0.5) * 1.2,
                                p.getY() + h * (0.4 + random.nextDouble() * 0.5),
                                p.getZ() + bz * 1.5 + (random.nextDouble() - 0.5) * 1.2,
                                0, -0.01, 0);
                    }
                    // The soul particle is added only while phase is above 0.5, and then on one
                    // tick in three.
                    if (look.phase > 0.5f && random.nextInt(3) == 0) {
                        level.addParticle(ParticleTypes.SOUL,
                                p.getX() + (random.nextDouble() - 0.5) * 0.6,
                                p.getY() + h * random.nextDouble(),
                                p.getZ() + (random.nextDouble() - 0.5) * 0.6,
                                0, 0.02, 0);
                    }
                }
                case TIDECALLER -> {
                    if (random.nextInt(28) == 0) {
                        level.addParticle(ParticleTypes.DRIPPING_WATER,
                                p.getX() + (random.nextDouble() - 0.5) * 0.6,
                                p.getY() + h * (0.6 + random.nextDouble() * 0.35),
                                p.getZ() + (random.nextDouble() - 0.5) * 0.6,
                                0, 0, 0);
                    }
                    if (random.nextInt(40) == 0) {
                        level.addParticle(ParticleTypes.GLOW,
                                p.getX() + bx * 1.3, p.getY() + h * 0.7, p.getZ() + bz * 1.3,
                                (random.nextDouble() - 0.5) * 0.02, 0.015,
                                (random.nextDouble() - 0.5) * 0.02);
                    }
                }
                case SIREN -> {
                    // Bubbles appear only while the tail is shown, gathered about 0.6 blocks
                    // behind the body near the ground.
                    if (look.tailShown() && random.nextInt(4) == 0) {
                        level.addParticle(ParticleTypes.BUBBLE,
                                p.getX() + bx * 2.0 + (random.nextDouble() - 0.5) * 0.3,
                                p.getY() + 0.2 + random.nextDouble() * 0.4,
                                p.getZ() + bz * 2.0 + (random.nextDouble() - 0.5) * 0.3,
                                0, 0.03, 0);
                    }
                }
                case SERAPH -> {
                    // Pearl motes drift off the glow, thickening as the wings open.
                    if (random.nextInt(look.spread > 0.5f ? 2 : 12) == 0) {
                        // The roll above spawns on one tick in two once spread exceeds 0.5, and
                        // one in twelve otherwise. side places the mote 0.35 to 0.85 blocks to
                        // either side.
                        double side = (random.nextDouble() < 0.5 ? -1 : 1)
                                * (0.35 + random.nextDouble() * 0.5);
                        double back = 0.45 + random.nextDouble() * 0.45;
                        // Dividing bx by 0.3 turns it into a unit back vector, so back is measured
                        // in blocks: between 0.45 and 0.9 behind the body.
                        double mx = p.getX() + bx * back / 0.3 + Math.cos(ry) * side;
                        double my = p.getY() + h * (0.55 + random.nextDouble() * 0.4);
                        double mz = p.getZ() + bz * back / 0.3 + Math.sin(ry) * side;
                        // Goes through mote, so these sparkles respect the particle setting and
                        // are drawn at 0.55 scale.
                        mote(mc, ParticleTypes.END_ROD, mx, my, mz,
                                (random.nextDouble() - 0.5) * 0.01,
                                -0.012 - random.nextDouble() * 0.015,
                                (random.nextDouble() - 0.5) * 0.01, 0.55f);
                    }
                }
                case SHADOWCAT -> {
                    // 3.4 × 0.30 puts the dark dust about 1.02 blocks behind the body, with 0.1
                    // blocks of jitter either way.
                    if (random.nextInt(9) == 0) {
                        double tx = p.getX() + bx * 3.4 + (random.nextDouble() - 0.5) * 0.2;
                        double tz = p.getZ() + bz * 3.4 + (random.nextDouble() - 0.5) * 0.2;
                        level.addParticle(new DustParticleOptions(
                                        new Vector3f(0.2f, 0.12f, 0.3f),
                                        0.5f + random.nextFloat() * 0.4f),
                                tx, p.getY() + h * (0.45 + random.nextDouble() * 0.15), tz,
                                0, 0.012 + random.nextDouble() * 0.01, 0);
                    }
                }
                case FENRIR -> {
                    if (random.nextInt(14) == 0) {
                        double cx = p.getX() + bx * 1.4 + (random.nextDouble() - 0.5) * 0.5;
                        double cy = p.getY() + h * (0.65 + random.nextDouble() * 0.2);
                        double cz = p.getZ() + bz * 1.4 + (random.nextDouble() - 0.5) * 0.5;
                        level.addParticle(ParticleTypes.SNOWFLAKE, cx, cy, cz,
                                (random.nextDouble() - 0.5) * 0.01, -0.02,
                                (random.nextDouble() - 0.5) * 0.01);
                    }
                }
                case BANSHEE -> {
                    // Twice as frequent at night (one in 4) as by day (one in 8).
                    if (random.nextInt(level.isNight() ? 4 : 8) == 0) {
                        double side = (random.nextDouble() - 0.5) * 0.5;
                        double sx = p.getX() + bx * 1.9 + Math.cos(ry) * side;
                        double sz = p.getZ() + bz * 1.9 + Math.sin(ry) * side;
                        // The dust drifts slowly backwards along the (bx, bz) direction while it
                        // sinks, and respects the particle setting.
                        mote(mc, new DustParticleOptions(
                                        new Vector3f(0.82f, 0.93f, 1.0f),
                                        0.3f + random.nextFloat() * 0.25f),
                                sx, p.getY() + h * (0.2 + random.nextDouble() * 0.14), sz,
                                bx * 0.015, -0.01, bz * 0.015, 1.0f);
                    }
                }
                case GEODE_SENTINEL -> {
                    // Amethyst dust from the crystal shoulders.
                    if (random.nextInt(12) == 0) {
                        // Either exactly 0.45 blocks to the left or to the right, placing the dust
                        // over one shoulder at 82% to 94% of the height.
                        double side = (random.nextBoolean() ? 1 : -1) * 0.45;
                        level.addParticle(new DustParticleOptions(
                                        new Vector3f(0.78f, 0.58f, 1.0f),
                                        0.5f + random.nextFloat() * 0.3f),
                                p.getX() + Math.cos(ry) * side
                                        + (random.nextDouble() - 0.5) * 0.2,
                                p.getY() + h * (0.82 + random.nextDouble() * 0.12),
                                p.getZ() + Math.sin(ry) * side
                                        + (random.nextDouble() - 0.5) * 0.2,
                                0, 0.01, 0);
                    }
                }
                case SPOREMOTHER -> {
                    // Glow motes drift down from the cap rim.
                    if (random.nextInt(5) == 0) {
                        double a = random.nextDouble() * Math.PI * 2;
                        // A ring 0.5 to 0.65 blocks out, just above the head. Each mote drifts
                        // slightly outward along its own angle.
                        double r = 0.5 + random.nextDouble() * 0.15;
                        mote(mc, ParticleTypes.GLOW,
                                p.getX() + Math.cos(a) * r, p.getY() + h + 0.05,
                                p.getZ() + Math.sin(a) * r,
                                Math.cos(a) * 0.01, -0.012 - random.nextDouble() * 0.01,
                                Math.sin(a) * 0.01, 0.35f);
                    }
                }
                case KRAKENBORN -> {
                    // Bubbles underwater; dripping water on land.
                    if (random.nextInt(p.isInWater() ? 6 : 30) == 0) {
                        // The roll above runs one in 6 in water and one in 30 on land. The same
                        // isInWater test then picks bubbles or drips, so the rate and the particle
                        // always agree.
                        double side = (random.nextBoolean() ? 1 : -1) * (0.4 + random.nextDouble() * 0.5);
                        double kx = p.getX() + bx * 2.2 + Math.cos(ry) * side;
                        double kz = p.getZ() + bz * 2.2 + Math.sin(ry) * side;
                        double ky = p.getY() + h * (0.5 + random.nextDouble() * 0.4);
                        if (p.isInWater()) {
                            level.addParticle(ParticleTypes.BUBBLE, kx, ky, kz,
                                    0, 0.04, 0);
                        } else {
                            level.addParticle(ParticleTypes.DRIPPING_WATER, kx, ky, kz, 0, 0, 0);
                        }
                    }
                }
                case PIXIE_TRICKSTER -> {
                    // Rainbow dust behind the wings, denser when aloft or
                    // moving, plus a few end-rod sparkles.
                    double s = 2.0 * p.getScale();
                    double pm0 = p.getDeltaMovement().horizontalDistance();
                    // Dense (one in 2) when aloft is above 3 or horizontal speed exceeds 0.08.
                    // Otherwise it is one in 6.
                    if (random.nextInt(look.aloft <= 3 && !(pm0 > 0.08) ? 6 : 2) == 0) {
                        float hue = random.nextFloat();
                        // hsvToRgb returns packed 0xRRGGBB, which is unpacked into 0–1 channels
                        // for the dust colour.
                        int rgb = Mth.hsvToRgb(hue,
                                0.55f + random.nextFloat() * 0.3f, 1.0f);
                        Vector3f col = new Vector3f(
                                ((rgb >> 16) & 0xFF) / 255f,
                                ((rgb >> 8) & 0xFF) / 255f,
                                (rgb & 0xFF) / 255f);
                        double side = (random.nextDouble() - 0.5) * 0.9 * s;
                        mote(mc, new DustParticleOptions(col,
                                        0.45f + random.nextFloat() * 0.35f),
                                p.getX() + bx * 1.4 * s + Math.cos(ry) * side,
                                p.getY() + h * (0.35 + random.nextDouble() * 0.5),
                                p.getZ() + bz * 1.4 * s + Math.sin(ry) * side,
                                (random.nextDouble() - 0.5) * 0.01,
                                -0.015 - random.nextDouble() * 0.015,
                                (random.nextDouble() - 0.5) * 0.01, (float) (0.7 * s));
                    }
                    if (random.nextInt(9) == 0) {
                        mote(mc, ParticleTypes.END_ROD,
                                p.getX() + (random.nextDouble() - 0.5) * 0.6 * s,
                                p.getY() + h * random.nextDouble(),
                                p.getZ() + (random.nextDouble() - 0.5) * 0.6 * s,
                                0, 0.004 * s, 0, (float) (0.35 * s));
                    }
                }
                case FAIRY, FAE_MONARCH -> {
                    // Glitter drifts off the wings as they beat...
                    boolean beating = look.aloft > 3;
                    double s = 2.0 * p.getScale();
                    if (random.nextInt(beating ? 3 : 7) == 0) {
                        double side = (random.nextDouble() - 0.5) * 1.2 * s;
                        // At scale 1, s is 2, so back is 3.2 and 3.2 × 0.30 puts the glitter about
                        // 0.96 blocks behind the body.
                        double back = 1.6 * s;
                        double mx = p.getX() + bx * back + Math.cos(ry) * side;
                        double my = p.getY() + h * (0.5 + random.nextDouble() * 0.7);
                        double mz = p.getZ() + bz * back + Math.sin(ry) * side;
                        mote(mc, ParticleTypes.END_ROD, mx, my, mz,
                                (random.nextDouble() - 0.5) * 0.012 * s,
                                ((beating ? -0.01 : 0.004) + random.nextDouble() * 0.012) * s,
                                (random.nextDouble() - 0.5) * 0.012 * s, (float) (0.5 * s));
                    }
                    // A faint bead of the fae's own light drifting upward.
                    if (random.nextInt(6) == 0) {
                        // soulTint is read as packed 0xRRGGBB and split into 0–1 channels for the
                        // dust.
                        int tint = RaceClient.soulTint(p);
                        Vector3f c = new Vector3f(
                                ((tint >> 16) & 0xFF) / 255f,
                                ((tint >> 8) & 0xFF) / 255f,
                                (tint & 0xFF) / 255f);
                        level.addParticle(new DustParticleOptions(c,
                                        (float) ((0.35 + random.nextFloat() * 0.25) * s)),
                                p.getX() + (random.nextDouble() - 0.5) * 0.8 * s,
                                p.getY() + h * random.nextDouble(),
                                p.getZ() + (random.nextDouble() - 0.5) * 0.8 * s,
                                0, 0.01 * s, 0);
                    }
                    // ...and the Monarch's crown sparkles a little more.
                    if (look.visual == RaceVisual.FAE_MONARCH && random.nextInt(14) == 0) {
                        // Gold dust within 0.12 × s of the centre line, at 95% to 105% of the
                        // height, which reaches just above the head.
                        double a = random.nextDouble() * Math.PI * 2;
                        double r = 0.12 * s;
                        level.addParticle(new DustParticleOptions(
                                        new Vector3f(1.0f, 0.84f, 0.42f),
                                        (float) ((0.25 + random.nextFloat() * 0.2) * s)),
                                p.getX() + Math.cos(a) * r,
                                p.getY() + h * (0.95 + random.nextDouble() * 0.1),
                                p.getZ() + Math.sin(a) * r,
                                0, 0.006 * s, 0);
                    }
                }
            }
        }
        });
    }

    /** Elemental-aura particle options for an element variant. */
    private static ParticleOptions element(String id) {
        // Variants without a case, including unrecognised ids, fall back to small flames. A null
        // id would throw, as it does in any switch on a String.
        return switch (id) {
            case "water" -> ParticleTypes.DRIPPING_WATER;
            // Earth uses falling dust tinted by the moss block's state.
            case "earth" ->
                    new BlockParticleOption(
                            ParticleTypes.FALLING_DUST,
                            Blocks.MOSS_BLOCK.defaultBlockState());
            case "wind" -> ParticleTypes.WHITE_ASH;
            case "lightning" -> ParticleTypes.ELECTRIC_SPARK;
            default -> ParticleTypes.SMALL_FLAME;
        };
    }
}
