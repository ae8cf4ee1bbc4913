/*
 * Holds the mod id, the shared logger and a helper that builds namespaced resource locations.
 */
package com.oblelin;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Constants and helpers shared by the client and the server.
 */
public final class ObleLinCommon {
    /** The mod id.*/
    public static final String MODID = "hyper_n_hieis_shenanigans";

    /** The mod's logger.*/
    public static final Logger LOGGER = LogUtils.getLogger();

    private ObleLinCommon() {
    }

    /**
     * Makes a resource location in this mod's namespace.
     *
     * @param path the path
     *
     * @return the key, for this mod
     */
    public static ResourceLocation id(String path) {
        // id("geppo") gives "hyper_n_hieis_shenanigans:geppo", the value the network channels use
        // as their payload ids.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
