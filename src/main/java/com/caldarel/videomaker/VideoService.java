/* Makes the video by ScenePlan in the background; progress goes to the "video" preferences. */
package com.caldarel.videomaker;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.speech.tts.*;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

/**
 * Foreground service that runs one video job on a worker thread and reports through the "video"
 * preferences: "running" and "status" for the screen, and "lastUri" once the file is saved. The
 * worker field marks which thread owns the run. A STOP command or a newer start command replaces
 * it, and the old thread sees the change at its next check() and quietly gives up.
 */
public class VideoService extends Service {

    /**
     * Frame size in pixels, frames per second and the audio sample rate in Hz; the resampled
     * speech and the AAC encoder both use this rate. They are package-visible so tests can size
     * encoder buffers from W and H.
     */
    static final int W = 720, H = 1280, FPS = 24, RATE = 22050;
    private static final String MOVIES = "Movies/VideoMaker";

    /**
     * Volatile because onStartCommand writes it on the main thread while the worker thread reads
     * it in check(), make() and the catch and finally blocks.
     */
    private volatile Thread worker;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // worker is cleared before the interrupt, so the running thread's next check() throws.
        // That thread then writes no failure status and skips stopSelf, which leaves the STOP
        // status below as the final one.
        if ("STOP".equals(intent.getAction())) {
            Thread t = worker;
            worker = null;
            if (t != null) t.interrupt();
            status(false, "⏹ وقفنا صنيع الفيديو.");
            stopSelf();
            return START_NOT_STICKY;
        }
        // The "video" channel must exist before note() builds notifications on it for
        // startForeground.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("video", "صنيع الفيديو", NotificationManager.IMPORTANCE_LOW));
        // Id 1 is the ongoing progress notification that progress() keeps replacing; the finished
        // notice uses id 2 so it survives the service stopping.
        startForeground(1, note("كنصاوب الفيديو…", true));
        String prompt = intent.getStringExtra("prompt");
        // Duration is in seconds, 60 when the extra is absent.
        int duration = intent.getIntExtra("duration", 60);
        // running goes true before the thread exists. The thread is stored in worker before
        // start() runs, so its first check() already sees itself as the owner.
        status(true, "⏳ بدينا…");
        (worker = new Thread(() -> make(prompt, duration))).start();
        return START_NOT_STICKY;
    }

    /**
     * Steps in order: plan, narration text, images, speech, encoding, then the MediaStore copy.
     * Network and speech failures fall back to local text, flat images or silence instead of
     * ending the run. Each progress() call is also a stop point.
     */
    private void make(String prompt, int duration) {
        // One fixed cache file per run; finally deletes it whether the run succeeds, fails or is
        // stopped.
        File mp4 = new File(getCacheDir(), "video.mp4");
        try {
            ScenePlan plan = new ScenePlan(duration);
            progress("✍️ كنكتب السكريبت…");
            List<String> lines = script(prompt, plan.narrationLines);
            File[] images = new File[plan.uniqueImages];
            for (int i = 0; i < images.length; i++) {
                progress("🖼 كنجيب الصور " + (i + 1) + "/" + images.length);
                // There is one download per distinct image the plan needs, not per scene; scenes
                // that share an image reuse the same file during encoding.
                images[i] = image(ScenePlan.imagePrompt(prompt, i, images.length), i);
            }
            short[][] voice = voice(lines);
            encode(plan, images, voice, mp4);
            progress("💾 كنسجل الفيديو ف " + MOVIES + "…");
            Uri uri = save(mp4);
            prefs().edit().putString("lastUri", uri.toString()).apply();
            status(false, "✅ الفيديو واجد! لقاه ف " + MOVIES);
            getSystemService(NotificationManager.class).notify(2, note("✅ الفيديو واجد", false));
        } catch (Throwable e) {
            if (worker == Thread.currentThread()) status(false, "❌ وقع مشكل: " + e);
        } finally {
            mp4.delete();
            // Only the owning thread clears worker and stops the service; otherwise it could end a
            // newer run's service.
            if (worker == Thread.currentThread()) {
                worker = null;
                stopSelf();
            }
        }
    }

    /**
     * Stopping is decided by ownership rather than the interrupt flag, so a thread replaced by a
     * newer start command also stops here.
     */
    private void check() throws InterruptedException {
        if (worker != Thread.currentThread()) throw new InterruptedException("stopped");
    }

    /**
     * Both keys go in one edit, so a reader sees running and status from the same update.
     */
    private void status(boolean running, String s) {
        prefs().edit().putBoolean("running", running).putString("status", s).apply();
    }

    /**
     * check() comes first, so a stopped run never publishes another progress line.
     */
    private void progress(String s) throws InterruptedException {
        check();
        status(true, s);
        getSystemService(NotificationManager.class).notify(1, note(s, true));
    }

    private Notification note(String text, boolean ongoing) {
        return new Notification.Builder(this, "video").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(text).setOngoing(ongoing).build();
    }

    private SharedPreferences prefs() { return getSharedPreferences("video", MODE_PRIVATE); }

    /**
     * Waits up to 15 s to connect and 60 s between reads; the caller owns and closes the returned
     * stream.
     */
    private static InputStream get(String url) throws IOException {
        URLConnection c = new URL(url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        return c.getInputStream();
    }

    /**
     * Asks the "textApi" endpoint for n lines and keeps the first n non-blank trimmed lines of the
     * reply. Anything short of exactly n, or an IOException, switches wholly to
     * ScenePlan.localNarration. For example, a 3-line reply when 5 are needed gives local text
     * only, not a mix.
     */
    private List<String> script(String prompt, int n) {
        String ask = "كتب " + n + " سطور قصار بالدارجة المغربية كيحكيو قصة: " + prompt
                + ". كل سطر بوحدو، بلا ترقيم.";
        try (Scanner in = new Scanner(get(prefs().getString("textApi", "https://text.pollinations.ai/")
                + URLEncoder.encode(ask, "UTF-8")), "UTF-8")) {
            List<String> out = new ArrayList<>();
            for (String l; in.hasNextLine() && out.size() < n; ) if (!(l = in.nextLine().trim()).isEmpty()) out.add(l);
            if (out.size() == n) return out;
        } catch (IOException ignored) {
        }
        return ScenePlan.localNarration(prompt, n);
    }

    /**
     * Downloads to img<i>.jpg from the "imageApi" endpoint, sized to the frame. The file is kept
     * only if BitmapFactory can decode it. Otherwise the same file is overwritten with a solid W×H
     * JPEG.
     */
    private File image(String imagePrompt, int i) throws IOException {
        File f = new File(getCacheDir(), "img" + i + ".jpg");
        try (InputStream in = get(prefs().getString("imageApi", "https://image.pollinations.ai/prompt/")
                + URLEncoder.encode(imagePrompt, "UTF-8") + "?width=" + W + "&height=" + H + "&nologo=true")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (BitmapFactory.decodeFile(f.getPath()) != null) return f;
        } catch (IOException ignored) {
        }
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // The hue steps 47° per image so neighbouring fallbacks differ: image 3 gets 141° and
        // image 8 gets 376 mod 360 = 16°.
        bmp.eraseColor(Color.HSVToColor(new float[]{(i * 47) % 360, 0.7f, 0.5f}));
        try (OutputStream out = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return f;
    }

    /**
     * Returns one PCM array per line. A slot stays empty when the engine has not reported success,
     * when synthesis is refused, or when it takes more than 60 s; encode() plays an empty slot as
     * silence. ok and the latches pass results from the TTS callbacks to this thread.
     */
    private short[][] voice(List<String> lines) throws InterruptedException {
        short[][] pcm = new short[lines.size()][];
        CountDownLatch init = new CountDownLatch(1);
        boolean[] ok = new boolean[1];
        TextToSpeech tts = new TextToSpeech(this, s -> { ok[0] = s == TextToSpeech.SUCCESS; init.countDown(); });
        try {
            // The return value is ignored: after 20 s the loop runs anyway, and lines are skipped
            // while ok[0] is still false.
            init.await(20, TimeUnit.SECONDS);
            if (ok[0]) tts.setLanguage(new Locale("ar", "MA"));
            for (int i = 0; i < pcm.length; i++) {
                progress("🎙 كنسجل الصوت " + (i + 1) + "/" + pcm.length);
                // Set before any skip so every slot is non-null for encode().
                pcm[i] = new short[0];
                if (!ok[0]) continue;
                File f = new File(getCacheDir(), "line" + i + ".wav");
                CountDownLatch done = new CountDownLatch(1);
                // A fresh listener with its own latch is set for each line, so a late callback for
                // an earlier line only counts down a latch nobody waits on.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) { }
                    @Override public void onDone(String id) { done.countDown(); }
                    @Override public void onError(String id) { done.countDown(); }
                });
                if (tts.synthesizeToFile(lines.get(i), null, f, "l" + i) == TextToSpeech.SUCCESS
                        && done.await(60, TimeUnit.SECONDS)) pcm[i] = wav(f);
                f.delete();
            }
        } finally {
            // Released in finally, so a stop during progress() also shuts the engine down.
            tts.shutdown();
        }
        return pcm;
    }

    /**
     * Reads a WAV file that has a 44-byte header: channel count at byte 22, sample rate at 24, and
     * 16-bit samples from byte 44. It keeps the first channel and resamples to RATE by taking the
     * nearest earlier frame. For example, 2 s of mono at 16000 Hz has 32000 frames and becomes
     * 32000·22050/16000 = 44100 samples, with out[i] read from frame i·16000/22050.
     */
    static short[] wav(File f) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int ch = b.getShort(22), rate = b.getInt(24), frames = (b.limit() - 44) / (2 * ch);
            short[] out = new short[(int) ((long) frames * RATE / rate)];
            for (int i = 0; i < out.length; i++) out[i] = b.getShort(44 + (int) ((long) i * rate / RATE) * 2 * ch);
            return out;
        } catch (IOException | RuntimeException ignored) {
            return new short[0];
        }
    }

    /**
     * Encodes H.264 at 2 Mbit/s with a key frame every second, and mono AAC at 64 kbit/s. The
     * codecs and muxer live in fields that feed() and drain() share. Each frame is rendered,
     * converted and fed, then the audio up to that frame's end is fed, so both tracks advance
     * together and the muxer never waits long on one of them.
     */
    private void encode(ScenePlan plan, File[] images, short[][] voice, File mp4) throws Exception {
        MediaFormat vf = MediaFormat.createVideoFormat("video/avc", W, H);
        vf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        vf.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000);
        vf.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaFormat af = MediaFormat.createAudioFormat("audio/mp4a-latm", RATE, 1);
        af.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        codecs = new MediaCodec[]{MediaCodec.createEncoderByType("video/avc"), MediaCodec.createEncoderByType("audio/mp4a-latm")};
        muxer = new MediaMuxer(mp4.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Resets state that the fields keep from any earlier run on this instance.
        tracks[0] = tracks[1] = -1;
        eos[0] = eos[1] = false;
        try {
            codecs[0].configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codecs[1].configure(af, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            for (MediaCodec c : codecs) c.start();
            Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            int[] argb = new int[W * H];
            byte[] yuv = new byte[W * H * 3 / 2];
            // sceneFrames is the number of frames per scene. For example, a 60 s plan gives total
            // = 1440 frames.
            int sceneFrames = ScenePlan.SCENE_SECONDS * FPS, total = plan.durationSeconds * FPS;
            long samples = 0, totalSamples = (long) plan.durationSeconds * RATE;
            Bitmap img = null;
            int shown = -1;
            for (int f = 0; f < total; f++) {
                int s = f / sceneFrames;
                float t = (f % sceneFrames) / (float) sceneFrames;
                // Decodes only when the scene's image index changes, so consecutive scenes on the
                // same image reuse the bitmap.
                if (plan.imageIndexForScene(s) != shown) {
                    shown = plan.imageIndexForScene(s);
                    img = BitmapFactory.decodeFile(images[shown].getPath());
                }
                // Ken Burns: cover the frame, zoom by the plan, drift sideways by up to 3%.
                float k = Math.max(W / (float) img.getWidth(), H / (float) img.getHeight()) * plan.zoomFor(s, t);
                Matrix m = new Matrix();
                m.setScale(k, k);
                // After centring, the image is shifted by (t − 0.5)·W·0.03, which runs from −10.8
                // to +10.8 px across a scene: rightward on even scenes and leftward on odd ones.
                m.postTranslate((W - img.getWidth() * k) / 2 + (s % 2 == 0 ? 1 : -1) * (t - 0.5f) * W * 0.03f,
                        (H - img.getHeight() * k) / 2);
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(img, m, paint);
                // The pixels are converted into the one reused NV12 buffer. The timestamp is
                // f·1e6/FPS µs, so frame 24 is stamped at 1 s.
                frame.getPixels(argb, 0, W, 0, 0, W, H);
                nv12(argb, yuv);
                feed(0, yuv, yuv.length, f * 1_000_000L / FPS, 0);
                // Audio up to the end of this frame: scene line from the scene's start, then silence.
                long until = Math.min(totalSamples, (f + 1L) * RATE / FPS);
                // Integer division keeps the chunks exact: frame 0 ends at sample 918, frame 1 at
                // 1837, so chunks hold 918 or 919 samples with no drift. Capping at totalSamples
                // keeps the audio from running past the video.
                ByteBuffer chunk = ByteBuffer.allocate((int) (until - samples) * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (long at = samples; at < until; at++) {
                    // Each sample finds its scene from its own position, so a chunk that crosses a
                    // scene boundary switches lines mid-chunk. Speech longer than a scene is cut;
                    // shorter speech is padded with zeros.
                    short[] line = voice[plan.lineIndexForScene((int) (at / (ScenePlan.SCENE_SECONDS * RATE)))];
                    int in = (int) (at % (ScenePlan.SCENE_SECONDS * RATE));
                    chunk.putShort((short) (in < line.length ? line[in] : 0));
                }
                // The chunk is stamped with the time of its first sample, taken from samples
                // before it is advanced.
                feed(1, chunk.array(), chunk.capacity(), samples * 1_000_000L / RATE, 0);
                samples = until;
                // Progress is reported once per second of video, and that report is also the stop
                // point inside the frame loop.
                if (f % FPS == 0) progress("🎞 كنركب الفيديو: " + (f * 100L / total) + "%");
            }
            // End of stream is sent as a zero-length buffer; the yuv arrays passed here are not
            // read because len is 0.
            feed(0, yuv, 0, total * 1_000_000L / FPS, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            feed(1, yuv, 0, samples * 1_000_000L / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Waits for both end-of-stream flags in 10 ms drain steps, checking for a stop between
            // them.
            while (!eos[0] || !eos[1]) { check(); drain(10000); }
            muxer.stop();
        } finally {
            for (MediaCodec c : codecs) c.release();
            muxer.release();
        }
    }

    /**
     * Converts ARGB to NV12 with integer BT.601 studio-range coefficients. The full Y plane comes
     * first, then interleaved U,V pairs, one per 2×2 block, taken from the block's top-left pixel.
     * This matches the declared YUV420SemiPlanar format. For example, white gives Y = ((220·255 +
     * 128) >> 8) + 16 = 235 and U = V = 128.
     */
    private static void nv12(int[] argb, byte[] yuv) {
        int uv = W * H;
        for (int y = 0, k = 0; y < H; y++)
            for (int x = 0; x < W; x++, k++) {
                int c = argb[k], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                yuv[k] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
    }

    // The muxer of the run: a codec's samples wait in its buffers until both tracks exist.
    private MediaMuxer muxer;
    /**
     * Index 0 is video and 1 is audio, the same order as tracks and eos.
     */
    private MediaCodec[] codecs;
    /**
     * A track index stays −1 until its codec reports its output format.
     */
    private final int[] tracks = new int[2];
    private final boolean[] eos = new boolean[2];

    /**
     * Copies data into as many input buffers as it needs. Every piece gets the same timestamp, and
     * flags go only on the last piece. While no input buffer frees up within 10 ms, output is
     * drained without waiting. A len of 0 queues a single empty buffer that carries the flags.
     */
    private void feed(int c, byte[] data, int len, long pts, int flags) {
        for (int off = 0; ; ) {
            int i;
            while ((i = codecs[c].dequeueInputBuffer(10000)) < 0) drain(0);
            ByteBuffer in = codecs[c].getInputBuffer(i);
            int n = Math.min(len - off, in.remaining());
            in.put(data, off, n);
            off += n;
            codecs[c].queueInputBuffer(i, 0, n, pts, off < len ? 0 : flags);
            drain(0);
            if (off >= len) return;
        }
    }

    /**
     * Pulls output from each codec until it has nothing ready or has ended. Until both tracks are
     * added and the muxer started, a codec that already has its track is skipped, so its samples
     * wait in its output buffers. started is updated inside the loop, so the codec that completes
     * the pair drains in the same call.
     */
    private void drain(long timeoutUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean started = tracks[0] >= 0 && tracks[1] >= 0;
        for (int c = 0, i; c < 2; c++)
            while (!eos[c] && (started || tracks[c] < 0)
                    && (i = codecs[c].dequeueOutputBuffer(info, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    tracks[c] = muxer.addTrack(codecs[c].getOutputFormat());
                    if (started = tracks[0] >= 0 && tracks[1] >= 0) muxer.start();
                } else if (i >= 0) {
                    // Empty buffers and codec-config buffers are not written; the muxer gets that
                    // setup through the format passed to addTrack.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                        muxer.writeSampleData(tracks[c], codecs[c].getOutputBuffer(i), info);
                    eos[c] = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codecs[c].releaseOutputBuffer(i, false);
                }
            }
    }

    /**
     * Inserts a MediaStore video row named by the current time in milliseconds and copies the file
     * into it. RELATIVE_PATH is set only on API 29 and up, so older versions place the file where
     * MediaStore chooses. The returned content URI becomes lastUri.
     */
    private Uri save(File mp4) throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DISPLAY_NAME, "video_" + System.currentTimeMillis() + ".mp4");
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        if (Build.VERSION.SDK_INT >= 29) v.put(MediaStore.Video.Media.RELATIVE_PATH, MOVIES);
        Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = getContentResolver().openOutputStream(uri)) { Files.copy(mp4.toPath(), out); }
        return uri;
    }
}
