/*
 * Exercises the native text helpers: an HTML cleaner that turns tag soup into well-formed XHTML in
 * an optional output encoding, an encoding detector that reports a charset name with a confidence
 * percentage, and a converter from a named encoding to UTF-8. Each native cleaner or detector is
 * created, used and freed inside one helper, and results are copied into Java arrays or strings
 * before the confined arena closes. The last test pins the error codes: -5 for an unknown encoding
 * name, -2 for undecodable bytes, -1 for zero-length input.
 */
package org.wellario.epub4j.native_parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.wellario.epub4j.native_parsing.EpubNativeHeaders.*;
import static org.wellario.epub4j.native_parsing.NativeTestSupport.*;

import java.io.ByteArrayInputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class TextTest {

    /**
     * Upper-case tags, a bare ampersand, unclosed P and LI elements, a void BR and an unquoted
     * attribute value, all of which must come out as parseable XHTML.
     */
    static final String SOUP = "<HTML><BODY><P>Tom & Jerry<BR>café<P>two<UL><LI>one<LI>two</UL><IMG SRC=pic.png></BODY></HTML>";

    /** Cleans html into encoding (null: the default) and returns the result's bytes. */
    static byte[] clean(Arena arena, String html, String encoding) {
        MemorySegment cleaner = out(arena), xhtml = out(arena), length = arena.allocate(C_LONG_LONG);
        assertEquals(0, epub_native_html_cleaner_create(cleaner));
        // The length excludes the NUL terminator that allocateFrom appends and counts UTF-8 bytes,
        // so the é in SOUP makes it one more than the character count.
        MemorySegment content = arena.allocateFrom(html);
        MemorySegment name = encoding == null ? MemorySegment.NULL : arena.allocateFrom(encoding);
        assertEquals(0, epub_native_html_clean(pointer(cleaner), content, content.byteSize() - 1, name, xhtml, length));
        // The cleaner is freed before the output is copied, and the output buffer is released
        // separately through epub_native_string_free.
        epub_native_html_cleaner_free(pointer(cleaner));
        return takeBytes(xhtml, length, EpubNativeHeaders::epub_native_string_free);
    }

    static String convert(Arena arena, String encoding, byte[] bytes) {
        MemorySegment utf8 = out(arena), length = arena.allocate(C_LONG_LONG);
        // A byte array has no terminator, so its own length is passed.
        MemorySegment data = arena.allocateFrom(ValueLayout.JAVA_BYTE, bytes);
        assertEquals(0, epub_native_convert_to_utf8(arena.allocateFrom(encoding), data, bytes.length, utf8, length));
        return new String(takeBytes(utf8, length, EpubNativeHeaders::epub_native_string_free), StandardCharsets.UTF_8);
    }

    @Test
    void cleansTagSoupIntoXhtml() throws Exception {
        try (Arena arena = Arena.ofConfined()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // The namespace-aware JAXP parse doubles as a well-formedness check, since it throws
            // on any XML error.
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(clean(arena, SOUP, null))).getDocumentElement();
            assertEquals("html", root.getLocalName());
            assertEquals("http://www.w3.org/1999/xhtml", root.getNamespaceURI());
            // BR contributes no text, so words from adjacent elements run together.
            assertEquals("Tom & Jerrycafétwoonetwo", root.getTextContent());
            assertEquals(2, root.getElementsByTagName("p").getLength());
            assertEquals(2, root.getElementsByTagName("li").getLength());
            assertEquals("pic.png", ((Element)root.getElementsByTagName("img").item(0)).getAttribute("src"));
            // With an XML declaration already in the input, the output must still parse, which
            // would fail if two declarations appeared.
            factory.newDocumentBuilder().parse(new ByteArrayInputStream(clean(arena, "<?xml version=\"1.0\"?>" + SOUP, null)));

            // Decoding as ISO-8859-1 round-trips é only if the cleaner wrote it as one byte rather
            // than as UTF-8 or a character reference.
            String latin1 = new String(clean(arena, SOUP, "ISO-8859-1"), StandardCharsets.ISO_8859_1);
            assertTrue(latin1.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""), latin1);
            assertTrue(latin1.contains("café<"), latin1);
        }
    }

    @Test
    void detectsEncodings() {
        String french = "Le cœur a ses raisons que la raison ne connaît point. Où êtes-vous allé, mon frère ? "
            + "L'été dernier, nous étions à la mer, près de la forêt, où les élèves déjeunaient à côté du château. ";
        try (Arena arena = Arena.ofConfined()) {
            assertEquals("UTF-8", detect(arena, "Grüße, café, naïve — Привет мир, Ελληνικά, 日本語のテキスト。".getBytes(StandardCharsets.UTF_8)));
            // œ is replaced because ISO-8859-1 cannot encode it, and the text is repeated to give
            // the detector more accented bytes; Latin-1 and windows-1252 decode these bytes alike,
            // so either answer passes.
            assertTrue(Set.of("ISO-8859-1", "windows-1252").contains(detect(arena, french.replace("œ", "oe").repeat(3).getBytes(StandardCharsets.ISO_8859_1))));
        }
    }

    static String detect(Arena arena, byte[] bytes) {
        MemorySegment detector = out(arena), name = out(arena), confidence = arena.allocate(C_INT);
        assertEquals(0, epub_native_encoding_detector_create(detector));
        assertEquals(0, epub_native_detect_encoding(pointer(detector), arena.allocateFrom(ValueLayout.JAVA_BYTE, bytes), bytes.length, name, confidence));
        epub_native_encoding_detector_free(pointer(detector));
        // Confidence is read from the int out-parameter after the call and must lie between 1 and
        // 100.
        int percent = confidence.get(C_INT, 0);
        assertTrue(percent >= 1 && percent <= 100, "confidence " + percent);
        return takeString(name);
    }

    @Test
    void convertsToUtf8() {
        try (Arena arena = Arena.ofConfined()) {
            assertEquals("Déjà vu, ½", convert(arena, "ISO-8859-1", "Déjà vu, ½".getBytes(StandardCharsets.ISO_8859_1)));
            // Shift_JIS covers a multi-byte source encoding alongside the single-byte Latin-1
            // case.
            assertEquals("日本語のテキスト", convert(arena, "Shift_JIS", "日本語のテキスト".getBytes(Charset.forName("Shift_JIS"))));
        }
    }

    @Test
    void reportsUnknownEncodingsInvalidBytesAndEmptyInput() {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment unknown = arena.allocateFrom("NO-SUCH-ENCODING"), utf8 = arena.allocateFrom("UTF-8");
            MemorySegment text = arena.allocateFrom("abc"), invalid = arena.allocateFrom(ValueLayout.JAVA_BYTE, (byte)'a', (byte)0xff, (byte)'b');
            MemorySegment cleaner = out(arena), out = out(arena), length = arena.allocate(C_LONG_LONG);
            assertEquals(0, epub_native_html_cleaner_create(cleaner));

            // The failure message must echo the unrecognised encoding name.
            assertTrue(assertFails(-5, epub_native_convert_to_utf8(unknown, text, 3, out, length)).contains("NO-SUCH-ENCODING"));
            assertFails(-5, epub_native_html_clean(pointer(cleaner), text, 3, unknown, out, length));
            // 0xff never occurs in valid UTF-8, so converting these three bytes must fail.
            assertFails(-2, epub_native_convert_to_utf8(utf8, invalid, 3, out, length));
            // A zero length is rejected by both the converter and the cleaner even though the
            // buffer holds data.
            assertFails(-1, epub_native_convert_to_utf8(utf8, text, 0, out, length));
            assertFails(-1, epub_native_html_clean(pointer(cleaner), text, 0, MemorySegment.NULL, out, length));
            epub_native_html_cleaner_free(pointer(cleaner));
        }
    }
}
