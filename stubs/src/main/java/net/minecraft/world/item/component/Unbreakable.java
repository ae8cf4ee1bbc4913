// Stand-in for Minecraft: the "never loses durability" item component.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {}
