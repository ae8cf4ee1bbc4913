/*
 * Drives the client-side particles, dynamic lights and burn sound of a flare entity from its age,
 * one phase at a time. tick compares the age with the shape's phase boundaries: charging, flight
 * until landing, then, on the first landed tick, a single crater scan with rock placement and a
 * landing burst, followed by sphere growth, burning, flash and aftermath. State is kept on the
 * entity: flare.crater is filled once and later passed to GroundVisuals.restore, and lights are
 * replaced through GroundVisuals.setLights and clearLights. On the last tick of the lifetime
 * restore removes the lights and returns the ground.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.Crater;
import com.oblelin.entity.HellFlareEntity;
import com.oblelin.entity.HellFlareShape;
import com.oblelin.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Клиентские эффекты снаряда: зарядка, полёт, посадка, горение, вспышка и
 * послесвечение над кратером.
 */
public final class HellFlareVisuals {

    private HellFlareVisuals() {}

    /**
     * Runs once per client tick with the flare's age. The order of checks matters: charging
     * returns before any age test, and flight returns before the crater can exist. Every later
     * branch may therefore assume the flare has landed.
     */
    public static void tick(HellFlareEntity flare, HellFlareShape shape, int age) {
        Level level = flare.level();
        RandomSource random = level.random;
        double factor = ClientConfig.particleDensity();
        Vec3 center = flare.position();
        float radius = shape.radius;
        float height = shape.centerHeight();

        if (flare.isCharging()) {
            charge(flare, level, random, factor, center, age);
            return;
        }
        if (age < shape.landing()) {
            // The charging lights are cleared once, on the release tick, because flight places no
            // lights of its own.
            if (age == shape.release()) {
                GroundVisuals.clearLights(flare);
            }
            trail(level, random, factor, center);
            return;
        }

        // Lights are refreshed every fourth landed tick. The final tick is skipped because restore
        // clears all lights at the end of that same tick.
        if (age % 4 == 0 && age < shape.lifetime() - 1) {
            updateLights(flare, shape, age);
        }
        // A null crater works as the once-only flag for landing work. half is ceil(radius * 1.05)
        // + 1, passed to scan together with a radius of 0.94 * radius; for radius 6 that gives 8
        // and 5.64.
        if (flare.crater == null) {
            int half = Mth.ceil(radius * 1.05F) + 1;
            // Кратер сканируется один раз, при первом тике после посадки.
            flare.crater = GroundVisuals.scan(level, flare.blockPosition(),
                    half, radius * 0.94, ClientConfig.hideVegetation());
            // charcoal reads flare.crater, so it must run after the scan has assigned it.
            charcoal(flare, shape, center);

            // Приземление — один раз, вместе со сканом кратера.
            landing(level, random, factor, center, radius);
        }

        // The sound starts only on the exact burnStart tick, so it plays once per flare.
        if (age == shape.burnStart()) {
            Minecraft.getInstance().getSoundManager().play(new HellFlareBurnSound(flare));
        }

        if (age < shape.burnStart()) {
            // Искры на растущей сфере.
            float k = (float) (age - shape.landing()) / shape.form;
            for (int i = GroundVisuals.amount(random, factor * 8); i > 0; i--) {
                Vec3 p = onSphere(random, center, height, radius * k, true);
                level.addParticle(ModParticles.EMBER.get(), p.x, p.y, p.z,
                        (random.nextDouble() - 0.5) * 0.1, 0.05 + random.nextDouble() * 0.12,
                        (random.nextDouble() - 0.5) * 0.1);
            }
        } else if (age < shape.burnEnd()) {
            burn(level, random, factor, center, radius, height, age, shape);
        } else if (age < shape.flashEnd()) {
            flash(level, random, factor, center, radius, height, age, shape);
        } else if (age < shape.lifetime()) {
            // left falls from 1 at flashEnd toward 0 at the end of the lifetime. With aftermath 40
            // and age flashEnd + 10, left = 0.75, which thins every aftermath particle stream.
            float left = 1.0F - (float) (age - shape.flashEnd()) / shape.aftermath;
            aftermath(level, random, factor, center, radius, left);
        }

        // The >= test also fires on any tick past the end, so lights and ground are returned even
        // if the exact tick is missed.
        if (age >= shape.lifetime() - 1) {
            restore(flare);
        }
    }

