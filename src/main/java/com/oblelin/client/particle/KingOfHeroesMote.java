/*
 * Provides a gold mote particle that stays invisible on spawn, then swells and fades on a sine
 * envelope across its lifetime. The public constructor makes a slow riser; the second public one,
 * through a private base, adds a given velocity, size and lifetime with friction and gravity.
 * carriedBy makes each tick add the carrier's movement since the last tick to the mote's position.
 */
package com.oblelin.client.particle;

import com.oblelin.client.ShaderCompat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * A small golden mote that rises slowly, swells in and fades out, and can follow
 * a moving carrier. Under a shader pack it stays fully opaque and only its size
 * follows the swell.
 */
public class KingOfHeroesMote extends TextureSheetParticle {

    /**
     * Peak size. quadSize starts at 0 and tick scales it from this.
     */
    private final float size;
    private Entity carrier;
    private double carrierX;
    private double carrierY;
    private double carrierZ;

    public KingOfHeroesMote(ClientLevel level, double x, double y, double z, double riseSpeed,
                            TextureAtlasSprite sprite) {
        super(level, x, y, z);
        setSprite(sprite);
        // Random sideways drift of at most 0.002 per tick either way.
        this.xd = (this.random.nextDouble() - 0.5) * 0.004;
        this.yd = riseSpeed;
        this.zd = (this.random.nextDouble() - 0.5) * 0.004;
        this.hasPhysics = false;
        this.gravity = 0;
        this.friction = 0.98f;
        this.lifetime = 34 + this.random.nextInt(22);
        this.size = 0.035f + this.random.nextFloat() * 0.03f;
        this.quadSize = 0;
        // pale gold tint
        this.rCol = 1.0f;
        this.gCol = 0.84f + this.random.nextFloat() * 0.08f;
        this.bCol = 0.42f + this.random.nextFloat() * 0.12f;
        this.alpha = 0;
    }

    /**
     * A mote with its own velocity, size and lifetime, slowed by friction and
     * pulled down by light gravity.
     */
    public KingOfHeroesMote(ClientLevel level, double x, double y, double z, double vx, double vy,
                            double vz, float size, int lifetime, TextureAtlasSprite sprite) {
        // The private base sets only position, sprite, rise speed, size and colour. Everything
        // else is set below or left at vanilla defaults.
        this(level, x, y, z, vy, sprite, size);
        this.xd = vx;
        this.zd = vz;
        this.lifetime = lifetime;
        this.friction = 0.88f;
        this.gravity = 0.25f;
    }

    private KingOfHeroesMote(ClientLevel level, double x, double y, double z, double riseSpeed,
                             TextureAtlasSprite sprite, float size) {
        super(level, x, y, z);
        setSprite(sprite);
        this.yd = riseSpeed;
        this.hasPhysics = false;
        this.size = size;
        this.quadSize = 0;
        this.rCol = 1.0f;
        this.gCol = 0.86f + this.random.nextFloat() * 0.10f;
        this.bCol = 0.45f + this.random.nextFloat() * 0.20f;
        this.alpha = 0;
    }

    /** Follow a moving carrier so the motes move along with it instead of trailing behind it. */
    public KingOfHeroesMote carriedBy(Entity entity) {
        this.carrier = entity;
        // Records the carrier's current position so the first tick adds only movement that happens
        // after this call.
        this.carrierX = entity.getX();
        this.carrierY = entity.getY();
        this.carrierZ = entity.getZ();
        return this;
    }

    @Override
    public void tick() {
        super.tick();
        if (carrier != null && !carrier.isRemoved()) {
            // Adds the carrier's displacement since the last tick on top of the mote's own motion
            // from super.tick. Once the carrier is removed, the mote stops following and keeps its
            // own motion.
            setPos(x + carrier.getX() - carrierX,
                    y + carrier.getY() - carrierY,
                    z + carrier.getZ() - carrierZ);
            carrierX = carrier.getX();
            carrierY = carrier.getY();
            carrierZ = carrier.getZ();
        }
        float t = (float) age / lifetime;
        // The sine of π·t is 0 at birth, 1 at mid-life and 0 again at the end. The min caps t at 1
        // in case age passes lifetime.
        float envelope = Mth.sin(Mth.PI * Math.min(1f, t));   // rises and falls over the lifetime
        // Checked every tick, so toggling shaders changes live motes too.
        if (ShaderCompat.shadersOn()) {
            this.alpha = 1f;
            // Under shaders alpha stays 1, so the size alone carries the fade, shrinking to
            // nothing at both ends.
            this.quadSize = size * envelope;
        } else {
            this.alpha = 0.6f * envelope;
            // Without shaders alpha peaks at 0.6 and the size stays between 60% and 100% of size.
            this.quadSize = size * (0.6f + 0.4f * envelope);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // always full-bright
        return 0xF000F0;
    }
}
