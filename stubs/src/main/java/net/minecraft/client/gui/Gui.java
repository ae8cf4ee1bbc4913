// Stand-in for Minecraft's client: the HUD; runs the vanilla and registered layers and the boss bars, posting their events.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Draws only three vanilla layers, each a single sprite, and records what each frame drew; mod
 * layers and boss bars are filled through the host-only methods instead of through registration
 * and server packets, as they are in Minecraft's Gui.
 */
public class Gui {
    private final Minecraft minecraft;
    private final Map<ResourceLocation, LayeredDraw.Layer> vanillaLayers = new LinkedHashMap<>();
    private final Map<ResourceLocation, LayeredDraw.Layer> modLayers = new LinkedHashMap<>();
    public final Map<UUID, LerpingBossEvent> bossEvents = new LinkedHashMap<>();
    /** Layers and boss bars drawn in the last frame. */
    public final List<ResourceLocation> drawnLayers = new ArrayList<>();
    public final List<LerpingBossEvent> drawnBossBars = new ArrayList<>();
    public Component overlayMessage;
    public boolean animateOverlayMessageColor;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        vanillaLayers.put(VanillaGuiLayers.PLAYER_HEALTH, (graphics, delta) -> vanilla(graphics, "hud/heart/full"));
        vanillaLayers.put(VanillaGuiLayers.ARMOR_LEVEL, (graphics, delta) -> vanilla(graphics, "hud/armor_full"));
        vanillaLayers.put(VanillaGuiLayers.VEHICLE_HEALTH, (graphics, delta) -> {
            if (minecraft.player != null && minecraft.player.getVehicle() != null) vanilla(graphics, "hud/heart/vehicle_full");
        });
    }

    /** Host-only: the layers of RegisterGuiLayersEvent, drawn after the vanilla ones. */
    public Map<ResourceLocation, LayeredDraw.Layer> modLayersStandIn() {
        return modLayers;
    }

    private void vanilla(GuiGraphics graphics, String sprite) {
        graphics.blitSprite(ResourceLocation.withDefaultNamespace(sprite), graphics.guiWidth() / 2 - 91, graphics.guiHeight() - 39, 9, 9);
    }

    /** Host-only: a boss bar shown to, updated for, or hidden from the local player (the server's boss event tells it). */
    public void bossEventStandIn(UUID id, Component name, float progress, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay, boolean shown) {
        if (!shown) {
            bossEvents.remove(id);
            return;
        }
        // Only the name and progress change on later calls, while the colour and overlay stay as
        // first given.
        LerpingBossEvent boss = bossEvents.computeIfAbsent(id, key -> new LerpingBossEvent(key, name, progress, color, overlay));
        boss.setName(name);
        boss.setProgress(progress);
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        animateOverlayMessageColor = animateColor;
    }

    /**
     * The events are posted in the same order the HUD uses: boss bars first, then each layer's Pre
     * event, which can skip that layer.
     */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        drawnLayers.clear();
        drawnBossBars.clear();
        if (minecraft.options.hideGui) return;
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, delta));
        int y = 12;
        for (LerpingBossEvent boss : bossEvents.values()) {
            int x = graphics.guiWidth() / 2 - 91;
            var event = NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(graphics, boss, x, y, 10 + minecraft.font.lineHeight));
            if (!event.isCanceled()) {
                graphics.blitSprite(ResourceLocation.withDefaultNamespace("boss_bar/background"), x, y, 182, 5);
                graphics.drawString(minecraft.font, boss.getName(), x, y - 9, 0xFFFFFF, true);
                drawnBossBars.add(boss);
            }
            y += event.getIncrement();
            if (y >= graphics.guiHeight() / 3) break;
        }
        Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>(vanillaLayers);
        layers.putAll(modLayers);
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : layers.entrySet()) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, layer.getKey())).isCanceled()) continue;
            layer.getValue().render(graphics, delta);
            drawnLayers.add(layer.getKey());
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
    }
}
