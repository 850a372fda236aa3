package org.wellario.epub4j.native_parsing;

/**
 * Loads libepub_native when initialized. EpubNativeHeaders initializes this class before it looks
 * up any symbol, so the library is known to its class loader's SymbolLookup.
 */
final class PanamaConstants {

    PanamaConstants() {
        // Should not be called directly
    }

    static {
        System.loadLibrary("epub_native");
    }
}
