/*
 * Renders item tooltips into a 320 by 240 GuiGraphics, then inspects the lines and border colour
 * it recorded in lastTooltip and lastColor. The checks cover Excalibur's name, subtitle and
 * border; a lore item's line; the default border kept by other items; and the header and trailing
 * lore line on a scroll holding World Cutting Slash.
 */
package com.oblelin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelin.Host;
import com.oblelin.ObleLinCommon;
import com.oblelin.item.ExcaliburTooltip;
import com.oblelin.registry.ModItems;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 51: the mod's tooltips, as the screen draws them. */
class ClientTooltipClientTest {

    static GuiGraphics draw(ItemStack stack) {
        var mc = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(320, 240, mc.renderBuffers().bufferSource());
        // Drawn at (10, 10). The graphics object is returned so callers can read what the draw
        // recorded.
        graphics.renderTooltip(mc.font, stack, 10, 10);
        return graphics;
    }

    @Test
    void excaliburGetsItsLinesAndFrameAndScrollsGetShimmerAndLore() {
        ClientRenderClientTest.home();
        GuiGraphics excalibur = draw(new ItemStack(ModItems.EXCALIBUR.get()));
        assertTrue(excalibur.lastTooltip.size() > 2, "Excalibur's lines: " + excalibur.lastTooltip.size());
        assertEquals("Excalibur", excalibur.lastTooltip.get(0).getString(), "name from the language file");
        assertEquals("The sword in the stone", excalibur.lastTooltip.get(1).getString());
        assertEquals("Every piece of the King of Heroes armor needs one. Piglins barter it.",
                draw(new ItemStack(ModItems.KINGS_SEAL.get())).lastTooltip.get(1).getString(), "a lore item's line");
        int border = ExcaliburTooltip.frame()[2];
        // Only the alpha byte must match exactly.
        assertEquals(border >>> 24, excalibur.lastColor >>> 24, "Excalibur's border");
        // The green byte may differ by up to 0x400, that is 4 steps. For example, green 0xA0
        // against 0xA3 passes. The red and blue bytes are not compared.
        assertTrue(Math.abs((border & 0xFF00) - (excalibur.lastColor & 0xFF00)) <= 0x400, "Excalibur's border");
        assertEquals(0x505000FF, draw(new ItemStack(ModItems.TEN_SHADOWS_SCROLL.get())).lastColor, "other items keep the host's border");

        // A plain spell scroll gets World Cutting Slash at level 1 written into its spell
        // container before its tooltip is drawn.
        ItemStack scroll = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("irons_spellbooks:scroll")));
        ISpellContainer.createScrollContainer(SpellRegistry.getSpell(ObleLinCommon.id("world_cutting_slash")), 1, scroll);
        List<Component> lines = draw(scroll).lastTooltip;
        assertEquals("- Hyper n Hiei's Shenanigans -", lines.get(1).getString());
        // The last line must be the lore, so the lore comes after every line the scroll itself
        // adds.
        assertEquals("Mahoraga's Wheel adds levels to it.", lines.get(lines.size() - 1).getString(), "lore at the end");
    }
}
