/*
 * Stand-in for libcvn, the native network node that NativeCvn loads; not the real node. It keeps
 * the settings startCamera gets, makes the node's state directory, and serves the newest JPEG that
 * publishJpeg was given over plain HTTP at http://127.0.0.1:<tcpPort>/. cameraIp() is "127.0.0.1"
 * while it serves and "" otherwise. Built into target/native/libcvn.so by tools/prepare.sh.
 */
#include <jni.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int server = -1;
static pthread_t thread;
static jint settings[4];
static unsigned char *frame;
static size_t frame_size;

static void make_dirs(const char *path) {
    char buffer[4096];
    snprintf(buffer, sizeof buffer, "%s", path);
    for (char *p = buffer + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(buffer, 0700);
            *p = '/';
        }
    }
    mkdir(buffer, 0700);
}

static void send_all(int fd, const void *data, size_t size) {
    const char *p = data;
    while (size > 0) {
        ssize_t sent = send(fd, p, size, MSG_NOSIGNAL);
        if (sent <= 0) return;
        p += sent;
        size -= (size_t)sent;
    }
}

static void *serve(void *arg) {
    int fd = (int)(intptr_t)arg;
    for (;;) {
        int client = accept(fd, NULL, NULL);
        if (client < 0) {
            if (errno == EINTR) continue;
            break;
        }
        /* Reads the request head, whatever it asks: every path answers with the newest frame. */
        char request[4096];
        size_t length = 0;
        while (length < sizeof request - 1) {
            ssize_t count = recv(client, request + length, sizeof request - 1 - length, 0);
            if (count <= 0) break;
            length += (size_t)count;
            request[length] = 0;
            if (strstr(request, "\r\n\r\n")) break;
        }
        pthread_mutex_lock(&lock);
        size_t size = frame_size;
        unsigned char *copy = size ? malloc(size) : NULL;
        if (copy) memcpy(copy, frame, size);
        pthread_mutex_unlock(&lock);
        char head[256];
        int head_size = copy
            ? snprintf(head, sizeof head, "HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\n"
                       "Content-Length: %zu\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n", size)
            : snprintf(head, sizeof head, "HTTP/1.0 503 Service Unavailable\r\n"
                       "Content-Length: 0\r\nConnection: close\r\n\r\n");
        send_all(client, head, (size_t)head_size);
        if (copy) send_all(client, copy, size);
        free(copy);
        close(client);
    }
    return NULL;
}

static void stop(void) {
    if (server < 0) return;
    shutdown(server, SHUT_RDWR);
    pthread_join(thread, NULL);
    close(server);
    pthread_mutex_lock(&lock);
    server = -1;
    free(frame);
    frame = NULL;
    frame_size = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_elberex_camera_NativeCvn_startCamera(
        JNIEnv *env, jobject self, jstring hostname, jstring login_server, jstring authkey,
        jstring state_dir, jstring trust_roots, jint tcp_port, jint fps, jint quality,
        jint width, jint height) {
    stop();
    const char *dir = (*env)->GetStringUTFChars(env, state_dir, NULL);
    make_dirs(dir);
    (*env)->ReleaseStringUTFChars(env, state_dir, dir);
    const char *roots = (*env)->GetStringUTFChars(env, trust_roots, NULL);
    int readable = access(roots, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, trust_roots, roots);
    if (!readable) return JNI_FALSE;

    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return JNI_FALSE;
    int on = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    struct sockaddr_in address = {0};
    address.sin_family = AF_INET;
    address.sin_port = htons((uint16_t)tcp_port);
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *)&address, sizeof address) != 0 || listen(fd, 8) != 0 ||
        pthread_create(&thread, NULL, serve, (void *)(intptr_t)fd) != 0) {
        close(fd);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    server = fd;
    settings[0] = fps;
    settings[1] = quality;
    settings[2] = width;
    settings[3] = height;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_elberex_camera_NativeCvn_stopCamera(JNIEnv *env, jobject self) {
    stop();
}

JNIEXPORT jstring JNICALL Java_com_elberex_camera_NativeCvn_cameraIp(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int serving = server >= 0;
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, serving ? "127.0.0.1" : "");
}

JNIEXPORT jintArray JNICALL Java_com_elberex_camera_NativeCvn_captureSettings(JNIEnv *env, jobject self) {
    jintArray result = (*env)->NewIntArray(env, 4);
    pthread_mutex_lock(&lock);
    (*env)->SetIntArrayRegion(env, result, 0, 4, settings);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_elberex_camera_NativeCvn_publishJpeg(
        JNIEnv *env, jobject self, jbyteArray jpeg, jint width, jint height, jlong captured_at) {
    jsize size = (*env)->GetArrayLength(env, jpeg);
    unsigned char *copy = malloc(size > 0 ? (size_t)size : 1);
    if (!copy) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, jpeg, 0, size, (jbyte *)copy);
    pthread_mutex_lock(&lock);
    if (server < 0) {
        pthread_mutex_unlock(&lock);
        free(copy);
        return JNI_FALSE;
    }
    free(frame);
    frame = copy;
    frame_size = (size_t)size;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}
