/*
 * libbili: the natives of tv.danmaku.bili.api.LibBili (cpu count, cpu id, app key and secret),
 * tv.danmaku.bili.utils.CrashHelper (crash dump signal handler) and
 * tv.danmaku.bili.utils.device.DeviceQuirks (system library probes).
 * VideoRemuxer.remux lives in remux.c.
 *
 * The app key and secret are not held here: they are read from the JVM system properties
 * "bili.appkey" and "bili.appsecret", which the start/test harness sets.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <dirent.h>
#include <dlfcn.h>
#include <elf.h>
#include <errno.h>
#include <execinfo.h>
#include <fcntl.h>
#include <limits.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <sys/wait.h>
#include <ucontext.h>
#include <unistd.h>

/* ---------------------------------------------------------------- LibBili */

JNIEXPORT jint JNICALL
Java_tv_danmaku_bili_api_LibBili_nativeGetCpuCount(JNIEnv *env, jobject thiz)
{
    long n = sysconf(_SC_NPROCESSORS_CONF);
    return n > 0 ? (jint) n : 1;
}

/* ARM: the main ID register (MIDR) of cpu0, in the layout CpuId.ArmCpuId unpacks.
 * x86: the processor signature (CPUID leaf 1, EAX: family, model, stepping). */
JNIEXPORT jint JNICALL
Java_tv_danmaku_bili_api_LibBili_nativeGetCpuId(JNIEnv *env, jobject thiz)
{
#if defined(__x86_64__) || defined(__i386__)
    unsigned int eax = 1, ebx, ecx = 0, edx;
    __asm__ volatile("cpuid" : "+a"(eax), "=b"(ebx), "+c"(ecx), "=d"(edx));
    return (jint) eax;
#else
    unsigned int midr = 0;
    FILE *fp = fopen("/sys/devices/system/cpu/cpu0/regs/identification/midr_el1", "r");
    if (fp) {
        unsigned long long v = 0;
        if (fscanf(fp, "%llx", &v) == 1)
            midr = (unsigned int) v;
        fclose(fp);
        if (midr)
            return (jint) midr;
    }
    fp = fopen("/proc/cpuinfo", "r");
    if (!fp)
        return 0;
    int impl = -1, variant = -1, arch = -1, part = -1, rev = -1;
    char line[256];
    while (fgets(line, sizeof(line), fp)) {
        char *colon = strchr(line, ':');
        if (!colon)
            continue;
        if (!strncmp(line, "CPU implementer", 15))
            impl = (int) strtol(colon + 1, NULL, 0);
        else if (!strncmp(line, "CPU variant", 11))
            variant = (int) strtol(colon + 1, NULL, 0);
        else if (!strncmp(line, "CPU architecture", 16))
            arch = (int) strtol(colon + 1, NULL, 10);
        else if (!strncmp(line, "CPU part", 8))
            part = (int) strtol(colon + 1, NULL, 0);
        else if (!strncmp(line, "CPU revision", 12))
            rev = (int) strtol(colon + 1, NULL, 10);
        if (impl >= 0 && variant >= 0 && part >= 0 && rev >= 0 && arch >= 0)
            break;
    }
    fclose(fp);
    if (impl < 0 || variant < 0 || part < 0 || rev < 0)
        return 0;
    return (jint) (((unsigned) impl << 24) | ((unsigned) variant << 20) | ((unsigned) (arch & 0xF) << 16)
                   | ((unsigned) part << 4) | (unsigned) rev);
#endif
}

/* System.getProperty(name), or "" when the property is not set. */
static jstring get_system_property(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (!system)
        return NULL;
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    if (!getProperty)
        return NULL;
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    if (value == NULL)
        value = (*env)->NewStringUTF(env, "");
    return value;
}

JNIEXPORT jstring JNICALL
Java_tv_danmaku_bili_api_LibBili_nativeGetAppKey(JNIEnv *env, jobject thiz)
{
    return get_system_property(env, "bili.appkey");
}

JNIEXPORT jstring JNICALL
Java_tv_danmaku_bili_api_LibBili_nativeGetAppSecret(JNIEnv *env, jobject thiz)
{
    return get_system_property(env, "bili.appsecret");
}

/* ---------------------------------------------------------------- CrashHelper */

#define CRASH_METHOD_DUMP 0
#define CRASH_METHOD_LOGCAT 1

static const int crash_signals[] = { SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT, SIGSYS, SIGTRAP };
#define CRASH_SIGNAL_COUNT ((int) (sizeof(crash_signals) / sizeof(crash_signals[0])))

