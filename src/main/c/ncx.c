/* ncx.c: reading and writing NCX tables of contents, and writing EPUB 3 navigation documents. */
#include <stdlib.h>
#include <string.h>

#include <libxml/parser.h>
#include <libxml/xmlwriter.h>

#include "internal.h"

struct EpubNativeNcx {
    xmlDocPtr doc;
};

int epub_native_ncx_parse(const char *xml_content, long long xml_length, EpubNativeNcx **out_doc)
{
    EpubNativeNcx *ncx;
    xmlDocPtr doc;
    int code = epub_native_xml_parse(xml_content, xml_length, "ncx", &doc);

    if (code != EPUB_NATIVE_OK)
        return code;
    ncx = malloc(sizeof *ncx);
    if (ncx == NULL) {
        xmlFreeDoc(doc);
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for an NCX document");
    }
    ncx->doc = doc;
    *out_doc = ncx;
    return EPUB_NATIVE_OK;
}

void epub_native_ncx_free(EpubNativeNcx *doc)
{
    if (doc == NULL)
        return;
    xmlFreeDoc(doc->doc);
    free(doc);
}

typedef struct {
    EpubNativeTOCReference *refs;
    long long count;
} TocList;

/* Appends every navPoint child of parent, each followed by its own navPoints. */
static int collect_nav_points(xmlNodePtr parent, TocList *list)
{
    for (xmlNodePtr point = epub_native_xml_child(parent, "navPoint"); point != NULL; point = epub_native_xml_next(point->next, "navPoint")) {
        EpubNativeTOCReference *grown = realloc(list->refs, (size_t)(list->count + 1) * sizeof *grown);
        EpubNativeTOCReference *ref;
        xmlNodePtr label = epub_native_xml_child(epub_native_xml_child(point, "navLabel"), "text");
        char *src = epub_native_xml_attr(epub_native_xml_child(point, "content"), "src");
        char *order = epub_native_xml_attr(point, "playOrder");
        int code;

        if (grown == NULL) {
            xmlFree(src);
            xmlFree(order);
            return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory reading the table of contents");
        }
        list->refs = grown;
        ref = &grown[list->count++];
        ref->title = label != NULL ? epub_native_xml_text(label) : strdup("");
        ref->href = strdup(src != NULL ? src : "");
        ref->play_order = order != NULL ? atoi(order) : 0;
        ref->has_children = epub_native_xml_child(point, "navPoint") != NULL;
        xmlFree(src);
        xmlFree(order);
        if (ref->title == NULL || ref->href == NULL)
            return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory reading the table of contents");
        code = collect_nav_points(point, list);
        if (code != EPUB_NATIVE_OK)
            return code;
    }
    return EPUB_NATIVE_OK;
}

int epub_native_ncx_get_toc_references(EpubNativeNcx *doc, EpubNativeTOCReference **out_refs, long long *out_count)
{
    TocList list = { NULL, 0 };
    int code;

    if (doc == NULL || out_refs == NULL || out_count == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "a NULL argument to get_toc_references");
    code = collect_nav_points(epub_native_xml_child(xmlDocGetRootElement(doc->doc), "navMap"), &list);
    if (code != EPUB_NATIVE_OK) {
        epub_native_ncx_free_toc_references(list.refs, list.count);
        return code;
    }
    *out_refs = list.refs;
    *out_count = list.count;
    return EPUB_NATIVE_OK;
}

void epub_native_ncx_free_toc_references(EpubNativeTOCReference *refs, long long count)
{
    if (refs == NULL)
        return;
    for (long long i = 0; i < count; i++) {
        free(refs[i].title);
        free(refs[i].href);
    }
    free(refs);
}

/* A fresh writer into buffer, with the UTF-8 XML declaration written; NULL (recorded) when out of memory. */
static xmlTextWriterPtr start_writer(xmlBufferPtr *buffer)
{
    xmlTextWriterPtr writer;

    *buffer = xmlBufferCreate();
    writer = *buffer != NULL ? xmlNewTextWriterMemory(*buffer, 0) : NULL;
    if (writer != NULL && xmlTextWriterStartDocument(writer, NULL, "UTF-8", NULL) >= 0) {
        xmlTextWriterSetIndent(writer, 1);
        return writer;
    }
    xmlFreeTextWriter(writer);
    xmlBufferFree(*buffer);
    epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for an XML writer");
    return NULL;
}

/* Ends the document and hands out a copy of what was written; failed tells whether a write failed. */
static int finish_writer(xmlTextWriterPtr writer, xmlBufferPtr buffer, int failed, char **out)
{
    int code;

    if (xmlTextWriterEndDocument(writer) < 0)
        failed = 1;
    xmlFreeTextWriter(writer);
    code = failed ? epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "writing the XML document failed")
        : epub_native_copy_string((const char *)xmlBufferContent(buffer), out);
    xmlBufferFree(buffer);
    return code;
}

/* Writes <name>text</name>, or <name><text>text</text></name> with wrapped set; 1 on failure. */
static int write_text(xmlTextWriterPtr writer, const char *name, const char *text, int wrapped)
{
    text = text != NULL ? text : "";
    if (!wrapped)
        return xmlTextWriterWriteElement(writer, BAD_CAST name, BAD_CAST text) < 0;
    return xmlTextWriterStartElement(writer, BAD_CAST name) < 0
        || xmlTextWriterWriteElement(writer, BAD_CAST "text", BAD_CAST text) < 0
        || xmlTextWriterEndElement(writer) < 0;
}

