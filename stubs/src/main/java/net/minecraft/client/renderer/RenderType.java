// Stand-in for Minecraft's client: a render layer (format, mode and state); one instance per kind and texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling, sortOnUpload;
    public CompositeState state;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Setup and clear are empty here, so the state is only recorded; Minecraft's composite
        // types run every shard's setup and clear in turn.
        RenderType type = new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
        type.state = state;
        return type;
    }

    /**
     * No shader state is set for these kinds here, whereas Minecraft gives each entity kind its
     * own shader shard.
     */
    private static RenderType entity(String name, ResourceLocation texture, TransparencyStateShard transparency, boolean cull, boolean lightmap, boolean outline) {
        return CACHE.computeIfAbsent(name + ":" + texture + ":" + outline, k -> create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, transparency != NO_TRANSPARENCY,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).setTransparencyState(transparency)
                        .setCullState(cull ? CULL : NO_CULL).setLightmapState(lightmap ? LIGHTMAP : NO_LIGHTMAP).setOverlayState(OVERLAY)
                        .createCompositeState(outline)));
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture, NO_TRANSPARENCY, true, true, true);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entityCutoutNoCull(texture, true);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture, boolean outline) {
        return entity("entity_cutout_no_cull", texture, NO_TRANSPARENCY, false, true, outline);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture, TRANSLUCENT_TRANSPARENCY, false, true, true);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture, TRANSLUCENT_TRANSPARENCY, false, false, false);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return entity("eyes", texture, LIGHTNING_TRANSPARENCY, true, false, false);
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        return entity("beacon_beam", texture, translucent ? TRANSLUCENT_TRANSPARENCY : NO_TRANSPARENCY, true, false, translucent);
    }

    /**
     * Both chunk layers use the entity vertex format here, unlike Minecraft, where solid and
     * translucent use the block format.
     */
    public static RenderType translucent() {
        return CACHE.computeIfAbsent("translucent", k -> create(k, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 786432, true, true,
                CompositeState.builder().setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP).createCompositeState(true)));
    }

    public static RenderType solid() {
        return CACHE.computeIfAbsent("solid", k -> create(k, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4194304, true, false,
                CompositeState.builder().setLightmapState(LIGHTMAP).createCompositeState(true)));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public static final class CompositeState {
        public final ShaderStateShard shader;
        public final TextureStateShard texture;
        public final TransparencyStateShard transparency;
        public final WriteMaskStateShard writeMask;
        public final CullStateShard cull;
        public final LightmapStateShard lightmap;
        public final OverlayStateShard overlay;
        /**
         * A boolean here; Minecraft's composite state holds an outline property with three values:
         * none, is outline and affects outline.
         */
        public final boolean outline;

        private CompositeState(CompositeStateBuilder b, boolean outline) {
            shader = b.shader;
            texture = b.texture;
            transparency = b.transparency;
            writeMask = b.writeMask;
            cull = b.cull;
            lightmap = b.lightmap;
            overlay = b.overlay;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private ShaderStateShard shader;
            private TextureStateShard texture;
            private TransparencyStateShard transparency = NO_TRANSPARENCY;
            private WriteMaskStateShard writeMask = COLOR_DEPTH_WRITE;
            private CullStateShard cull = CULL;
            private LightmapStateShard lightmap = NO_LIGHTMAP;
            private OverlayStateShard overlay = NO_OVERLAY;

            public CompositeStateBuilder setShaderState(ShaderStateShard v) { shader = v; return this; }
            public CompositeStateBuilder setTextureState(TextureStateShard v) { texture = v; return this; }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard v) { transparency = v; return this; }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard v) { writeMask = v; return this; }
            public CompositeStateBuilder setCullState(CullStateShard v) { cull = v; return this; }
            public CompositeStateBuilder setLightmapState(LightmapStateShard v) { lightmap = v; return this; }
            public CompositeStateBuilder setOverlayState(OverlayStateShard v) { overlay = v; return this; }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }
}
