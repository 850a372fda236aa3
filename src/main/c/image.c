/* image.c: images measured, optimised, encoded and resized with libjpeg, libpng, libwebp and zlib. */
#include <limits.h>
#include <math.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <jpeglib.h>
#include <png.h>
#include <webp/decode.h>
#include <webp/encode.h>
#include <zlib.h>

#include "internal.h"

typedef struct {
    unsigned char *data;
    size_t length;
    size_t capacity;
} Buffer;

typedef struct {
    unsigned char *rgba;
    int width;
    int height;
} Pixels;

typedef struct {
    struct jpeg_error_mgr base;
    jmp_buf jump;
    char message[JMSG_LENGTH_MAX];
} JpegError;

static const unsigned char PNG_SIGNATURE[8] = { 137, 80, 78, 71, 13, 10, 26, 10 };

int epub_native_image_has_jpeg(void)
{
    return 1;
}

int epub_native_image_has_png(void)
{
    return 1;
}

int epub_native_image_has_webp(void)
{
    return 1;
}

void epub_native_image_data_free(unsigned char *data)
{
    free(data);
}

static unsigned int read_be16(const unsigned char *p)
{
    return (unsigned int)p[0] << 8 | p[1];
}

static unsigned long read_be32(const unsigned char *p)
{
    return (unsigned long)p[0] << 24 | (unsigned long)p[1] << 16 | (unsigned long)p[2] << 8 | p[3];
}

/* The format that the data's first bytes name. */
static int sniff(const unsigned char *data, long long length)
{
    if (length >= 3 && data[0] == 0xFF && data[1] == 0xD8 && data[2] == 0xFF)
        return EPUB_NATIVE_IMAGE_JPEG;
    if (length >= 8 && memcmp(data, PNG_SIGNATURE, 8) == 0)
        return EPUB_NATIVE_IMAGE_PNG;
    if (length >= 12 && memcmp(data, "RIFF", 4) == 0 && memcmp(data + 8, "WEBP", 4) == 0)
        return EPUB_NATIVE_IMAGE_WEBP;
    return EPUB_NATIVE_IMAGE_UNKNOWN;
}

/* Checks the arguments that every image function shares and answers the data's format. */
static int check_input(const unsigned char *data, long long data_length, const void *out_data, const void *out_length)
{
    int format;

    if (data == NULL || out_data == NULL || out_length == NULL || data_length <= 0 || data_length > INT_MAX)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no image data, or a length out of range");
    format = sniff(data, data_length);
    return format != EPUB_NATIVE_IMAGE_UNKNOWN ? format
        : epub_native_fail(EPUB_NATIVE_ERROR_UNSUPPORTED, "the data is not a JPEG, PNG or WebP image");
}

/* The width and height in a JPEG's SOF segment; 0 when found. */
static int jpeg_size(const unsigned char *data, size_t length, int *width, int *height)
{
    size_t i = 2;

    while (i + 4 <= length && data[i] == 0xFF) {
        unsigned int marker = data[i + 1];

        if (marker == 0xFF || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8)) {
            i += marker == 0xFF ? 1 : 2;
            continue;
        }
        if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
            if (i + 9 > length)
                return -1;
            *height = (int)read_be16(data + i + 5);
            *width = (int)read_be16(data + i + 7);
            return 0;
        }
        if (marker == 0xD9 || marker == 0xDA)
            return -1;
        i += 2 + read_be16(data + i + 2);
    }
    return -1;
}

int epub_native_image_get_dimensions(const unsigned char *data, long long data_length,
                                     int *out_width, int *out_height, int *out_format)
{
    int format = check_input(data, data_length, out_width, out_height);
    int width = 0;
    int height = 0;
    int found;

    if (format < 0)
        return format;
    if (out_format == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no out argument for the format");
    if (format == EPUB_NATIVE_IMAGE_JPEG)
        found = jpeg_size(data, (size_t)data_length, &width, &height) == 0;
    else if (format == EPUB_NATIVE_IMAGE_PNG)
        found = data_length >= 24 && memcmp(data + 12, "IHDR", 4) == 0;
    else
        found = WebPGetInfo(data, (size_t)data_length, &width, &height);
    if (format == EPUB_NATIVE_IMAGE_PNG && found) {
        width = (int)read_be32(data + 16);
        height = (int)read_be32(data + 20);
    }
    if (!found || width <= 0 || height <= 0)
        return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "the image's header is corrupt");
    *out_width = width;
    *out_height = height;
    *out_format = format;
    return EPUB_NATIVE_OK;
}

