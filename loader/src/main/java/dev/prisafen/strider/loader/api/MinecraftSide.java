/*
 * Game side an addon or run targets; Jackson builds values through fromString.
 */
package dev.prisafen.strider.loader.api;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

public enum MinecraftSide {
    CLIENT,
    SERVER,
    COMMON;

    /**
     * Case-insensitive: "client" gives CLIENT; an unknown name throws IllegalArgumentException,
     * null throws NullPointerException; Locale.ROOT keeps upper-casing independent of the default
     * locale.
     */
    @JsonCreator
    public static MinecraftSide fromString(String value) {
        return MinecraftSide.valueOf(value.toUpperCase(Locale.ROOT));
    }
}
