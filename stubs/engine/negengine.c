/*
 * STAND-IN, not the product's code: libnegengine.so stands in for the app's native scraping engine,
 * which the tree does not hold. It implements the natives of com.lorsalix.myreader.Driver.NEGInterface:
 * GetFreePort searches for a free loopback TCP port; Init starts a loopback HTTP server on
 * 127.0.0.1:port that answers the app's neg* requests from the made-up books in stubs/books (found
 * through the system property negengine.books, else the environment variable NEGENGINE_BOOKS, else
 * "stubs/books" under the working directory); FindSimlarestChapterIndex matches chapter names by the
 * longest common subsequence of their text without the "Chapter N"/"Ch.N" numbering; a negcachenovel
 * request caches a whole book from a thread attached to the JVM, reporting through the static
 * NEGInterface.OnCacheNovelBegin/OnCacheNovelCachePerChapter/OnCacheNovelEnd as the real engine
 * would; CancelTask cancels such a task; Release stops the server. What it takes from the web (a
 * book's cover, for negcover) it fetches as the real engine does, through a JNIHttpDriver that Init
 * creates and Begin()s: AddHttpTask, then LoopHttpTask until its two loop callbacks have the result.
 * Its web is the book site of the server stand-in (stubs/java/stubs/BookSitePart.java) at 127.0.0.1
 * on the port of the system property stub.port (default 18090, as StubServer).
 * Replies with fmt=ztext are a 4-byte little-endian length of the text, then the zlib-deflated
 * UTF-8 text. Built by the pom (gcc ... -lz) into target/native/libnegengine.so.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#include <zlib.h>

typedef struct { char *name; char *text; } Chapter;

typedef struct {
    char *file, *title, *author;
    char **sources;
    int nsources;
    Chapter *chapters;
    int nchapters;
    int current;                /* -1: the smart source (serves the first source), else a source index */
    int dropped;                /* negdeletenovel dropped it from negnovellist */
} Book;

typedef struct { char *data; size_t len, cap; } Buf;

typedef struct Task {
    int id, book, source, start, end;
    volatile int cancelled;
    struct Task *next;
} Task;

static JavaVM *g_vm;
static jclass g_neg;            /* NEGInterface, as loaded by the class loader that called Init */
static jmethodID g_onBegin, g_onChapter, g_onEnd;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_idle = PTHREAD_COND_INITIALIZER;
static Book *g_books;
static int g_nbooks;
static Task *g_tasks;
static int g_nextTaskId;
static int g_busy;              /* connection and caching threads still running */

static int g_listen = -1;
static volatile int g_running;
static pthread_t g_server;

/* ---------- small helpers ---------- */

static void buf_add(Buf *b, const void *p, size_t n)
{
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void buf_str(Buf *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_line(Buf *b, const char *s) { buf_str(b, s ? s : ""); buf_add(b, "\n", 1); }

static void buf_int(Buf *b, long n)
{
    char t[32];
    snprintf(t, sizeof t, "%ld", n);
    buf_line(b, t);
}

static char *dup_range(const char *s, size_t n)
{
    char *r = malloc(n + 1);
    memcpy(r, s, n);
    r[n] = 0;
    return r;
}

static char *trim(char *s)
{
    while (*s == ' ' || *s == '\t') s++;
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == ' ' || s[n - 1] == '\t' || s[n - 1] == '\r' || s[n - 1] == '\n')) s[--n] = 0;
    return s;
}

/* Decodes UTF-8 into code points; offs (if given) gets each code point's byte offset. */
static int utf8_decode(const char *s, int *cp, int *offs, int max)
{
    const unsigned char *p = (const unsigned char *)s;
    int n = 0;
    while (*p && n < max) {
        int c = *p, len = 1;
        if (c >= 0xF0) { c &= 0x07; len = 4; }
        else if (c >= 0xE0) { c &= 0x0F; len = 3; }
        else if (c >= 0xC0) { c &= 0x1F; len = 2; }
        if (offs) offs[n] = (int)(p - (const unsigned char *)s);
        int k = 1;
        for (; k < len && (p[k] & 0xC0) == 0x80; k++) c = (c << 6) | (p[k] & 0x3F);
        cp[n++] = c;
        p += k;
    }
    if (offs) offs[n] = (int)(p - (const unsigned char *)s);
    return n;
}

static int is_numeral(int c)
{
    static const int zh[] = { 0x3007, 0x96F6, 0x4E00, 0x4E8C, 0x4E24, 0x4E09, 0x56DB, 0x4E94, 0x516D, 0x4E03,
                              0x516B, 0x4E5D, 0x5341, 0x767E, 0x5343, 0x4E07 };
    if (c >= '0' && c <= '9') return 1;
    for (size_t i = 0; i < sizeof zh / sizeof zh[0]; i++)
        if (zh[i] == c) return 1;
    return 0;
}

