// Stand-in for playerAnimator: an immutable float vector.
package dev.kosmx.playerAnim.core.util;

public final class Vec3f {
    public static final Vec3f ZERO = new Vec3f(0f, 0f, 0f);

    private final float x, y, z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }

    public Vec3f scale(float factor) {
        return new Vec3f(x * factor, y * factor, z * factor);
    }

    @Override
    public String toString() {
        return "Vec3f[" + x + ", " + y + ", " + z + "]";
    }
}
