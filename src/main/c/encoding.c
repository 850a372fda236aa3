/* encoding.c: text encodings detected with ICU and converted to UTF-8 with iconv. */
#include <errno.h>
#include <iconv.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <unicode/ucsdet.h>

#include "internal.h"

struct EpubNativeEncodingDetector {
    UCharsetDetector *detector;
};

int epub_native_encoding_detector_create(EpubNativeEncodingDetector **out_detector)
{
    UErrorCode status = U_ZERO_ERROR;
    EpubNativeEncodingDetector *detector;

    if (out_detector == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no out argument for the detector");
    detector = malloc(sizeof *detector);
    if (detector == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for an encoding detector");
    detector->detector = ucsdet_open(&status);
    if (U_FAILURE(status)) {
        free(detector);
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "ICU could not open a charset detector: %s", u_errorName(status));
    }
    *out_detector = detector;
    return EPUB_NATIVE_OK;
}

void epub_native_encoding_detector_free(EpubNativeEncodingDetector *detector)
{
    if (detector == NULL)
        return;
    ucsdet_close(detector->detector);
    free(detector);
}

int epub_native_detect_encoding(EpubNativeEncodingDetector *detector, const char *data, long long data_length,
                                char **out_encoding, int *out_confidence)
{
    UErrorCode status = U_ZERO_ERROR;
    const UCharsetMatch *match;
    const char *name;
    int confidence;
    int code;

    if (detector == NULL || data == NULL || out_encoding == NULL || out_confidence == NULL
        || data_length <= 0 || data_length > INT32_MAX)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no data, or a length out of range");
    ucsdet_setText(detector->detector, data, (int32_t)data_length, &status);
    match = ucsdet_detect(detector->detector, &status);
    name = match != NULL ? ucsdet_getName(match, &status) : NULL;
    confidence = match != NULL ? ucsdet_getConfidence(match, &status) : 0;
    if (U_FAILURE(status) || name == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_NOT_FOUND, "no encoding matches the data (%s)", u_errorName(status));
    code = epub_native_copy_string(name, out_encoding);
    if (code == EPUB_NATIVE_OK)
        *out_confidence = confidence;
    return code;
}

int epub_native_convert_to_utf8(const char *source_encoding, const char *source_data, long long source_length,
                                char **out_utf8, long long *out_utf8_length)
{
    iconv_t converter;
    char *input = (char *)source_data;
    size_t input_left = (size_t)source_length;
    size_t capacity = (size_t)source_length * 2 + 16;
    char *utf8 = NULL;
    size_t used = 0;
    int code = EPUB_NATIVE_OK;

    if (source_encoding == NULL || source_data == NULL || out_utf8 == NULL || out_utf8_length == NULL || source_length <= 0)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no encoding or data, or a length out of range");
    converter = iconv_open("UTF-8", source_encoding);
    if (converter == (iconv_t)-1)
        return epub_native_fail(EPUB_NATIVE_ERROR_UNSUPPORTED, "unknown encoding '%s'", source_encoding);
    while (code == EPUB_NATIVE_OK) {
        char *grown = realloc(utf8, capacity);
        char *output;
        size_t output_left;

        if (grown == NULL) {
            code = epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory converting to UTF-8");
            break;
        }
        utf8 = grown;
        output = utf8 + used;
        output_left = capacity - used - 1;
        if (iconv(converter, &input, &input_left, &output, &output_left) != (size_t)-1
            && iconv(converter, NULL, NULL, &output, &output_left) != (size_t)-1) {
            used = (size_t)(output - utf8);
            break;
        }
        used = (size_t)(output - utf8);
        if (errno == E2BIG)
            capacity *= 2;
        else
            code = epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "bytes invalid in %s at offset %lld", source_encoding,
                                    (long long)(input - source_data));
    }
    iconv_close(converter);
    if (code != EPUB_NATIVE_OK) {
        free(utf8);
        return code;
    }
    utf8[used] = '\0';
    *out_utf8 = utf8;
    *out_utf8_length = (long long)used;
    return EPUB_NATIVE_OK;
}