static int starts_ci(const int *cp, int n, const char *word)
{
    int i = 0;
    for (; word[i]; i++)
        if (i >= n || tolower(cp[i] < 128 ? cp[i] : 0) != word[i]) return 0;
    return i;
}

/* Number of code points of the leading numbering: "Chapter 12 ", "Ch.3 ", "第十二章 ", "12. ". */
static int numbering_length(const int *cp, int n)
{
    int i = 0;
    while (i < n && (cp[i] == ' ' || cp[i] == 0x3000)) i++;
    int k;
    if ((k = starts_ci(cp + i, n - i, "chapter")) || (k = starts_ci(cp + i, n - i, "ch.")) ||
        (k = starts_ci(cp + i, n - i, "ch")))
        i += k;
    else if (i < n && cp[i] == 0x7B2C)                        /* 第 */
        i++;
    while (i < n && cp[i] == ' ') i++;
    int digits = i;
    while (i < n && is_numeral(cp[i])) i++;
    if (i == digits) return 0;
    if (i < n && (cp[i] == 0x7AE0 || cp[i] == 0x56DE || cp[i] == 0x8282)) i++;   /* 章 回 节 */
    while (i < n && (cp[i] == ' ' || cp[i] == '.' || cp[i] == ':' || cp[i] == '-' || cp[i] == 0x3000 ||
                     cp[i] == 0xFF1A || cp[i] == 0x3001)) i++;
    return i;
}

/* The chapter-name text that the similarity compares: numbering dropped (unless that leaves nothing), lower case. */
static int name_text(const int *cp, int n, int *out)
{
    int skip = numbering_length(cp, n);
    if (skip >= n) skip = 0;
    int m = 0;
    for (int i = skip; i < n; i++) out[m++] = cp[i] < 128 ? tolower(cp[i]) : cp[i];
    return m;
}

static int lcs(const int *a, int la, const int *b, int lb)
{
    int *prev = calloc(lb + 1, sizeof(int)), *cur = calloc(lb + 1, sizeof(int));
    for (int i = 1; i <= la; i++) {
        for (int j = 1; j <= lb; j++)
            cur[j] = a[i - 1] == b[j - 1] ? prev[j - 1] + 1 : (prev[j] > cur[j - 1] ? prev[j] : cur[j - 1]);
        int *t = prev; prev = cur; cur = t;
    }
    int r = prev[lb];
    free(prev);
    free(cur);
    return r;
}

/* ---------- the books ---------- */

static void add_book(const char *dir, const char *file)
{
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir, file);
    FILE *f = fopen(path, "rb");
    if (!f) return;
    Book b;
    memset(&b, 0, sizeof b);
    b.current = -1;
    b.file = dup_range(file, strlen(file) - 4);
    Buf text = { 0 };
    char line[8192];
    while (fgets(line, sizeof line, f)) {
        if (strncmp(line, "## ", 3) == 0) {
            if (b.nchapters > 0) b.chapters[b.nchapters - 1].text = text.data ? text.data : strdup("");
            text = (Buf){ 0 };
            b.chapters = realloc(b.chapters, sizeof(Chapter) * (b.nchapters + 1));
            b.chapters[b.nchapters].name = strdup(trim(line + 3));
            b.chapters[b.nchapters++].text = NULL;
        } else if (b.nchapters > 0) {
            char *l = line;
            size_t n = strlen(l);
            while (n > 0 && (l[n - 1] == '\n' || l[n - 1] == '\r')) l[--n] = 0;
            if (text.len > 0) buf_add(&text, "\n", 1);
            buf_str(&text, l);
        } else {
            char *colon = strchr(line, ':');
            if (!colon) continue;
            *colon = 0;
            char *key = trim(line), *value = trim(colon + 1);
            if (strcmp(key, "Title") == 0) b.title = strdup(value);
            else if (strcmp(key, "Author") == 0) b.author = strdup(value);
            else if (strcmp(key, "Sources") == 0) {
                for (char *s = strtok(value, ","); s; s = strtok(NULL, ",")) {
                    b.sources = realloc(b.sources, sizeof(char *) * (b.nsources + 1));
                    b.sources[b.nsources++] = strdup(trim(s));
                }
            }
        }
    }
    fclose(f);
    if (b.nchapters > 0) b.chapters[b.nchapters - 1].text = text.data ? text.data : strdup("");
    if (!b.title || b.nchapters == 0) return;
    if (!b.author) b.author = strdup("");
    if (b.nsources == 0) {
        b.sources = malloc(sizeof(char *));
        b.sources[b.nsources++] = strdup("default");
    }
    g_books = realloc(g_books, sizeof(Book) * (g_nbooks + 1));
    g_books[g_nbooks++] = b;
}

