/*
 * Checks that Adapters.findAdapter picks the adapter of the major.minor line a full version
 * belongs to, whatever its patch number, and gives null for a line with no adapter.
 */
package dev.prisafen.strider.loader.impl.adapters;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.prisafen.strider.loader.impl.adapters.mc26.Adapter26_1;
import dev.prisafen.strider.loader.impl.adapters.mc26.Adapter26_2;
import dev.prisafen.strider.loader.impl.adapters.mc26.Adapter26_3;

import org.junit.jupiter.api.Test;

class AdaptersTest {
    @Test
    void picksTheAdapterOfEachVersionLine() {
        assertInstanceOf(Adapter26_1.class, Adapters.findAdapter("26.1.2"));
        assertInstanceOf(Adapter26_2.class, Adapters.findAdapter("26.2.0"));
        assertInstanceOf(Adapter26_3.class, Adapters.findAdapter("26.3.1"));
        // Without a patch number, a line after 26.3 still gets no adapter rather than the nearest
        // one.
        assertNull(Adapters.findAdapter("26.4"));
    }
}
