/*
 * Static helpers: fitting text with an ellipsis, line layout over a light HTML-like markup, entity
 * decoding, percent-encoding, coordinate and ISO 8601 date parsing, date formatting, attribute and
 * e-mail checks, a SHA-1 digest in base64 and bilinear image scaling. The only state is in the
 * public static fields: progressImage, set by loadProgressImage and drawn by the splash screen,
 * and screenWidth and screenHeight, written from the splash screen's paint. The layout methods
 * take a char array and a start index and return the index where the next line begins, which can
 * be passed back in as the next start.
 */
package com.quameren;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class LPUtils {
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static Image progressImage;

    private static final char[] ellipsis = new char[] {'.', '.', '.'};
    
    /**
     * Load errors are swallowed, so progressImage keeps its previous value, null before any
     * success.
     */
    public static void loadProgressImage() {
        try {
            progressImage = Image.createImage("/progindr.png");
        } catch(Exception e) {}
    }

    public static final String abbrevString(String str, Font f, int width) {
        // Strings that fit are returned unchanged. Otherwise the cut leaves room for "...": with
        // 10-pixel characters, a 15-pixel ellipsis and width 50, "abcdefgh" gives index 3 (30 + 15
        // fits, 40 + 15 does not), so "abc..." is returned.
        if (f.stringWidth(str) > width) {
            int start = nextLinePosition(str.toCharArray(), 0, f, width, f.charsWidth(ellipsis, 0, ellipsis.length));
            if (start == -1) {
                return str;
            } else {
                return new StringBuffer(str.substring(0, start)).append("...").toString();
            }
        } 

        return str;
    }

    public static final int getEllipsisWidth(Font f) {
        return f.charsWidth(ellipsis, 0, ellipsis.length);
    }

    /**
     * Returns the index of the first character from start that no longer fits together with
     * ellipsisSize, or of a newline met first; returns -1 when the text ends first or when that
     * character and all after it still fit without the ellipsis.
     */
    public static final int nextLinePosition(char[] s, final int start, Font f, int width, int ellipsisSize) {
        int lineWidth = 0;
        
        for (int i = start; i < s.length; i++) {
            if (s[i] == '\n') {
                // Newline
                return i;
            }

            lineWidth = lineWidth + f.charWidth(s[i]);

            if (lineWidth + ellipsisSize <= width) {
                // Still valid
                continue;
            } else {
                // Out of bounds
                if (lineWidth + f.charsWidth(s, i + 1, s.length - i - 1) > width) {
                    // Remaining goes over margin
                    return i;
                } else {
                    // Only ellipsis goes over margin
                    return -1;
                }
            }
        }

        // Nothing goes over margin
        return -1;
    }

    /**
     * Ends the line starting at start within width and returns where the next line begins, or -1
     * if the rest fits. terminators needs four slots: [0] the line's last index, [1] the next
     * start, [2] a kind (1 for a paragraph tag, 0 for a width break or a "<br" tag, 2 otherwise)
     * and [3] the first index after optional trimming; on -1 only [3] is written.
     */
    public static final int nextLineLayout(char[] s, final int start, Font f, int width, int ellipsisWidth, int[] terminators, boolean trim) {
        int lastWhiteSpace = start;
        int lineWidth = 0;
        int pos = start;

        int i = start;

        // Skip space on the front of line
        if (trim) {
            for (;i < s.length && (s[i] == ' ' || s[i] == '\t'); i++) {}
        }

        // Set initial value
        terminators[3] = i;

        // Loop through chars
        for (; i < s.length; i++) {
            // Check tags/generated linebreaks
            switch(s[i]) {
                case '<': {
                    char ch;
                    int j = i;

                    // Look for the end of a short tag
                    while (j + 1 < s.length && j - i < 8) {
                        j++;
                        if (s[j] == '>') {
                            ch = Character.toLowerCase(s[i + 1]);
                            // Word breaking tags
                            if (ch == 'p' && (i + 2 == j || s[i + 2] == '/' || s[i + 2] == ' ')) {
                                // New paragraph
                                terminators[0] = i - 1;
                                terminators[1] = j + 1;
                                terminators[2] = 1;
                                return j + 1;
                            } else if (ch == 'b' && (i + 2 == j || (Character.toLowerCase(s[i + 2]) == 'r' && (i + 3 == j || s[i + 3] == '/' || s[i + 3] == ' ')))) {
                                // Line break
                                terminators[0] = i - 1;
                                terminators[1] = j + 1;
                                terminators[2] = i + 2 == j ? 2 : 0;
                                return j + 1;
                            } else if (ch == '/' || ch == 'i' || ch == 'e' || ch == 's') {
                                // Markup tag... ignore
                                terminators[0] = i - 1;
                                terminators[1] = j + 1;
                                terminators[2] = 2;
                                return j + 1;
                            }
                            // User tag, keep looking for another '>'
                        }
                    }

                    // If it is a user tag, scan for end or cut
                    ch = i + 1 < s.length ? Character.toLowerCase(s[i + 1]) : 0;

                    // For "<a", j skips spaces to the attribute name; for "<f", j rests on the 'f'
                    // so the word "font" itself is matched.
                    if (s.length - i >= 5 && (ch == 'a' || ch == 'f')) {
                        char strA;
                        char strB;
                        char strC;
                        char strD;

                        if (ch == 'a') {
                            for (j = i + 2; j < s.length && s[j] == ' '; j++) {}
                        } else {
                            j = i + 1;
                        }

                        // Check for a known attribute name
                        if (s.length - j > 3) {
                            strA = Character.toLowerCase(s[j]);
                            strB = Character.toLowerCase(s[j + 1]);
                            strC = Character.toLowerCase(s[j + 2]);
                            strD = Character.toLowerCase(s[j + 3]);

                            // On a known name j scans on to '>'; otherwise j stays on the name and
                            // the next line starts just after it. "rel" is matched on three
                            // letters.
                            if ((strA == 'h' && strB == 'r' && strC == 'e' && strD == 'f') 
                            || (strA == 'f' && strB == 'o' && strC == 'n' && strD == 't')
                            || (strA == 't' && strB == 'a' && strC == 'r' && strD == 'g')
                            || (strA == 't' && strB == 'i' && strC == 't' && strD == 'l')
                            || (strA == 'r' && strB == 'e' && strC == 'l')) {

                                // Skip attributes until the end of tag
                                for (; j < s.length && s[j] != '>'; j++) {}
                            }
                        }

                        // Ignore the tag
                        terminators[0] = i - 1;
                        terminators[1] = j + 1 < s.length ? j + 1 : s.length - 1;
                        terminators[2] = 2;
                        return j + 1;
                    }

                    // Longer tags are skipped up to their end
                    if (s.length - i >= 8 && (ch == 'p' || ch == 'i' || ch == 'l' || ch == 's') || ch == '/') {

                        for (j = i + 2; j < s.length && s[j] != '>'; j++) {}
                        terminators[0] = i - 1;
                        terminators[1] = j + 1;
                        terminators[2] = 2;
                        return j + 1;
                    }
                }
                // Unrecognised tags count as a word break

                // New word
                case ' ':
                case '\t':
                    // The break point is the whitespace itself, so the next line starts on it and
                    // trimming can drop it.
                    lastWhiteSpace = i;
                    break;

                case '\n':
                    // New line
                    terminators[0] = i - 1;
                    terminators[1] = i + 1;
                    terminators[2] = 2;
                    return i + 1;
            }

            lineWidth = lineWidth + f.charWidth(s[i]);

            if (lineWidth >= width) {
                // Out of bounds, break at the last whitespace or before the current char
                if (lastWhiteSpace == pos) {
                    lastWhiteSpace = i == pos ? i : i - 1;
                }
                terminators[0] = lastWhiteSpace - 1;
                terminators[1] = lastWhiteSpace;
                terminators[2] = 0;
                return lastWhiteSpace;
            }
        }

        return -1;
    }

    public static final boolean isPunct(char ch) {
        switch (ch) {
            case ',':
            case '.':
            case ';':
            case '"':
            case ':':
            case '!':
            case '?':
            case '\'':
            case '-':
                return true;

            default:
                return false;
        }
    }

    /**
     * Decodes decimal "&#NNN;" and the quot, amp, lt, gt and nbsp entities, nbsp becoming a plain
     * space: "a&lt;b" gives "a<b", "&#65;" gives "A".
     */
    public static final String unescapeHTML(String src) {
        int curStart = -1;

        char[] cs = src.toCharArray();
        char[] out = new char[cs.length];
        int outPos = 0;

        for (int i = 0; i < cs.length; i++) {
            switch (cs[i]) {
                case '&':
                    // An earlier '&' that no ';' closed is copied up to this one unchanged.
                    for (int j = curStart < 0 ? i : curStart; j < i; j++) {
                        out[outPos++] = cs[j];
                    }
                    curStart = i;
                    break;

                case ';':
                    // A ';' with no open '&' is copied alone, and an entity that is neither all
                    // decimal digits nor one of the five names is copied whole: "&foo;" stays
                    // "&foo;".
                    int decoded = -1;

                    if (curStart >= 0) {
                        if (cs[curStart + 1] == '#') {
                            decoded = 0;

                            // "&#65;" reads 6, then 65, giving 'A'; any non-digit sets -1 so the
                            // text is copied as it is.
                            for (int j = curStart + 2; j < i; j++) {
                                if (cs[j] >= '0' && cs[j] <= '9') {
                                    decoded = decoded * 10 + (cs[j] - '0');
                                } else {
                                    decoded = -1;
                                    break;
                                }
                            }
                        } else {
                        if (cs[curStart + 1] == 'q' && cs[curStart + 2] == 'u' && cs[curStart + 3] == 'o' && cs[curStart + 4] == 't' && (curStart + 5) == i)  decoded = '"';
                        else if (cs[curStart + 1] == 'a' && cs[curStart + 2] == 'm' && cs[curStart + 3] == 'p' && (curStart + 4) == i)  decoded = '&';
                        else if (cs[curStart + 1] == 'l' && cs[curStart + 2] == 't' && (curStart + 3) == i)  decoded = '<';
                        else if (cs[curStart + 1] == 'g' && cs[curStart + 2] == 't' && (curStart + 3) == i)  decoded = '>';
                        else if (cs[curStart + 1] == 'n' && cs[curStart + 2] == 'b' && cs[curStart + 3] == 's' && cs[curStart + 4] == 'p' && (curStart + 5) == i)  decoded = ' ';
                        }
                    }

                    if (decoded >= 0) {
                        out[outPos++] = (char) decoded;
                    } else {
                        for (int j = curStart < 0 ? i : curStart; j <= i; j++) {
                            out[outPos++] = cs[j];
                        }
                    }

                    curStart = -1;
                    break;

                default:
                    // Characters after '&' are held back until the ';', the next '&' or the end
                    // decides what to emit.
                    if (curStart < 0) {
                        out[outPos++] = cs[i];
                    }
                    break;
            }
        }

        // A last '&' that no ';' closed is copied to the end unchanged.
        for (int j = curStart < 0 ? cs.length : curStart; j < cs.length; j++) {
            out[outPos++] = cs[j];
        }

        return String.valueOf(out, 0, outPos);
    }

    public static final String urlEncode(String originalString) {
        if (originalString == null) {
            return null;
        }

        StringBuffer encodedString = new StringBuffer();
        int max = originalString.length();

        for (int s = 0; s < max; s++) {
            int ich = originalString.charAt(s);

            // Letters, digits and -_.!~*'() are kept; other characters below 0x100 become '%' and
            // two lowercase hex digits, so ' ' gives "%20" and '\n' gives "%0a".
            if ('A' <= ich && ich <= 'Z') {
                encodedString.append((char) ich); // 'A'-'Z'
            } else if ('a' <= ich && ich <= 'z') {
                encodedString.append((char) ich); // 'a'-'z'
            } else if ('0' <= ich && ich <= '9') {
                encodedString.append((char) ich); // '0'-'9'
            } else if (ich == '-' || ich == '_' || ich == '.' || ich == '!' || ich == '~' || ich == '*' || ich == '\'' || ich == '(' || ich == ')') {
                encodedString.append((char) ich); // unreserved
            } else if (ich < 0x0010) {
                encodedString.append('%');
                encodedString.append('0');
                encodedString.append(Integer.toHexString(ich));
            } else if (ich < 0x0100) {
                encodedString.append('%');
                encodedString.append(Integer.toHexString(ich));
            } else {
                // Characters from 0x100 up are appended as they are.
                encodedString.append((char) ich);
            }
        }

        return encodedString.toString();
    }

    /**
     * Gives the value times 10^6 by dropping the '.' and keeping at most six decimals, unrounded:
     * "12.34" gives 12340000, "-1.5" gives -1500000, "12.3456789" gives 12345678, "5" gives
     * 5000000. Integer.parseInt throws NumberFormatException on other characters or on results
     * past the int range, from a magnitude of about 2147.48.
     */
    public static final int strCoordToInt(String coorDec) {
        char[] cs = coorDec.toCharArray();
        StringBuffer trimmed = new StringBuffer();

        int decPos = 0;
        boolean pastPoint = false;

        for (int i = 0; i < cs.length && decPos < 6; i++) {
            if (cs[i] != '.') {
                trimmed.append(cs[i]);
                if (pastPoint) {
                    decPos++;
                }
            } else {
                pastPoint = true;
            }
        }

        for (int i = decPos; i < 6; i++) {
            trimmed.append('0');
        }

        return Integer.parseInt(trimmed.toString());
    }

    /**
     * Reads "YYYY-MM-DD" before the 'T' and "hh:mm:ss" after it, with an optional ".fraction" and
     * a zone of 'Z', or '+' or '-' followed by "hh:mm", "hhmm" or "hh". No 'T' throws IOException;
     * without the second ':' substring gets -1 and throws.
     */
    public static long parseISO8601(String str) throws Exception { 
        int pos;

        if ((pos = str.indexOf('T')) == -1) {
            throw new IOException("Wrong date format");
        }

        String date = str.substring(0, pos);
        String time;

        int oldPos = ++pos;

        // The time part runs to the end, zone included.
        time = str.substring(oldPos);

        pos = date.indexOf('-');
        int year = Integer.parseInt(date.substring(0, pos));

        oldPos = ++pos;
        pos = date.indexOf('-', pos);
        int month = Integer.parseInt(date.substring(oldPos, pos));

        int day = Integer.parseInt(date.substring(pos + 1));

        pos = time.indexOf(':');
        int hour = Integer.parseInt(time.substring(0, pos));

        oldPos = ++pos;
        pos = time.indexOf(':', pos);
        int minute = Integer.parseInt(time.substring(oldPos, pos++));

        int second = 0;
        String tz = null;
        int zoneOffset = 0;

        oldPos = pos;
        // The search starts after the seconds' colon, so hyphens of the date are never seen; '+'
        // is tried first, then '-', then 'Z'.
        pos = time.indexOf('+', pos);

        if (pos == -1) {
            pos = time.indexOf('-', oldPos);
        } else {
            // A '+' zone is ahead of UTC, so it is taken off; a '-' zone is added.
            tz = time.substring(pos + 1);
            zoneOffset = -1;
        }

        if (pos == -1) {
            pos = time.indexOf('Z', oldPos);
        } else if (tz == null) {
            tz = time.substring(pos + 1);
            zoneOffset = 1;
        }

        if (pos == -1) {
            pos = time.length();
        } else {
            int colon;
            if (tz != null && tz.indexOf(':') == -1) {
                // "hhmm" and "hh" read as "hh:mm" and "hh:00".
                tz = tz.length() > 2 ? tz.substring(0, 2) + ':' + tz.substring(2) : tz + ":00";
            }
            if (tz != null && (colon = tz.indexOf(':', 0)) != -1) {
                try {
                    // For a time part "10:20:30+02:00", tz "02:00" and sign -1 give -7200 seconds;
                    // 'Z' leaves tz null and the offset 0, and an unparsable zone also gives 0.
                    zoneOffset = zoneOffset * (Integer.parseInt(tz.substring(0, colon)) * 3600 + Integer.parseInt(tz.substring(colon + 1)) * 60);
                } catch (Exception ex) { 
                    zoneOffset = 0; 
                }
            }
        }

        // Any fraction is cut off at the '.', so seconds are whole; no digits before the zone
        // leaves second at 0.
        if (pos > oldPos) {
            int dot;
            if ((dot = time.indexOf('.', oldPos)) != -1) {
                pos = dot;
            }
            second = Integer.parseInt(time.substring(oldPos, pos));
        }

        // The fields are set in the default zone of Calendar.getInstance() and the offset is then
        // added in milliseconds, -7,200,000 in the example above.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime() + zoneOffset * 1000;
    }

    /**
     * Appends month/day-hour:minute in the default zone without padding, so single-digit values
     * take one character, as in "3/7-9:5".
     */
    public static void formatTimeString(long ut, StringBuffer outBuffer) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(ut));

        outBuffer.append(calendar.get(Calendar.MONTH) + 1);
        outBuffer.append("/");
        outBuffer.append(calendar.get(Calendar.DAY_OF_MONTH));
        outBuffer.append("-");
        outBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
        outBuffer.append(":");
        outBuffer.append(calendar.get(Calendar.MINUTE));
    }

    public static void formatDateString(long ut, StringBuffer outBuffer) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(ut));

        outBuffer.append(calendar.get(Calendar.YEAR));
        outBuffer.append("/");
        outBuffer.append(calendar.get(Calendar.MONTH) + 1);
        outBuffer.append("/");
        outBuffer.append(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns the text after the first tag found from pos up to the next '"', so tag
     * must end right before the value. A missing tag, missing quote or empty value gives null.
     */
    public static String extractAttribute(String source, String tag, int pos) {
        if ((pos = source.indexOf(tag, pos)) < 0) {
            return null;
        }

        pos = pos + tag.length();
        int sp;

        // With tag href=" and source <a href="x">, the result is x.
        return (sp = source.indexOf('"', pos)) > pos ? source.substring(pos, sp) : null;
    }

    public static boolean checkEmail(String email) {
        int length = email.length();

        int a, d;
        if ((a = email.indexOf("@")) > 1 && (d = email.indexOf(".")) != -1 && length - a > 3 && length - d > 1) {
            return true;
        }

        return false;
    }

    /**
     * Hashes data's bytes in the platform default encoding and returns the 20-byte SHA-1 digest as
     * 28 base64 characters.
     */
    public static String sha1(String data) {
        byte[] bytes = data.getBytes();
        // Block count in 16-int (64-byte) blocks for the bytes, a 0x80 marker and the length: 3
        // bytes give (11 >> 6) + 1 = 1 block, 56 bytes give 2 since 56 + 8 no longer fits in one.
        int[] blks = new int[((bytes.length + 8 >> 6) + 1) * 16];

        int i;
        for (i = 0; i < bytes.length; i++) {
            // Packs bytes big-endian, four per int: byte 0 goes to bits 24-31 of blks[0], byte 3
            // to bits 0-7.
            blks[i >> 2] = blks[i >> 2] | (bytes[i] & 0xff) << 24 - i % 4 * 8;
        }

        blks[i >> 2] = blks[i >> 2] | 128 << 24 - i % 4 * 8;
        blks[blks.length - 1] = bytes.length * 8;

        int[] w = new int[80];

        int a =  1732584193;
        int b = -271733879;
        int c = -1732584194;
        int d =  271733878;
        int e = -1009589776;

        // Each block runs 80 rounds, and the state from before the block is added back at its end.
        for (i = 0; i < blks.length; i += 16) {
            int olda = a;
            int oldb = b;
            int oldc = c;
            int oldd = d;
            int olde = e;

            for (int j = 0; j < 80; j++) {
                if (j < 16) {
                    w[j] = blks[i + j];
                } else {
                    int num = w[j-3] ^ w[j-8] ^ w[j-14] ^ w[j-16];
                    w[j] = (num << 1) | (num >>> 31);
                }

                int t = ((a << 5) | (a >>> 27)) + e + w[j] + (
                    j < 20 ? 1518500249 + ((b & c) | ((~b) & d))  :
                    j < 40 ? 1859775393 + (b ^ c ^ d)              :
                    j < 60 ? -1894007588 + ((b & c) | (b & d) | (c & d)) :
                    -899497514 + (b ^ c ^ d));
                
                e = d;
                d = c;
                c = (b << 30) | (b >>> 2);
                b = a;
                a = t;
            }

            a += olda;
            b += oldb;
            c += oldc;
            d += oldd;
            e += olde;
        }

        // Trailing zero word is read when encoding the last characters
        int[] bin = new int[] { a, b, c, d, e, 0 };
        byte[] base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
        byte[] hash = new byte[28];

        i = 0;

        for (; i < 27; i++) {
            // bitIndex is the bit offset of this 6-bit group in the 160-bit digest, word the int
            // holding it, bitInWord its offset inside that int. For i = 5, bitIndex = 30, word 0 and
            // bitInWord 30, so the group takes 2 bits of a and 4 of b.
            int bitIndex = (i * 6);
            int word = bitIndex >> 5;
            int bitInWord = bitIndex & 0x1F;

            // Groups starting at bit 26 or lower lie inside one int; groups at 28 or 30 take 4 or
            // 2 low bits of this int and the rest from the next. The & 0x3F masks keep the sign
            // bits brought in by >> out of the index.
            if (bitInWord <= 26) { 
                hash[i] = base64[(bin[word] >> 26-bitInWord) & 0x3F];
            } else if (bitInWord == 28) {       
                hash[i] = base64[((bin[word] & 0xF) << 2 | (bin[word+1] >> 30) & 0x3) & 0x3F];
            } else {                       
                hash[i] = base64[((bin[word] & 0x3) << 4 | (bin[word+1] >> 28) & 0xF)&0x3F];
            }
        }

        // 160 bits fill 27 characters; '=' is the padding that completes the 28-character base64
        // form of 20 bytes.
        hash[27] = '=';

        return new String(hash);
    }

    /**
     * Scales in to outWidth x outHeight, blending four neighbouring source pixels per channel,
     * alpha included, with integer weights, and builds the result with alpha processing on.
     */
    public static Image bilinearResample(Image in, int outWidth, int outHeight) {
        int inWidth = in.getWidth();
        int inHeight = in.getHeight();

        int[] data = new int[inWidth * inHeight];
        int[] out = new int[outWidth * outHeight];

        in.getRGB(data, 0, inWidth, 0, 0, inWidth, inHeight);
        
        int i = 0;

        for (int y = 1; y <= outHeight; y++) {
            // ry is floor((y-1)*inHeight/outHeight) and yerr the remainder in 1/outHeight steps,
            // the weight of row ny: for inHeight 3 and outHeight 2, output row 2 maps to ry 1 with
            // yerr 1, half row 1 and half row 2.
            int ry = (y - 1) * inHeight / outHeight;
            int yerr = (y - 1) * inHeight - ry * outHeight;
            // The last row and column are their own neighbours.
            int ny = ry + 1 < inHeight ? ry + 1 : ry;

            for (int x = 1; x <= outWidth; x++) {
                int rx = (x - 1) * inWidth / outWidth;
                int xerr = (x-1) * inWidth - rx * outWidth;
                int nx = rx + 1 < inWidth ? rx + 1 : rx;

                int ul = data[rx + ry * inWidth];
                int ur = data[nx + ry * inWidth];
                int ll = data[rx + ny * inWidth];
                int lr = data[nx + ny * inWidth];

                // Blends the upper and lower pixels of each column by yerr, then the two columns
                // by xerr; each division truncates, and clamp holds the result in 0..255.
                int a = clamp(((ul >> 24 & 0xff) * (outHeight - yerr) / outHeight + (ll >> 24 & 0xff) * yerr / outHeight) * (outWidth - xerr) / outWidth + ((ur >> 24 & 0xff) * (outHeight - yerr) / outHeight + (lr >> 24 & 0xff) * yerr / outHeight) * xerr / outWidth) & 0xff;
                int r = clamp(((ul >> 16 & 0xff) * (outHeight - yerr) / outHeight + (ll >> 16 & 0xff) * yerr / outHeight) * (outWidth - xerr) / outWidth + ((ur >> 16 & 0xff) * (outHeight - yerr) / outHeight + (lr >> 16 & 0xff) * yerr / outHeight) * xerr / outWidth) & 0xff;
                int g = clamp(((ul >> 8 & 0xff) * (outHeight - yerr) / outHeight + (ll >> 8 & 0xff) * yerr / outHeight) * (outWidth - xerr) / outWidth + ((ur >> 8 & 0xff) * (outHeight - yerr) / outHeight + (lr >> 8 & 0xff) * yerr / outHeight) * xerr / outWidth) & 0xff;
                int b = clamp(((ul & 0xff) * (outHeight - yerr) / outHeight + (ll & 0xff) * yerr / outHeight) * (outWidth - xerr) / outWidth + ((ur & 0xff) * (outHeight - yerr) / outHeight + (lr & 0xff) * yerr / outHeight) * xerr / outWidth) & 0xff;

                out[i++] = (a << 24 | r << 16 | g << 8 | b);
            }
        }

        return Image.createRGBImage(out, outWidth, outHeight, true);
    }

    private static int clamp(int v) {
        if (v < 0)   v = 0;
        if (v > 255) v = 255;
        return v;
    }
}
