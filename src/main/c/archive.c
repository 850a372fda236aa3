/* archive.c: ZIP archives (an EPUB file is one) read with libzip. */
#include <stdlib.h>
#include <string.h>

#include <zip.h>

#include "internal.h"

#define CHUNK_SIZE 65536

struct EpubNativeArchive {
    zip_t *zip;
};

static int wrap(zip_t *zip, EpubNativeArchive **out_archive)
{
    EpubNativeArchive *archive = malloc(sizeof *archive);

    if (archive == NULL) {
        zip_discard(zip);
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for an archive");
    }
    archive->zip = zip;
    *out_archive = archive;
    return EPUB_NATIVE_OK;
}

int epub_native_archive_open(const char *filepath, EpubNativeArchive **out_archive)
{
    zip_error_t error;
    zip_t *zip;
    int code;

    if (filepath == NULL || out_archive == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no path or out argument for archive_open");
    zip = zip_open(filepath, ZIP_RDONLY, &code);
    if (zip == NULL) {
        zip_error_init_with_code(&error, code);
        code = epub_native_fail(EPUB_NATIVE_ERROR_IO, "cannot open '%s' as a ZIP archive: %s", filepath, zip_error_strerror(&error));
        zip_error_fini(&error);
        return code;
    }
    return wrap(zip, out_archive);
}

int epub_native_archive_open_memory(const void *data, long long data_length, EpubNativeArchive **out_archive)
{
    zip_error_t error;
    zip_source_t *source;
    zip_t *zip;
    void *copy;

    if (data == NULL || out_archive == NULL || data_length <= 0)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no data, or a length out of range, for archive_open_memory");
    copy = malloc((size_t)data_length);
    if (copy == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory copying an archive");
    memcpy(copy, data, (size_t)data_length);
    zip_error_init(&error);
    source = zip_source_buffer_create(copy, (zip_uint64_t)data_length, 1, &error);
    if (source == NULL)
        free(copy);
    zip = source != NULL ? zip_open_from_source(source, ZIP_RDONLY, &error) : NULL;
    if (zip == NULL) {
        int code = epub_native_fail(EPUB_NATIVE_ERROR_IO, "the data is not a ZIP archive: %s", zip_error_strerror(&error));

        zip_source_free(source);
        zip_error_fini(&error);
        return code;
    }
    zip_error_fini(&error);
    return wrap(zip, out_archive);
}

void epub_native_archive_free(EpubNativeArchive *archive)
{
    if (archive == NULL)
        return;
    zip_discard(archive->zip);
    free(archive);
}

int epub_native_archive_list_entries(EpubNativeArchive *archive, char ***out_entries, long long *out_count)
{
    char **entries = NULL;
    long long count = 0;
    zip_int64_t total;

    if (archive == NULL || out_entries == NULL || out_count == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "a NULL argument to archive_list_entries");
    total = zip_get_num_entries(archive->zip, 0);
    for (zip_int64_t i = 0; i < total; i++) {
        const char *name = zip_get_name(archive->zip, (zip_uint64_t)i, ZIP_FL_ENC_GUESS);
        int code;

        if (name == NULL) {
            epub_native_free_strings(entries, count);
            return epub_native_fail(EPUB_NATIVE_ERROR_IO, "cannot read entry %lld's name: %s", (long long)i, zip_strerror(archive->zip));
        }
        code = epub_native_append_string(&entries, &count, name);
        if (code != EPUB_NATIVE_OK)
            return code;
    }
    *out_entries = entries;
    *out_count = count;
    return EPUB_NATIVE_OK;
}

void epub_native_archive_free_string_array(char **entries, long long count)
{
    epub_native_free_strings(entries, count);
}

/* Opens the entry for reading; NOT_FOUND or IO (recorded) when that fails. */
static int open_entry(EpubNativeArchive *archive, const char *entry_path, zip_file_t **out_file)
{
    if (archive == NULL || entry_path == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no archive or entry path");
    if (zip_name_locate(archive->zip, entry_path, 0) < 0)
        return epub_native_fail(EPUB_NATIVE_ERROR_NOT_FOUND, "no entry '%s' in the archive", entry_path);
    *out_file = zip_fopen(archive->zip, entry_path, 0);
    if (*out_file == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_IO, "cannot open entry '%s': %s", entry_path, zip_strerror(archive->zip));
    return EPUB_NATIVE_OK;
}

int epub_native_archive_read_entry(EpubNativeArchive *archive, const char *entry_path,
                                   unsigned char **out_data, long long *out_data_length)
{
    zip_file_t *file;
    zip_stat_t stat;
    unsigned char *data;
    zip_uint64_t size;
    zip_uint64_t done = 0;
    zip_int64_t n = 1;
    int code;

    if (out_data == NULL || out_data_length == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "a NULL out argument to archive_read_entry");
    code = open_entry(archive, entry_path, &file);
    if (code != EPUB_NATIVE_OK)
        return code;
    zip_stat_init(&stat);
    size = zip_stat(archive->zip, entry_path, 0, &stat) == 0 && (stat.valid & ZIP_STAT_SIZE) ? stat.size : 0;
    data = malloc((size_t)size + 1);
    /* Reads on to the end of the data, where libzip checks the CRC. */
    while (data != NULL && n > 0) {
        n = zip_fread(file, data + done, size + 1 - done);
        if (n > 0)
            done += (zip_uint64_t)n;
    }
    if (data == NULL)
        code = epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory reading '%s'", entry_path);
    else if (n < 0 || done != size)
        code = epub_native_fail(EPUB_NATIVE_ERROR_IO, "cannot read entry '%s': %s", entry_path, zip_file_strerror(file));
    zip_fclose(file);
    if (code != EPUB_NATIVE_OK) {
        free(data);
        return code;
    }
    data[size] = '\0';
    *out_data = data;
    *out_data_length = (long long)size;
    return EPUB_NATIVE_OK;
}

int epub_native_archive_entry_exists(EpubNativeArchive *archive, const char *entry_path)
{
    return archive != NULL && entry_path != NULL && zip_name_locate(archive->zip, entry_path, 0) >= 0;
}

int epub_native_archive_read_entry_to_callback(EpubNativeArchive *archive, const char *entryPath,
                                               EpubNativeArchiveReadCallback callback, void *userData)
{
    zip_file_t *file;
    unsigned char *chunk;
    int code;

    if (callback == NULL)
        return epub_native_fail(EPUB_NATIVE_ERROR_INVALID_ARGUMENT, "no callback for archive_read_entry_to_callback");
    code = open_entry(archive, entryPath, &file);
    if (code != EPUB_NATIVE_OK)
        return code;
    chunk = malloc(CHUNK_SIZE);
    if (chunk == NULL)
        code = epub_native_fail(EPUB_NATIVE_ERROR_NO_MEMORY, "out of memory for a read buffer");
    while (code == EPUB_NATIVE_OK) {
        zip_int64_t n = zip_fread(file, chunk, CHUNK_SIZE);

        if (n == 0)
            break;
        if (n < 0)
            code = epub_native_fail(EPUB_NATIVE_ERROR_IO, "cannot read entry '%s': %s", entryPath, zip_file_strerror(file));
        else
            code = callback(chunk, (long long)n, userData);
    }
    free(chunk);
    zip_fclose(file);
    return code;
}
