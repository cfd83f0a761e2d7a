/*
 * Tests MetronomeModule under Robolectric against a small generated WAV file. A ShadowAudioTrack
 * listener saves the bytes of each AudioTrack write in bar, so tests can check single samples of
 * the looped bar. The play helper sends bpm and audioPath as options and returns the string passed
 * to the callback.
 */
package io.dcloud.uniplugin.metronome;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MetronomeModuleTest {
    private static final String SUCCESS = "{\"code\":\"success\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MetronomeModule module = new MetronomeModule();
    private ByteBuffer bar; // 最近写入 AudioTrack 的一小节
    private String result;

    @Before
    public void setUp() {
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // The listener fires on each AudioTrack write, so bar always holds the last bar written,
        // and it stays unchanged if no new track is written.
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
            bar = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * 8000 Hz 单声道，100 帧值为 1000，fmt 与 data 之间夹一个 LIST chunk
     */
    private String wav(File file) throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        // 0x10001 packs format 1 and one channel as two little-endian shorts, and 0x100002 packs
        // block align 2 and 16 bits. The 4-byte LIST chunk checks that unknown chunks are skipped,
        // and the 56-byte header leaves exactly the 200 data bytes, 100 samples, of the 256.
        wav.put("RIFF\0\0\0\0WAVEfmt ".getBytes()).putInt(16).putInt(0x10001).putInt(8000).putInt(16000)
            .putInt(0x100002).put("LIST\4\0\0\0INFOdata".getBytes()).putInt(200);
        while (wav.hasRemaining()) {
            wav.putShort((short) 1000);
        }
        // Creates the nested folders that the uni-style path test needs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), wav.array());
        return file.getPath();
    }

    private String play(int bpm, String path) {
        // Returns the callback's string only if the module calls back before play returns,
        // otherwise the previous result.
        module.play(JSONObject.parseObject("{bpm:" + bpm + ",audioPath:'" + path + "'}"), ret -> result = ret.toString());
        return result;
    }

    private static String error(String message) {
        return "{\"code\":\"error\",\"message\":\"" + message + "\"}";
    }

    @Test
    public void playLoopsBarWithAccentedFirstBeat() throws Exception {
        assertEquals(SUCCESS, play(120, wav(tmp.newFile())));
        assertEquals("{\"playing\":true}", module.isPlaying().toString());
        // 8000 Hz at 120 BPM is 4000 frames per beat, so four beats of 2-byte mono frames make
        // 32000 bytes when beatsPerBar is not given.
        assertEquals(4 * 4000 * 2, bar.capacity());
        // The 100-sample click fills indexes 0 to 99 at full volume, and index 100 is silence.
        assertEquals(1000, bar.getShort(99 * 2));
        assertEquals(0, bar.getShort(100 * 2));
        for (int beat = 1; beat < 4; beat++) {
            // The start of each later beat holds the halved click sample, 1000 shifted right once.
            assertEquals(500, bar.getShort(beat * 4000 * 2));
        }
    }

    @Test
    public void playAnswersErrors() throws Exception {
        // 29 and 301 sit just outside the accepted range of 30 to 300.
        assertEquals(error("BPM must be between 30 and 300"), play(29, ""));
        assertEquals(error("BPM must be between 30 and 300"), play(301, ""));
        assertEquals(error("Audio file not found: /none.wav"), play(120, "/none.wav"));
        File text = tmp.newFile();
        Files.write(text.toPath(), "not audio".getBytes());
        // A file that exists but decodes in neither decoder.
        assertEquals(error("Failed to decode audio file"), play(120, text.getPath()));
    }

    @Test
    public void playFindsUniAndFileUrlPaths() throws Exception {
        wav(new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/__UNI__APPID/www/static/audio/di.wav"));
        assertEquals(SUCCESS, play(120, "/static/audio/di.wav"));
        // Stops the first track between the two plays.
        module.onActivityDestroy();
        assertEquals(SUCCESS, play(120, "file://" + wav(tmp.newFile())));
    }

    @Test
    public void setBpmChangesBarOnlyWhilePlaying() throws Exception {
        play(120, wav(tmp.newFile()));
        module.setBpm(JSONObject.parseObject("{bpm:60,beatsPerBar:3}"));
        // 60 BPM at 8000 Hz is 8000 frames per beat, so three beats make 48000 bytes.
        assertEquals(3 * 8000 * 2, bar.capacity());
        module.stop(null, null);
        // Cleared so that a null bar after setBpm proves that no new track was written while
        // stopped.
        bar = null;
        module.setBpm(JSONObject.parseObject("{bpm:90}"));
        assertEquals(null, bar);
    }

    @Test
    public void stopAndDestroyEndPlayback() throws Exception {
        String path = wav(tmp.newFile());
        play(120, path);
        module.stop(new JSONObject(), ret -> result = ret.toString());
        assertEquals(SUCCESS, result);
        assertEquals("{\"playing\":false}", module.isPlaying().toString());
        play(120, path);
        module.onActivityDestroy();
        assertEquals("{\"playing\":false}", module.isPlaying().toString());
    }
}
