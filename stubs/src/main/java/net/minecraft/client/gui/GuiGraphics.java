// Stand-in for Minecraft's client: GUI drawing that draws nothing and keeps counts and last values.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Renders nothing: each draw call only raises a counter and records the last string, colour,
 * texture or tooltip, unlike Minecraft's GuiGraphics, which draws to the screen.
 */
public class GuiGraphics {
    private final int width, height;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers;
    public int fills, blits, strings, items, tooltips, flushes;
    public int lastColor;
    public String lastString;
    public ResourceLocation lastTexture;
    public List<Component> lastTooltip;

    public GuiGraphics(int width, int height, MultiBufferSource.BufferSource buffers) {
        this.width = width;
        this.height = height;
        this.buffers = buffers;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return buffers;
    }

    public void flush() {
        flushes++;
        buffers.endBatch();
    }

    public void setColor(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, a);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills++;
        lastColor = color;
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int from, int to) {
        fills++;
        lastColor = to;
    }

    /**
     * The end x is always the start plus 6 per character, whatever the font or shadow, unlike the
     * real call, which measures the text with the font.
     */
    private int text(String text, int x, int color) {
        strings++;
        lastString = text;
        lastColor = color;
        return x + text.length() * 6;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(text, x, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(text.getString(), x, color);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return text(out.toString(), x, color);
    }

    private void blit(ResourceLocation texture) {
        blits++;
        lastTexture = texture;
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        blit(texture);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        blit(texture);
    }

    public void blit(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height, int texWidth, int texHeight) {
        blit(texture);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {
        blit(texture);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        blit(sprite);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        items++;
    }

    /** Draws an item's tooltip: its lines, with the colours RenderTooltipEvent.Color leaves. */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        Minecraft mc = Minecraft.getInstance();
        renderComponentTooltip(font, stack.getTooltipLines(Item.TooltipContext.EMPTY, mc.player, TooltipFlag.NORMAL), x, y);
        RenderTooltipEvent.Color colors = NeoForge.EVENT_BUS.post(new RenderTooltipEvent.Color(stack, 0xF0100010, 0x505000FF, 0x5028007F));
        lastColor = colors.getBorderStart();
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        tooltips++;
        lastTooltip = lines;
    }
}
