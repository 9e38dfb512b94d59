package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.antimagic.AntiMagicForms;
import dev.arcana.magic.antimagic.AntiMagicPackets;
import dev.arcana.race.client.RaceMeshes;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;

import org.joml.Vector3f;

/** Client side of the Anti-Magic forms: synced form state and the first-person arm cloak. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AntiMagicFormClient {
    /** Per-entity form state as last seen. */
    static final class State {
        /** Current form (0 none). */
        int form;
        /** Game time it was gained. */
        long since;
        /** Form most recently shed (for the reverse animation). */
        int previous;
        /** Game time it was shed. */
        long ended;
        /** Wears the Anti-Magic aura. */
        boolean anti;
    }

    /** States by entity id, including remote players. */
    private static final Map<Integer, State> STATES = new HashMap<>();

    /** Emerge durations per form, in ticks. */
    static final int[] EMERGE = {0, 22, 30, 38};
    /** Reverse durations per form, in ticks. */
    static final int[] RECEDE = {0, 18, 24, 30};

    /** Wing power per form. */
    private static final double[] WINGS = AntiMagicForms.WINGS;
    /** Kick scale per form. */
    private static final double[] KICK = AntiMagicForms.KICK;

    /** The cloak texture. */
    static final ResourceLocation BLACK = ResourceLocation.fromNamespaceAndPath("arcana",
            "textures/antimagic/black_skin.png");
    /** White mask for the outline and glow passes. */
    static final ResourceLocation WHITE = ResourceLocation
            .fromNamespaceAndPath("arcana", "textures/races/effect_white.png");
    /** Outline and glow render types by mask. */
    private static final Map<ResourceLocation, RenderType> OUTLINES = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> GLOWS = new HashMap<>();
    /** The contact outline on the white mask. */
    static final RenderType OUTLINE = outline(WHITE);
    /** The additive glow on the white mask. */
    static final RenderType GLOW = glow(WHITE);

    /** The rim glow colour: Anti-Magic red. */
    static final int RED = 0xE0283A;
    /** The contact outline colour. */
    static final int RIM = 0x9A1A2C;

    /** Translucent, unculled outline type for the given mask, writing colour only. */
    static RenderType outline(ResourceLocation mask) {
        // Render types are cached per mask, so each mask creates its type only once. That keeps a
        // single batch per mask in the buffer source.
        return OUTLINES.computeIfAbsent(mask,
                m -> RenderType.create("arcana_antimagic_outline", DefaultVertexFormat.NEW_ENTITY,
                        VertexFormat.Mode.QUADS, 1536, false, true,
                        RenderType.CompositeState.builder()
                                .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                                .setTextureState(new RenderStateShard.TextureStateShard(m, false, false))
                                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                                .setCullState(RenderStateShard.NO_CULL)
                                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                                .createCompositeState(false)));
    }

    /** Packed light in [0,1]: the brighter of sky (scaled by daylight) and block channels. */
    static double brightness(int light) {
        ClientLevel lvl = Minecraft.getInstance().level;
        // A sky flash counts as full daylight. With no level loaded, the sky counts as fully
        // bright.
        double sky = lvl == null ? 1.0 : (lvl.getSkyFlashTime() > 0 ? 1.0 : lvl.getSkyDarken(1f));
        // Sky light is remapped so a darkness factor of 0.2 gives 0 and 1.0 gives 1. Full sky
        // light at darkness 0.6 gives 15/15 * 0.4/0.8 = 0.5, which is still below the 0.55 glow
        // threshold.
        return Math.max(LightTexture.block(light) / 15.0,
                LightTexture.sky(light) / 15.0 * (sky - 0.2) / (1.0 - 0.2));
    }

    /** Additive (lightning) variant of the outline type. */
    static RenderType glow(ResourceLocation mask) {
        return GLOWS.computeIfAbsent(mask,
                m -> RenderType.create("arcana_antimagic_outline_glow", DefaultVertexFormat.NEW_ENTITY,
                        VertexFormat.Mode.QUADS, 1536, false, true,
                        RenderType.CompositeState.builder()
                                .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                                .setTextureState(new RenderStateShard.TextureStateShard(m, false, false))
                                .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                                .setCullState(RenderStateShard.NO_CULL)
                                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                                .createCompositeState(false)));
    }

    /** Draws the cube grown by g as a hull, emitting only the faces that do not face the viewer, each corner pushed back by the growth plus a small margin. */
    static void hull(PoseStack.Pose a, ModelPart.Cube box, VertexConsumer buf, float g, int argb) {
        // Cube bounds are in model pixels, so dividing by 16 converts them to blocks after growing
        // each side by g.
        float x0 = (box.minX - g) / 16f, y0 = (box.minY - g) / 16f, z0 = (box.minZ - g) / 16f;
        float x1 = (box.maxX + g) / 16f, y1 = (box.maxY + g) / 16f, z1 = (box.maxZ + g) / 16f;
        float[][][] faces = {
                { { x0, y0, z0 }, { x0, y0, z1 }, { x0, y1, z1 }, { x0, y1, z0 },
                        { -1, 0, 0 } },
                { { x1, y0, z0 }, { x1, y1, z0 }, { x1, y1, z1 }, { x1, y0, z1 },
                        { 1, 0, 0 } },
                { { x0, y0, z0 }, { x1, y0, z0 }, { x1, y0, z1 }, { x0, y0, z1 },
                        { 0, -1, 0 } },
                { { x0, y1, z0 }, { x0, y1, z1 }, { x1, y1, z1 }, { x1, y1, z0 },
                        { 0, 1, 0 } },
                { { x0, y0, z0 }, { x0, y1, z0 }, { x1, y1, z0 }, { x1, y0, z0 },
                        { 0, 0, -1 } },
                { { x0, y0, z1 }, { x1, y0, z1 }, { x1, y1, z1 }, { x0, y1, z1 },
                        { 0, 0, 1 } } };
        float[][] uv = { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } };
        for (float[][] f : faces) {
            // The normal and the first corner are both taken in view space for the facing test;
            // the first corner stands in for the face's position.
            Vector3f n = a.normal().transform(new Vector3f(f[4][0], f[4][1], f[4][2]));
            Vector3f center = a.pose().transformPosition(new Vector3f(f[0][0], f[0][1], f[0][2]));
            // Only faces turned away from the viewer are drawn. The back of the grown box then
            // shows around the real arm as a rim, not over it.
            if (!RaceMeshes.facesViewer(n, center.x, center.y, center.z)) {
                for (int i = 0; i < 4; i++) {
                    Vector3f p = a.pose().transformPosition(new Vector3f(f[i][0], f[i][1], f[i][2]));
                    // Each corner is pushed by the growth in blocks plus 0.06. With g = 0.25 that
                    // is 0.25/16 + 0.06 ≈ 0.0756.
                    RaceMeshes.pushBack(p, g / 16f + 0.06f);
                    buf.addVertex(p.x, p.y, p.z).setColor(argb)
                            .setUv(uv[i][0], uv[i][1])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(0xF000F0)
                            .setNormal(n.x, n.y, n.z);
                }
            }
        }
    }

    private AntiMagicFormClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The packet hook is set on the main thread through enqueueWork. Until setup runs, form
        // updates are not applied here.
        event.enqueueWork(() -> AntiMagicPackets.form = AntiMagicFormClient::received);
    }

    /** Adds the form layer to every player renderer. */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model model : event.getSkins()) {
            if (event.getSkin(model) instanceof PlayerRenderer renderer)
                renderer.addLayer(new FormLayer(renderer));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // All per-entity state is dropped on logout, because entity ids are not carried from one
        // session to the next.
        STATES.clear();
        FormLayer.clear();
        FormAnchors.clear();
    }

    /** Applies a form update. Leaving a held form starts its reverse animation. */
    private static void received(AntiMagicPackets.Form p) {
        // Remote players get a state too, so an update for any entity id creates one. The map is
        // only emptied on logout.
        State s = STATES.computeIfAbsent(p.entity(), id -> new State());
        s.anti = p.anti();
        // A repeat of the current form only refreshes the aura flag. It must not reset since, or
        // the emerge animation would start again.
        if (p.form() == s.form)
            return;
        // Only a form that was actually held starts a recede. Going from 0 to a form leaves
        // previous and ended untouched, so an older recede may still be playing.
        if (s.form > 0) { // the old form recedes
            s.previous = s.form;
            // The recede is timed from the packet's time, not the local clock, so every client
            // animates the loss from the same moment.
            s.ended = p.since();
        }
        s.form = p.form();
        s.since = p.since();
    }

    /** The entity's form state, or null if none was received. */
    @Nullable
    static State state(int entityId) {
        return STATES.get(entityId);
    }

    /** True while the entity wears the Anti-Magic aura. */
    public static boolean anti(@Nullable Entity e) {
        if (e == null)
            return false;
        State s = STATES.get(e.getId());
        return s != null && s.anti;
    }

    /** The form as last seen (0 if none). */
    public static int form(Player p) {
        State s = STATES.get(p.getId());
        return s == null ? 0 : s.form;
    }

    /** The local player's form. */
    private static int localForm() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null)
            return 0;
        return form(mc.player);
    }

    /** The local form's wing power. */
    public static double localWingPower() {
        // This indexes by form number, so every form that can arrive must have an entry in WINGS,
        // and likewise in KICK. The same holds for EMERGE and RECEDE.
        return WINGS[localForm()];
    }

    /** The local form's kick scale. */
    public static double localKick() {
        return KICK[localForm()];
    }

    /** Smoothstep of x clamped to [0,1]. */
    static double smooth(double x) {
        x = Math.clamp(x, 0.0, 1.0);
        return x * x * (3 - 2 * x);
    }

    /** The shown scale of one arm (0..1): the form's emerge from its gain point, or the previous form's reverse from its loss. */
    private static double armShown(State s, int arm, long now, float pt) {
        double t = now + pt;
        double shown = 0;
        if (covers(s.form, arm))
            shown = smooth((t - s.since) / (EMERGE[s.form] * 0.45));
        // The recede runs only for RECEDE[previous] ticks after the loss. After that the previous
        // form no longer affects this arm, even though previous is never cleared.
        if (s.previous > 0 && covers(s.previous, arm) && t - s.ended < RECEDE[s.previous])
            // The recede holds for the first 40% of its time, then shrinks; the larger scale wins.
            shown = Math.max(shown, 1 - smooth((t - s.ended - RECEDE[s.previous] * 0.4) / (RECEDE[s.previous] * 0.6)));
        return shown;
    }

    /** Forms 1-2 cover the right arm only; forms 3 and up cover both arms. */
    static boolean covers(int form, int arm) {
        // Arm 0 is the right arm.
        return form >= 1 && (arm == 0 || form >= 3);
    }

    /** First person: the black cloak, the pulsing outline and, in the dark, the glow over the rendered arm, scaled by how far the form is shown. */
    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        State s = STATES.get(player.getId());
        if (s == null)
            return;
        int arm = event.getArm() == HumanoidArm.RIGHT ? 0 : 1;
        Level level = player.level();
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        double shown = armShown(s, arm, level.getGameTime(), pt);
        // Arms shown at 1% or less are skipped, which also covers arms whose form does not include
        // them.
        if (shown <= 0.01)
            return;
        if (Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer r) {
            PlayerModel<AbstractClientPlayer> model = r.getModel();
            ModelPart part = arm == 0 ? model.rightArm : model.leftArm;
            PoseStack pose = event.getPoseStack();
            GuardClient.draw("Anti-Magic forms (first person)", pose, () -> {
                // The rotations are saved and restored around all passes, because the model part
                // is shared with the third-person renderer.
                float savedX = part.xRot, savedY = part.yRot, savedZ = part.zRot;
                part.xRot = 0; // the third-person swing must not move the first-person hand box
                // Three passes: the cloak, the outline, the night glow.
                for (int pass = 0; pass < 3; pass++) {
                    pose.pushPose();
                    // The translations and scale below run in reverse when applied. The scale is
                    // centred 10 pixels down from the part's pivot, and the pose then returns to
                    // the pivot.
                    pose.translate(part.x / 16f, part.y / 16f, part.z / 16f); // to the shoulder
                    // Scale about the shoulder's height inside the box, so the cloak grows from the shoulder.
                    pose.translate(0, 10f / 16f, 0);
                    // The width is always 1.12 so the cloak sits just outside the skin, while the
                    // height follows the shown scale.
                    pose.scale(1.12f, (float) shown * 1.03f, 1.12f);
                    pose.translate(0, -10f / 16f, 0);
                    pose.translate(-part.x / 16f, -part.y / 16f, -part.z / 16f);
                    if (pass == 0) {
                        // The arm in translucent black.
                        part.render(pose, event.getMultiBufferSource().getBuffer(RenderType.entityTranslucentCull(BLACK)),
                                event.getPackedLight(), OverlayTexture.NO_OVERLAY, 0xA6FFFFFF);
                    } else if (pass == 1) {
                        // The pulsing outline, stronger in bright light.
                        boolean glow = brightness(event.getPackedLight()) > 0.55;
                        double t = (double) level.getGameTime() + pt;
                        // Alpha swings between 0.10 and 1.00 of the base, about 14 to 140 in
                        // bright light or 11 to 112 in the dark; the inner sine slowly shifts the
                        // phase so the pulse never settles into a fixed rhythm.
                        int a = (int) ((glow ? 140 : 112) * (0.55 + 0.45 * Math.sin(t * 0.07 + Math.sin(t * 0.023) * 1.5)));
                        VertexConsumer buf = event.getMultiBufferSource().getBuffer(OUTLINE);
                        // The outline grows each cube by 0.25 pixel. The glow below grows it by
                        // 0.7 pixel with a fixed, faint alpha.
                        part.visit(pose, (fa, path, i, cube) -> hull(fa, cube, buf, 0.25f, a << 24 | RIM));
                    } else if (brightness(event.getPackedLight()) <= 0.55) {
                        // The glow shows only in the dark.
                        VertexConsumer buf = event.getMultiBufferSource().getBuffer(GLOW);
                        part.visit(pose, (fa, path, i, cube) -> hull(fa, cube, buf, 0.7f, 0x229A1A2C));
                    }
                    pose.popPose();
                }
                part.xRot = savedX;
                part.yRot = savedY;
                part.zRot = savedZ;
            });
        }
    }
}
