package dev.prisafen.strider.loader.testaddon;

import dev.prisafen.strider.loader.api.Addon;
import dev.prisafen.strider.loader.api.IGameTransformer;
import dev.prisafen.strider.loader.api.IStriderLoader;

import net.bytebuddy.asm.Advice;
import net.minecraft.server.MinecraftServer;

/**
 * The addon that StriderLoaderIT runs on the server: it changes MinecraftServer in each way that
 * IGameTransformer offers, first by name before the class is loaded, then through its Class object.
 */
public class GameChangesAddon implements Addon {
    static final String SERVER = "net.minecraft.server.MinecraftServer";

    @Override
    public void onInitialize(IStriderLoader loader) {
        IGameTransformer game = loader.getClassLoader();
        game.registerMethodInjection(SERVER, "tick", "(I)V", TickAdvice.class);
        game.registerMethodInjection(SERVER, "saveAll", SaveAdvice.class);
        game.registerMethodReplacement(SERVER, "getPlayerCount", "()I", Replacements.class);
        game.registerMethodReplacement(SERVER, "getDifficulty", Replacements.class);
        game.registerFieldReplacement(SERVER, "motd", "Changed by an addon");
        game.registerFieldReplacement(SERVER, "maxPlayers", 42);

        // The class literal loads MinecraftServer, with the changes above.
        game.registerMethodInjection(MinecraftServer.class, "stopServer", StopAdvice.class);
        game.registerMethodReplacement(MinecraftServer.class, "isHardcore", Replacements.class);
    }

    @Override
    public void onReady(IStriderLoader loader) {
    }

    /**
     * Gives a String field an int value, which fails when the class loads.
     */
    public static class BrokenChange extends GameChangesAddon {
        @Override
        public void onInitialize(IStriderLoader loader) {
            loader.getClassLoader().registerFieldReplacement(SERVER, "motd", 42);
        }
    }

    public static class TickAdvice {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) int tickCount) {
            System.out.println("Addon saw tick " + tickCount);
        }
    }

    public static class SaveAdvice {
        @Advice.OnMethodExit
        public static void exit() {
            System.out.println("Addon saw the save");
        }
    }

    public static class StopAdvice {
        @Advice.OnMethodEnter
        public static void enter() {
            System.out.println("Addon saw the stop");
        }
    }

    public static class Replacements {
        public static int getPlayerCount() {
            return 7;
        }

        public static String getDifficulty() {
            return "peaceful";
        }

        public static boolean isHardcore() {
            return true;
        }
    }
}
