/* common.c: version, the per-thread error record and freeing strings. */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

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

int epub_native_copy_string(const char *text, char **out)
{
    char *copy = strdup(text);

    if (copy == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory copying a string");
    *out = copy;
    return EPUB_NATIVE_OK;
}

int epub_native_append_string(char ***array, long long *count, const char *text)
{
    char **grown = realloc(*array, (size_t)(*count + 1) * sizeof *grown);

    if (grown == NULL || (grown[*count] = strdup(text)) == NULL) {
        epub_native_free_strings(grown != NULL ? grown : *array, *count);
        *array = NULL;
        *count = 0;
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory building a list");
    }
    *array = grown;
    (*count)++;
    return EPUB_NATIVE_OK;
}

void epub_native_free_strings(char **strings, long long count)
{
    if (strings == NULL)
        return;
    for (long long i = 0; i < count; i++)
        free(strings[i]);
    free(strings);
}
