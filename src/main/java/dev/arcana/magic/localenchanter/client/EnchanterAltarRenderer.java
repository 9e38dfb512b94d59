package dev.arcana.magic.localenchanter.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.arcana.magic.localenchanter.EnchanterAltar;
import dev.arcana.util.GuardClient;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the local enchanter altar's effects: ground and crown seals, rings, rune bands, orbiting
 * glyphs, motes and sparks, light shafts, the floating item with its lapis, the open book beside it,
 * and the revealed enchantment lines as billboarded text. Everything is drawn at full brightness.
 */
public final class EnchanterAltarRenderer extends EntityRenderer<EnchanterAltar> {

    // Sprite tints, packed RGB.
    static final int VIOLET = 0xB49AFF;
    static final int GOLD = 0xFFD47D;
    static final int WHITE = 0xFFFAE4;
    static final int PALE = 0xE6DEFF;
    static final int SKY = 0xA9C6FF;
    static final int FLASH = 0xF4EEFF;    // burst flash
    static final int CURSE = 0xFF6F7A;    // text of curse lines
    static final int OUTLINE = 0x1E1236;  // text outline

    private static final ResourceLocation BOOK_TEXTURE = ResourceLocation.withDefaultNamespace(
            "textures/entity/enchanting_table_book.png");

