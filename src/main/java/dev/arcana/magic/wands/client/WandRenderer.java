package dev.arcana.magic.wands.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.arcana.magic.wands.WandItem;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One renderer for all wand kinds. Each wand is drawn from its own per-part
 * models; the parts animate about their own mesh centre (or top), and the
 * glowing parts get an additive pulsing shell. Stowed wands hold still, with
 * the rings folded.
 */
public final class WandRenderer extends BlockEntityWithoutLevelRenderer {
    public static final String FEATURE = "Wands (effects)";

    /** Every part of every wand layout; absent parts are simply missing files. */
    static final String[] PARTS = {"body", "stone", "gem", "hang",
            "ring_level", "ring_steep", "ring_upright", "orbit"};

    /** The parts that get the glow shell. */
    private static final String[] GLOWING = {"stone", "gem", "hang"};

    /** Additive, unculled emissive pass for the glow shell. */
    private static final RenderType GLOW = RenderType.create("arcana_wand_glow", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY).setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE).setOverlayState(RenderStateShard.OVERLAY)
                    .createCompositeState(false));

    private static WandRenderer instance;
    /** Set while a stowed focus is drawn: the parts hold still and fold. */
    static boolean stowed;

    /** A part's baked model, its quads, and its mesh centre and top. */
    private record Shape(BakedModel model, List<BakedQuad> quads, Vector3f centre, Vector3f top) {
    }

    /**
     * Cached by model id; an entry counts as valid only while its baked model is still the one the
     * model manager returns.
     */
    private final Map<ModelResourceLocation, Shape> shapes = new HashMap<>();

    private WandRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    static WandRenderer get() {
        if (instance == null) instance = new WandRenderer();
        return instance;
    }

    static ModelResourceLocation model(String wand, String part) {
        return ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("arcana", "item/wand/" + wand + "_" + part));
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        if (!(stack.getItem() instanceof WandItem wand)) return;
        GuardClient.draw(FEATURE, pose, () -> draw(wand, stack, pose, buffers, light, overlay));
    }

    private void draw(WandItem wand, ItemStack stack, PoseStack pose,
                      MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        // Game time plus partial tick drives every animation; with no level it starts from zero.
        double t = (mc.level == null ? 0 : mc.level.getGameTime()) + mc.getTimer().getGameTimeDeltaPartialTick(false);

        // A per-item phase so loose wands don't animate in lockstep.
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        // Any equal custom data gives an equal phase. 1023 buckets map onto 0 to 2PI, so a hash
        // ending in 511 gives about PI.
        double phase = (((cd == null ? 0 : cd.hashCode()) & 1023) / 1023.0) * Math.PI * 2;

        // Solid geometry on the cutout block sheet, with glint when foiled.
        VertexConsumer belt = ItemRenderer.getFoilBufferDirect(
                buffers, Sheets.cutoutBlockSheet(), true, stack.hasFoil());

        // Read once so the solid and glow passes agree, even if the flag changes mid-draw.
        boolean at_rest = stowed;
        for (String part : PARTS) {
            Shape shape = shape(model(wand.id(), part));
            if (shape == null) continue;
            pose.pushPose();
            // Stowed parts are folded instead of animated, so held and stowed wands differ only in
            // this choice.
            if (at_rest) fold(part, shape, pose);
            else move(part, shape, pose, t, phase);
            mc.getItemRenderer().renderModelLists(shape.model(), stack, light, overlay, pose, belt);
            pose.popPose();
        }

        // The glow shell: the glowing parts again, slightly enlarged about
        // their centre, fully bright with a pulsing alpha.
        VertexConsumer glow = buffers.getBuffer(GLOW);
        // Alpha pulses between 0.2 and 0.4.
        float charge = (float) (0.3 + 0.1 * Math.sin(t * 0.09 + phase));
        for (String part : GLOWING) {
            Shape shape = shape(model(wand.id(), part));
            if (shape == null) continue;
            pose.pushPose();
            // The glow follows the same motion as its solid part, but a stowed glow is left
            // unfolded.
            if (!at_rest) move(part, shape, pose, t, phase);
            // Enlarged by 16% about the centre so the shell encloses the solid part.
            about(pose, shape.centre(), null, 1.16F);
            for (BakedQuad q : shape.quads())
                glow.putBulkData(pose.last(), q,
                        1, 1, 1, charge, LightTexture.FULL_BRIGHT, overlay, false);
            pose.popPose();
        }
    }

    /** Apply one part's own motion about its pivot. */
    private static void move(String part, Shape shape, PoseStack pose, double t, double phase) {
        switch (part) {
            case "gem" -> {
                // Bobs 0.35 pixels up and down, converted to blocks.
                pose.translate(0, Math.sin(t * 0.07 + phase) * 0.35 / 16.0, 0);
                about(pose, shape.centre(),
                        Axis.YP.rotationDegrees((float)((t * 1.6 + phase * 57.3) % 360)), 1);
            }
            case "hang" -> {
                // A weight on a cord: hinged at the top, swaying on two axes.
                about(pose, shape.top(),
                        Axis.ZP.rotationDegrees((float)(Math.sin(t * 0.061 + phase) * 8.0)), 1);
                about(pose, shape.top(),
                        Axis.XP.rotationDegrees((float)(Math.sin(t * 0.089 + phase * 1.7) * 6.0)), 1);
            }
            case "ring_level" -> {
                // Tilted spin, so the ring turns in and out of edge-on.
                about(pose, shape.centre(),
                        Axis.YP.rotationDegrees((float)((t * 2.4 + phase * 40) % 360))
                                .mul(Axis.XP.rotationDegrees(18)), 1);
            }
            case "ring_steep" -> {
                // Opposite lean, opposite direction.
                about(pose, shape.centre(),
                        Axis.YP.rotationDegrees((float)((-t * 1.7 + phase * 70) % 360))
                                .mul(Axis.XP.rotationDegrees(-38)), 1);
            }
            case "ring_upright" -> about(pose, shape.centre(),
                    Axis.YP.rotationDegrees((float)((t * 3.1 + phase * 20) % 360)), 1);
            case "orbit" -> about(pose, shape.centre(),
                    Axis.YP.rotationDegrees((float)((t * 2.2 + phase * 30) % 360)), 1);
            // Body and stone fall through here and keep their model pose.
            default -> { /* other parts stay still */ }
        }
    }

    /**
     * Stowed pose: the tilted rings are turned flat and shrunk, the upright
     * ring and the orbit only shrunk; other parts keep their model pose.
     */
    private static void fold(String part, Shape shape, PoseStack pose) {
        switch (part) {
            // Rotating the tilted rings a quarter turn about X lays them flat; scale 0.7 tucks
            // them in.
            case "ring_level", "ring_steep" -> about(pose, shape.centre(), Axis.XP.rotationDegrees(90), 0.7F);
            case "ring_upright", "orbit" -> about(pose, shape.centre(), null, 0.7F);
        }
    }

    /** Rotate/scale about an arbitrary point in model space. */
    private static void about(PoseStack pose, Vector3f pivot, Quaternionf spin, float scale) {
        // Translate, transform, translate back: the turn and scale act about the pivot, not the
        // model origin.
        pose.translate(pivot.x, pivot.y, pivot.z);
        if (spin != null) pose.mulPose(spin);
        if (scale != 1) pose.scale(scale, scale, scale);
        pose.translate(-pivot.x, -pivot.y, -pivot.z);
    }

    private Shape shape(ModelResourceLocation id) {
        ModelManager mm = Minecraft.getInstance().getModelManager();
        BakedModel model = mm.getModel(id);
        // Parts without a baked model, or with the missing model, count as absent and are skipped
        // by both passes.
        if (model == null || model == mm.getMissingModel()) return null;
        Shape cached = shapes.get(id);
        if (cached != null && cached.model() == model) return cached;

        // A fixed seed keeps quad selection the same on every rebuild.
        RandomSource rng = RandomSource.create(42);
        List<BakedQuad> quads = new ArrayList<>(model.getQuads(null, null, rng));
        for (Direction side : Direction.values()) quads.addAll(model.getQuads(null, side, rng));
        // A model with no quads has no bounds, so it is treated as absent.
        if (quads.isEmpty()) return null;

        Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE);
        for (BakedQuad q : quads) {
            int[] v = q.getVertices();
            // Each quad stores four vertices of equal stride, with x, y and z as the first three
            // ints of each vertex.
            int stride = v.length / 4;
            for (int i = 0; i < 4; i++) {
                Vector3f p = new Vector3f(
                        Float.intBitsToFloat(v[i * stride]),
                        Float.intBitsToFloat(v[i * stride + 1]),
                        Float.intBitsToFloat(v[i * stride + 2]));
                lo.min(p);
                hi.max(p);
            }
        }
        // Bounds centre: for lo (0,0,0) and hi (0.5,1,0.25) the centre is (0.25,0.5,0.125) and the
        // top is (0.25,1,0.125).
        Vector3f centre = new Vector3f(lo).add(hi).mul(0.5F);
        // The top is the centre raised to the highest y, the hinge for hanging parts.
        Shape built = new Shape(model, List.copyOf(quads), centre, new Vector3f(centre.x, hi.y, centre.z));
        shapes.put(id, built);
        return built;
    }

}
