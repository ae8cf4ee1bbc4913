// Stand-in for Minecraft's client: the baked model layers (none are loaded here).
package net.minecraft.client.model.geom;


public class EntityModelSet {
}
