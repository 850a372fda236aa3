/* internal.h: helpers shared by the library's .c files; not part of the API. */
#ifndef EPUB_NATIVE_INTERNAL_H
#define EPUB_NATIVE_INTERNAL_H

#include "epub_native.h"

/* Records the message for epub_native_get_last_error on this thread and returns code. */
int epub_native_fail(int code, const char *format, ...) __attribute__((format(printf, 2, 3)));

#endif