static void jpeg_error_exit(j_common_ptr cinfo)
{
    JpegError *error = (JpegError *)cinfo->err;

    error->base.format_message(cinfo, error->message);
    longjmp(error->jump, 1);
}

static void jpeg_quiet(j_common_ptr cinfo, int level)
{
    (void)cinfo;
    (void)level;
}

static struct jpeg_error_mgr *jpeg_errors(JpegError *error)
{
    jpeg_std_error(&error->base);
    error->base.error_exit = jpeg_error_exit;
    error->base.emit_message = jpeg_quiet;
    return &error->base;
}

int epub_native_jpeg_optimize(const unsigned char *data, long long data_length,
                              unsigned char **out_data, long long *out_length)
{
    struct jpeg_decompress_struct source;
    struct jpeg_compress_struct target;
    JpegError error;
    unsigned char *buffer = NULL;
    unsigned long size = 0;
    int format = check_input(data, data_length, out_data, out_length);

    if (format == EPUB_NATIVE_ERROR_INVALID_ARGUMENT)
        return format;
    if (format != EPUB_NATIVE_IMAGE_JPEG)
        return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "the data is not a JPEG image");
    memset(&source, 0, sizeof source);
    memset(&target, 0, sizeof target);
    source.err = target.err = jpeg_errors(&error);
    if (setjmp(error.jump)) {
        jpeg_destroy_compress(&target);
        jpeg_destroy_decompress(&source);
        free(buffer);
        return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "JPEG: %s", error.message);
    }
    jpeg_create_decompress(&source);
    jpeg_create_compress(&target);
    jpeg_mem_src(&source, data, (unsigned long)data_length);
    jpeg_read_header(&source, TRUE);
    jvirt_barray_ptr *coefficients = jpeg_read_coefficients(&source);
    jpeg_copy_critical_parameters(&source, &target);
    target.optimize_coding = TRUE;
    jpeg_mem_dest(&target, &buffer, &size);
    jpeg_write_coefficients(&target, coefficients);
    jpeg_finish_compress(&target);
    jpeg_finish_decompress(&source);
    jpeg_destroy_compress(&target);
    jpeg_destroy_decompress(&source);
    *out_data = buffer;
    *out_length = (long long)size;
    return EPUB_NATIVE_OK;
}

/* Decodes any JPEG, PNG or WebP image into 8-bit RGBA pixels. */
static int decode(const unsigned char *data, long long data_length, int format, Pixels *pixels)
{
    pixels->rgba = NULL;
    if (format == EPUB_NATIVE_IMAGE_JPEG) {
        struct jpeg_decompress_struct source;
        JpegError error;

        memset(&source, 0, sizeof source);
        source.err = jpeg_errors(&error);
        if (setjmp(error.jump)) {
            jpeg_destroy_decompress(&source);
            free(pixels->rgba);
            return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "JPEG: %s", error.message);
        }
        jpeg_create_decompress(&source);
        jpeg_mem_src(&source, data, (unsigned long)data_length);
        jpeg_read_header(&source, TRUE);
        source.out_color_space = JCS_EXT_RGBA;
        jpeg_start_decompress(&source);
        pixels->width = (int)source.output_width;
        pixels->height = (int)source.output_height;
        pixels->rgba = malloc((size_t)pixels->width * (size_t)pixels->height * 4);
        if (pixels->rgba == NULL) {
            jpeg_destroy_decompress(&source);
            return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for decoded pixels");
        }
        while (source.output_scanline < source.output_height) {
            JSAMPROW row = pixels->rgba + (size_t)source.output_scanline * (size_t)pixels->width * 4;

            jpeg_read_scanlines(&source, &row, 1);
        }
        jpeg_finish_decompress(&source);
        jpeg_destroy_decompress(&source);
    } else if (format == EPUB_NATIVE_IMAGE_PNG) {
        png_image image;

        memset(&image, 0, sizeof image);
        image.version = PNG_IMAGE_VERSION;
        if (!png_image_begin_read_from_memory(&image, data, (size_t)data_length))
            return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "PNG: %s", image.message);
        image.format = PNG_FORMAT_RGBA;
        pixels->width = (int)image.width;
        pixels->height = (int)image.height;
        pixels->rgba = malloc(PNG_IMAGE_SIZE(image));
        if (pixels->rgba == NULL) {
            png_image_free(&image);
            return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for decoded pixels");
        }
        if (!png_image_finish_read(&image, NULL, pixels->rgba, 0, NULL)) {
            free(pixels->rgba);
            return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "PNG: %s", image.message);
        }
    } else {
        size_t size;

        if (!WebPGetInfo(data, (size_t)data_length, &pixels->width, &pixels->height))
            return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "WebP: the header is corrupt");
        size = (size_t)pixels->width * (size_t)pixels->height * 4;
        pixels->rgba = malloc(size);
        if (pixels->rgba == NULL)
            return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for decoded pixels");
        if (WebPDecodeRGBAInto(data, (size_t)data_length, pixels->rgba, size, pixels->width * 4) == NULL) {
            free(pixels->rgba);
            return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "WebP: the image data is corrupt");
        }
    }
    return EPUB_NATIVE_OK;
}

