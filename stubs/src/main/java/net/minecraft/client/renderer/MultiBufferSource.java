// Stand-in for Minecraft's MultiBufferSource; not the real class. Hands out a consumer that draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /**
     * Ignores the builder, and its consumer discards all vertices, unlike Minecraft, which buffers
     * into the builder.
     */
    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource();
    }

    class BufferSource implements MultiBufferSource {
        private final VertexConsumer consumer = new VertexConsumer() {
            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public void m_5752_() {
            }
        };

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return consumer;
        }

        public void m_109911_() {
        }
    }
}
