/*
 * Prints an EPUB's identifier, title, creator, cover, spine and NCX table of contents by calling
 * the native library directly through its bindings. main opens the archive and reads
 * META-INF/container.xml to find the package document. It then parses that document and walks its
 * spine and manifest, and printTableOfContents reads and parses each NCX entry it is handed. Each
 * string and array the library returns is copied into Java and then passed to the matching free
 * call, and check ends the program on the first nonzero result.
 */
import static org.wellario.epub4j.native_parsing.EpubNativeHeaders.*;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import org.wellario.epub4j.native_parsing.EpubNativeTOCReference;

/**
 * Prints an EPUB's identifier, title, creator, cover, spine and table of contents, read through
 * EpubNativeHeaders alone. Run from the project root after the build:
 * java --enable-native-access=ALL-UNNAMED -Djava.library.path=target/native -cp target/classes examples/ReadEpub.java BOOK.epub
 */
public class ReadEpub {

    static final int NOT_FOUND = -3;

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: ReadEpub BOOK.epub");
            System.exit(2);
        }
        // Everything allocated from this confined arena is released when the try block ends. out,
        // other and count are reused out-parameters that each call overwrites, so every value is
        // read from them before the next call.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment out = arena.allocate(C_POINTER), other = arena.allocate(C_POINTER), count = arena.allocate(C_LONG_LONG);
            System.out.println("libepub_native " + text(epub_native_get_version()));

            check(epub_native_archive_open(arena.allocateFrom(args[0]), out));
            MemorySegment archive = out.get(C_POINTER, 0);
            check(epub_native_archive_read_entry(archive, arena.allocateFrom("META-INF/container.xml"), out, count));
            String container = take(out);
            // When the attribute is absent, indexOf returns -1 and start becomes -1 + 11 = 10, one
            // less than the marker's length, which is what the next test catches.
            int start = container.indexOf("full-path=\"") + "full-path=\"".length();
            if (start < "full-path=\"".length()) {
                System.err.println("error: META-INF/container.xml names no rootfile full-path");
                System.exit(1);
            }
            String opfPath = container.substring(start, container.indexOf('"', start));
            // Keeps everything up to and including the last slash, so OEBPS/content.opf gives
            // OEBPS/ and a path with no slash gives the empty string; manifest hrefs are resolved
            // against it.
            String folder = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);

            check(epub_native_archive_read_entry(archive, arena.allocateFrom(opfPath), out, count));
            MemorySegment opf = out.get(C_POINTER, 0);
            int parsed = epub_native_package_parse(opf, count.get(C_LONG_LONG, 0), out);
            // The OPF text is freed right after parsing, whatever the result. The code keeps using
            // doc after this, so the parsed document must not refer back to the text.
            epub_native_string_free(opf);
            check(parsed);
            MemorySegment doc = out.get(C_POINTER, 0);

            MemorySegment id = epub_native_package_get_id(doc);
            System.out.println("identifier: " + (id.equals(MemorySegment.NULL) ? "(none)" : text(id)));
            System.out.println("title: " + optional(epub_native_package_get_metadata(doc, arena.allocateFrom("title"), out), out));
            System.out.println("creator: " + optional(epub_native_package_get_metadata(doc, arena.allocateFrom("creator"), out), out));
            System.out.println("cover: " + optional(epub_native_package_get_cover(doc, out), out));

            System.out.println("spine:");
            check(epub_native_package_get_spine_items(doc, out, count));
            long spineCount = count.get(C_LONG_LONG, 0);
            // The returned pointer is a zero-length segment, so it is widened to spineCount
            // pointers before getAtIndex reads them; 3 items of 8-byte pointers give 24 bytes.
            MemorySegment spine = out.get(C_POINTER, 0).reinterpret(spineCount * C_POINTER.byteSize());
            for (long i = 0; i < spineCount; i++) {
                MemorySegment itemId = spine.getAtIndex(C_POINTER, i);
                // Writes the item's href through out and its media type through other; both are
                // taken, and so freed, within the print.
                check(epub_native_package_get_manifest_item(doc, itemId, out, other));
                System.out.println("  " + text(itemId) + "  " + take(out) + "  " + take(other));
            }
            epub_native_package_free_spine_items(spine, spineCount);

            check(epub_native_package_get_all_manifest_items(doc, out, count));
            long itemCount = count.get(C_LONG_LONG, 0);
            MemorySegment items = out.get(C_POINTER, 0).reinterpret(itemCount * C_POINTER.byteSize());
            for (long i = 0; i < itemCount; i++) {
                // The manifest ids are walked to find NCX entries by media type, and each NCX href
                // is joined to the package folder before it is read from the archive.
                check(epub_native_package_get_manifest_item(doc, items.getAtIndex(C_POINTER, i), out, other));
                String href = take(out);
                if (take(other).equals("application/x-dtbncx+xml")) {
                    printTableOfContents(arena, archive, folder + href);
                }
            }
            epub_native_package_free_spine_items(items, itemCount);
            epub_native_package_free(doc);
            epub_native_archive_free(archive);
        }
    }

    static void printTableOfContents(Arena arena, MemorySegment archive, String path) {
        MemorySegment out = arena.allocate(C_POINTER), count = arena.allocate(C_LONG_LONG);
        check(epub_native_archive_read_entry(archive, arena.allocateFrom(path), out, count));
        MemorySegment xml = out.get(C_POINTER, 0);
        int parsed = epub_native_ncx_parse(xml, count.get(C_LONG_LONG, 0), out);
        epub_native_string_free(xml);
        check(parsed);
        MemorySegment ncx = out.get(C_POINTER, 0);
        check(epub_native_ncx_get_toc_references(ncx, out, count));
        long refCount = count.get(C_LONG_LONG, 0);
        // Views the address as refCount EpubNativeTOCReference structs tied to arena, with no
        // cleanup action; the native free below releases the memory.
        MemorySegment refs = EpubNativeTOCReference.reinterpret(out.get(C_POINTER, 0), refCount, arena, null);
        System.out.println("table of contents (" + path + "):");
        for (long i = 0; i < refCount; i++) {
            MemorySegment ref = EpubNativeTOCReference.asSlice(refs, i);
            System.out.println("  " + text(EpubNativeTOCReference.title(ref))
                + "  " + text(EpubNativeTOCReference.href(ref)));
        }
        epub_native_ncx_free_toc_references(refs, refCount);
        epub_native_ncx_free(ncx);
    }

    /**
     * Native strings arrive as zero-length segments, so the segment is widened to the largest size
     * before getString scans for the terminating zero byte.
     */
    static String text(MemorySegment address) {
        return address.reinterpret(Long.MAX_VALUE).getString(0);
    }

    /** The string that the library wrote through out, which is then freed. */
    static String take(MemorySegment out) {
        // The address is read and the Java copy made before the free, since the native memory
        // cannot be used afterwards.
        MemorySegment string = out.get(C_POINTER, 0);
        String value = text(string);
        epub_native_string_free(string);
        return value;
    }

    /** The string written through out, or "(none)" when the call found nothing. */
    static String optional(int code, MemorySegment out) {
        if (code == NOT_FOUND) {
            return "(none)";
        }
        check(code);
        return take(out);
    }

    /** Ends the program with the library's message when a call failed. */
    static void check(int code) {
        if (code != 0) {
            // The last error may be NULL, in which case unknown is printed; the program then exits
            // with status 1.
            MemorySegment message = epub_native_get_last_error();
            System.err.println("error " + code + ": " + (message.equals(MemorySegment.NULL) ? "unknown" : text(message)));
            System.exit(1);
        }
    }
}
