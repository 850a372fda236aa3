/*
 * Exercises the native OPF package parser through the generated bindings: each test parses an XML
 * string into a native document handle, queries its identifier, manifest, spine, cover and
 * metadata through out-parameter segments from the same confined arena, and frees the handle with
 * epub_native_package_free before the arena closes. Failures are checked by exact code: -1 for
 * empty input, -2 for unparseable or non-package XML, -3 for an absent entry.
 */
package org.wellario.epub4j.native_parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.wellario.epub4j.native_parsing.EpubNativeHeaders.*;
import static org.wellario.epub4j.native_parsing.NativeTestSupport.*;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.List;
import org.junit.jupiter.api.Test;

class PackageTest {

    /**
     * unique-identifier points at the second dc:identifier, so the id must not come from the
     * first; the title is padded with spaces, the cover is flagged only by the cover-image token
     * inside a two-token properties list, and the spine order differs from the manifest order.
     */
    static final String EPUB3 = """
        <?xml version="1.0" encoding="UTF-8"?>
        <package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="uid">
          <metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
            <dc:identifier id="isbn">urn:isbn:9780000000001</dc:identifier>
            <dc:identifier id="uid">urn:uuid:0c5f6c2e</dc:identifier>
            <dc:title> The Book </dc:title>
            <dc:creator>Jane Author</dc:creator>
          </metadata>
          <manifest>
            <item id="ch1" href="text/ch1.xhtml" media-type="application/xhtml+xml"/>
            <item id="img" href="images/cover.jpg" media-type="image/jpeg" properties="svg cover-image"/>
            <item id="ch2" href="text/ch2.xhtml" media-type="application/xhtml+xml"/>
          </manifest>
          <spine><itemref idref="ch2"/><itemref idref="ch1"/></spine>
        </package>""";

    /**
     * An EPUB 2 package with no unique-identifier and no spine, where the cover is named only by a
     * meta name/content pair whose content is a manifest id.
     */
    static final String EPUB2 = """
        <package xmlns="http://www.idpf.org/2007/opf" version="2.0">
          <metadata><meta name="cover" content="pic"/><meta property="dcterms:modified">2026-01-01</meta></metadata>
          <manifest><item id="pic" href="pic.png" media-type="image/png"/></manifest>
        </package>""";

    /**
     * allocateFrom appends a NUL terminator, so the length is one less than the segment size: for
     * "<ncx/>" the segment holds 7 bytes and 6 is passed. The status is returned unchecked so
     * failure tests can inspect it.
     */
    static int parse(Arena arena, String xml, MemorySegment out) {
        MemorySegment content = arena.allocateFrom(xml);
        return epub_native_package_parse(content, content.byteSize() - 1, out);
    }

    /**
     * Asserts success and returns the handle read from out, which the caller must free.
     */
    static MemorySegment parse(Arena arena, String xml) {
        MemorySegment out = out(arena);
        assertEquals(0, parse(arena, xml, out));
        return pointer(out);
    }

    @Test
    void readsAPackageDocument() {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment doc = parse(arena, EPUB3);
            assertEquals("urn:uuid:0c5f6c2e", string(epub_native_package_get_id(doc)));

            MemorySegment href = out(arena), type = out(arena), ids = out(arena), count = arena.allocate(C_LONG_LONG);
            assertEquals(0, epub_native_package_get_manifest_item(doc, arena.allocateFrom("img"), href, type));
            assertEquals("images/cover.jpg", takeString(href));
            assertEquals("image/jpeg", takeString(type));

            assertEquals(0, epub_native_package_get_all_manifest_items(doc, ids, count));
            // Manifest ids come back in document order, and the list is released with the spine
            // free function.
            assertEquals(List.of("ch1", "img", "ch2"), takeStrings(ids, count, EpubNativeHeaders::epub_native_package_free_spine_items));
            assertEquals(0, epub_native_package_get_spine_items(doc, ids, count));
            assertEquals(List.of("ch2", "ch1"), takeStrings(ids, count, EpubNativeHeaders::epub_native_package_free_spine_items));

            // The cover is found through the properties token and returned as the item's href, not
            // its id.
            assertEquals(0, epub_native_package_get_cover(doc, href));
            assertEquals("images/cover.jpg", takeString(href));
            // The bare key "title" matches dc:title and the value comes back trimmed, while the
            // prefixed key "dc:creator" also matches.
            assertEquals(0, epub_native_package_get_metadata(doc, arena.allocateFrom("title"), href));
            assertEquals("The Book", takeString(href));
            assertEquals(0, epub_native_package_get_metadata(doc, arena.allocateFrom("dc:creator"), href));
            assertEquals("Jane Author", takeString(href));
            epub_native_package_free(doc);
        }
    }

    @Test
    void readsTheCoverAndMetaOfAnEpub2Package() {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment doc = parse(arena, EPUB2), value = out(arena);
            assertEquals(0, epub_native_package_get_cover(doc, value));
            assertEquals("pic.png", takeString(value));
            // Looked up by name, the meta yields its content attribute, the raw manifest id,
            // whereas get_cover above resolved it to an href; the property meta below yields its
            // element text instead.
            assertEquals(0, epub_native_package_get_metadata(doc, arena.allocateFrom("cover"), value));
            assertEquals("pic", takeString(value));
            assertEquals(0, epub_native_package_get_metadata(doc, arena.allocateFrom("dcterms:modified"), value));
            assertEquals("2026-01-01", takeString(value));
            // Without a unique-identifier attribute the id is a NULL pointer rather than an error
            // code.
            assertTrue(epub_native_package_get_id(doc).equals(MemorySegment.NULL));
            epub_native_package_free(doc);
        }
    }

    @Test
    void failsOnBadDocumentsAndMissingParts() {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment out = out(arena);
            // The unclosed metadata element is a syntax error, and the message must name the line.
            assertTrue(assertFails(-2, parse(arena, "<package><metadata></package>", out)).contains("line 1"));
            // Well-formed XML whose root is not package is rejected with the same code.
            assertFails(-2, parse(arena, "<ncx/>", out));
            assertFails(-1, epub_native_package_parse(arena.allocateFrom(""), 0, out));

            // Renaming the cover meta leaves no cover hint, so each lookup below targets something
            // absent.
            MemorySegment doc = parse(arena, EPUB2.replace("name=\"cover\"", "name=\"other\""));
            assertFails(-3, epub_native_package_get_manifest_item(doc, arena.allocateFrom("none"), out(arena), out(arena)));
            assertFails(-3, epub_native_package_get_metadata(doc, arena.allocateFrom("publisher"), out));
            assertFails(-3, epub_native_package_get_cover(doc, out));
            epub_native_package_free(doc);
        }
    }
}
