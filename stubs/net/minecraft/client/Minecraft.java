// Stand-in for the Minecraft client: the player and the game renderer, under their SRG names.
package net.minecraft.client;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public Entity player;
    public final GameRenderer gameRenderer = new GameRenderer();

    public static Minecraft m_91087_() {
        return INSTANCE;
    }
}
