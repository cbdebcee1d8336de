/*
 * Stand-in for the game's native engine, libCREAT-module.so: no game runs here. It implements
 * every native method that the Java side declares; each call prints one line with its name and
 * arguments (also appended to the file that the environment variable ENGINE_LOG names, if any).
 * Beyond that it only keeps Lua-like tables for com.raltevik.lua.Table, runs the runnables handed to VkManager.runOnMainThread and leaves every key to Android.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <stdarg.h>

/* Prints one line to stdout and, when the environment names a file in ENGINE_LOG, appends it there. */
static void emit(const char *line) {
    printf("engine: %s\n", line);
    fflush(stdout);
    const char *path = getenv("ENGINE_LOG");
    if (path != NULL && *path) {
        FILE *f = fopen(path, "a");
        if (f != NULL) {
            fprintf(f, "engine: %s\n", line);
            fclose(f);
        }
    }
}

static void say(const char *fmt, ...) {
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    emit(line);
}

/* A string argument as UTF-8; the caller frees it. */
static char *utf(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("null");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

#define NAME(cls, m) Java_com_raltevik_##cls##_##m
#define VOID0(cls, m) JNIEXPORT void JNICALL NAME(cls, m)(JNIEnv *e, jclass c) { say(#m "()"); }

/* ---- com.raltevik.crt.ext.AppGlue ---- */
VOID0(crt_ext_AppGlue, onCreate0)
VOID0(crt_ext_AppGlue, onDestroy0)
VOID0(crt_ext_AppGlue, onDestroy1)
VOID0(crt_ext_AppGlue, onStart0)
VOID0(crt_ext_AppGlue, onStart1)
VOID0(crt_ext_AppGlue, onStop0)
VOID0(crt_ext_AppGlue, onStop1)
VOID0(crt_ext_AppGlue, onResume0)
VOID0(crt_ext_AppGlue, onResume1)
VOID0(crt_ext_AppGlue, onPause0)
VOID0(crt_ext_AppGlue, onPause1)
VOID0(crt_ext_AppGlue, onSurfaceCreated1)
VOID0(crt_ext_AppGlue, onDrawFrame1)

JNIEXPORT void JNICALL NAME(crt_ext_AppGlue, onSurfaceChanged1)(JNIEnv *e, jclass c, jint w, jint h,
        jint d0, jint d1, jint s0, jint s1, jint m0, jint m1) {
    say("onSurfaceChanged1(%d, %d, %d, %d, %d, %d, %d, %d)", w, h, d0, d1, s0, s1, m0, m1);
}

JNIEXPORT void JNICALL NAME(crt_ext_AppGlue, onAccelerometerEvent0)(JNIEnv *e, jclass c, jfloat a,
        jfloat angle, jfloat roll, jint orientation) {
    say("onAccelerometerEvent0(%g, %g, %g, %d)", a, angle, roll, orientation);
}

JNIEXPORT void JNICALL NAME(crt_ext_AppGlue, onTouchEvent0)(JNIEnv *e, jclass c, jint id, jint action,
        jlong timestamp, jfloat x, jfloat y, jint orientation) {
    say("onTouchEvent0(%d, %d, %lld, %g, %g, %d)", id, action, (long long)timestamp, x, y, orientation);
}

JNIEXPORT void JNICALL NAME(crt_ext_AppGlue, onSwipeEvent0)(JNIEnv *e, jclass c, jint direction) {
    say("onSwipeEvent0(%d)", direction);
}

JNIEXPORT jboolean JNICALL NAME(crt_ext_AppGlue, onKey0)(JNIEnv *e, jclass c, jint key, jint action) {
    say("onKey0(%d, %d)", key, action);
    return JNI_FALSE;
}

static jint first(JNIEnv *e, jintArray a) {
    jint v = 0;
    if (a != NULL && (*e)->GetArrayLength(e, a) > 0) (*e)->GetIntArrayRegion(e, a, 0, 1, &v);
    return v;
}

/* Leaves the arrays as the caller filled them: the engine asks for nothing special. */
JNIEXPORT void JNICALL NAME(crt_ext_AppGlue, getWindowSurfaceRequirements1)(JNIEnv *e, jclass c, jint w,
        jint h, jintArray color, jintArray depth, jintArray stencil, jintArray samples,
        jintArray state, jintArray debug) {
    say("getWindowSurfaceRequirements1(%d, %d, color=%d, depth=%d, stencil=%d, samples=%d, state=%d, debug=%d)",
        w, h, first(e, color), first(e, depth), first(e, stencil), first(e, samples), first(e, state),
        first(e, debug));
}

JNIEXPORT void JNICALL NAME(crt_ext_AppGlue, onWindowFocusChanged0)(JNIEnv *e, jclass c, jboolean f) {
    say("onWindowFocusChanged0(%s)", f ? "true" : "false");
}

JNIEXPORT void JNICALL NAME(crt_ext_AppGlue, onWindowFocusChanged1)(JNIEnv *e, jclass c, jboolean f) {
    say("onWindowFocusChanged1(%s)", f ? "true" : "false");
}

/* ---- com.raltevik.crt.ext.AppDialog ---- */
VOID0(crt_ext_AppDialog, onScreenKeyboardTextEnd)

JNIEXPORT void JNICALL NAME(crt_ext_AppDialog, onScreenKeyboardTextChanged0)(JNIEnv *e, jclass c, jstring t) {
    char *s = utf(e, t);
    say("onScreenKeyboardTextChanged0(%s)", s);
    free(s);
}

JNIEXPORT void JNICALL NAME(crt_ext_AppDialog, onScreenKeyboardTextChanged1)(JNIEnv *e, jclass c, jstring t) {
    char *s = utf(e, t);
    say("onScreenKeyboardTextChanged1(%s)", s);
    free(s);
}

/* ---- com.raltevik.gist.Gist ---- */
JNIEXPORT void JNICALL Java_com_raltevik_gist_Gist_onContentDownloaded(JNIEnv *e, jclass c, jobject gist,
        jboolean success) {
    say("onContentDownloaded(%s, %s)", gist ? "gist" : "null", success ? "true" : "false");
}

/* ---- com.raltevik.lua.Table: a table is a list of fields, each keyed by a number or a name ---- */
typedef struct field {
    int is_named;
    int index;
    char *name;
    char *value;         /* a string value, or NULL for a sub-table */
    struct table *sub;
    struct field *next;
} field;

/* Counted like a Lua value: the Java handle and each parent field that holds the table. */
typedef struct table {
    field *fields;
    field *last;
    int refs;
} table;

static void unref_table(table *t);

static void free_field(field *f) {
    free(f->name);
    free(f->value);
    if (f->sub) unref_table(f->sub);
    free(f);
}

static void unref_table(table *t) {
    if (--t->refs > 0) return;
    field *f = t->fields;
    while (f) {
        field *n = f->next;
        free_field(f);
        f = n;
    }
    free(t);
}

/* Sets a field, replacing one of the same key; the parent keeps its own reference to a sub-table. */
static void set_field(table *t, int is_named, int index, const char *name, char *value, table *sub) {
    field *f;
    for (f = t->fields; f; f = f->next) {
        if (f->is_named == is_named && (is_named ? strcmp(f->name, name) == 0 : f->index == index)) break;
    }
    if (f == NULL) {
        f = calloc(1, sizeof(field));
        f->is_named = is_named;
        f->index = index;
        f->name = is_named ? strdup(name) : NULL;
        if (t->last) t->last->next = f; else t->fields = f;
        t->last = f;
    } else {
        free(f->value);
        if (f->sub) unref_table(f->sub);
    }
    if (sub) sub->refs++;
    f->value = value;
    f->sub = sub;
}

JNIEXPORT jlong JNICALL NAME(lua_Table, _1createTable)(JNIEnv *e, jclass c, jint na, jint nd) {
    table *t = calloc(1, sizeof(table));
    t->refs = 1;
    say("Table._createTable(%d, %d)", na, nd);
    return (jlong)(intptr_t)t;
}

JNIEXPORT void JNICALL NAME(lua_Table, _1release)(JNIEnv *e, jclass c, jlong p) {
    say("Table._release()");
    if (p) unref_table((table *)(intptr_t)p);
}

JNIEXPORT void JNICALL NAME(lua_Table, _1setField__JIJ)(JNIEnv *e, jclass c, jlong p, jint key, jlong sub) {
    set_field((table *)(intptr_t)p, 0, key, NULL, NULL, (table *)(intptr_t)sub);
}

JNIEXPORT void JNICALL NAME(lua_Table, _1setField__JLjava_lang_String_2J)(JNIEnv *e, jclass c, jlong p,
        jstring key, jlong sub) {
    char *k = utf(e, key);
    set_field((table *)(intptr_t)p, 1, 0, k, NULL, (table *)(intptr_t)sub);
    free(k);
}

JNIEXPORT void JNICALL NAME(lua_Table, _1setField__JILjava_lang_String_2Z)(JNIEnv *e, jclass c, jlong p,
        jint key, jstring value, jboolean ws) {
    set_field((table *)(intptr_t)p, 0, key, NULL, utf(e, value), NULL);
}

JNIEXPORT void JNICALL NAME(lua_Table, _1setField__JLjava_lang_String_2Ljava_lang_String_2Z)(JNIEnv *e,
        jclass c, jlong p, jstring key, jstring value, jboolean ws) {
    char *k = utf(e, key);
    set_field((table *)(intptr_t)p, 1, 0, k, utf(e, value), NULL);
    free(k);
}

/* Appends a table as {key=value, ...}, sub-tables nested. */
static void print_table(char *out, size_t size, const table *t) {
    const field *f;
    strncat(out, "{", size - strlen(out) - 1);
    for (f = t->fields; f; f = f->next) {
        if (f != t->fields) strncat(out, ", ", size - strlen(out) - 1);
        char key[256];
        if (f->is_named) snprintf(key, sizeof key, "%s=", f->name); else snprintf(key, sizeof key, "[%d]=", f->index);
        strncat(out, key, size - strlen(out) - 1);
        if (f->sub) print_table(out, size, f->sub);
        else strncat(out, f->value ? f->value : "nil", size - strlen(out) - 1);
    }
    strncat(out, "}", size - strlen(out) - 1);
}

static void say_table(const char *name, jlong p) {
    static char line[65536];
    snprintf(line, sizeof line, "%s(", name);
    if (p) print_table(line, sizeof line, (table *)(intptr_t)p); else strncat(line, "0", sizeof line - strlen(line) - 1);
    strncat(line, ")", sizeof line - strlen(line) - 1);
    emit(line);
}

/* ---- com.raltevik.vk.VkManager ---- */
JNIEXPORT void JNICALL NAME(vk_VkManager, onLogin)(JNIEnv *e, jclass c, jstring uid) {
    char *s = utf(e, uid);
    say("onLogin(%s)", s);
    free(s);
}

JNIEXPORT void JNICALL NAME(vk_VkManager, onFriendsReceived)(JNIEnv *e, jclass c, jlong p) {
    say_table("onFriendsReceived", p);
}

JNIEXPORT void JNICALL NAME(vk_VkManager, onUsersReceived)(JNIEnv *e, jclass c, jlong p) {
    say_table("onUsersReceived", p);
}

JNIEXPORT void JNICALL NAME(vk_VkManager, onSendRequestFinished)(JNIEnv *e, jclass c, jboolean ok) {
    say("onSendRequestFinished(%s)", ok ? "true" : "false");
}

JNIEXPORT void JNICALL NAME(vk_VkManager, runOnMainThread)(JNIEnv *e, jclass c, jobject runnable) {
    say("runOnMainThread()");
    jclass rc = (*e)->GetObjectClass(e, runnable);
    jmethodID run = (*e)->GetMethodID(e, rc, "run", "()V");
    (*e)->CallVoidMethod(e, runnable, run);
}

/* ---- com.raltevik.monetization.GooglePlayMonetizationAdapter ---- */
VOID0(monetization_GooglePlayMonetizationAdapter, onProductInfoStart)
VOID0(monetization_GooglePlayMonetizationAdapter, onProductInfoFinish)

JNIEXPORT void JNICALL NAME(monetization_GooglePlayMonetizationAdapter, onProductInfoValid)(JNIEnv *e,
        jclass c, jstring sku, jstring price, jstring title, jstring description, jfloat number,
        jstring currency) {
    char *a = utf(e, sku), *b = utf(e, price), *t = utf(e, title), *d = utf(e, description), *cc = utf(e, currency);
    say("onProductInfoValid(%s, %s, %s, %s, %g, %s)", a, b, t, d, number, cc);
    free(a); free(b); free(t); free(d); free(cc);
}

JNIEXPORT void JNICALL NAME(monetization_GooglePlayMonetizationAdapter, onProductInfoInvalid)(JNIEnv *e,
        jclass c, jstring sku) {
    char *a = utf(e, sku);
    say("onProductInfoInvalid(%s)", a);
    free(a);
}

JNIEXPORT void JNICALL NAME(monetization_GooglePlayMonetizationAdapter, onPurchaseFinished)(JNIEnv *e,
        jclass c, jstring sku, jboolean ok, jstring receipt) {
    char *a = utf(e, sku), *r = utf(e, receipt);
    say("onPurchaseFinished(%s, %s, %s)", a, ok ? "true" : "false", r);
    free(a); free(r);
}

JNIEXPORT void JNICALL NAME(monetization_GooglePlayMonetizationAdapter, onRestoreFinished)(JNIEnv *e,
        jclass c, jboolean ok) {
    say("onRestoreFinished(%s)", ok ? "true" : "false");
}

/* ---- com.raltevik.socialNetwork.facebook.FacebookAdapter ---- */
#define FB(m) NAME(socialNetwork_facebook_FacebookAdapter, m)

/* A FacebookUserData argument, shown by its public id and name fields. */
static void say_user(JNIEnv *e, const char *name, jobject user) {
    if (user == NULL) {
        say("%s(null)", name);
        return;
    }
    jclass uc = (*e)->GetObjectClass(e, user);
    const char *keys[] = {"id", "firstName", "lastName"};
    char *vals[3];
    for (int i = 0; i < 3; i++) {
        jfieldID f = (*e)->GetFieldID(e, uc, keys[i], "Ljava/lang/String;");
        if (f == NULL) {
            (*e)->ExceptionClear(e);
            vals[i] = strdup("?");
        } else {
            vals[i] = utf(e, (jstring)(*e)->GetObjectField(e, user, f));
        }
    }
    say("%s(id=%s, firstName=%s, lastName=%s)", name, vals[0], vals[1], vals[2]);
    for (int i = 0; i < 3; i++) free(vals[i]);
}

JNIEXPORT void JNICALL FB(onSessionOpenedChanged)(JNIEnv *e, jclass c, jboolean connected) {
    say("onSessionOpenedChanged(%s)", connected ? "true" : "false");
}

JNIEXPORT void JNICALL FB(onPersonalData)(JNIEnv *e, jclass c, jobject user) {
    say_user(e, "onPersonalData", user);
}

VOID0(socialNetwork_facebook_FacebookAdapter, onFriendDataStart)
VOID0(socialNetwork_facebook_FacebookAdapter, onFriendDataFinish)

JNIEXPORT void JNICALL FB(onFriendDataNext)(JNIEnv *e, jclass c, jobject user) {
    say_user(e, "onFriendDataNext", user);
}

JNIEXPORT void JNICALL FB(onFriendsInviteFinish)(JNIEnv *e, jclass c, jint count) {
    say("onFriendsInviteFinish(%d)", count);
}
