/*
 * Tests that the phone page and its static assets are served without a PIN, and that an unknown
 * path gets a 404.
 */
package com.ralvilia.projetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.InputStream;

/** The phone page, its icon and its font, served without a PIN (job 13). */
public class PageTest extends Base {

    @Test
    public void pageIconAndFontAreServed() throws Exception {
        // The home screen is brought up before any request, as in the other Base tests.
        startHome();
        Response page = get("/");
        assertEquals("text/html; charset=utf-8", page.type);
        // The page must call the ping endpoint and open the WebSocket with the t= PIN parameter.
        assertTrue(page.text().contains("/api/ping") && page.text().contains("/ws?t="));
        Response icon = get("/icon.png");
        assertEquals("image/png", icon.type);
        // A PNG file starts with a byte 0x89 and then "PNG", so bytes 1 to 3 identify the format.
        assertEquals("PNG", new String(icon.body, 1, 3, "US-ASCII"));
        Response font = get("/font.ttf");
        assertEquals("font/ttf", font.type);
        try (InputStream in = App.inst.getAssets().open("fonts/Inter.ttf")) {
            // The font is served byte for byte as the bundled Inter asset.
            assertArrayEquals(in.readAllBytes(), font.body);
        }
        assertEquals(404, get("/nada").code);
    }
}
