package com.quameren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class LPUtilsTest {

    /** Fonts and images need the device, which MicroEmulator sets up. */
    @BeforeClass
    public static void startDevice() {
        Headless.main(new String[0]);
    }

    @Test
    public void urlEncode() {
        assertEquals("aZ09-_.!~*'()", LPUtils.urlEncode("aZ09-_.!~*'()"));
        assertEquals("%20%2f%40%0f%e9%ff\u0100", LPUtils.urlEncode(" /@\u000f\u00e9\u00ff\u0100"));
    }

    @Test
    public void unescapeHTML() {
        assertEquals("a<b>&\" c", LPUtils.unescapeHTML("a&lt;b&gt;&amp;&quot;&nbsp;c"));
        assertEquals("AB", LPUtils.unescapeHTML("&#65;&#66;"));
        assertEquals("&copy; x; &#6a;", LPUtils.unescapeHTML("&copy; x; &#6a;"));
        assertEquals("AT&T", LPUtils.unescapeHTML("AT&T"));
        assertEquals("a&b&c", LPUtils.unescapeHTML("a&b&amp;c"));
    }

    @Test
    public void extractAttribute() {
        String xml = "<phone_identity cookie=\"c1\" ota=\"http://h/d\" empty=\"\"/>";
        assertEquals("http://h/d", LPUtils.extractAttribute(xml, "ota=\"", 0));
        assertNull(LPUtils.extractAttribute(xml, "url=\"", 0));
        assertNull(LPUtils.extractAttribute(xml, "empty=\"", 0));
    }

    @Test
    public void sha1() throws Exception {
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", LPUtils.sha1("abc"));
        String text = "caf\u00e9 \u00fcber";
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes());
        assertEquals(Base64.getEncoder().encodeToString(digest), LPUtils.sha1(text));
    }

    @Test
    public void abbrevString() {
        Font f = Font.getDefaultFont();
        int width = f.charWidth('a') + f.charWidth('b') + f.charWidth('c') + f.charWidth('d') + LPUtils.getEllipsisWidth(f);
        assertEquals("abcd...", LPUtils.abbrevString("abcdefghijklmnop", f, width));
        assertEquals("abc", LPUtils.abbrevString("abc", f, width));
    }

    @Test
    public void nextLineLayout() {
        Font f = Font.getDefaultFont();
        int[] t = new int[4];

        assertEquals(5, LPUtils.nextLineLayout("ab<p>cd".toCharArray(), 0, f, 1000, 0, t, true));
        assertEquals("1 5 1", t[0] + " " + t[1] + " " + t[2]);

        assertEquals(6, LPUtils.nextLineLayout("ab<br>cd".toCharArray(), 0, f, 1000, 0, t, true));
        assertEquals("1 6 0", t[0] + " " + t[1] + " " + t[2]);

        assertEquals(3, LPUtils.nextLineLayout("ab\ncd".toCharArray(), 0, f, 1000, 0, t, true));
        assertEquals("1 3 2", t[0] + " " + t[1] + " " + t[2]);

        int width = 4 * f.charWidth('a') + f.charWidth(' ') + 2 * f.charWidth('b');
        assertEquals(4, LPUtils.nextLineLayout("aaaa bbbb".toCharArray(), 0, f, width, 0, t, true));
        assertEquals("3 4 0", t[0] + " " + t[1] + " " + t[2]);

        assertEquals(-1, LPUtils.nextLineLayout("ab cd".toCharArray(), 0, f, 1000, 0, t, true));
        assertEquals(-1, LPUtils.nextLineLayout("ab<".toCharArray(), 0, f, 1000, 0, t, true));
    }

    @Test
    public void checkEmail() {
        assertTrue(LPUtils.checkEmail("ab@c.de"));
        assertFalse(LPUtils.checkEmail("a@bc.de"));
        assertFalse(LPUtils.checkEmail("abc@de"));
    }

    @Test
    public void strCoordToInt() {
        assertEquals(12340000, LPUtils.strCoordToInt("12.34"));
        assertEquals(1123456, LPUtils.strCoordToInt("1.1234567"));
        assertEquals(7000000, LPUtils.strCoordToInt("7"));
    }

    @Test
    public void parseAndFormatDates() throws Exception {
        long t = LPUtils.parseISO8601("2026-03-07T09:05:30.250Z");
        StringBuffer b = new StringBuffer();
        LPUtils.formatDateString(t, b);
        b.append(' ');
        LPUtils.formatTimeString(t, b);
        assertEquals("2026/3/7 3/7-9:5", b.toString());
        assertEquals(30000, t % 60000);

        // A "+hh:mm" zone is taken off the local fields, a "-hh:mm" zone added to them.
        assertEquals(LPUtils.parseISO8601("2026-03-07T03:35:30Z"), LPUtils.parseISO8601("2026-03-07T09:05:30+05:30"));
        assertEquals(LPUtils.parseISO8601("2026-03-07T14:05:30Z"), LPUtils.parseISO8601("2026-03-07T09:05:30-05:00"));

        try {
            LPUtils.parseISO8601("2026-03-07");
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void bilinearResampleMixesNeighbours() {
        int[] blues = { 0, 90, 180, 240, 0, 90, 180, 240 };
        int[] argb = new int[8];
        for (int i = 0; i < 8; i++) {
            argb[i] = 0xff000000 | blues[i];
        }
        Image out = LPUtils.bilinearResample(Image.createRGBImage(argb, 4, 2, true), 3, 1);
        int[] pixels = new int[3];
        out.getRGB(pixels, 0, 3, 0, 0, 3, 1);
        assertEquals(0xff000000, pixels[0]);
        assertEquals(0xff000000 | 120, pixels[1]);
        assertEquals(0xff000000 | 220, pixels[2]);

        pixels = new int[8];
        LPUtils.bilinearResample(Image.createRGBImage(argb, 4, 2, true), 4, 2).getRGB(pixels, 0, 4, 0, 0, 4, 2);
        assertEquals(Arrays.toString(argb), Arrays.toString(pixels));
    }
}
