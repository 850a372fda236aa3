/* html.c: HTML tag soup cleaned into well-formed XHTML with libxml2. */
#include <limits.h>
#include <stdlib.h>
#include <string.h>

#include <libxml/HTMLparser.h>
#include <libxml/xmlsave.h>

#include "internal.h"

#define XHTML_NAMESPACE "http://www.w3.org/1999/xhtml"

struct EpubNativeHtmlCleaner {
    int parse_options;
};

int epub_native_html_cleaner_create(EpubNativeHtmlCleaner **out_cleaner)
{
    EpubNativeHtmlCleaner *cleaner;

    if (out_cleaner == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no out argument for the cleaner");
    cleaner = malloc(sizeof *cleaner);
    if (cleaner == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for an HTML cleaner");
    cleaner->parse_options = HTML_PARSE_RECOVER | HTML_PARSE_NONET | HTML_PARSE_NODEFDTD
        | HTML_PARSE_NOERROR | HTML_PARSE_NOWARNING;
    *out_cleaner = cleaner;
    return EPUB_NATIVE_OK;
}

void epub_native_html_cleaner_free(EpubNativeHtmlCleaner *cleaner)
{
    free(cleaner);
}

/* Puts node and every element below it in the XHTML namespace, dropping plain xmlns attributes. */
static void set_namespace(xmlNodePtr node, xmlNsPtr ns)
{
    for (; node != NULL; node = node->next) {
        if (node->type != XML_ELEMENT_NODE)
            continue;
        xmlSetNs(node, ns);
        for (xmlAttrPtr attr = node->properties; attr != NULL;) {
            xmlAttrPtr next = attr->next;

            if (attr->ns == NULL && strcmp((const char *)attr->name, "xmlns") == 0)
                xmlRemoveProp(attr);
            attr = next;
        }
        set_namespace(node->children, ns);
    }
}

int epub_native_html_clean(EpubNativeHtmlCleaner *cleaner, const char *html_content, long long html_length,
                           const char *output_encoding, char **out_xhtml, long long *out_length)
{
    const char *encoding = output_encoding != NULL ? output_encoding : "UTF-8";
    xmlCharEncodingHandlerPtr handler;
    xmlBufferPtr buffer;
    xmlSaveCtxtPtr save;
    htmlDocPtr doc;
    xmlNodePtr root;
    char *xhtml;
    int code;

    if (cleaner == NULL || html_content == NULL || out_xhtml == NULL || out_length == NULL
        || html_length <= 0 || html_length > INT_MAX)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no HTML content, or a length out of range");
    handler = xmlFindCharEncodingHandler(encoding);
    if (handler == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_UNSUPPORTED, "unknown output encoding '%s'", encoding);
    xmlCharEncCloseFunc(handler);
    doc = htmlReadMemory(html_content, (int)html_length, NULL, NULL, cleaner->parse_options);
    root = doc != NULL ? xmlDocGetRootElement(doc) : NULL;
    if (root == NULL) {
        xmlFreeDoc(doc);
        return epub_native_fail(EPUB_NATIVE_ERROR_PARSE, "the HTML holds no element");
    }
    /* Drops the DOCTYPE, so that no parser fetches an HTML DTD, and an XML declaration, which the
       HTML parser keeps as a processing instruction that XML forbids. */
    for (xmlNodePtr node = doc->children, next; node != NULL; node = next) {
        next = node->next;
        if (node->type == XML_DTD_NODE || (node->type == XML_PI_NODE && xmlStrcasecmp(node->name, BAD_CAST "xml") == 0)) {
            xmlUnlinkNode(node);
            xmlFreeNode(node);
        }
    }
    set_namespace(root, xmlNewNs(root, BAD_CAST XHTML_NAMESPACE, NULL));
    doc->type = XML_DOCUMENT_NODE;
    buffer = xmlBufferCreate();
    save = buffer != NULL ? xmlSaveToBuffer(buffer, encoding, XML_SAVE_AS_XML) : NULL;
    if (save == NULL || xmlSaveDoc(save, doc) < 0 || xmlSaveClose(save) < 0) {
        code = epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "writing the XHTML failed");
    } else if ((xhtml = malloc((size_t)xmlBufferLength(buffer) + 1)) == NULL) {
        code = epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for the XHTML");
    } else {
        memcpy(xhtml, xmlBufferContent(buffer), (size_t)xmlBufferLength(buffer) + 1);
        *out_xhtml = xhtml;
        *out_length = xmlBufferLength(buffer);
        code = EPUB_NATIVE_OK;
    }
    xmlBufferFree(buffer);
    xmlFreeDoc(doc);
    return code;
}
