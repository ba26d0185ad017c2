/*
 * libbili_lua: the natives of tv.danmaku.bili.utils.LuaHelper over Lua 5.1.
 *
 * Each LuaHelper owns one interpreter. Its int field mThis holds a handle (1-based index into the
 * table below), never a pointer. While a script runs, the interpreter knows the calling JNIEnv and
 * LuaHelper object, so the count hook can ask onStep() whether to stop and the biliapi.log /
 * biliapi.call functions can reach cb_biliapi_log / cb_biliapi_call.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>

#define MAX_STATES 256
#define STEP_INSTRUCTIONS 1000
#define LUA_VALUE_CLASS "tv/danmaku/bili/utils/LuaHelper$LuaValue"

typedef struct {
    lua_State *L;
    JNIEnv *env;    /* set while a script runs */
    jobject thiz;   /* the LuaHelper, set while a script runs */
} LuaSlot;

static LuaSlot *slots[MAX_STATES];
static pthread_mutex_t slots_lock = PTHREAD_MUTEX_INITIALIZER;
static const char SLOT_KEY = 0; /* registry key of the slot pointer */

/* Lua C modules (socket, cjson...) expect the Lua API among the global symbols; the JVM loads
 * this library locally, so make the Lua library global once. */
static void promote_lua_library(void)
{
    static int done = 0;
    if (done)
        return;
    done = 1;
    Dl_info info;
    if (dladdr((void *) lua_newstate, &info) && info.dli_fname)
        dlopen(info.dli_fname, RTLD_NOW | RTLD_GLOBAL | RTLD_NOLOAD);
}

static jfieldID this_field(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "mThis", "I");
    (*env)->DeleteLocalRef(env, cls);
    return fid;
}

static LuaSlot *get_slot(JNIEnv *env, jobject thiz)
{
    jfieldID fid = this_field(env, thiz);
    if (!fid)
        return NULL;
    jint h = (*env)->GetIntField(env, thiz, fid);
    LuaSlot *slot = NULL;
    pthread_mutex_lock(&slots_lock);
    if (h > 0 && h <= MAX_STATES)
        slot = slots[h - 1];
    pthread_mutex_unlock(&slots_lock);
    return slot;
}

static LuaSlot *slot_of(lua_State *L)
{
    lua_pushlightuserdata(L, (void *) &SLOT_KEY);
    lua_rawget(L, LUA_REGISTRYINDEX);
    LuaSlot *slot = (LuaSlot *) lua_touserdata(L, -1);
    lua_pop(L, 1);
    return slot;
}

/* ---------------------------------------------------------------- callbacks into Java */

static void step_hook(lua_State *L, lua_Debug *ar)
{
    LuaSlot *slot = slot_of(L);
    if (!slot || !slot->env || !slot->thiz)
        return;
    JNIEnv *env = slot->env;
    jclass cls = (*env)->GetObjectClass(env, slot->thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onStep", "()I");
    (*env)->DeleteLocalRef(env, cls);
    if (!mid) {
        (*env)->ExceptionClear(env);
        return;
    }
    jint r = (*env)->CallIntMethod(env, slot->thiz, mid);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        luaL_error(L, "exception in onStep");
    }
    if (r != 0)
        luaL_error(L, "interrupted");
}

/* biliapi.log(level, text) */
static int l_log(lua_State *L)
{
    int level = (int) luaL_optinteger(L, 1, 4);
    const char *text = luaL_optstring(L, 2, "");
    LuaSlot *slot = slot_of(L);
    if (!slot || !slot->env || !slot->thiz)
        return 0;
    JNIEnv *env = slot->env;
    jclass cls = (*env)->GetObjectClass(env, slot->thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "cb_biliapi_log", "(ILjava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!mid) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jstring jtext = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, slot->thiz, mid, (jint) level, jtext);
    (*env)->DeleteLocalRef(env, jtext);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return luaL_error(L, "exception in cb_biliapi_log");
    }
    return 0;
}

