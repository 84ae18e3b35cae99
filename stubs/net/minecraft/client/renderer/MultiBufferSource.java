// Stand-in for Minecraft's MultiBufferSource, handed to render calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
    }
}
