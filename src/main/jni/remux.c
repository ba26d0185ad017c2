/*
 * VideoRemuxer.remux: joins downloaded segments (FLV/MP4 pieces of one video) into one MP4 without
 * re-encoding, through libavformat.
 *
 * The libs argument names the ffmpeg builds the app found (its own or a plugin's); the first one
 * that exports libavformat's API is used. When none does, the system's libavformat (the one this
 * library was built against) is used.
 *
 * Returns 0 when the output is complete, -1 when the progress callback asked to stop, -2 when no
 * libavformat could be loaded, another negative number (an AVERROR) on a media error.
 */
#include <jni.h>

#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavformat/avformat.h>
#include <libavformat/version_major.h>
#include <libavutil/mathematics.h>

#define REMUX_STOPPED (-1)
#define REMUX_NO_LIBRARY (-2)
#define REMUX_BAD_ARGS (-3)

#define STR2(x) #x
#define STR(x) STR2(x)
#define SYSTEM_LIBAVFORMAT "libavformat.so." STR(LIBAVFORMAT_VERSION_MAJOR)

typedef struct {
    void *handle;
    int (*open_input)(AVFormatContext **, const char *, const AVInputFormat *, AVDictionary **);
    int (*find_stream_info)(AVFormatContext *, AVDictionary **);
    void (*close_input)(AVFormatContext **);
    int (*alloc_output_context2)(AVFormatContext **, const AVOutputFormat *, const char *, const char *);
    AVStream *(*new_stream)(AVFormatContext *, const AVCodec *);
    int (*parameters_copy)(AVCodecParameters *, const AVCodecParameters *);
    int (*avio_open)(AVIOContext **, const char *, int);
    int (*avio_closep)(AVIOContext **);
    int (*write_header)(AVFormatContext *, AVDictionary **);
    int (*read_frame)(AVFormatContext *, AVPacket *);
    int (*interleaved_write_frame)(AVFormatContext *, AVPacket *);
    int (*write_trailer)(AVFormatContext *);
    void (*free_context)(AVFormatContext *);
    AVPacket *(*packet_alloc)(void);
    void (*packet_unref)(AVPacket *);
    void (*packet_free)(AVPacket **);
    int64_t (*rescale_q)(int64_t, AVRational, AVRational);
} AVApi;

static int load_api(AVApi *api, void *handle)
{
    memset(api, 0, sizeof(*api));
    api->handle = handle;
#define SYM(field, name) if (!(*(void **) &api->field = dlsym(handle, name))) return 0
    SYM(open_input, "avformat_open_input");
    SYM(find_stream_info, "avformat_find_stream_info");
    SYM(close_input, "avformat_close_input");
    SYM(alloc_output_context2, "avformat_alloc_output_context2");
    SYM(new_stream, "avformat_new_stream");
    SYM(parameters_copy, "avcodec_parameters_copy");
    SYM(avio_open, "avio_open");
    SYM(avio_closep, "avio_closep");
    SYM(write_header, "avformat_write_header");
    SYM(read_frame, "av_read_frame");
    SYM(interleaved_write_frame, "av_interleaved_write_frame");
    SYM(write_trailer, "av_write_trailer");
    SYM(free_context, "avformat_free_context");
    SYM(packet_alloc, "av_packet_alloc");
    SYM(packet_unref, "av_packet_unref");
    SYM(packet_free, "av_packet_free");
    SYM(rescale_q, "av_rescale_q");
#undef SYM
    return 1;
}

static int open_api(JNIEnv *env, jobjectArray libs, AVApi *api)
{
    jsize n = libs ? (*env)->GetArrayLength(env, libs) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring jpath = (jstring) (*env)->GetObjectArrayElement(env, libs, i);
        if (!jpath)
            continue;
        const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
        void *h = path ? dlopen(path, RTLD_NOW | RTLD_LOCAL) : NULL;
        if (path)
            (*env)->ReleaseStringUTFChars(env, jpath, path);
        (*env)->DeleteLocalRef(env, jpath);
        if (h) {
            if (load_api(api, h))
                return 1;
            dlclose(h);
        }
    }
    void *h = dlopen(SYSTEM_LIBAVFORMAT, RTLD_NOW | RTLD_LOCAL);
    if (h && load_api(api, h))
        return 1;
    if (h)
        dlclose(h);
    return 0;
}

typedef struct {
    JNIEnv *env;
    jobject callback;
    jmethodID onProgressChanged;
} Progress;

