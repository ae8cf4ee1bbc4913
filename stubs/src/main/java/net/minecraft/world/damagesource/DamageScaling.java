// Stand-in for Minecraft: when a damage type's amount scales with difficulty.
package net.minecraft.world.damagesource;

public enum DamageScaling { NEVER, WHEN_CAUSED_BY_LIVING_NON_PLAYER, ALWAYS }
