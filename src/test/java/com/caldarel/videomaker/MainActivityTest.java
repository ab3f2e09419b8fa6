/*
 * Builds MainActivity under Robolectric for each test and finds its widgets by text prefix through
 * Host.find. Each test clicks or edits them, then checks the resulting toast, the queued service
 * or activity intent, the button colours, or the shared "video" preferences the screen reads.
 */
package com.caldarel.videomaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit creates a new instance per test, so every test gets a freshly set-up activity.
     */
    private final Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final View root = a.getWindow().getDecorView();

    private Button button(String text) { return Host.find(root, Button.class, text); }

    private int color(String text) { return ((ColorDrawable) button(text).getBackground()).getColor(); }

    /**
     * This takes the next queued service intent and returns null when nothing was started.
     */
    private Intent service() { return shadowOf(a).getNextStartedService(); }

    @Test public void opensWithTheFirstDurationLitAndStartEnabled() {
        // 0xFF7B2FF7 marks the selected duration; the one-minute button is selected at first.
        assertEquals(0xFF7B2FF7, color("دقيقة"));
        assertTrue(button("▶️").isEnabled());
    }

    @Test public void refusesABlankPrompt() {
        Host.find(root, EditText.class, "").setText("   ");
        button("▶️").performClick();
        assertEquals("كتب البرومبت بالدارجة أولا", ShadowToast.getTextOfLatestToast());
        assertNull(service());
    }

    @Test public void startSendsTheLitDurationAndTrimmedPrompt() {
        button("5 دقائق").performClick();
        // Selecting another duration turns the one-minute button to the unselected 0xFF241243.
        assertEquals(0xFF241243, color("دقيقة"));
        Host.find(root, EditText.class, "").setText("  كنز  ");
        button("▶️").performClick();
        Intent i = service();
        // The component, prompt and duration are joined into one string so a single assertion
        // reports all three; 300 is five minutes in seconds.
        assertEquals(".VideoService كنز 300", i.getComponent().getShortClassName() + " " + i.getStringExtra("prompt") + " " + i.getIntExtra("duration", 0));
    }

    @Test public void stopSendsStop() {
        button("⏸").performClick();
        assertEquals("STOP", service().getAction());
    }

    @Test public void openLastVideoWithoutAndWithOne() {
        button("🎞").performClick();
        assertEquals("ما كاين حتى فيديو واجد بعد", ShadowToast.getTextOfLatestToast());
        a.getSharedPreferences("video", 0).edit().putString("lastUri", "content://v/1").apply();
        // The queue is cleared so the next read returns only the second click's activity.
        shadowOf(a).clearNextStartedActivities();
        button("🎞").performClick();
        Intent v = shadowOf(a).getNextStartedActivity();
        // A flag value of 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the viewer read
        // the content URI.
        assertEquals("android.intent.action.VIEW content://v/1 video/mp4 1",
                v.getAction() + " " + v.getData() + " " + v.getType() + " " + v.getFlags());
    }

    @Test public void statusAndButtonsFollowThePrefsOnTheRefresh() {
        a.getSharedPreferences("video", 0).edit().putBoolean("running", true).putString("status", "⏳ x").apply();
        // Two seconds on the main looper give the activity's refresh time to read the edited
        // preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(Host.find(root, TextView.class, "⏳ x"));
        // While running, start and open-last are disabled and stop is enabled.
        assertEquals("false true false", button("▶️").isEnabled() + " " + button("⏸").isEnabled() + " " + button("🎞").isEnabled());
    }
}
