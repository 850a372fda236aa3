/*
 * Tests the image bindings with a 64 by 48 picture drawn once, encoded by ImageIO as JPEG and PNG,
 * and encoded as WebP by the library itself. Each call writes a buffer and its length through
 * out-parameters, and image copies the bytes and frees the buffer. Results are checked by reading
 * dimensions back through the library, or by decoding with ImageIO and comparing pixels. The
 * format codes 1, 2 and 3 are those dimensions reports for JPEG, PNG and WebP.
 */
package org.wellario.epub4j.native_parsing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.wellario.epub4j.native_parsing.EpubNativeHeaders.*;
import static org.wellario.epub4j.native_parsing.NativeTestSupport.*;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ImageTest {

    /**
     * Red fills the top-left quarter over a blue-to-yellow gradient, which the resize test
     * samples.
     */
    static final BufferedImage PICTURE = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    static final byte[] JPEG, PNG;

    static {
        Graphics2D g = PICTURE.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.BLUE, 64, 48, Color.YELLOW));
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.RED);
        g.fillRect(0, 0, 32, 24);
        g.setColor(Color.GREEN);
        g.fillOval(36, 26, 20, 16);
        JPEG = encode("jpeg");
        PNG = encode("png");
    }

    static byte[] encode(String format) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(PICTURE, format, bytes);
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    interface ImageCall {
        int call(MemorySegment outData, MemorySegment outLength);
    }

    /**
     * Arena.ofAuto memory is released by the garbage collector once unreachable, so these helpers
     * never close an arena.
     */
    static MemorySegment segment(byte[] bytes) {
        return Arena.ofAuto().allocateFrom(ValueLayout.JAVA_BYTE, bytes);
    }

    static byte[] image(ImageCall call) {
        MemorySegment out = out(Arena.ofAuto()), length = Arena.ofAuto().allocate(C_LONG_LONG);
        assertEquals(0, call.call(out, length));
        return takeBytes(out, length, EpubNativeHeaders::epub_native_image_data_free);
    }

    /** width x height format, as epub_native_image_get_dimensions reads them. */
    static String dimensions(byte[] data) {
        // One block of three ints receives width, height and format at byte offsets 0, 4 and 8.
        MemorySegment ints = Arena.ofAuto().allocate(C_INT, 3);
        assertEquals(0, epub_native_image_get_dimensions(segment(data), data.length, ints, ints.asSlice(4), ints.asSlice(8)));
        return ints.getAtIndex(C_INT, 0) + "x" + ints.getAtIndex(C_INT, 1) + " " + ints.getAtIndex(C_INT, 2);
    }

    static BufferedImage read(byte[] data) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /**
     * ImageIO gives 0xAARRGGBB, and shifting left 8 and setting the low byte writes R, G, B, 255
     * in big-endian order. Red 0xFFFF0000 becomes bytes FF 00 00 FF. Rows are width * 4 bytes
     * apart, and quality is 80.
     */
    static byte[] webp(int width, int height) {
        MemorySegment rgba = Arena.ofAuto().allocate(width * height * 4L);
        for (int i = 0; i < width * height; i++) {
            rgba.setAtIndex(ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN), i, PICTURE.getRGB(i % width, i / width) << 8 | 0xff);
        }
        return image((out, length) -> epub_native_webp_encode(rgba, width, height, width * 4, 80, out, length));
    }

    static boolean contains(byte[] data, String bytes) {
        return new String(data, StandardCharsets.ISO_8859_1).contains(bytes);
    }

    @Test
    void hasEveryCodec() {
        // The bitwise AND is 1 only when every result has its lowest bit set.
        assertEquals(1, epub_native_image_has_jpeg() & epub_native_image_has_png() & epub_native_image_has_webp());
    }

    @Test
    void readsDimensionsAndFormat() {
        assertEquals("64x48 1", dimensions(JPEG));
        assertEquals("64x48 2", dimensions(PNG));
        assertEquals("64x48 3", dimensions(webp(64, 48)));
    }

    @Test
    void optimisesAJpegLosslessly() throws Exception {
        byte[] optimised = image((out, length) -> epub_native_jpeg_optimize(segment(JPEG), JPEG.length, out, length));
        assertTrue(optimised.length <= JPEG.length);
        // Lossless here means decoding gives identical pixels, not only a file no larger.
        assertArrayEquals(pixels(read(JPEG)), pixels(read(optimised)));
    }

    @Test
    void recompressesAJpeg() throws Exception {
        // Quality 30 against 95, with the last argument 0 against 1, which must change which of
        // the two marker byte pairs checked below appears in the output.
        byte[] low = image((out, length) -> epub_native_jpeg_compress(segment(JPEG), JPEG.length, 30, 0, out, length));
        byte[] high = image((out, length) -> epub_native_jpeg_compress(segment(JPEG), JPEG.length, 95, 1, out, length));
        assertTrue(low.length < high.length);
        assertTrue(contains(low, "\u00ff\u00c0") && !contains(low, "\u00ff\u00c2"));
        assertTrue(contains(high, "\u00ff\u00c2"));
        assertEquals(64, read(low).getWidth());
        assertEquals(48, read(high).getHeight());
    }

    @Test
    void optimisesAPngAndStripsAncillaryChunks() throws Exception {
        byte[] text = "Comment\0drawn by a test".getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update("tEXt".getBytes(StandardCharsets.US_ASCII));
        crc.update(text);
        // A chunk is its data length, the four type bytes, the data and a CRC over type and data,
        // hence 12 bytes beyond the text.
        byte[] chunk = ByteBuffer.allocate(12 + text.length).putInt(text.length).put("tEXt".getBytes(StandardCharsets.US_ASCII))
            .put(text).putInt((int)crc.getValue()).array();
        // The tEXt chunk is inserted after the first 33 bytes of the encoded PNG.
        byte[] png = ByteBuffer.allocate(PNG.length + chunk.length).put(PNG, 0, 33).put(chunk).put(PNG, 33, PNG.length - 33).array();

        // The third argument 1 strips the chunk and 0 keeps it; either way the decoded pixels must
        // match the drawn picture exactly.
        byte[] stripped = image((out, length) -> epub_native_png_optimize(segment(png), png.length, 1, out, length));
        byte[] kept = image((out, length) -> epub_native_png_optimize(segment(png), png.length, 0, out, length));
        assertTrue(!contains(stripped, "tEXt") && contains(kept, "tEXt"));
        assertArrayEquals(pixels(PICTURE), pixels(read(stripped)));
        assertArrayEquals(pixels(PICTURE), pixels(read(kept)));
    }

    @Test
    void encodesWebp() {
        byte[] webp = webp(40, 30);
        assertEquals("RIFF", new String(webp, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WEBP", new String(webp, 8, 4, StandardCharsets.US_ASCII));
        assertEquals("40x30 3", dimensions(webp));
    }

    @Test
    void resizesToEachFormat() throws Exception {
        for (int format = 1; format <= 3; format++) {
            // Copied into an effectively final local so the lambda can capture it.
            int outputFormat = format;
            byte[] resized = image((out, length) -> epub_native_image_resize(segment(PNG), PNG.length, 32, 24, outputFormat, 90, out, length));
            assertEquals("32x24 " + format, dimensions(resized));
            if (format != 3) {
                // Halving 64 by 48 to 32 by 24 shrinks the red quarter to 16 by 12, so pixel 4, 4
                // stays well inside it; only formats 1 and 2 are decoded with ImageIO here.
                Color corner = new Color(read(resized).getRGB(4, 4));
                assertTrue(corner.getRed() > 245 && corner.getGreen() < 10 && corner.getBlue() < 10, corner.toString());
            }
        }
    }

    @Test
    void rejectsBadDataAndArguments() {
        MemorySegment junk = segment("not an image at all".getBytes(StandardCharsets.US_ASCII));
        MemorySegment jpeg = segment(JPEG), ints = Arena.ofAuto().allocate(C_INT, 3);
        MemorySegment out = out(Arena.ofAuto()), length = Arena.ofAuto().allocate(C_LONG_LONG);
        // 19 is the junk text's length. The PNG shortened by 20 bytes, quality 0, a stride of 31
        // for 8 pixels that need 32, width 0 and format 4 are each expected to fail with the code
        // shown.
        assertFails(-5, epub_native_image_get_dimensions(junk, 19, ints, ints.asSlice(4), ints.asSlice(8)));
        assertFails(-2, epub_native_jpeg_optimize(junk, 19, out, length));
        assertFails(-2, epub_native_png_optimize(junk, 19, 1, out, length));
        assertFails(-2, epub_native_png_optimize(segment(PNG), PNG.length - 20, 1, out, length));
        assertFails(-1, epub_native_jpeg_compress(jpeg, JPEG.length, 0, 0, out, length));
        assertFails(-1, epub_native_webp_encode(jpeg, 8, 8, 31, 80, out, length));
        assertFails(-1, epub_native_image_resize(jpeg, JPEG.length, 0, 24, 1, 80, out, length));
        assertFails(-1, epub_native_image_resize(jpeg, JPEG.length, 32, 24, 4, 80, out, length));
    }
}