    // === ЗАРЯДКА =============================================================

    private static void charge(HellFlareEntity flare, Level level, RandomSource random,
                               double factor, Vec3 center, int age) {
        // Charge progress is clamped to 0..1; age 20 of 40 charge ticks gives k = 0.5.
        float k = Mth.clamp((float) age / flare.getChargeTicks(), 0.0F, 1.0F);

        // Камера от первого лица внутри сферы — искр не рисуем.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // The camera counts as inside only in first person and within 3 blocks of the flare's
        // position.
        boolean inside = !camera.isDetached()
                && camera.getPosition().distanceTo(center) < 3.0F;

        // Unless suppressed, the spark rate grows from 1.5 to 8.5 times factor as the charge
        // completes.
        int burst = inside ? 0 : GroundVisuals.amount(random, factor * (1.5 + 7.0F * k));
        for (int i = burst; i > 0; i--) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Spawn distance is 0.8..2.7 at the start and 0.8..1.8 at full charge, so the cloud
            // tightens as k rises.
            double d = 0.8 + random.nextDouble() * (1.9 - 0.9 * k);
            double y = (random.nextDouble() - 0.5) * d * 0.8;
            double x = Math.cos(angle) * d;
            double z = Math.sin(angle) * d;
            double pull = 0.075;
            double spin = 0.07 + 0.05 * k;
            // Velocity combines an inward pull proportional to the offset with a tangential push
            // along (-sin, cos) of the spawn angle, so embers spiral toward the core.
            level.addParticle(ModParticles.EMBER.get(),
                    center.x + x, center.y + y, center.z + z,
                    -x * pull - Math.sin(angle) * spin,
                    -y * pull,
                    -z * pull + Math.cos(angle) * spin);
        }