static struct sigaction crash_old_actions[CRASH_SIGNAL_COUNT];
static char crash_dir[PATH_MAX];
static int crash_method = CRASH_METHOD_DUMP;
static volatile int crash_installed = 0;
static volatile sig_atomic_t crash_writing = 0;
static stack_t crash_altstack;

static int crash_index(int sig)
{
    for (int i = 0; i < CRASH_SIGNAL_COUNT; i++)
        if (crash_signals[i] == sig)
            return i;
    return -1;
}

/* async-signal-safe formatting helpers */
static void put_str(int fd, const char *s)
{
    size_t n = strlen(s);
    while (n > 0) {
        ssize_t w = write(fd, s, n);
        if (w <= 0)
            return;
        s += w;
        n -= (size_t) w;
    }
}

static void fmt_num(char *buf, unsigned long long v, int base, int width)
{
    char tmp[32];
    int n = 0;
    do {
        int d = (int) (v % (unsigned) base);
        tmp[n++] = (char) (d < 10 ? '0' + d : 'a' + d - 10);
        v /= (unsigned) base;
    } while (v && n < 31);
    while (n < width && n < 31)
        tmp[n++] = '0';
    for (int i = 0; i < n; i++)
        buf[i] = tmp[n - 1 - i];
    buf[n] = 0;
}

static void put_dec(int fd, long long v)
{
    char buf[40];
    if (v < 0) {
        put_str(fd, "-");
        v = -v;
    }
    fmt_num(buf, (unsigned long long) v, 10, 1);
    put_str(fd, buf);
}

static void put_hex(int fd, unsigned long long v)
{
    char buf[40];
    fmt_num(buf, v, 16, 1);
    put_str(fd, "0x");
    put_str(fd, buf);
}

static void copy_file_to(int fd, const char *path)
{
    int in = open(path, O_RDONLY);
    if (in < 0)
        return;
    char buf[4096];
    ssize_t n;
    while ((n = read(in, buf, sizeof(buf))) > 0)
        if (write(fd, buf, (size_t) n) != n)
            break;
    close(in);
}

/* Hands the report on to NativeCrashService (its own process, started by its action, which is its
 * class name), which puts the system's tombstone of the crash in its place when there is one and
 * marks the crash for the next start; CrashHelper.init then uploads the report.
 * am startservice -a <action> --es sp <report> --es ts <crash time, ms>. Waits for am, so the start
 * is out before this process dies. */
static void crash_start_service(const char *report, const char *ts)
{
    pid_t pid = fork();
    if (pid == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        execlp("am", "am", "startservice", "-a", "tv.danmaku.bili.services.debug.NativeCrashService",
               "--es", "sp", report, "--es", "ts", ts, (char *) NULL);
        _exit(127);
    }
    if (pid > 0)
        waitpid(pid, NULL, 0);
}

static void crash_write_report(int sig, siginfo_t *info, void *uctx)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    long long ms = (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;

    char path[PATH_MAX + 64];
    char num[40];
    size_t len = strlen(crash_dir);
    memcpy(path, crash_dir, len);
    path[len++] = '/';
    fmt_num(num, (unsigned long long) ms, 10, 1);
    memcpy(path + len, num, strlen(num));
    len += strlen(num);
    const char *ext = crash_method == CRASH_METHOD_DUMP ? ".dmp" : ".log";
    memcpy(path + len, ext, strlen(ext) + 1);

    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (fd < 0)
        return;
    put_str(fd, "*** native crash ***\npid: ");
    put_dec(fd, getpid());
    put_str(fd, ", tid: ");
    put_dec(fd, gettid());
    put_str(fd, "\ntime: ");
    put_dec(fd, ms);
    put_str(fd, "\nsignal: ");
    put_dec(fd, sig);
    put_str(fd, " (");
    put_str(fd, strsignal(sig) ? strsignal(sig) : "?");
    put_str(fd, ")\ncode: ");
    put_dec(fd, info ? info->si_code : 0);
    put_str(fd, "\nfault addr: ");
    put_hex(fd, info ? (unsigned long long) (uintptr_t) info->si_addr : 0);
    put_str(fd, "\n");
#if defined(__x86_64__)
    if (uctx) {
        ucontext_t *uc = (ucontext_t *) uctx;
        put_str(fd, "pc: ");
        put_hex(fd, (unsigned long long) uc->uc_mcontext.gregs[REG_RIP]);
        put_str(fd, "  sp: ");
        put_hex(fd, (unsigned long long) uc->uc_mcontext.gregs[REG_RSP]);
        put_str(fd, "\n");
    }
#elif defined(__aarch64__)
    if (uctx) {
        ucontext_t *uc = (ucontext_t *) uctx;
        put_str(fd, "pc: ");
        put_hex(fd, (unsigned long long) uc->uc_mcontext.pc);
        put_str(fd, "  sp: ");
        put_hex(fd, (unsigned long long) uc->uc_mcontext.sp);
        put_str(fd, "\n");
    }
#endif
    put_str(fd, "\nbacktrace:\n");
    void *frames[64];
    int n = backtrace(frames, 64);
    backtrace_symbols_fd(frames, n, fd);
    if (crash_method == CRASH_METHOD_DUMP) {
        put_str(fd, "\nmaps:\n");
        copy_file_to(fd, "/proc/self/maps");
    }
    close(fd);
    crash_start_service(path, num);
}

