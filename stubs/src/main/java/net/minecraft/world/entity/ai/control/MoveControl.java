// Stand-in for Minecraft: turns a mob toward a wanted position and sets its walking speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected boolean moving;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        moving = true;
    }

    public boolean hasWanted() { return moving; }

    public void tick() {
        if (!moving) {
            mob.setZza(0.0F);
            return;
        }
        moving = false;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
            mob.setZza(0.0F);
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
        mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
        mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        // Jumps through setJumping, and only on a rise above step height; Minecraft uses the jump
        // control and also jumps onto tall blocks ahead.
        if (dy > mob.getAttributeValue(Attributes.STEP_HEIGHT) && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())) mob.setJumping(true);
    }

    protected float rotlerp(float from, float to, float max) {
        float d = Mth.clamp(Mth.wrapDegrees(to - from), -max, max);
        return from + d;
    }
}
