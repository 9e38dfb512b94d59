// Stand-in for Minecraft's RenderStateShard: named pieces of GL state a render type is built from; setting them up runs their callbacks, which draw nothing here.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Every shard built in this stub sets up and clears with this no-op, while Minecraft's shards
     * change GL state when set up: blending for transparency, face culling, depth function and
     * masks, lightmap and overlay textures.
     */
    private static final Runnable NOTHING = () -> {};

    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency", NOTHING, NOTHING);
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency", NOTHING, NOTHING);
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", NOTHING, NOTHING);

    public static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_entity_translucent");
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard("rendertype_entity_translucent_emissive");
    public static final ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard("rendertype_eyes");
    public static final ShaderStateShard RENDERTYPE_GUI_SHADER = new ShaderStateShard("rendertype_gui");

    public static final EmptyTextureStateShard NO_TEXTURE = new EmptyTextureStateShard();

    public static final CullStateShard CULL = new CullStateShard(true);
    public static final CullStateShard NO_CULL = new CullStateShard(false);

    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    public static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);

    public static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    public static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);

    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 519);
    public static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==", 514);
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);

    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    public static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);

    public static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering", NOTHING, NOTHING);
    public static final LayeringStateShard POLYGON_OFFSET_LAYERING = new LayeringStateShard("polygon_offset_layering", NOTHING, NOTHING);
    public static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering", NOTHING, NOTHING);

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;
        private final String shaderName;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            // The supplier is stored but never called: setting this shard up binds no program in
            // this stub, unlike Minecraft, which sets the supplied shader as the active one.
            super("shader", NOTHING, NOTHING);
            this.shader = Optional.of(shader);
            this.shaderName = "custom";
        }

        public ShaderStateShard() {
            super("shader", NOTHING, NOTHING);
            this.shader = Optional.empty();
            this.shaderName = "none";
        }

        /** One of the host's built-in shaders, known by name. */
        ShaderStateShard(String shaderName) {
            super("shader", NOTHING, NOTHING);
            this.shader = Optional.empty();
            this.shaderName = shaderName;
        }

        @Override
        public String toString() {
            return name + "[" + shaderName + "]";
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        EmptyTextureStateShard() {
            super("texture", NOTHING, NOTHING);
        }

        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // The texture is only recorded here; Minecraft's texture shard binds it with the blur
            // and mipmap settings on setup.
            super(NOTHING, NOTHING);
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        protected Optional<ResourceLocation> cutoutTexture() {
            return texture;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", NOTHING, NOTHING, cull);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", NOTHING, NOTHING, lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", NOTHING, NOTHING, overlay);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        private final String functionName;
        final int function;

        public DepthTestStateShard(String functionName, int function) {
            super("depth_test", NOTHING, NOTHING);
            this.functionName = functionName;
            this.function = function;
        }

        @Override
        public String toString() {
            return name + "[" + functionName + "]";
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        final boolean writeColor;
        final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", NOTHING, NOTHING);
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }

        @Override
        public String toString() {
            return name + "[writeColor=" + writeColor + ", writeDepth=" + writeDepth + "]";
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }
}
