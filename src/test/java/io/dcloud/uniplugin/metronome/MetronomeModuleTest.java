package io.dcloud.uniplugin.metronome;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * 通过 MetronomeModule 测试节拍器，点击音为 8000 Hz 单声道 WAV
 */
@RunWith(RobolectricTestRunner.class)
public class MetronomeModuleTest {
    private static final String SUCCESS = "{\"code\":\"success\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MetronomeModule module = new MetronomeModule();
    private ByteBuffer bar; // 最近写入 AudioTrack 的一小节

    @Before
    public void setUp() {
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
            bar = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * 写一个 100 帧、值为 1000 的 WAV，fmt 与 data 之间夹一个 LIST chunk
     */
    private File writeWav(File file) throws Exception {
        file.getParentFile().mkdirs();
        ByteBuffer wav = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(248).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        wav.put("data".getBytes()).putInt(200);
        while (wav.hasRemaining()) {
            wav.putShort((short) 1000);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    private String play(String options) {
        String[] result = new String[1];
        module.play(JSONObject.parseObject(options), ret -> result[0] = ret.toString());
        return result[0];
    }

    private String playWav(String path) {
        return play("{bpm:120,beatsPerBar:4,audioPath:'" + path + "'}");
    }

    @Test
    public void playLoopsBarWithAccentedFirstBeat() throws Exception {
        assertEquals(SUCCESS, playWav(writeWav(tmp.newFile("tick.wav")).getPath()));
        assertEquals("{\"playing\":true}", module.isPlaying().toString());
        assertEquals(4 * 4000 * 2, bar.capacity());
        assertEquals(1000, bar.getShort(99 * 2));
        assertEquals(0, bar.getShort(100 * 2));
        for (int beat = 1; beat < 4; beat++) {
            assertEquals(500, bar.getShort(beat * 4000 * 2));
            assertEquals(0, bar.getShort((beat * 4000 - 1) * 2));
        }
    }

    @Test
    public void playAnswersErrors() throws Exception {
        String range = "{\"code\":\"error\",\"message\":\"BPM must be between 30 and 300\"}";
        assertEquals(range, play("{bpm:29}"));
        assertEquals(range, play("{bpm:301}"));
        String missing = tmp.getRoot() + "/none.wav";
        assertEquals("{\"code\":\"error\",\"message\":\"Audio file not found: " + missing + "\"}", playWav(missing));
        File text = tmp.newFile("text.wav");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not audio".getBytes());
        }
        assertEquals("{\"code\":\"error\",\"message\":\"Failed to decode audio file\"}", playWav(text.getPath()));
    }

    @Test
    public void playFindsUniAndFileUrlPaths() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        writeWav(new File(filesDir, "apps/__UNI__APPID/www/static/audio/uni.wav"));
        assertEquals(SUCCESS, playWav("/static/audio/uni.wav"));
        module.onActivityDestroy();
        assertEquals(SUCCESS, playWav("file://" + writeWav(tmp.newFile("url.wav")).getPath()));
    }

    @Test
    public void setBpmChangesBarOnlyWhilePlaying() throws Exception {
        playWav(writeWav(tmp.newFile("tick.wav")).getPath());
        module.setBpm(JSONObject.parseObject("{bpm:60,beatsPerBar:3}"));
        assertEquals(3 * 8000 * 2, bar.capacity());
        module.stop(null, null);
        bar = null;
        module.setBpm(JSONObject.parseObject("{bpm:90}"));
        assertEquals(null, bar);
        assertEquals("{\"playing\":false}", module.isPlaying().toString());
    }

    @Test
    public void stopAndDestroyEndPlayback() throws Exception {
        playWav(writeWav(tmp.newFile("tick.wav")).getPath());
        String[] result = new String[1];
        module.stop(new JSONObject(), ret -> result[0] = ret.toString());
        assertEquals(SUCCESS, result[0]);
        assertEquals("{\"playing\":false}", module.isPlaying().toString());
        playWav(tmp.getRoot() + "/tick.wav");
        module.onActivityDestroy();
        assertEquals("{\"playing\":false}", module.isPlaying().toString());
    }
}
