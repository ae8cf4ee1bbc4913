// Stand-in for Minecraft's client: a client-side particle that moves, ages and is removed at the end of its life.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * Collision and initial speed are simplified here compared with Minecraft's particle, as noted at
 * the constructor and at move.
 */
public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected boolean onGround, hasPhysics = true, removed;
    protected int age, lifetime;
    protected float gravity, friction = 0.98F;
    protected float rCol = 1, gCol = 1, bCol = 1, alpha = 1, roll, oRoll;
    protected float bbWidth = 0.6F, bbHeight = 1.8F;
    private AABB bb;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    /**
     * Keeps the given speed exactly. Minecraft's constructor adds a random spread, rescales the
     * speed and adds 0.1 upward.
     */
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    public abstract void render(VertexConsumer consumer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    /**
     * Each axis is tested alone against any motion-blocking block the moved box touches. A blocked
     * axis loses its whole step, and its velocity is kept. Minecraft instead shortens the step to
     * the surface and zeroes x and z velocity on a hit.
     */
    public void move(double dx, double dy, double dz) {
        if (hasPhysics) {
            if (blocked(dx, 0, 0)) dx = 0;
            if (blocked(0, dy, 0)) {
                onGround = dy < 0;
                dy = 0;
            } else {
                onGround = false;
            }
            if (blocked(0, 0, dz)) dz = 0;
        }
        if (dx != 0 || dy != 0 || dz != 0) setBoundingBox(bb.move(dx, dy, dz));
    }

    private boolean blocked(double dx, double dy, double dz) {
        if (dx == 0 && dy == 0 && dz == 0) return false;
        AABB moved = bb.move(dx, dy, dz);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(moved.minX, moved.minY, moved.minZ), BlockPos.containing(moved.maxX, moved.maxY, moved.maxZ))) {
            if (level.getBlockState(pos).blocksMotion()) return true;
        }
        return false;
    }

    protected int getLightColor(float partialTick) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return level.hasChunkAt(pos) ? LevelRenderer.getLightColor(level, pos) : 0;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = bbWidth / 2.0F;
        bb = new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w);
    }

    protected void setSize(float width, float height) {
        if (width != bbWidth || height != bbHeight) {
            bbWidth = width;
            bbHeight = height;
            if (bb != null) setPos(x, y, z);
        }
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB box) {
        bb = box;
        x = (box.minX + box.maxX) / 2.0;
        y = box.minY;
        z = (box.minZ + box.maxZ) / 2.0;
    }

    public Particle scale(float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public int getLifetime() {
        return lifetime;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }
}
