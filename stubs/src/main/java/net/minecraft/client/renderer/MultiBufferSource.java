// Stand-in for Minecraft's client: hands out one buffer per render layer; nothing is drawn, counts are kept.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate() {
        return new BufferSource();
    }

    class BufferSource implements MultiBufferSource {
        public final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();
        /** Vertices flushed so far, in all and per layer name. */
        public long drawnVertices;
        public final Map<String, Long> drawnByLayer = new LinkedHashMap<>();
        public RenderType lastType;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            lastType = type;
            return pending.computeIfAbsent(type, t -> new BufferBuilder(t.mode(), t.format()));
        }

        public void endBatch(RenderType type) {
            BufferBuilder buffer = pending.remove(type);
            if (buffer == null) return;
            drawnVertices += buffer.vertices;
            drawnByLayer.merge(type.toString(), (long) buffer.vertices, Long::sum);
        }

        public void endBatch() {
            for (RenderType type : pending.keySet().toArray(new RenderType[0])) endBatch(type);
        }
    }
}
