/*
 * Stand-in for libExe, the native Ogg player behind jp.ne.obbelor.OggPlayer (an audio device).
 * It keeps each player's state by the key OggPlayer passes: the loaded file (which must start
 * with the Ogg capture pattern "OggS"), playing, looping and volume. No sound is made.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_PLAYERS 64

typedef struct {
    int used;
    int key;
    int loaded;
    int playing;
    int looping;
    float volume;
} Player;

static Player players[MAX_PLAYERS];

static Player *find(jint key)
{
    for (int i = 0; i < MAX_PLAYERS; i++) {
        if (players[i].used && players[i].key == key) {
            return &players[i];
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeAlloc(JNIEnv *env, jobject self, jint key)
{
    if (find(key) != NULL) {
        return;
    }
    for (int i = 0; i < MAX_PLAYERS; i++) {
        if (!players[i].used) {
            memset(&players[i], 0, sizeof(Player));
            players[i].used = 1;
            players[i].key = key;
            players[i].volume = 1.0f;
            return;
        }
    }
}

JNIEXPORT jboolean JNICALL Java_jp_ne_obbelor_OggPlayer_nativeLoadFromFile(JNIEnv *env, jobject self, jint key, jstring path)
{
    Player *p = find(key);
    if (p == NULL || path == NULL) {
        return JNI_FALSE;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    char magic[4] = {0};
    if (f != NULL) {
        size_t n = fread(magic, 1, sizeof(magic), f);
        fclose(f);
        p->loaded = (n == sizeof(magic) && memcmp(magic, "OggS", sizeof(magic)) == 0);
    } else {
        p->loaded = 0;
    }
    p->playing = 0;
    return p->loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativePlay(JNIEnv *env, jobject self, jint key)
{
    Player *p = find(key);
    if (p != NULL && p->loaded) {
        p->playing = 1;
    }
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativePause(JNIEnv *env, jobject self, jint key)
{
    Player *p = find(key);
    if (p != NULL) {
        p->playing = 0;
    }
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeStop(JNIEnv *env, jobject self, jint key)
{
    Player *p = find(key);
    if (p != NULL) {
        p->playing = 0;
    }
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeRelease(JNIEnv *env, jobject self, jint key)
{
    Player *p = find(key);
    if (p != NULL) {
        p->used = 0;
    }
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeSetLooping(JNIEnv *env, jobject self, jint key, jboolean loop)
{
    Player *p = find(key);
    if (p != NULL) {
        p->looping = loop;
    }
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeSetVolume(JNIEnv *env, jobject self, jint key, jfloat volume)
{
    Player *p = find(key);
    if (p != NULL) {
        p->volume = volume;
    }
}

JNIEXPORT jboolean JNICALL Java_jp_ne_obbelor_OggPlayer_nativeIsPlaying(JNIEnv *env, jobject self, jint key)
{
    Player *p = find(key);
    return (p != NULL && p->playing) ? JNI_TRUE : JNI_FALSE;
}
