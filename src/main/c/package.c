/* package.c: reading OPF package documents. */
#include <stdlib.h>
#include <string.h>

#include <libxml/parser.h>

#include "internal.h"

struct EpubNativePackage {
    xmlDocPtr doc;
    xmlNodePtr metadata;
    xmlNodePtr manifest;
    xmlNodePtr spine;
    char *id;
};

/* The text of the dc:identifier named by unique-identifier, else of the first one, else NULL. */
static char *find_identifier(xmlNodePtr root, xmlNodePtr metadata)
{
    char *unique = epub_native_xml_attr(root, "unique-identifier");
    xmlNodePtr first = epub_native_xml_child(metadata, "identifier");
    xmlNodePtr chosen = first;

    for (xmlNodePtr node = first; unique != NULL && node != NULL; node = epub_native_xml_next(node->next, "identifier")) {
        char *id = epub_native_xml_attr(node, "id");
        int match = id != NULL && strcmp(id, unique) == 0;

        xmlFree(id);
        if (match) {
            chosen = node;
            break;
        }
    }
    xmlFree(unique);
    return chosen != NULL ? epub_native_xml_text(chosen) : NULL;
}

int epub_native_package_parse(const char *xml_content, long long xml_length, EpubNativePackage **out_doc)
{
    EpubNativePackage *package;
    xmlDocPtr doc;
    xmlNodePtr root;
    int code = epub_native_xml_parse(xml_content, xml_length, "package", &doc);

    if (code != EPUB_NATIVE_OK)
        return code;
    package = calloc(1, sizeof *package);
    if (package == NULL) {
        xmlFreeDoc(doc);
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for a package document");
    }
    root = xmlDocGetRootElement(doc);
    package->doc = doc;
    package->metadata = epub_native_xml_child(root, "metadata");
    package->manifest = epub_native_xml_child(root, "manifest");
    package->spine = epub_native_xml_child(root, "spine");
    package->id = find_identifier(root, package->metadata);
    *out_doc = package;
    return EPUB_NATIVE_OK;
}

void epub_native_package_free(EpubNativePackage *doc)
{
    if (doc == NULL)
        return;
    xmlFreeDoc(doc->doc);
    free(doc->id);
    free(doc);
}

const char *epub_native_package_get_id(EpubNativePackage *doc)
{
    return doc != NULL ? doc->id : NULL;
}

/* The manifest item whose attribute has the value, or NULL. */
static xmlNodePtr find_item(EpubNativePackage *doc, const char *attribute, const char *value)
{
    for (xmlNodePtr item = epub_native_xml_child(doc->manifest, "item"); item != NULL; item = epub_native_xml_next(item->next, "item")) {
        char *actual = epub_native_xml_attr(item, attribute);
        int match = actual != NULL && strcmp(actual, value) == 0;

        xmlFree(actual);
        if (match)
            return item;
    }
    return NULL;
}

/* Copies the attribute's value, or "" when the node has none. */
static int copy_attr(xmlNodePtr node, const char *name, char **out)
{
    char *value = epub_native_xml_attr(node, name);
    int code = epub_native_copy_string(value != NULL ? value : "", out);

    xmlFree(value);
    return code;
}

int epub_native_package_get_manifest_item(EpubNativePackage *doc, const char *item_id, char **out_href, char **out_media_type)
{
    xmlNodePtr item;
    char *href;
    int code;

    if (doc == NULL || item_id == NULL || out_href == NULL || out_media_type == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "a NULL argument to get_manifest_item");
    item = find_item(doc, "id", item_id);
    if (item == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_NOT_FOUND, "no manifest item with id '%s'", item_id);
    code = copy_attr(item, "href", &href);
    if (code != EPUB_NATIVE_OK)
        return code;
    code = copy_attr(item, "media-type", out_media_type);
    if (code != EPUB_NATIVE_OK) {
        free(href);
        return code;
    }
    *out_href = href;
    return EPUB_NATIVE_OK;
}

/* The values of one attribute of each child element called name, in order. */
static int list_attr(xmlNodePtr parent, const char *name, const char *attribute, char ***out_ids, long long *out_count)
{
    char **ids = NULL;
    long long count = 0;

    if (out_ids == NULL || out_count == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "a NULL out argument");
    for (xmlNodePtr node = epub_native_xml_child(parent, name); node != NULL; node = epub_native_xml_next(node->next, name)) {
        char *value = epub_native_xml_attr(node, attribute);
        int code = epub_native_append_string(&ids, &count, value != NULL ? value : "");

        xmlFree(value);
        if (code != EPUB_NATIVE_OK)
            return code;
    }
    *out_ids = ids;
    *out_count = count;
    return EPUB_NATIVE_OK;
}

