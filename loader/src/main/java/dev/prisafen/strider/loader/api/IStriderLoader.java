/*
 * Services the loader offers to addons and adapters: crashing with a reason or cause, version and
 * side queries, the class loader, loaded addons by key, and named loggers.
 */
package dev.prisafen.strider.loader.api;

import java.util.Map;

import org.apache.logging.log4j.Logger;

public interface IStriderLoader {
    void crash(String reason);
    void crash(Throwable t);
    void crash(String reason, Throwable t);

    String getLoaderVersion();
    String getMinecraftVersion();
    MinecraftSide getMinecraftSide();

    boolean isUiEnabled();

    StriderClassLoader getClassLoader();
    Map<String, ModContainer> getAddons();

    Logger getLogger(String name);
}
