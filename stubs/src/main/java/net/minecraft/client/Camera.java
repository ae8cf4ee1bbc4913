// Stand-in for Minecraft's client: the camera, placed at the viewer's eyes (or behind them) each frame.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A detached camera is pulled back the full distance, even through blocks, whereas Minecraft
 * shortens the pull where a block is in the way.
 */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1), up = new Vector3f(0, 1, 0), left = new Vector3f(1, 0, 0);
    private float xRot, yRot;
    private Entity entity;
    private boolean initialized, detached;

    /** Host-only: the frame places the camera at the entity's eyes, pulled back by distance when detached. */
    public void setupStandIn(Entity entity, boolean detached, boolean mirror, float partialTick, double distance) {
        this.entity = entity;
        this.initialized = true;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick) + (mirror ? 180 : 0), mirror ? -entity.getViewXRot(partialTick) : entity.getViewXRot(partialTick));
        Vec3 eye = entity.getEyePosition(partialTick);
        setPosition(eye.x, eye.y, eye.z);
        if (detached) setPosition(eye.x - forwards.x * distance, eye.y - forwards.y * distance, eye.z - forwards.z * distance);
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        // Minecraft builds its quaternion from 180° minus yaw and negated pitch; only the look, up
        // and left vectors match Minecraft's.
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180), xRot * ((float) Math.PI / 180), 0);
        forwards.set(0, 0, 1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(1, 0, 0).rotate(rotation);
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return BlockPos.containing(position);
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }
}