/* Encodes RGBA pixels as a JPEG at quality (1 to 100). */
static int encode_jpeg(const Pixels *pixels, int quality, int progressive, unsigned char **out_data, long long *out_length)
{
    struct jpeg_compress_struct target;
    JpegError error;
    unsigned char *buffer = NULL;
    unsigned long size = 0;

    memset(&target, 0, sizeof target);
    target.err = jpeg_errors(&error);
    if (setjmp(error.jump)) {
        jpeg_destroy_compress(&target);
        free(buffer);
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "JPEG: %s", error.message);
    }
    jpeg_create_compress(&target);
    jpeg_mem_dest(&target, &buffer, &size);
    target.image_width = (JDIMENSION)pixels->width;
    target.image_height = (JDIMENSION)pixels->height;
    target.input_components = 4;
    target.in_color_space = JCS_EXT_RGBA;
    jpeg_set_defaults(&target);
    jpeg_set_quality(&target, quality, TRUE);
    if (progressive)
        jpeg_simple_progression(&target);
    jpeg_start_compress(&target, TRUE);
    while (target.next_scanline < target.image_height) {
        JSAMPROW row = pixels->rgba + (size_t)target.next_scanline * (size_t)pixels->width * 4;

        jpeg_write_scanlines(&target, &row, 1);
    }
    jpeg_finish_compress(&target);
    jpeg_destroy_compress(&target);
    *out_data = buffer;
    *out_length = (long long)size;
    return EPUB_NATIVE_OK;
}

int epub_native_jpeg_compress(const unsigned char *data, long long data_length, int quality, int progressive,
                              unsigned char **out_data, long long *out_length)
{
    Pixels pixels;
    int format = check_input(data, data_length, out_data, out_length);
    int code;

    if (format == EPUB_NATIVE_ERROR_INVALID_ARGUMENT)
        return format;
    if (quality < 1 || quality > 100)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "JPEG quality %d is not from 1 to 100", quality);
    if (format != EPUB_NATIVE_IMAGE_JPEG)
        return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "the data is not a JPEG image");
    code = decode(data, data_length, format, &pixels);
    if (code != EPUB_NATIVE_OK)
        return code;
    code = encode_jpeg(&pixels, quality, progressive, out_data, out_length);
    free(pixels.rgba);
    return code;
}

/* Makes room for more bytes after the buffer's length; 0 when there is room. */
static int buffer_reserve(Buffer *buffer, size_t more)
{
    size_t capacity = buffer->capacity != 0 ? buffer->capacity : 65536;
    unsigned char *grown;

    if (buffer->length + more <= buffer->capacity)
        return 0;
    while (capacity < buffer->length + more)
        capacity *= 2;
    grown = realloc(buffer->data, capacity);
    if (grown == NULL)
        return -1;
    buffer->data = grown;
    buffer->capacity = capacity;
    return 0;
}

static int buffer_append(Buffer *buffer, const void *data, size_t length)
{
    if (buffer_reserve(buffer, length) != 0)
        return -1;
    memcpy(buffer->data + buffer->length, data, length);
    buffer->length += length;
    return 0;
}

/* Appends a whole PNG chunk: length, type, data and CRC. */
static int put_chunk(Buffer *buffer, const unsigned char *type, const unsigned char *data, size_t length)
{
    unsigned char head[8] = { length >> 24, length >> 16, length >> 8, length, type[0], type[1], type[2], type[3] };
    unsigned long crc = crc32(crc32(0, type, 4), data, (uInt)length);
    unsigned char tail[4] = { crc >> 24, crc >> 16, crc >> 8, crc };

    return buffer_append(buffer, head, 8) || buffer_append(buffer, data, length) || buffer_append(buffer, tail, 4);
}

