/*
 * Immutable records that bind configuration data: for client and server, an entry point string
 * plus named hook descriptors, each giving class, name and descriptor.
 */
package dev.prisafen.strider.loader.impl;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.prisafen.strider.loader.api.StriderLoaderInternal;

import java.util.Map;

@StriderLoaderInternal
record GameConfig(
        SideConfig client,
        SideConfig server
) {

    record SideConfig(
            String entryPoint,
            Map<String, HookDescriptor> hooks
    ) {}

    record HookDescriptor(
            @JsonProperty("class") String clazz,
            String name,
            String descriptor
    ) {}
}