/* print(...) goes to the log callback as level 4 (info) */
static int l_print(lua_State *L)
{
    int n = lua_gettop(L);
    luaL_Buffer b;
    lua_getglobal(L, "tostring");
    luaL_buffinit(L, &b);
    for (int i = 1; i <= n; i++) {
        lua_pushvalue(L, n + 1);
        lua_pushvalue(L, i);
        lua_call(L, 1, 1);
        if (i > 1)
            luaL_addchar(&b, '\t');
        luaL_addvalue(&b);
    }
    luaL_pushresult(&b);
    lua_pushcfunction(L, l_log);
    lua_pushinteger(L, 4);
    lua_pushvalue(L, -3);
    lua_call(L, 2, 0);
    return 0;
}

/* biliapi.call(what, data) -> string or nil */
static int l_call(lua_State *L)
{
    int what = (int) luaL_checkinteger(L, 1);
    size_t len = 0;
    const char *data = luaL_optlstring(L, 2, NULL, &len);
    LuaSlot *slot = slot_of(L);
    if (!slot || !slot->env || !slot->thiz)
        return 0;
    JNIEnv *env = slot->env;
    jclass cls = (*env)->GetObjectClass(env, slot->thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "cb_biliapi_call", "(I[B)[B");
    (*env)->DeleteLocalRef(env, cls);
    if (!mid) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jbyteArray jdata = NULL;
    if (data) {
        jdata = (*env)->NewByteArray(env, (jsize) len);
        (*env)->SetByteArrayRegion(env, jdata, 0, (jsize) len, (const jbyte *) data);
    }
    jbyteArray jret = (jbyteArray) (*env)->CallObjectMethod(env, slot->thiz, mid, (jint) what, jdata);
    if (jdata)
        (*env)->DeleteLocalRef(env, jdata);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return luaL_error(L, "exception in cb_biliapi_call");
    }
    if (!jret) {
        lua_pushnil(L);
        return 1;
    }
    jsize n = (*env)->GetArrayLength(env, jret);
    jbyte *bytes = (*env)->GetByteArrayElements(env, jret, NULL);
    lua_pushlstring(L, (const char *) bytes, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, jret, bytes, JNI_ABORT);
    (*env)->DeleteLocalRef(env, jret);
    return 1;
}

#define RESOLVE_BUILDER "tv/danmaku/bili/api/mediaresource/resolver/bili/BiliResolveBuilder"

static jobject enum_constant(JNIEnv *env, const char *cls_name, const char *name)
{
    jclass cls = (*env)->FindClass(env, cls_name);
    if (!cls)
        return NULL;
    char sig[256];
    snprintf(sig, sizeof(sig), "L%s;", cls_name);
    jfieldID fid = (*env)->GetStaticFieldID(env, cls, name, sig);
    jobject v = fid ? (*env)->GetStaticObjectField(env, cls, fid) : NULL;
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

static jobject call_builder(JNIEnv *env, jclass cls, jobject b, const char *method, const char *arg_cls, jobject arg)
{
    char sig[256];
    snprintf(sig, sizeof(sig), "(L%s;)L%s;", arg_cls, RESOLVE_BUILDER);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, sig);
    if (!mid || !arg)
        return NULL;
    jobject r = (*env)->CallObjectMethod(env, b, mid, arg);
    if (r)
        (*env)->DeleteLocalRef(env, r);
    return (*env)->ExceptionCheck(env) ? NULL : b;
}

/* biliapi.index_url(cid [, type [, quality [, cdn_play]]]) -> the playurl index URL the app's own
 * BiliResolveBuilder makes for the android platform (type "mp4" or nil, quality a
 * MediaOptions.Quality name such as "Low"/"High" or nil), or nil and an error text */
