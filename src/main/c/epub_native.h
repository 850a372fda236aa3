/* epub_native.h: the C API of libepub_native, bound from Java by EpubNativeHeaders. */
#ifndef EPUB_NATIVE_H
#define EPUB_NATIVE_H

#ifdef __cplusplus
extern "C" {
#endif

#define EPUB_NATIVE_OK 0
#define EPUB_NATIVE_ERROR_INVALID_ARGUMENT -1
#define EPUB_NATIVE_ERROR_PARSE -2
#define EPUB_NATIVE_ERROR_NOT_FOUND -3
#define EPUB_NATIVE_ERROR_IO -4
#define EPUB_NATIVE_ERROR_UNSUPPORTED -5
#define EPUB_NATIVE_ERROR_NO_MEMORY -6

#define EPUB_NATIVE_IMAGE_UNKNOWN 0
#define EPUB_NATIVE_IMAGE_JPEG 1
#define EPUB_NATIVE_IMAGE_PNG 2
#define EPUB_NATIVE_IMAGE_WEBP 3

typedef struct {
    char *title;
    char *href;
    int play_order;
    int has_children;
} EpubNativeTOCReference;

typedef int (*EpubNativeArchiveReadCallback)(const void *data, long long length, void *user_data);

typedef struct EpubNativePackage EpubNativePackage;
typedef struct EpubNativeNcx EpubNativeNcx;
typedef struct EpubNativeHtmlCleaner EpubNativeHtmlCleaner;
typedef struct EpubNativeEncodingDetector EpubNativeEncodingDetector;
typedef struct EpubNativeArchive EpubNativeArchive;

/* Common */
void epub_native_string_free(char *str);
const char *epub_native_get_version(void);
const char *epub_native_get_last_error(void);

/* OPF package document */
int epub_native_package_parse(const char *xml_content, long long xml_length, EpubNativePackage **out_doc);
void epub_native_package_free(EpubNativePackage *doc);
const char *epub_native_package_get_id(EpubNativePackage *doc);
int epub_native_package_get_manifest_item(EpubNativePackage *doc, const char *item_id, char **out_href, char **out_media_type);
int epub_native_package_get_spine_items(EpubNativePackage *doc, char ***out_ids, long long *out_count);
void epub_native_package_free_spine_items(char **ids, long long count);
int epub_native_package_get_all_manifest_items(EpubNativePackage *doc, char ***out_ids, long long *out_count);
int epub_native_package_get_cover(EpubNativePackage *doc, char **out_cover_href);
int epub_native_package_get_metadata(EpubNativePackage *doc, const char *metadata_name, char **out_value);

/* NCX table of contents and EPUB 3 navigation document */
int epub_native_ncx_parse(const char *xml_content, long long xml_length, EpubNativeNcx **out_doc);
void epub_native_ncx_free(EpubNativeNcx *doc);
int epub_native_ncx_get_toc_references(EpubNativeNcx *doc, EpubNativeTOCReference **out_refs, long long *out_count);
void epub_native_ncx_free_toc_references(EpubNativeTOCReference *refs, long long count);
int epub_native_ncx_write(const char **identifiers, long long identifier_count, const char *title,
                          const char **authors, long long author_count,
                          const EpubNativeTOCReference *toc_refs, long long toc_count, char **out_xml);
int epub_native_nav_create(const char *title, const EpubNativeTOCReference *toc_refs, long long toc_count, char **out_xhtml);

/* HTML to XHTML */
int epub_native_html_cleaner_create(EpubNativeHtmlCleaner **out_cleaner);
void epub_native_html_cleaner_free(EpubNativeHtmlCleaner *cleaner);
int epub_native_html_clean(EpubNativeHtmlCleaner *cleaner, const char *html_content, long long html_length,
                           const char *output_encoding, char **out_xhtml, long long *out_length);

/* Text encodings */
int epub_native_encoding_detector_create(EpubNativeEncodingDetector **out_detector);
void epub_native_encoding_detector_free(EpubNativeEncodingDetector *detector);
int epub_native_detect_encoding(EpubNativeEncodingDetector *detector, const char *data, long long data_length,
                                char **out_encoding, int *out_confidence);
int epub_native_convert_to_utf8(const char *source_encoding, const char *source_data, long long source_length,
                                char **out_utf8, long long *out_utf8_length);

/* ZIP archives */
int epub_native_archive_open(const char *filepath, EpubNativeArchive **out_archive);
int epub_native_archive_open_memory(const void *data, long long data_length, EpubNativeArchive **out_archive);
void epub_native_archive_free(EpubNativeArchive *archive);
int epub_native_archive_list_entries(EpubNativeArchive *archive, char ***out_entries, long long *out_count);
void epub_native_archive_free_string_array(char **entries, long long count);
int epub_native_archive_read_entry(EpubNativeArchive *archive, const char *entry_path,
                                   unsigned char **out_data, long long *out_data_length);
int epub_native_archive_entry_exists(EpubNativeArchive *archive, const char *entry_path);
int epub_native_archive_read_entry_to_callback(EpubNativeArchive *archive, const char *entryPath,
                                               EpubNativeArchiveReadCallback callback, void *userData);

/* Images */
int epub_native_image_has_jpeg(void);
int epub_native_image_has_png(void);
int epub_native_image_has_webp(void);
int epub_native_image_get_dimensions(const unsigned char *data, long long data_length,
                                     int *out_width, int *out_height, int *out_format);
int epub_native_jpeg_optimize(const unsigned char *data, long long data_length,
                              unsigned char **out_data, long long *out_length);
int epub_native_jpeg_compress(const unsigned char *data, long long data_length, int quality, int progressive,
                              unsigned char **out_data, long long *out_length);
int epub_native_png_optimize(const unsigned char *data, long long data_length, int strip_ancillary,
                             unsigned char **out_data, long long *out_length);
int epub_native_webp_encode(const unsigned char *rgba_pixels, int width, int height, int stride, int quality,
                            unsigned char **out_data, long long *out_length);
int epub_native_image_resize(const unsigned char *data, long long data_length, int target_width, int target_height,
                             int output_format, int quality, unsigned char **out_data, long long *out_length);
void epub_native_image_data_free(unsigned char *data);

#ifdef __cplusplus
}
#endif

#endif
