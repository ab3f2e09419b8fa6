/*
 * The phone's part that Robolectric leaves out, for the tests and Start: encoder buffer sizes (the
 * stand-in encoders keep the first bytes of each input buffer), a place for MediaStore's bytes,
 * and a text-to-speech engine that comes up and finishes each file. Nothing of the app is done here.
 */
package com.caldarel.videomaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowTextToSpeech;

final class Host {

    static void setUp(Context app, OutputStream movie) {
        ShadowMediaCodec.CodecConfig.Codec firstBytes = (in, out) -> {
            in.limit(Math.min(in.limit(), in.position() + out.remaining()));
            out.put(in);
        };
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(
                VideoService.W * VideoService.H * 3 / 2, 4096, firstBytes));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, firstBytes));
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), movie);
    }

    /** Waits while the service works, bringing up its TTS engine, and calls onStatus on each change. */
    static void run(SharedPreferences sp, long ms, java.util.function.Predicate<String> onStatus) throws Exception {
        TextToSpeech up = null;
        String last = null;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != up) {
                up = tts;
                shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            String st = sp.getString("status", "");
            if (!st.equals(last) && !onStatus.test(last = st)) return;
            if (!sp.getBoolean("running", false)) return;
        }
        throw new AssertionError("still running: " + last);
    }
}
