// Stand-in for Mojang's BufferUploader; not the real class. Accepts finished buffers and draws nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private static long drawnVertices;

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        drawnVertices += buffer.vertexCount();
    }

    /** Vertices handed over so far (a count kept by this stand-in). */
    public static long drawnVertices() {
        return drawnVertices;
    }

    private BufferUploader() {
    }
}
