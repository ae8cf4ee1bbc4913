/*
 * Decides which Crescent Rose parts a dying creature drops, reading each part's creature list and
 * chance from the config on every call. Each of the three parts gets its own independent roll, so
 * a creature named in more than one list can drop several parts at once.
 */
package com.oblelin.item;

import com.oblelin.CrescentRoseConfig;
import com.oblelin.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Which creature can drop which part, and how likely, as set in the config file.
 */
public final class CrescentRoseParts {

	/**
	 * The item comes through a supplier, so the registry object is fetched only when a drop is
	 * actually made.
	 */
	private record Part(CrescentRoseKey from, CrescentRoseKey chance, Supplier<Item> item) {}

	private static final List<Part> PARTS = List.of(
			new Part(CrescentRoseKey.BLADE_FROM, CrescentRoseKey.BLADE_CHANCE, () -> ModItems.CRESCENT_ROSE_BLADE.get()),
			new Part(CrescentRoseKey.BARREL_FROM, CrescentRoseKey.BARREL_CHANCE, () -> ModItems.CRESCENT_ROSE_BARREL.get()),
			new Part(CrescentRoseKey.CORE_FROM, CrescentRoseKey.CORE_CHANCE, () -> ModItems.CRESCENT_ROSE_CORE.get()));

	private CrescentRoseParts() {
	}

	/** The parts a dead creature drops. Nothing unless a player has hit it. */
	public static List<ItemStack> drops(LivingEntity dead, boolean hitByPlayer, RandomSource random) {
		List<ItemStack> out = new ArrayList<>();
		if (!hitByPlayer)
			return out;
		// The id has the form namespace:path, such as minecraft:wither, which is the form the
		// config lists are written in.
		String id = BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType()).toString();
		for (Part part : PARTS) {
			if (!CrescentRoseConfig.list(part.from).contains(id))
				continue;
			// nextDouble is at least 0 and below 1, so a chance of 1 always passes, 0 never does,
			// and 0.25 passes about a quarter of the time.
			if (random.nextDouble() < CrescentRoseConfig.number(part.chance))
				out.add(new ItemStack(part.item.get()));
		}
		return out;
	}

	/** The entity ids a part is dropped by: 0 the blade, 1 the barrel, 2 the core. */
	public static List<String> droppers(int part) {
		// The index follows the order of PARTS, so any value outside 0 to 2 makes List.get throw.
		return CrescentRoseConfig.list(PARTS.get(part).from);
	}
}
