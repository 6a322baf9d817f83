/*
 * Stand-in for Minecraft's server class (the game can't be had here): the brand it reports, and a
 * run that prints a few values and calls a few methods, so that addons' changes show on stdout.
 */
package net.minecraft.server;

public class MinecraftServer {
    // The game reads these from its settings; here they stay unset, so a field replacement shows.
    private static String motd;
    private static int maxPlayers;

    public String getServerModName() {
        return "vanilla";
    }

    public void runServer() {
        System.out.println("MOTD: " + motd + ", max players: " + maxPlayers);
        System.out.println("Difficulty: " + getDifficulty() + ", players: " + getPlayerCount() + ", hardcore: " + isHardcore());
        tick(1);
        saveAll();
        stopServer();
    }

    public void tick(int tickCount) {
        System.out.println("Server tick " + tickCount);
    }

    public void saveAll() {
        System.out.println("Saving worlds");
    }

    public void stopServer() {
        System.out.println("Stopping server");
    }

    public String getDifficulty() {
        return "normal";
    }

    public int getPlayerCount() {
        return 0;
    }

    public boolean isHardcore() {
        return false;
    }
}
