/*
 * Wraps a native audio player that is addressed by the int from hashCode(), captured once in the
 * constructor and passed to every native call. The constructor calls nativeAlloc before anything
 * else, so loads and playback controls always use a key the native side has already seen. Raw
 * resources and assets are first copied into the app cache directory, and then the copy's path
 * goes to the same native file loader that loadFromFile uses. release frees the native side and
 * deletes the most recent cached copy.
 */
package jp.ne.obbelor;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OggPlayer
{
    /**
     * Used only to reach the cache directory, raw resources and assets.
     */
    private Context _context;
    private int _hashCode;
    /**
     * Path of the last cache copy made by loadFromResId or loadFromAsset, or null when that copy
     * failed; loadFromFile leaves it unchanged.
     */
    private String _tmpPath;

    public OggPlayer(Context context) {
        _context  = context;
        _hashCode = this.hashCode();
        _tmpPath  = null;

        nativeAlloc(_hashCode);
    }

    public boolean loadFromFile(String filePath) {
        return nativeLoadFromFile(_hashCode, filePath);
    }

    /**
     * The cache file is named by the decimal resource id, so two players loading the same id share
     * one copy.
     */
    public boolean loadFromResId(int resId) {
        // resIdをファイル名とするファイルがキャッシュディレクトリになければ作成
        File tmp = new File(_context.getCacheDir().getAbsolutePath(), Integer.toString(resId));
        // A cached copy from an earlier call is reused as is; a failed copy is deleted.
        if(tmp.exists() == true) {
            _tmpPath = tmp.getAbsolutePath();
        } else {
            try {
                InputStream  is = _context.getResources().openRawResource(resId);
                FileOutputStream os = new FileOutputStream(tmp);
                // The buffer is copied in 4096-byte chunks and only the bytes actually read are
                // written; a 10000-byte resource writes 4096, 4096 and 1808 bytes, then read
                // returns -1.
                byte[] bytes = new byte[4096];
                int length  = is.read(bytes);
                while (length != -1) {
                    os.write(bytes, 0, length);
                    length  = is.read(bytes);
                }
                os.close();
                is.close();
                // The path is recorded only after both streams are closed, so a failure part way
                // through never leaves it pointing at a partial copy.
                _tmpPath = tmp.getAbsolutePath();
            } catch(IOException e) {
                tmp.delete();
                _tmpPath = null;
            }
        }
        // ネイティブ側で読み込み
        return !TextUtils.isEmpty(_tmpPath) ? nativeLoadFromFile(_hashCode, _tmpPath) : false;
    }

    /**
     * A fileName with subfolders maps to a cache subfolder; if that folder is missing,
     * FileOutputStream throws, and the catch below returns false.
     */
    public boolean loadFromAsset(String fileName) {
        // ファイル名がキャッシュディレクトリになければ作成
        File tmp = new File(_context.getCacheDir().getAbsolutePath(), fileName);
        if(tmp.exists() == true) {
            _tmpPath = tmp.getAbsolutePath();
        } else {
            try {
                InputStream is = _context.getAssets().open(fileName);
                FileOutputStream os = new FileOutputStream(tmp);
                byte[] bytes = new byte[4096];
                int length  = is.read(bytes);
                while (length != -1) {
                    os.write(bytes, 0, length);
                    length = is.read(bytes);
                }
                os.close();
                is.close();
                _tmpPath = tmp.getAbsolutePath();
            } catch(IOException e) {
                tmp.delete();
                _tmpPath = null;
            }
        }
        // ネイティブ側で読み込み
        return !TextUtils.isEmpty(_tmpPath) ? nativeLoadFromFile(_hashCode, _tmpPath) : false;
    }

    public void play() {
        nativePlay(_hashCode);
    }

    public void pause() {
        nativePause(_hashCode);
    }

    public void stop() {
        nativeStop(_hashCode);
    }

    /**
     * Deleting the copy means a later load of the same resource or asset copies it again; the
     * field itself is not cleared.
     */
    public void release() {
        nativeRelease(_hashCode);
        if (!TextUtils.isEmpty(_tmpPath)) {
            final File f = new File(_tmpPath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    public void setLooping(boolean loop) {
        nativeSetLooping(_hashCode, loop);
    }

    public void setVolume(float volume) {
        nativeSetVolume(_hashCode, volume);
    }

    public boolean isPlaying() {
        return nativeIsPlaying(_hashCode);
    }

    private native void nativeAlloc(int hashCode);
    private native boolean nativeLoadFromFile(int hashCode, String path);
    private native void nativePlay(int hashCode);
    private native void nativePause(int hashCode);
    private native void nativeStop(int hashCode);
    private native void nativeRelease(int hashCode);
    private native void nativeSetLooping(int hashCode, boolean loop);
    private native void nativeSetVolume(int hashCode, float volume);
    private native boolean nativeIsPlaying(int hashCode);
}