static void crash_chain(int idx, int sig, siginfo_t *info, void *uctx)
{
    struct sigaction *old = &crash_old_actions[idx];
    if (old->sa_flags & SA_SIGINFO) {
        if (old->sa_sigaction)
            old->sa_sigaction(sig, info, uctx);
    } else if (old->sa_handler != SIG_DFL && old->sa_handler != SIG_IGN) {
        old->sa_handler(sig);
    }
}

static void crash_handler(int sig, siginfo_t *info, void *uctx)
{
    int idx = crash_index(sig);
    if (idx < 0)
        return;
    struct sigaction *old = &crash_old_actions[idx];
    int old_is_default = !(old->sa_flags & SA_SIGINFO) && (old->sa_handler == SIG_DFL || old->sa_handler == SIG_IGN);

    /* A handler installed before us (e.g. a VM's) gets the signal first: when it returns, it has
     * dealt with the signal (an implicit null check...) and this is no crash. When it decides the
     * process must die, it aborts, which brings us back here on SIGABRT. */
    if (sig != SIGABRT && !old_is_default) {
        crash_chain(idx, sig, info, uctx);
        return;
    }
    if (!crash_writing) {
        crash_writing = 1;
        crash_write_report(sig, info, uctx);
    }
    if (!old_is_default) {
        crash_chain(idx, sig, info, uctx);
    }
    /* die with the original signal */
    struct sigaction dfl;
    memset(&dfl, 0, sizeof(dfl));
    dfl.sa_handler = SIG_DFL;
    sigemptyset(&dfl.sa_mask);
    sigaction(sig, &dfl, NULL);
    raise(sig);
}

static void crash_uninstall(void)
{
    if (!crash_installed)
        return;
    for (int i = 0; i < CRASH_SIGNAL_COUNT; i++)
        sigaction(crash_signals[i], &crash_old_actions[i], NULL);
    crash_installed = 0;
}

JNIEXPORT jint JNICALL
Java_tv_danmaku_bili_utils_CrashHelper_init(JNIEnv *env, jclass clazz, jstring jdir, jint method)
{
    if (jdir == NULL || method < CRASH_METHOD_DUMP || method > CRASH_METHOD_LOGCAT)
        return -1;
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
    if (!dir)
        return -1;
    struct stat st;
    int ok = strlen(dir) < sizeof(crash_dir) - 1 && stat(dir, &st) == 0 && S_ISDIR(st.st_mode)
             && access(dir, W_OK) == 0;
    if (ok) {
        crash_uninstall();
        strcpy(crash_dir, dir);
    }
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
    if (!ok)
        return -3;
    crash_method = method;

    if (!crash_altstack.ss_sp) {
        crash_altstack.ss_size = 64 * 1024;
        crash_altstack.ss_sp = malloc(crash_altstack.ss_size);
        crash_altstack.ss_flags = 0;
    }
    struct sigaction sa;
    memset(&sa, 0, sizeof(sa));
    sa.sa_sigaction = crash_handler;
    sa.sa_flags = SA_SIGINFO | SA_ONSTACK | SA_RESTART;
    sigemptyset(&sa.sa_mask);
    for (int i = 0; i < CRASH_SIGNAL_COUNT; i++) {
        if (sigaction(crash_signals[i], &sa, &crash_old_actions[i]) != 0) {
            for (int j = 0; j < i; j++)
                sigaction(crash_signals[j], &crash_old_actions[j], NULL);
            return -4;
        }
    }
    crash_installed = 1;
    return 0;
}

/* Crashes the calling process on purpose (the handler writes its report first). */
JNIEXPORT void JNICALL
Java_tv_danmaku_bili_utils_CrashHelper_suicide(JNIEnv *env, jclass clazz)
{
    if (crash_altstack.ss_sp)
        sigaltstack(&crash_altstack, NULL);
    abort();
}

