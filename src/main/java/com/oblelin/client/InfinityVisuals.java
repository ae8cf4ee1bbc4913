/*
 * Runs each Infinity field's client-side tick. It records which field belongs to which caster and
 * updates the flare, which relights on pulses and when charging ends. It also pushes the local
 * player out of fields that hold players and spawns the field's particles. tick is the entry point
 * and fills FIELDS; fieldOf reads and prunes that map, and forget and clearForNewSession empty it.
 * strength combines charge, flare and the closing fade into one visual value, used here to size
 * particles and by callers with a partial tick. Every particle goes through add, which passes a
 * kind number to InfinityParticle.make and adds whatever it returns to the particle engine.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.client.particle.InfinityParticle;
import com.oblelin.entity.InfinityEntity;
import com.oblelin.entity.InfinityLogic;
import com.oblelin.entity.InfinityShape;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The client's side of the Infinity: which field each caster has, pushing the local player out of
 * a field that holds players, and the particles.
 */
public final class InfinityVisuals {
    private InfinityVisuals() {}

    /** Each caster's field, keyed by the caster's entity id. */
    private static final Map<Integer, InfinityEntity> FIELDS = new HashMap<>();

    @Nullable
    public static InfinityEntity fieldOf(final Entity caster) {
        final InfinityEntity field = FIELDS.get(caster.getId());
        // The entry is stale when its field is removed or when the stored field's caster is not
        // this same entity object; it is then dropped and null is returned.
        if (field != null && (field.isRemoved() || field.getCaster() != caster)) {
            FIELDS.remove(caster.getId());
            return null;
        }
        return field;
    }

    /** Drops a field from the caster map. */
    public static void forget(final InfinityEntity field) {
        // Removes by value, so no caster is needed; this scans the map's values.
        FIELDS.values().remove(field);
    }

    /** One client tick of one field. */
    public static void tick(final InfinityEntity field, @Nullable final LivingEntity caster) {
        // Nothing happens without a caster or a client level: the field neither registers nor
        // advances its flare.
        if (caster == null || !(field.level() instanceof final ClientLevel level)) {
            return;
        }
        // Runs on every tick, so the latest field to tick for a caster owns the entry.
        FIELDS.put(caster.getId(), field);

        final Minecraft mc = Minecraft.getInstance();
        final RandomSource random = level.random;
        field.lastFlare = field.flare;
        // The flare drops by 1/14 per tick, so a full flare of 1 reaches 0 after 14 ticks;
        // lastFlare keeps the previous value for blending in strength.
        field.flare = Math.max(0.0f, field.flare - 1f / 14f);

        // Any change in the pulse value since the last one seen relights the flare to full.
        if (field.getPulse() != field.seenPulse) {
            field.seenPulse = field.getPulse();
            field.flare = 1f;
        }

        // The first tick past the charge-up flashes once.
        if (!field.isCharging() && !field.seenStart) {
            field.seenStart = true;
            field.flare = 1f;
            // snap spawns its particles before the density check below, so the flash appears even
            // when particle density is zero.
            snap(level, caster);
        }

        // Runs before the density and strength checks, so the push-out still applies when
        // particles are off.
        holdSelf(field, caster, mc.player);

        final float strength = strength(field, 1f);
        // A zero in either setting ends the tick at the check below, which also skips the
        // projectile marks and weather.
        final double density = ClientConfig.particleDensity() * ClientConfig.infinityAura();

        // No aura in the caster's own first-person view.
        final boolean ownEyes = caster == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        if (density <= 0 || strength <= 0.01f) {
            return;
        }

        // The aura: motes rising around the body, more of them the stronger the field is.
        final double need = strength < 0.2f ? 0.0 : 2.8 * strength * strength * density;
        if (!ownEyes) {
            // The fractional part becomes one extra mote with that probability, so need 2.8 gives
            // 2 motes plus a third 80% of the time.
            final int count = (int) need + (random.nextDouble() < need - (int) need ? 1 : 0);
            final float height = caster.getBbHeight();

            for (int i = 0; i < count; i++) {
                final double angle = random.nextDouble() * (float) (Math.PI * 2);
                // Just outside the body.
                final double radius = caster.getBbWidth() * (0.55 + random.nextDouble() * 0.25);
                final Vec3 pos = caster.position().add(
                        Math.cos(angle) * radius,
                        height * (0.08 + random.nextDouble() * 0.95),
                        Math.sin(angle) * radius);
                // Each mote drifts upward at 0.025 to 0.065 blocks per tick. Scale and alpha grow
                // with strength, reaching 1.7 and 1.0 at full strength.
                add(level, InfinityParticle.WISP, pos, new Vec3(0, 0.025 + random.nextDouble() * 0.04, 0),
                        0.8f + strength * 0.9f, 0.35f + 0.65f * strength, 0);
            }

            // Now and then a stouter mote near the body when the field is strong.
            if (strength > 0.55f && random.nextFloat() < 0.35f * density) {
                final Vec3 pos = caster.position().add(
                        (random.nextDouble() - 0.5) * 1.1,
                        height * random.nextDouble(),
                        (random.nextDouble() - 0.5) * 1.1);
                add(level, InfinityParticle.ARC, pos, Vec3.ZERO, 0.9f, strength, 0);
            }
        }

        // While charging, only the aura shows; projectile marks and weather wait until the field
        // is up.
        if (field.isCharging()) {
            return;
        }

        // Marks on held projectiles, and weather kept off the caster.
        hanging(field, caster, level, random, density);
        if (ClientConfig.infinityRain()) {
            weather(caster, level, random, density);
        }

    }

