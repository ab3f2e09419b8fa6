package com.caldarel.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoServiceTest {

    private final ByteArrayOutputStream movie = new ByteArrayOutputStream();
    private SharedPreferences sp;
    private VideoService service;

    @Before public void startWithServicesUnreachable() {
        Context app = RuntimeEnvironment.getApplication();
        Host.setUp(app, movie);
        sp = app.getSharedPreferences("video", Context.MODE_PRIVATE);
        sp.edit().putString("textApi", "http://localhost:1/").putString("imageApi", "http://localhost:1/").apply();
    }

    private void start(int seconds) {
        Intent i = new Intent().putExtra("prompt", "كنز جدو").putExtra("duration", seconds);
        service = Robolectric.buildService(VideoService.class, i).create().startCommand(0, 1).get();
    }

    @Test public void makesAVideoThroughTheLocalFallbacks() throws Exception {
        start(12);
        Host.run(sp, 120_000, st -> true);
        assertFalse(sp.getBoolean("running", true));
        assertTrue(sp.getString("status", ""), sp.getString("status", "").startsWith("✅"));
        assertEquals("content://media/external/video/media/1", sp.getString("lastUri", ""));
        assertTrue(movie.size() > 0);
    }

    @Test public void stopEndsTheRunUnderWay() throws Exception {
        start(3600);
        Host.run(sp, 60_000, st -> !st.startsWith("🎞"));
        service.onStartCommand(new Intent().setAction("STOP"), 0, 2);
        Thread.sleep(1000);
        assertFalse(sp.getBoolean("running", true));
        assertEquals("⏹ وقفنا صنيع الفيديو.", sp.getString("status", ""));
        assertEquals("", sp.getString("lastUri", ""));
        assertEquals(0, movie.size());
    }
}
