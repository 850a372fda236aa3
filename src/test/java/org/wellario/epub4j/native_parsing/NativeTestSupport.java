/*
 * Helpers that read what the bindings hand back through out-parameters, copy it into Java values
 * and then pass the native memory to the matching free function. A further check asserts that a
 * failed call left an error message.
 */
package org.wellario.epub4j.native_parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.ObjLongConsumer;

/** Reads what the library hands out, and frees it, the way a caller of the bindings does. */
final class NativeTestSupport {

    private NativeTestSupport() {
    }

    static String string(MemorySegment address) {
        // Widened to the largest size so getString can scan a zero-length pointer segment up to
        // its terminating zero byte.
        return address.reinterpret(Long.MAX_VALUE).getString(0);
    }

    /** Asserts that a call failed with code and left a message, and returns that message. */
    static String assertFails(int code, int result) {
        assertEquals(code, result);
        MemorySegment message = EpubNativeHeaders.epub_native_get_last_error();
        assertFalse(message.equals(MemorySegment.NULL));
        String text = string(message);
        assertFalse(text.isEmpty());
        return text;
    }

    /**
     * One pointer-sized slot for a library call to write an address into.
     */
    static MemorySegment out(Arena arena) {
        return arena.allocate(EpubNativeHeaders.C_POINTER);
    }

    static MemorySegment pointer(MemorySegment out) {
        return out.get(EpubNativeHeaders.C_POINTER, 0);
    }

    static String takeString(MemorySegment out) {
        String text = string(pointer(out));
        EpubNativeHeaders.epub_native_string_free(pointer(out));
        return text;
    }

    /**
     * Reads n = count pointers, copies each zero-terminated string, then frees the array with the
     * same n; n of 0 gives an empty list.
     */
    static List<String> takeStrings(MemorySegment out, MemorySegment count, ObjLongConsumer<MemorySegment> free) {
        long n = count.get(ValueLayout.JAVA_LONG, 0);
        MemorySegment array = pointer(out).reinterpret(n * EpubNativeHeaders.C_POINTER.byteSize());
        List<String> strings = new ArrayList<>();
        for (long i = 0; i < n; i++) {
            strings.add(string(array.getAtIndex(EpubNativeHeaders.C_POINTER, i)));
        }
        free.accept(pointer(out), n);
        return strings;
    }

    /** Copies out_data's bytes and frees them with the given function. */
    static byte[] takeBytes(MemorySegment out, MemorySegment length, Consumer<MemorySegment> free) {
        // The bytes are copied before free runs, since the native buffer cannot be read
        // afterwards.
        byte[] bytes = pointer(out).reinterpret(length.get(ValueLayout.JAVA_LONG, 0)).toArray(ValueLayout.JAVA_BYTE);
        free.accept(pointer(out));
        return bytes;
    }
}
