// Stand-in for NeoForge: the item abilities the mod checks.
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    public static final ItemAbility SWORD_SWEEP = ItemAbility.get("sword_sweep");

    private ItemAbilities() {}
}
