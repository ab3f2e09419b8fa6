/* The phone's part that Robolectric leaves out: encoder buffers, MediaStore's bytes, a TTS engine. */
package com.caldarel.videomaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.widget.TextView;
import java.io.OutputStream;
import java.util.function.Predicate;
import org.robolectric.shadows.*;

/**
 * Helpers shared by the service tests, the activity tests and Start.
 */
final class Host {

    /**
     * Registers encoders for both MIME types VideoService asks for. The video input buffer holds
     * one whole NV12 frame (720·1280·3/2 = 1,382,400 bytes), so feed() fits each frame in one
     * buffer. The 4096-byte audio input holds a full chunk of 918 or 919 samples. The output
     * stream is bound to row 1, the URI the first insert yields.
     */
    static void setUp(Context app, OutputStream movie) {
        // Stand-in encoders keep each buffer's first bytes.
        ShadowMediaCodec.CodecConfig.Codec firstBytes = (in, out) -> {
            // Limiting the input keeps put() within the output buffer; the rest of the input is
            // dropped.
            in.limit(Math.min(in.limit(), in.position() + out.remaining()));
            out.put(in);
        };
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(
                VideoService.W * VideoService.H * 3 / 2, 4096, firstBytes));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, firstBytes));
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), movie);
    }

    /**
     * Depth-first search for the first view of the given type whose text starts with the prefix;
     * an empty prefix matches the first view of that type.
     */
    static <T extends TextView> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && ((T) v).getText().toString().startsWith(text)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    // Waits while the service runs; onStatus sees each status, false ends the wait.
    static void run(SharedPreferences sp, long ms, Predicate<String> onStatus) throws Exception {
        TextToSpeech up = null;
        String last = null;
        // Polls every 20 ms until ms have elapsed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Each new engine instance is answered once: synthesis is set to succeed and the init
            // callback fires, which VideoService.voice waits up to 20 s for.
            if (tts != null && tts != up) {
                up = tts;
                shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            String st = sp.getString("status", "");
            // onStatus sees each distinct status once, in order.
            if (!st.equals(last) && !onStatus.test(last = st)) return;
            // Returns once the service reports it is no longer running.
            if (!sp.getBoolean("running", false)) return;
        }
        // Start catches this to send a stop when its time limit runs out.
        throw new AssertionError("still running: " + last);
    }
}
