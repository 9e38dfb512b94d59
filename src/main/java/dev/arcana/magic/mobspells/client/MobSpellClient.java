/*
 * Tracks mob spell casts received through MobSpellVisuals, keyed by cast UUID, and draws each one
 * as a charge at the mob's hand and a circle at its feet. receive starts casts or marks them
 * stopped. The client tick refreshes positions, stops casts whose mob is lost or whose windup plus
 * 4 ticks has passed, and removes them 10 ticks after stopping. Rendering runs after particles in
 * four material passes, drawn farthest first. chant exposes the latest cast to CasterBookLayer.
 * All state belongs to one ClientLevel and is cleared by current() when the level object changes,
 * on logout and on resource reload.
 */
package dev.arcana.magic.mobspells.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.mobspells.MobSpellVisuals;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws mob casts received through {@code MobSpellVisuals}: the charge at the
 * mob's hand, the circle at its feet and the sparks around the charge, using
 * the {@code FireGeometry} shapes and the spell colours.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class MobSpellClient {
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Insertion-ordered, so the 128-entry limit in receive stops the oldest live cast first.
     */
    private static final Map<UUID, Effect> casts = new LinkedHashMap<>();
    private static ClientLevel level;

    private static final class Effect {
        /**
         * Per-cast state; track fills the positions and leaves them at their last values once
         * stopped, so a fading effect stays where the mob last was.
         */
        final MobSpellVisuals.Cast cast;
        /** -1 while the cast is still live. */
        long stop = -1;
        Vec3 feet;
        Vec3 hand;
        Vec3 direction = UP;
        double scale = 1.0;

        Effect(MobSpellVisuals.Cast cast) {
            this.cast = cast;
        }
    }

    private MobSpellClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MobSpellVisuals.client(MobSpellClient::receive));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // The clear is queued onto the client thread through execute.
        event.registerReloadListener((ResourceManagerReloadListener) manager ->
                Minecraft.getInstance().execute(MobSpellClient::clear));
    }

    private static void clear() {
        if (level != null) {
            for (Effect effect : casts.values()) {
                Entity mob = level.getEntity(effect.cast.entity());
                if (mob != null && mob.getUUID().equals(effect.cast.caster())) {
                    // Clearing also removes the cast-until tag from mobs that still match, so no
                    // tag outlives its effect.
                    mob.getPersistentData().remove("arcana_mob_cast_until");
                }
            }
        }
        casts.clear();
        level = null;
    }

    private static void current() {
        if (level != Minecraft.getInstance().level) {
            clear();
            level = Minecraft.getInstance().level;
        }
    }

    private static void receive(MobSpellVisuals.Cast cast) {
        current();
        // Casts for another dimension are ignored.
        if (level == null || !level.dimension().location().equals(cast.dimension())) return;
        Effect previous = casts.get(cast.cast());
        Entity mob = level.getEntity(cast.entity());
        if (cast.stop()) {
            // Only the first stop sets the time, so the fade keeps its start. A stop for an
            // unknown cast still removes the mob's tag.
            if (previous != null && previous.stop < 0) previous.stop = level.getGameTime();
            if (mob != null && mob.getUUID().equals(cast.caster())) {
                mob.getPersistentData().remove("arcana_mob_cast_until");
            }
            return;
        }
        // A repeated start for a known cast UUID is ignored.
        if (previous != null) return;
        // A caster keeps only one live charge.
        for (Effect old : casts.values()) {
            if (old.cast.caster().equals(cast.caster())) {
                if (old.stop < 0) old.stop = level.getGameTime();
            }
        }
        // Bound the render list so a burst of updates cannot pile up effects.
        if (casts.size() >= 128) {
            // Stops the first live effect in insertion order. Stopped effects linger for 10 ticks,
            // so the map can grow past 128; new starts are then dropped at 192.
            for (Effect old : casts.values()) {
                if (old.stop < 0) {
                    old.stop = level.getGameTime();
                    break;
                }
            }
        }
        if (casts.size() >= 192) return;
        Effect next = new Effect(cast);
        // Tracked before storing so feet and hand are set. If the mob is not found, feet stays
        // null, draw skips the effect and the next tick stops it.
        track(next, 1.0F);
        casts.put(cast.cast(), next);
        if (mob == null || !mob.getUUID().equals(cast.caster())) return;
        long windup = MobSpellcasting.Spell.values()[cast.spell()].windup;
        // The tag lasts until windup plus 10 ticks after the cast tick, e.g. a cast at 1000 with
        // windup 20 sets 1030.
        mob.getPersistentData().putLong("arcana_mob_cast_until", cast.tick() + windup + 10);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Mob spells (effects)", () -> {
            current();
            if (level == null) return;
            long now = level.getGameTime();
            for (Effect effect : casts.values()) {
                if (effect.stop >= 0) continue;
                boolean tracked = track(effect, 1.0F);
                // A live cast stops when its mob is lost or 4 ticks after windup ends. For a cast
                // at 1000 with windup 20, it stops at 1024 and is removed at 1034.
                if (!tracked || now >= effect.cast.tick()
                        + MobSpellcasting.Spell.values()[effect.cast.spell()].windup + 4) {
                    effect.stop = now;
                }
            }
            casts.values().removeIf(effect -> effect.stop >= 0 && now >= effect.stop + 10);
        });
    }

    private static boolean track(Effect effect, float partial) {
        // Returns false and leaves the fields unchanged when the entity is missing, dead, not
        // living or has another UUID.
        if (!(level.getEntity(effect.cast.entity()) instanceof LivingEntity mob)
                || !mob.isAlive() || !mob.getUUID().equals(effect.cast.caster())) return false;
        effect.scale = mob.getScale();
        effect.feet = mob.getPosition(partial).add(0, 0.035, 0);
        effect.direction = mob.getViewVector(partial);
        // The hand sits 0.35·scale below eye height and 0.65·scale ahead along the look vector.
        effect.hand = effect.feet.add(0, mob.getEyeHeight() - 0.35 * effect.scale, 0)
                .add(effect.direction.scale(0.65 * effect.scale));
        return true;
    }

    private static float presence(Effect effect, double now) {
        // Age is frozen at the stop time. Alpha fades in over 5 ticks and out toward age windup +
        // 12, with a further 10-tick fade after a stop. With windup 20 at live age 2.5, this gives
        // 0.5 × 1 = 0.5.
        double age = Math.max(0.0, (effect.stop < 0 ? now : effect.stop) - effect.cast.tick());
        long windup = MobSpellcasting.Spell.values()[effect.cast.spell()].windup;
        double alpha = smooth(age / 5.0) * smooth((windup + 12 - age) / 12.0);
        return (float) (alpha * (effect.stop < 0 ? 1.0 : 1.0 - smooth((now - effect.stop) / 10.0)));
    }

    private static double smooth(double value) {
        value = Math.clamp(value, 0.0, 1.0);
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Deterministic value in [0,1) per cast UUID and index: the bits are mixed by
     * xor-shift-multiply rounds, and the top 53 bits are scaled by 2^-53.
     */
    private static double seed(UUID id, int index) {
        long n = id.getLeastSignificantBits() ^ Long.rotateLeft(id.getMostSignificantBits(),
                index & 63) ^ (index * -7046029254386353131L);
        n = (n ^ (n >>> 30)) * -4658895280553007687L;
        n = (n ^ (n >>> 27)) * -7723592293110705685L;
        return ((n ^ (n >>> 31)) >>> 11) * 0x1.0p-53;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_PARTICLES stage draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw("Mob spells (effects)", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        current();
        if (level == null || casts.isEmpty()) return;
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = (double) level.getGameTime() + partial;
        // Live effects are re-tracked at this frame's partial tick so they move smoothly between
        // ticks; stopped ones stay put.
        for (Effect effect : casts.values()) if (effect.stop < 0) track(effect, partial);
        // Keeps effects within 96 blocks and orders them farthest first, so translucent layers
        // blend back to front.
        List<Effect> visible = casts.values().stream()
                .filter(effect -> effect.feet != null && effect.feet.distanceToSqr(camera) < 96.0 * 96.0)
                .sorted(Comparator.comparingDouble(
                        (Effect effect) -> effect.feet.distanceToSqr(camera)).reversed())
                .toList();

        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        Matrix4f pose = event.getPoseStack().last().pose();
        List<RenderType> materials = List.of(
                FireGeometry.Materials.PLASMA,
                FireGeometry.Materials.SEAL_ADD,
                FireGeometry.Materials.SHEET_ADD,
                FireGeometry.Materials.GLOW);
        // Each material is one pass over all visible effects, flushed before the next, so draw
        // order is by material first and distance second.
        for (int pass = 0; pass < materials.size(); pass++) {
            var material = materials.get(pass);
            VertexConsumer vertices = buffers.getBuffer(material);
            for (Effect effect : visible) {
                MobSpellcasting.Spell spell = MobSpellcasting.Spell.values()[effect.cast.spell()];
                double age = Math.max(0.0, now - effect.cast.tick());
                // Once stopped, shape growth freezes at the stop-time age, while age keeps running
                // for spin and sparks.
                double shapeAge = effect.stop < 0 ? age : effect.stop - effect.cast.tick();
                // Progress t runs 0 to 1 over the windup. Size grows from 0.11 to 0.26 and the
                // circle radius from 0.30 to 0.78 over 8 ticks, both times the mob's scale.
                double t = Math.clamp(shapeAge / spell.windup, 0.0, 1.0);
                float alpha = presence(effect, now);
                Vec3 feet = effect.feet.subtract(camera);
                Vec3 direction = effect.direction;
                Vec3 hand = effect.hand.subtract(camera);
                // Fade the charge out as it comes close to the camera.
                alpha *= (float) Math.clamp((hand.length() - 0.30) / 0.60, 0.0, 1.0);
                double size = (0.11 + 0.15 * t) * effect.scale;
                double radius = (0.30 + 0.48 * Math.min(1.0, shapeAge / 8.0)) * effect.scale;
                int color = spell.color;

                if (pass == 0) {
                    // At full alpha the plasma opacity argument is (0.45 - 0.35)/0.65 ≈ 0.154, and
                    // it goes below zero when alpha is under about 0.78.
                    FireGeometry.plasma(vertices, pose, hand, size, age * 0.7,
                            (alpha * 0.45F - 0.35F) / 0.65F, 5, 10,
                            color, 0xF0EEFF);
                    FireGeometry.ellipsoid(vertices, pose, hand,
                            new Vec3(size * 0.48, size * 0.48, size * 0.48),
                            now * 0.3, alpha, 0xF4F2FF, 4, 8, 0.12);
                } else if (pass == 1) {
                    // The ground seal spins 0.035 radians per tick; c and s rotate its two
                    // half-axes in the horizontal plane.
                    double spin = age * 0.035;
                    double c = Math.cos(spin), s = Math.sin(spin);
                    FireGeometry.quad(vertices, pose, feet,
                            new Vec3(c, 0, s).scale(radius),
                            new Vec3(-s, 0, c).scale(radius),
                            0, 1, color, alpha * 0.65F);
                    // Right and up span the plane perpendicular to the look vector, so the hand
                    // seal faces along it, 0.12 ahead of the charge.
                    Vec3 right = FireGeometry.perpendicular(direction);
                    Vec3 up = direction.cross(right).normalize();
                    FireGeometry.quad(vertices, pose, hand.add(direction.scale(0.12)),
                            right.scale(0.38), up.scale(0.38),
                            0, 1, color, alpha * 0.75F);
                } else if (pass == 2) {
                    FireGeometry.band(vertices, pose, feet, UP, radius * 1.12,
                            0.026, now * 0.04, color, alpha, 40, 0.85);
                    // A counter-rotating ring around the charge, facing the look direction.
                    FireGeometry.band(vertices, pose, hand, direction, size * 1.40,
                            0.016, -now * 0.09, color, alpha, 24, 0.72);
                    // Seven sparks draw phase, speed and distance from seed with index offsets 0,
                    // 11 and 23, so each value comes from a separate stream. Life cycles from 0 to
                    // 1, and opacity sin²(life·π) is zero at both ends of each cycle.
                    for (int i = 0; i < 7; i++) {
                        double phase = seed(effect.cast.cast(), i);
                        double speed = 0.018 + seed(effect.cast.cast(), i + 11) * 0.026;
                        double life = (age * speed + phase) % 1.0;
                        double angle = phase * 6.283 + age * (0.035 + speed);
                        double distance = size * (1.10 + seed(effect.cast.cast(), i + 23));
                        Vec3 spark = hand.add(Math.cos(angle) * distance,
                                Math.sin(angle * 1.37 + phase) * size * 0.80 + (life - 0.5) * 0.20,
                                Math.sin(angle) * distance);
                        float opacity = alpha * (float) Math.pow(Math.sin(life * Math.PI), 2.0);
                        FireGeometry.streak(vertices, pose, spark,
                                spark.add(0.02 * Math.sin(angle), 0.04 + 0.05 * phase,
                                        0.02 * Math.cos(angle)),
                                0.006 + 0.008 * phase, 0.002, 0xF2EAFF, opacity, color, 0.0F);
                    }
                } else {
                    // Final pass: a camera-facing glow at twice the charge size, at 0.17 of alpha.
                    FireGeometry.billboard(vertices, pose, hand,
                            event.getCamera().rotation(), size * 2.0, size * 2.0,
                            0.0, 0, 1, color, alpha * 0.17F);
                }
            }
            buffers.endBatch(material);
        }
    }

    /**
     * Cast progress for the book layer: ticks since the cast began, ticks since
     * it ended (-1 while still live), and the spell's windup and colour.
     */
    public record Chant(double age, double ended, int windup, int color) {
    }

    /** @return the latest cast on {@code entity}, or null when it has none. */
    public static Chant chant(Entity entity, float partial) {
        // Of the effects matching both entity id and UUID, the one with the latest cast tick wins;
        // ended is -1 while it is live.
        if (level == null || entity.level() != level || casts.isEmpty()) return null;
        Effect best = null;
        for (Effect effect : casts.values()) {
            if (effect.cast.entity() != entity.getId()
                    || !effect.cast.caster().equals(entity.getUUID())) continue;
            if (best == null || effect.cast.tick() > best.cast.tick()) best = effect;
        }
        if (best == null) return null;
        double now = (double) level.getGameTime() + partial;
        MobSpellcasting.Spell spell = MobSpellcasting.Spell.values()[best.cast.spell()];
        return new Chant(Math.max(0.0, now - best.cast.tick()),
                best.stop < 0 ? -1.0 : Math.max(0.0, now - best.stop),
                spell.windup, spell.color);
    }

    public static Map<String, Object> debug() {
        current();
        // With no level, ages are measured from time 0.
        double now = level == null ? 0.0 : level.getGameTime();
        return Map.of("casts", casts.values().stream().map(effect -> Map.of(
                        "id", effect.cast.cast().toString(),
                        "spell", MobSpellcasting.Spell.values()[effect.cast.spell()].name(),
                        "ending", effect.stop >= 0,
                        "alpha", presence(effect, now),
                        "age", now - effect.cast.tick())).toList(),
                "casters", MobCasterClient.debug());
    }
}