static int l_index_url(lua_State *L)
{
    const char *cid = luaL_checkstring(L, 1);
    const char *type = luaL_optstring(L, 2, NULL);
    const char *quality = luaL_optstring(L, 3, NULL);
    int cdn = lua_toboolean(L, 4);
    LuaSlot *slot = slot_of(L);
    if (!slot || !slot->env)
        return 0;
    JNIEnv *env = slot->env;
    const char *err = NULL;
    jstring url = NULL;
    (*env)->PushLocalFrame(env, 16);
    jclass cls = (*env)->FindClass(env, RESOLVE_BUILDER);
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V") : NULL;
    jobject b = ctor ? (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, cid)) : NULL;
    if (!b) {
        err = "no resolve builder";
    } else {
        b = call_builder(env, cls, b, "setPlatform", RESOLVE_BUILDER "$Platform",
                         enum_constant(env, RESOLVE_BUILDER "$Platform", "Android"));
        if (b && type && !strcmp(type, "mp4"))
            b = call_builder(env, cls, b, "setType", RESOLVE_BUILDER "$Type",
                             enum_constant(env, RESOLVE_BUILDER "$Type", "Mp4"));
        if (b && quality)
            b = call_builder(env, cls, b, "setQuality", "tv/danmaku/bili/api/mediaresource/MediaOptions$Quality",
                             enum_constant(env, "tv/danmaku/bili/api/mediaresource/MediaOptions$Quality", quality));
        jmethodID set_cdn = b ? (*env)->GetMethodID(env, cls, "setEnableBiliCdnPlay", "(Z)L" RESOLVE_BUILDER ";") : NULL;
        if (set_cdn)
            (*env)->CallObjectMethod(env, b, set_cdn, cdn ? JNI_TRUE : JNI_FALSE);
        jmethodID build = b ? (*env)->GetMethodID(env, cls, "buildIndexUrl", "()Ljava/lang/String;") : NULL;
        url = build ? (jstring) (*env)->CallObjectMethod(env, b, build) : NULL;
        if (!url)
            err = "cannot build index url";
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        url = NULL;
        err = "exception while building index url";
    }
    if (url) {
        const char *s = (*env)->GetStringUTFChars(env, url, NULL);
        lua_pushstring(L, s ? s : "");
        if (s)
            (*env)->ReleaseStringUTFChars(env, url, s);
    }
    (*env)->PopLocalFrame(env, NULL);
    if (!url) {
        lua_pushnil(L);
        lua_pushstring(L, err);
        return 2;
    }
    return 1;
}

static const luaL_Reg biliapi_funcs[] = {
    { "log", l_log },
    { "call", l_call },
    { "index_url", l_index_url },
    { NULL, NULL }
};

JNIEXPORT int luaopen_biliapi(lua_State *L)
{
    luaL_register(L, "biliapi", biliapi_funcs);
    lua_pushstring(L, "android");
    lua_setfield(L, -2, "os");
    return 1;
}

/* ---------------------------------------------------------------- LuaValue */

static jobject new_lua_value(JNIEnv *env, int error, lua_State *L, int idx)
{
    jclass cls = (*env)->FindClass(env, LUA_VALUE_CLASS);
    if (!cls)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject v = ctor ? (*env)->NewObject(env, cls, ctor) : NULL;
    if (!v) {
        (*env)->DeleteLocalRef(env, cls);
        return NULL;
    }
    jfieldID f_error = (*env)->GetFieldID(env, cls, "error", "Z");
    jfieldID f_type = (*env)->GetFieldID(env, cls, "type", "I");
    jfieldID f_str = (*env)->GetFieldID(env, cls, "stringValue", "[B");
    jfieldID f_num = (*env)->GetFieldID(env, cls, "numberValue", "D");
    jfieldID f_bool = (*env)->GetFieldID(env, cls, "booleanValue", "Z");
    (*env)->DeleteLocalRef(env, cls);
    if (!f_error || !f_type || !f_str || !f_num || !f_bool)
        return NULL;

    (*env)->SetBooleanField(env, v, f_error, error ? JNI_TRUE : JNI_FALSE);
    int type = (L && idx) ? lua_type(L, idx) : LUA_TNIL;
    if (type == LUA_TNONE)
        type = LUA_TNIL;
    (*env)->SetIntField(env, v, f_type, type);
    switch (type) {
    case LUA_TBOOLEAN:
        (*env)->SetBooleanField(env, v, f_bool, lua_toboolean(L, idx) ? JNI_TRUE : JNI_FALSE);
        break;
    case LUA_TNUMBER:
        (*env)->SetDoubleField(env, v, f_num, (jdouble) lua_tonumber(L, idx));
        break;
    case LUA_TSTRING: {
        size_t len = 0;
        const char *s = lua_tolstring(L, idx, &len);
        jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) s);
        (*env)->SetObjectField(env, v, f_str, arr);
        (*env)->DeleteLocalRef(env, arr);
        break;
    }
    default:
        break;
    }
    return v;
}