/* returns non-zero when the callback asks to stop */
static int report(Progress *p, int64_t pos_us, int64_t total_us)
{
    if (!p->callback || !p->onProgressChanged)
        return 0;
    jint r = (*p->env)->CallIntMethod(p->env, p->callback, p->onProgressChanged, (jlong) pos_us, (jlong) total_us);
    if ((*p->env)->ExceptionCheck(p->env))
        return 1;
    return r != 0;
}

static int open_input(AVApi *api, const char *path, AVFormatContext **ctx)
{
    *ctx = NULL;
    int ret = api->open_input(ctx, path, NULL, NULL);
    if (ret < 0)
        return ret;
    ret = api->find_stream_info(*ctx, NULL);
    if (ret < 0)
        api->close_input(ctx);
    return ret;
}

static int do_remux(AVApi *api, Progress *progress, const char *out_path, const char **inputs, int count)
{
    AVFormatContext *in = NULL, *out = NULL;
    AVPacket *pkt = NULL;
    int ret = 0;
    int64_t total_us = 0;
    int64_t offset_us = 0; /* start of the current segment on the output time line */
    int64_t pos_us = 0;
    int header_written = 0;
    /* output stream index for each media type, filled from the first segment */
    int out_index[AVMEDIA_TYPE_NB];
    int64_t next_dts[AVMEDIA_TYPE_NB];
    for (int t = 0; t < AVMEDIA_TYPE_NB; t++) {
        out_index[t] = -1;
        next_dts[t] = INT64_MIN;
    }

    /* pass 1: total duration, for progress */
    for (int i = 0; i < count; i++) {
        if ((ret = open_input(api, inputs[i], &in)) < 0)
            return ret;
        if (in->duration > 0)
            total_us += in->duration;
        api->close_input(&in);
    }

    if ((ret = api->alloc_output_context2(&out, NULL, "mp4", out_path)) < 0 || !out)
        return ret < 0 ? ret : AVERROR_UNKNOWN;
    pkt = api->packet_alloc();
    if (!pkt) {
        ret = AVERROR(ENOMEM);
        goto end;
    }

    for (int i = 0; i < count; i++) {
        if ((ret = open_input(api, inputs[i], &in)) < 0)
            goto end;

        if (i == 0) {
            for (unsigned s = 0; s < in->nb_streams; s++) {
                AVCodecParameters *par = in->streams[s]->codecpar;
                if (par->codec_type != AVMEDIA_TYPE_VIDEO && par->codec_type != AVMEDIA_TYPE_AUDIO)
                    continue;
                if (out_index[par->codec_type] >= 0)
                    continue;
                AVStream *os = api->new_stream(out, NULL);
                if (!os) {
                    ret = AVERROR(ENOMEM);
                    goto end;
                }
                if ((ret = api->parameters_copy(os->codecpar, par)) < 0)
                    goto end;
                os->codecpar->codec_tag = 0;
                os->time_base = in->streams[s]->time_base;
                out_index[par->codec_type] = os->index;
            }
            if (out->nb_streams == 0) {
                ret = AVERROR_STREAM_NOT_FOUND;
                goto end;
            }
            if (!(out->oformat->flags & AVFMT_NOFILE)) {
                if ((ret = api->avio_open(&out->pb, out_path, AVIO_FLAG_WRITE)) < 0)
                    goto end;
            }
            if ((ret = api->write_header(out, NULL)) < 0)
                goto end;
            header_written = 1;
        }

        int64_t seg_end_us = offset_us;
        int64_t seg_start_us = in->start_time != AV_NOPTS_VALUE ? in->start_time : 0;
        while ((ret = api->read_frame(in, pkt)) >= 0) {
            AVStream *is = in->streams[pkt->stream_index];
            int type = is->codecpar->codec_type;
            if (type < 0 || type >= AVMEDIA_TYPE_NB || out_index[type] < 0) {
                api->packet_unref(pkt);
                continue;
            }
            AVStream *os = out->streams[out_index[type]];
            AVRational us = { 1, AV_TIME_BASE };
            int64_t shift = api->rescale_q(offset_us - seg_start_us, us, os->time_base);
            if (pkt->pts != AV_NOPTS_VALUE)
                pkt->pts = api->rescale_q(pkt->pts, is->time_base, os->time_base) + shift;
            if (pkt->dts != AV_NOPTS_VALUE)
                pkt->dts = api->rescale_q(pkt->dts, is->time_base, os->time_base) + shift;
            else
                pkt->dts = pkt->pts;
            pkt->duration = api->rescale_q(pkt->duration, is->time_base, os->time_base);
            /* keep decode time strictly increasing across the joins */
            if (next_dts[type] != INT64_MIN && pkt->dts != AV_NOPTS_VALUE && pkt->dts < next_dts[type]) {
                int64_t d = next_dts[type] - pkt->dts;
                pkt->dts += d;
                if (pkt->pts != AV_NOPTS_VALUE)
                    pkt->pts += d;
            }
            if (pkt->pts != AV_NOPTS_VALUE && pkt->dts != AV_NOPTS_VALUE && pkt->pts < pkt->dts)
                pkt->pts = pkt->dts;
            if (pkt->dts != AV_NOPTS_VALUE) {
                next_dts[type] = pkt->dts + 1;
                int64_t end = api->rescale_q(pkt->dts + (pkt->duration > 0 ? pkt->duration : 0), os->time_base, us);
                if (end > seg_end_us)
                    seg_end_us = end;
                if (end > pos_us)
                    pos_us = end;
            }
            pkt->stream_index = os->index;
            pkt->pos = -1;
            if ((ret = api->interleaved_write_frame(out, pkt)) < 0)
                goto end;
            if (report(progress, pos_us < total_us ? pos_us : total_us, total_us)) {
                ret = REMUX_STOPPED;
                goto end;
            }
        }
        if (ret != AVERROR_EOF)
            goto end;
        ret = 0;
        /* the next segment starts where this one ends (its duration when the container tells) */
        if (in->duration > 0 && offset_us + in->duration > seg_end_us)
            seg_end_us = offset_us + in->duration;
        offset_us = seg_end_us;
        api->close_input(&in);
    }

    if ((ret = api->write_trailer(out)) < 0)
        goto end;
    header_written = 0;
    if (report(progress, total_us, total_us))
        ret = REMUX_STOPPED;

end:
    if (header_written)
        api->write_trailer(out);
    if (in)
        api->close_input(&in);
    if (pkt)
        api->packet_free(&pkt);
    if (out) {
        if (!(out->oformat->flags & AVFMT_NOFILE) && out->pb)
            api->avio_closep(&out->pb);
        api->free_context(out);
    }
    return ret;
}

