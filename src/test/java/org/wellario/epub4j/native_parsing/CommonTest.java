/*
 * Checks that the library reports the project version and that downcall tracing prints only when
 * the trace property is set. It does this by running main in a separate JVM and capturing its
 * standard output.
 */
package org.wellario.epub4j.native_parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CommonTest {

    /** Run in a forked JVM by the trace test: one downcall, nothing else printed. */
    public static void main(String[] args) {
        EpubNativeHeaders.epub_native_get_version();
    }

    @Test
    void versionIsTheProjectVersion() {
        String version = EpubNativeHeaders.epub_native_get_version().reinterpret(Long.MAX_VALUE).getString(0);
        assertEquals(System.getProperty("project.version"), version);
    }

    @Test
    void downcallsAreTracedOnlyWithTheProperty() throws Exception {
        // With tracing on, the single downcall prints its name with an empty argument list;
        // without it nothing is printed.
        assertEquals("epub_native_get_version()\n", runForked(true));
        assertEquals("", runForked(false));
    }

    /**
     * Starts the same java binary with this JVM's library path and class path, optionally adding
     * the trace property, and returns stdout. stderr is passed through, and a nonzero exit fails
     * the test.
     */
    private static String runForked(boolean trace) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "--enable-native-access=ALL-UNNAMED",
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-cp", System.getProperty("java.class.path")));
        if (trace) {
            command.add("-Djextract.trace.downcalls=true");
        }
        command.add(CommonTest.class.getName());
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        return output;
    }
}
