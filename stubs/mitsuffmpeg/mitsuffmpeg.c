/*
 * Stand-in for the native library mitsuffmpeg (an ffmpeg built into the app), which no registry
 * serves: it runs the machine's ffmpeg program with the arguments Controller.naRun passes (argv[0]
 * is replaced by the program name) and hands each line of its output to
 * Controller.callbackJni2Java. naRun blocks until ffmpeg ends. The program is $MITSUFFMPEG_BIN,
 * or ffmpeg from the PATH.
 */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static jobject controller;
static jmethodID callback;

JNIEXPORT void JNICALL Java_com_galratix_galratixLib_ffmpeg_Controller_naInit(JNIEnv *env, jobject thiz) {
    if (controller != NULL) {
        (*env)->DeleteGlobalRef(env, controller);
    }
    controller = (*env)->NewGlobalRef(env, thiz);
    callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "callbackJni2Java", "(Ljava/lang/String;)V");
}

static void send_line(JNIEnv *env, char *line) {
    for (char *c = line; *c; c++) {
        if ((unsigned char) *c >= 0x80) {
            *c = '?';  /* keeps the text valid for NewStringUTF */
        }
    }
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, controller, callback, text);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, text);
}

JNIEXPORT void JNICALL Java_com_galratix_galratixLib_ffmpeg_Controller_naRun(JNIEnv *env, jclass cls, jobjectArray args) {
    jsize count = (*env)->GetArrayLength(env, args);
    char **argv = calloc(count + 3, sizeof(char *));
    const char *program = getenv("MITSUFFMPEG_BIN");
    argv[0] = strdup(program != NULL ? program : "ffmpeg");
    argv[1] = strdup("-nostdin");
    for (jsize i = 1; i < count; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i + 1] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
        (*env)->DeleteLocalRef(env, arg);
    }

    int out[2];
    pipe(out);
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", 0, 0);
    posix_spawn_file_actions_adddup2(&actions, out[1], 1);
    posix_spawn_file_actions_adddup2(&actions, out[1], 2);
    posix_spawn_file_actions_addclose(&actions, out[0]);
    pid_t pid;
    int failed = posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(out[1]);

    if (failed) {
        send_line(env, "mitsuffmpeg: cannot start ffmpeg");
    } else {
        /* ffmpeg ends its progress lines with '\r', the others with '\n' */
        char line[4096];
        size_t length = 0;
        char buffer[1024];
        ssize_t got;
        while ((got = read(out[0], buffer, sizeof buffer)) > 0) {
            for (ssize_t i = 0; i < got; i++) {
                int end = buffer[i] == '\n' || buffer[i] == '\r';
                if (end || length == sizeof line - 1) {
                    line[length] = 0;
                    if (length > 0) {
                        send_line(env, line);
                    }
                    length = 0;
                }
                if (!end) {
                    line[length++] = buffer[i];
                }
            }
        }
        if (length > 0) {
            line[length] = 0;
            send_line(env, line);
        }
        waitpid(pid, NULL, 0);
    }
    close(out[0]);
    for (jsize i = 0; i < count + 1; i++) {
        free(argv[i]);
    }
    free(argv);
}
