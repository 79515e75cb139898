/* Stand-in for the native library comm1 that TTY.java loads: each of its five native calls is handed to
   board.SerialLink (stubs/board), found through the class loader of the calling TTY object. */
#include <jni.h>

static jclass serialLink(JNIEnv *env, jobject tty, const char *name, const char *sig, jmethodID *method)
{
    jclass cls = (*env)->GetObjectClass(env, tty);
    jobject loader = (*env)->CallObjectMethod(env, cls, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cls),
        "getClassLoader", "()Ljava/lang/ClassLoader;"));
    jclass link = (jclass) (*env)->CallObjectMethod(env, loader, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, loader),
        "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"), (*env)->NewStringUTF(env, "board.SerialLink"));
    *method = (*env)->GetStaticMethodID(env, link, name, sig);
    return link;
}

JNIEXPORT void JNICALL Java_com_k17_boxlibusbttyio_TTY_open(JNIEnv *env, jobject tty, jint fd, jint flags)
{
    jmethodID m;
    jclass c = serialLink(env, tty, "open", "(II)V", &m);
    (*env)->CallStaticVoidMethod(env, c, m, fd, flags);
}

JNIEXPORT jbyteArray JNICALL Java_com_k17_boxlibusbttyio_TTY_read(JNIEnv *env, jobject tty, jint fd, jint timeout)
{
    jmethodID m;
    jclass c = serialLink(env, tty, "read", "(II)[B", &m);
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, fd, timeout);
}

JNIEXPORT void JNICALL Java_com_k17_boxlibusbttyio_TTY_write(JNIEnv *env, jobject tty, jint fd, jbyteArray frame)
{
    jmethodID m;
    jclass c = serialLink(env, tty, "write", "(I[B)V", &m);
    (*env)->CallStaticVoidMethod(env, c, m, fd, frame);
}

JNIEXPORT void JNICALL Java_com_k17_boxlibusbttyio_TTY_close(JNIEnv *env, jobject tty, jint fd)
{
    jmethodID m;
    jclass c = serialLink(env, tty, "close", "(I)V", &m);
    (*env)->CallStaticVoidMethod(env, c, m, fd);
}

JNIEXPORT void JNICALL Java_com_k17_boxlibusbttyio_TTY_flush(JNIEnv *env, jobject tty, jint fd, jint queue)
{
    jmethodID m;
    jclass c = serialLink(env, tty, "flush", "(II)V", &m);
    (*env)->CallStaticVoidMethod(env, c, m, fd, queue);
}
