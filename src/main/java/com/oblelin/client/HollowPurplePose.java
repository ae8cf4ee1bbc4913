/*
 * Pure functions that turn an age in ticks, fractional for partial ticks, into radii and positions
 * of the blue and red orbs and the purple sphere, using phase times from the shape. smooth and pop
 * shape the growth. approach drives both the orbs' shrinking and their spiral; red mirrors blue,
 * and toWorld turns the local offsets by the body yaw.
 */
package com.oblelin.client;

import com.oblelin.entity.HollowPurpleShape;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Кривые роста и положения комков и фиолетовой сферы по времени, отдельно
 * от рендера.
 */
public final class HollowPurplePose {
    /** Радиус комка в единицах {@code shape.unit()}. */
    private static final float ORB = 0.7F;
    /** Насколько разведены комки до сближения, в единицах {@code shape.unit()}. */
    private static final float SIDE = 1.5F;

    private HollowPurplePose() {}

    /** Гладкая ступенька 0..1 (smoothstep). */
    public static float smooth(float x, float from, float to) {
        // With x halfway between from and to, k is 0.5 and the result is 0.5; outside that range
        // the result is 0 or 1.
        float k = Mth.clamp((x - from) / (to - from), 0.0F, 1.0F);
        return k * k * (3.0F - 2.0F * k);
    }

    /** Рост с перехлёстом за 1 к концу; вне 0..1 обрезается. */
    public static float pop(float x) {
        if (x <= 0.0F) {
            return 0.0F;
        }
        if (x >= 1.0F) {
            return 1.0F;
        }
        // At x = 0, k = -1 and the result is 1 - 2.9 + 1.9 = 0. At x = 0.8 the result is about
        // 1.053, so the value rises above 1 before settling at 1.
        float overshoot = 1.9F + 1.0F;
        float k = x - 1.0F;
        return 1.0F + overshoot * k * k * k + 1.9F * k * k;
    }

    /** Голубой растёт первым. */
    public static float blueGrow(HollowPurpleShape shape, float age) {
        // Growth starts at age 2 and ends at max(6, blue * 0.6); blue 20 ends it at 12.
        return smooth(age, 2.0F, Math.max(6.0F, shape.blue * 0.6F));
    }

    /** Красный начинает расти после голубого. */
    public static float redGrow(HollowPurpleShape shape, float age) {
        // Red growth starts when blue's phase ends and lasts at least 6 ticks.
        return smooth(age, shape.blue, shape.blue + Math.max(6.0F, shape.red * 0.6F));
    }

    /** Сколько комки уже прошли навстречу: 0 — разведены, 1 — встретились. */
    public static float approach(HollowPurpleShape shape, float age) {
        return smooth(age, shape.mergeStart(), shape.merge());
    }

    public static boolean merged(HollowPurpleShape shape, float age) {
        return age >= shape.merge();
    }

    /** Радиус голубого комка. */
    public static float blueRadius(HollowPurpleShape shape, float age) {
        // While the orbs converge, they shrink by up to a quarter.
        return ORB * shape.unit()
                * pop(blueGrow(shape, age))
                * (1.0F - 0.25F * approach(shape, age));
    }

    /** Радиус красного комка. */
    public static float redRadius(HollowPurpleShape shape, float age) {
        return ORB * shape.unit()
                * pop(redGrow(shape, age))
                * (1.0F - 0.25F * approach(shape, age));
    }

    /**
     * Фиолетовая сфера: появляется после слияния, набухает к заряду и
     * дорастает после запуска. {@code launchAt} < 0 — запуска ещё не было.
     */
    public static float purpleRadius(HollowPurpleShape shape, float age, int launchAt) {
        if (age < shape.merge()) {
            return 0.0F;
        }
        // show fades the sphere in over 5 ticks. The three weights add to 1, so a full swell and a
        // finished launch give a radius of ball * 0.65.
        float show = smooth(age, shape.merge(), shape.merge() + 5);
        float swell = smooth(age, shape.merge(), shape.charge());
        float fling = launchAt < 0 ? 0.0F
                : smooth(age, launchAt, launchAt + shape.release);
        return (0.26F + 0.42F * swell + 0.32F * fling) * show * shape.ball * 0.65F;
    }

    /**
     * Голубой комок в локальном кадре: сходится к оси по закручивающейся
     * дуге.
     */
    public static Vec3 blueLocal(HollowPurpleShape shape, float age) {
        float k = approach(shape, age);
        // The distance from the axis falls as 1 - k², and the spiral turns through 1.6π, or 288°,
        // by the meeting. z moves from -0.12 units to 0.
        float reach = SIDE * shape.unit() * (1.0F - k * k);
        float spin = k * k * (float) Math.PI * 1.6F;
        return new Vec3(
                reach * Mth.cos(spin),
                reach * Mth.sin(spin),
                (-0.12 + 0.12 * k) * shape.unit());
    }

    /** Красный — зеркалом относительно оси, а не своей дугой. */
    public static Vec3 redLocal(HollowPurpleShape shape, float age) {
        Vec3 blue = blueLocal(shape, age);
        // Negating x and y puts red on the opposite side of the axis at the same depth, so both
        // orbs meet at the same moment.
        return new Vec3(-blue.x, -blue.y, blue.z);
    }

    /** Из локального кадра в мировой поворотом на курс {@code bodyYaw} в градусах. */
    public static Vec3 toWorld(Vec3 center, float bodyYaw, Vec3 local) {
        // 0.017453292 is π/180; the offset is turned about the vertical axis while y is kept.
        float wy = bodyYaw * 0.017453292F;
        double sy = Mth.sin(wy);
        double cy = Mth.cos(wy);
        return center.add(local.x * cy - local.z * sy, local.y, local.x * sy + local.z * cy);
    }
}