static jobject error_value(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, LUA_VALUE_CLASS);
    if (!cls)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject v = (*env)->NewObject(env, cls, ctor);
    jfieldID f_error = (*env)->GetFieldID(env, cls, "error", "Z");
    jfieldID f_type = (*env)->GetFieldID(env, cls, "type", "I");
    jfieldID f_str = (*env)->GetFieldID(env, cls, "stringValue", "[B");
    (*env)->DeleteLocalRef(env, cls);
    size_t len = strlen(msg);
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) msg);
    (*env)->SetBooleanField(env, v, f_error, JNI_TRUE);
    (*env)->SetIntField(env, v, f_type, LUA_TSTRING);
    (*env)->SetObjectField(env, v, f_str, arr);
    (*env)->DeleteLocalRef(env, arr);
    return v;
}

/* ---------------------------------------------------------------- running */

static int traceback(lua_State *L)
{
    if (!lua_isstring(L, 1))
        return 1;
    lua_getfield(L, LUA_GLOBALSINDEX, "debug");
    if (!lua_istable(L, -1)) {
        lua_pop(L, 1);
        return 1;
    }
    lua_getfield(L, -1, "traceback");
    if (!lua_isfunction(L, -1)) {
        lua_pop(L, 2);
        return 1;
    }
    lua_pushvalue(L, 1);
    lua_pushinteger(L, 2);
    lua_call(L, 2, 1);
    return 1;
}

/* Calls the function at the top (below it nargs arguments) and turns the first result or the
 * error into a LuaValue. Leaves the stack at base. */
static jobject call_to_value(JNIEnv *env, LuaSlot *slot, int nargs, int base)
{
    lua_State *L = slot->L;
    int fn = lua_gettop(L) - nargs;
    lua_pushcfunction(L, traceback);
    lua_insert(L, fn);
    int status = lua_pcall(L, nargs, 1, fn);
    jobject v = status == 0 ? new_lua_value(env, 0, L, -1) : new_lua_value(env, 1, L, -1);
    lua_settop(L, base);
    return v;
}

static void begin(LuaSlot *slot, JNIEnv *env, jobject thiz)
{
    slot->env = env;
    slot->thiz = thiz;
}

static void end(LuaSlot *slot)
{
    slot->env = NULL;
    slot->thiz = NULL;
}

static void push_java_value(JNIEnv *env, lua_State *L, jobject o)
{
    if (!o) {
        lua_pushnil(L);
        return;
    }
    jclass c_string = (*env)->FindClass(env, "java/lang/String");
    jclass c_number = (*env)->FindClass(env, "java/lang/Number");
    jclass c_boolean = (*env)->FindClass(env, "java/lang/Boolean");
    jclass c_bytes = (*env)->FindClass(env, "[B");
    if ((*env)->IsInstanceOf(env, o, c_string)) {
        const char *s = (*env)->GetStringUTFChars(env, (jstring) o, NULL);
        lua_pushstring(L, s ? s : "");
        if (s)
            (*env)->ReleaseStringUTFChars(env, (jstring) o, s);
    } else if ((*env)->IsInstanceOf(env, o, c_number)) {
        jmethodID mid = (*env)->GetMethodID(env, c_number, "doubleValue", "()D");
        lua_pushnumber(L, (lua_Number) (*env)->CallDoubleMethod(env, o, mid));
    } else if ((*env)->IsInstanceOf(env, o, c_boolean)) {
        jmethodID mid = (*env)->GetMethodID(env, c_boolean, "booleanValue", "()Z");
        lua_pushboolean(L, (*env)->CallBooleanMethod(env, o, mid));
    } else if ((*env)->IsInstanceOf(env, o, c_bytes)) {
        jsize n = (*env)->GetArrayLength(env, (jbyteArray) o);
        jbyte *b = (*env)->GetByteArrayElements(env, (jbyteArray) o, NULL);
        lua_pushlstring(L, (const char *) b, (size_t) n);
        (*env)->ReleaseByteArrayElements(env, (jbyteArray) o, b, JNI_ABORT);
    } else {
        jclass c_object = (*env)->FindClass(env, "java/lang/Object");
        jmethodID mid = (*env)->GetMethodID(env, c_object, "toString", "()Ljava/lang/String;");
        jstring js = (jstring) (*env)->CallObjectMethod(env, o, mid);
        const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
        if (s) {
            lua_pushstring(L, s);
            (*env)->ReleaseStringUTFChars(env, js, s);
        } else {
            lua_pushnil(L);
        }
        (*env)->DeleteLocalRef(env, c_object);
    }
    (*env)->DeleteLocalRef(env, c_string);
    (*env)->DeleteLocalRef(env, c_number);
    (*env)->DeleteLocalRef(env, c_boolean);
    (*env)->DeleteLocalRef(env, c_bytes);
}

