/* The app's start here, not a test (see README); screenshots go to target/start.png and end.png. */
package com.caldarel.videomaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the real flow with native graphics so the screenshots hold drawn pixels. The system
 * properties prompt, duration (a button label prefix) and stop (in seconds) set the run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("video", 0);
        // Both endpoints point at port 8080, where FreeService can answer. If nothing listens
        // there, VideoService uses its local fallbacks.
        sp.edit().putString("textApi", "http://localhost:8080/text/").putString("imageApi", "http://localhost:8080/image/").apply();
        File mp4 = new File("target/movie.mp4");
        // The encoded movie's bytes end up in target/movie.mp4 through the content resolver stream
        // Host registers.
        Host.setUp(app, new FileOutputStream(mp4));
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        shot(root, "start");
        Host.find(root, EditText.class, "").setText(System.getProperty("prompt", ""));
        Host.find(root, Button.class, System.getProperty("duration", "دقيقة")).performClick();
        Host.find(root, Button.class, "▶️").performClick();
        // A refusal toast, such as one for a blank prompt, is printed, and with no service started
        // the run ends here.
        System.out.println(ShadowToast.getTextOfLatestToast());
        Intent asked = shadowOf(a).getNextStartedService();
        if (asked == null) return;
        // startCommand runs onStartCommand with the activity's own intent, which starts the worker
        // thread.
        VideoService service = Robolectric.buildService(VideoService.class, asked).create().startCommand(0, 1).get();
        try {
            // The default limit is Long.MAX_VALUE/2000 seconds. Times 1000 that is about half of
            // Long.MAX_VALUE ms, so adding the current time in Host.run cannot overflow.
            Host.run(sp, Long.getLong("stop", Long.MAX_VALUE / 2000) * 1000, st -> { System.out.println(st); return true; });
        } catch (AssertionError timeUp) {
            // When time runs out, the stop button is pressed and the STOP intent it queued is
            // passed to the service. The one-second pause gives the worker time to reach check()
            // and exit.
            Host.find(root, Button.class, "⏸").performClick();
            service.onStartCommand(shadowOf(a).getNextStartedService(), 0, 2);
            Thread.sleep(1000);
        }
        // Idling lets the activity's refresh show the final status before the end screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println(sp.getString("status", "") + "\nlastUri: " + sp.getString("lastUri", "")
                + "\nMP4: " + mp4.getAbsolutePath() + ", " + mp4.length() + " bytes");
        ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).scrollTo(0, 9999);
        shot(root, "end");
        shadowOf(a).clearNextStartedActivities();
        // Tries to open the last video and prints either the viewer intent or the toast.
        Host.find(root, Button.class, "🎞").performClick();
        Intent v = shadowOf(a).getNextStartedActivity();
        System.out.println(v == null ? ShadowToast.getTextOfLatestToast() : "open last video: " + v.getAction()
                + " " + v.getData() + " " + v.getType() + " flags=0x" + Integer.toHexString(v.getFlags()));
    }

    private static void shot(View v, String name) throws IOException {
        // The bitmap takes the view's laid-out size, and the PNG goes under target/.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/" + name + ".png"));
    }
}
