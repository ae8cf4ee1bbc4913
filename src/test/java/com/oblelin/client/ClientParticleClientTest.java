package com.oblelin.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelin.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;

/** Job 48: every particle type of the mod makes a particle that is drawn, ticks and ends. */
class ClientParticleClientTest {

    @Test
    void everyProviderMakesAParticleThatRendersTicksAndDies() {
        ClientRenderClientTest.home();
        var mc = Minecraft.getInstance();
        int types = 0;
        for (ParticleType<?> type : BuiltInRegistries.PARTICLE_TYPE) {
            var id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            if (!id.getNamespace().equals("hyper_n_hieis_shenanigans")) continue;
            types++;
            mc.particleEngine.particles.clear();
            mc.level.addParticle((ParticleOptions) type, 0.5, 65.5, 4.5, 0.02, 0.02, 0.0);
            Particle particle = mc.particleEngine.particles.isEmpty() ? null : mc.particleEngine.particles.get(0);
            assertNotNull(particle, id + " made");
            int vertices = 0;
            for (int i = 0; i < 4 && vertices == 0 && particle.isAlive(); i++) {
                mc.frameStandIn(0.5F);
                vertices = mc.particleEngine.lastVertices.getOrDefault(particle.getRenderType(), 0);
                mc.tickStandIn();
            }
            assertTrue(vertices > 0, id + " rendered");
            for (int i = 0; i <= particle.getLifetime() + 1 && particle.isAlive(); i++) mc.tickStandIn();
            assertFalse(particle.isAlive(), id + " ends after its lifetime");
        }
        assertTrue(types == 54, "54 particle types, found " + types);
    }
}