/* appends (or, with front set, prepends) entry to package[field] */
static void add_search_path(lua_State *L, const char *field, const char *entry, int front)
{
    size_t n = strlen(entry);
    while (n > 0 && entry[n - 1] == ';')
        n--;
    if (n == 0)
        return;
    lua_getglobal(L, "package");
    if (!lua_istable(L, -1)) {
        lua_pop(L, 1);
        return;
    }
    lua_getfield(L, -1, field);
    const char *cur = lua_tostring(L, -1);
    if (front) {
        lua_pushlstring(L, entry, n);
        lua_pushstring(L, ";");
        lua_pushstring(L, cur ? cur : "");
    } else {
        lua_pushstring(L, cur ? cur : "");
        lua_pushstring(L, ";");
        lua_pushlstring(L, entry, n);
    }
    lua_concat(L, 3);
    lua_setfield(L, -3, field);
    lua_pop(L, 2);
}

/* ---------------------------------------------------------------- natives */

static void free_handle(JNIEnv *env, jobject thiz)
{
    jfieldID fid = this_field(env, thiz);
    if (!fid)
        return;
    jint h = (*env)->GetIntField(env, thiz, fid);
    LuaSlot *slot = NULL;
    pthread_mutex_lock(&slots_lock);
    if (h > 0 && h <= MAX_STATES) {
        slot = slots[h - 1];
        slots[h - 1] = NULL;
    }
    pthread_mutex_unlock(&slots_lock);
    (*env)->SetIntField(env, thiz, fid, 0);
    if (slot) {
        lua_close(slot->L);
        free(slot);
    }
}

JNIEXPORT void JNICALL
Java_tv_danmaku_bili_utils_LuaHelper_nativeInit(JNIEnv *env, jobject thiz)
{
    promote_lua_library();
    free_handle(env, thiz);
    jfieldID fid = this_field(env, thiz);
    if (!fid)
        return;

    LuaSlot *slot = calloc(1, sizeof(LuaSlot));
    if (!slot)
        return;
    slot->L = luaL_newstate();
    if (!slot->L) {
        free(slot);
        return;
    }
    int h = 0;
    pthread_mutex_lock(&slots_lock);
    for (int i = 0; i < MAX_STATES; i++) {
        if (!slots[i]) {
            slots[i] = slot;
            h = i + 1;
            break;
        }
    }
    pthread_mutex_unlock(&slots_lock);
    if (!h) {
        lua_close(slot->L);
        free(slot);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "too many Lua states");
        return;
    }

    lua_State *L = slot->L;
    luaL_openlibs(L);
    lua_pushlightuserdata(L, (void *) &SLOT_KEY);
    lua_pushlightuserdata(L, slot);
    lua_rawset(L, LUA_REGISTRYINDEX);
    /* biliapi is both a global and a module (require "biliapi") */
    luaopen_biliapi(L);
    lua_getglobal(L, "package");
    lua_getfield(L, -1, "loaded");
    lua_pushvalue(L, -3);
    lua_setfield(L, -2, "biliapi");
    lua_pop(L, 3);
    lua_pushcfunction(L, l_print);
    lua_setglobal(L, "print");
    lua_sethook(L, step_hook, LUA_MASKCOUNT, STEP_INSTRUCTIONS);

    (*env)->SetIntField(env, thiz, fid, h);
}

JNIEXPORT void JNICALL
Java_tv_danmaku_bili_utils_LuaHelper_nativeFree(JNIEnv *env, jobject thiz)
{
    free_handle(env, thiz);
}

static void append_path(JNIEnv *env, jobject thiz, jstring jpath, const char *field)
{
    LuaSlot *slot = get_slot(env, thiz);
    if (!slot || !jpath)
        return;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path)
        return;
    add_search_path(slot->L, field, path, 0);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNICALL
Java_tv_danmaku_bili_utils_LuaHelper_nativeAppendCSearchPath(JNIEnv *env, jobject thiz, jstring path)
{
    append_path(env, thiz, path, "cpath");
}

