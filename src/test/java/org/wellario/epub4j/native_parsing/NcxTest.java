/*
 * Tests NCX reading, NCX writing and navigation-document creation. references parses NCX text,
 * flattens every navPoint into a title|href|play_order|has_children line and frees the references
 * and document. threeReferences builds a native reference array, which is written with
 * epub_native_ncx_write and read back, and is also passed to epub_native_nav_create. Both outputs
 * are checked with a namespace-aware DOM parser. Markup characters in titles and hrefs must
 * survive both writers.
 */
package org.wellario.epub4j.native_parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.wellario.epub4j.native_parsing.EpubNativeHeaders.*;
import static org.wellario.epub4j.native_parsing.NativeTestSupport.*;

import java.io.ByteArrayInputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class NcxTest {

    static final String NCX = """
        <ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><navMap>
          <navPoint id="p1" playOrder="1"><navLabel><text> Part One </text></navLabel><content src="p1.xhtml"/>
            <navPoint id="c1" playOrder="2"><navLabel><text>Chapter 1</text></navLabel><content src="p1.xhtml#c1"/></navPoint>
            <navPoint id="c2" playOrder="3"><navLabel><text>Chapter 2</text></navLabel><content src="p1.xhtml#c2"/></navPoint>
          </navPoint>
          <navPoint id="end"><navLabel><text>End</text></navLabel><content src="end.xhtml"/></navPoint>
        </navMap></ncx>""";

    /** title|href|play_order|has_children for each reference. */
    static List<String> references(Arena arena, String xml) {
        MemorySegment content = arena.allocateFrom(xml), out = out(arena), count = arena.allocate(C_LONG_LONG);
        // allocateFrom appends a terminating zero byte, so byteSize() - 1 passes only the text's
        // length.
        assertEquals(0, epub_native_ncx_parse(content, content.byteSize() - 1, out));
        MemorySegment doc = pointer(out);
        assertEquals(0, epub_native_ncx_get_toc_references(doc, out, count));
        long n = count.get(C_LONG_LONG, 0);
        // Views the address as n structs tied to arena with no cleanup action; each slice must be
        // exactly one struct wide.
        MemorySegment refs = EpubNativeTOCReference.reinterpret(pointer(out), n, arena, null);
        List<String> result = new ArrayList<>();
        for (long i = 0; i < n; i++) {
            MemorySegment ref = EpubNativeTOCReference.asSlice(refs, i);
            assertEquals(EpubNativeTOCReference.sizeof(), ref.byteSize());
            result.add(string(EpubNativeTOCReference.title(ref)) + "|" + string(EpubNativeTOCReference.href(ref)) + "|"
                + EpubNativeTOCReference.play_order(ref) + "|" + EpubNativeTOCReference.has_children(ref));
        }
        // Freed with the same count that was read, before the document itself.
        epub_native_ncx_free_toc_references(pointer(out), n);
        epub_native_ncx_free(doc);
        return result;
    }

    /**
     * Three references whose strings live in arena; the middle play order is 0 while the others
     * are 10 and 12.
     */
    static MemorySegment threeReferences(Arena arena) {
        MemorySegment refs = EpubNativeTOCReference.allocateArray(3, arena);
        String[][] values = {{"Intro & <Start>", "intro.xhtml"}, {"Middle", "mid.xhtml?a=1&b=2"}, {"End", "end.xhtml"}};
        for (int i = 0; i < 3; i++) {
            MemorySegment ref = EpubNativeTOCReference.asSlice(refs, i);
            EpubNativeTOCReference.title(ref, arena.allocateFrom(values[i][0]));
            EpubNativeTOCReference.href(ref, arena.allocateFrom(values[i][1]));
            EpubNativeTOCReference.play_order(ref, i == 1 ? 0 : 10 + i);
        }
        return refs;
    }

    static Document xml(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getNamespaceURI and getAttributeNS in the navigation
        // test.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsNestedNavPointsInDocumentOrder() {
        try (Arena arena = Arena.ofConfined()) {
            // Nested points come out depth first in document order, and the outer title loses its
            // surrounding spaces. Part One reports children, and End, which has no playOrder
            // attribute, gets 0.
            assertEquals(List.of("Part One|p1.xhtml|1|1", "Chapter 1|p1.xhtml#c1|2|0", "Chapter 2|p1.xhtml#c2|3|0", "End|end.xhtml|0|0"),
                references(arena, NCX));
        }
    }

    @Test
    void writesAnNcxThatReadsBack() throws Exception {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment ids = arena.allocate(C_POINTER, 2), authors = arena.allocate(C_POINTER, 2), out = out(arena);
            ids.setAtIndex(C_POINTER, 0, arena.allocateFrom("urn:uuid:1"));
            ids.setAtIndex(C_POINTER, 1, arena.allocateFrom("isbn"));
            authors.setAtIndex(C_POINTER, 0, arena.allocateFrom("Ann"));
            authors.setAtIndex(C_POINTER, 1, arena.allocateFrom("Bob"));
            MemorySegment title = arena.allocateFrom("Tom & <Jerry>"), refs = threeReferences(arena);
            assertEquals(0, epub_native_ncx_write(ids, 2, title, authors, 2, refs, 3, out));
            String ncx = takeString(out);

            // 10 and 12 are kept, while the middle entry's 0 reads back as 2, which equals its
            // one-based position. The escaped title and query string return unchanged.
            assertEquals(List.of("Intro & <Start>|intro.xhtml|10|0", "Middle|mid.xhtml?a=1&b=2|2|0", "End|end.xhtml|12|0"),
                references(arena, ncx));
            Document doc = xml(ncx);
            // The first meta element carries dtb:uid with the first identifier.
            Element uid = (Element)doc.getElementsByTagName("meta").item(0);
            assertEquals("dtb:uid", uid.getAttribute("name"));
            assertEquals("urn:uuid:1", uid.getAttribute("content"));
            assertEquals("Tom & <Jerry>", doc.getElementsByTagName("docTitle").item(0).getTextContent().strip());
            NodeList authorNodes = doc.getElementsByTagName("docAuthor");
            assertEquals(2, authorNodes.getLength());
            assertEquals("Bob", authorNodes.item(1).getTextContent().strip());
            // The second navPoint is numbered navPoint-2.
            assertEquals("navPoint-2", ((Element)doc.getElementsByTagName("navPoint").item(1)).getAttribute("id"));

            // A NULL title is rejected with -1.
            assertFails(-1, epub_native_ncx_write(ids, 2, MemorySegment.NULL, authors, 2, refs, 3, out));
        }
    }

    @Test
    void createsANavigationDocument() throws Exception {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment out = out(arena);
            // The same three references become an XHTML document whose nav has a type attribute of
            // toc in the ops namespace.
            assertEquals(0, epub_native_nav_create(arena.allocateFrom("Tom & <Jerry>"), threeReferences(arena), 3, out));
            Document doc = xml(takeString(out));
            assertEquals("http://www.w3.org/1999/xhtml", doc.getDocumentElement().getNamespaceURI());
            Element nav = (Element)doc.getElementsByTagName("nav").item(0);
            assertEquals("toc", nav.getAttributeNS("http://www.idpf.org/2007/ops", "type"));
            assertEquals("Tom & <Jerry>", doc.getElementsByTagName("title").item(0).getTextContent());
            NodeList links = nav.getElementsByTagName("a");
            assertEquals(3, links.getLength());
            assertEquals("Intro & <Start>", links.item(0).getTextContent());
            assertEquals("mid.xhtml?a=1&b=2", ((Element)links.item(1)).getAttribute("href"));
            // Each link sits inside a list item.
            assertEquals("li", links.item(2).getParentNode().getNodeName());
        }
    }
}
