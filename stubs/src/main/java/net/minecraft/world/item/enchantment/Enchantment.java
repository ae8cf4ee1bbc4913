// Stand-in for Minecraft: an enchantment (data-driven; the mod only names its keys).
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}