        // Свет обновляем раз в три тика.
        if (age % 3 == 0 && ClientConfig.dynamicLight()) {
            // The old lights are cleared first so the new level replaces them; the level rises
            // from 4 at the start to 9 at full charge.
            GroundVisuals.clearLights(flare);
            GroundVisuals.setLights(flare, 4 + Math.round(5 * k),
                    List.of(flare.blockPosition()));
        }
    }

    // === ПОЛЁТ ===============================================================

    private static void trail(Level level, RandomSource random, double factor, Vec3 center) {
        // Вблизи игрока след не рисуем.
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player the trail is always drawn.
        if (player != null && center.distanceTo(player.position()) < 7.0) {
            return;
        }

        // Пепел и угли облаком вокруг ядра.
        for (int i = GroundVisuals.amount(random, factor * 2.0); i > 0; i--) {
            // Ash drifts slowly within a 0.3-block cube around the core with a steady slight rise.
            level.addParticle(ModParticles.ASH.get(),
                    center.x + (random.nextDouble() - 0.5) * 0.3,
                    center.y + (random.nextDouble() - 0.5) * 0.3,
                    center.z + (random.nextDouble() - 0.5) * 0.3,
                    (random.nextDouble() - 0.5) * 0.03, 0.01,
                    (random.nextDouble() - 0.5) * 0.03);
        }
        for (int i = GroundVisuals.amount(random, factor * 2.5); i > 0; i--) {
            // Embers spread within a 0.5-block cube and scatter in every direction, up to 0.04 per
            // axis.
            level.addParticle(ModParticles.EMBER.get(),
                    center.x + (random.nextDouble() - 0.5) * 0.5,
                    center.y + (random.nextDouble() - 0.5) * 0.5,
                    center.z + (random.nextDouble() - 0.5) * 0.5,
                    (random.nextDouble() - 0.5) * 0.08,
                    (random.nextDouble() - 0.5) * 0.08,
                    (random.nextDouble() - 0.5) * 0.08);
        }
        // Тёмный огонь у самого ядра.
        if (random.nextFloat() < factor * 0.6) {
            // This spawns on a per-tick chance of factor * 0.6, which is certain once factor
            // reaches about 1.67.
            level.addParticle(ModParticles.DARK_FLAME.get(),
                    center.x, center.y, center.z,
                    0.0, 0.02, 0.0);
        }
    }

    // === ПОСАДКА =============================================================

    private static void charcoal(HellFlareEntity flare, HellFlareShape shape, Vec3 center) {
        // The rocks are added to the crater scanned in the same landing tick, so the crater is
        // never null here.
        Crater crater = flare.crater;
        // Зерно от id снаряда — расклад камней одинаков при каждом запуске.
        RandomSource random = RandomSource.create(flare.getId() * 31L + 5);
        // Rock count grows with shape.level; level 2 gives 44. The loop stops at once if the scan
        // found no columns, because closest needs at least one.
        int rocks = 24 + 10 * shape.level;
        for (int i = 0; i < rocks && !crater.columns.isEmpty(); i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // The square root of a uniform value spreads rocks evenly by area over a disc of 0.92
            // radius, rather than crowding them at the centre.
            double r = shape.radius * 0.92 * Math.sqrt(random.nextDouble());
            double wx = center.x + Math.cos(a) * r;
            double wz = center.z + Math.sin(a) * r;
            Crater.Column under = GroundVisuals.closest(crater, wx, wz);

            // Sizes fall in 0.16..0.5. Each rock takes one angle in 0..360 and two in -25..25, and
            // copies the column's light value.
            float size = (float) (0.16 + random.nextDouble() * 0.34);
            // Камень кладётся на верх ближайшего столбца с его освещением.
            crater.rocks.add(new Crater.Rock((float) wx, under.top() + size * 0.25F, (float) wz,
                    size, random.nextFloat() * 360.0F,
                    random.nextFloat() * 50.0F - 25.0F,
                    random.nextFloat() * 50.0F - 25.0F,
                    under.light()));
        }
    }

    private static void landing(Level level, RandomSource random, double factor,
                                Vec3 center, float radius) {
        // The burst count grows with radius; radius 5 gives 80 * factor embers, thrown outward at
        // 0.35..0.85 from just above the centre.
        int n = GroundVisuals.amount(random, factor * (50.0F + radius * 6.0F));
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = 0.35 + random.nextDouble() * 0.5;
            level.addParticle(ModParticles.EMBER.get(),
                    center.x, center.y + 0.15 + random.nextDouble() * 0.3, center.z,
                    Math.cos(a) * r, 0.01 + random.nextDouble() * 0.05, Math.sin(a) * r);
        }
    }

    // === ОГНЕННЫЙ СТОЛБ ======================================================

    /**
     * Горение: искры с верхней полусферы чуть шире радиуса и тёмный огонь
     * по её кромке у земли.
     */
    private static void burn(Level level, RandomSource random, double factor, Vec3 center,
                             float radius, float height, int age, HellFlareShape shape) {
        // Sparks spawn on a sphere 3% wider than the radius, raised by height. up stays below 0.85
        // so the very top is never used. h is the horizontal scale that keeps each point on that
        // sphere.
        for (int i = GroundVisuals.amount(random, factor * (3 + radius * 0.5)); i > 0; i--) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double up = random.nextDouble() * 0.85;
            double h = Math.sqrt(1.0 - up * up);
            double r = radius * 1.03;
            double speed = 0.08 + random.nextDouble() * 0.08;
            // The velocity (-cos·up, h, -sin·up) is perpendicular to the radius vector (cos·h, up,
            // sin·h), so sparks slide upward along the surface toward the pole.
            level.addParticle(ModParticles.EMBER.get(),
                    center.x + Math.cos(a) * h * r,
                    center.y + height + up * r,
                    center.z + Math.sin(a) * h * r,
                    -Math.cos(a) * up * speed, h * speed, -Math.sin(a) * up * speed);
        }
        // Тёмный огонь по кромке, где сфера касается земли.
        double foot = Math.sqrt(Math.max(0.0F, radius * radius - height * height)) * 1.03;
        for (int i = GroundVisuals.amount(random, factor * (1.5 + radius * 0.25)); i > 0; i--) {
            double a = random.nextDouble() * Math.PI * 2.0;
            level.addParticle(ModParticles.DARK_FLAME.get(),
                    center.x + Math.cos(a) * foot, center.y + 0.1,
                    center.z + Math.sin(a) * foot,
                    Math.cos(a) * 0.01, 0.03 + random.nextDouble() * 0.04, Math.sin(a) * 0.01);
        }
    }

    // === ВСПЫШКА =============================================================

    private static void flash(Level level, RandomSource random, double factor, Vec3 center,
                              float radius, float height, int age, HellFlareShape shape) {
        // t is the fraction of the flash phase elapsed since burnEnd.
        float t = (float) (age - shape.burnEnd()) / shape.flash;

        // Первая треть вспышки: искры стягиваются к центру сферы.
        if (t < 1.0F / 3.0F) {
            // During the first third, sparks start in a shell 1.25..1.75 times the radius and each
            // tick move 7% of their offset toward the sphere centre.
            for (int i = GroundVisuals.amount(random, factor * (4 + radius * 0.4)); i > 0; i--) {
                Vec3 start = onSphere(random, center, height, radius * (1.25 + random.nextDouble() * 0.5), true);
                Vec3 to = new Vec3(center.x, center.y + height, center.z).subtract(start).scale(0.07);
                level.addParticle(ModParticles.EMBER.get(), start.x, start.y, start.z,
                        to.x, to.y, to.z);
            }
        }

        // На трети вспышки — один разлёт искр из центра.
        if (age == shape.burnEnd() + shape.flash / 3) {
            for (int i = GroundVisuals.amount(random, factor * (90 + 35 * shape.level)); i > 0; i--) {
                double a = random.nextDouble() * Math.PI * 2.0;
                // Vertical speed ranges from -0.12 to 0.6, so most of the burst goes upward, while
                // the count grows by 35 per shape level.
                double up = random.nextDouble() * 1.2 - 0.2;
                double speed = 0.2 + random.nextDouble() * 0.7;
                level.addParticle(ModParticles.EMBER.get(), center.x, center.y + height, center.z,
                        Math.cos(a) * speed, up * 0.6, Math.sin(a) * speed);
            }
        }

        // К концу вспышки над кратером поднимается пепел.
        if (t > 0.92) {
            for (int i = GroundVisuals.amount(random, factor * 4); i > 0; i--) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = radius * Math.sqrt(random.nextDouble()) * 0.8;
                level.addParticle(ModParticles.ASH.get(),
                        center.x + Math.cos(a) * r, center.y + 0.3, center.z + Math.sin(a) * r,
                        Math.cos(a) * 0.02, 0.08 + random.nextDouble() * 0.1, Math.sin(a) * 0.02);
            }
        }
    }

    // === ПОСЛЕСВЕЧЕНИЕ =======================================================

    private static void aftermath(Level level, RandomSource random, double factor, Vec3 center,
                                  float radius, float left) {
        // Пепел и угли по всему кратеру, реже по мере остывания.
        for (int i = GroundVisuals.amount(random, factor * 6.0 * left); i > 0; i--) {
            // Here and in the streams below, sqrt spreads points evenly over the crater disc, and
            // every rate scales with left.
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = radius * Math.sqrt(random.nextDouble()) * 0.95;
            level.addParticle(ModParticles.ASH.get(),
                    center.x + Math.cos(a) * r, center.y + 0.2, center.z + Math.sin(a) * r,
                    (random.nextDouble() - 0.5) * 0.02, 0.05 + random.nextDouble() * 0.09,
                    (random.nextDouble() - 0.5) * 0.02);
        }
        for (int i = GroundVisuals.amount(random, factor * 3.6 * left); i > 0; i--) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = radius * Math.sqrt(random.nextDouble()) * 0.95;
            level.addParticle(ModParticles.EMBER.get(),
                    center.x + Math.cos(a) * r, center.y + 0.15, center.z + Math.sin(a) * r,
                    (random.nextDouble() - 0.5) * 0.02, 0.03 + random.nextDouble() * 0.06,
                    (random.nextDouble() - 0.5) * 0.02);
        }
        // Медленный пепел, почти отвесно вверх.
        for (int i = GroundVisuals.amount(random, factor * 0.5 * left); i > 0; i--) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = radius * Math.sqrt(random.nextDouble()) * 0.9;
            level.addParticle(ModParticles.ASH.get(),
                    center.x + Math.cos(a) * r, center.y + 0.2, center.z + Math.sin(a) * r,
                    (random.nextDouble() - 0.5) * 0.01, 0.07 + random.nextDouble() * 0.04,
                    (random.nextDouble() - 0.5) * 0.01);
        }
        // Тёмные языки — только пока не прошло больше двух третей остывания.
        if (left > 0.35 && random.nextFloat() < factor * 1.1) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = radius * Math.sqrt(random.nextDouble()) * 0.9;
            level.addParticle(ModParticles.DARK_FLAME.get(),
                    center.x + Math.cos(a) * r, center.y + 0.1, center.z + Math.sin(a) * r,
                    0, 0.03, 0);
        }
    }

    // === ОБЩЕЕ ===============================================================

    /** Точка на сфере — upperOnly берёт только купол сверху эпицентра. */
    private static Vec3 onSphere(RandomSource random, Vec3 base, float height, double r, boolean upperOnly) {
        // A uniform height on a sphere gives points spread evenly over its surface. The upper
        // variant uses 0..1, which keeps them on the dome above base plus height.
        double a = random.nextDouble() * Math.PI * 2.0;
        double up = upperOnly ? random.nextDouble() : random.nextDouble() * 2.0 - 1.0;
        double h = Math.sqrt(1.0 - up * up);
        return new Vec3(base.x + Math.cos(a) * h * r, base.y + height + up * r, base.z + Math.sin(a) * h * r);
    }

    /** Снимает свет и возвращает землю кратера. */
    public static void restore(HellFlareEntity flare) {
        // Lights are removed first, then the ground is returned using the crater recorded at
        // landing.
        GroundVisuals.clearLights(flare);
        GroundVisuals.restore(flare.level(), flare.crater);
    }

    /**
     * Яркость по фазе: до горения 8, горение и вспышка 15, начало
     * послесвечения 7, дальше темно.
     */
    private static int lightLevel(HellFlareShape shape, int age) {
        // With aftermath 50, the level stays 7 for the first 15 ticks after flashEnd and is 0
        // afterwards.
        if (age < shape.burnStart()) return 8;
        if (age < shape.flashEnd()) return 15;
        return age < shape.flashEnd() + shape.aftermath * 0.3F ? 7 : 0;
    }

    /**
     * Источники света: столб над центром через каждые 4 блока и кольцо из
     * восьми точек вокруг.
     */
    private static void updateLights(HellFlareEntity flare, HellFlareShape shape, int age) {
        // When dynamic light is off, nothing is placed or cleared here.
        if (!ClientConfig.dynamicLight()) return;
        BlockPos center = flare.blockPosition();
        List<BlockPos> spots = new ArrayList<>();
        // The column runs from one block above the centre up to ceil(radius * 1.3) in steps of 4.
        // Radius 6 gives top 8 and spots at 1 and 5.
        int top = Mth.ceil(shape.radius * 1.3F);
        for (int y = 1; y <= top; y += 4) {
            spots.add(center.above(y));
        }
        int ring = 8;
        for (int i = 0; i < ring; i++) {
            // Eight spots at 45° steps lie at 0.6 radius, one block up, measured from the block
            // centre.
            double a = Math.PI * 2.0 * i / ring;
            spots.add(BlockPos.containing(center.getX() + 0.5 + Math.cos(a) * shape.radius * 0.6,
                    center.getY() + 1, center.getZ() + 0.5 + Math.sin(a) * shape.radius * 0.6));
        }
        GroundVisuals.setLights(flare, lightLevel(shape, age), spots);
    }
}