static int is_book_file(const struct dirent *e)
{
    size_t n = strlen(e->d_name);
    return n > 4 && strcmp(e->d_name + n - 4, ".txt") == 0 && strcmp(e->d_name, "README.txt") != 0;
}

static void free_books(void)
{
    for (int i = 0; i < g_nbooks; i++) {
        Book *b = &g_books[i];
        for (int k = 0; k < b->nchapters; k++) { free(b->chapters[k].name); free(b->chapters[k].text); }
        for (int k = 0; k < b->nsources; k++) free(b->sources[k]);
        free(b->chapters); free(b->sources); free(b->file); free(b->title); free(b->author);
    }
    free(g_books);
    g_books = NULL;
    g_nbooks = 0;
}

static int load_books(const char *dir)
{
    struct dirent **list;
    int n = scandir(dir, &list, is_book_file, alphasort);
    if (n < 0) return 0;
    for (int i = 0; i < n; i++) { add_book(dir, list[i]->d_name); free(list[i]); }
    free(list);
    return g_nbooks;
}

static int is_b_source(const char *s)
{
    size_t n = strlen(s);
    return n >= 2 && strcmp(s + n - 2, "-b") == 0;
}

static int served_source(const Book *b) { return b->current < 0 ? 0 : b->current; }

/* How many chapters a source serves: a "-b" source leaves out the first one. */
static int source_count(const Book *b, int s) { return is_b_source(b->sources[s]) ? b->nchapters - 1 : b->nchapters; }

/* Chapter idx of source s: its book chapter, and its name as that source spells it (caller frees). */
static const Chapter *source_chapter(const Book *b, int s, int idx, char **name)
{
    if (idx < 0 || idx >= source_count(b, s)) return NULL;
    if (!is_b_source(b->sources[s])) {
        *name = strdup(b->chapters[idx].name);
        return &b->chapters[idx];
    }
    const Chapter *c = &b->chapters[idx + 1];
    int len = (int)strlen(c->name);
    int *cp = malloc(sizeof(int) * (len + 1)), *offs = malloc(sizeof(int) * (len + 2));
    int n = utf8_decode(c->name, cp, offs, len + 1);
    int skip = numbering_length(cp, n);
    Buf out = { 0 };
    char head[32];
    snprintf(head, sizeof head, "Ch.%d ", idx + 1);
    buf_str(&out, head);
    buf_str(&out, c->name + offs[skip < n ? skip : 0]);
    free(cp);
    free(offs);
    *name = out.data;
    return c;
}

static void source_url(Buf *out, const Book *b, int s, int idx)
{
    char t[1024];
    if (idx < 0)
        snprintf(t, sizeof t, "http://%s.example/%s/", b->sources[s], b->file);
    else
        snprintf(t, sizeof t, "http://%s.example/%s/%d.html", b->sources[s], b->file,
                 idx + (is_b_source(b->sources[s]) ? 2 : 1));
    buf_line(out, t);
}

/* A book by name, and by author unless the author is empty or missing; -1 if none. */
static int find_book(const char *name, const char *author)
{
    if (!name) return -1;
    for (int i = 0; i < g_nbooks; i++)
        if (strcmp(g_books[i].title, name) == 0 && (!author || !*author || strcmp(g_books[i].author, author) == 0))
            return i;
    return -1;
}

/* ---------- JNI calls into Java ---------- */

