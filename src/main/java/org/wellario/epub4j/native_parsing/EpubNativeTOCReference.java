package org.wellario.epub4j.native_parsing;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.GroupLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.ValueLayout;
import java.util.function.Consumer;

public class EpubNativeTOCReference {

    EpubNativeTOCReference() {
        // Should not be called directly
    }

    /**
     * Field order and types must match the native struct exactly, since offsets come from this
     * order. With 8-byte pointers and 4-byte ints: title 0, href 8, play_order 16, has_children
     * 20, size 24. structLayout adds no padding, so a misaligned reordering would fail when the
     * class initializes.
     */
    private static final GroupLayout $LAYOUT = MemoryLayout.structLayout(
        EpubNativeHeaders.C_POINTER.withName("title"),
        EpubNativeHeaders.C_POINTER.withName("href"),
        EpubNativeHeaders.C_INT.withName("play_order"),
        EpubNativeHeaders.C_INT.withName("has_children")
    ).withName("$anon$182:9");

    /**
     * The layout of this struct
     */
    public static GroupLayout layout() {
        return $LAYOUT;
    }

    /**
     * Static fields initialize in text order, so $LAYOUT must stay declared above every field that
     * selects from it. The cast fails at class load if the field's layout type changes.
     */
    private static final AddressLayout title$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("title"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * char *title
     * }
     */
    public static AddressLayout title$layout() {
        return title$LAYOUT;
    }

    private static final long title$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("title"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * char *title
     * }
     */
    public static long title$offset() {
        return title$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * char *title
     * }
     */
    public static MemorySegment title(MemorySegment struct) {
        // The returned segment's length follows the address layout's target layout. With none, it
        // is zero-length and must be reinterpreted before the string can be read.
        return struct.get(title$LAYOUT, title$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * char *title
     * }
     */
    public static void title(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(title$LAYOUT, title$OFFSET, fieldValue);
    }

    private static final AddressLayout href$LAYOUT = (AddressLayout)$LAYOUT.select(MemoryLayout.PathElement.groupElement("href"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * char *href
     * }
     */
    public static AddressLayout href$layout() {
        return href$LAYOUT;
    }

    private static final long href$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("href"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * char *href
     * }
     */
    public static long href$offset() {
        return href$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * char *href
     * }
     */
    public static MemorySegment href(MemorySegment struct) {
        return struct.get(href$LAYOUT, href$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * char *href
     * }
     */
    public static void href(MemorySegment struct, MemorySegment fieldValue) {
        struct.set(href$LAYOUT, href$OFFSET, fieldValue);
    }

    private static final ValueLayout.OfInt play_order$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("play_order"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * int play_order
     * }
     */
    public static ValueLayout.OfInt play_order$layout() {
        return play_order$LAYOUT;
    }

    private static final long play_order$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("play_order"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * int play_order
     * }
     */
    public static long play_order$offset() {
        return play_order$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * int play_order
     * }
     */
    public static int play_order(MemorySegment struct) {
        return struct.get(play_order$LAYOUT, play_order$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * int play_order
     * }
     */
    public static void play_order(MemorySegment struct, int fieldValue) {
        struct.set(play_order$LAYOUT, play_order$OFFSET, fieldValue);
    }

    private static final ValueLayout.OfInt has_children$LAYOUT = (ValueLayout.OfInt)$LAYOUT.select(MemoryLayout.PathElement.groupElement("has_children"));

    /**
     * Layout for field:
     * {@snippet lang=c :
     * int has_children
     * }
     */
    public static ValueLayout.OfInt has_children$layout() {
        return has_children$LAYOUT;
    }

    private static final long has_children$OFFSET = $LAYOUT.byteOffset(MemoryLayout.PathElement.groupElement("has_children"));

    /**
     * Offset for field:
     * {@snippet lang=c :
     * int has_children
     * }
     */
    public static long has_children$offset() {
        return has_children$OFFSET;
    }

    /**
     * Getter for field:
     * {@snippet lang=c :
     * int has_children
     * }
     */
    public static int has_children(MemorySegment struct) {
        return struct.get(has_children$LAYOUT, has_children$OFFSET);
    }

    /**
     * Setter for field:
     * {@snippet lang=c :
     * int has_children
     * }
     */
    public static void has_children(MemorySegment struct, int fieldValue) {
        struct.set(has_children$LAYOUT, has_children$OFFSET, fieldValue);
    }

    /**
     * Obtains a slice of {@code array} which selects the array element at {@code index}.
     * The returned segment has address {@code array.address() + index * layout().byteSize()}
     */
    public static MemorySegment asSlice(MemorySegment array, long index) {
        // The slice holds just that element. With a 24-byte struct, index 2 is bytes 48 to 71. A
        // negative or too-large index throws.
        return array.asSlice(layout().byteSize() * index, layout().byteSize());
    }

    /**
     * The size (in bytes) of this struct
     */
    public static long sizeof() { return layout().byteSize(); }

    /**
     * Allocate a segment of size {@code layout().byteSize()} using {@code allocator}
     */
    public static MemorySegment allocate(SegmentAllocator allocator) {
        return allocator.allocate(layout());
    }

    /**
     * Allocate an array of size {@code elementCount} using {@code allocator}.
     * The returned segment has size {@code elementCount * layout().byteSize()}.
     */
    public static MemorySegment allocateArray(long elementCount, SegmentAllocator allocator) {
        // An elementCount of zero yields an empty segment. A count whose total size overflows long
        // makes sequenceLayout throw.
        return allocator.allocate(MemoryLayout.sequenceLayout(elementCount, layout()));
    }

    /**
     * Reinterprets {@code addr} using target {@code arena} and {@code cleanup} (if any).
     * The returned segment has size {@code layout().byteSize()}
     */
    public static MemorySegment reinterpret(MemorySegment addr, Arena arena, Consumer<MemorySegment> cleanup) {
        // This views exactly one struct at addr.
        return reinterpret(addr, 1L, arena, cleanup);
    }

    /**
     * Reinterprets {@code addr} using target {@code arena} and {@code cleanup} (if any).
     * The returned segment has size {@code elementCount * layout().byteSize()}
     */
    public static MemorySegment reinterpret(MemorySegment addr, long elementCount, Arena arena, Consumer<MemorySegment> cleanup) {
        // This is a restricted method, so native access must be enabled for the caller's module.
        // The cleanup runs when arena closes. The new size is trusted as given, and reads beyond
        // the real native block are not checked.
        return addr.reinterpret(layout().byteSize() * elementCount, arena, cleanup);
    }
}