JNIEXPORT jint JNICALL
Java_tv_danmaku_bili_services_videodownload_downloader_VideoRemuxer_remux(JNIEnv *env, jclass clazz,
        jobject callback, jobjectArray libs, jstring joutput, jobjectArray jinputs)
{
    if (!joutput || !jinputs)
        return REMUX_BAD_ARGS;
    jsize count = (*env)->GetArrayLength(env, jinputs);
    if (count <= 0)
        return REMUX_BAD_ARGS;

    AVApi api;
    if (!open_api(env, libs, &api))
        return REMUX_NO_LIBRARY;

    Progress progress = { env, callback, NULL };
    if (callback) {
        jclass cls = (*env)->GetObjectClass(env, callback);
        progress.onProgressChanged = (*env)->GetMethodID(env, cls, "onProgressChanged", "(JJ)I");
        (*env)->DeleteLocalRef(env, cls);
        if (!progress.onProgressChanged) {
            (*env)->ExceptionClear(env);
            progress.callback = NULL;
        }
    }

    const char **inputs = calloc((size_t) count, sizeof(char *));
    jstring *jstrs = calloc((size_t) count, sizeof(jstring));
    jint ret = 0;
    for (jsize i = 0; i < count; i++) {
        jstrs[i] = (jstring) (*env)->GetObjectArrayElement(env, jinputs, i);
        inputs[i] = jstrs[i] ? (*env)->GetStringUTFChars(env, jstrs[i], NULL) : NULL;
        if (!inputs[i])
            ret = REMUX_BAD_ARGS;
    }
    const char *output = (*env)->GetStringUTFChars(env, joutput, NULL);
    if (!output)
        ret = REMUX_BAD_ARGS;

    if (ret == 0)
        ret = do_remux(&api, &progress, output, inputs, (int) count);

    if (output)
        (*env)->ReleaseStringUTFChars(env, joutput, output);
    for (jsize i = 0; i < count; i++) {
        if (inputs[i])
            (*env)->ReleaseStringUTFChars(env, jstrs[i], inputs[i]);
        if (jstrs[i])
            (*env)->DeleteLocalRef(env, jstrs[i]);
    }
    free(inputs);
    free(jstrs);
    dlclose(api.handle);
    return ret;
}
