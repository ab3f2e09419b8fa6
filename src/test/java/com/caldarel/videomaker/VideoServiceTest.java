/*
 * Runs VideoService end to end with Host's encoders and Robolectric's TTS. Both endpoints point at
 * localhost:1, so every request fails and the run goes through the local narration and
 * solid-colour images.
 */
package com.caldarel.videomaker;

import static org.junit.Assert.assertEquals;

import android.content.*;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest {

    private final ByteArrayOutputStream movie = new ByteArrayOutputStream();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("video", 0);

    /**
     * Host.setUp comes before the service is built, so the encoders and output stream exist when
     * encode() and save() need them.
     */
    private VideoService start(int seconds) {
        Host.setUp(app, movie);
        sp.edit().putString("textApi", "http://localhost:1/").putString("imageApi", "http://localhost:1/").apply();
        Intent i = new Intent().putExtra("prompt", "كنز").putExtra("duration", seconds);
        return Robolectric.buildService(VideoService.class, i).create().startCommand(0, 1).get();
    }

    @Test public void makesAVideoThroughTheLocalFallbacks() throws Exception {
        // A 12-second run should finish within 120 s with the success status, running false,
        // lastUri set to the first MediaStore row, and some bytes written.
        start(12);
        Host.run(sp, 120_000, st -> true);
        assertEquals("✅ الفيديو واجد! لقاه ف Movies/VideoMaker false content://media/external/video/media/1 true",
                sp.getString("status", "") + " " + sp.getBoolean("running", true) + " " + sp.getString("lastUri", "") + " " + (movie.size() > 0));
    }

    @Test public void stopEndsTheRunUnderWay() throws Exception {
        // A one-hour run is long enough to still be encoding when stopped. The wait ends at the
        // first status starting with 🎞, the encoding progress line, and then STOP is sent.
        VideoService service = start(3600);
        Host.run(sp, 60_000, st -> !st.startsWith("🎞"));
        service.onStartCommand(new Intent().setAction("STOP"), 0, 2);
        Thread.sleep(1000);
        assertEquals("⏹ وقفنا صنيع الفيديو. false", sp.getString("status", "") + " " + sp.getBoolean("running", true));
        // Nothing reaches the output stream, because save() never runs for a stopped job.
        assertEquals(0, movie.size());
    }
}