static jstring jstr(JNIEnv *env, const char *s)
{
    jsize n = (jsize)strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)s);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring r = (jstring)(*env)->NewObject(env, cls, init, bytes, charset);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static void check_java(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* ---------- whole-book caching ---------- */

static void end_busy(void)
{
    pthread_mutex_lock(&g_lock);
    if (--g_busy == 0) pthread_cond_broadcast(&g_idle);
    pthread_mutex_unlock(&g_lock);
}

static void *cache_thread(void *arg)
{
    Task *t = arg;
    JNIEnv *env = NULL;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) == JNI_OK && g_onBegin && g_onChapter && g_onEnd) {
        Book *b = &g_books[t->book];
        jstring book = jstr(env, b->title), author = jstr(env, b->author);
        /* lastCacheIndex: the chapter the caching starts from, where the app's progress starts. */
        (*env)->CallStaticVoidMethod(env, g_neg, g_onBegin, book, author, (jint)t->start);
        check_java(env);
        int total = t->end - t->start;
        for (int i = t->start; i < t->end; i++) {
            struct timespec pause = { 0, 30 * 1000 * 1000 };
            nanosleep(&pause, NULL);
            if (t->cancelled || !g_running) break;
            char *name = NULL;
            const Chapter *c = source_chapter(b, t->source, i, &name);
            if (!c) break;
            jstring jname = jstr(env, name), jcontent = jstr(env, c->text);
            int done = i - t->start + 1;
            /* The chapter name also goes in the sourceURL slot: NEGInterface stores that slot as the
             * third line of the cached reply and in its summary, where the readers expect the name.
             * nChapters is the chapter the caching runs up to: progress ends there. */
            (*env)->CallStaticVoidMethod(env, g_neg, g_onChapter, book, author, (jint)i, jname, jname, jcontent,
                                         JNI_TRUE, (jint)t->end, (jint)(done * 100 / total));
            check_java(env);
            (*env)->DeleteLocalRef(env, jname);
            (*env)->DeleteLocalRef(env, jcontent);
            free(name);
        }
        (*env)->CallStaticVoidMethod(env, g_neg, g_onEnd, book, author);
        check_java(env);
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    pthread_mutex_lock(&g_lock);
    for (Task **p = &g_tasks; *p; p = &(*p)->next)
        if (*p == t) { *p = t->next; break; }
    pthread_mutex_unlock(&g_lock);
    free(t);
    end_busy();
    return NULL;
}

/* Starts caching chapters [start, end) of the served source (-1: from the first / to the last); returns the task id. */
static int start_cache(int book, int start, int end)
{
    pthread_mutex_lock(&g_lock);
    for (Task *t = g_tasks; t; t = t->next)
        if (t->book == book && !t->cancelled) { int id = t->id; pthread_mutex_unlock(&g_lock); return id; }
    Book *b = &g_books[book];
    Task *t = calloc(1, sizeof(Task));
    t->id = ++g_nextTaskId;
    t->book = book;
    t->source = served_source(b);
    int count = source_count(b, t->source);
    t->start = start < 0 ? 0 : (start > count ? count : start);
    t->end = end < 0 || end > count ? count : end;
    if (t->end < t->start) t->end = t->start;
    t->next = g_tasks;
    g_tasks = t;
    g_busy++;
    pthread_t th;
    if (pthread_create(&th, NULL, cache_thread, t) != 0) {
        g_tasks = t->next;
        g_busy--;
        free(t);
        pthread_mutex_unlock(&g_lock);
        return -1;
    }
    pthread_detach(th);
    int id = t->id;
    pthread_mutex_unlock(&g_lock);
    return id;
}

/* ---------- web fetches through the app's JNIHttpDriver ---------- */

typedef struct { int status, done; Buf body; } Fetch;

static jobject g_driver;        /* the JNIHttpDriver that Init created, for the class loader that called it */
static jmethodID g_addTask, g_loopTask;
static char g_web[64];          /* the web the engine fetches from: the server stand-in */