static int write_meta(xmlTextWriterPtr writer, const char *name, const char *content)
{
    return xmlTextWriterStartElement(writer, BAD_CAST "meta") < 0
        || xmlTextWriterWriteAttribute(writer, BAD_CAST "name", BAD_CAST name) < 0
        || xmlTextWriterWriteAttribute(writer, BAD_CAST "content", BAD_CAST content) < 0
        || xmlTextWriterEndElement(writer) < 0;
}

int epub_native_ncx_write(const char **identifiers, long long identifier_count, const char *title,
                          const char **authors, long long author_count,
                          const EpubNativeTOCReference *toc_refs, long long toc_count, char **out_xml)
{
    xmlBufferPtr buffer;
    xmlTextWriterPtr writer;
    int failed;

    if (title == NULL || out_xml == NULL || identifier_count < 0 || author_count < 0 || toc_count < 0
        || (identifiers == NULL && identifier_count > 0) || (authors == NULL && author_count > 0)
        || (toc_refs == NULL && toc_count > 0))
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "a NULL title or array, or a negative count, for ncx_write");
    writer = start_writer(&buffer);
    if (writer == NULL)
        return EPUB_NATIVE_ERROR_NO_MEMORY;
    failed = xmlTextWriterStartElementNS(writer, NULL, BAD_CAST "ncx", BAD_CAST "http://www.daisy.org/z3986/2005/ncx/") < 0
        || xmlTextWriterWriteAttribute(writer, BAD_CAST "version", BAD_CAST "2005-1") < 0
        || xmlTextWriterStartElement(writer, BAD_CAST "head") < 0
        || write_meta(writer, "dtb:uid", identifier_count > 0 && identifiers[0] != NULL ? identifiers[0] : "")
        || write_meta(writer, "dtb:depth", "1")
        || write_meta(writer, "dtb:totalPageCount", "0")
        || write_meta(writer, "dtb:maxPageNumber", "0")
        || xmlTextWriterEndElement(writer) < 0
        || write_text(writer, "docTitle", title, 1);
    for (long long i = 0; i < author_count && !failed; i++)
        failed = write_text(writer, "docAuthor", authors[i], 1);
    failed = failed || xmlTextWriterStartElement(writer, BAD_CAST "navMap") < 0;
    for (long long i = 0; i < toc_count && !failed; i++) {
        failed = xmlTextWriterStartElement(writer, BAD_CAST "navPoint") < 0
            || xmlTextWriterWriteFormatAttribute(writer, BAD_CAST "id", "navPoint-%lld", i + 1) < 0
            || xmlTextWriterWriteFormatAttribute(writer, BAD_CAST "playOrder", "%lld",
                                                 toc_refs[i].play_order > 0 ? (long long)toc_refs[i].play_order : i + 1) < 0
            || write_text(writer, "navLabel", toc_refs[i].title, 1)
            || xmlTextWriterStartElement(writer, BAD_CAST "content") < 0
            || xmlTextWriterWriteAttribute(writer, BAD_CAST "src", BAD_CAST (toc_refs[i].href != NULL ? toc_refs[i].href : "")) < 0
            || xmlTextWriterEndElement(writer) < 0
            || xmlTextWriterEndElement(writer) < 0;
    }
    return finish_writer(writer, buffer, failed, out_xml);
}

int epub_native_nav_create(const char *title, const EpubNativeTOCReference *toc_refs, long long toc_count, char **out_xhtml)
{
    xmlBufferPtr buffer;
    xmlTextWriterPtr writer;
    int failed;

    if (title == NULL || out_xhtml == NULL || toc_count < 0 || (toc_refs == NULL && toc_count > 0))
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "a NULL title or array, or a negative count, for nav_create");
    writer = start_writer(&buffer);
    if (writer == NULL)
        return EPUB_NATIVE_ERROR_NO_MEMORY;
    failed = xmlTextWriterStartElementNS(writer, NULL, BAD_CAST "html", BAD_CAST "http://www.w3.org/1999/xhtml") < 0
        || xmlTextWriterWriteAttribute(writer, BAD_CAST "xmlns:epub", BAD_CAST "http://www.idpf.org/2007/ops") < 0
        || xmlTextWriterStartElement(writer, BAD_CAST "head") < 0
        || write_text(writer, "title", title, 0)
        || xmlTextWriterEndElement(writer) < 0
        || xmlTextWriterStartElement(writer, BAD_CAST "body") < 0
        || xmlTextWriterStartElement(writer, BAD_CAST "nav") < 0
        || xmlTextWriterWriteAttribute(writer, BAD_CAST "epub:type", BAD_CAST "toc") < 0
        || xmlTextWriterWriteAttribute(writer, BAD_CAST "id", BAD_CAST "toc") < 0
        || write_text(writer, "h1", title, 0)
        || xmlTextWriterStartElement(writer, BAD_CAST "ol") < 0;
    for (long long i = 0; i < toc_count && !failed; i++) {
        failed = xmlTextWriterStartElement(writer, BAD_CAST "li") < 0
            || xmlTextWriterStartElement(writer, BAD_CAST "a") < 0
            || xmlTextWriterWriteAttribute(writer, BAD_CAST "href", BAD_CAST (toc_refs[i].href != NULL ? toc_refs[i].href : "")) < 0
            || xmlTextWriterWriteString(writer, BAD_CAST (toc_refs[i].title != NULL ? toc_refs[i].title : "")) < 0
            || xmlTextWriterEndElement(writer) < 0
            || xmlTextWriterEndElement(writer) < 0;
    }
    return finish_writer(writer, buffer, failed, out_xhtml);
}
