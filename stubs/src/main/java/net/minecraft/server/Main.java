/*
 * Stand-in for Minecraft's dedicated server entry point (the game can't be had here): freezes the
 * registries twice, as the game's start does, and prints the brand that the server reports.
 */
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;

public class Main {
    public static void main(String[] args) {
        BuiltInRegistries.freeze();
        BuiltInRegistries.freeze();
        System.out.println("Server brand: " + new MinecraftServer().getServerModName());
    }
}
