/*
 * Tests the archive bindings against a small EPUB-shaped ZIP built in memory and opened from a
 * temporary file and from a byte buffer. The archive must list its entries in insertion order,
 * report which exist, and return each entry's exact bytes followed by a zero byte. It must also
 * stream a large entry in bounded chunks that the callback can stop. Missing files, non-ZIP input,
 * missing entries and a corrupted checksum must fail with the expected codes and messages.
 */
package org.wellario.epub4j.native_parsing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.wellario.epub4j.native_parsing.EpubNativeHeaders.*;
import static org.wellario.epub4j.native_parsing.NativeTestSupport.*;

import java.io.ByteArrayOutputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveTest {

    /**
     * 300 KiB of the letters a to h drawn from a fixed seed, so every run builds the same archive
     * and the entry spans several stream chunks.
     */
    static final byte[] LARGE = new byte[300 * 1024];
    /**
     * Insertion-ordered, so keySet order is both the order entries are written and the order
     * list_entries is expected to return.
     */
    static final Map<String, byte[]> ENTRIES = new LinkedHashMap<>();

    static {
        Random random = new Random(42);
        for (int i = 0; i < LARGE.length; i++) {
            LARGE[i] = (byte)('a' + random.nextInt(8));
        }
        ENTRIES.put("mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
        ENTRIES.put("META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>".getBytes(StandardCharsets.UTF_8));
        ENTRIES.put("OEBPS/content.opf", "<package/>".getBytes(StandardCharsets.UTF_8));
        ENTRIES.put("OEBPS/large.txt", LARGE);
    }

    @TempDir
    Path folder;

    static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (var entry : ENTRIES.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                // ZipOutputStream needs size and CRC set before putNextEntry for a STORED entry.
                // Only mimetype is stored, so its bytes appear uncompressed in the archive, which
                // the corruption test relies on.
                if (entry.getKey().equals("mimetype")) {
                    CRC32 crc = new CRC32();
                    crc.update(entry.getValue());
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(entry.getValue().length);
                    zipEntry.setCrc(crc.getValue());
                }
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Builds a fresh archive on each call and opens it either from a file in the temporary folder
     * or from the bytes copied into arena memory, returning the native archive handle.
     */
    MemorySegment open(Arena arena, boolean fromFile) throws Exception {
        byte[] data = zip();
        MemorySegment out = out(arena);
        if (fromFile) {
            Path file = Files.write(folder.resolve("book.epub"), data);
            assertEquals(0, epub_native_archive_open(arena.allocateFrom(file.toString()), out));
        } else {
            assertEquals(0, epub_native_archive_open_memory(arena.allocateFrom(ValueLayout.JAVA_BYTE, data), data.length, out));
        }
        return pointer(out);
    }

    @Test
    void listsChecksAndReadsEntries() throws Exception {
        try (Arena arena = Arena.ofConfined()) {
            for (boolean fromFile : new boolean[] {true, false}) {
                MemorySegment archive = open(arena, fromFile), out = out(arena), count = arena.allocate(C_LONG_LONG);
                assertEquals(0, epub_native_archive_list_entries(archive, out, count));
                assertEquals(List.copyOf(ENTRIES.keySet()), takeStrings(out, count, EpubNativeHeaders::epub_native_archive_free_string_array));
                assertEquals(1, epub_native_archive_entry_exists(archive, arena.allocateFrom("OEBPS/content.opf")));
                assertEquals(0, epub_native_archive_entry_exists(archive, arena.allocateFrom("OEBPS/missing.xhtml")));
                for (var entry : ENTRIES.entrySet()) {
                    assertEquals(0, epub_native_archive_read_entry(archive, arena.allocateFrom(entry.getKey()), out, count));
                    // Widens the result by one byte to read the byte just past the data, which
                    // must be a zero terminator.
                    assertEquals(0, pointer(out).reinterpret(count.get(C_LONG_LONG, 0) + 1).get(ValueLayout.JAVA_BYTE, count.get(C_LONG_LONG, 0)));
                    assertArrayEquals(entry.getValue(), takeBytes(out, count, EpubNativeHeaders::epub_native_string_free));
                }
                epub_native_archive_free(archive);
            }
        }
    }

    @Test
    void streamsAnEntryInChunksUntilTheCallbackStops() throws Exception {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment archive = open(arena, false), path = arena.allocateFrom("OEBPS/large.txt");
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            List<Long> sizes = new ArrayList<>();
            // Each chunk's length is recorded and its bytes copied out; returning 0 lets streaming
            // continue.
            MemorySegment collect = archiveReadCallbackUpcallStub((data, length, user) -> {
                sizes.add(length);
                joined.writeBytes(data.reinterpret(length).toArray(ValueLayout.JAVA_BYTE));
                return 0;
            }, arena);
            assertEquals(0, epub_native_archive_read_entry_to_callback(archive, path, collect, MemorySegment.NULL));
            assertArrayEquals(LARGE, joined.toByteArray());
            // 300 KiB in chunks of at most 65536 bytes needs 307200 / 65536 rounded up = 5 calls,
            // hence the more-than-4 check.
            assertTrue(sizes.size() > 4 && sizes.stream().allMatch(size -> size > 0 && size <= 65536), sizes.toString());

            sizes.clear();
            // A nonzero return stops the stream after the first chunk, and that value, 7, becomes
            // the call's result.
            MemorySegment stop = archiveReadCallbackUpcallStub((data, length, user) -> {
                sizes.add(length);
                return 7;
            }, arena);
            assertEquals(7, epub_native_archive_read_entry_to_callback(archive, path, stop, MemorySegment.NULL));
            assertEquals(1, sizes.size());
            epub_native_archive_free(archive);
        }
    }

    @Test
    void failsOnMissingFilesNonZipsAndMissingEntries() throws Exception {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment out = out(arena), count = arena.allocate(C_LONG_LONG);
            assertFails(-4, epub_native_archive_open(arena.allocateFrom(folder.resolve("none.epub").toString()), out));
            Path text = Files.writeString(folder.resolve("text.epub"), "not a zip archive at all");
            assertFails(-4, epub_native_archive_open(arena.allocateFrom(text.toString()), out));

            MemorySegment archive = open(arena, true), missing = arena.allocateFrom("OEBPS/missing.xhtml");
            assertTrue(assertFails(-3, epub_native_archive_read_entry(archive, missing, out, count)).contains("missing.xhtml"));
            MemorySegment never = archiveReadCallbackUpcallStub((data, length, user) -> 0, arena);
            assertFails(-3, epub_native_archive_read_entry_to_callback(archive, missing, never, MemorySegment.NULL));
            epub_native_archive_free(archive);

            byte[] corrupt = zip();
            // Changes the first byte of the stored mimetype data, the first place this text
            // occurs. The archive still opens, but the entry no longer matches its recorded CRC.
            corrupt[new String(corrupt, StandardCharsets.ISO_8859_1).indexOf("application/epub+zip")] = 'A';
            assertEquals(0, epub_native_archive_open_memory(arena.allocateFrom(ValueLayout.JAVA_BYTE, corrupt), corrupt.length, out));
            archive = pointer(out);
            assertTrue(assertFails(-4, epub_native_archive_read_entry(archive, arena.allocateFrom("mimetype"), out, count)).contains("CRC"));
            epub_native_archive_free(archive);
        }
    }
}
