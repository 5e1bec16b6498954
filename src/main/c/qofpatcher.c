/*
 * Native side of the installer (Patcher.java). Compares the patch host's manifest with the one
 * of the last complete install, then downloads, applies and verifies what changed on a thread of
 * its own, whose progress nativePoll reads.
 *
 * Manifest lines: "<crc32, 8 hex digits> <size in bytes> <relative path>".
 */
#include <jni.h>

#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include <curl/curl.h>
#include <zlib.h>

// The patch host used when Java passes a null base.
#define DEFAULT_BASE "https://patch.selderen.online/"

// Room for a failure's reason.
#define ERR_SIZE 512

typedef struct
{
    unsigned long crc;
    long long     size;
    const char   *path;
    const char   *line;
    int           wanted;   // must be downloaded
} Entry;

typedef struct
{
    char     *raw;          // the manifest as fetched, written locally once installed
    char     *lines;        // a copy cut into lines, which the entries point into
    Entry    *items;
    int       count, files;
    long long bytes;        // size of the wanted files
    int       hasData;
} Plan;

typedef struct
{
    char  *data;
    size_t len;
} Buffer;

// State of the run, read by nativePoll under the lock.
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int             running;
static char            phase[16] = "idle";
static long long       done, total;
static char            error[ERR_SIZE];

// ---- Helpers ------------------------------------------------------------

static void setPhase(const char *name, long long count)
{
    pthread_mutex_lock(&lock);
    snprintf(phase, sizeof phase, "%s", name);
    done  = 0;
    total = count;
    pthread_mutex_unlock(&lock);
}

static void advance(long long n)
{
    pthread_mutex_lock(&lock);
    done += n;
    pthread_mutex_unlock(&lock);
}

static size_t toBuffer(char *p, size_t size, size_t n, void *user)
{
    Buffer *b = user;
    char   *d = realloc(b->data, b->len + size * n + 1);

    if (!d) return 0;
    memcpy(d + b->len, p, size * n);
    b->len += size * n;
    d[b->len] = 0;
    b->data = d;
    return size * n;
}

// Appends to the staged file and counts the bytes as downloaded.
static size_t toFile(char *p, size_t size, size_t n, void *user)
{
    size_t written = fwrite(p, size, n, user) * size;

    advance(written);
    return written;
}

// Fetches url from byte offset from; on failure says why in err.
static int fetch(const char *url, curl_write_callback write, void *target, long long from,
                 char *err)
{
    CURL *c = curl_easy_init();

    if (!c) { snprintf(err, ERR_SIZE, "curl could not start"); return -1; }
    curl_easy_setopt(c, CURLOPT_URL, url);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, write);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, target);
    curl_easy_setopt(c, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(c, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(c, CURLOPT_RESUME_FROM_LARGE, (curl_off_t)from);

    CURLcode r = curl_easy_perform(c);
    curl_easy_cleanup(c);
    if (r != CURLE_OK) snprintf(err, ERR_SIZE, "%s: %s", url, curl_easy_strerror(r));
    return r == CURLE_OK ? 0 : -1;
}

// Reads a whole file, or gives NULL when it cannot be read.
static char *slurp(const char *path)
{
    FILE *f = fopen(path, "rb");
    Buffer b = { calloc(1, 1), 0 };
    char   chunk[4096];
    size_t n;

    if (!f) { free(b.data); return NULL; }
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) toBuffer(chunk, 1, n, &b);
    fclose(f);
    return b.data;
}

// Makes the folders above path.
static void makeParents(const char *path)
{
    char *p = strdup(path);

    for (char *s = strchr(p + 1, '/'); s; s = strchr(s + 1, '/'))
    {
        *s = 0;
        mkdir(p, 0755);
        *s = '/';
    }
    free(p);
}

static long long sizeOf(const char *path)
{
    struct stat st;

    return stat(path, &st) == 0 ? (long long)st.st_size : -1;
}