    /** The flash when the field comes up: two rings at the waist and sparks thrown outward. */
    private static void snap(final ClientLevel level, final LivingEntity caster) {
        final Vec3 waist = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        // Both rings face straight up at half the caster's height; the second is larger and
        // fainter and starts at age 3.
        add(level, InfinityParticle.RIPPLE, waist, new Vec3(0, 1, 0), 1.6f, 0.9f, 0);
        add(level, InfinityParticle.RIPPLE, waist, new Vec3(0, 1, 0), 2.6f, 0.6f, 3);
        final RandomSource random = level.random;
        for (int i = 0; i < 14; i++) {
            final double angle = random.nextDouble() * (float) (Math.PI * 2);
            // Fourteen sparks leave in random horizontal directions with a vertical part from -0.2
            // to 0.6, starting 0.4 along that direction.
            final Vec3 out = new Vec3(Math.cos(angle), random.nextDouble() * 0.8 - 0.2, Math.sin(angle));
            add(level, InfinityParticle.SPARK, waist.add(out.scale(0.4)), out.scale(0.1 + random.nextDouble() * 0.12), 1f, 1f, 0);
        }
    }

    /** The ripple where something meets the field's surface, facing along {@code normal}. */
    public static void contact(final ClientLevel level, final Vec3 pos, final Vec3 normal, float size) {
        // Only the general density is read here, not the aura setting; zero turns the ripple off.
        double density = ClientConfig.particleDensity();
        if (density <= 0) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // Smaller and sparser right in front of a first-person camera.
        if (mc.options.getCameraType().isFirstPerson()
                && mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(pos) < 2.2 * 2.2) {
            // Within 2.2 blocks of a first-person camera, sizes drop to 40% and the spike and
            // spark counts halve; the rings still appear.
            size *= 0.4f;
            density *= 0.5;
        }
        // A near-zero normal falls back to straight up, so normalize never works on a zero vector.
        final Vec3 out = normal.lengthSqr() > 1e-6 ? normal.normalize() : new Vec3(0, 1, 0);
        // side and up complete a frame perpendicular to out. The helper axis switches to x when
        // out is nearly vertical, because crossing with the y axis would give almost nothing.
        final Vec3 side = out.cross(Math.abs(out.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        final Vec3 up = out.cross(side);
        final RandomSource random = level.random;

        // Three rings stack slightly outward along out, each larger and fainter and starting at a
        // later age, followed by one still particle just off the surface.
        add(level, InfinityParticle.RIPPLE, pos, out, 0.55f * size, 1f, 0);
        add(level, InfinityParticle.RIPPLE, pos.add(out.scale(0.04)), out, 0.95f * size, 0.8f, 2);
        add(level, InfinityParticle.RIPPLE, pos.add(out.scale(0.08)), out, 1.4f * size, 0.55f, 5);
        add(level, InfinityParticle.BURST, pos.add(out.scale(0.06)), Vec3.ZERO, size, 1f, 0);

        // Density 1 gives nine spikes and ten sparks; density 0.5 gives 5 of each, since 4.5
        // rounds up.
        final int spikes = (int) Math.round(9.0 * density);
        for (int i = 0; i < spikes; i++) {
            final double angle = random.nextDouble() * (float) (Math.PI * 2);
            // Directions spread around the side-up plane and tilt outward by a random share of
            // out, so they leave away from the surface.
            final Vec3 way = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)))
                    .add(out.scale(random.nextDouble() * 0.5)).normalize();
            add(level, InfinityParticle.STREAK, pos.add(way.scale(0.12)), way.scale(0.22 + random.nextDouble() * 0.3), 1f, 1f, 0);
        }

