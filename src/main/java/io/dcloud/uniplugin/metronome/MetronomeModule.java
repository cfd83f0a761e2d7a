/*
 * Exposes a metronome to uni-app JavaScript, where play, stop, setBpm and isPlaying all work
 * through one MetronomeEngine that is created lazily and held in a field. play checks the tempo
 * and decodes the tick sound only when the engine is not initialized or the requested path differs
 * from the cached audioPath. It then starts playback and reports {code: success} or {code: error,
 * message} through the callback. When the path is not a regular file, resolveAudioStream tries
 * absolute paths, packaged assets, the app data directory and finally the SDK's URI rewrite, and
 * returns the first stream it opens. onActivityDestroy releases the engine and clears it, so a
 * later call builds a new one.
 */
package io.dcloud.uniplugin.metronome;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 自定义节拍器 UniModule
 * 
 * JS 调用示例:
 *   const module = uni.requireNativePlugin('MetronomeModule')
 *   module.play({bpm: 120, beatsPerBar: 4, audioPath: '/static/audio/tick.wav'}, ret => {
 *       console.log(ret)
 *   })
 *   module.stop({})
 */
public class MetronomeModule extends UniModule {
    private static final String TAG = "MetronomeModule"; // Log 标签
    /**
     * Created by getEngine and cleared in onActivityDestroy; every JS method reaches it through
     * getEngine, so none of them sees null.
     */
    private MetronomeEngine engine; // 节拍器音频引擎
    /**
     * Assigned only after isInitialized reports true, so a failed decode does not record the new
     * path as loaded.
     */
    private String audioPath; // 引擎已解码的音频路径

    /**
     * 获取或创建节拍器引擎实例（懒加载）
     */
    private MetronomeEngine getEngine() {
        if (engine == null) {
            engine = new MetronomeEngine();
        }
        return engine;
    }

    /**
     * 根据路径解析音频资源输入流
     * 依次尝试绝对文件路径、assets、应用文件目录和 URI 重写
     *
     * @param path 音频路径（绝对路径 / assets 路径）
     * @return 输入流，找不到返回 null
     */
    private InputStream resolveAudioStream(String path) {
        Log.d(TAG, "resolveAudioStream input: " + path);

        // 优先尝试绝对文件路径
        if (path != null && (path.startsWith("/") || path.startsWith("file://"))) {
            String cleanPath = path.startsWith("file://") ? path.substring(7) : path;
            java.io.File file = new java.io.File(cleanPath);
            // A missing file or an open failure is only logged, and the search falls through to
            // the remaining strategies.
            if (file.exists() && file.isFile()) {
                try {
                    Log.d(TAG, "Found audio at absolute path: " + cleanPath + " (size: " + file.length() + " bytes)");
                    return new FileInputStream(file);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open file: " + cleanPath, e);
                }
            } else {
                Log.w(TAG, "File not found at absolute path: " + cleanPath);
            }
        }

        // The remaining strategies need the SDK instance and its Context; without them the search
        // ends here.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            Log.e(TAG, "Audio file NOT FOUND by any method: " + path);
            return null;
        }

        Context context = mUniSDKInstance.getContext();
        // 去掉开头的 /，转换为 assets 内的相对路径
        String assetPath = path;
        // Asset names are relative, so /static/audio/di.mp3 becomes static/audio/di.mp3.
        if (assetPath.startsWith("/")) {
            assetPath = assetPath.substring(1);
        }

        AssetManager assetManager = context.getAssets();

        // 直接通过 AssetManager 检查文件是否存在
        String[] candidates = {
            "apps/__UNI__APPID/www/" + assetPath,  // uni-app 打包后资源路径
            assetPath                                  // 直接路径（兜底）
        };
        // AssetManager.open throws for a missing asset, so the caught exception acts as the
        // existence test; the packaged path is tried before the bare path, and the first one that
        // opens wins.
        for (String candidate : candidates) {
            try {
                InputStream is = assetManager.open(candidate);
                Log.d(TAG, "Found audio in assets: " + candidate);
                return is;
            } catch (Exception e) {
                Log.d(TAG, "Not in assets: " + candidate);
            }
        }

        // 也尝试文件系统直接路径
        java.io.File dataDir = context.getFilesDir().getParentFile();
        // The parent of the files directory is the app data root, and the candidates rebuild paths
        // under its files folder.
        if (dataDir != null) {
            String[] fileCandidates = {
                dataDir + "/files/apps/__UNI__APPID/www/" + assetPath,
                dataDir + "/files/" + assetPath
            };
            for (String candidate : fileCandidates) {
                java.io.File file = new java.io.File(candidate);
                // This checks only exists(), so an entry that cannot be opened is logged and the
                // loop moves on.
                if (file.exists()) {
                    try {
                        Log.d(TAG, "Found audio in filesystem: " + candidate + " (size: " + file.length() + " bytes)");
                        return new FileInputStream(file);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to open: " + candidate, e);
                    }
                }
            }
        }

