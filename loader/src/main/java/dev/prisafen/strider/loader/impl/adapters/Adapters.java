/*
 * Registry of all known adapters, built once during class initialisation and searched by Minecraft
 * version.
 */
package dev.prisafen.strider.loader.impl.adapters;

import dev.prisafen.strider.loader.impl.adapters.mc26.Adapter26_1;
import dev.prisafen.strider.loader.impl.adapters.mc26.Adapter26_2;
import dev.prisafen.strider.loader.impl.adapters.mc26.Adapter26_3;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class Adapters {

    private static final List<Adapter> adapters;

    static {
        adapters = new ArrayList<>();

        adapters.add(new Adapter26_1());
        adapters.add(new Adapter26_2());
        adapters.add(new Adapter26_3());
    }

    /**
     * Returns the first adapter in registration order whose supports accepts the version, or null
     * when none does; e.g. "26.4" matches no registered adapter and yields null.
     */
    public static Adapter findAdapter(String minecraftVersion) {
        return adapters.stream()
                .filter(adapter -> adapter.supports(minecraftVersion))
                .findFirst()
                .orElse(null);
    }
}