/* Inflates a whole zlib stream into raw; 0 when it ends cleanly. */
static int inflate_all(const Buffer *compressed, Buffer *raw)
{
    z_stream stream;
    int status;

    memset(&stream, 0, sizeof stream);
    if (inflateInit(&stream) != Z_OK)
        return -1;
    stream.next_in = compressed->data;
    stream.avail_in = (uInt)compressed->length;
    do {
        if (buffer_reserve(raw, 65536) != 0) {
            status = Z_MEM_ERROR;
            break;
        }
        stream.next_out = raw->data + raw->length;
        stream.avail_out = 65536;
        status = inflate(&stream, Z_NO_FLUSH);
        raw->length = (size_t)(stream.next_out - raw->data);
    } while (status == Z_OK);
    inflateEnd(&stream);
    return status == Z_STREAM_END ? 0 : -1;
}

int epub_native_png_optimize(const unsigned char *data, long long data_length, int strip_ancillary,
                             unsigned char **out_data, long long *out_length)
{
    Buffer compressed = { 0 }, raw = { 0 }, output = { 0 };
    unsigned char *packed = NULL;
    uLongf packed_length = 0;
    size_t size = (size_t)data_length;
    size_t end = 0;
    int written = 0;
    int code = EPUB_NATIVE_OK;
    int format = check_input(data, data_length, out_data, out_length);

    if (format == EPUB_NATIVE_ERROR_INVALID_ARGUMENT)
        return format;
    if (format != EPUB_NATIVE_IMAGE_PNG)
        return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "the data is not a PNG image");
    /* First pass: check every chunk and gather the IDAT data. */
    for (size_t at = 8; end == 0 && code == EPUB_NATIVE_OK;) {
        size_t length = at + 12 <= size ? read_be32(data + at) : 0;

        if (at + 12 > size || length > size - at - 12
            || crc32(crc32(0, data + at + 4, 4), data + at + 8, (uInt)length) != read_be32(data + at + 8 + length))
            code = epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "PNG: a chunk at offset %zu is cut short or corrupt", at);
        else if (memcmp(data + at + 4, "IDAT", 4) == 0 && buffer_append(&compressed, data + at + 8, length) != 0)
            code = epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for PNG image data");
        else if (memcmp(data + at + 4, "IEND", 4) == 0)
            end = at + 12 + length;
        at += 12 + length;
    }
    if (code == EPUB_NATIVE_OK && (compressed.length == 0 || inflate_all(&compressed, &raw) != 0))
        code = epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "PNG: the image data is missing or corrupt");
    if (code == EPUB_NATIVE_OK) {
        packed_length = compressBound((uLong)raw.length);
        packed = malloc(packed_length);
        if (packed == NULL || compress2(packed, &packed_length, raw.data, (uLong)raw.length, Z_BEST_COMPRESSION) != Z_OK
            || buffer_append(&output, PNG_SIGNATURE, 8) != 0)
            code = epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory compressing PNG image data");
    }
    /* Second pass: copy the chunks that stay, with one IDAT in place of the first. */
    for (size_t at = 8; code == EPUB_NATIVE_OK && at < end;) {
        size_t length = read_be32(data + at);
        const unsigned char *type = data + at + 4;
        int failed = 0;

        if (memcmp(type, "IDAT", 4) == 0) {
            failed = !written && put_chunk(&output, type, packed, packed_length) != 0;
            written = 1;
        } else if (!(strip_ancillary && type[0] >= 'a' && type[0] <= 'z' && memcmp(type, "tRNS", 4) != 0)) {
            failed = buffer_append(&output, data + at, 12 + length) != 0;
        }
        if (failed)
            code = epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory writing the PNG");
        at += 12 + length;
    }
    free(compressed.data);
    free(raw.data);
    free(packed);
    if (code != EPUB_NATIVE_OK) {
        free(output.data);
        return code;
    }
    *out_data = output.data;
    *out_length = (long long)output.length;
    return EPUB_NATIVE_OK;
}

/* Encodes RGBA pixels (stride bytes a row) as lossy WebP, in memory that free() releases. */
static int encode_webp(const unsigned char *rgba, int width, int height, int stride, int quality,
                       unsigned char **out_data, long long *out_length)
{
    uint8_t *encoded = NULL;
    size_t size = WebPEncodeRGBA(rgba, width, height, stride, (float)quality, &encoded);
    unsigned char *copy = size > 0 ? malloc(size) : NULL;

    if (copy == NULL) {
        WebPFree(encoded);
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "WebP encoding failed");
    }
    memcpy(copy, encoded, size);
    WebPFree(encoded);
    *out_data = copy;
    *out_length = (long long)size;
    return EPUB_NATIVE_OK;
}

