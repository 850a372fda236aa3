/* xml.c: the libxml2 helpers that the package and NCX readers share. */
#include <limits.h>
#include <stdlib.h>
#include <string.h>

#include <libxml/parser.h>
#include <libxml/xmlerror.h>

#include "internal.h"

int epub_native_xml_parse(const char *content, long long length, const char *root_name, xmlDocPtr *out_doc)
{
    xmlDocPtr doc;
    xmlNodePtr root;

    if (content == NULL || out_doc == NULL || length <= 0 || length > INT_MAX)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no XML content, or a length out of range");
    doc = xmlReadMemory(content, (int)length, NULL, NULL, XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
    if (doc == NULL) {
        xmlErrorPtr error = xmlGetLastError();
        const char *message = error != NULL && error->message != NULL ? error->message : "unknown error";

        return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "XML is not well-formed: line %d: %.*s",
                                error != NULL ? error->line : 0, (int)strcspn(message, "\n"), message);
    }
    root = xmlDocGetRootElement(doc);
    if (root == NULL || strcmp((const char *)root->name, root_name) != 0) {
        int code = epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "the root element is <%s>, not <%s>",
                                    root != NULL ? (const char *)root->name : "", root_name);

        xmlFreeDoc(doc);
        return code;
    }
    *out_doc = doc;
    return EPUB_NATIVE_OK;
}

xmlNodePtr epub_native_xml_next(xmlNodePtr node, const char *name)
{
    for (; node != NULL; node = node->next) {
        if (node->type == XML_ELEMENT_NODE && strcmp((const char *)node->name, name) == 0)
            return node;
    }
    return NULL;
}

xmlNodePtr epub_native_xml_child(xmlNodePtr parent, const char *name)
{
    return parent != NULL ? epub_native_xml_next(parent->children, name) : NULL;
}

char *epub_native_xml_text(xmlNodePtr node)
{
    xmlChar *content = xmlNodeGetContent(node);
    const char *start = content != NULL ? (const char *)content : "";
    size_t length;
    char *text;

    while (*start == ' ' || *start == '\t' || *start == '\n' || *start == '\r')
        start++;
    length = strlen(start);
    while (length > 0 && strchr(" \t\n\r", start[length - 1]) != NULL)
        length--;
    text = strndup(start, length);
    xmlFree(content);
    return text;
}