        final int sparks = (int) Math.round(10.0 * density);
        for (int i = 0; i < sparks; i++) {
            final double angle = random.nextDouble() * (float) (Math.PI * 2);
            final Vec3 way = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)))
                    .add(out.scale(random.nextDouble() * 1.2)).normalize();
            // Each spark starts at age 0 or 1 at random.
            add(level, InfinityParticle.SPARK, pos, way.scale(0.06 + random.nextDouble() * 0.2), 1f, 1f, random.nextInt(2));
        }

        for (int i = 0; i < 2; i++) {
            final double angle = random.nextDouble() * (float) (Math.PI * 2);
            final Vec3 offset = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)))
                    .scale(0.15 + random.nextDouble() * 0.3);
            // Two still particles sit 0.15 to 0.45 blocks off the contact point in the surface
            // plane, at ages 0 and 2.
            add(level, InfinityParticle.ARC, pos.add(offset), Vec3.ZERO, 1f, 1f, i * 2);
        }
    }

    /** Every fourth tick, a small ring on slow, gravity-free projectiles near the field, facing
     *  away from the caster. */
    private static void hanging(final InfinityEntity field, final LivingEntity caster,
            final ClientLevel level, final RandomSource random, final double density) {
        // Uses the field's own tick count, so marks appear only on ticks divisible by four.
        if (field.tickCount % 4 != 0) {
            return;
        }

        final Vec3 center = caster.getBoundingBox().getCenter();
        // The search box is the caster's box grown by the radius plus one block, so projectiles
        // just outside the field count too.
        final List<Projectile> projectiles = level.getEntitiesOfClass(Projectile.class,
                caster.getBoundingBox().inflate(field.getRadius() + 1.0f), Entity::isAlive);

        for (final Projectile projectile : projectiles) {
                final double v = projectile.getDeltaMovement().length();
                // Only gravity-free projectiles slower than 0.12 blocks per tick qualify, and each
                // is marked with chance 0.5 times density.
                if (v > 0.12 || !projectile.isNoGravity() || random.nextDouble() > 0.5 * density) {
                    continue;
                }
                final Vec3 pos = projectile.getBoundingBox().getCenter();
                final Vec3 n = pos.subtract(center);
                // A projectile at the caster's centre has no direction to face, so it is skipped.
                if (n.lengthSqr() < 1e-4) {
                    continue;
                }
                // The ring sits 0.12 blocks toward the caster from the projectile's centre and
                // faces away from the caster.
                add(level, InfinityParticle.RIPPLE, pos.subtract(n.normalize().scale(0.12)), n.normalize(), 0.32f, 0.5f, 0);
        }
    }

    /** Rain or snow stopping above the caster while it falls where they stand. Skipped when
     *  something above their head blocks the weather. */
    private static void weather(final LivingEntity caster,
            final ClientLevel level, final RandomSource random, final double density) {
        if (!level.isRaining()) {
            return;
        }
        final BlockPos head = BlockPos.containing(
                caster.getX(), caster.getY() + caster.getBbHeight(), caster.getZ());
        // When the heightmap at the head's column stands more than one block above the head cell,
        // the weather counts as blocked.
        if (level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, head)
                .getY() > head.getY() + 1) {
            return;
        }
        final Biome.Precipitation falls =
                level.getBiome(head).value().getPrecipitationAt(head);
        if (falls == Biome.Precipitation.NONE) {
            return;
        }
        // Snow uses FLAKE and rain DROP. At density 1, rain spawns seven drops per tick and
        // snow only two.
        final int kind = falls == Biome.Precipitation.SNOW ? InfinityParticle.FLAKE : InfinityParticle.DROP;
        final int count = (int) Math.round((kind == InfinityParticle.DROP ? 7 : 2) * density);
        for (int i = 0; i < count; i++) {
            final double a = random.nextDouble() * (float) (Math.PI * 2);
            // The square root spreads the points evenly over a disc of radius 1.5 instead of
            // crowding the centre.
            final double r = Math.sqrt(random.nextDouble()) * 1.5;
            // Drops start 1.6 to 3.2 blocks above the top of the caster.
            final Vec3 pos = new Vec3(caster.getX() + Math.cos(a) * r,
                    caster.getY() + caster.getBbHeight() + 1.6 + random.nextDouble() * 1.6,
                    caster.getZ() + Math.sin(a) * r);
            final InfinityParticle drop = InfinityParticle.make(level, kind, pos, Vec3.ZERO, 1f, 1f, 0);
            if (drop != null) {
                // Follows the caster.
                Minecraft.getInstance().particleEngine.add(drop.around(caster));
            }
        }
    }

    private static void holdSelf(final InfinityEntity field, final LivingEntity caster,
            @Nullable final LocalPlayer player) {
        // Whenever the local player is not held, the shared pressed set is cleared, so a later
        // press starts from nothing.
        if (player == null || player == caster || field.isCharging() || !field.holdsPlayers()
                || player.isSpectator() || player.isPassenger()
                || InfinityLogic.spared(caster, player, field)) {
            field.pressed.clear();
            return;
        }

        final AABB hitbox = caster.getBoundingBox();
        // InfinityLogic.press gets the pressed set to update, the caster's box grown by half a
        // block, the plain box and the field radius.
        InfinityLogic.press(field.pressed, hitbox.inflate(0.5), hitbox, field.getRadius(), player);
    }

    /** The field's visual strength at {@code partial}: the charge-in while charging, the flare,
     *  and the fade over the last sixteen ticks. */
    public static float strength(final InfinityEntity field, final float partial) {
        // partial is the fraction of a tick since the last one, used to blend the flare between
        // ticks.
        final float flare = Mth.lerp(partial, field.lastFlare, field.flare);
        if (field.isCharging()) {
            // charge runs from 0 to 1 over the charge ticks and is squared, so halfway through,
            // the charge-in term is 0.25 × 0.9 = 0.225.
            final float charge = Mth.clamp((field.tickCount + partial) / field.getChargeTicks(), 0.0f, 1.0f);
            return InfinityShape.strength(charge * charge * 0.9f, flare, 1.0f);
        }
        // The last factor stays 1 until 16 ticks remain, then falls linearly, so 8 ticks left
        // gives 0.5. The flare is squared here but not while charging.
        final float left = field.getDuration() - (field.activeTicks() + partial);
        return InfinityShape.strength(0.0f, flare * flare, Mth.clamp(left / 16.0f, 0.0f, 1.0f));
    }

    private static void add(final ClientLevel level, final int kind,
            final Vec3 pos, final Vec3 velocity, final float scale, final float alpha, final int age) {
        // make may return null, and then nothing is spawned.
        final InfinityParticle particle = InfinityParticle.make(level, kind, pos, velocity, scale, alpha, age);
        if (particle != null) {
            Minecraft.getInstance().particleEngine.add(particle);
        }
    }

    /** Forgets every field when a new session starts. */
    public static void clearForNewSession() {
        // Ids from a past session would otherwise still map to their old fields.
        FIELDS.clear();
    }
}
