/*
 * Stand-in for Minecraft's client entry point (the game can't be had here): freezes the registries
 * twice, as the game's start does, and prints the window title and brand that the game reports.
 */
package net.minecraft.client.main;

import net.minecraft.client.ClientBrandRetriever;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;

public class Main {
    public static void main(String[] args) {
        BuiltInRegistries.freeze();
        BuiltInRegistries.freeze();
        new Minecraft().updateTitle();
        System.out.println("Client brand: " + ClientBrandRetriever.getClientModName());
    }
}
