/*
 * Declares an extra Rarity constant through NeoForge's enum extension and returns it from
 * legendary().
 */
package com.oblelin.item;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Style;
import net.minecraft.world.item.Rarity;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;

/**
 * A legendary rarity of the mod's own, with its name shown in gold.
 */
public final class ModRarity {

    /** The rarity's name colour. */
    public static final int GOLD = 0xFFC83D;

    /**
     * After the enum class, the arguments go in order to Rarity's constructor, ending with a style
     * operator that colours the name GOLD.
     */
    public static final EnumProxy<Rarity> LEGENDARY_PROXY = new EnumProxy<>(
        Rarity.class,
        -1,
        "hyper_n_hieis_shenanigans:legendary",
        (UnaryOperator<Style>) style -> style.withColor(GOLD));

    private ModRarity() {
    }

    public static Rarity legendary() {
        // Returns the constant added by the enum extension, which exists only after the extension
        // has been applied at load.
        return LEGENDARY_PROXY.getValue();
    }
}