/* In Init: creates and Begin()s the driver (again only for another class loader), and finds the server stand-in's port. */
static void start_driver(JNIEnv *env, jclass neg)
{
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jstring key = (*env)->NewStringUTF(env, "stub.port");
    jobject port = (*env)->CallStaticObjectMethod(env, integer, (*env)->GetStaticMethodID(env, integer, "getInteger",
                                                  "(Ljava/lang/String;I)Ljava/lang/Integer;"), key, (jint)18090);
    snprintf(g_web, sizeof g_web, "http://127.0.0.1:%d/", (int)(*env)->CallIntMethod(env, port, (*env)->GetMethodID(env, integer, "intValue", "()I")));
    check_java(env);
    if (g_driver && (*env)->IsSameObject(env, g_neg, neg)) return;
    jclass cls = (*env)->FindClass(env, "com/lorsalix/myreader/Driver/JNIHttpDriver");
    jobject driver = cls ? (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V")) : NULL;
    check_java(env);
    if (!driver) return;
    (*env)->CallVoidMethod(env, driver, (*env)->GetMethodID(env, cls, "Begin", "()V"));
    g_addTask = (*env)->GetMethodID(env, cls, "AddHttpTask", "(Ljava/lang/String;I)I");
    g_loopTask = (*env)->GetMethodID(env, cls, "LoopHttpTask", "([I[IJJIJJJJJJ)[Z");
    check_java(env);
    if (g_driver) (*env)->DeleteGlobalRef(env, g_driver);
    g_driver = (*env)->NewGlobalRef(env, driver);
}

/* From a connection thread: adds a task for url to the driver and loops it (10 s at most) until the
 * loop callbacks have its result. Returns the HTTP status (0: none); the body goes to out. */
static int web_fetch(const char *url, Buf *out)
{
    JNIEnv *env = NULL;
    Fetch f = { 0 };
    if (!g_driver || (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK) return 0;
    jstring jurl = (*env)->NewStringUTF(env, url);
    jint id = (*env)->CallIntMethod(env, g_driver, g_addTask, jurl, (jint)0), type = 0;
    check_java(env);
    jintArray ids = (*env)->NewIntArray(env, 1), types = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, ids, 0, 1, &id);
    (*env)->SetIntArrayRegion(env, types, 0, 1, &type);
    jlong self = (jlong)(intptr_t)&f;
    for (int i = 0; i < 500 && !f.done; i++) {
        /* no time budget; the Fetch is both the task context and the loop's outer source */
        jobject r = (*env)->CallObjectMethod(env, g_driver, g_loopTask, ids, types, self, (jlong)0, (jint)0, (jlong)0, (jlong)0,
                                             self, (jlong)0, (jlong)0, (jlong)0);
        check_java(env);
        if (r) (*env)->DeleteLocalRef(env, r);
        struct timespec pause = { 0, 20 * 1000 * 1000 };
        if (!f.done) nanosleep(&pause, NULL);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    *out = f.body;
    return f.done ? f.status : 0;
}

/* ---------- the HTTP server ---------- */

static int hexval(int c)
{
    if (c >= '0' && c <= '9') return c - '0';
    c = tolower(c);
    return c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
}

/* The URL-decoded value of a query parameter (caller frees), or NULL. */
static char *query_param(const char *query, const char *key)
{
    size_t klen = strlen(key);
    const char *p = query;
    while (p && *p) {
        const char *end = strchr(p, '&');
        size_t n = end ? (size_t)(end - p) : strlen(p);
        if (n > klen && strncmp(p, key, klen) == 0 && p[klen] == '=') {
            char *out = malloc(n), *o = out;
            for (const char *s = p + klen + 1; s < p + n; s++) {
                if (*s == '%' && s + 2 < p + n && hexval(s[1]) >= 0 && hexval(s[2]) >= 0) {
                    *o++ = (char)(hexval(s[1]) * 16 + hexval(s[2]));
                    s += 2;
                } else
                    *o++ = *s == '+' ? ' ' : *s;
            }
            *o = 0;
            return out;
        }
        p = end ? end + 1 : NULL;
    }
    return NULL;
}

static void send_all(int fd, const char *p, size_t n)
{
    while (n > 0) {
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k <= 0) return;
        p += k;
        n -= (size_t)k;
    }
}

static void reply(int fd, int status, const char *type, const char *body, size_t len)
{
    char head[256];
    const char *reason = status == 200 ? "OK" : status == 400 ? "Bad Request" : "Not Found";
    int n = snprintf(head, sizeof head, "HTTP/1.1 %d %s\r\nContent-Type: %s\r\nContent-Length: %zu\r\nConnection: close\r\n\r\n",
                     status, reason, type, len);
    send_all(fd, head, (size_t)n);
    send_all(fd, body, len);
}

/* fmt=ztext: 4-byte little-endian length of the data, then the data zlib-deflated; otherwise the data as it is. */
static void reply_data(int fd, int ztext, const char *type, const char *data, size_t len)
{
    if (!ztext) { reply(fd, 200, type, data, len); return; }
    uLongf zlen = compressBound(len);
    char *out = malloc(zlen + 4);
    compress2((Bytef *)out + 4, &zlen, (const Bytef *)data, len, Z_BEST_COMPRESSION);
    for (int i = 0; i < 4; i++) out[i] = (char)((len >> (8 * i)) & 0xFF);
    reply(fd, 200, "application/octet-stream", out, zlen + 4);
    free(out);
}

static void handle(int fd, const char *target)
{
    const char *path = target;
    if (strncmp(path, "http://", 7) == 0) path = strchr(path + 7, '/') ? strchr(path + 7, '/') : "/";
    const char *q = strchr(path, '?');
    size_t plen = q ? (size_t)(q - path) : strlen(path);
    while (plen > 0 && *path == '/') { path++; plen--; }
    char *name = dup_range(path, plen);
    const char *query = q ? q + 1 : "";
    char *fmt = query_param(query, "fmt"), *book = query_param(query, "book"), *author = query_param(query, "author");
    int ztext = fmt && strcmp(fmt, "ztext") == 0;
    Buf out = { 0 };
    int status = 200;
    const char *type = "text/plain; charset=utf-8";

    pthread_mutex_lock(&g_lock);
    int bi = find_book(book, author);
    Book *b = bi >= 0 ? &g_books[bi] : NULL;
    if (strcmp(name, "negnovellist") == 0) {
        /* count, then count x (book name, author) of the books not dropped */
        int listed = 0;
        for (int i = 0; i < g_nbooks; i++) listed += !g_books[i].dropped;
        buf_int(&out, listed);
        for (int i = 0; i < g_nbooks; i++)
            if (!g_books[i].dropped) { buf_line(&out, g_books[i].title); buf_line(&out, g_books[i].author); }
    } else if (!b) {
        status = book ? 404 : 400;
    } else if (strcmp(name, "negchapterlist") == 0) {
        /* count, then count x (chapter name, source URL) of the current source */
        int s = served_source(b), n = source_count(b, s);
        buf_int(&out, n);
        for (int i = 0; i < n; i++) {
            char *cname;
            source_chapter(b, s, i, &cname);
            buf_line(&out, cname);
            source_url(&out, b, s, i);
            free(cname);
        }
    } else if (strcmp(name, "negchapter") == 0) {
        /* book name, author, chapter name, then the chapter's text */
        char *idx = query_param(query, "chapterindex"), *cname = NULL;
        const Chapter *c = idx ? source_chapter(b, served_source(b), atoi(idx), &cname) : NULL;
        if (!c)
            status = idx ? 404 : 400;
        else {
            buf_line(&out, b->title);
            buf_line(&out, b->author);
            buf_line(&out, cname);
            buf_str(&out, c->text);
        }
        free(idx);
        free(cname);
    } else if (strcmp(name, "neggetwebsite") == 0) {
        /* book, author; the current source: origin, name, tag, noteUrl, valid; total; total x the same five lines
         * (valid "0": a plain web source, which the app switches to) */
        buf_line(&out, b->title);
        buf_line(&out, b->author);
        int s = served_source(b);
        buf_line(&out, b->current < 0 ? "" : b->sources[s]);
        buf_line(&out, b->current < 0 ? "" : b->sources[s]);
        char tag[512];
        snprintf(tag, sizeof tag, "http://%s.example/", b->sources[s]);
        buf_line(&out, tag);
        source_url(&out, b, s, -1);
        buf_line(&out, "1");
        buf_int(&out, b->nsources);
        for (int i = 0; i < b->nsources; i++) {
            buf_line(&out, b->sources[i]);
            buf_line(&out, b->sources[i]);
            snprintf(tag, sizeof tag, "http://%s.example/", b->sources[i]);
            buf_line(&out, tag);
            source_url(&out, b, i, -1);
            buf_line(&out, "0");    /* "1" would mark the copyright owner, whose page the app opens instead */
        }
    } else if (strcmp(name, "negsetwebsite") == 0) {
        /* the new current origin ("" for the smart source), then the number of chapters it serves */
        char *site = query_param(query, "website");
        int s = -2;
        if (!site || !*site) s = -1;
        else
            for (int i = 0; i < b->nsources; i++)
                if (strcmp(b->sources[i], site) == 0) s = i;
        if (s == -2)
            status = 404;
        else {
            b->current = s;
            buf_line(&out, s < 0 ? "" : b->sources[s]);
            buf_int(&out, source_count(b, served_source(b)));
        }
        free(site);
    } else if (strcmp(name, "negdeletenovel") == 0) {
        /* drops the book from negnovellist; the reply is empty */
        b->dropped = 1;
    } else if (strcmp(name, "negcover") == 0) {
        /* the book's cover, from the book site */
        char url[700];
        snprintf(url, sizeof url, "%ssite-a/book/%s/cover.png", g_web, b->file);
        pthread_mutex_unlock(&g_lock);
        if (web_fetch(url, &out) != 200) status = 404;
        pthread_mutex_lock(&g_lock);
        type = "image/png";
    } else if (strcmp(name, "negcachenovel") == 0) {
        /* the id of the caching task (CancelTask takes it) */
        char *start = query_param(query, "start"), *end = query_param(query, "end");
        int id;
        pthread_mutex_unlock(&g_lock);
        id = start_cache(bi, start ? atoi(start) : -1, end ? atoi(end) : -1);
        pthread_mutex_lock(&g_lock);
        if (id < 0) status = 404;
        else buf_int(&out, id);
        free(start);
        free(end);
    } else {
        status = 404;
    }
    pthread_mutex_unlock(&g_lock);

    if (status == 200) reply_data(fd, ztext, type, out.data ? out.data : "", out.len);
    else reply(fd, status, "text/plain", "", 0);
    free(out.data);
    free(name);
    free(fmt);
    free(book);
    free(author);
}

static void *conn_thread(void *arg)
{
    int fd = (int)(intptr_t)arg;
    struct timeval tv = { 5, 0 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    char req[16384];
    size_t n = 0;
    while (n < sizeof req - 1) {
        ssize_t k = recv(fd, req + n, sizeof req - 1 - n, 0);
        if (k <= 0) break;
        n += (size_t)k;
        req[n] = 0;
        if (strstr(req, "\n\n") || strstr(req, "\n\r\n")) break;
    }
    req[n] = 0;
    /* The target runs from the first space to the last " HTTP/" of the request line, so that a
     * name sent with its spaces unencoded still arrives whole. */
    char *eol = strpbrk(req, "\r\n"), *sp1 = strchr(req, ' '), *sp2 = NULL;
    if (eol) *eol = 0;
    for (char *h = sp1 ? strstr(sp1, " HTTP/") : NULL; h; h = strstr(h + 1, " HTTP/")) sp2 = h;
    if (sp1 && !sp2 && eol) sp2 = eol;
    if (sp2 && sp2 > sp1) {
        *sp2 = 0;
        handle(fd, sp1 + 1);
    } else if (n > 0)
        reply(fd, 400, "text/plain", "", 0);
    shutdown(fd, SHUT_WR);
    close(fd);
    end_busy();
    return NULL;
}

static void *server_thread(void *arg)
{
    (void)arg;
    while (g_running) {
        struct pollfd p = { g_listen, POLLIN, 0 };
        if (poll(&p, 1, 200) <= 0) continue;
        int fd = accept(g_listen, NULL, NULL);
        if (fd < 0) continue;
        pthread_mutex_lock(&g_lock);
        g_busy++;
        pthread_mutex_unlock(&g_lock);
        pthread_t th;
        if (pthread_create(&th, NULL, conn_thread, (void *)(intptr_t)fd) != 0) {
            close(fd);
            end_busy();
        } else
            pthread_detach(th);
    }
    return NULL;
}

static int bind_loopback(int port)
{
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t)port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *)&a, sizeof a) != 0) { close(fd); return -1; }
    return fd;
}

