/*
 * A Jade client plugin for the Mahoraga boss with two hooks, both set up in registerClient. A
 * before-render callback moves the crosshair tooltip down when BossBar.bottom() reaches past its
 * top. A component provider registered only for MahoragaEntity removes the stock health line and
 * adds one built from the boss's wholeHealth() and healthLeft(). The provider's uid is the ID
 * field at the bottom of the class, so the field and the enum must stay in step.
 */
package com.oblelin.compat;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.boss.BossBar;
import com.oblelin.entity.MahoragaEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.impl.ui.HealthElement;

/**
 * Two small Jade tweaks:
 *
 * <ul>
 *   <li>Keep Jade's crosshair tooltip below the Mahoraga boss bar instead of underneath it.</li>
 *   <li>If Jade is looking at a Mahoraga, replace the vanilla health line with its whole and remaining health.</li>
 * </ul>
 */
@WailaPlugin
public class JadeCompat implements IWailaPlugin {

    public void registerClient(IWailaClientRegistration registration) {
        registration.registerEntityComponent(Health.INSTANCE, MahoragaEntity.class);
        registration.addBeforeRenderCallback((root, area, graphics, accessor) -> {
            int barBottom = BossBar.bottom();
            // The tooltip moves only when the boss bar's bottom edge is lower on screen than the
            // tooltip's top. For example, bottom 40 and top 10 puts the tooltip's top at 42,
            // leaving a 2-pixel gap. A tooltip already below the bar is left where it is.
            if (barBottom > area.rect.getY()) {
                area.rect.setY(barBottom + 2);
            }
            return false;
        });
    }

    private enum Health implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            // This leaves the tooltip alone when the player has turned off Jade's own
            // entity-health option, so that switch also turns off the replacement.
            if (!(accessor.getEntity() instanceof MahoragaEntity boss) || !config.get(JadeIds.MC_ENTITY_HEALTH)) {
                return;
            }
            // The stock line is removed before the new one is added, so the tooltip never shows
            // two health lines.
            tooltip.remove(JadeIds.MC_ENTITY_HEALTH);
            float full = boss.wholeHealth();
            float left = boss.healthLeft();
            // HealthElement takes the full health first and the remaining health second. The
            // fallback text uses the reverse order, so 123.6 left of 500 reads "124 / 500".
            try {
                tooltip.add(new HealthElement(full, left));
            } catch (LinkageError gone) {
                // HealthElement is Jade internals; fall back to plain text if it is missing or changed
                tooltip.add(Component.literal(String.format("%.0f / %.0f", left, full)));
            }
        }

        public ResourceLocation getUid() {
            return ID;
        }

        public boolean isRequired() {
            return true;
        }

        public int getDefaultPriority() {
            return 100;
        }
    }

    /**
     * The provider's uid is "mahoraga_health" under the mod's namespace. It is read through
     * getUid() after class initialisation, so the field's position below the enum causes no
     * problem.
     */
    private static final ResourceLocation ID = ObleLinCommon.id("mahoraga_health");
}
