/*
 * Draws, for each living, visible player in range and not seen from their own first-person view, a
 * GeckoLib overlay for the form their client state reports, plus the form they are leaving, plus
 * burning eyes with trails. render filters players, reads the per-player state, then inside
 * GuardClient.draw draws the receding previous form, then the current form, then the eyes. draw
 * keeps one FormLook per player and form in LOOKS and one Renderer per form in RENDERERS.
 * Renderers are shared by all players, and draw rewrites their fields before each pass, so passes
 * must run one after another. eyes and trail keep each eye's recent world positions in TRAILS, and
 * clear empties both maps.
 */
package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.eyes.client.EyeDraw;
import dev.arcana.race.client.RaceMeshes;
import dev.arcana.util.GuardClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Anti-Magic forms seen from outside: a GeckoLib overlay on the player's own
 * body that emerges and recedes, drawn as a translucent veil, then re-drawn as an
 * outline hull (and a wider glow hull at night), plus burning eyes with trails.
 */
final class FormLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    // Index is the form number; 0 means no form.
    private static final String[] IDS = {"", "black_arm", "black_form", "devil_union"};
    /**
     * Built lazily, one per form number, and shared by every player; parent, slim, flow offsets,
     * hull and veil are rewritten by draw before each use, so nothing per player carries over
     * between calls.
     */
    private static final Map<Integer, Renderer> RENDERERS = new HashMap<>();
    /**
     * Keyed by key(player, form) = id * 4 + form, so forms 0 to 3 never collide; for example
     * player id 7 with form 2 gives 30. An entry lives until its receding window ends or clear
     * runs.
     */
    private static final Map<Long, FormLook> LOOKS = new HashMap<>();
    /**
     * Outline and glow hull inflation in model units; the hull passes in draw set the same 0.020
     * and 0.055.
     */
    private static final float OUTLINE = 0.02f;
    private static final float GLOW = 0.055f;

    FormLayer(PlayerRenderer parent) {
        super(parent);
    }

    /**
     * Drops every look and eye trail, so the next draw starts emerge animations and trails from
     * scratch; the per-form renderers are kept.
     */
    static void clear() {
        LOOKS.clear();
        TRAILS.clear();
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float swing,
            float amount, float partial, float age, float yaw, float pitch) {
        // Invisible, spectating or dead players get no overlay, eyes or trail updates.
        if (player.isInvisible() || player.isSpectator() || !player.isAlive()) return;
        // Hidden in first person, both in the first-person animation pass and the camera view.
        if (FirstPersonMode.isFirstPersonPass()) return;
        var mc = Minecraft.getInstance();
        // The camera's own player in first-person view is skipped too, so the overlay never covers
        // the screen.
        if (player == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) return;
        // Compares squared distances, so 96 * 96 = 9216 means a 96-block cutoff without a square
        // root.
        if (player.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > 96 * 96) return;
        // No state means nothing to draw; existing trails are left as they are, not cleared.
        var state = AntiMagicFormClient.state(player.getId());
        if (state == null) return;
        // Whole ticks, to compare with the tick stamps state.ended and state.since.
        long now = player.level().getGameTime();
        // Chooses between the _slim and _wide bones in Renderer.renderRecursively.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        GuardClient.draw("Anti-Magic forms", pose, () -> {
            // Anchors are taken only when some form is shown or receding; eyes still run without
            // them.
            if (state.form > 0 || state.previous > 0)
                FormAnchors.take(player, (PlayerModel<?>) getParentModel(), pose, partial);

            // The previous form recedes for its RECEDE window, then is forgotten.
            if (state.previous > 0 && state.previous != state.form) {
                // For example, with ended = 1000 and a RECEDE of 20, the old form is drawn on
                // ticks 1000 to 1019, and on tick 1020 its look is removed and previous reset to
                // 0. RECEDE is indexed by the form number, so previous must be 1 to 3 here.
                if (now - state.ended < AntiMagicFormClient.RECEDE[state.previous])
                    draw(player, state.previous, true, state.ended, slim, pose, buffers, light, partial);
                else {
                    // Removing the look drops its animation state, so a later return to this form
                    // builds a fresh FormLook that starts at emerge.
                    LOOKS.remove(key(player, state.previous));
                    state.previous = 0;
                }
            }

            // Drawn after the receding form, so with translucency the current form's veil lies
            // over the old one.
            if (state.form > 0) draw(player, state.form, false, state.since, slim, pose, buffers, light, partial);
            // Called even with no form, so eyes that have faded out can clear their trails.
            eyes(player, state, partial, pose, buffers);
        });
    }

    private static final org.joml.Matrix4f IDENTITY = new org.joml.Matrix4f();

    // Which eyes burn: form 2 lights the first eye, form 3 both.
    private static boolean burns(int form, int side) {
        // Form 1 lights no eye, form 2 lights side 0 only, form 3 lights both sides.
        return form >= 2 && (side == 0 || form >= 3);
    }

    /**
     * Gives one eye's brightness at fractional tick t from the current and previous forms, fed
     * through AntiMagicFormClient.smooth.
     */
    private static double lit(AntiMagicFormClient.State state, int side, double t) {
        // A switch counts only while the previous form is still receding and differs from the
        // current one.
        boolean switched = state.previous > 0 && state.previous != state.form;
        double lit = 0;
        if (burns(state.form, side)) {
            int emerge = AntiMagicFormClient.EMERGE[state.form];
            // If the change was instant (ended equals since) and the old form already lit this
            // eye, the eye stays at 1 and never dips. Otherwise it fades in from 60% to 90% of the
            // emerge time; with EMERGE 20 the smooth input goes from 0 at since + 12 to 1 at since
            // + 18.
            lit = switched && state.ended == state.since && burns(state.previous, side)
                    ? 1 : AntiMagicFormClient.smooth((t - state.since - emerge * 0.6) / (emerge * 0.3));
        } else if (switched && burns(state.previous, side))
            lit = 1 - AntiMagicFormClient.smooth((t - state.ended) / (AntiMagicFormClient.RECEDE[state.previous] * 0.45));
        // Stays 0 when neither form lights this eye.
        return lit;
    }

    // Per-eye trail of recent world positions, keyed by player id * 2 + side.
    private static final Map<Long, ArrayDeque<double[]>> TRAILS = new HashMap<>();
    /**
     * Packed RGB colours for the painted slits, the orbs and the trail; EyeDraw.mix blends pairs
     * of them.
     */
    private static final int HOT = 0xFFE2C8, BRIGHT = 0xFF3A2E, DEEP = 0x6A1220, EMBER = 0xD84A3C;
    /**
     * Trail lifetime in ticks: older points are dropped, and a point's age is its tick gap divided
     * by this.
     */
    private static final double TRAIL = 5;
    /**
     * Highest veil alpha, reached where the surface is seen edge-on.
     */
    private static final float VEIL = 0.86f;

    private void eyes(AbstractClientPlayer player, AntiMagicFormClient.State state, float partial,
            PoseStack pose, MultiBufferSource buffers) {
        // Fractional ticks, so flicker, breathing and trail timing move smoothly between ticks.
        double t = (double) player.level().getGameTime() + partial;
        double[] lit = {lit(state, 0, t), lit(state, 1, t)};
        // Once both eyes are below 0.01 their trails are dropped, so relighting later starts a new
        // trail instead of joining old points.
        if (lit[0] <= 0.01 && lit[1] <= 0.01) {
            TRAILS.remove(player.getId() * 2L);
            TRAILS.remove(player.getId() * 2L + 1);
            return;
        }
        var head = ((PlayerModel<?>) getParentModel()).head;
        // A hidden head hides the eyes; trails are kept as they are.
        if (!head.visible) return;

        // A per-player seed, so each player's eyes flicker and breathe with their own phase and
        // rate.
        long seed = player.getUUID().getLeastSignificantBits();
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 view = camera.getPosition();
        // The push is undone in finally, so the caller's pose stack stays balanced even if drawing
        // throws.
        pose.pushPose();
        try {
            head.translateAndRotate(pose);
            // Scales to model pixels, so the head's front face is at z = -4 and z = -4.64 sits
            // just in front of it.
            pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
            PoseStack.Pose m = pose.last(); // head model space: -z toward the face
            float z = -4.64f, cy = -3.5f;

            // Painted eye slits: an ember band with a hot core, flickering per eye.
            var paint = buffers.getBuffer(EyeDraw.paint(EyeDraw.PIXEL));
            // Each lit eye gets an outer band 2.2 by 0.72 pixels and a smaller core 1.2 by 0.34,
            // drawn 0.01 further out so it lies on top.
            for (int side = 0; side < 2; side++) {
                if (lit[side] <= 0.01) continue;
                float cx = side == 0 ? -2f : 2f;
                // Ranges from 0.7 to 1.0; both its rate and phase come from the per-player seed.
                double flicker = 0.85 + 0.15 * Math.sin(t * (0.9 + 0.4 * EyeDraw.hash(seed, side))
                        + EyeDraw.hash(seed, 2 + side) * 6);
                EyeDraw.quad(paint, m, cx - 1.1f, cy - 0.36f, cx + 1.1f, cy + 0.36f, z,
                        0, 0, 1, 1, EyeDraw.mix(BRIGHT, EMBER, 0.3 * flicker), lit[side]);
                EyeDraw.quad(paint, m, cx - 0.6f, cy - 0.17f, cx + 0.6f, cy + 0.17f, z - 0.01f,
                        0, 0, 1, 1, EyeDraw.mix(EMBER, HOT, flicker), lit[side]);
            }

            // Camera-facing glow orbs around each eye, breathing slowly, plus its trail.
            var glow = buffers.getBuffer(EyeDraw.glow(EyeDraw.ORB));
            // Bright light at the eyes dims the widest halo.
            boolean day = AntiMagicFormClient.brightness(LevelRenderer.getLightColor(
                    player.level(), BlockPos.containing(player.getEyePosition(partial)))) > 0.55;
            for (int side = 0; side < 2; side++) {
                if (lit[side] <= 0.01) continue;
                float cx = side == 0 ? -2f : 2f;
                // Ranges from 0 to 1 and is much slower than the flicker.
                double breath = 0.5 + 0.5 * Math.sin(t * (0.15 + 0.05 * EyeDraw.hash(seed, 4 + side))
                        + EyeDraw.hash(seed, 6 + side) * 6);
                // Moves the eye centre, 0.2 pixels in front of the slits, into the pose's
                // camera-relative space; trail adds the camera position to get world coordinates.
                Vector3f at = m.pose().transformPosition(new Vector3f(cx, cy, z - 0.20f));
                // IDENTITY is passed because the position is already transformed. There are three
                // layers: a core of radius 0.11 to 0.13, a middle of 0.24 to 0.28, and a 0.50 halo
                // at 0.10 or 0.20 strength.
                EyeDraw.billboard(glow, IDENTITY, camera.rotation(), at.x, at.y, at.z,
                        0.11 + 0.02 * breath, 0, 0, 1, EMBER, 0.85 * lit[side]);
                EyeDraw.billboard(glow, IDENTITY, camera.rotation(), at.x, at.y, at.z,
                        0.24 + 0.04 * breath, 0, 0, 1, BRIGHT, (0.42 + 0.12 * breath) * lit[side]);
                EyeDraw.billboard(glow, IDENTITY, camera.rotation(), at.x, at.y, at.z, 0.50,
                        0, 0, 1, 0x9A1A2C, (day ? 0.10 : 0.20) * lit[side]);
                // The trail shares the glow buffer and the same brightness as this eye.
                trail(glow, player, side, at, view, t, lit[side]);
            }
        } finally {
            pose.popPose();
        }
    }

    // Camera-facing ribbon through the eye's recent world positions, narrowing
    // and fading with age.
    private static void trail(com.mojang.blaze3d.vertex.VertexConsumer v,
            AbstractClientPlayer player, int side, Vector3f at, Vec3 view, double t, double lit) {
        // Keyed by id * 2 + side, so each eye has its own queue of {x, y, z, tick} entries.
        var points = TRAILS.computeIfAbsent(player.getId() * 2L + side, k -> new ArrayDeque<>());
        // World coordinates, so the stored trail stays put in the world while the camera moves.
        double x = at.x + view.x, y = at.y + view.y, z = at.z + view.z;
        double[] last = points.peekLast();
        // Record a new point after half a tick or a noticeable move.
        if (last == null || t - last[3] > 0.5 || Math.abs(x - last[0]) + Math.abs(y - last[1]) + Math.abs(z - last[2]) > 0.03)
            points.addLast(new double[]{x, y, z, t});
        while (!points.isEmpty() && (t - points.peekFirst()[3] > TRAIL || points.size() > 24)) points.removeFirst();
        // With fewer than two stored points there is no segment to draw.
        if (points.size() < 2) return;

        ArrayList<double[]> list = new ArrayList<>(points);
        // The live position closes the ribbon but is not stored, so it does not count toward the
        // 24.
        list.add(new double[]{x, y, z, t}); // join the live eye
        double spread = 0;
        // Sums the axis differences along the whole path; a still player stays under 0.06 and
        // draws nothing.
        for (int i = 1; i < list.size(); i++)
            spread += Math.abs(list.get(i)[0] - list.get(i - 1)[0]) + Math.abs(list.get(i)[1] - list.get(i - 1)[1])
                    + Math.abs(list.get(i)[2] - list.get(i - 1)[2]);
        if (spread < 0.06) return; // too little motion for a ribbon

        Vector3f prevA = null, prevB = null;
        double prevAlpha = 0;
        // Each point gets two edge vertices from the tangent crossed with the direction to the
        // camera, so the ribbon lies flat toward the viewer. At the ends the clamped neighbour
        // indices give a one-sided tangent.
        for (int i = 0; i < list.size(); i++) {
            double[] p = list.get(i);
            double[] q = list.get(Math.min(list.size() - 1, i + 1));
            double[] r = list.get(Math.max(0, i - 1));
            float px = (float) (p[0] - view.x), py = (float) (p[1] - view.y), pz = (float) (p[2] - view.z);
            Vector3f tangent = new Vector3f((float) (q[0] - r[0]), (float) (q[1] - r[1]), (float) (q[2] - r[2]));
            Vector3f toEye = new Vector3f(-px, -py, -pz);
            Vector3f across = tangent.cross(toEye, new Vector3f());
            // Skipped when the tangent is zero or points along the view ray; the next segment then
            // joins the last kept point.
            if (across.lengthSquared() < 1e-10) continue;

            // Age runs from 0 at the newest point to 1 at TRAIL ticks, and the width falls from
            // 0.035 to 0.
            double age = Math.clamp((t - p[3]) / TRAIL, 0, 1);
            double width = 0.035 * (1 - age); // narrows with age
            across.normalize().mul((float) width);
            Vector3f a = new Vector3f(px, py, pz).add(across), b = new Vector3f(px, py, pz).sub(across);
            // Fades toward the tail.
            double alpha = 0.7 * lit * Math.pow(1 - age, 1.6);

            // One quad per segment, in the vertex order prevA, a, b, prevB, with each end's own
            // alpha.
            if (prevA != null) {
                EyeDraw.vertex(v, IDENTITY, prevA.x, prevA.y, prevA.z, 0.5f, 0.5f, BRIGHT, prevAlpha);
                EyeDraw.vertex(v, IDENTITY, a.x, a.y, a.z, 0.5f, 0.5f, BRIGHT, alpha);
                EyeDraw.vertex(v, IDENTITY, b.x, b.y, b.z, 0.5f, 0.5f, BRIGHT, alpha);
                EyeDraw.vertex(v, IDENTITY, prevB.x, prevB.y, prevB.z, 0.5f, 0.5f, BRIGHT, prevAlpha);
            }
            prevA = a;
            prevB = b;
            prevAlpha = alpha;
        }
    }

    /**
     * Same formula as Renderer.getInstanceId, so GeckoLib's animation state matches the LOOKS
     * entry.
     */
    private static long key(AbstractClientPlayer player, int form) {
        return player.getId() * 4L + form;
    }

    private void draw(AbstractClientPlayer player, int form, boolean receding, long since, boolean slim,
            PoseStack pose, MultiBufferSource buffers, int light, float partial) {
        // Reuses the look across frames, so its controllers keep their place; update tells it
        // which animation to play and from which tick.
        var look = LOOKS.computeIfAbsent(key(player, form), k -> new FormLook(player, form));
        look.update(receding, since);

        // The shared renderer is pointed at this layer's model and this player's arm width before
        // any pass.
        var renderer = RENDERERS.computeIfAbsent(form, Renderer::new);
        renderer.parent = (PlayerModel<?>) getParentModel();
        renderer.slim = slim;

        ResourceLocation texture = renderer.getGeoModel().getTextureResource(look);

        // Offset from view space to the player's feet, so the flow field moves
        // with the player.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 feet = player.getPosition(partial);
        // Adding these to view-space corners gives positions relative to the player's feet, so the
        // flow pattern moves with the player and not the camera.
        renderer.flowX = (float) (camera.x - feet.x);
        renderer.flowY = (float) (camera.y - feet.y);
        renderer.flowZ = (float) (camera.z - feet.z);
        // World clock plus a per-player offset, so different players don't pulse in sync.
        renderer.flowTime = (double) player.level().getGameTime() + partial
                + (player.getUUID().getLeastSignificantBits() & 1023);

        // The veil pass uses the form's own texture and UVs.
        RenderType type = RenderType.entityTranslucent(texture);
        // Both flags must be set before render: with hull 0 and veil true, createVerticesOfQuad
        // and renderCubesOfBone take the veil path.
        renderer.hull = 0; // base pass: the translucent veil
        renderer.veil = true;
        try {
            renderer.render(pose, look, buffers, type, buffers.getBuffer(type), light, partial);
        } finally {
            // Reset in finally, so a failed veil pass cannot make the hull passes draw as veil.
            renderer.veil = false;
        }

        // Inflated hull passes on the outline mask: an outline always, and a
        // wider glow only when it is dark.
        boolean day = AntiMagicFormClient.brightness(light) > 0.55;
        // The hull passes reuse the baked model through reRender and skip the full render setup.
        var baked = renderer.getGeoModel().getBakedModel(renderer.getGeoModel().getModelResource(look));
        // Outline and glow both draw through the form's _outline mask texture.
        RenderType outline = AntiMagicFormClient.outline(renderer.mask);
        try {
            // Full-bright light 0xF000F0, with alpha 140 in daylight or 112 in the dark packed
            // into the top byte.
            renderer.hull = 0.020f;
            renderer.reRender(baked, pose, buffers, look, outline, buffers.getBuffer(outline),
                    partial, 0xF000F0, OverlayTexture.NO_OVERLAY, ((day ? 140 : 112) << 24) | 0x9A1A2C);
            // At night a wider glow hull with alpha 0x2A follows the outline.
            if (!day) {
                RenderType glow = AntiMagicFormClient.glow(renderer.mask);
                renderer.hull = 0.055f;
                renderer.reRender(baked, pose, buffers, look, glow, buffers.getBuffer(glow),
                        partial, 0xF000F0, OverlayTexture.NO_OVERLAY, 0x2A9A1A2C);
            }
        } finally {
            // Reset in finally, so the next call's base pass never starts inflated.
            renderer.hull = 0;
        }
    }

    /** Per-(viewed player, form): survives frames so the receding animation keeps its state. */
    static final class FormLook implements GeoAnimatable {
        /**
         * The viewed player, whose movement drives the motion controller.
         */
        final AbstractClientPlayer player;
        final int form;
        final String id;
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        private final RawAnimation emerge, recede, idle, walk, sprint, fly, hover;
        /**
         * Set each frame by update; was holds the last value the controller saw, so a change is
         * caught once.
         */
        boolean receding;
        long since;
        private boolean was;

        /**
         * The form indexes IDS, so it must be 0 to 3; the animation names follow the pattern
         * "animation.<id>.<clip>".
         */
        FormLook(AbstractClientPlayer player, int form) {
            this.player = player;
            this.form = form;
            this.id = IDS[form];
            emerge = RawAnimation.begin().thenPlayAndHold("animation." + id + ".emerge");
            recede = RawAnimation.begin().thenPlayAndHold("animation." + id + ".recede");
            idle = RawAnimation.begin().thenLoop("animation." + id + ".idle");
            walk = RawAnimation.begin().thenLoop("animation." + id + ".walk");
            sprint = RawAnimation.begin().thenLoop("animation." + id + ".sprint");
            fly = RawAnimation.begin().thenLoop("animation." + id + ".fly");
            hover = RawAnimation.begin().thenLoop("animation." + id + ".hover");
        }

        /**
         * Called by draw before every render; since is the tick the emerge or recede began.
         */
        void update(boolean receding, long since) {
            this.receding = receding;
            this.since = since;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // Transition time 0, so a change between emerge and recede shows at once.
            controllers.add(new AnimationController<>(this, "form", 0, state -> {
                var controller = state.getController();
                // A flip resets the controller so the new emerge or recede plays from its first
                // frame.
                if (receding != was) {
                    was = receding;
                    controller.forceAnimationReset();
                }
                // For example, with EMERGE 20 and the look created 25 ticks after since, 25 > 24
                // gives speed 40. A look created late, such as a player coming into range, then
                // jumps to its held pose.
                double since = getTick(this) - this.since;
                // Well past the emerge time, run fast so the held pose is reached at once.
                controller.setAnimationSpeed(!receding && since > AntiMagicFormClient.EMERGE[form] + 4 ? 40 : 1);
                return state.setAndContinue(receding ? recede : emerge);
            }));
            // A 6-tick transition blends between movement clips.
            if (form >= 2) // forms 2 and up also follow the player's movement
            controllers.add(new AnimationController<>(this, "motion", 6, state -> {
                // Aloft means off the ground, not swimming, riding or climbing.
                boolean aloft = !player.onGround() && !player.isInWater() && !player.isPassenger()
                        && !player.onClimbable();
                double speed = player.getDeltaMovement().horizontalDistance();
                // Horizontal speed above 0.45 blocks per tick flies; slower drifts in the air
                // hover.
                if (aloft) return state.setAndContinue(speed > 0.45 ? fly : hover);
                // Walking is judged by the limb swing speed, and a sleeping player counts as
                // still.
                boolean moving = player.walkAnimation.speed() > 0.04f && !player.isSleeping();
                return state.setAndContinue(moving ? (player.isSprinting() ? sprint : walk) : idle);
            }));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object object) {
            // Game time plus partial tick, matching the fractional ticks of the layer.
            return player.level().getGameTime()
                    + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        }
    }

    private static final class Model extends GeoModel<FormLook> {
        private final ResourceLocation geo, texture, animation;

        /**
         * All three paths come from IDS, so a form's files share the name black_arm, black_form or
         * devil_union.
         */
        Model(int form) {
            geo = ResourceLocation.fromNamespaceAndPath("arcana", "geo/antimagic/" + IDS[form] + ".geo.json");
            texture = ResourceLocation.fromNamespaceAndPath("arcana", "textures/antimagic/" + IDS[form] + ".png");
            animation = ResourceLocation.fromNamespaceAndPath("arcana", "animations/antimagic/" + IDS[form] + ".animation.json");
        }

        @Override
        public ResourceLocation getModelResource(FormLook look) {
            return geo;
        }

        @Override
        public ResourceLocation getTextureResource(FormLook look) {
            return texture;
        }

        @Override
        public ResourceLocation getAnimationResource(FormLook look) {
            return animation;
        }
    }

    /** Smooth animated wave field in [0.18, 1], used to modulate alpha. */
    static double flow(double x, double y, double z, double t) {
        // w and w2 each stay in [-1, 1], so (w + 0.6 * w2) / 1.6 stays in [-1, 1] and n in [0, 1].
        // For example, n = 0.5 gives 0.5^1.5 ≈ 0.354, so 0.18 + 0.29 ≈ 0.47.
        double w = Math.sin(y * 3.4 - t * 0.09 + Math.sin(x * 2.7 + t * 0.031) * 1.3
                + Math.cos(z * 3.1 - t * 0.027) * 1.1);
        double w2 = Math.sin(y * 5.3 + x * 1.9 - z * 1.4 - t * 0.13 + 1.7);
        double n = 0.5 + 0.5 * (w + 0.6 * w2) / 1.6;
        return 0.18 + 0.82 * Math.pow(Math.clamp(n, 0, 1), 1.5);
    }

    private static final class Renderer extends GeoObjectRenderer<FormLook> {
        PlayerModel<?> parent;
        boolean slim;
        /**
         * Written by draw for each pass; hull > 0 marks an outline or glow pass.
         */
        float hull, flowX, flowY, flowZ;
        double flowTime;
        boolean veil;
        /**
         * Scratch centre written by renderCube and read by createVerticesOfQuad for the same cube,
         * so the two calls must run in that order.
         */
        private final Vector3f centre = new Vector3f();
        /**
         * Same geometry path as Model, used as the RaceMeshes lookup key.
         */
        private final ResourceLocation geo;
        final ResourceLocation mask;

        Renderer(int form) {
            super(new Model(form));
            geo = ResourceLocation.fromNamespaceAndPath("arcana", "geo/antimagic/" + IDS[form] + ".geo.json");
            mask = ResourceLocation.fromNamespaceAndPath("arcana", "textures/antimagic/" + IDS[form] + "_outline.png");
        }

        @Override
        public long getInstanceId(FormLook look) {
            // Same formula as key(), so each player and form gets its own animation instance.
            return look.player.getId() * 4L + look.form;
        }

        // Use the layer's pose as-is instead of the default object placement.
        @Override
        public void preRender(PoseStack pose, FormLook look, BakedGeoModel model, MultiBufferSource buffers,
                VertexConsumer buffer, boolean repeat, float partial, int light, int overlay, int color) {
            // Takes the current pose matrix as the object's placement, so the forms follow the
            // layer's body pose.
            this.objectRenderTranslations = new Matrix4f(pose.last().pose());
        }

        @Override
        public void renderRecursively(PoseStack pose, FormLook look, GeoBone bone, RenderType type,
                MultiBufferSource buffers, VertexConsumer buffer, boolean repeat, float partial, int light, int overlay,
                int color) {
            String name = bone.getName();
            // Only the bones matching the skin's arm width are drawn.
            if ((name.endsWith("_slim") && !slim) || (name.endsWith("_wide") && slim)) return;
            // Sheet bones are skipped in the outline and glow passes.
            if (hull > 0 && name.endsWith("_sheet")) return;

            // Anchor bones follow the matching part of the player model.
            ModelPart part = switch (bone.getName()) {
                case "head_anchor" -> parent.head;
                case "body_anchor" -> parent.body;
                case "left_arm_anchor" -> parent.leftArm;
                case "right_arm_anchor" -> parent.rightArm;
                case "left_leg_anchor" -> parent.leftLeg;
                case "right_leg_anchor" -> parent.rightLeg;
                default -> null;
            };
            // A bone that is not an anchor renders under whatever transform its parent set.
            if (part == null) {
                super.renderRecursively(pose, look, bone, type, buffers, buffer, repeat, partial, light, overlay, color);
                return;
            }
            // Skipping here also skips every child bone.
            if (!part.visible) return; // a hidden part hides what is anchored to it
            pose.pushPose();
            try {
                part.translateAndRotate(pose);
                // Move limb pivots back to the body's origin.
                if (part == parent.leftArm || part == parent.rightArm)
                    pose.translate((part == parent.leftArm ? -5 : 5) / 16f, -0.125f, 0);
                if (part == parent.leftLeg || part == parent.rightLeg)
                    pose.translate((part == parent.leftLeg ? -1.9f : 1.9f) / 16f, -0.75f, 0);
                // Player model space points Y down; flip so the bones stand upright.
                pose.scale(1, -1, 1);
                // Applied after the flip, so this 1.5 blocks (24 pixels) moves along the flipped Y
                // axis.
                pose.translate(0, -1.5, 0);
                super.renderRecursively(pose, look, bone, type, buffers, buffer, repeat, partial, light, overlay, color);
            } finally {
                pose.popPose();
            }
        }

        // Extra meshes attached to the bone are drawn after its cubes.
        @Override
        public void renderCubesOfBone(PoseStack pose, GeoBone bone, VertexConsumer buffer, int light, int overlay,
                int color) {
            // Hidden bones still reach super but get no extra meshes. The veil uses a fixed packed
            // colour, while the other passes pass the hull size so extra meshes inflate with the
            // cubes.
            super.renderCubesOfBone(pose, bone, buffer, light, overlay, color);
            if (!bone.isHidden()) {
                if (veil)
                    RaceMeshes.renderFacing(geo, bone.getName(), pose, buffer, light, overlay, -1409286145); // 0xABFFFFFF
                else
                    RaceMeshes.render(geo, bone.getName(), pose, buffer, light, overlay, color, hull);
            }
        }

        // Veil pass: only quads facing the viewer, white with an alpha that is
        // thinner where the surface faces the viewer and modulated by the flow field.
        private void veil(GeoQuad quad, Matrix4f poseState, Vector3f normal, VertexConsumer buffer,
                int light, int overlay) {
            // Corners are transformed first so the facing test can use view-space positions.
            org.joml.Vector4f[] corners = new org.joml.Vector4f[4];
            int i = 0;
            for (GeoVertex vertex : quad.vertices()) {
                Vector3f p = vertex.position();
                corners[i++] = poseState.transform(new org.joml.Vector4f(p.x(), p.y(), p.z(), 1));
            }
            // Only the first corner is tested; quads facing away are skipped whole.
            if (!RaceMeshes.facesViewer(normal, corners[0].x(), corners[0].y(), corners[0].z())) return;
            i = 0;
            for (GeoVertex vertex : quad.vertices()) {
                org.joml.Vector4f c = corners[i++];
                // How directly the surface faces the view ray through this corner.
                double length = Math.sqrt(c.x() * c.x() + c.y() * c.y() + c.z() * c.z());
                // A corner at the origin counts as seen head-on.
                double facing = length < 1e-5 ? 1 : Math.abs(
                        normal.x() * c.x() + normal.y() * c.y() + normal.z() * c.z()) / length;
                // flowTime is scaled by 0.8, so the veil's pattern moves slower than the hull's.
                double current = flow(c.x() + flowX + 0.7, (c.y() + flowY) * 0.8, c.z() + flowZ, flowTime * 0.8);
                // For example, head-on (facing 1) with current 1 gives 0.86 * 0.62 ≈ 0.533, alpha
                // 136; edge-on gives 0.86, alpha 219.
                double alpha = VEIL * (1 - 0.38 * Math.pow(facing, 1.3))
                        * (0.8 + 0.2 * current);
                // White, with the computed alpha in the top byte.
                buffer.addVertex(c.x(), c.y(), c.z(), (((int) Math.round(alpha * 255)) << 24) | 0xFFFFFF,
                        vertex.texU(), vertex.texV(), overlay, light, normal.x(), normal.y(), normal.z());
            }
        }

        // Hull passes need the cube's centre to push its corners outward.
        @Override
        public void renderCube(PoseStack pose, GeoCube cube, VertexConsumer buffer, int light, int overlay, int color) {
            // Only hull passes need the centre, so veil and plain passes skip the averaging.
            if (this.hull > 0) {
                centre.zero();
                int n = 0;
                for (GeoQuad quad : cube.quads()) {
                    // Null quads are skipped, and n counts only the vertices actually summed.
                    if (quad == null) continue;
                    for (GeoVertex vertex : quad.vertices()) {
                        centre.add(vertex.position());
                        n++;
                    }
                }
                // n stays 0 only with no quads, which leaves the centre at the origin.
                if (n > 0) centre.div(n);
            }
            super.renderCube(pose, cube, buffer, light, overlay, color);
        }

        // Hull passes draw the back faces of the inflated cube, pushed back,
        // so only a rim around the silhouette shows; alpha follows the flow field.
        @Override
        public void createVerticesOfQuad(GeoQuad quad, Matrix4f poseState, Vector3f normal, VertexConsumer buffer,
                int light, int overlay, int color) {
            // With hull 0 a quad draws as veil or as a plain GeckoLib quad.
            if (this.hull <= 0 && veil) {
                veil(quad, poseState, normal, buffer, light, overlay);
                return;
            }
            if (this.hull <= 0) {
                super.createVerticesOfQuad(quad, poseState, normal, buffer, light, overlay, color);
                return;
            }
            org.joml.Vector4f[] corners = new org.joml.Vector4f[4];
            int i = 0;
            for (GeoVertex vertex : quad.vertices()) {
                Vector3f p = vertex.position();
                // Each coordinate moves hull units away from the centre along its axis; for
                // example x = 2 with centre 0 and hull 0.02 becomes 2.02. A coordinate equal to
                // the centre moves in the positive direction.
                float x = p.x() + Math.copySign(this.hull, p.x() - centre.x);
                float y = p.y() + Math.copySign(this.hull, p.y() - centre.y);
                float z = p.z() + Math.copySign(this.hull, p.z() - centre.z);
                corners[i++] = poseState.transform(new org.joml.Vector4f(x, y, z, 1)); // to view space
            }
            // Front faces are dropped and only back faces of the inflated cube stay, so the body
            // hides them except at the silhouette rim.
            if (RaceMeshes.facesViewer(normal, corners[0].x(), corners[0].y(), corners[0].z()))
                return;

            i = 0;
            // Split out of the pass colour: for example, 140 in the day outline pass.
            int alpha = color >>> 24;
            int rgb = color & 0xFFFFFF;
            for (GeoVertex vertex : quad.vertices()) {
                org.joml.Vector4f corner = corners[i++];
                Vector3f at = new Vector3f(corner.x(), corner.y(), corner.z());
                // With alpha 140, a ranges from about 25 (0.18 * 140) to 140.
                int a = (int) Math.round(alpha * flow(
                        corner.x() + flowX, corner.y() + flowY, corner.z() + flowZ, flowTime));
                // Pushed back by hull + 0.06, further than the inflation, so the rim stays behind
                // the body's surface.
                RaceMeshes.pushBack(at, this.hull + 0.06F);
                buffer.addVertex(at.x(), at.y(), at.z(), (a << 24) | rgb, vertex.texU(), vertex.texV(),
                        overlay, light, normal.x(), normal.y(), normal.z());
            }
        }
    }
}
