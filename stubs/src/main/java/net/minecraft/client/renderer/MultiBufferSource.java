// Stand-in for Minecraft 1.21.1 client: holds only what this mod calls.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out one buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Draws nothing: keeps one counting buffer per render type, in the order first asked for. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();
        private final Map<RenderType, Integer> requests = new LinkedHashMap<>();
        private final Set<RenderType> ended = new LinkedHashSet<>();

        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            requests.merge(renderType, 1, Integer::sum);
            return buffers.computeIfAbsent(renderType, type -> new BufferBuilder());
        }

        public void endBatch(RenderType renderType) {
            ended.add(renderType);
        }

        public void endBatch() {
            ended.addAll(buffers.keySet());
        }

        /** Buffers by render type, in the order first asked for; for the host. */
        public Map<RenderType, BufferBuilder> buffers() {
            return buffers;
        }

        /** Forgets all buffers and counts; for the host. */
        public void clear() {
            buffers.clear();
            requests.clear();
            ended.clear();
        }

        /** One line per render type: vertices and getBuffer calls. */
        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<RenderType, BufferBuilder> entry : buffers.entrySet()) {
                if (out.length() > 0) out.append('\n');
                out.append(entry.getKey()).append(": ").append(entry.getValue().vertexCount()).append(" vertices, ")
                        .append(requests.get(entry.getKey())).append(" getBuffer")
                        .append(ended.contains(entry.getKey()) ? ", ended" : "");
            }
            return out.toString();
        }
    }
}
