/*
 * Decodes a click sound into 16-bit PCM, then builds one bar of audio from it and loops that bar
 * with a static AudioTrack. init reads the whole stream into memory. It tries the RIFF/WAVE parser
 * first and falls back to MediaCodec, and whichever decoder runs sets the shared sampleRate and
 * channels fields. play needs a successful init first, because it reads click, sampleRate and
 * channels, and each play call replaces the previous track. stop only pauses the current track,
 * while release drops both the track and the click, so play then needs another init.
 */
package io.dcloud.uniplugin.metronome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 节拍器音频引擎
 * 把点击音解码为 16 位 PCM，按 BPM 拼成一小节，用 AudioTrack 静态模式循环播放
 */
public class MetronomeEngine {
    private static final String TAG = "MetronomeEngine"; // Log 标签
    private ByteBuffer click; // 解码后的点击音（交错 16 位 PCM）
    private int sampleRate; // 点击音采样率
    private int channels; // 点击音声道数
    private AudioTrack track; // 循环播放一小节的音轨

    public boolean isInitialized() {
        // Becomes true once either decoder returns a buffer, and false again after release or
        // after a decode that fails in both decoders.
        return click != null;
    }

    public void initFromFile(String path) throws IOException {
        // A missing path throws FileNotFoundException here before init runs, so callers can tell a
        // missing file apart from a decode failure, which init only logs.
        init(new FileInputStream(path));
    }

    /**
     * 读完并关闭输入流，解码为 16 位 PCM；WAV 自行解析，其他格式交给 MediaCodec
     * 解码失败时保持未初始化
     */
    public void init(InputStream input) {
        // Try-with-resources closes the caller's stream even when reading or decoding throws.
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            // If decodeWav returns null and decodeMedia then throws, click is left null, so the
            // engine counts as uninitialized.
            click = decodeWav(data);
            if (click == null) {
                click = decodeMedia(data);
            }
        } catch (Exception e) {
            Log.e(TAG, "init error", e);
        }
    }

    /**
     * 遍历 RIFF/WAVE 的 chunk 取 fmt 和 16 位 data，不是这种 WAV 返回 null
     */
    private ByteBuffer decodeWav(byte[] data) {
        // Needs at least the 12-byte header: "RIFF", a 4-byte size that is not read, then "WAVE".
        if (data.length < 12 || !new String(data, 0, 4).equals("RIFF") || !new String(data, 8, 4).equals("WAVE")) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int bits = 0;
        // Walks chunks by their 8-byte header (4-byte id plus little-endian size) and stops when
        // no full header is left.
        for (int pos = 12; pos + 8 <= data.length; ) {
            String id = new String(data, pos, 4);
            int size = bb.getInt(pos + 4);
            pos += 8;
            if (id.equals("fmt ")) {
                // Offsets within fmt are +2 for channels, +4 for sample rate and +14 for bits per
                // sample, so a 16-byte PCM fmt gives all three.
                channels = bb.getShort(pos + 2);
                sampleRate = bb.getInt(pos + 4);
                bits = bb.getShort(pos + 14);
            } else if (id.equals("data") && bits == 16) {
                // The size is clamped to the bytes actually present, and slice makes index 0 the
                // first sample, which play relies on.
                return ByteBuffer.wrap(data, pos, Math.min(size, data.length - pos)).slice().order(ByteOrder.LITTLE_ENDIAN);
            }
            // RIFF chunks are padded to an even length, so a declared size of 5 skips 6 bytes.
            pos += size + (size & 1);
        }
        return null;
    }

    /**
     * 用 MediaExtractor + MediaCodec 解码其他格式（如 mp3），找不到音轨返回 null
     */
    private ByteBuffer decodeMedia(final byte[] data) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            // Serves the in-memory bytes to the extractor, with -1 meaning the position is past
            // the end.
            extractor.setDataSource(new MediaDataSource() {
                @Override
                public int readAt(long position, byte[] buffer, int offset, int size) {
                    if (position >= data.length) {
                        return -1;
                    }
                    int n = (int) Math.min(size, data.length - position);
                    System.arraycopy(data, (int) position, buffer, offset, n);
                    return n;
                }

                @Override
                public long getSize() {
                    return data.length;
                }

                @Override
                public void close() {
                }
            });
            if (extractor.getTrackCount() == 0) {
                return null;
            }
            // Only track 0 is decoded, even if the container has more tracks.
            MediaFormat format = extractor.getTrackFormat(0);
            extractor.selectTrack(0);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Feeding input and draining output happen in the same pass, each waiting at most 10
            // ms, until an output buffer carries the end-of-stream flag.
            while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                int in = inputDone ? -1 : codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                    // At the end, readSampleData is negative, so an empty buffer flagged
                    // end-of-stream is queued, and later passes stop asking for input.
                    inputDone = size < 0;
                    codec.queueInputBuffer(in, 0, Math.max(size, 0), extractor.getSampleTime(),
                        inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                // Negative results such as try-again or format-changed are skipped, and the output
                // format is read once after the loop.
                if (out >= 0) {
                    byte[] chunk = new byte[info.size];
                    codec.getOutputBuffer(out).get(chunk);
                    pcm.write(chunk);
                    codec.releaseOutputBuffer(out, false);
                }
            }
            MediaFormat outFormat = codec.getOutputFormat();
            // The rate and channel count come from the decoder's output format, since they
            // describe the PCM that play will use.
            sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec.stop();
            return ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder());
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * 按 BPM 生成一小节并循环播放：每拍开头放点击音，第一拍原音量，其余半音量
     * 正在播放时先释放旧音轨（setBpm 即靠此变速）
     */
    public void play(int bpm, int beatsPerBar) {
        if (track != null) {
            track.release();
        }
        // Frames per beat, for example 8000 Hz at 120 BPM gives 4000; bpm must be non-zero.
        int beatFrames = sampleRate * 60 / bpm;
        int barFrames = beatFrames * beatsPerBar;
        // Counts samples, not frames, and is capped at one beat so a long click cannot run into
        // the next beat; for a 200-byte click at 4000 mono frames per beat this is 100.
        int clickLength = Math.min(click.capacity() / 2, beatFrames * channels);
        // allocate zero-fills the buffer, which gives silence between clicks.
        ByteBuffer bar = ByteBuffer.allocate(barFrames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int beat = 0; beat < beatsPerBar; beat++) {
            for (int i = 0; i < clickLength; i++) {
                // Shifting right by 1 halves every beat after the first, so a sample of 1000
                // becomes 500.
                bar.putShort((beat * beatFrames * channels + i) * 2, (short) (click.getShort(i * 2) >> (beat == 0 ? 0 : 1)));
            }
        }
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Static mode needs the buffer size to equal the full bar, which is written once before
        // play.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
            AudioFormat.ENCODING_PCM_16BIT, bar.capacity(), AudioTrack.MODE_STATIC);
        track.write(bar.array(), 0, bar.capacity());
        // Loop points are in frames, and -1 loops forever.
        track.setLoopPoints(0, barFrames, -1);
        track.play();
    }

    public boolean isPlaying() {
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * 停止播放，保留已解码的点击音
     */
    public void stop() {
        if (track != null) {
            // Keeps the track object, so isPlaying turns false and the next play releases this
            // track.
            track.stop();
        }
    }

    /**
     * 释放音轨并丢弃点击音
     */
    public void release() {
        if (track != null) {
            track.release();
            // Clearing the field makes isPlaying false, and play would then fail on the null click
            // until init runs again.
            track = null;
        }
        click = null;
    }
}
