/*
 * Keeps client-side state for a two-player merged "concord" body and draws its effects. Link
 * packets store a Body per session, which later lookups find by either participant's UUID for the
 * name, the nameplate, the pilot entity and a composite skin. Cinematic packets store a Form per
 * session, which drives a white silhouette of each participant and then an expanding, breaking-up
 * orb drawn after particles, until it expires. The composite skin is re-checked at most every 20
 * game ticks by reading both source skins back from the GPU and splicing regions of the second
 * into the first. clear() releases registered skin textures and empties both maps.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.newspells.ConcordPackets;
import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ConcordAvatar {
    /**
     * Solid-white texture shared by the silhouette and the orb; white() registers it lazily before
     * either draws.
     */
    private static final ResourceLocation WHITE =
            ResourceLocation.parse("arcana:concord/white");
    /**
     * Keyed by session id; body() scans the values, so a player found in several sessions resolves
     * to whichever one HashMap iteration reaches first.
     */
    private static final Map<UUID, Body> BODIES = new HashMap<>();
    /**
     * Keyed by session id; a new non-ending cinematic packet replaces any form already stored for
     * that session.
     */
    private static final Map<UUID, Form> FORMS = new HashMap<>();
    /**
     * Not reset by clear(), so the white texture is registered once for the rest of the client
     * run.
     */
    private static boolean whiteReady;

    private static void white() {
        if (whiteReady) return;
        // The image is handed to the DynamicTexture and is not closed here.
        final var image = new NativeImage(64, 64, false);
        image.fillRect(0, 0, 64, 64, 0xFFFFFFFF);
        Minecraft.getInstance().getTextureManager().register(WHITE, new DynamicTexture(image));
        whiteReady = true;
    }

    public static void link(ConcordPackets.Link packet) {
        // The link is overwritten even when the Body already exists, so later packets update names
        // and participants without discarding the composed skin.
        if (packet.active()) BODIES.computeIfAbsent(packet.session(), ignored -> new Body(packet)).link = packet;
        else {
            // On deactivation the session's composite skin texture is released along with the
            // Body.
            final var old = BODIES.remove(packet.session());
            if (old != null && old.skin != null)
                Minecraft.getInstance().getTextureManager().release(old.skin.texture());
        }
    }

    public static void cinematic(ConcordPackets.Cinematic packet) {
        final var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // born is the packet's start tick rather than the local receive time, so every age below
        // is measured from the server's start.
        if (!packet.ending()) FORMS.put(packet.session(), new Form(packet, packet.started()));
        else {
            final var form = FORMS.get(packet.session());
            // Only the first ending packet is stamped, so a duplicate cannot push the exit later
            // or change the joined flag.
            if (form != null && form.ended < 0) {
                form.ended = mc.level.getGameTime();
                form.joined = packet.joined();
            }
        }
    }

    /**
     * Matches the entity's UUID against the pilot or partner of each stored link; returns null
     * when neither matches.
     */
    private static Body body(Entity player) {
        for (final var body : BODIES.values())
            if (body.link.pilot().equals(player.getUUID())
                    || body.link.partner().equals(player.getUUID())) return body;
        return null;
    }

    public static String name(Entity player) {
        return nameText(player).getString();
    }

    public static Component nameText(Entity player) {
        final var body = body(player);
        // Falls back to a translatable placeholder when the entity is in no concord.
        return body == null ? Component.translatable("arcana.hud.concord.name") : ArcanaText.user(body.link.name());
    }

    public static AbstractClientPlayer pilot(Entity player) {
        if (player == null) return null;
        final var body = body(player);
        final var mc = Minecraft.getInstance();
        // Resolves the pilot by its entity id in the current level; yields null if that entity is
        // not loaded or is not a client player.
        return body != null && mc.level != null
                && mc.level.getEntity(body.link.pilotId()) instanceof AbstractClientPlayer pilot
                ? pilot : null;
    }

    public static PlayerSkin skin(AbstractClientPlayer player, PlayerSkin original) {
        final var mc = Minecraft.getInstance();
        final var body = body(player);
        // GPU readback needs the render thread, so calls from elsewhere get the unchanged skin.
        if (body == null || mc.level == null || mc.getConnection() == null
                || !RenderSystem.isOnRenderThread()) return original;
        final var tick = mc.level.getGameTime();
        // checked starts at -100, so the first call always checks; with tick 5 the difference is
        // 105, which passes the 20-tick throttle.
        if (tick - body.checked >= 20) {
            body.checked = tick;
            final var firstInfo = mc.getConnection().getPlayerInfo(body.link.first());
            final var secondInfo = mc.getConnection().getPlayerInfo(body.link.second());
            // If either participant's player info is missing, nothing changes and the check
            // repeats 20 ticks later.
            if (firstInfo != null && secondInfo != null) {
                final var first = firstInfo.getSkin();
                final var second = secondInfo.getSkin();
                // Recomposes when no composite exists yet or when either source texture location
                // differs from the one last used.
                if (body.skin == null || !first.texture().equals(body.firstTexture)
                        || !second.texture().equals(body.secondTexture)) compose(body, first, second);
            }
        }
        return body.skin == null ? original : body.skin;
    }

    // Reads the skin back from the GPU, scaled to 64x64; slim arms are stretched to the wide layout.
    private static NativeImage read(PlayerSkin skin) {
        final var manager = Minecraft.getInstance().getTextureManager();
        // The previous binding is restored in finally so GL state seen by later rendering is
        // unchanged, even when this returns early.
        final int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            manager.getTexture(skin.texture()).bind();
            final int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            final int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // Out-of-range sizes return null, which makes compose abort without touching the Body.
            if (w < 64 || h < 64 || w > 2048 || h > 2048) return null;
            try (final var source = new NativeImage(w, h, false)) {
                source.downloadTexture(0, false);
                final var out = new NativeImage(64, 64, false);
                // Nearest-pixel downscale into 64-space: with w = 128, x = 10 samples source
                // column 20.
                for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++)
                    out.setPixelRGBA(x, y, source.getPixelRGBA(x * w / 64, y * h / 64));
                // Slim arms are 3 pixels wide, so the four arm and sleeve areas at these origins
                // are rebuilt 4 wide from the source.
                if (skin.model() == PlayerSkin.Model.SLIM) {
                    widen(out, source, w, h, 40, 16);
                    widen(out, source, w, h, 40, 32);
                    widen(out, source, w, h, 32, 48);
                    widen(out, source, w, h, 48, 48);
                }
                return out;
            }
        } finally {
            GlStateManager._bindTexture(previous);
        }
    }

    private static void widen(NativeImage out, NativeImage source, int sw, int sh, int u, int v) {
        // The top face at u+4 and the bottom face at u+7 (3 wide) are stretched to 4 wide, the
        // bottom moving to u+8 as in the wide layout.
        face(out, source, sw, sh, u + 4, v, 3, 4, u + 4, v, 4, 4);
        face(out, source, sw, sh, u + 7, v, 3, 4, u + 8, v, 4, 4);
        // Side faces keep their 4 width but shift one column right for each preceding 3-wide face,
        // ending at u+12.
        face(out, source, sw, sh, u, v + 4, 4, 12, u, v + 4, 4, 12);
        face(out, source, sw, sh, u + 4, v + 4, 3, 12, u + 4, v + 4, 4, 12);
        face(out, source, sw, sh, u + 7, v + 4, 4, 12, u + 8, v + 4, 4, 12);
        face(out, source, sw, sh, u + 11, v + 4, 3, 12, u + 12, v + 4, 4, 12);
    }

    private static void face(NativeImage out, NativeImage source, int sw, int sh, int sx, int sy,
            int width, int height, int dx, int dy, int dw, int dh) {
        // Each target pixel maps back into the source rectangle and then to source resolution;
        // with width 3 and dw 4, x = 0,1,2,3 samples offsets 0,0,1,2.
        for (int y = 0; y < dh; y++) for (int x = 0; x < dw; x++)
            out.setPixelRGBA(dx + x, dy + y, source.getPixelRGBA(
                    (sx + x * width / dw) * sw / 64,
                    (sy + y * height / dh) * sh / 64));
    }

    // Starts from the first skin and takes the legs and one side of head, torso and arms from the second.
    private static void compose(Body body, PlayerSkin first, PlayerSkin second) {
        // try-with-resources closes both readbacks, skipping a null; out is kept open because its
        // DynamicTexture takes it over.
        try (final var a = read(first); final var b = read(second)) {
            // On failure firstTexture and secondTexture stay unchanged, so the next throttled
            // check tries again.
            if (a == null || b == null) return;
            final var out = new NativeImage(64, 64, false);
            out.copyFrom(a);
            // These four blocks together replace the whole band y = 48..63 with the second skin's
            // pixels.
            rectangle(out, b, 16, 48, 16, 16);
            rectangle(out, b, 32, 48, 16, 16);
            rectangle(out, b, 0, 48, 16, 16);
            rectangle(out, b, 48, 48, 16, 16);
            // Called at x = 0 for the base layer and x = 32 for the overlay.
            head(out, b, 0, 0);
            head(out, b, 32, 0);
            // y = 16 is the base layer and y = 32 the overlay, using the same column offsets.
            torso(out, b, 16);
            torso(out, b, 32);
            // The location is derived from the session, so a recompose registers under the same
            // name as the previous composite.
            final var texture = ResourceLocation.fromNamespaceAndPath("arcana",
                    "concord/" + body.link.session());
            Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(out));
            // Marked WIDE because read() has already widened slim arms; no URL, cape or elytra is
            // set.
            body.skin = new PlayerSkin(texture, null, null, null, PlayerSkin.Model.WIDE, false);
            body.firstTexture = first.texture();
            body.secondTexture = second.texture();
        }
    }

    private static void rectangle(NativeImage out, NativeImage source, int x, int y, int w, int h) {
        for (int yy = y; yy < y + h; yy++)
            for (int xx = x; xx < x + w; xx++) out.setPixelRGBA(xx, yy, source.getPixelRGBA(xx, yy));
    }

    private static void head(NativeImage out, NativeImage b, int x, int y) {
        // Copies top-row columns x+12..15 and x+20..23, then face-row columns x+12..27, all from
        // the second skin.
        rectangle(out, b, x + 12, y, 4, 8);
        rectangle(out, b, x + 20, y, 4, 8);
        rectangle(out, b, x + 12, y + 8, 4, 8);
        rectangle(out, b, x + 16, y + 8, 8, 8);
        rectangle(out, b, x + 24, y + 8, 4, 8);
    }

    private static void torso(NativeImage out, NativeImage b, int y) {
        // Copies columns 24..27 and 32..35 of the 4-tall top row and columns 24..35 of the 12-tall
        // face row.
        rectangle(out, b, 24, y, 4, 4);
        rectangle(out, b, 32, y, 4, 4);
        rectangle(out, b, 24, y + 4, 4, 12);
        rectangle(out, b, 28, y + 4, 4, 12);
        rectangle(out, b, 32, y + 4, 4, 12);
    }

    /**
     * Returns true after drawing a white silhouette for a participant (matched by entity id) of an
     * unended form younger than 76 ticks; otherwise draws nothing and returns false.
     */
    public static boolean whitePlayer(RenderPlayerEvent.Pre event) {
        final var mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        for (var form : FORMS.values()) {
            if (form.ended >= 0 || event.getEntity().getId() != form.packet.first()
                    && event.getEntity().getId() != form.packet.second()) continue;
            // Uses the partial tick so the slide and hop animate smoothly between game ticks.
            final double age = (double) mc.level.getGameTime() + event.getPartialTick() - form.born;
            if (age >= 76) continue;
            white();
            final var player = (AbstractClientPlayer) event.getEntity();
            final var pose = event.getPoseStack();
            @SuppressWarnings("unchecked") final var model =
                    (PlayerModel<AbstractClientPlayer>) event.getRenderer().getModel();
            final var current = player.getPosition(event.getPartialTick());
            // Offsets the model from its current position toward the form's point; the progress
            // argument is 0 at age 12 and 1 at age 42.
            final var delta = form.packet.at().subtract(current)
                    .scale(ArtsGeometry.smooth((age - 12) / 30));
            pose.pushPose();
            // The sine term adds a hop of up to 0.18 blocks around the middle of the slide.
            pose.translate(delta.x, delta.y + Math.sin(ArtsGeometry.smooth((age - 12) / 30) * Math.PI) * 0.18, delta.z);
            pose.mulPose(Axis.YP.rotationDegrees(180 - player.yBodyRot));
            // Applies the usual living-entity flip, 0.9375 player scale and -1.501 offset itself,
            // since the model is drawn outside the normal render path.
            pose.scale(-0.9375F * player.getScale(), -0.9375F * player.getScale(), 0.9375F * player.getScale());
            pose.translate(0, -1.501, 0);
            // Clears swing, riding, crouch and held-item arm poses so they do not carry into the
            // silhouette.
            model.attackTime = 0;
            model.riding = false;
            model.crouching = false;
            model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
            model.setAllVisible(true);
            // Zero limb swing and no head turn give an idle pose, with only the bob driven by the
            // age argument.
            model.setupAnim(player, 0, 0, player.tickCount + event.getPartialTick(), 0, 0);
            // The eyes render type with the white texture draws a full-bright glowing shape.
            model.renderToBuffer(pose, event.getMultiBufferSource()
                            .getBuffer(RenderType.eyes(WHITE)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
            pose.popPose();
            return true;
        }
        return false;
    }

    /**
     * When ConcordClient asks for a reveal, draws the player upright facing
     * ConcordClient.revealFacing(), using the player's current skin texture.
     */
    public static boolean revealPlayer(RenderPlayerEvent.Pre event) {
        if (!ConcordClient.reveal(event.getEntity())) return false;
        final var player = (AbstractClientPlayer) event.getEntity();
        final var pose = event.getPoseStack();
        @SuppressWarnings("unchecked") final var model =
                (PlayerModel<AbstractClientPlayer>) event.getRenderer().getModel();
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180 - ConcordClient.revealFacing()));
        pose.scale(-0.9375F * player.getScale(), -0.9375F * player.getScale(), 0.9375F * player.getScale());
        pose.translate(0, -1.501, 0);
        model.attackTime = 0;
        model.riding = false;
        model.crouching = false;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        model.setAllVisible(true);
        model.setupAnim(player, 0, 0, player.tickCount + event.getPartialTick(), 0, 0);
        // Head rotation is zeroed after setupAnim, and the hat copies it so the overlay stays
        // aligned.
        model.head.yRot = 0;
        model.head.xRot = 0;
        model.hat.copyFrom(model.head);
        // Arms are splayed slightly, and the sleeves copy them for the same reason.
        model.leftArm.zRot = -0.08F;
        model.rightArm.zRot = 0.08F;
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightSleeve.copyFrom(model.rightArm);
        model.renderToBuffer(pose,
                event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(
                        player.getSkin().texture())),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        pose.popPose();
        return true;
    }

    @SubscribeEvent
    public static void nameplate(RenderNameTagEvent event) {
        final var body = body(event.getEntity());
        // Any entity that belongs to a concord gets the concord name on its nameplate.
        if (body != null) event.setContent(ArcanaText.user(body.link.name()));
    }

    @SubscribeEvent
    public static void orbs(RenderLevelStageEvent event) {
        // Draws once per frame at the after-particles stage and does nothing while no form exists.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || FORMS.isEmpty()) return;
        final var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        white();
        final double now = (double) mc.level.getGameTime() + event.getPartialTick()
                .getGameTimeDeltaPartialTick(false);
        // Drops forms from another dimension, older than 116 ticks, or ended more than 36 ticks
        // (joined) or 24 ticks ago.
        FORMS.values().removeIf(form -> !form.packet.dimension()
                .equals(mc.level.dimension().location())
                || now - form.born > 116
                || form.ended >= 0 && now - form.ended > (form.joined ? 36 : 24));
        final var buffer = mc.renderBuffers().bufferSource();
        final var mesh = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        final var pose = event.getPoseStack().last().pose();
        final var cameraPos = event.getCamera().getPosition();
        for (var form : FORMS.values()) {
            double age = now - form.born;
            // A form not ended by a packet ends on its own after 76 ticks, stamped with the
            // fractional frame time.
            if (age > 76 && form.ended < 0) form.ended = now;
            // A joined exit starts no earlier than born + 82; ended at born + 50, its exit ramps
            // from 0 to 1 over born + 82..104.
            double exitAt = form.joined ? Math.max(form.born + 82, form.ended) : form.ended;
            double exit = form.ended < 0 ? 0 : Math.clamp((now - exitAt) / 22, 0, 1);
            // The radius argument is 0 at age 30 and 1 at age 64, growing the orb from 0.03 toward
            // 2.18 blocks.
            double radius = 0.03 + 2.15 * ArtsGeometry.smooth((age - 30) / 34);
            if (age < 30 || exit >= 1 || ConcordClient.hideOrb(form.packet.session(), age)) continue;
            // The centre sits 1.45 above the form's point, made camera-relative to match the pose
            // matrix.
            var center = form.packet.at().add(0, 1.45, 0).subtract(cameraPos);
            sphere(mesh, pose, center, radius, exit, form.packet.seed());
        }
        // Flushes the translucent batch right away instead of waiting for a later flush.
        buffer.endBatch(RenderType.entityTranslucentEmissive(WHITE));
    }

    private static void sphere(VertexConsumer mesh, Matrix4f pose, Vec3 center,
            double radius, double exit, int seed) {
        // The sphere is 10 longitude bands, each split into 6 columns by 18 rows of quads.
        final int bands = 10;
        final int rows = 18;
        final int columns = 6;
        for (int band = 0; band < bands; band++) {
            // A per-band hash from the seed varies how far each band travels and how high it
            // drifts.
            double h = ArtsGeometry.hash(seed, band + 410);
            // armada grows with exit: each band's arc shrinks by up to 0.48 of its width per side,
            // shifts outward along its mid-angle and loses up to 25% of its radius.
            double armada = ArtsGeometry.smooth(exit) * (0.85 + h * 0.15);
            double start = (band + armada * 0.48) * Math.PI * 2 / bands;
            double end = (band + 1 - armada * 0.48) * Math.PI * 2 / bands;
            double angle = (band + 0.5) * Math.PI * 2 / bands;
            var wander = new Vec3(Math.cos(angle), (h - 0.5) * 0.6,
                    Math.sin(angle)).scale(armada * (1.1 + h));
            // The fade argument is 0 at exit 0.3 and 1 at exit 1, so bands first separate and then
            // dissolve.
            double dissolve = 1 - ArtsGeometry.smooth(Math.max(0, (exit - 0.3) / 0.7));
            for (int y = 0; y < rows; y++) for (int x = 0; x < columns; x++) {
                // Four corners per quad in order, stepping polar angle then azimuth.
                point(mesh, pose, center.add(wander), radius * (1 - armada * 0.25),
                        start + (end - start) * x / columns, Math.PI * y / rows, dissolve);
                point(mesh, pose, center.add(wander), radius * (1 - armada * 0.25),
                        start + (end - start) * x / columns, Math.PI * (y + 1) / rows, dissolve);
                point(mesh, pose, center.add(wander), radius * (1 - armada * 0.25),
                        start + (end - start) * (x + 1) / columns, Math.PI * (y + 1) / rows, dissolve);
                point(mesh, pose, center.add(wander), radius * (1 - armada * 0.25),
                        start + (end - start) * (x + 1) / columns, Math.PI * y / rows, dissolve);
            }
        }
    }

    private static void point(VertexConsumer mesh, Matrix4f pose, Vec3 center,
            double radius, double angle, double polar, double alpha) {
        // Polar angle is measured from +Y and azimuth in the XZ plane, so the normal has unit
        // length.
        var normal = new Vec3(
                Math.cos(angle) * Math.sin(polar),
                Math.cos(polar),
                Math.sin(angle) * Math.sin(polar));
        // UV 0.5,0.5 samples the middle of the white texture.
        ArtsGeometry.vertex(mesh, pose, center.add(normal.scale(radius)),
                0.5, 0.5, 0xFFFFFF, alpha);
    }

    /**
     * Collects a snapshot of concord state for debugging; age and centre distance describe
     * whichever form iteration returns first.
     */
    public static Map<String, Object> debug(Entity player) {
        final var body = body(player);
        final var out = new LinkedHashMap<String, Object>();
        out.put("forming", FORMS.size());
        out.put("name", body == null ? "" : body.link.name());
        out.put("phase", ConcordClient.phase());
        out.put("aura", ConcordAura.debug());
        final var cameraPos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        out.put("camera", List.of(cameraPos.x, cameraPos.y, cameraPos.z));
        if (!FORMS.isEmpty()) {
            final var form = FORMS.values().iterator().next();
            out.put("age", Minecraft.getInstance().level.getGameTime() - form.born);
            out.put("centerDistance", cameraPos.distanceTo(form.packet.at().add(
                    0, 1.45, 0)));
        }
        out.put("skin", body == null || body.skin == null ? "" : body.skin.texture().toString());
        if (body != null) {
            out.put("first", body.link.first().toString());
            out.put("second", body.link.second().toString());
        }
        return out;
    }

    public static void clear() {
        // Releases composite skin textures before dropping the bodies that reference them.
        for (var body : BODIES.values()) if (body.skin != null)
            Minecraft.getInstance().getTextureManager().release(body.skin.texture());
        BODIES.clear();
        FORMS.clear();
    }

    private ConcordAvatar() {
    }

    private static final class Body {
        ConcordPackets.Link link;
        PlayerSkin skin;
        ResourceLocation firstTexture;
        ResourceLocation secondTexture;
        /**
         * Game tick of the last skin check, used by skin() for its 20-tick throttle.
         */
        long checked = -100;

        Body(ConcordPackets.Link link) {
            this.link = link;
        }
    }

    private static final class Form {
        final ConcordPackets.Cinematic packet;
        final long born;
        /**
         * -1 means not ended; a double because orbs() stamps fractional frame time while
         * cinematic() stamps whole ticks.
         */
        double ended = -1;
        /**
         * Set from the ending packet; selects the longer, delayed exit in orbs().
         */
        boolean joined;

        Form(ConcordPackets.Cinematic packet, long born) {
            this.packet = packet;
            this.born = born;
        }
    }
}
