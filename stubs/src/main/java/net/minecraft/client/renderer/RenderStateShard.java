// Stand-in for Minecraft's client: named pieces of render state.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState, clearState;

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

    private static final Runnable NONE = () -> {};
    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = shader("rendertype_entity_cutout_no_cull");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = shader("rendertype_entity_translucent_emissive");
    protected static final ShaderStateShard RENDERTYPE_BEACON_BEAM_SHADER = shader("rendertype_beacon_beam");

    private static ShaderStateShard shader(String name) {
        ShaderInstance instance = new ShaderInstance(name);
        return new ShaderStateShard(() -> instance);
    }

    /**
     * Sets up and clears nothing here; Minecraft's transparency shards turn on blending with their
     * own blend function and turn it off on clear.
     */
    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, NONE, NONE);
        }
    }

    /**
     * Only records the two flags; Minecraft's version turns off colour or depth writes while
     * active and restores them on clear.
     */
    public static class WriteMaskStateShard extends RenderStateShard {
        public final boolean color, depth;

        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask_state", NONE, NONE);
            this.color = color;
            this.depth = depth;
        }
    }

    /**
     * Only records the flag; Minecraft's turns off face culling when cull is false and turns it
     * back on on clear.
     */
    public static class CullStateShard extends RenderStateShard {
        public final boolean cull;

        public CullStateShard(boolean cull) {
            super("cull", NONE, NONE);
            this.cull = cull;
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public final boolean lightmap;

        public LightmapStateShard(boolean lightmap) {
            super("lightmap", NONE, NONE);
            this.lightmap = lightmap;
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public final boolean overlay;

        public OverlayStateShard(boolean overlay) {
            super("overlay", NONE, NONE);
            this.overlay = overlay;
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", NONE, NONE);
            this.shader = shader;
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        public final ResourceLocation texture;
        public final boolean blur, mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", NONE, NONE);
            this.texture = texture;
            this.blur = blur;
            this.mipmap = mipmap;
        }
    }
}
