/* common.c: version, the per-thread error record and freeing strings. */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#include "internal.h"

#ifndef EPUB_NATIVE_VERSION
#define EPUB_NATIVE_VERSION "unknown"
#endif

static __thread char last_error[1024];
static __thread int has_error;

int epub_native_fail(int code, const char *format, ...)
{
    va_list args;

    va_start(args, format);
    vsnprintf(last_error, sizeof last_error, format, args);
    va_end(args);
    has_error = 1;
    return code;
}

void epub_native_string_free(char *str)
{
    free(str);
}

const char *epub_native_get_version(void)
{
    return EPUB_NATIVE_VERSION;
}

const char *epub_native_get_last_error(void)
{
    return has_error ? last_error : NULL;
}
