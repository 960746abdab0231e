/*
 * Checks the values ThemePalette derives for named themes and its lookup rules. liminal is a light
 * theme whose readableAccent is its text color, while barbiecore and gardario keep their own
 * accent. Six-digit hex strings parse to opaque colors. An unknown or null id gives the first
 * theme in ALL. A few themes carry their own font and corner radius.
 */
package com.gardario.app;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** ThemePalette's rules: parsing, light surfaces, readable accents, the fallback theme. */
public class ThemePaletteTest {
    @Test public void lightSurfacesGetDarkTextAndUnreadableAccentsFallBackToIt() {
        ThemePalette liminal = ThemePalette.get("liminal"), pink = ThemePalette.get("barbiecore"), dark = ThemePalette.get("gardario");
        assertTrue(liminal.light);
        assertEquals(0xff19232b, liminal.text);
        assertEquals(liminal.text, liminal.readableAccent());
        assertEquals(0xff63123e, pink.text);
        assertEquals(pink.accent, pink.readableAccent());
        assertFalse(dark.light);
        assertEquals(0xfff5f5ff, dark.text);
        assertEquals(dark.accent, dark.readableAccent());
    }

    @Test public void colorsParseOpaqueAndUnknownIdsFallBackToTheFirstTheme() {
        // Each six-digit hex string comes back with ff as its top byte, which means fully opaque.
        assertEquals(0xff0c0c18, ThemePalette.color("#0c0c18"));
        assertEquals(0xffffffff, ThemePalette.color("#ffffff"));
        // White against black is the extreme pair and must score exactly 21.
        assertEquals(21.0, ThemePalette.contrast(0xffffffff, 0xff000000), 1e-9);
        // assertSame requires the very instance ALL[0], not just an equal palette, for both an
        // unknown id and null.
        assertSame(ThemePalette.ALL[0], ThemePalette.get("unknown"));
        assertSame(ThemePalette.ALL[0], ThemePalette.get(null));
        Set<String> ids = new HashSet<>();
        // A set drops repeats, so the count below is of distinct ids, not the length of ALL.
        for (ThemePalette palette : ThemePalette.ALL) ids.add(palette.id);
        assertEquals(17, ids.size());
    }

    @Test public void someThemesChangeTheFontAndCorners() {
        assertEquals("monospace", ThemePalette.get("win98").font);
        assertEquals(0, ThemePalette.get("win98").corner);
        assertEquals("serif", ThemePalette.get("dreamcore").font);
        assertEquals(5, ThemePalette.get("red").corner);
        assertEquals("sans-serif", ThemePalette.get("forest").font);
        assertEquals(16, ThemePalette.get("forest").corner);
    }
}