/* ---------- the natives ---------- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static void stop_engine(JNIEnv *env)
{
    if (!g_running) return;
    g_running = 0;
    pthread_join(g_server, NULL);
    close(g_listen);
    g_listen = -1;
    pthread_mutex_lock(&g_lock);
    for (Task *t = g_tasks; t; t = t->next) t->cancelled = 1;
    pthread_mutex_unlock(&g_lock);
    /* Waits for the connection threads and for the caching threads, which report their end first. */
    (void)env;
    pthread_mutex_lock(&g_lock);
    while (g_busy > 0) pthread_cond_wait(&g_idle, &g_lock);
    pthread_mutex_unlock(&g_lock);
    free_books();
}

JNIEXPORT jint JNICALL Java_com_lorsalix_myreader_Driver_NEGInterface_GetFreePort(JNIEnv *env, jclass cls, jint basePort)
{
    (void)env; (void)cls;
    for (int port = basePort < 1 ? 1 : basePort; port <= 65535; port++) {
        int fd = bind_loopback(port);
        if (fd >= 0) { close(fd); return port; }
    }
    return -1;
}

static char *books_dir(JNIEnv *env)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    if (get) {
        jstring key = (*env)->NewStringUTF(env, "negengine.books");
        jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
        check_java(env);
        if (v) {
            const char *s = (*env)->GetStringUTFChars(env, v, NULL);
            char *r = strdup(s);
            (*env)->ReleaseStringUTFChars(env, v, s);
            return r;
        }
    }
    check_java(env);
    const char *e = getenv("NEGENGINE_BOOKS");
    return strdup(e && *e ? e : "stubs/books");
}

