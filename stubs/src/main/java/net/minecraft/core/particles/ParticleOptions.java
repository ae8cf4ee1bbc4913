// Stand-in for Minecraft: what a particle spawn carries.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
