/*
 * Supplies GeckoLib with the colossal titan's geometry, texture and animation locations. Every
 * titan gets the same three resources, because each getter ignores its argument and returns a
 * constant built once when the class loads.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.ColossalTitanEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ColossalTitanModel extends GeoModel<ColossalTitanEntity>
{
    /**
     * All three paths are resolved through ObleLinCommon.id, so they sit in that namespace;
     * renaming an asset file means changing only the matching constant here.
     */
    private static final ResourceLocation MODEL = ObleLinCommon.id("geo/colossal_titan.geo.json");
    private static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/entity/colossal_titan.png");
    private static final ResourceLocation ANIMATIONS = ObleLinCommon.id("animations/colossal_titan.animation.json");

    @Override
    public ResourceLocation getModelResource(ColossalTitanEntity titan)
    {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ColossalTitanEntity titan)
    {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ColossalTitanEntity titan)
    {
        return ANIMATIONS;
    }
}
