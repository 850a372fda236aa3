/* internal.h: helpers shared by the library's .c files; not part of the API. */
#ifndef EPUB_NATIVE_INTERNAL_H
#define EPUB_NATIVE_INTERNAL_H

#include <libxml/tree.h>

#include "epub_native.h"

/* Records the message for epub_native_get_last_error on this thread and returns code. */
int epub_native_fail(int code, const char *format, ...) __attribute__((format(printf, 2, 3)));

/* Copies text into *out with malloc; NO_MEMORY (recorded) when that fails. */
int epub_native_copy_string(const char *text, char **out);

/* Appends a copy of text to a growing array of strings; frees it all on NO_MEMORY. */
int epub_native_append_string(char ***array, long long *count, const char *text);

/* Frees each string, then the array. */
void epub_native_free_strings(char **strings, long long count);

/* Parses XML (no network) whose root element has the local name root_name; PARSE otherwise. */
int epub_native_xml_parse(const char *content, long long length, const char *root_name, xmlDocPtr *out_doc);

/* The first element child of parent, or the next element sibling of node, with that local name. */
xmlNodePtr epub_native_xml_child(xmlNodePtr parent, const char *name);
xmlNodePtr epub_native_xml_next(xmlNodePtr node, const char *name);

/* The node's text content without leading and trailing white space, malloc'd; NULL when out of memory. */
char *epub_native_xml_text(xmlNodePtr node);

/* The attribute's value (xmlFree it), or NULL when the node has none. */
#define epub_native_xml_attr(node, name) ((char *)xmlGetProp((node), BAD_CAST (name)))

#endif