/* 0 on success; -1: the port cannot be bound; -2: no books found; -3: the server thread cannot start. */
JNIEXPORT jint JNICALL Java_com_lorsalix_myreader_Driver_NEGInterface_Init(JNIEnv *env, jclass cls, jint port, jstring basedir, jstring tmpAuth)
{
    (void)basedir; (void)tmpAuth;
    stop_engine(env);
    start_driver(env, cls);
    if (g_neg) (*env)->DeleteGlobalRef(env, g_neg);
    g_neg = (jclass)(*env)->NewGlobalRef(env, cls);
    g_onBegin = (*env)->GetStaticMethodID(env, cls, "OnCacheNovelBegin", "(Ljava/lang/String;Ljava/lang/String;I)V");
    check_java(env);
    g_onChapter = (*env)->GetStaticMethodID(env, cls, "OnCacheNovelCachePerChapter",
                                            "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ZII)V");
    check_java(env);
    g_onEnd = (*env)->GetStaticMethodID(env, cls, "OnCacheNovelEnd", "(Ljava/lang/String;Ljava/lang/String;)V");
    check_java(env);

    char *dir = books_dir(env);
    int nbooks = load_books(dir);
    free(dir);
    if (nbooks == 0) return -2;
    g_listen = bind_loopback(port);
    if (g_listen < 0 || listen(g_listen, 16) != 0) {
        if (g_listen >= 0) close(g_listen);
        g_listen = -1;
        free_books();
        return -1;
    }
    g_running = 1;
    if (pthread_create(&g_server, NULL, server_thread, NULL) != 0) {
        g_running = 0;
        close(g_listen);
        g_listen = -1;
        free_books();
        return -3;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_lorsalix_myreader_Driver_NEGInterface_Release(JNIEnv *env, jclass cls)
{
    (void)cls;
    stop_engine(env);
}

JNIEXPORT void JNICALL Java_com_lorsalix_myreader_Driver_NEGInterface_CancelTask(JNIEnv *env, jclass cls, jint taskId)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    for (Task *t = g_tasks; t; t = t->next)
        if (t->id == taskId) t->cancelled = 1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_lorsalix_myreader_Driver_NEGInterface_FindSimlarestChapterIndex(JNIEnv *env, jclass cls, jobjectArray names, jstring target)
{
    (void)cls;
    jsize n = names ? (*env)->GetArrayLength(env, names) : 0;
    if (n == 0 || !target) return -1;
    const char *t = (*env)->GetStringUTFChars(env, target, NULL);
    int tl = (int)strlen(t);
    int *tcp = malloc(sizeof(int) * (tl + 1)), *ttext = malloc(sizeof(int) * (tl + 1));
    int tn = name_text(tcp, utf8_decode(t, tcp, NULL, tl + 1), ttext);
    (*env)->ReleaseStringUTFChars(env, target, t);
    int best = -1;
    double bestScore = -1;
    for (jsize i = 0; i < n; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, names, i);
        if (!js) continue;
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        int sl = (int)strlen(s);
        int *cp = malloc(sizeof(int) * (sl + 1)), *text = malloc(sizeof(int) * (sl + 1));
        int m = name_text(cp, utf8_decode(s, cp, NULL, sl + 1), text);
        (*env)->ReleaseStringUTFChars(env, js, s);
        (*env)->DeleteLocalRef(env, js);
        double score = m + tn == 0 ? 1.0 : 2.0 * lcs(text, m, ttext, tn) / (m + tn);
        if (score > bestScore) { bestScore = score; best = i; }
        free(cp);
        free(text);
    }
    free(tcp);
    free(ttext);
    return best;
}

/* A finished task of web_fetch (task: its Fetch) keeps its body and status. JNIHttpDriver.LoopHttpTask
 * passes the task's type where dwStatusCode stands and its HTTP status where dwReceivedLength does.
 * Returns false: the task needs no further loop. */
JNIEXPORT jboolean JNICALL Java_com_lorsalix_myreader_Driver_NEGInterface_LoopHttpTaskCallBack(JNIEnv *env, jclass cls, jlong task, jstring key,
        jint status, jlong contentLength, jint received, jbyteArray data, jboolean finish)
{
    (void)cls; (void)key; (void)status; (void)contentLength; (void)finish;
    Fetch *f = (Fetch *)(intptr_t)task;
    f->status = received;
    if (data) {
        jsize n = (*env)->GetArrayLength(env, data);
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        buf_add(&f->body, bytes, (size_t)n);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    return JNI_FALSE;
}

/* The end of a LoopHttpTask round (key: the waiting Fetch; packet 0 when tID tasks finished in it,
 * port their bytes): the fetch is done once its task finished with all its body. */
JNIEXPORT void JNICALL Java_com_lorsalix_myreader_Driver_NEGInterface_LoopCallBack(JNIEnv *env, jclass cls, jlong key, jlong pkg, jlong lpt,
        jlong packet, jlong offset, jint tid, jlong ip, jint port)
{
    (void)env; (void)cls; (void)pkg; (void)lpt; (void)offset; (void)ip;
    Fetch *f = (Fetch *)(intptr_t)key;
    if (packet == 0 && tid > 0) {
        if ((size_t)port != f->body.len) f->status = 0;     /* a body cut short */
        f->done = 1;
    }
}
