/*
 * Stand-in for the module's native library (libvdextra), which sits inside the target app's own
 * music engine: that engine is a host and is not rebuilt. It reports the music state (0 idle,
 * 1 playing, 2 paused) and volume that the target would, read on each call from the file
 * target/native/state as "STATE VOLUME", so a run drives them by writing that file. It keeps the
 * custom-music switch and writes it to target/native/custom ("1" on, "0" off).
 */
#include <jni.h>
#include <stdio.h>

static int state;
static float volume = 1.0f;

static void load(void) {
    FILE *f = fopen("target/native/state", "r");
    if (!f) return;
    int s;
    float v;
    if (fscanf(f, "%d %f", &s, &v) == 2) {
        state = s;
        volume = v;
    }
    fclose(f);
}

JNIEXPORT jint JNICALL Java_io_github_obnoria_vdextra_MainModule_nativeMusicState(JNIEnv *env, jobject self) {
    load();
    return state;
}

JNIEXPORT jfloat JNICALL Java_io_github_obnoria_vdextra_MainModule_nativeMusicVolume(JNIEnv *env, jobject self) {
    load();
    return volume;
}

JNIEXPORT void JNICALL Java_io_github_obnoria_vdextra_MainModule_nativeSetCustomMusic(JNIEnv *env, jobject self, jboolean on) {
    FILE *f = fopen("target/native/custom", "w");
    if (!f) return;
    fprintf(f, "%d\n", on ? 1 : 0);
    fclose(f);
}