JNIEXPORT void JNICALL
Java_tv_danmaku_bili_utils_LuaHelper_nativeAppendLuaSearchPath(JNIEnv *env, jobject thiz, jstring path)
{
    append_path(env, thiz, path, "path");
}

JNIEXPORT jobject JNICALL
Java_tv_danmaku_bili_utils_LuaHelper_loadString(JNIEnv *env, jobject thiz, jstring jscript)
{
    LuaSlot *slot = get_slot(env, thiz);
    if (!slot)
        return error_value(env, "LuaHelper not initialised");
    if (!jscript)
        return error_value(env, "null script");
    lua_State *L = slot->L;
    int base = lua_gettop(L);
    const char *script = (*env)->GetStringUTFChars(env, jscript, NULL);
    if (!script)
        return NULL;
    int status = luaL_loadbuffer(L, script, strlen(script), "=string");
    (*env)->ReleaseStringUTFChars(env, jscript, script);
    if (status != 0) {
        jobject v = new_lua_value(env, 1, L, -1);
        lua_settop(L, base);
        return v;
    }
    begin(slot, env, thiz);
    jobject v = call_to_value(env, slot, 0, base);
    end(slot);
    return v;
}

JNIEXPORT jobject JNICALL
Java_tv_danmaku_bili_utils_LuaHelper_loadFile(JNIEnv *env, jobject thiz, jstring jcwd, jstring jfile,
                                              jstring jfunc, jobjectArray args)
{
    LuaSlot *slot = get_slot(env, thiz);
    if (!slot)
        return error_value(env, "LuaHelper not initialised");
    if (!jfile)
        return error_value(env, "null file");
    lua_State *L = slot->L;
    int base = lua_gettop(L);

    const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
    const char *cwd = jcwd ? (*env)->GetStringUTFChars(env, jcwd, NULL) : NULL;
    /* a relative file name is taken from cwd; cwd's modules come first for require */
    if (cwd && file[0] != '/') {
        lua_pushstring(L, cwd);
        lua_pushstring(L, "/");
        lua_pushstring(L, file);
        lua_concat(L, 3);
        lua_pushstring(L, cwd);
        lua_pushstring(L, "/?.lua");
        lua_concat(L, 2);
        add_search_path(L, "path", lua_tostring(L, -1), 1);
        lua_pop(L, 1);
    } else {
        lua_pushstring(L, file);
    }
    if (cwd)
        (*env)->ReleaseStringUTFChars(env, jcwd, cwd);
    (*env)->ReleaseStringUTFChars(env, jfile, file);

    int status = luaL_loadfile(L, lua_tostring(L, -1));
    if (status != 0) {
        jobject v = new_lua_value(env, 1, L, -1);
        lua_settop(L, base);
        return v;
    }
    lua_remove(L, -2); /* the path */

    begin(slot, env, thiz);
    jobject v;
    if (!jfunc) {
        v = call_to_value(env, slot, 0, base);
        end(slot);
        return v;
    }
    /* run the chunk, then call the named global function with the arguments */
    lua_pushcfunction(L, traceback);
    lua_insert(L, -2);
    status = lua_pcall(L, 0, 0, -2);
    if (status != 0) {
        v = new_lua_value(env, 1, L, -1);
        lua_settop(L, base);
        end(slot);
        return v;
    }
    lua_settop(L, base);
    const char *func = (*env)->GetStringUTFChars(env, jfunc, NULL);
    lua_getglobal(L, func);
    if (!lua_isfunction(L, -1)) {
        lua_pushfstring(L, "no function '%s' in script", func);
        (*env)->ReleaseStringUTFChars(env, jfunc, func);
        v = new_lua_value(env, 1, L, -1);
        lua_settop(L, base);
        end(slot);
        return v;
    }
    (*env)->ReleaseStringUTFChars(env, jfunc, func);
    jsize nargs = args ? (*env)->GetArrayLength(env, args) : 0;
    if (!lua_checkstack(L, nargs + 4)) {
        lua_settop(L, base);
        end(slot);
        return error_value(env, "too many arguments");
    }
    for (jsize i = 0; i < nargs; i++) {
        jobject a = (*env)->GetObjectArrayElement(env, args, i);
        push_java_value(env, L, a);
        if (a)
            (*env)->DeleteLocalRef(env, a);
    }
    v = call_to_value(env, slot, nargs, base);
    end(slot);
    return v;
}