// True when the file has the entry's size and CRC-32.
static int intact(const char *path, const Entry *e)
{
    FILE         *f = fopen(path, "rb");
    unsigned char chunk[65536];
    uLong         crc = crc32(0, Z_NULL, 0);
    long long     n = 0;
    size_t        r;

    if (!f) return 0;
    while ((r = fread(chunk, 1, sizeof chunk, f)) > 0)
    {
        crc = crc32(crc, chunk, (uInt)r);
        n  += r;
    }
    fclose(f);
    return n == e->size && crc == e->crc;
}

// True when line stands whole, as a line of its own, in text.
static int hasLine(const char *text, const char *line)
{
    size_t len = strlen(line);

    for (const char *s = text; s && (s = strstr(s, line)); s += len)
        if ((s == text || s[-1] == '\n') && strchr("\r\n", s[len])) return 1;
    return 0;
}

static void freePlan(Plan *p)
{
    free(p->raw);
    free(p->lines);
    free(p->items);
}

// ---- Check --------------------------------------------------------------

// Fetches the host's manifest and marks the files to download: those whose line is not in the
// local manifest, or whose installed file is missing or of another size.
static int plan(const char *dir, const char *base, Plan *p, char *err)
{
    char   path[4096];
    Buffer b = { NULL, 0 };

    memset(p, 0, sizeof *p);
    snprintf(path, sizeof path, "%s/manifest", dir);
    char *local = slurp(path);
    p->hasData = local != NULL;

    snprintf(path, sizeof path, "%smanifest", base);
    if (fetch(path, toBuffer, &b, 0, err))
    {
        free(b.data);
        free(local);
        return -1;
    }
    p->raw   = b.data ? b.data : calloc(1, 1);
    p->lines = strdup(p->raw);

    char *save;
    for (char *l = strtok_r(p->lines, "\r\n", &save); l; l = strtok_r(NULL, "\r\n", &save))
    {
        Entry e = { 0 };
        int   at = 0;

        if (sscanf(l, "%lx %lld %n", &e.crc, &e.size, &at) < 2 || !at || !l[at]) continue;
        e.path = l + at;
        e.line = l;

        snprintf(path, sizeof path, "%s/%s", dir, e.path);
        e.wanted = !hasLine(local, l) || sizeOf(path) != e.size;
        if (e.wanted) { p->files++; p->bytes += e.size; }

        p->items = realloc(p->items, (p->count + 1) * sizeof(Entry));
        p->items[p->count++] = e;
    }
    free(local);
    return 0;
}

// ---- Run ----------------------------------------------------------------

typedef struct
{
    char *dir, *base;
} Job;

// Downloads each wanted file into .patch/, going on from what a staged file already holds.
static int download(const Job *j, Plan *p, char *err)
{
    char staged[4096], url[4096];

    setPhase("downloading", p->bytes);
    for (int i = 0; i < p->count; i++)
    {
        Entry *e = &p->items[i];
        if (!e->wanted) continue;

        snprintf(staged, sizeof staged, "%s/.patch/%s", j->dir, e->path);
        snprintf(url, sizeof url, "%s%s", j->base, e->path);
        makeParents(staged);

        FILE *f = fopen(staged, "ab");
        if (!f)
        {
            snprintf(err, ERR_SIZE, "%s: %s", staged, strerror(errno));
            return -1;
        }
        long long have = sizeOf(staged);
        advance(have < e->size ? have : e->size);

        int failed = have < e->size && fetch(url, toFile, f, have, err);
        fclose(f);
        if (failed) return -1;
    }
    return 0;
}

// Moves the staged files into place.
static int apply(const Job *j, Plan *p, char *err)
{
    char staged[4096], target[4096];

    setPhase("applying", p->files);
    for (int i = 0; i < p->count; i++)
    {
        Entry *e = &p->items[i];
        if (!e->wanted) continue;

        snprintf(staged, sizeof staged, "%s/.patch/%s", j->dir, e->path);
        snprintf(target, sizeof target, "%s/%s", j->dir, e->path);
        makeParents(target);
        if (rename(staged, target))
        {
            snprintf(err, ERR_SIZE, "%s: %s", target, strerror(errno));
            return -1;
        }
        advance(1);
    }
    return 0;
}

