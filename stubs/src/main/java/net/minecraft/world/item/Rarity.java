// Stand-in for Minecraft: item rarity. The last constant is the one the mod's
// META-INF/enumextensions.json adds, built from the mod's proxy as NeoForge's enum extension does.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;

public enum Rarity {
    COMMON(0, "common", s -> s.withColor(ChatFormatting.WHITE)),
    UNCOMMON(1, "uncommon", s -> s.withColor(ChatFormatting.YELLOW)),
    RARE(2, "rare", s -> s.withColor(ChatFormatting.AQUA)),
    EPIC(3, "epic", s -> s.withColor(ChatFormatting.LIGHT_PURPLE)),
    HYPER_N_HIEIS_SHENANIGANS_LEGENDARY(EnumProxy.parametersFor(Rarity.class, "HYPER_N_HIEIS_SHENANIGANS_LEGENDARY"));

    private final int id;
    private final String name;
    private final UnaryOperator<Style> styleModifier;

    Rarity(int id, String name, UnaryOperator<Style> styleModifier) {
        this.id = id;
        this.name = name;
        this.styleModifier = styleModifier;
    }

    @SuppressWarnings("unchecked")
    Rarity(List<Object> extension) {
        this((Integer) extension.get(0), (String) extension.get(1), (UnaryOperator<Style>) extension.get(2));
    }

    public UnaryOperator<Style> getStyleModifier() { return styleModifier; }
}