JNIEXPORT jint JNICALL
Java_tv_danmaku_bili_utils_CrashHelper_deinit(JNIEnv *env, jclass clazz)
{
    if (!crash_installed)
        return -1;
    crash_uninstall();
    return 0;
}

/* ---------------------------------------------------------------- DeviceQuirks */

static const char *const lib_dirs[] = {
    "/system/lib64", "/system/lib", "/vendor/lib64", "/vendor/lib",
#if defined(__x86_64__)
    "/usr/lib/x86_64-linux-gnu", "/lib/x86_64-linux-gnu",
#elif defined(__aarch64__)
    "/usr/lib/aarch64-linux-gnu", "/lib/aarch64-linux-gnu",
#endif
    "/usr/local/lib", "/usr/lib64", "/usr/lib", "/lib",
    NULL
};

/* Does the ELF shared object at path export a dynamic symbol whose name contains needle? */
static int elf_has_symbol(const char *path, const char *needle)
{
    int found = 0;
    int fd = open(path, O_RDONLY);
    if (fd < 0)
        return 0;
    struct stat st;
    if (fstat(fd, &st) != 0 || st.st_size < (off_t) sizeof(Elf64_Ehdr)) {
        close(fd);
        return 0;
    }
    size_t size = (size_t) st.st_size;
    unsigned char *base = mmap(NULL, size, PROT_READ, MAP_PRIVATE, fd, 0);
    close(fd);
    if (base == MAP_FAILED)
        return 0;
    Elf64_Ehdr *eh = (Elf64_Ehdr *) base;
    if (memcmp(eh->e_ident, ELFMAG, SELFMAG) != 0 || eh->e_ident[EI_CLASS] != ELFCLASS64
        || eh->e_shoff == 0 || eh->e_shoff + (size_t) eh->e_shnum * sizeof(Elf64_Shdr) > size)
        goto out;
    Elf64_Shdr *sh = (Elf64_Shdr *) (base + eh->e_shoff);
    for (int i = 0; i < eh->e_shnum && !found; i++) {
        if (sh[i].sh_type != SHT_DYNSYM || sh[i].sh_link >= eh->e_shnum)
            continue;
        Elf64_Shdr *strsh = &sh[sh[i].sh_link];
        if (sh[i].sh_offset + sh[i].sh_size > size || strsh->sh_offset + strsh->sh_size > size)
            continue;
        Elf64_Sym *syms = (Elf64_Sym *) (base + sh[i].sh_offset);
        size_t count = sh[i].sh_size / sizeof(Elf64_Sym);
        const char *strs = (const char *) (base + strsh->sh_offset);
        for (size_t k = 0; k < count; k++) {
            if (syms[k].st_shndx == SHN_UNDEF || syms[k].st_name >= strsh->sh_size)
                continue;
            if (memmem(strs + syms[k].st_name, strnlen(strs + syms[k].st_name, strsh->sh_size - syms[k].st_name),
                       needle, strlen(needle))) {
                found = 1;
                break;
            }
        }
    }
out:
    munmap(base, size);
    return found;
}

/* Looks in the system library directories for a file named prefix* that exports a symbol
 * containing needle. */
static int find_library_with_symbol(const char *prefix, const char *needle)
{
    size_t plen = strlen(prefix);
    for (int i = 0; lib_dirs[i]; i++) {
        DIR *d = opendir(lib_dirs[i]);
        if (!d)
            continue;
        struct dirent *e;
        int found = 0;
        while (!found && (e = readdir(d)) != NULL) {
            if (strncmp(e->d_name, prefix, plen) != 0)
                continue;
            char path[PATH_MAX];
            snprintf(path, sizeof(path), "%s/%s", lib_dirs[i], e->d_name);
            found = elf_has_symbol(path, needle);
        }
        closedir(d);
        if (found)
            return 1;
    }
    return 0;
}

/* The platform media framework ships an FLV extractor. */
JNIEXPORT jboolean JNICALL
Java_tv_danmaku_bili_utils_device_DeviceQuirks_hasFlvExtractor(JNIEnv *env, jclass clazz)
{
    return find_library_with_symbol("libstagefright", "FLVExtractor") ? JNI_TRUE : JNI_FALSE;
}

/* The system has a libavformat the media framework can use (one that opens inputs). */
JNIEXPORT jboolean JNICALL
Java_tv_danmaku_bili_utils_device_DeviceQuirks_hasAVFormat(JNIEnv *env, jclass clazz)
{
    return find_library_with_symbol("libavformat.so", "avformat_open_input") ? JNI_TRUE : JNI_FALSE;
}
