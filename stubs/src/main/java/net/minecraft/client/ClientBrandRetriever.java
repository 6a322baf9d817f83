/*
 * Stand-in for Minecraft's client brand source (the game can't be had here).
 */
package net.minecraft.client;

public class ClientBrandRetriever {
    public static String getClientModName() {
        return "vanilla";
    }
}
