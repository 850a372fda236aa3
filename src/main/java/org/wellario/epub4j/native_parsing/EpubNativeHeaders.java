/*
 * Binds the functions of a native EPUB library to Java through the foreign function and memory
 * API, with one static invoker per C symbol. The static initializer first forces PanamaConstants
 * to load, then builds SYMBOL_LOOKUP. Each function has a private holder class that builds its
 * descriptor, symbol address and downcall handle when the holder is first touched. Every invoker
 * may trace the call through the inherited traceDowncall, calls the handle with invokeExact and
 * returns the native result unchanged. Native objects cross the boundary only as MemorySegment
 * pointers. ArchiveReadCallback is the one callback type, and archiveReadCallbackUpcallStub turns
 * it into a native function pointer.
 */
package org.wellario.epub4j.native_parsing;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

/**
 * Inherits from EpubNativeHeaders$shared the layouts C_INT, C_POINTER and C_LONG_LONG, the
 * TRACE_DOWNCALLS flag, and the traceDowncall and upcallHandle helpers used throughout. No static
 * imports are present, so every unqualified use of these names resolves to that superclass.
 */
public class EpubNativeHeaders extends EpubNativeHeaders$shared {
    /**
     * Package-private and empty. Every field, method and nested type of this class is static, so
     * no instance is needed to use it.
     */
    EpubNativeHeaders() {}
    /**
     * Automatic arena: memory allocated from it is freed by the garbage collector once the arena
     * is unreachable. Because a static final field holds it, it stays reachable for as long as
     * this class is loaded.
     */
    static final Arena LIBRARY_ARENA;

    /**
     * Searches libraries loaded through this class's loader first and the native linker's default
     * lookup second, so a symbol present in both resolves to the loaded library. Every holder
     * class below calls findOrThrow on it the first time that holder is used, so the library has
     * to be loaded by then.
     */
    static final SymbolLookup SYMBOL_LOOKUP;

    /**
     * C signature int(pointer, long long, pointer) for the function pointer passed to
     * epub_native_archive_read_entry_to_callback. Its Java carriers, (MemorySegment, long,
     * MemorySegment) returning int, have to stay identical to ArchiveReadCallback.invoke.
     * Otherwise upcallStub rejects the bound handle with IllegalArgumentException.
     */
    public static final FunctionDescriptor ARCHIVE_READ_CALLBACK_DESC;

