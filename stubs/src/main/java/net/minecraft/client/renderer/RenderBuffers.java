// Stand-in for Minecraft's client: the frame's buffer source.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
