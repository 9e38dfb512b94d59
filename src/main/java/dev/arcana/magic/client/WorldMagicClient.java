/*
 * Client-side visuals for ancient ruins. update parses up to 32 ruin rows from the client's
 * "ancientRuins" state into Ruin records and registers each barrier with ShieldIndex. Each client
 * tick, looping Photon effects are kept in step with the ruins near the player. After particles,
 * each frame draws ward spheres, charge orbs, inscriptions and the layout-1 rune words. The ruins
 * list, the dimension it belongs to and the loop handles are shared static state. All three are
 * reset together on logout or whenever the level or dimension changes, which keeps the effects and
 * the shield index from outliving their ruins.
 */
package dev.arcana.magic.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.arcana.magic.progression.AncientRuins;
import dev.arcana.magic.progression.ArchiveVisuals;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.RuneText;
import dev.arcana.util.Guard;
import dev.arcana.vfx.api.EffectHandle;
import dev.arcana.vfx.api.EffectOptions;
import dev.arcana.vfx.api.EffectTransform;
import dev.arcana.vfx.photon.PhotonVFXService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WorldMagicClient {

    /**
     * One ruin row as received from the server's state JSON.
     */
    private record Ruin(BlockPos core, BlockPos origin, BlockPos springPos, Vec3 gateCenter, double gateProgress, int gateRequired, int layout,
                        boolean barrier, boolean allied, boolean sense, boolean springSense, double charge,
                        int gateBits, int sealBits, boolean floorOpen, boolean gateOpen, boolean destroyed, long fuse) {
        /**
         * Ruins with layout 2 or higher have their center raised 2.3 blocks above the core block's
         * center.
         */
        Vec3 center() { return core.getCenter().add(0, layout >= 2 ? 2.3D : 0.0D, 0); }
        Vec3 spring() { return springPos.getCenter(); }
    }

    /**
     * Identifies a loop by its ruin's core position and effect name, so a ruin runs at most one
     * loop of each effect.
     */
    private record Key(long core, String effect) {
    }

    /**
     * Live looping effect handles. Every entry is stopped before it is removed.
     */
    private static final Map<Key, EffectHandle> loops = new HashMap<>();
    private static final PhotonVFXService VFX = PhotonVFXService.INSTANCE;
    /**
     * Immutable snapshot that update replaces as a whole, so rendering never sees a half-built
     * list.
     */
    private static List<Ruin> ruins = List.of();
    /**
     * Dimension the current ruins belong to, or null before the first update. It is compared by
     * reference against the level's dimension.
     */
    private static ResourceKey<Level> dimension;
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("arcana",
            "textures/arcane/shield_cells.png");
    /**
     * Both render types are built lazily on the first render.
     */
    private static RenderType ward;
    private static RenderType orb;

    private WorldMagicClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Both receivers are registered through enqueueWork instead of directly in the event.
        event.enqueueWork(() -> {
            ArchiveVisuals.clientReceiver(WorldMagicClient::effect);
            ArchiveVisuals.flowReceiver(GateFlowClient::receive);
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * The ancient shield index is emptied before dimension is nulled, because that reset needs the
     * dimension key.
     */
    private static void clear() {
        for (EffectHandle h : loops.values()) VFX.stop(h);
        loops.clear();
        GateFlowClient.clear();
        if (dimension != null) ShieldIndex.ancientClient(dimension, ShieldIndex.Index.EMPTY);
        ruins = List.of();
        dimension = null;
    }

    private static void effect(ArchiveVisuals.Event event) {
        Minecraft mc = Minecraft.getInstance();
        // Events for another dimension are dropped.
        if (mc.level == null || !mc.level.dimension().location().equals(event.dimension())) return;
        String id = switch (event.kind()) {
            case 0 -> "open";
            case 1 -> "gate";
            case 2 -> "overload";
            default -> "burst";
        };
        // Overload effects last 120 ticks and all other kinds last 70.
        VFX.play("arcana:archive_" + id, EffectTransform.at(event.position()), EffectOptions.lasting(event.kind() == 2 ? 120 : 70));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Archive Photon", WorldMagicClient::tickEffects);
    }

    private static void tickEffects() {
        Minecraft mc = Minecraft.getInstance();
        // A missing level or player, or a dimension that no longer matches, wipes all state. This
        // includes the case where no update has happened yet.
        if (mc.level == null || mc.player == null || mc.level.dimension() != dimension) {
            clear();
            return;
        }
        // Returning here while paused skips the removal pass below, so running loops are kept
        // instead of stopped.
        if (mc.isPaused()) return;

        Set<Key> desired = new HashSet<>();
        double time = mc.level.getGameTime();
        for (Ruin ruin : ruins) {
            if (ruin.layout < 2 || ruin.destroyed) continue;
            if (ruin.barrier && mc.player.distanceToSqr(ruin.center()) < 48D * 48D) {
                // The ward loop turns about Y by 0.006 radians per game tick.
                loop(ruin, "ward", ruin.center(), (float) (time * 0.006D), desired);
            }
            if (ruin.layout == 2 && !ruin.floorOpen && mc.player.distanceToSqr(ruin.origin.getCenter()) < 40D * 40D) {
                loop(ruin, "seal", ruin.origin.getCenter().add(0, 1.53D, -2.5D), 0.0F, desired);
            }

            if (ruin.sense) loop(ruin, "motes", ruin.center(), 0.0F, desired);
            if (ruin.springSense) loop(ruin, "motes_spring", ruin.spring(), 0.0F, desired);
        }
        // Any loop that no ruin asked for this tick is stopped and dropped.
        loops.entrySet().removeIf(entry -> {
            if (desired.contains(entry.getKey())) return false;
            VFX.stop(entry.getValue());
            return true;
        });
    }

    private static void loop(Ruin ruin, String effect, Vec3 position, float angle, Set<Key> desired) {
        Key key = new Key(ruin.core.asLong(), effect);
        desired.add(key);
        EffectHandle handle = loops.get(key);
        EffectTransform transform = new EffectTransform(position, new Quaternionf().rotationY(angle), new Vector3f(1));
        // A handle whose status reports no end reason is still running, so only its position is
        // moved.
        if (handle != null && VFX.status(handle).map(s -> s.endReason() == null).orElse(false)) {
            VFX.updateTransform(handle, transform);
            return;
        }
        // Caps the number of looping effects; an existing key may still be restarted.
        if (loops.size() >= 12 && !loops.containsKey(key)) return;
        // The spring motes reuse the same motes effect and differ only in position and key.
        handle = VFX.play("arcana:archive_" + (effect.equals("motes_spring") ? "motes" : effect), transform, EffectOptions.authored());
        loops.put(key, handle);
    }

    /**
     * through = true builds the orb type, which skips the depth test so it shows through blocks.
     * through = false builds the ward type, which uses the LEQUAL depth test. Both write color
     * only.
     */
    private static RenderType type(boolean through) {
        return RenderType.create(through ? "arcana_world_magicule" : "arcana_ancient_ward", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder().setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, true, false)).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setDepthTestState(through ? RenderStateShard.NO_DEPTH_TEST : RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setOverlayState(RenderStateShard.OVERLAY).createCompositeState(false));
    }

    public static void update() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        // The old dimension is cleared before the new one is stored, so its shield index is reset.
        if (dimension != null && dimension != mc.level.dimension()) clear();
        dimension = mc.level.dimension();
        List<Ruin> result = new ArrayList<>();
        JsonArray data = MagicClient.INSTANCE.state().getAsJsonArray("ancientRuins");
        if (data != null) for (JsonElement value : data) {
            // Rows past the first 32 are ignored.
            if (result.size() >= 32) break;
            JsonObject row = value.getAsJsonObject();
            BlockPos core = BlockPos.of(row.get("core").getAsLong());
            // Missing gate coordinates fall back to the core block's center.
            Vec3 gate = row.has("gateX") ? new Vec3(row.get("gateX").getAsDouble(), row.get("gateY").getAsDouble(), row.get("gateZ").getAsDouble()) : core.getCenter();
            // A missing spring falls back to the core offset by (-3, 0, -16). gateProgress and
            // gateRequired default to 0 and springSense defaults to false. The other fields are
            // read without a has check.
            result.add(new Ruin(core, BlockPos.of(row.get("origin").getAsLong()),
                    row.has("spring") ? BlockPos.of(row.get("spring").getAsLong()) : core.offset(-3, 0, -16),
                    gate, row.has("gateProgress") ? row.get("gateProgress").getAsDouble() : 0.0D,
                    row.has("gateRequired") ? row.get("gateRequired").getAsInt() : 0, row.get("layout").getAsInt(), row.get("barrier").getAsBoolean(),
                    row.get("allied").getAsBoolean(), row.get("sense").getAsBoolean(),
                    row.has("springSense") && row.get("springSense").getAsBoolean(),
                    row.get("charge").getAsDouble(), row.get("gateBits").getAsInt(), row.get("sealBits").getAsInt(),
                    row.get("floorOpen").getAsBoolean(), row.get("gateOpen").getAsBoolean(),
                    row.get("destroyed").getAsBoolean(), row.get("fuse").getAsLong()));
        }
        ruins = List.copyOf(result);
        // Each barrier uses radius 3.2, the same radius render draws the ward sphere at.
        ShieldIndex.ancientClient(dimension, new ShieldIndex.Index(ruins.stream().filter(Ruin::barrier).map(r -> {
            Vec3 at = r.center();
            return new ShieldIndex.Barrier(r.core.asLong(), AncientRuins.WARD_OWNER, at.x, at.y, at.z, 3.2D, r.allied);
        }).toList()));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing happens only at this stage, so each frame draws just once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.dimension() != dimension || mc.player == null) return;
        if (ward == null) {
            ward = type(false);
            orb = type(true);
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        Matrix4f matrix = pose.last().pose();
        // The partial tick is added so the orb's pulse moves smoothly between ticks.
        double time = (double) mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);

        for (Ruin ruin : ruins) {
            if (ruin.destroyed) continue;
            // Geometry is built relative to the camera because the pose matrix is in camera space.
            Vec3 center = ruin.center().subtract(camera);
            if (ruin.barrier) sphere(buffers.getBuffer(ward), matrix, center, 3.2D, 0xA89DE8, 66, 3, true);
            if (ruin.sense && ruin.charge > 0.0D) {
                // For layout ≥ 2 the center is 2.3 higher and the orb drops 3.7, so in every
                // layout the orb sits 1.4 blocks below the core's center. With charge 100 the
                // radius is 0.48 + 10 × 0.025 = 0.73, plus or minus 0.035.
                sphere(buffers.getBuffer(orb), matrix, center.add(0, ruin.layout >= 2 ? -3.7D : -1.4D, 0),
                        0.48D + Math.sqrt(ruin.charge) * 0.025D + Math.sin(time * 0.12D) * 0.035D, 0xEA8CF5, 150, 3, false);
            }
            if (ruin.layout == 2) {
                if (!ruin.floorOpen) inscription(event, buffers, ruin.origin.getCenter().add(0, 1.54D, -2.5D), Component.translatable("arcana.ruins.inscription.offer_magic"), true, 0.075F, 0xFF9CD9D1);
                if (!ruin.gateOpen) {
                    inscription(event, buffers, ruin.origin.getCenter().add(0, -11.8D, -58.47D), Component.translatable("arcana.ruins.inscription.magicule"), false, 0.07F, 0xFF88D8EE);
                    // The progress readout is always drawn as plain text, even without rune
                    // reading.
                    inscription(event, buffers, ruin.gateCenter.add(0, 1.1D, 1.5D), Component.literal(String.format(Locale.ROOT,
                            "%.1f / %d", ruin.gateProgress, ruin.gateRequired)), false, 0.045F, 0xFFB4ECFF, false);
                }
            }
            if (ruin.layout == 3 && !ruin.gateOpen) inscription(event, buffers, ruin.gateCenter.add(-2.1D, -2.98D, 0), Component.literal(String.format(Locale.ROOT,
                    "%.1f / %d", ruin.gateProgress, ruin.gateRequired)), true, 0.032F, 0xFFB4ECFF, false);
            // The rune words appear only for layout 1 ruins within 40 blocks.
            if (ruin.layout != 1 || center.lengthSqr() >= 40D * 40D) continue;
            for (int i = 0; i < 6; i++) {
                // This builds a 3 × 2 grid: x offsets of -3, 0 and +3, with the first three words
                // on the row at z -10.52 and the rest at z +3.48. For example, i = 4 lands at x 0
                // on the second row.
                Vec3 at = center.add(-3 + i % 3 * 3.0D, 1.0D, i < 3 ? -10.52D : 3.48D);
                String[] words = {"arcana.ruins.word.dawn", "arcana.ruins.word.tide", "arcana.ruins.word.stone"};
                Component text = Component.translatable(words[i % 3]);
                if (!MagicClient.INSTANCE.has("enabledSkills", "arcana:rune_reading")) text = inRunes(text);
                pose.pushPose();
                pose.translate(at.x, at.y, at.z);
                // Rotating by the camera makes each word face the viewer, and the negative Y scale
                // turns the text upright.
                pose.mulPose(event.getCamera().rotation());
                pose.scale(0.021F, -0.021F, 0.021F);
                int bits = i < 3 ? ruin.gateBits : ruin.sealBits;
                // A word is lit when bit i % 3 of its row's mask is set: gateBits for the first
                // row, sealBits for the second. Light 0x00F000F0 draws it at full brightness.
                mc.font.drawInBatch(text, -mc.font.width(text) / 2.0F, -4.0F, (bits & (1 << i % 3)) != 0 ? 0xFFF5CA79 : 0xFF9EADBD,
                        false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, 0x00F000F0);
                pose.popPose();
            }
        }
        // The ward and orb batches are flushed here, before the gate flow draws.
        buffers.endBatch(ward);
        buffers.endBatch(orb);
        GateFlowClient.render(event);
    }

    private static Component inRunes(Component words) {
        // Without the rune_reading skill, the English text is obscured and drawn in the "alt"
        // font.
        return Component.literal(RuneText.obscure(ArcanaText.english(words))).withStyle(s -> s.withFont(ResourceLocation.withDefaultNamespace("alt")));
    }

    private static void inscription(RenderLevelStageEvent event, MultiBufferSource buffers, Vec3 at, Component words, boolean floor, float scale, int color) {
        inscription(event, buffers, at, words, floor, scale, color, true);
    }

    /**
     * Text more than 48 blocks from the camera is skipped. Floor text is tipped −90° about X so it
     * lies flat.
     */
    private static void inscription(RenderLevelStageEvent event, MultiBufferSource buffers, Vec3 at, Component words, boolean floor, float scale, int color, boolean runes) {
        Vec3 relative = at.subtract(event.getCamera().getPosition());
        if (relative.lengthSqr() > 48D * 48D) return;
        Minecraft mc = Minecraft.getInstance();
        Component text = words;
        if (runes && !MagicClient.INSTANCE.has("enabledSkills", "arcana:rune_reading")) text = inRunes(text);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(relative.x, relative.y, relative.z);
        if (floor) pose.mulPose(Axis.XP.rotationDegrees(-90));
        pose.scale(scale, -scale, scale);
        mc.font.drawInBatch(text, -mc.font.width(text) / 2.0F, -4.0F, color, false,
                pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, 0x00F000F0);
        pose.popPose();
    }

    /**
     * Each cell emits one quad per corner: the centre, two neighbouring corners (wrapping by
     * modulo), then the centre again, so each quad collapses to a triangle fan slice.
     */
    private static void sphere(VertexConsumer vertices, Matrix4f matrix, Vec3 center, double radius, int color, int alpha, int detail, boolean cells) {
        ShieldMesh mesh = ShieldMesh.of(detail);
        for (int cell = 0; cell < mesh.cells; cell++) for (int k = 0; k < mesh.count[cell]; k++) {
            // Centre points are stored 3 floats per cell and corners 18 floats per cell (six xyz
            // corners).
            vertex(vertices, matrix, center, radius, mesh.centre, cell * 3, color, alpha, cells ? 0.25F : 0.25F, cells ? 1F / 12F : 11F / 12F);
            for (int n = 0; n < 2; n++) {
                int corner = (k + n) % mesh.count[cell];
                double angle = corner * Math.PI / 3;
                // With cells on, corners map onto a hexagon in the texture at 60° steps, centred
                // at (16/64, 16/192) with radius 15. Without cells, every vertex samples the fixed
                // spot (0.25, 11/12).
                vertex(vertices, matrix, center, radius, mesh.corner, cell * 18 + corner * 3, color, alpha,
                        cells ? (float) (16D + 15D * Math.cos(angle)) / 64F : 0.25F,
                        cells ? (float) (16D + 15D * Math.sin(angle)) / 192F : 11F / 12F);
            }
            vertex(vertices, matrix, center, radius, mesh.centre, cell * 3, color, alpha, 0.25F, cells ? 1F / 12F : 11F / 12F);
        }
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, Vec3 center, double radius, float[] points, int index, int color, int alpha, float u, float v) {
        // Mesh points are unit-sphere offsets, which are scaled by radius and moved to center.
        ArcanaWorldEffects.vertex(vertices, matrix, center.x + points[index] * radius, center.y + points[index + 1] * radius,
                center.z + points[index + 2] * radius, u, v, color, alpha);
    }
}
