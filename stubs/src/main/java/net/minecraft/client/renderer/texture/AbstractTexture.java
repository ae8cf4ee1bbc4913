// Stand-in for Minecraft's client: a texture known by location (no image is loaded).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