int epub_native_package_get_spine_items(EpubNativePackage *doc, char ***out_ids, long long *out_count)
{
    if (doc == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no package document");
    return list_attr(doc->spine, "itemref", "idref", out_ids, out_count);
}

void epub_native_package_free_spine_items(char **ids, long long count)
{
    epub_native_free_strings(ids, count);
}

int epub_native_package_get_all_manifest_items(EpubNativePackage *doc, char ***out_ids, long long *out_count)
{
    if (doc == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no package document");
    return list_attr(doc->manifest, "item", "id", out_ids, out_count);
}

/* Whether the space-separated list holds token. */
static int has_token(const char *list, const char *token)
{
    size_t length = strlen(token);

    while (list != NULL && *list != '\0') {
        list += strspn(list, " \t\n\r");
        if (strncmp(list, token, length) == 0 && strchr(" \t\n\r", list[length]) != NULL)
            return 1;
        list += strcspn(list, " \t\n\r");
    }
    return 0;
}

/* The element within metadata (depth first) that matches; see epub_native_package_get_metadata. */
static xmlNodePtr find_metadata(xmlNodePtr parent, const char *name, int pass)
{
    for (xmlNodePtr node = parent != NULL ? parent->children : NULL; node != NULL; node = node->next) {
        xmlNodePtr found = NULL;

        if (node->type != XML_ELEMENT_NODE)
            continue;
        if (pass == 0) {
            const char *colon = strchr(name, ':');

            if (colon == NULL ? strcmp((const char *)node->name, name) == 0
                : node->ns != NULL && node->ns->prefix != NULL && strcmp(colon + 1, (const char *)node->name) == 0
                  && strncmp(name, (const char *)node->ns->prefix, (size_t)(colon - name)) == 0
                  && node->ns->prefix[colon - name] == '\0')
                return node;
        } else if (strcmp((const char *)node->name, "meta") == 0) {
            char *value = epub_native_xml_attr(node, pass == 1 ? "name" : "property");
            int match = value != NULL && strcmp(value, name) == 0;

            xmlFree(value);
            if (match)
                return node;
        }
        found = find_metadata(node, name, pass);
        if (found != NULL)
            return found;
    }
    return NULL;
}

int epub_native_package_get_cover(EpubNativePackage *doc, char **out_cover_href)
{
    xmlNodePtr item = NULL;
    xmlNodePtr meta;

    if (doc == NULL || out_cover_href == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "a NULL argument to get_cover");
    for (xmlNodePtr node = epub_native_xml_child(doc->manifest, "item"); node != NULL && item == NULL; node = epub_native_xml_next(node->next, "item")) {
        char *properties = epub_native_xml_attr(node, "properties");

        if (has_token(properties, "cover-image"))
            item = node;
        xmlFree(properties);
    }
    meta = item == NULL ? find_metadata(doc->metadata, "cover", 1) : NULL;
    if (meta != NULL) {
        char *content = epub_native_xml_attr(meta, "content");

        item = content != NULL ? find_item(doc, "id", content) : NULL;
        xmlFree(content);
    }
    if (item == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_NOT_FOUND, "the package names no cover image");
    return copy_attr(item, "href", out_cover_href);
}

int epub_native_package_get_metadata(EpubNativePackage *doc, const char *metadata_name, char **out_value)
{
    xmlNodePtr node;
    char *value;

    if (doc == NULL || metadata_name == NULL || out_value == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "a NULL argument to get_metadata");
    node = find_metadata(doc->metadata, metadata_name, 0);
    if (node != NULL) {
        value = epub_native_xml_text(node);
    } else if ((node = find_metadata(doc->metadata, metadata_name, 1)) != NULL) {
        char *content = epub_native_xml_attr(node, "content");

        value = strdup(content != NULL ? content : "");
        xmlFree(content);
    } else if ((node = find_metadata(doc->metadata, metadata_name, 2)) != NULL) {
        value = epub_native_xml_text(node);
    } else {
        return epub_native_fail(EPUB_NATIVE_ERROR_NOT_FOUND, "no metadata named '%s'", metadata_name);
    }
    if (value == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory copying metadata");
    *out_value = value;
    return EPUB_NATIVE_OK;
}