    private static RenderType translucent(String sprite, boolean blur) {
        // The render type name includes the sprite, so each sprite gets its own type. The additive
        // variant adds "_glow" so the same sprite can have both.
        return RenderType.create("arcana_local_enchanter_" + sprite,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 2048, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                texture(sprite), blur, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    /** Additive blending. */
    private static RenderType additive(String sprite, boolean blur) {
        return RenderType.create("arcana_local_enchanter_" + sprite + "_glow",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 2048, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                texture(sprite), blur, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    // Sprite atlases.
    private static final RenderType SEALS = translucent("beaming_sky_seals", false);
    private static final RenderType SEALS_GLOW = additive("beaming_sky_seals", false);
    private static final RenderType RING = additive("ring", false);
    private static final RenderType RUNES = additive("buff_runes", false);
    private static final RenderType STAR = additive("glyph_star", false);
    private static final RenderType BOOK_GLYPH = additive("glyph_book", false);
    private static final RenderType ORB = additive("light_orb", true);
    private static final RenderType SPARK = additive("spark", false);
    private static final RenderType MOTE = additive("soul_mote", false);

    /**
     * This is packed light with both block and sky light at maximum.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private static final double SEAL_RADIUS = 0.9;
    private static final double ITEM_SCALE = 0.56;
    private static final double LAPIS_SCALE = 0.23;
    private static final double BOOK_BACK = 0.5;   // distance of the book behind the item
    private static final double BOOK_RISE = 0.28;
    private static final double BOOK_SCALE = 0.95;
    private static final double TEXT_RISE = 0.98;
    private static final double TEXT_STEP = 11.0;  // line spacing in font units
    private static final float BOOK_TILT = 32.0F;  // tilt of the book, in degrees
    private static final float TEXT_SCALE = 0.0135F;

    private final ItemRenderer items;
    private final BookModel book;
    private final ItemStack lapisStack = new ItemStack(Items.LAPIS_LAZULI);

    public EnchanterAltarRenderer(EntityRendererProvider.Context context) {
        super(context);
        // There is no shadow, since the altar is drawn only as light effects.
        this.shadowRadius = 0.0F;
        this.items = context.getItemRenderer();
        this.book = new BookModel(context.bakeLayer(ModelLayers.BOOK));
    }

    @Override
    public ResourceLocation getTextureLocation(EnchanterAltar altar) {
        return BOOK_TEXTURE;
    }

    @Override
    public boolean shouldRender(EnchanterAltar altar, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        // The effect reaches well beyond the entity's bounding box, so cull on an inflated box.
        return altar.distanceToSqr(camX, camY, camZ) < 64.0 * 64.0
                && frustum.isVisible(altar.getBoundingBox().inflate(3.5));
    }

    @Override
    public void render(EnchanterAltar altar, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // Errors while drawing are caught by the guard.
        GuardClient.draw("Local Enchanter (effects)", pose, () -> draw(altar, partial, pose, buffers));
    }

    private void draw(EnchanterAltar altar, float partial, PoseStack pose, MultiBufferSource buffers) {
        float presence = altar.presence(partial);

        // Nothing visible: record that nothing was rendered.
        dev.arcana.magic.localenchanter.client.LocalEnchanterClient.AltarState animState =
                dev.arcana.magic.localenchanter.client.LocalEnchanterClient.state(altar);
        // An altar that has faded out still overwrites the last-rendered record with empty values,
        // so nothing that reads it sees the item, lapis or lines from the final visible frame.
        if (presence <= 0.002F) {
            animState.renderedItem = "";
            animState.renderedLapis = 0;
            animState.renderedLines = 0;
            return;
        }

        double t = altar.tickCount + partial;
        int phase = altar.phase();
        double phaseT = animState.phaseAge(altar, partial);

        // Phase 1 charges, phase 2 bursts.
        double charge = 0.0;
        double burst = -1.0;
        if (phase == 1) {
            // Charge reaches 1 after 22 ticks of phase 1. For example, 11 ticks in gives 0.5.
            charge = Math.clamp(phaseT / 22.0, 0.0, 1.0);
        } else if (phase == 2) {
            burst = phaseT;
        }
        // The burst afterglow decays with a 9-tick time constant: about 0.37 at tick 9 and about
        // 0.14 at tick 18.
        double burstFade = burst >= 0.0 ? Math.exp(-burst / 9.0) : 0.0;
        // Surge target: grows with the charge, decays after the burst.
        animState.animate(t, phase == 1 ? charge * charge : burstFade, charge);
        double surge = animState.surge;
        double grow = LocalEnchanterClient.backOut(presence);    // pop in
        double fade = smooth(0.0, 1.0, presence);

        double yaw0 = Math.toRadians(altar.getYRot());
        // This is the horizontal unit vector the altar faces. Yaw 0 gives (0, 1), along +Z. The
        // book and the book glow are placed opposite it.
        double facingX = -Math.sin(yaw0);
        double facingZ = Math.cos(yaw0);

        // Upward kick of the item on a burst, settling with a damped swing.
        double serve = burst < 0.0 ? 0.0
                : (burst < 3.0 ? Math.sin(burst / 3.0 * Math.PI / 2.0) : Math.exp(-(burst - 3.0) / 6.0) * Math.cos((burst - 3.0) * 0.5));

        // Gently bobbing item, rising with the surge.
        double itemY = TEXT_RISE + 0.12 * surge + 0.045 * Math.sin(t * 0.07) + 0.16 * serve;
        ItemStack item = altar.item();

        Quaternionf facing = entityRenderDispatcher.cameraOrientation();

        // The open book behind the item.
        bookAt(animState, pose, buffers, partial, presence, grow, fade, t, facingX, facingZ);

        // The item pop is asked to react only during the first 4 ticks of a burst.
        double itemPop = animState.itemPop(item, t, burst >= 0.0 && burst < 4.0);
        double itemScale = item.isEmpty() ? 0.0 : ITEM_SCALE * grow * itemPop;
        if (itemScale > 0.01) {
            pose.pushPose();
            pose.translate(0.0, itemY, 0.0);
            pose.mulPose(Axis.YP.rotation((float) animState.itemSpin));
            pose.scale((float) itemScale, (float) itemScale, (float) itemScale);
            // Lit at full bright.
            items.renderStatic(item, ItemDisplayContext.FIXED, FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, pose, buffers, altar.level(), altar.getId());
            pose.popPose();
        }

        // Hovering lapis, at most three, orbiting below the item. They draw in and shrink away as the
        // charge completes, and grow back over the burst.
        int lapis = Math.min(altar.lapis(), 3);
        int renderedLapis = 0;
        double lapisSpin = animState.lapisSpin;
        // The lapis stay full size until charge 0.5, then shrink to nothing by 0.92, so they are
        // gone before the burst. During the burst they regrow linearly over 10 ticks.
        double lapisScale = LAPIS_SCALE * grow * (1.0 - smooth(0.5, 0.92, charge));
        if (burst >= 0.0) {
            lapisScale *= Math.min(1.0, burst / 10.0);
        }
        // The lapis > 0 check also guards the division by lapis in the angle below.
        if (lapis > 0 && lapisScale > 0.01) {
            // The orbit radius collapses to zero as charge reaches 1. At charge 0.5 it is about
            // 0.42 × (1 − 0.33) ≈ 0.28.
            double orbit = 0.42 * grow * (1.0 - Math.pow(charge, 1.6));
            for (int i = 0; i < lapis; ++i) {
                // The float constant is 2π, so the lapis are spaced evenly, for example 120° apart
                // for three.
                double angle = lapisSpin + i * 6.2831855F / lapis;
                double bob = itemY - 0.10 + 0.04 * Math.sin(t * 0.09 + i * 2.1) + 0.10 * charge;
                pose.pushPose();
                pose.translate(Math.cos(angle) * orbit, bob, Math.sin(angle) * orbit);
                pose.mulPose(Axis.YP.rotation((float) (t * 0.08 - angle)));
                pose.scale((float) lapisScale, (float) lapisScale, (float) lapisScale);
                // Each lapis gets a different seed, derived from the entity id, so the renders of
                // the identical stacks are not tied together.
                items.renderStatic(lapisStack, ItemDisplayContext.FIXED, FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, pose, buffers, altar.level(), altar.getId() * 31 + i);
                pose.popPose();
                ++renderedLapis;
            }
        }

        // This matrix is taken after every push has been popped, so it is the entity-origin
        // transform. All sprite helpers below place their vertices relative to the altar's centre.
        Matrix4f matrix = pose.last().pose();
        double spin = animState.spin;
        double serveFlare = burst >= 0.0 ? Math.exp(-burst / 4.0) : 0.0;

        // ---- SEALS: two ground seals spinning in opposite directions and a crown seal above them,
        // each swelling briefly on a burst.
        double shaftRadius = SEAL_RADIUS * grow * (1.0 + 0.12 * serveFlare);
        double ringRadius = 0.6 * grow * (1.0 + 0.08 * serveFlare);
        double crownHeight = 0.30 + 0.05 * Math.sin(t * 0.05) + 0.42 * surge;
        double crownScale = 0.44 * grow * (1.0 - 0.2 * surge);

        int sealTint = mix(VIOLET, WHITE, 0.5 * surge);
        int crownTint = mix(GOLD, WHITE, 0.4 * surge);
        float sealAlpha = (float) (fade * (0.7 + 0.25 * surge));

        VertexConsumer v = buffers.getBuffer(SEALS);
        // The third argument picks a band of the seal sheet. Third 0 is the large ground seal, 2
        // is the gold ring seal and 1 is the crown.
        seal(v, matrix, 0.02, shaftRadius, spin * 0.5, 0, sealTint, sealAlpha);
        seal(v, matrix, 0.035, ringRadius, -spin * 0.8, 2, GOLD, sealAlpha);
        seal(v, matrix, crownHeight, crownScale, spin * 1.3, 1, crownTint, sealAlpha * 0.85F);

        // Additive glow on the same seals, brighter with the surge and on a burst, plus an
        // expanding seal after the burst.
        v = buffers.getBuffer(SEALS_GLOW);
        float heat = (float) (fade * Math.min(1.0, 0.18 + 0.75 * surge + 0.5 * serveFlare));
        // Each glow seal sits 0.002 higher and 1% wider than its translucent twin, so the two
        // passes do not z-fight on the same plane.
        seal(v, matrix, 0.022, shaftRadius * 1.01, spin * 0.5, 0, sealTint, heat);
        seal(v, matrix, 0.037, ringRadius * 1.01, -spin * 0.8, 2, GOLD, heat);
        seal(v, matrix, crownHeight + 0.002, crownScale * 1.01, spin * 1.3, 1, crownTint, heat * 0.9F);
        // After the burst, a white copy of the ground seal grows to about 2.3× over 14 ticks,
        // fading quadratically.
        if (burst >= 0.0 && burst < 14.0) {
            double f = burst / 14.0;
            seal(v, matrix, 0.03, shaftRadius * (1.0 + 1.3 * easeOut(f)), spin * 0.5, 0, WHITE,
                    (float) (0.6 * (1.0 - f) * (1.0 - f) * fade));
        }

        // ---- RINGS: the ground ring, inward waves while charging, outward waves on a burst ----
        v = buffers.getBuffer(RING);
        flat(v, matrix, 0.0, 0.045, 0.0, 1.06 * grow, -spin * 0.35, 0.0f, 1.0f, PALE, (float) (fade * (0.22 + 0.3 * surge)));
        if (charge > 0.0) {
            for (int w = 0; w < 3; ++w) {
                // Three inward waves are offset by a third of a cycle each, with a 9-tick cycle.
                // Each shrinks from 1.4 to 0.25 of the grown size and is brightest mid-way.
                double f = frac(phaseT / 9.0 + w / 3.0);
                flat(v, matrix, 0.0, 0.05, 0.0, (1.4 - 1.15 * f) * grow, spin * 2.0 + w, 0.0f, 1.0f,
                        PALE, (float) (Math.sin(Math.PI * f) * 0.75 * Math.min(1.0, charge * 4.0) * fade));
            }
        }
        if (burst >= 0.0) {
            for (int w = 0; w < 2; ++w) {
                // The second outward wave starts 3 ticks after the first. Each wave lives 16 ticks
                // and grows from radius 0.5 to 3.1.
                double f = (burst - w * 3) / 16.0;
                if (f < 0.0 || f > 1.0) continue;
                flat(v, matrix, 0.0, 0.05 + w * 0.01, 0.0, 0.5 + 2.6 * easeOut(f), -spin + w, 0.0f, 1.0f,
                        w == 0 ? GOLD : VIOLET, (float) (0.95 * Math.pow(1.0 - f, 1.5) * fade));
            }
        }
        // Ring under the item when it has just been placed.
        double sincePlace = t - animState.itemAt;
        // The placement ring only shows for 8 ticks after the item appears, and never during a
        // burst.
        if (itemScale > 0.01 && sincePlace >= 0.0 && sincePlace < 8.0 && burst < 0.0) {
            double f = sincePlace / 8.0;
            flat(v, matrix, 0.0, itemY - 0.05, 0.0, (0.2 + 0.45 * easeOut(f)) * grow, spin,
                    0.0f, 1.0f, GOLD, (float) (0.8 * (1.0 - f) * fade));
        }

        // ---- BUFF RUNES: a band low around the altar. While charging, two bands climb from it
        // toward the item, turning in opposite directions; on a burst they spread out and fade.
        v = buffers.getBuffer(RUNES);
        band(v, matrix, 0.1, 0.864 * grow, 0.1, spin * 0.4, VIOLET, (float) (fade * (0.3 + 0.35 * surge)));
        double runeLow = 0.1;
        double runeHigh = TEXT_RISE + 0.12 * surge - 0.15;
        if (charge > 0.0) {
            for (int w = 0; w < 2; ++w) {
                // The second band starts climbing a little later.
                double climb = Math.clamp((charge * 1.3 - w * 0.3), 0.0, 1.0);
                double eased = smooth(0.0, 1.0, climb);
                double y = runeLow + (runeHigh - runeLow) * eased;
                // The band radius narrows from 0.62 to 0.38 as it climbs toward the item.
                double bandRadius = (0.62 - 0.24 * eased) * grow;
                double rune = w == 0 ? spin * 2.4 : -spin * 2.8;
                band(v, matrix, y, bandRadius, 0.13, rune, w == 0 ? GOLD : SKY,
                        (float) (Math.min(1.0, climb * 6.0) * 0.95 * fade));
            }
        } else if (burst >= 0.0 && burst < 10.0) {
            for (int w = 0; w < 2; ++w) {
                double f = burst / 10.0;
                band(v, matrix, runeHigh - w * 0.03, (0.38 + 1.1 * easeOut(f)) * grow,
                        0.13 * (1.0 - 0.5 * f), w == 0 ? spin * 2.4 : -spin * 2.8,
                        w == 0 ? GOLD : SKY, (float) ((1.0 - f) * 0.9 * fade));
            }
        }

        // ---- ORBITING GLYPHS (star and book, alternating): a ring of six that is flung outward
        // and back over a burst.
        double outward = burst >= 0.0 ? Math.sin(Math.PI * Math.clamp(burst / 20.0, 0.0, 1.0)) : 0.0;
        for (int kind = 0; kind < 2; ++kind) {
            v = buffers.getBuffer(kind == 0 ? STAR : BOOK_GLYPH);
            // Stars take the even slots and book glyphs the odd ones. Looping by kind lets each
            // sprite use one buffer fetch.
            for (int i = kind; i < 6; i += 2) {
                double angle = spin * 0.7 + i * Math.PI / 3.0;
                double r = (0.7 * (1.0 - 0.35 * surge) + 0.9 * outward) * grow;
                double bob = 0.34 + 0.05 * Math.sin(t * 0.07 + i) + 0.4 * surge * (i % 3 == 0 ? 1.0 : 0.8);
                billboard(v, matrix, facing, Math.cos(angle) * r, bob, Math.sin(angle) * r,
                        0.075 * grow, 0.0, 0, 1, mix(GOLD, WHITE, 0.3 * surge),
                        (float) (0.9 * fade * (1.0 - 0.6 * outward)));
            }
        }

        // ---- SOUL MOTES: ten motes slowly orbiting and rising from the ground, higher with the surge.
        v = buffers.getBuffer(MOTE);
        for (int i = 0; i < 10; ++i) {
            // Each mote has its own phase offset from its index and a stable hash, so they do not
            // rise in step.
            double life = frac(animState.moteClock * 0.011 + i / 10.0 + hash(i) * 0.3);
            // A step of 2.399 rad between indices spreads the motes around the circle without
            // visible clustering.
            double angle = i * 2.399 + animState.moteClock * 0.012;          // slow orbit
            double r = 0.765 * (1.0 - 0.4 * life) * grow;
            double y0 = 0.05 + life * (1.25 + 0.9 * surge);
            double twinkle = Math.sin(life * Math.PI);
            billboard(v, matrix, facing, Math.cos(angle) * r, y0, Math.sin(angle) * r,
                    0.045 * (1.0 - 0.35 * life), 0.0, (int) (t / 3.0 + i), 4,
                    i % 2 == 0 ? VIOLET : SKY, (float) (twinkle * (0.55 + 0.3 * surge) * fade));
        }

        // ---- PARTICLES / SPARKS ----
        // While charging, sparks spiral from the rim up into the item.
        v = buffers.getBuffer(SPARK);
        if (charge > 0.0) {
            for (int i = 0; i < 14; ++i) {
                // Sparks move on life squared, so they linger near the rim and then rush up to the
                // item.
                double life = frac(phaseT / 11.0 + i / 14.0 + hash(i + 7) * 0.4);
                double e = life * life;
                double angle = i * 2.399 + hash(i) * 6.0;
                double r = 0.9 * grow * (1.0 - e);
                double y = 0.03 + (itemY - 0.03) * e;
                billboard(v, matrix, facing, Math.cos(angle) * r, y, Math.sin(angle) * r,
                        0.055 * (1.0 - 0.4 * life), 0.0, (int) (t / 2.0 + i), 4, WHITE,
                        (float) (Math.sin(Math.PI * life) * Math.min(1.0, charge * 3.0) * fade));
            }
        }
        // Twinkling sparks around the item while the result is revealed.
        double revealShade = burst >= 0.0 ? reveal(burst) : 0.0;
        if (revealShade > 0.0) {
            for (int i = 0; i < 9; ++i) {
                // Each spark is only visible during the positive half of its own cycle.
                double cycle = Math.sin(t * 0.3 + i * 1.7);
                // Skipping the negative half means each spark is hidden about half the time,
                // giving the twinkle.
                if (cycle <= 0.0) continue;
                double angle = i * 2.399 + t * 0.02;
                double r = 0.28 + 0.12 * hash(i);
                double y = itemY + (hash(i + 3) - 0.5) * 0.5;
                billboard(v, matrix, facing, Math.cos(angle) * r, y, Math.sin(angle) * r,
                        0.05 * cycle, 0.0, (int) (t / 2.0 + i), 4,
                        i % 2 == 0 ? WHITE : GOLD, (float) (cycle * cycle * revealShade * fade));
            }
        }

        // ---- LIGHT ORB: a glow on the ground under the altar. ----
        v = buffers.getBuffer(ORB);
        flat(v, matrix, 0.0, 0.012, 0.0, 1.15 * grow, 0.0, 0.0f, 1.0f, VIOLET, (float) (fade * (0.16 + 0.3 * surge)));
        // Glow at the book while surging.
        if (surge > 0.02) {
            // This uses the same offset and height as the book (0.5 behind, height 1.26), so the
            // glow sits on it.
            billboard(v, matrix, facing, -facingX * 0.5, 1.26, -facingZ * 0.5, 0.45 * grow, 0.0, 0, 1,
                    GOLD, (float) (0.4 * surge * fade));
        }

        // ---- SIGNATURE EFFECTS ----
        // A vertical shaft of light with a bright core, taller and stronger with the surge.
        double skyHeight = 1.35 + 1.5 * surge;
        // The pillar is centred at half its height, so it spans from the ground to skyHeight, for
        // example 0 to 2.85 at full surge.
        pillar(v, matrix, facing, skyHeight / 2.0, (0.20 + 0.25 * surge) * grow, skyHeight / 2.0,
                mix(VIOLET, WHITE, 0.4 * surge), (float) (fade * (0.16 + 0.42 * surge)));
        pillar(v, matrix, facing, skyHeight / 2.0, (0.06 + 0.07 * surge) * grow, skyHeight / 2.0,
                WHITE, (float) (fade * (0.20 + 0.50 * surge)));
        // Glow around the item.
        if (itemScale > 0.01 || surge > 0.01) {
            billboard(v, matrix, facing, 0.0, itemY, 0.0, (0.30 + 0.30 * surge) * grow, 0.0, 0, 1,
                    PALE, (float) (fade * (0.30 + 0.45 * surge
                            + 0.06 * Math.sin(t * 0.12))));
        }
        // The burst: a bright flash and a wider violet glow from the item, and a brief tall beam.
        if (burst >= 0.0 && burst < 12.0) {
            double f = burst / 8.0;
            double g = burst / 12.0;
            if (f < 1.0) {
                billboard(v, matrix, facing, 0.0, itemY, 0.0,
                        0.3 + 1.5 * easeOut(f), 0.0, 0, 1, FLASH, (float) (0.9 * (1.0 - f) * (1.0 - f) * fade));
            }
            billboard(v, matrix, facing, 0.0, itemY, 0.0,
                    0.7 + 2.6 * g, 0.0, 0, 1, VIOLET, (float) (0.45 * (1.0 - g) * (1.0 - g) * fade));
            if (burst < 8.0) {
                // The burst beam is centred at 2.2 with a half-height of 2.4, so it reaches from
                // 0.2 below the ground to 4.6. It narrows to 0.04 over 8 ticks.
                pillar(v, matrix, facing, 2.2, 0.3 * (1.0 - burst / 8.0) + 0.04, 2.4,
                        WHITE, (float) (Math.pow(1.0 - burst / 8.0, 2.0) * fade));
            }
        }

        // ---- THE REVEALED LINES: billboarded text above the item, curses in their own colour. ----
        int rendered = 0;
        // Lines are only fetched once the reveal is visibly underway.
        if (revealShade > 0.04) {
            List<LocalEnchanterClient.Line> lines = animState.reveal(altar.reveal());
            float a = (float) (revealShade * fade);
            if (a > 0.04f && !lines.isEmpty()) {
                double out = smooth(0.0, 1.0, burst / 6.0);
                double sway = 1.0 - out;             // the drift settles as the text comes in
                float textScale = TEXT_SCALE * (float) (0.85 + 0.15 * out);
                Font font = getFont();
                for (int n = 0; n < lines.size(); ++n) {
                    LocalEnchanterClient.Line line = lines.get(n);
                    pose.pushPose();
                    // Lines stack upward from a base height of 1.96, so line 0 sits highest. With
                    // three lines at full scale, line 0 is lifted 2 × 11 × 0.0135 ≈ 0.30 above the
                    // last line. The 0.06 × sway drift shrinks to zero as the text settles.
                    pose.translate(0.0, 1.96 + (lines.size() - 1 - n) * TEXT_STEP * textScale + 0.06 * sway, 0.0);
                    pose.mulPose(facing);
                    // Y is negated because font coordinates grow downward while world Y grows
                    // upward. Without it the text would be upside down.
                    pose.scale(textScale, -textScale, textScale);
                // Alpha is held at 4 or more because the font treats a colour whose top six bits
                // are all zero as fully opaque, so a faint line would flash solid instead of
                // vanishing.
                int ta = net.minecraft.util.Mth.clamp((int) (a * 255.0F), 4, 255);
                int fill = line.curse() ? CURSE : GOLD;
                FormattedCharSequence seq = line.text().getVisualOrderText();
                font.drawInBatch8xOutline(seq, -font.width(seq) / 2f, 0.0f, (ta << 24) | fill, (ta << 24) | OUTLINE,
                        pose.last().pose(), buffers, FULL_BRIGHT);
                    pose.popPose();
                    ++rendered;
                }
            }
        }

        // The record says what this frame actually drew. The item counts only when its scale
        // passed the draw threshold.
        animState.renderedItem = itemScale > 0.01 ? LocalEnchanterClient.id(item) : "";
        animState.renderedLapis = renderedLapis;
        animState.renderedLines = rendered;
        animState.renderedAt = dev.arcana.magic.localenchanter.client.LocalEnchanterClient.ticks();
    }

    // ---- THE OPEN BOOK: behind the item, opening with the altar's presence, its pages turning,
    // fading out with a translucent tint. ----
    private void bookAt(LocalEnchanterClient.AltarState animState, PoseStack pose, MultiBufferSource buffers, float partial,
                        float presence, double grow, double fade, double t, double fx, double fz) {
        // The book opens with the altar's presence, reaching the full open amount once presence is
        // about 0.71.
        float open = animState.open(partial) * Math.min(1.0F, presence * 1.4F);
        float scale = (float) (BOOK_SCALE * grow);
        // At near-zero scale the book is skipped entirely, leaving the pose stack untouched.
        if (scale < 0.02F) return;
        pose.pushPose();
        // Placed behind the item, turned by the altar's yaw and tilted upright.
        pose.translate(-fx * BOOK_BACK, 1.26 + 0.03 * Math.sin(t * 0.1), -fz * BOOK_BACK);
        // The rotation is derived from the facing vector, so the book's spine lines up with the
        // altar's yaw.
        pose.mulPose(Axis.YP.rotation((float) (-Math.atan2(fz, fx))));
        pose.mulPose(Axis.ZP.rotationDegrees(BOOK_TILT));
        pose.scale(scale, scale, scale);
        float flip = animState.flip(partial);
        // The two pages run half a cycle apart. The 1.6 × − 0.3 stretch plus the clamp holds each
        // page flat at 0 or 1 for part of its cycle.
        float pageLeft = Mth.clamp(Mth.frac(flip + 0.25f) * 1.6f - 0.3f, 0.0f, 1.0f);
        float pageRight = Mth.clamp(Mth.frac(flip + 0.75f) * 1.6f - 0.3f, 0.0f, 1.0f);
        book.setupAnim(animState.bookTime + partial, pageLeft, pageRight, open);
        // Book alpha follows fade, from 0 to 255, through the translucent entity type.
        int ink = Math.clamp((int) (255.0 * fade), 0, 255);
        book.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(BOOK_TEXTURE)),
                FULL_BRIGHT, OverlayTexture.NO_OVERLAY, (ink << 24) | 0xFFFFFF);
        pose.popPose();
    }

    // ---- TIMING ----

    /** 0→1 visibility of the revealed result over the burst, in ticks: fades in over the first 6,
     * fades out from 55 and is gone at 70. */
    static double reveal(double burst) {
        if (burst < 0.0 || burst >= 70.0) return 0.0;
        // The result is the product of a 6-tick fade-in and a 15-tick fade-out ending at 70. For
        // example, burst 62.5 gives 1 × 0.5 = 0.5.
        return Math.clamp(burst / 6.0, 0.0, 1.0) * Math.clamp((70.0 - burst) / 15.0, 0.0, 1.0);
    }

    // ---- TEXTURE / QUAD HELPERS ----

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png");
    }

    /** A seal laid flat, spun by {@code angle}, using one third of the sheet. */
    private static void seal(VertexConsumer v, Matrix4f m, double y, double radius, double angle,
                             int third, int rgb, float alpha) {
        // A third of 0, 1 or 2 maps V to [0, 1/3], [1/3, 2/3] or [2/3, 1].
        flat(v, m, 0.0, y, 0.0, radius, angle, third / 3.0f, (third + 1) / 3.0f, rgb, alpha);
    }

    /**
     * A horizontal square of half-size {@code radius} centred at {@code (cx, y, cz)}, spun by
     * {@code angle} rad about the vertical; U spans 0→1, V spans {@code v0}→{@code v1}.
     */
    private static void flat(VertexConsumer v, Matrix4f m, double cx, double y, double cz,
                             double radius, double angle, float v0, float v1, int rgb, float alpha) {
        // Quads whose alpha would round below one 8-bit step, or whose size is zero or less, are
        // skipped and emit no vertices.
        if (alpha <= 0.003F || radius <= 0.0) return;
        double c = Math.cos(angle) * radius;
        double s = Math.sin(angle) * radius;
        // The corners run around the square in order, as the QUADS mode requires. c and s are the
        // rotated half-extents.
        vertex(v, m, cx - c + s, y, cz - s - c, 0.0f, v0, rgb, alpha);
        vertex(v, m, cx - c - s, y, cz - s + c, 0.0f, v1, rgb, alpha);
        vertex(v, m, cx + c - s, y, cz + s + c, 1.0f, v1, rgb, alpha);
        vertex(v, m, cx + c + s, y, cz + s - c, 1.0f, v0, rgb, alpha);
    }

    /** A camera-facing quad whose texture is frame {@code frame} of {@code frames} cells stacked
     * top→bottom in its sheet. */
    private static void billboard(VertexConsumer v, Matrix4f m, Quaternionf q, double cx, double cy, double cz,
                                  double half, double spin, int frame, int frames,
                                  int rgb, float alpha) {
        if (alpha <= 0.003F || half <= 0.0) return;
        float c = (float) (Math.cos(spin) * half);
        float s = (float) (Math.sin(spin) * half);
        Vector3f right = new Vector3f(c, s, 0.0f).rotate(q);
        Vector3f up = new Vector3f(-s, c, 0.0f).rotate(q);
        // floorMod keeps a negative frame index inside 0..frames−1.
        float v0 = (float) Math.floorMod(frame, frames) / frames;
        float v1 = v0 + 1.0f / frames;
        vertex(v, m, cx - right.x - up.x, cy - right.y - up.y, cz - right.z - up.z, 0.0f, v1, rgb, alpha);
        vertex(v, m, cx + right.x - up.x, cy + right.y - up.y, cz + right.z - up.z, 1.0f, v1, rgb, alpha);
        vertex(v, m, cx + right.x + up.x, cy + right.y + up.y, cz + right.z + up.z, 1.0f, v0, rgb, alpha);
        vertex(v, m, cx - right.x + up.x, cy - right.y + up.y, cz - right.z + up.z, 0.0f, v0, rgb, alpha);
    }

    /** A vertical quad of the given half-width and half-height, centred at {@code cy} on the
     * altar's axis, its width turned toward the camera's horizontal direction; the full texture
     * is mapped with V 0 at the top. */
    private static void pillar(VertexConsumer v, Matrix4f m, Quaternionf q, double cy,
                               double width, double halfHeight, int rgb, float alpha) {
        if (alpha <= 0.003F || width <= 0.0) return;
        Vector3f right = new Vector3f(1.0f, 0.0f, 0.0f).rotate(q);
        // When the camera looks straight up or down, the horizontal part of its right vector
        // vanishes, so the width falls back to the X axis.
        double len = Math.hypot(right.x, right.z);
        double wx = len < 1.0E-4 ? width : right.x / len * width;
        double wz = len < 1.0E-4 ? 0.0 : right.z / len * width;
        vertex(v, m, -wx, cy - halfHeight, -wz, 0, 1, rgb, alpha);
        vertex(v, m, wx, cy - halfHeight, wz, 1, 1, rgb, alpha);
        vertex(v, m, wx, cy + halfHeight, wz, 1, 0, rgb, alpha);
        vertex(v, m, -wx, cy + halfHeight, -wz, 0, 0, rgb, alpha);
    }

    /** A vertical band of height {@code width} around a horizontal circle of {@code radius} at
     * height {@code y}, built from 24 segments. */
    private static void band(VertexConsumer v, Matrix4f m, double y, double radius, double width,
                             double spin, int rgb, float alpha) {
        if (alpha <= 0.003F || radius <= 0.0) return;
        double h = width / 2.0;
        int segments = 24;
        for (int i = 0; i < segments; ++i) {
            // π/12 per segment makes 24 segments cover a full circle. U wraps the texture once
            // around.
            double a0 = spin + i * Math.PI / 12.0;
            double a1 = spin + (i + 1) * Math.PI / 12.0;
            double c0 = Math.cos(a0) * radius, s0 = Math.sin(a0) * radius;
            double c1 = Math.cos(a1) * radius, s1 = Math.sin(a1) * radius;
            float u0 = i / (float) segments;
            float u1 = (i + 1) / (float) segments;
            vertex(v, m, c0, y - h, s0, u0, 1, rgb, alpha);
            vertex(v, m, c1, y - h, s1, u1, 1, rgb, alpha);
            vertex(v, m, c1, y + h, s1, u1, 0, rgb, alpha);
            vertex(v, m, c0, y + h, s0, u0, 0, rgb, alpha);
        }
    }

    private static void vertex(VertexConsumer v, Matrix4f m, double x, double y, double z,
                               float u, float vv, int rgb, float alpha) {
        // The normal points up and light is full bright, matching the emissive shader.
        v.addVertex(m, (float) x, (float) y, (float) z)
                .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                        Math.clamp((int) (alpha * 255.0f), 0, 255))
                .setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(0.0f, 1.0f, 0.0f);
    }

    // ---- MATH ----

    /** Smoothstep from {@code a} to {@code b}. */
    static double smooth(double a, double b, double x) {
        // t is clamped, so x outside a..b returns exactly 0 or 1.
        double t = Math.clamp((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double easeOut(double x) {
        double t = 1.0 - Math.clamp(x, 0.0, 1.0);
        // Cubic ease-out: an input of 0.5 gives 0.875.
        return 1.0 - t * t * t;
    }

    private static double frac(double x) {
        return x - Math.floor(x);
    }

    /** Deterministic 0..1 from an index — stable across frames, no RNG state. */
    private static double hash(int n) {
        // This is the fractional part of a large scaled sine. The same n always gives the same
        // value in [0, 1).
        double v = Math.sin(n * 12.9898) * 43758.5453;
        return v - Math.floor(v);
    }

    /** Lerp between packed RGB colours. */
    static int mix(int a, int b, double t) {
        t = Math.clamp(t, 0.0, 1.0);
        // Channels are truncated toward zero after the lerp, and t is clamped first, so the result
        // stays within both colours' range.
        int r = (int) Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255);
        int g = (int) Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255);
        int bl = (int) Mth.lerp(t, a & 255, b & 255);
        return (r << 16) | (g << 8) | bl;
    }
}
