// Stand-in for Minecraft's MultiBufferSource: hands out a vertex sink per render type; the immediate source keeps one builder per type until its batch ends.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();
        protected RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            lastSharedType = type;
            return startedBuilders.computeIfAbsent(type, t -> new BufferBuilder(t.mode()));
        }

        public void endLastBatch() {
            if (lastSharedType != null) endBatch(lastSharedType);
        }

        public void endBatch() {
            for (RenderType type : startedBuilders.keySet().toArray(new RenderType[0])) endBatch(type);
        }

        /** Ends the type's batch: its state is set up and cleared, and its vertices dropped. */
        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder == null) return;
            if (type == lastSharedType) lastSharedType = null;
            // The stub draws nothing, while the game uploads and draws the builder's mesh between
            // setup and clear.
            if (builder.vertexCount() > 0) {
                type.setupRenderState();
                type.clearRenderState();
            }
        }
    }
}
