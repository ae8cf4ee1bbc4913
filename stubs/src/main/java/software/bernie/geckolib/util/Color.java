// Stand-in for GeckoLib: a packed ARGB colour.
package software.bernie.geckolib.util;

/**
 * ofRGBA clamps each channel to 0..1 and rounds it, so 0.5 becomes 128, then packs alpha, red,
 * green, blue from the high byte down.
 */
public record Color(int argbInt) {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    public static Color ofRGBA(float r, float g, float b, float a) {
        return new Color(channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b));
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }
}
