// Stand-in for Minecraft's RenderType: a named vertex format, primitive mode and set of state shards; the shared ones are made once per texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    // ---- the shared types the mod asks for; one per texture, so batches by type line up ----

    private static final Map<String, RenderType> SHARED = new HashMap<>();

    private static RenderType shared(String name, ResourceLocation texture, Function<CompositeState.CompositeStateBuilder, CompositeState.CompositeStateBuilder> shards,
            VertexFormat format, boolean sort) {
        String key = texture == null ? name : name + "[" + texture + "]";
        synchronized (SHARED) {
            return SHARED.computeIfAbsent(key, k -> {
                CompositeState.CompositeStateBuilder b = CompositeState.builder();
                if (texture != null) b.setTextureState(new TextureStateShard(texture, false, false));
                // Every type here gets quads, a 1536-byte buffer, crumbling on and a composite
                // state with its outline flag false, whereas Minecraft sets the buffer size,
                // crumbling and outline flag per type and passes true for many entity types.
                return create(k, format, VertexFormat.Mode.QUADS, 1536, true, sort, shards.apply(b).createCompositeState(false));
            });
        }
    }

    private static RenderType entity(String name, ResourceLocation texture, TransparencyStateShard transparency, CullStateShard cull,
            ShaderStateShard shader, WriteMaskStateShard mask) {
        return shared(name, texture, b -> b.setShaderState(shader).setTransparencyState(transparency).setCullState(cull)
                .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).setWriteMaskState(mask), DefaultVertexFormat.NEW_ENTITY,
                transparency != NO_TRANSPARENCY);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        // Without a shader shard, entity solid and cutout types here differ only in name, while
        // Minecraft gives each its own entity shader.
        return entity("entity_solid", texture, NO_TRANSPARENCY, CULL, NO_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture, NO_TRANSPARENCY, CULL, NO_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, NO_TRANSPARENCY, NO_CULL, NO_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture, TRANSLUCENT_TRANSPARENCY, NO_CULL, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return entity("entity_translucent_cull", texture, TRANSLUCENT_TRANSPARENCY, CULL, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entityTranslucentEmissive(texture, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) {
        // Minecraft passes this flag to the composite state; in this stub it only changes the
        // type's name and cache key, and the outline flag stays false.
        return entity("entity_translucent_emissive" + (outline ? "" : "_no_outline"), texture, TRANSLUCENT_TRANSPARENCY, NO_CULL,
                RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER, COLOR_WRITE);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return entity("item_entity_translucent_cull", texture, TRANSLUCENT_TRANSPARENCY, CULL, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType outline(ResourceLocation texture) {
        return shared("outline", texture, b -> b.setCullState(NO_CULL).setDepthTestState(NO_DEPTH_TEST).setWriteMaskState(COLOR_WRITE),
                DefaultVertexFormat.POSITION_COLOR, false);
    }

    public static RenderType eyes(ResourceLocation texture) {
        // Uses translucent blending here, whereas Minecraft's eyes type blends additively.
        return entity("eyes", texture, TRANSLUCENT_TRANSPARENCY, CULL, RENDERTYPE_EYES_SHADER, COLOR_WRITE);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return entity("armor_cutout_no_cull", texture, NO_TRANSPARENCY, NO_CULL, NO_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType textSeeThrough(ResourceLocation texture) {
        return shared("text_see_through", texture, b -> b.setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP)
                .setDepthTestState(NO_DEPTH_TEST).setWriteMaskState(COLOR_WRITE), DefaultVertexFormat.NEW_ENTITY, false);
    }

    public static RenderType textBackground() {
        return shared("text_background", null, b -> b.setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP),
                DefaultVertexFormat.POSITION_COLOR, false);
    }

    public static RenderType endPortal() {
        return shared("end_portal", null, b -> b.setLightmapState(NO_LIGHTMAP), DefaultVertexFormat.BLOCK, false);
    }

    public static RenderType entityGlintDirect() {
        return shared("entity_glint_direct", null, b -> b.setCullState(NO_CULL).setDepthTestState(EQUAL_DEPTH_TEST)
                .setWriteMaskState(COLOR_WRITE), DefaultVertexFormat.BLOCK, false);
    }

    public static RenderType armorEntityGlint() {
        return shared("armor_entity_glint", null, b -> b.setCullState(NO_CULL).setDepthTestState(EQUAL_DEPTH_TEST)
                .setWriteMaskState(COLOR_WRITE), DefaultVertexFormat.BLOCK, false);
    }

    public static RenderType lightning() {
        return shared("lightning", null, b -> b.setTransparencyState(LIGHTNING_TRANSPARENCY).setWriteMaskState(COLOR_DEPTH_WRITE),
                DefaultVertexFormat.POSITION_COLOR, false);
    }

    public static RenderType solid() {
        return shared("solid", null, b -> b.setLightmapState(LIGHTMAP), DefaultVertexFormat.BLOCK, false);
    }

    public static RenderType cutoutMipped() {
        return shared("cutout_mipped", null, b -> b.setLightmapState(LIGHTMAP), DefaultVertexFormat.BLOCK, false);
    }

    public static RenderType cutout() {
        return shared("cutout", null, b -> b.setLightmapState(LIGHTMAP), DefaultVertexFormat.BLOCK, false);
    }

    public static RenderType translucent() {
        return shared("translucent", null, b -> b.setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP),
                DefaultVertexFormat.BLOCK, true);
    }

    public static RenderType translucentMovingBlock() {
        return shared("translucent_moving_block", null, b -> b.setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP),
                DefaultVertexFormat.BLOCK, false);
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        final EmptyTextureStateShard textureState;
        private final ShaderStateShard shaderState;
        private final TransparencyStateShard transparencyState;
        private final DepthTestStateShard depthTestState;
        final CullStateShard cullState;
        private final LightmapStateShard lightmapState;
        private final OverlayStateShard overlayState;
        private final LayeringStateShard layeringState;
        private final WriteMaskStateShard writeMaskState;
        private final boolean outline;
        final List<RenderStateShard> states;

        private CompositeState(CompositeStateBuilder b, boolean outline) {
            this.textureState = b.textureState;
            this.shaderState = b.shaderState;
            this.transparencyState = b.transparencyState;
            this.depthTestState = b.depthTestState;
            this.cullState = b.cullState;
            this.lightmapState = b.lightmapState;
            this.overlayState = b.overlayState;
            this.layeringState = b.layeringState;
            this.writeMaskState = b.writeMaskState;
            this.outline = outline;
            this.states = List.of(textureState, shaderState, transparencyState, depthTestState, cullState, lightmapState,
                    overlayState, layeringState, writeMaskState);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState" + states + (outline ? "[outline]" : "");
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = NO_SHADER;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) {
                this.textureState = state;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                this.shaderState = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                this.transparencyState = state;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                this.depthTestState = state;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                this.cullState = state;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
                this.lightmapState = state;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
                this.overlayState = state;
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard state) {
                this.layeringState = state;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                this.writeMaskState = state;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }
}