        // 最后尝试通过 rewriteUri 查找
        try {
            // As a last resort, the SDK rewrites the path as a file URI, and the file is opened if
            // it exists; any exception here counts as not found.
            Uri inputUri = Uri.parse(path);
            Uri fileUri = mUniSDKInstance.rewriteUri(inputUri, "file");
            if (fileUri != null && fileUri.getPath() != null) {
                java.io.File actualFile = new java.io.File(fileUri.getPath());
                if (actualFile.exists()) {
                    Log.d(TAG, "Found audio via URI rewrite: " + actualFile.getAbsolutePath());
                    return new FileInputStream(actualFile);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "URI rewrite failed", e);
        }

        Log.e(TAG, "Audio file NOT FOUND by any method: " + path);
        return null;
    }

    /**
     * 开始播放节拍器
     * 调用方式: module.play({bpm: 120, beatsPerBar: 4, audioPath: '...'}, callback)
     *
     * @param options 配置对象 {bpm, beatsPerBar, audioPath}
     * @param callback UniJSCallback 结果回调
     */
    @UniJSMethod(uiThread = false)
    public void play(JSONObject options, UniJSCallback callback) {
        try {
            // getIntValue yields 0 for a missing bpm, and the range check below rejects it.
            int bpm = options.getIntValue("bpm");
            // Omitted keys fall back to 4 beats per bar and the bundled di.mp3 sound.
            int beatsPerBar = options.containsKey("beatsPerBar") 
                ? options.getIntValue("beatsPerBar") : 4;
            String audioPath = options.containsKey("audioPath") 
                ? options.getString("audioPath") : "/static/audio/di.mp3";

            Log.d(TAG, "play() called: bpm=" + bpm + ", audioPath=" + audioPath);

            // The bounds are inclusive: 120 passes, and 30 and 300 pass, while 29 or a missing
            // value (0) fails.
            if (bpm < 30 || bpm > 300) {
                invokeError(callback, "BPM must be between 30 and 300");
                return;
            }

            MetronomeEngine eng = getEngine();

            // 尝试直接通过文件路径初始化
            if (!eng.isInitialized() || !audioPath.equals(this.audioPath)) {
                // A path that is not an existing regular file on the device goes through
                // resolveAudioStream instead.
                java.io.File audioFile = new java.io.File(audioPath);
                if (audioFile.exists() && audioFile.isFile()) {
                    Log.d(TAG, "Initializing from direct file: " + audioPath);
                    eng.initFromFile(audioPath);
                } else {
                    // 文件不存在时从 assets 提取输入流（走 InputStream 路径）
                    InputStream audioStream = resolveAudioStream(audioPath);
                    if (audioStream == null) {
                        invokeError(callback, "Audio file not found: " + audioPath);
                        return;
                    }
                    eng.init(audioStream);
                }

                // Both init routes report failure only through isInitialized, so it is checked
                // after either one.
                if (!eng.isInitialized()) {
                    invokeError(callback, "Failed to decode audio file");
                    return;
                }
                this.audioPath = audioPath;
            }

            eng.play(bpm, beatsPerBar);

            // 验证尝试播放结果
            if (!eng.isPlaying()) {
                invokeError(callback, "AudioTrack failed to start playback");
                return;
            }

            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", "success");
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "play error", e);
            invokeError(callback, e.getMessage());
        }
    }

    /**
     * 停止节拍器播放
     * 调用方式: module.stop({}, callback)
     */
    @UniJSMethod(uiThread = false)
    public void stop(JSONObject options, UniJSCallback callback) {
        try {
            // Going through getEngine means stop before any play still has an engine to call;
            // success is reported unless stop throws.
            MetronomeEngine eng = getEngine();
            eng.stop();

            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", "success");
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "stop error", e);
            invokeError(callback, e.getMessage());
        }
    }

    /**
     * 设置 BPM（动态调整节拍速度）
     * 调用方式: module.setBpm({bpm: 140, beatsPerBar: 4})
     */
    @UniJSMethod(uiThread = false)
    public void setBpm(JSONObject options) {
        // There is no callback here, so out-of-range tempos and calls while stopped are dropped
        // silently, and errors are only logged.
        try {
            int bpm = options.getIntValue("bpm");
            int beatsPerBar = options.containsKey("beatsPerBar") 
                ? options.getIntValue("beatsPerBar") : 4;

            if (bpm >= 30 && bpm <= 300) {
                MetronomeEngine eng = getEngine();
                // The tempo changes only on a running engine, by calling play again with the new
                // values.
                if (eng.isPlaying()) {
                    eng.play(bpm, beatsPerBar);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setBpm error", e);
        }
    }

    /**
     * 获取当前是否在播放
     * 调用方式: const ret = module.isPlaying()
     */
    @UniJSMethod(uiThread = false)
    public JSONObject isPlaying() {
        // Returns synchronously as {playing: boolean}; before any play, a fresh engine is created
        // just to answer.
        MetronomeEngine eng = getEngine();
        JSONObject result = new JSONObject();
        result.put("playing", eng.isPlaying());
        return result;
    }

    /**
     * 统一错误回调
     */
    private void invokeError(UniJSCallback callback, String message) {
        // Callers tell failures apart from success by code "error", with the reason in message.
        Log.e(TAG, "Error: " + message);
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", "error");
            result.put("message", message);
            callback.invoke(result);
        }
    }

    @Override
    public void onActivityDestroy() {
        // Releasing and nulling the engine lets getEngine build a new one if the module is used
        // again.
        super.onActivityDestroy();
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }
}
