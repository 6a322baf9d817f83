/*
 * Prints what the loader shows an addon, for the integration test to read from stdout: the keys of
 * the addon map at initialisation, then at ready time whether the jar opened through its own
 * container holds strideraddon.json.
 */
package dev.prisafen.strider.loader.testaddon;

import dev.prisafen.strider.loader.api.Addon;
import dev.prisafen.strider.loader.api.IStriderLoader;
import dev.prisafen.strider.loader.api.ModContainer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * The addon that StriderLoaderIT packs into jars: it prints each callback, the addons it sees, and
 * whether its own jar extracts.
 */
public class FirstAddon implements Addon {
    @Override
    public void onInitialize(IStriderLoader loader) {
        System.out.println(getClass().getSimpleName() + " onInitialize, addons " + loader.getAddons().keySet());
    }

    @Override
    public void onReady(IStriderLoader loader) {
        // Matches the descriptor's entrypoint against the runtime class name, so a subclass such
        // as SecondAddon finds its own container; orElseThrow fails the callback if no container
        // names this class.
        ModContainer own = loader.getAddons().values().stream()
                .filter(container -> container.getInfo().entrypoint().equals(getClass().getName()))
                .findFirst()
                .orElseThrow();
        try {
            boolean extracted = Files.exists(own.openJar().resolve("strideraddon.json"));
            System.out.println(getClass().getSimpleName() + " onReady, jar extracted: " + extracted);
        } catch (IOException e) {
            // onReady declares no checked exceptions, so an I/O failure is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
