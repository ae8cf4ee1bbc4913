// Stand-in for GeckoLib: the glow render type over a texture's "_glowmask" sibling.
package software.bernie.geckolib.cache.texture;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class AutoGlowingTexture {
    private AutoGlowingTexture() {}

    public static RenderType getRenderType(ResourceLocation texture) {
        String path = texture.getPath();
        String mask = path.endsWith(".png") ? path.substring(0, path.length() - 4) + "_glowmask.png" : path + "_glowmask";
        return RenderType.eyes(ResourceLocation.fromNamespaceAndPath(texture.getNamespace(), mask));
    }
}