// Checks every file of the manifest; a bad one is removed so that the next run fetches it.
static int verify(const Job *j, Plan *p, char *err)
{
    char path[4096];
    int  bad = 0;

    setPhase("verifying", p->count);
    for (int i = 0; i < p->count; i++)
    {
        snprintf(path, sizeof path, "%s/%s", j->dir, p->items[i].path);
        if (!intact(path, &p->items[i]))
        {
            if (!bad++) snprintf(err, ERR_SIZE, "%s: damaged", p->items[i].path);
            remove(path);
        }
        advance(1);
    }
    return bad ? -1 : 0;
}

// Records the install as complete by writing the host's manifest locally.
static int record(const Job *j, Plan *p, char *err)
{
    char  path[4096];
    FILE *f;

    snprintf(path, sizeof path, "%s/manifest", j->dir);
    makeParents(path);
    if (!(f = fopen(path, "wb")) || fwrite(p->raw, 1, strlen(p->raw), f) != strlen(p->raw))
        snprintf(err, ERR_SIZE, "%s: %s", path, strerror(errno));
    if (f) fclose(f);
    return err[0] ? -1 : 0;
}

static void *run(void *arg)
{
    Job  *j = arg;
    Plan  p;
    char  err[ERR_SIZE] = "";

    if (plan(j->dir, j->base, &p, err) == 0)
    {
        if (!download(j, &p, err) && !apply(j, &p, err) && !verify(j, &p, err))
            record(j, &p, err);
        freePlan(&p);
    }

    pthread_mutex_lock(&lock);
    snprintf(phase, sizeof phase, "%s", err[0] ? "failed" : "done");
    snprintf(error, sizeof error, "%s", err);
    running = 0;
    pthread_mutex_unlock(&lock);

    free(j->dir);
    free(j->base);
    free(j);
    return NULL;
}

// ---- JNI ----------------------------------------------------------------

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    curl_global_init(CURL_GLOBAL_DEFAULT);
    return JNI_VERSION_1_6;
}

static char *copyString(JNIEnv *env, jstring s, const char *fallback)
{
    if (!s) return strdup(fallback);

    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char       *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT jstring JNICALL
Java_online_selderen_wyd_Patcher_nativeCheck(JNIEnv *env, jclass cls, jstring gameDir,
                                             jstring base)
{
    char *dir = copyString(env, gameDir, ""), *host = copyString(env, base, DEFAULT_BASE);
    char  err[ERR_SIZE], json[128];
    Plan  p;
    int   ok = plan(dir, host, &p, err) == 0;

    snprintf(json, sizeof json, "{\"state\":\"%s\",\"hasData\":%s,\"bytes\":%lld}",
             !ok ? "error" : p.files ? "needed" : "uptodate",
             p.hasData ? "true" : "false", p.bytes);
    if (ok) freePlan(&p);
    free(dir);
    free(host);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL
Java_online_selderen_wyd_Patcher_nativeStart(JNIEnv *env, jclass cls, jstring gameDir,
                                             jstring base)
{
    pthread_mutex_lock(&lock);
    if (running) { pthread_mutex_unlock(&lock); return; }

    Job *j = malloc(sizeof *j);
    j->dir  = copyString(env, gameDir, "");
    j->base = copyString(env, base, DEFAULT_BASE);
    running = 1;
    snprintf(phase, sizeof phase, "downloading");
    done = total = 0;
    error[0] = 0;

    pthread_t t;
    pthread_create(&t, NULL, run, j);
    pthread_detach(t);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL
Java_online_selderen_wyd_Patcher_nativePoll(JNIEnv *env, jclass cls)
{
    char json[1200], text[1024];
    int  n = 0;

    pthread_mutex_lock(&lock);
    // The error goes into a JSON string: quotes and backslashes are escaped.
    for (const char *s = error; *s && n < (int)sizeof text - 2; s++)
    {
        if (*s == '"' || *s == '\\') text[n++] = '\\';
        text[n++] = (unsigned char)*s < ' ' ? ' ' : *s;
    }
    text[n] = 0;
    snprintf(json, sizeof json,
             "{\"phase\":\"%s\",\"done\":%lld,\"total\":%lld,\"error\":\"%s\"}",
             phase, done, total, text);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, json);
}
