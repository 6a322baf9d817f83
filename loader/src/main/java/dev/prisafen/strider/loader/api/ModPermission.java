package dev.prisafen.strider.loader.api;

/**
 * Permission names a mod may hold. The three transformer constants correspond to
 * IGameTransformer's injection, replacement and field operations.
 */
@StriderLoaderInternal
public enum ModPermission {
    /**
     * Allows access to the ModLogger class for logging.
     */
    ACCESS_LOGGER,

    /**
     * Allows access to the CrashLoader utility class for crashing the loader.
     */
    CRASH_LOADER,

    /**
     * Allows for mods to inject code to methods.
     *
     * @see IGameTransformer
     */
    INJECT_METHODS,

    /**
     * Allows for mods to replace method code.
     *
     * @see IGameTransformer
     */
    REPLACE_METHODS,

    /**
     * Allows for mods to replace field values.
     *
     * @see IGameTransformer
     */
    REPLACE_FIELDS,

    /**
     * Allows the mod to get the list of all ModContainers.
     */
    GET_MOD_CONTAINERS
}