int epub_native_webp_encode(const unsigned char *rgba_pixels, int width, int height, int stride, int quality,
                            unsigned char **out_data, long long *out_length)
{
    if (rgba_pixels == NULL || out_data == NULL || out_length == NULL || width <= 0 || height <= 0
        || stride / 4 < width || quality < 0 || quality > 100)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT,
                                "bad WebP arguments: %dx%d, stride %d, quality %d", width, height, stride, quality);
    return encode_webp(rgba_pixels, width, height, stride, quality, out_data, out_length);
}

/* Scales pixels to width x height, interpolating bilinearly between the four nearest pixels. */
static int scale(const Pixels *source, int width, int height, Pixels *target)
{
    target->width = width;
    target->height = height;
    target->rgba = malloc((size_t)width * (size_t)height * 4);
    if (target->rgba == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for resized pixels");
    for (int y = 0; y < height; y++) {
        double fy = fmin(fmax((y + 0.5) * source->height / height - 0.5, 0), source->height - 1);
        int y0 = (int)fy;
        int y1 = y0 + 1 < source->height ? y0 + 1 : y0;
        double wy = fy - y0;

        for (int x = 0; x < width; x++) {
            double fx = fmin(fmax((x + 0.5) * source->width / width - 0.5, 0), source->width - 1);
            int x0 = (int)fx;
            int x1 = x0 + 1 < source->width ? x0 + 1 : x0;
            double wx = fx - x0;
            const unsigned char *row0 = source->rgba + (size_t)y0 * (size_t)source->width * 4;
            const unsigned char *row1 = source->rgba + (size_t)y1 * (size_t)source->width * 4;

            for (int c = 0; c < 4; c++) {
                double top = row0[x0 * 4 + c] * (1 - wx) + row0[x1 * 4 + c] * wx;
                double bottom = row1[x0 * 4 + c] * (1 - wx) + row1[x1 * 4 + c] * wx;

                target->rgba[((size_t)y * (size_t)width + (size_t)x) * 4 + c] = (unsigned char)(top * (1 - wy) + bottom * wy + 0.5);
            }
        }
    }
    return EPUB_NATIVE_OK;
}

static int encode_png(const Pixels *pixels, unsigned char **out_data, long long *out_length)
{
    png_image image;
    png_alloc_size_t size = 0;
    unsigned char *buffer;

    memset(&image, 0, sizeof image);
    image.version = PNG_IMAGE_VERSION;
    image.width = (png_uint_32)pixels->width;
    image.height = (png_uint_32)pixels->height;
    image.format = PNG_FORMAT_RGBA;
    if (!png_image_write_to_memory(&image, NULL, &size, 0, pixels->rgba, 0, NULL))
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "PNG: %s", image.message);
    buffer = malloc(size);
    if (buffer == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for the PNG");
    if (!png_image_write_to_memory(&image, buffer, &size, 0, pixels->rgba, 0, NULL)) {
        free(buffer);
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "PNG: %s", image.message);
    }
    *out_data = buffer;
    *out_length = (long long)size;
    return EPUB_NATIVE_OK;
}

int epub_native_image_resize(const unsigned char *data, long long data_length, int target_width, int target_height,
                             int output_format, int quality, unsigned char **out_data, long long *out_length)
{
    Pixels source;
    Pixels target;
    int format = check_input(data, data_length, out_data, out_length);
    int code;

    if (format == EPUB_NATIVE_ERROR_INVALID_ARGUMENT)
        return format;
    if (target_width <= 0 || target_height <= 0)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "target size %dx%d is not positive", target_width, target_height);
    if (output_format < EPUB_NATIVE_IMAGE_JPEG || output_format > EPUB_NATIVE_IMAGE_WEBP)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "unknown output format %d", output_format);
    if (output_format != EPUB_NATIVE_IMAGE_PNG && (quality < (output_format == EPUB_NATIVE_IMAGE_JPEG ? 1 : 0) || quality > 100))
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "quality %d is out of range", quality);
    if (format < 0)
        return format;
    code = decode(data, data_length, format, &source);
    if (code != EPUB_NATIVE_OK)
        return code;
    code = scale(&source, target_width, target_height, &target);
    free(source.rgba);
    if (code != EPUB_NATIVE_OK)
        return code;
    if (output_format == EPUB_NATIVE_IMAGE_JPEG)
        code = encode_jpeg(&target, quality, 0, out_data, out_length);
    else if (output_format == EPUB_NATIVE_IMAGE_PNG)
        code = encode_png(&target, out_data, out_length);
    else
        code = encode_webp(target.rgba, target.width, target.height, target.width * 4, quality, out_data, out_length);
    free(target.rgba);
    return code;
}
