/*
 * Holds the C type layouts the bindings share, with C int and long long mapped to Java's 32- and
 * 64-bit value layouts. It also holds the downcall trace switch and a helper that finds the
 * interface method an upcall stub will invoke.
 */
package org.wellario.epub4j.native_parsing;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The layouts and helpers that EpubNativeHeaders inherits.
 */
class EpubNativeHeaders$shared {

    EpubNativeHeaders$shared() {
        // Should not be called directly
    }

    public static final ValueLayout.OfInt C_INT = ValueLayout.JAVA_INT;
    public static final ValueLayout.OfLong C_LONG_LONG = ValueLayout.JAVA_LONG;
    /**
     * No target layout, so pointer results are zero-length segments.
     */
    public static final AddressLayout C_POINTER = ValueLayout.ADDRESS;

    /**
     * Read once when the class is initialised, so setting the property later has no effect.
     */
    static final boolean TRACE_DOWNCALLS = Boolean.getBoolean("jextract.trace.downcalls");

    /**
     * Prints the name and each argument's toString joined by commas, so a call with no arguments
     * prints name().
     */
    static void traceDowncall(String name, Object... args) {
        String traceArgs = Arrays.stream(args)
            .map(Object::toString)
            .collect(Collectors.joining(", "));
        System.out.printf("%s(%s)\n", name, traceArgs);
    }

    static MethodHandle upcallHandle(Class<?> fi, String name, FunctionDescriptor fdesc) {
        try {
            return MethodHandles.lookup().findVirtual(fi, name, fdesc.toMethodType());
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }
}