    static {
        // PanamaConstants must be initialized before any symbol is looked up
        try {
            // Class.forName with a single argument also initializes the named class, so its static
            // initializer has finished before the lookup below is created.
            Class.forName("org.wellario.epub4j.native_parsing.PanamaConstants");
        } catch (ClassNotFoundException e) {
            // This exception escapes the static initializer. The first use of EpubNativeHeaders
            // therefore fails with ExceptionInInitializerError, and every later use fails with
            // NoClassDefFoundError.
            throw new RuntimeException("Failed to load PanamaConstants", e);
        }
        LIBRARY_ARENA = Arena.ofAuto();
        SYMBOL_LOOKUP = SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());
        // Created once and shared. archiveReadCallbackUpcallStub passes this same descriptor both
        // to upcallHandle and to upcallStub, so the two always agree.
        ARCHIVE_READ_CALLBACK_DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER
        );
    }

    /**
     * Per-function holder. DESC, ADDR and HANDLE are static finals initialized only when this
     * nested class is first accessed. A symbol absent from the library therefore shows up at the
     * first use of this one function, as ExceptionInInitializerError wrapping the
     * NoSuchElementException from findOrThrow, and as NoClassDefFoundError after that. Every other
     * holder below follows the same pattern.
     */
    private static class epub_native_string_free {
        /**
         * void(pointer). ofVoid declares no return layout, so the derived handle type returns
         * void.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            EpubNativeHeaders.C_POINTER
        );
        /**
         * Resolves by exact C symbol name. Changing this string breaks binding only when the
         * holder is first used, not when EpubNativeHeaders loads.
         */
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_string_free");
        /**
         * downcallHandle derives the Java method type from DESC, here (MemorySegment)void. The
         * invoker must match that type exactly because it calls invokeExact.
         */
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    /**
     * Returns the holder's single descriptor instance. Calling this, or either accessor below,
     * also runs the holder's initializer, including the symbol lookup.
     */
    public static FunctionDescriptor epub_native_string_free$descriptor() {
        return epub_native_string_free.DESC;
    }
    
    
    /**
     * Exposes the raw handle for callers that build their own calls. Used with invokeExact, it
     * needs the exact (MemorySegment)void call-site type.
     */
    public static MethodHandle epub_native_string_free$handle() {
        return epub_native_string_free.HANDLE;
    }
    
    
    /**
     * The resolved symbol address, which can itself be passed as a function pointer to other
     * native code.
     */
    public static MemorySegment epub_native_string_free$address() {
        return epub_native_string_free.ADDR;
    }
    
    
    /**
     * str is forwarded unchanged. No state in this class records which pointers have already been
     * released, so tracking that is left to the caller.
     */
    public static void epub_native_string_free(java.lang.foreign.MemorySegment str) {
        // Reading HANDLE here is what triggers the holder's initialization on the first call.
        var mh$ = epub_native_string_free.HANDLE;
        try {
            // When the inherited flag is set, the function name and the exact argument segments
            // are passed to traceDowncall before the native call runs. The trace line therefore
            // appears even if the call then fails.
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_string_free", str);
            }
            // invokeExact demands an exact type match. The statement form with no result and the
            // one MemorySegment argument produce the call-site type (MemorySegment)void, which is
            // what HANDLE has.
            mh$.invokeExact(str);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int(pointer, long long, pointer): the XML content, its byte length as a 64-bit C long long,
     * and an out pointer for the parsed document.
     */
    private static class epub_native_package_parse {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_package_parse");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_package_parse$descriptor() {
        return epub_native_package_parse.DESC;
    }
    
    
    public static MethodHandle epub_native_package_parse$handle() {
        return epub_native_package_parse.HANDLE;
    }
    
    
    public static MemorySegment epub_native_package_parse$address() {
        return epub_native_package_parse.ADDR;
    }
    
    
    /**
     * xml_length is supplied by the caller, for example xml_content.byteSize() for a segment
     * holding exactly the XML bytes. A value of 0, or one larger than the segment, is passed
     * through without any check here. out_doc is only a pointer, so the parsed document can reach
     * Java solely by being written through it.
     */
    public static int epub_native_package_parse(java.lang.foreign.MemorySegment xml_content, long xml_length, java.lang.foreign.MemorySegment out_doc) {
        var mh$ = epub_native_package_parse.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_package_parse", xml_content, xml_length, out_doc);
            }
            // The (int) cast sets the call-site return type and is not a conversion. Without it
            // the call would be typed as returning Object, and invokeExact would throw
            // WrongMethodTypeException. The status is returned without being interpreted.
            return (int)mh$.invokeExact(xml_content, xml_length, out_doc);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * void(pointer). A release has no result, so the invoker below gives the caller nothing to
     * check afterwards.
     */
    private static class epub_native_package_free {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_package_free");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_package_free$descriptor() {
        return epub_native_package_free.DESC;
    }
    
    
    public static MethodHandle epub_native_package_free$handle() {
        return epub_native_package_free.HANDLE;
    }
    
    
    public static MemorySegment epub_native_package_free$address() {
        return epub_native_package_free.ADDR;
    }
    
    
    /**
     * doc is forwarded as given. Whether it is still live, or has already been released, is
     * tracked only by the caller.
     */
    public static void epub_native_package_free(java.lang.foreign.MemorySegment doc) {
        var mh$ = epub_native_package_free.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_package_free", doc);
            }
            mh$.invokeExact(doc);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * pointer(pointer). This is the only package accessor that returns an address directly instead
     * of writing through an out parameter and returning an int.
     */
    private static class epub_native_package_get_id {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_package_get_id");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_package_get_id$descriptor() {
        return epub_native_package_get_id.DESC;
    }
    
    
    public static MethodHandle epub_native_package_get_id$handle() {
        return epub_native_package_get_id.HANDLE;
    }
    
    
    public static MemorySegment epub_native_package_get_id$address() {
        return epub_native_package_get_id.ADDR;
    }
    
    
    /**
     * The cast to MemorySegment fixes the call-site return type for invokeExact. The wrapper reads
     * nothing at the returned address and returns the segment as it comes back.
     */
    public static java.lang.foreign.MemorySegment epub_native_package_get_id(java.lang.foreign.MemorySegment doc) {
        var mh$ = epub_native_package_get_id.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_package_get_id", doc);
            }
            return (java.lang.foreign.MemorySegment)mh$.invokeExact(doc);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int with four pointers: the document, the item id to look up, and two out pointers, one for
     * the href and one for the media type.
     */
    private static class epub_native_package_get_manifest_item {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_package_get_manifest_item");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_package_get_manifest_item$descriptor() {
        return epub_native_package_get_manifest_item.DESC;
    }
    
    
    public static MethodHandle epub_native_package_get_manifest_item$handle() {
        return epub_native_package_get_manifest_item.HANDLE;
    }
    
    
    public static MemorySegment epub_native_package_get_manifest_item$address() {
        return epub_native_package_get_manifest_item.ADDR;
    }
    
    
    /**
     * No length accompanies item_id, so the native side has to find the string's end by itself.
     * Arena.allocateFrom(String) produces such a NUL-terminated native copy of a Java string.
     */
    public static int epub_native_package_get_manifest_item(java.lang.foreign.MemorySegment doc, java.lang.foreign.MemorySegment item_id, java.lang.foreign.MemorySegment out_href, java.lang.foreign.MemorySegment out_media_type) {
        var mh$ = epub_native_package_get_manifest_item.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_package_get_manifest_item", doc, item_id, out_href, out_media_type);
            }
            return (int)mh$.invokeExact(doc, item_id, out_href, out_media_type);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int(pointer, pointer, pointer): the document, an out pointer for an id array and an out
     * pointer for that array's count.
     */
    private static class epub_native_package_get_spine_items {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_package_get_spine_items");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_package_get_spine_items$descriptor() {
        return epub_native_package_get_spine_items.DESC;
    }
    
    
    public static MethodHandle epub_native_package_get_spine_items$handle() {
        return epub_native_package_get_spine_items.HANDLE;
    }
    
    
    public static MemorySegment epub_native_package_get_spine_items$address() {
        return epub_native_package_get_spine_items.ADDR;
    }
    
    
    /**
     * Both results come back through memory. The count is read from the out_count slot, not from
     * the returned int.
     */
    public static int epub_native_package_get_spine_items(java.lang.foreign.MemorySegment doc, java.lang.foreign.MemorySegment out_ids, java.lang.foreign.MemorySegment out_count) {
        var mh$ = epub_native_package_get_spine_items.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_package_get_spine_items", doc, out_ids, out_count);
            }
            return (int)mh$.invokeExact(doc, out_ids, out_count);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * void(pointer, long long). Unlike the getter's out_count pointer, the count here is a plain
     * value, so a caller reads it out of its slot first and passes it as a long.
     */
    private static class epub_native_package_free_spine_items {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_package_free_spine_items");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_package_free_spine_items$descriptor() {
        return epub_native_package_free_spine_items.DESC;
    }
    
    
    public static MethodHandle epub_native_package_free_spine_items$handle() {
        return epub_native_package_free_spine_items.HANDLE;
    }
    
    
    public static MemorySegment epub_native_package_free_spine_items$address() {
        return epub_native_package_free_spine_items.ADDR;
    }
    
    
    /**
     * The array pointer and count are forwarded unchanged. Nothing here checks that they belong
     * together.
     */
    public static void epub_native_package_free_spine_items(java.lang.foreign.MemorySegment ids, long count) {
        var mh$ = epub_native_package_free_spine_items.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_package_free_spine_items", ids, count);
            }
            mh$.invokeExact(ids, count);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * Same doc, array-out, count-out shape as epub_native_package_get_spine_items, also returning
     * an int.
     */
    private static class epub_native_package_get_all_manifest_items {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_package_get_all_manifest_items");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_package_get_all_manifest_items$descriptor() {
        return epub_native_package_get_all_manifest_items.DESC;
    }
    
    
    public static MethodHandle epub_native_package_get_all_manifest_items$handle() {
        return epub_native_package_get_all_manifest_items.HANDLE;
    }
    
    
    public static MemorySegment epub_native_package_get_all_manifest_items$address() {
        return epub_native_package_get_all_manifest_items.ADDR;
    }
    
    
    /**
     * The traced arguments are the out-pointer segments themselves. A trace therefore shows where
     * results will be written, not the results.
     */
    public static int epub_native_package_get_all_manifest_items(java.lang.foreign.MemorySegment doc, java.lang.foreign.MemorySegment out_ids, java.lang.foreign.MemorySegment out_count) {
        var mh$ = epub_native_package_get_all_manifest_items.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_package_get_all_manifest_items", doc, out_ids, out_count);
            }
            return (int)mh$.invokeExact(doc, out_ids, out_count);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int(pointer, pointer): the document and a single out pointer for the cover href.
     */
    private static class epub_native_package_get_cover {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_package_get_cover");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_package_get_cover$descriptor() {
        return epub_native_package_get_cover.DESC;
    }
    
    
    public static MethodHandle epub_native_package_get_cover$handle() {
        return epub_native_package_get_cover.HANDLE;
    }
    
    
    public static MemorySegment epub_native_package_get_cover$address() {
        return epub_native_package_get_cover.ADDR;
    }
    
    
    /**
     * The wrapper never reads out_cover_href. Only the returned int, passed through as is, tells
     * the caller whether the slot was filled.
     */
    public static int epub_native_package_get_cover(java.lang.foreign.MemorySegment doc, java.lang.foreign.MemorySegment out_cover_href) {
        var mh$ = epub_native_package_get_cover.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_package_get_cover", doc, out_cover_href);
            }
            return (int)mh$.invokeExact(doc, out_cover_href);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int(pointer, pointer, pointer): the document, a pointer to the metadata name, and an out
     * pointer for the value.
     */
    private static class epub_native_package_get_metadata {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_package_get_metadata");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_package_get_metadata$descriptor() {
        return epub_native_package_get_metadata.DESC;
    }
    
    
    public static MethodHandle epub_native_package_get_metadata$handle() {
        return epub_native_package_get_metadata.HANDLE;
    }
    
    
    public static MemorySegment epub_native_package_get_metadata$address() {
        return epub_native_package_get_metadata.ADDR;
    }
    
    
    /**
     * metadata_name is any native string the caller supplies. This wrapper imposes no set of
     * allowed names and performs no lookup of its own.
     */
    public static int epub_native_package_get_metadata(java.lang.foreign.MemorySegment doc, java.lang.foreign.MemorySegment metadata_name, java.lang.foreign.MemorySegment out_value) {
        var mh$ = epub_native_package_get_metadata.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_package_get_metadata", doc, metadata_name, out_value);
            }
            return (int)mh$.invokeExact(doc, metadata_name, out_value);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * Same int(pointer, long long, pointer) shape as epub_native_package_parse: content, byte
     * length, and an out pointer for the parsed document.
     */
    private static class epub_native_ncx_parse {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_ncx_parse");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_ncx_parse$descriptor() {
        return epub_native_ncx_parse.DESC;
    }
    
    
    public static MethodHandle epub_native_ncx_parse$handle() {
        return epub_native_ncx_parse.HANDLE;
    }
    
    
    public static MemorySegment epub_native_ncx_parse$address() {
        return epub_native_ncx_parse.ADDR;
    }
    
    
    /**
     * FunctionDescriptor compares by content, so this DESC equals the package_parse DESC. The two
     * handles still target different symbol addresses.
     */
    public static int epub_native_ncx_parse(java.lang.foreign.MemorySegment xml_content, long xml_length, java.lang.foreign.MemorySegment out_doc) {
        var mh$ = epub_native_ncx_parse.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_ncx_parse", xml_content, xml_length, out_doc);
            }
            return (int)mh$.invokeExact(xml_content, xml_length, out_doc);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * void(pointer): single-pointer release with no status result.
     */
    private static class epub_native_ncx_free {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_ncx_free");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_ncx_free$descriptor() {
        return epub_native_ncx_free.DESC;
    }
    
    
    public static MethodHandle epub_native_ncx_free$handle() {
        return epub_native_ncx_free.HANDLE;
    }
    
    
    public static MemorySegment epub_native_ncx_free$address() {
        return epub_native_ncx_free.ADDR;
    }
    
    
    public static void epub_native_ncx_free(java.lang.foreign.MemorySegment doc) {
        var mh$ = epub_native_ncx_free.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_ncx_free", doc);
            }
            mh$.invokeExact(doc);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * Same doc, array-out, count-out shape as the package list getters, returning an int.
     */
    private static class epub_native_ncx_get_toc_references {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_ncx_get_toc_references");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_ncx_get_toc_references$descriptor() {
        return epub_native_ncx_get_toc_references.DESC;
    }
    
    
    public static MethodHandle epub_native_ncx_get_toc_references$handle() {
        return epub_native_ncx_get_toc_references.HANDLE;
    }
    
    
    public static MemorySegment epub_native_ncx_get_toc_references$address() {
        return epub_native_ncx_get_toc_references.ADDR;
    }
    
    
    public static int epub_native_ncx_get_toc_references(java.lang.foreign.MemorySegment doc, java.lang.foreign.MemorySegment out_refs, java.lang.foreign.MemorySegment out_count) {
        var mh$ = epub_native_ncx_get_toc_references.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_ncx_get_toc_references", doc, out_refs, out_count);
            }
            return (int)mh$.invokeExact(doc, out_refs, out_count);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * void(pointer, long long): the pointer-plus-count release shape also used for spine items and
     * archive string arrays.
     */
    private static class epub_native_ncx_free_toc_references {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_ncx_free_toc_references");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_ncx_free_toc_references$descriptor() {
        return epub_native_ncx_free_toc_references.DESC;
    }
    
    
    public static MethodHandle epub_native_ncx_free_toc_references$handle() {
        return epub_native_ncx_free_toc_references.HANDLE;
    }
    
    
    public static MemorySegment epub_native_ncx_free_toc_references$address() {
        return epub_native_ncx_free_toc_references.ADDR;
    }
    
    
    /**
     * count is a Java long carried as a C long long. A negative long reaches the native side as
     * that same negative value.
     */
    public static void epub_native_ncx_free_toc_references(java.lang.foreign.MemorySegment refs, long count) {
        var mh$ = epub_native_ncx_free_toc_references.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_ncx_free_toc_references", refs, count);
            }
            mh$.invokeExact(refs, count);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int with eight parameters: identifiers with their count, a title, authors with their count,
     * toc_refs with their count, and an out pointer for the produced XML.
     */
    private static class epub_native_ncx_write {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_ncx_write");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_ncx_write$descriptor() {
        return epub_native_ncx_write.DESC;
    }
    
    
    public static MethodHandle epub_native_ncx_write$handle() {
        return epub_native_ncx_write.HANDLE;
    }
    
    
    public static MemorySegment epub_native_ncx_write$address() {
        return epub_native_ncx_write.ADDR;
    }
    
    
    /**
     * Each array argument is followed by its count as a long. An empty list is therefore expressed
     * as a count of 0, paired with whatever pointer the caller passes.
     */
    public static int epub_native_ncx_write(java.lang.foreign.MemorySegment identifiers, long identifier_count, java.lang.foreign.MemorySegment title, java.lang.foreign.MemorySegment authors, long author_count, java.lang.foreign.MemorySegment toc_refs, long toc_count, java.lang.foreign.MemorySegment out_xml) {
        var mh$ = epub_native_ncx_write.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_ncx_write", identifiers, identifier_count, title, authors, author_count, toc_refs, toc_count, out_xml);
            }
            // Argument order must follow DESC exactly. Swapping two of the long counts, or two of
            // the pointers, still type-checks, so such a slip raises no WrongMethodTypeException
            // and reaches the native call silently.
            return (int)mh$.invokeExact(identifiers, identifier_count, title, authors, author_count, toc_refs, toc_count, out_xml);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int(pointer, pointer, long long, pointer): a title, toc_refs with its count, and an out
     * pointer for the XHTML result.
     */
    private static class epub_native_nav_create {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_nav_create");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_nav_create$descriptor() {
        return epub_native_nav_create.DESC;
    }
    
    
    public static MethodHandle epub_native_nav_create$handle() {
        return epub_native_nav_create.HANDLE;
    }
    
    
    public static MemorySegment epub_native_nav_create$address() {
        return epub_native_nav_create.ADDR;
    }
    
    
    /**
     * Takes the same title and toc_refs-with-count arguments as epub_native_ncx_write, but no
     * identifiers or authors.
     */
    public static int epub_native_nav_create(java.lang.foreign.MemorySegment title, java.lang.foreign.MemorySegment toc_refs, long toc_count, java.lang.foreign.MemorySegment out_xhtml) {
        var mh$ = epub_native_nav_create.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_nav_create", title, toc_refs, toc_count, out_xhtml);
            }
            return (int)mh$.invokeExact(title, toc_refs, toc_count, out_xhtml);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int(pointer). The cleaner exists, from Java's side, only as whatever gets written through
     * the single out pointer.
     */
    private static class epub_native_html_cleaner_create {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_html_cleaner_create");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_html_cleaner_create$descriptor() {
        return epub_native_html_cleaner_create.DESC;
    }
    
    
    public static MethodHandle epub_native_html_cleaner_create$handle() {
        return epub_native_html_cleaner_create.HANDLE;
    }
    
    
    public static MemorySegment epub_native_html_cleaner_create$address() {
        return epub_native_html_cleaner_create.ADDR;
    }
    
    
    /**
     * Only a status comes back as the result. The cleaner handle can reach Java solely through the
     * out_cleaner slot.
     */
    public static int epub_native_html_cleaner_create(java.lang.foreign.MemorySegment out_cleaner) {
        var mh$ = epub_native_html_cleaner_create.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_html_cleaner_create", out_cleaner);
            }
            return (int)mh$.invokeExact(out_cleaner);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    private static class epub_native_html_cleaner_free {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_html_cleaner_free");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_html_cleaner_free$descriptor() {
        return epub_native_html_cleaner_free.DESC;
    }
    
    
    public static MethodHandle epub_native_html_cleaner_free$handle() {
        return epub_native_html_cleaner_free.HANDLE;
    }
    
    
    public static MemorySegment epub_native_html_cleaner_free$address() {
        return epub_native_html_cleaner_free.ADDR;
    }
    
    
    public static void epub_native_html_cleaner_free(java.lang.foreign.MemorySegment cleaner) {
        var mh$ = epub_native_html_cleaner_free.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_html_cleaner_free", cleaner);
            }
            mh$.invokeExact(cleaner);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int with six parameters: the cleaner, the HTML content with its length, an output encoding
     * name, and out pointers for the XHTML and its length.
     */
    private static class epub_native_html_clean {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_html_clean");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_html_clean$descriptor() {
        return epub_native_html_clean.DESC;
    }
    
    
    public static MethodHandle epub_native_html_clean$handle() {
        return epub_native_html_clean.HANDLE;
    }
    
    
    public static MemorySegment epub_native_html_clean$address() {
        return epub_native_html_clean.ADDR;
    }
    
    
    /**
     * The output length comes back through out_length, so a caller can size a view of the result
     * from that value without scanning the bytes.
     */
    public static int epub_native_html_clean(java.lang.foreign.MemorySegment cleaner, java.lang.foreign.MemorySegment html_content, long html_length, java.lang.foreign.MemorySegment output_encoding, java.lang.foreign.MemorySegment out_xhtml, java.lang.foreign.MemorySegment out_length) {
        var mh$ = epub_native_html_clean.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_html_clean", cleaner, html_content, html_length, output_encoding, out_xhtml, out_length);
            }
            return (int)mh$.invokeExact(cleaner, html_content, html_length, output_encoding, out_xhtml, out_length);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * pointer(): no arguments, returns an address.
     */
    private static class epub_native_get_version {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_get_version");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_get_version$descriptor() {
        return epub_native_get_version.DESC;
    }
    
    
    public static MethodHandle epub_native_get_version$handle() {
        return epub_native_get_version.HANDLE;
    }
    
    
    public static MemorySegment epub_native_get_version$address() {
        return epub_native_get_version.ADDR;
    }
    
    
    /**
     * No arguments are traced or passed, and the returned address is handed back without being
     * read.
     */
    public static java.lang.foreign.MemorySegment epub_native_get_version() {
        var mh$ = epub_native_get_version.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_get_version");
            }
            return (java.lang.foreign.MemorySegment)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * pointer(): same shape as epub_native_get_version.
     */
    private static class epub_native_get_last_error {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_get_last_error");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_get_last_error$descriptor() {
        return epub_native_get_last_error.DESC;
    }
    
    
    public static MethodHandle epub_native_get_last_error$handle() {
        return epub_native_get_last_error.HANDLE;
    }
    
    
    public static MemorySegment epub_native_get_last_error$address() {
        return epub_native_get_last_error.ADDR;
    }
    
    
    /**
     * No argument is passed, so what this reports depends entirely on state held on the native
     * side, not on anything supplied from Java.
     */
    public static java.lang.foreign.MemorySegment epub_native_get_last_error() {
        var mh$ = epub_native_get_last_error.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_get_last_error");
            }
            return (java.lang.foreign.MemorySegment)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int(pointer): a single out pointer for the detector.
     */
    private static class epub_native_encoding_detector_create {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_encoding_detector_create");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_encoding_detector_create$descriptor() {
        return epub_native_encoding_detector_create.DESC;
    }
    
    
    public static MethodHandle epub_native_encoding_detector_create$handle() {
        return epub_native_encoding_detector_create.HANDLE;
    }
    
    
    public static MemorySegment epub_native_encoding_detector_create$address() {
        return epub_native_encoding_detector_create.ADDR;
    }
    
    
    public static int epub_native_encoding_detector_create(java.lang.foreign.MemorySegment out_detector) {
        var mh$ = epub_native_encoding_detector_create.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_encoding_detector_create", out_detector);
            }
            return (int)mh$.invokeExact(out_detector);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * void(pointer): single-pointer release with no status result.
     */
    private static class epub_native_encoding_detector_free {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_encoding_detector_free");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_encoding_detector_free$descriptor() {
        return epub_native_encoding_detector_free.DESC;
    }
    
    
    public static MethodHandle epub_native_encoding_detector_free$handle() {
        return epub_native_encoding_detector_free.HANDLE;
    }
    
    
    public static MemorySegment epub_native_encoding_detector_free$address() {
        return epub_native_encoding_detector_free.ADDR;
    }
    
    
    public static void epub_native_encoding_detector_free(java.lang.foreign.MemorySegment detector) {
        var mh$ = epub_native_encoding_detector_free.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_encoding_detector_free", detector);
            }
            mh$.invokeExact(detector);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int with five parameters: the detector, the data with its length, and out pointers for the
     * detected encoding and for the confidence.
     */
    private static class epub_native_detect_encoding {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_detect_encoding");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_detect_encoding$descriptor() {
        return epub_native_detect_encoding.DESC;
    }
    
    
    public static MethodHandle epub_native_detect_encoding$handle() {
        return epub_native_detect_encoding.HANDLE;
    }
    
    
    public static MemorySegment epub_native_detect_encoding$address() {
        return epub_native_detect_encoding.ADDR;
    }
    
    
    /**
     * Both out parameters are untyped pointers in DESC. Nothing here states what type is stored at
     * out_confidence, so the caller must read it with the layout the native side writes.
     */
    public static int epub_native_detect_encoding(java.lang.foreign.MemorySegment detector, java.lang.foreign.MemorySegment data, long data_length, java.lang.foreign.MemorySegment out_encoding, java.lang.foreign.MemorySegment out_confidence) {
        var mh$ = epub_native_detect_encoding.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_detect_encoding", detector, data, data_length, out_encoding, out_confidence);
            }
            return (int)mh$.invokeExact(detector, data, data_length, out_encoding, out_confidence);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int with five parameters: the source encoding name, the source bytes with their length, and
     * out pointers for the UTF-8 bytes and their length.
     */
    private static class epub_native_convert_to_utf8 {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_convert_to_utf8");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_convert_to_utf8$descriptor() {
        return epub_native_convert_to_utf8.DESC;
    }
    
    
    public static MethodHandle epub_native_convert_to_utf8$handle() {
        return epub_native_convert_to_utf8.HANDLE;
    }
    
    
    public static MemorySegment epub_native_convert_to_utf8$address() {
        return epub_native_convert_to_utf8.ADDR;
    }
    
    
    /**
     * Argument order differs from epub_native_detect_encoding: the encoding name comes first and
     * there is no detector parameter.
     */
    public static int epub_native_convert_to_utf8(java.lang.foreign.MemorySegment source_encoding, java.lang.foreign.MemorySegment source_data, long source_length, java.lang.foreign.MemorySegment out_utf8, java.lang.foreign.MemorySegment out_utf8_length) {
        var mh$ = epub_native_convert_to_utf8.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_convert_to_utf8", source_encoding, source_data, source_length, out_utf8, out_utf8_length);
            }
            return (int)mh$.invokeExact(source_encoding, source_data, source_length, out_utf8, out_utf8_length);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int(pointer, pointer): a file path and an out pointer for the archive.
     */
    private static class epub_native_archive_open {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_archive_open");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_archive_open$descriptor() {
        return epub_native_archive_open.DESC;
    }
    
    
    public static MethodHandle epub_native_archive_open$handle() {
        return epub_native_archive_open.HANDLE;
    }
    
    
    public static MemorySegment epub_native_archive_open$address() {
        return epub_native_archive_open.ADDR;
    }
    
    
    /**
     * filepath is a native string pointer, not a Java String. The segment has to stay valid at
     * least until this call returns.
     */
    public static int epub_native_archive_open(java.lang.foreign.MemorySegment filepath, java.lang.foreign.MemorySegment out_archive) {
        var mh$ = epub_native_archive_open.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_archive_open", filepath, out_archive);
            }
            return (int)mh$.invokeExact(filepath, out_archive);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * Same int(pointer, long long, pointer) shape as the parse functions: bytes, length, and an
     * out pointer for the archive.
     */
    private static class epub_native_archive_open_memory {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_archive_open_memory");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_archive_open_memory$descriptor() {
        return epub_native_archive_open_memory.DESC;
    }
    
    
    public static MethodHandle epub_native_archive_open_memory$handle() {
        return epub_native_archive_open_memory.HANDLE;
    }
    
    
    public static MemorySegment epub_native_archive_open_memory$address() {
        return epub_native_archive_open_memory.ADDR;
    }
    
    
    /**
     * The handle is built without Linker.Option.critical, so only native segments can be passed. A
     * heap segment such as MemorySegment.ofArray(bytes) makes the linker throw
     * IllegalArgumentException; copy the bytes into an arena first.
     */
    public static int epub_native_archive_open_memory(java.lang.foreign.MemorySegment data, long data_length, java.lang.foreign.MemorySegment out_archive) {
        var mh$ = epub_native_archive_open_memory.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_archive_open_memory", data, data_length, out_archive);
            }
            return (int)mh$.invokeExact(data, data_length, out_archive);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    private static class epub_native_archive_free {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_archive_free");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_archive_free$descriptor() {
        return epub_native_archive_free.DESC;
    }
    
    
    public static MethodHandle epub_native_archive_free$handle() {
        return epub_native_archive_free.HANDLE;
    }
    
    
    public static MemorySegment epub_native_archive_free$address() {
        return epub_native_archive_free.ADDR;
    }
    
    
    public static void epub_native_archive_free(java.lang.foreign.MemorySegment archive) {
        var mh$ = epub_native_archive_free.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_archive_free", archive);
            }
            mh$.invokeExact(archive);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int(pointer, pointer, pointer): the archive and out pointers for the entry array and its
     * count.
     */
    private static class epub_native_archive_list_entries {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_archive_list_entries");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_archive_list_entries$descriptor() {
        return epub_native_archive_list_entries.DESC;
    }
    
    
    public static MethodHandle epub_native_archive_list_entries$handle() {
        return epub_native_archive_list_entries.HANDLE;
    }
    
    
    public static MemorySegment epub_native_archive_list_entries$address() {
        return epub_native_archive_list_entries.ADDR;
    }
    
    
    public static int epub_native_archive_list_entries(java.lang.foreign.MemorySegment archive, java.lang.foreign.MemorySegment out_entries, java.lang.foreign.MemorySegment out_count) {
        var mh$ = epub_native_archive_list_entries.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_archive_list_entries", archive, out_entries, out_count);
            }
            return (int)mh$.invokeExact(archive, out_entries, out_count);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * void(pointer, long long): releases an array of strings together with its count.
     */
    private static class epub_native_archive_free_string_array {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_LONG_LONG
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_archive_free_string_array");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_archive_free_string_array$descriptor() {
        return epub_native_archive_free_string_array.DESC;
    }
    
    
    public static MethodHandle epub_native_archive_free_string_array$handle() {
        return epub_native_archive_free_string_array.HANDLE;
    }
    
    
    public static MemorySegment epub_native_archive_free_string_array$address() {
        return epub_native_archive_free_string_array.ADDR;
    }
    
    
    public static void epub_native_archive_free_string_array(java.lang.foreign.MemorySegment entries, long count) {
        var mh$ = epub_native_archive_free_string_array.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_archive_free_string_array", entries, count);
            }
            mh$.invokeExact(entries, count);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int with four pointers: the archive, the entry path, and out pointers for the data and its
     * length. No length is passed for entry_path.
     */
    private static class epub_native_archive_read_entry {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_archive_read_entry");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_archive_read_entry$descriptor() {
        return epub_native_archive_read_entry.DESC;
    }
    
    
    public static MethodHandle epub_native_archive_read_entry$handle() {
        return epub_native_archive_read_entry.HANDLE;
    }
    
    
    public static MemorySegment epub_native_archive_read_entry$address() {
        return epub_native_archive_read_entry.ADDR;
    }
    
    
    /**
     * All of the entry's data comes back through out_data. The _to_callback variant below delivers
     * data through a function pointer instead.
     */
    public static int epub_native_archive_read_entry(java.lang.foreign.MemorySegment archive, java.lang.foreign.MemorySegment entry_path, java.lang.foreign.MemorySegment out_data, java.lang.foreign.MemorySegment out_data_length) {
        var mh$ = epub_native_archive_read_entry.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_archive_read_entry", archive, entry_path, out_data, out_data_length);
            }
            return (int)mh$.invokeExact(archive, entry_path, out_data, out_data_length);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int(pointer, pointer): the archive and the entry path.
     */
    private static class epub_native_archive_entry_exists {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders.C_INT,
            EpubNativeHeaders.C_POINTER,
            EpubNativeHeaders.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_archive_entry_exists");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Java shape of the native read callback. invoke's types must stay (MemorySegment, long,
     * MemorySegment)int to fit ARCHIVE_READ_CALLBACK_DESC. The linker terminates the JVM if an
     * exception escapes an upcall, so implementations have to catch their own failures inside
     * invoke.
     */
    @FunctionalInterface
    public interface ArchiveReadCallback {
        int invoke(java.lang.foreign.MemorySegment data, long length, java.lang.foreign.MemorySegment user_data);
    }
    
    public static FunctionDescriptor epub_native_archive_entry_exists$descriptor() {
        return epub_native_archive_entry_exists.DESC;
    }
    
    
    public static MethodHandle epub_native_archive_entry_exists$handle() {
        return epub_native_archive_entry_exists.HANDLE;
    }
    
    
    public static MemorySegment epub_native_archive_entry_exists$address() {
        return epub_native_archive_entry_exists.ADDR;
    }
    
    
    /**
     * The native int is returned as is and is not turned into a boolean here.
     */
    public static int epub_native_archive_entry_exists(java.lang.foreign.MemorySegment archive, java.lang.foreign.MemorySegment entry_path) {
        var mh$ = epub_native_archive_entry_exists.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_archive_entry_exists", archive, entry_path);
            }
            return (int)mh$.invokeExact(archive, entry_path);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    /**
     * Builds a native function pointer that calls fi.invoke. upcallHandle yields a handle for
     * invoke, bindTo(fi) fills its first parameter with fi, and upcallStub wraps the result using
     * the shared descriptor. The returned pointer is valid only while arena is open; closing the
     * arena while native code still holds the pointer leaves it pointing at freed code.
     */
    public static java.lang.foreign.MemorySegment archiveReadCallbackUpcallStub(ArchiveReadCallback fi, java.lang.foreign.Arena arena) {
        // A fresh handle is obtained on every call. Only the descriptor is cached in a static
        // field.
        var mh$ = upcallHandle(ArchiveReadCallback.class, "invoke", ARCHIVE_READ_CALLBACK_DESC);
        return Linker.nativeLinker().upcallStub(mh$.bindTo(fi), ARCHIVE_READ_CALLBACK_DESC, arena);
    }
    
    
    /**
     * Written with EpubNativeHeaders$shared.C_INT and similar names, which are the same inherited
     * static fields the other holders reach as EpubNativeHeaders.C_INT, so the layouts are
     * identical. Four pointers: the archive, the entry path, the callback function pointer and
     * user data.
     */
    private static class epub_native_archive_read_entry_to_callback {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_archive_read_entry_to_callback");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static FunctionDescriptor epub_native_archive_read_entry_to_callback$descriptor() {
        return epub_native_archive_read_entry_to_callback.DESC;
    }
    
    
    public static MethodHandle epub_native_archive_read_entry_to_callback$handle() {
        return epub_native_archive_read_entry_to_callback.HANDLE;
    }
    
    
    public static MemorySegment epub_native_archive_read_entry_to_callback$address() {
        return epub_native_archive_read_entry_to_callback.ADDR;
    }
    
    
    /**
     * callback is typically the segment from archiveReadCallbackUpcallStub. Its arena has to stay
     * open at least until this call returns. userData is forwarded untouched as an opaque pointer.
     */
    public static int epub_native_archive_read_entry_to_callback(java.lang.foreign.MemorySegment archive, java.lang.foreign.MemorySegment entryPath, java.lang.foreign.MemorySegment callback, java.lang.foreign.MemorySegment userData) {
        var mh$ = epub_native_archive_read_entry_to_callback.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_archive_read_entry_to_callback", archive, entryPath, callback, userData);
            }
            return (int)mh$.invokeExact(archive, entryPath, callback, userData);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int() with no arguments. Unlike the holders above, this one and the image holders that
     * follow are reached only through their invokers.
     */
    private static class epub_native_image_has_jpeg {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders$shared.C_INT
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_image_has_jpeg");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static int epub_native_image_has_jpeg() {
        var mh$ = epub_native_image_has_jpeg.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_image_has_jpeg");
            }
            return (int)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * Same int() shape as epub_native_image_has_jpeg, with its own symbol.
     */
    private static class epub_native_image_has_png {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders$shared.C_INT
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_image_has_png");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static int epub_native_image_has_png() {
        var mh$ = epub_native_image_has_png.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_image_has_png");
            }
            return (int)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * Same int() shape as the other has_ queries, with its own symbol.
     */
    private static class epub_native_image_has_webp {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders$shared.C_INT
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_image_has_webp");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static int epub_native_image_has_webp() {
        var mh$ = epub_native_image_has_webp.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_image_has_webp");
            }
            return (int)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int with six parameters: the data with its length, then three out pointers for width, height
     * and format.
     */
    private static class epub_native_image_get_dimensions {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_LONG_LONG,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_image_get_dimensions");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    /**
     * All three out pointers are passed untouched. The meaning of the value written to out_format
     * is defined on the native side.
     */
    public static int epub_native_image_get_dimensions(java.lang.foreign.MemorySegment data, long data_length, java.lang.foreign.MemorySegment out_width, java.lang.foreign.MemorySegment out_height, java.lang.foreign.MemorySegment out_format) {
        var mh$ = epub_native_image_get_dimensions.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_image_get_dimensions", data, data_length, out_width, out_height, out_format);
            }
            return (int)mh$.invokeExact(data, data_length, out_width, out_height, out_format);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int with four parameters: input data with its length in, then out pointers for the optimized
     * bytes and their length.
     */
    private static class epub_native_jpeg_optimize {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_LONG_LONG,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_jpeg_optimize");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    public static int epub_native_jpeg_optimize(java.lang.foreign.MemorySegment data, long data_length, java.lang.foreign.MemorySegment out_data, java.lang.foreign.MemorySegment out_length) {
        var mh$ = epub_native_jpeg_optimize.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_jpeg_optimize", data, data_length, out_data, out_length);
            }
            return (int)mh$.invokeExact(data, data_length, out_data, out_length);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * Two C_INT parameters, quality and then progressive, sit between the input length and the two
     * out pointers.
     */
    private static class epub_native_jpeg_compress {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_LONG_LONG,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_jpeg_compress");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    /**
     * quality and progressive are Java ints carried as 32-bit C ints. There is no range check
     * here, so any int value reaches the native side.
     */
    public static int epub_native_jpeg_compress(java.lang.foreign.MemorySegment data, long data_length, int quality, int progressive, java.lang.foreign.MemorySegment out_data, java.lang.foreign.MemorySegment out_length) {
        var mh$ = epub_native_jpeg_compress.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_jpeg_compress", data, data_length, quality, progressive, out_data, out_length);
            }
            return (int)mh$.invokeExact(data, data_length, quality, progressive, out_data, out_length);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * A single C_INT, strip_ancillary, sits between the input length and the two out pointers.
     */
    private static class epub_native_png_optimize {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_LONG_LONG,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_png_optimize");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    /**
     * strip_ancillary is forwarded as a plain int, so any nonzero or zero value passes through
     * unchanged.
     */
    public static int epub_native_png_optimize(java.lang.foreign.MemorySegment data, long data_length, int strip_ancillary, java.lang.foreign.MemorySegment out_data, java.lang.foreign.MemorySegment out_length) {
        var mh$ = epub_native_png_optimize.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_png_optimize", data, data_length, strip_ancillary, out_data, out_length);
            }
            return (int)mh$.invokeExact(data, data_length, strip_ancillary, out_data, out_length);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int with seven parameters: a pixel pointer with no byte count, then width, height, stride
     * and quality as four C ints, then out pointers for the encoded bytes and their length.
     */
    private static class epub_native_webp_encode {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_webp_encode");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    /**
     * No byte count is passed for rgba_pixels, so its extent is implied only by width, height and
     * stride. The caller has to supply a segment that covers that extent.
     */
    public static int epub_native_webp_encode(java.lang.foreign.MemorySegment rgba_pixels, int width, int height, int stride, int quality, java.lang.foreign.MemorySegment out_data, java.lang.foreign.MemorySegment out_length) {
        var mh$ = epub_native_webp_encode.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_webp_encode", rgba_pixels, width, height, stride, quality, out_data, out_length);
            }
            return (int)mh$.invokeExact(rgba_pixels, width, height, stride, quality, out_data, out_length);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * int with eight parameters: the data with its length, then target width, target height,
     * output format and quality as four C ints, then the two out pointers.
     */
    private static class epub_native_image_resize {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_LONG_LONG,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_INT,
            EpubNativeHeaders$shared.C_POINTER,
            EpubNativeHeaders$shared.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_image_resize");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    /**
     * The four ints are adjacent in DESC and all have type int. Resizing to 800 by 600, for
     * example, relies solely on 800 being passed third and 600 fourth; swapping them still
     * type-checks.
     */
    public static int epub_native_image_resize(java.lang.foreign.MemorySegment data, long data_length, int target_width, int target_height, int output_format, int quality, java.lang.foreign.MemorySegment out_data, java.lang.foreign.MemorySegment out_length) {
        var mh$ = epub_native_image_resize.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_image_resize", data, data_length, target_width, target_height, output_format, quality, out_data, out_length);
            }
            return (int)mh$.invokeExact(data, data_length, target_width, target_height, output_format, quality, out_data, out_length);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
    
    /**
     * void(pointer): a single-pointer release with no count, unlike the array releases above that
     * also take one.
     */
    private static class epub_native_image_data_free {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
            EpubNativeHeaders$shared.C_POINTER
        );
        public static final MemorySegment ADDR = EpubNativeHeaders.SYMBOL_LOOKUP.findOrThrow("epub_native_image_data_free");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    
    
    /**
     * data is forwarded unchanged. Nothing here records whether it was already released.
     */
    public static void epub_native_image_data_free(java.lang.foreign.MemorySegment data) {
        var mh$ = epub_native_image_data_free.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("epub_native_image_data_free", data);
            }
            mh$.invokeExact(data);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }
    
}
