/*
 * Builds a one-screen form in code where the user enters a prompt and picks a duration, then hands
 * the work to VideoService through intents. Start sends the prompt and duration in seconds as
 * extras with startForegroundService, and Stop sends the action "STOP". The activity never writes
 * progress itself. While it is resumed, it reads the "video" SharedPreferences every two seconds
 * and uses the running, status and lastUri keys to set the status text and which buttons are
 * enabled. Open last video passes the stored lastUri to a viewer app.
 */
package com.caldarel.videomaker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    private EditText promptBox;
    private Button startBtn, stopBtn, openBtn;
    private TextView statusView;
    /**
     * Must equal DUR[0], because button 0 is the one highlighted at startup.
     */
    private int durationSec = 60; // الافتراضي دقيقة
    /**
     * Parallel to DUR_LABEL, index for index, in seconds. Buttons 0 to 3 go in the first row and 4
     * to 6 in the second.
     */
    private final int[] DUR = {60, 300, 900, 1800, 3600, 7200, 10800};
    private final String[] DUR_LABEL = {
        "دقيقة", "5 دقائق", "15 دقيقة", "30 دقيقة",
        "ساعة", "ساعتين", "3 سوايع"
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 2000 ms. onResume starts the loop and onPause removes it, so polling
     * stops while the screen is hidden.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { refresh(); handler.postDelayed(this, 2000); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Notifications need a runtime grant from API 33. The result under request code 1 is not
        // checked.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 1);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#0A0A0A"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 64, 48, 64);
        scroll.addView(root);

        root.addView(text("🎬 سليم صانع الفيديو", 30, "#FFFFFF", true));
        root.addView(text("عطيني برومبت بالدارجة، اختار المدة، وأنا نحولو ليك لفيديو عمودي بمشاهد وصوت دارجة. يخدم في الخلفية ويعلمك ملي يكمل.", 16, "#CCCCCC", false));

        // تنبيه صادق عن المشاهد
        TextView warn = text("⚠️ بصراحة: المشاهد صور كتتحرك بالكاميرا (زوم وحركة) مع صوت، ماشي توليد فيديو مباشر بحال الأفلام. الصور والسكريبت من خدمة مجانية، وإلا تعطلت كنستعمل بدائل محلية.", 14, "#FFD166", false);
        warn.setPadding(0, 24, 0, 24);
        root.addView(warn);

        root.addView(text("البرومبت بالدارجة:", 17, "#00E5FF", true));
        promptBox = new EditText(this);
        promptBox.setHint("مثال: قصة ولد من مراكش كيقلب على كنز جدو في المدينة القديمة…");
        promptBox.setHintTextColor(Color.parseColor("#777777"));
        promptBox.setTextColor(Color.WHITE);
        promptBox.setMinLines(4);
        promptBox.setGravity(Gravity.TOP);
        promptBox.setBackgroundColor(Color.parseColor("#1A1A2E"));
        promptBox.setPadding(32, 32, 32, 32);
        root.addView(promptBox);

        root.addView(text("المدة:", 17, "#00E5FF", true));
        LinearLayout durRow1 = new LinearLayout(this);
        LinearLayout durRow2 = new LinearLayout(this);
        final List<Button> durBtns = new ArrayList<>();
        for (int i = 0; i < DUR.length; i++) {
            final int idx = i;
            Button db = button(DUR_LABEL[idx], "#241243");
            // durBtns is filled as the loop runs, but every button is in it before any click
            // happens. Tapping index 4, for example, sets durationSec to 3600 and un-highlights
            // the other six buttons.
            db.setOnClickListener(v -> {
                durationSec = DUR[idx];
                for (Button x : durBtns) x.setBackgroundColor(Color.parseColor("#241243"));
                db.setBackgroundColor(Color.parseColor("#7B2FF7"));
            });
            durBtns.add(db);
            LinearLayout parent = (idx < 4) ? durRow1 : durRow2;
            // A zero width with weight 1 splits each row equally. These params replace the
            // MATCH_PARENT params that button() set.
            parent.addView(db, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Matches the default durationSec of 60.
        durBtns.get(0).setBackgroundColor(Color.parseColor("#7B2FF7"));
        root.addView(durRow1);
        root.addView(durRow2);

        root.addView(text("المدة الطويلة (ساعة حتى 3 سوايع) كتاخد وقت في التركيب وكتخدم في الخلفية، والمشاهد كتعاود بزوايا وحركات مختلفة.", 13, "#999999", false));

        startBtn = button("▶️ جاد ليا الفيديو", "#00A86B");
        startBtn.setOnClickListener(v -> start());
        root.addView(startBtn);

        stopBtn = button("⏸ وقف صنيع الفيديو", "#B00020");
        // Stop uses a plain startService with the "STOP" action. The service, not this screen,
        // decides how to stop.
        stopBtn.setOnClickListener(v -> {
            Intent i = new Intent(this, VideoService.class);
            i.setAction("STOP");
            startService(i);
            Toast.makeText(this, "كنوقف…", Toast.LENGTH_SHORT).show();
        });
        root.addView(stopBtn);

        openBtn = button("🎞 افتح آخر فيديو", "#1565C0");
        openBtn.setOnClickListener(v -> openLast());
        root.addView(openBtn);

        statusView = text("", 16, "#FFFFFF", false);
        statusView.setPadding(0, 32, 0, 0);
        root.addView(statusView);

        setContentView(scroll);
        // Fills in the initial state right away, before onResume starts the ticker.
        refresh();
    }

    /**
     * Refuses an empty or blank prompt. The trimmed text and the currently selected duration go
     * out as the "prompt" and "duration" extras.
     */
    private void start() {
        String p = promptBox.getText().toString().trim();
        if (p.isEmpty()) {
            Toast.makeText(this, "كتب البرومبت بالدارجة أولا", Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(this, VideoService.class);
        i.putExtra("prompt", p);
        i.putExtra("duration", durationSec);
        startForegroundService(i);
        Toast.makeText(this, "بدا في الخلفية، غادي نعلمك ملي يكمل", Toast.LENGTH_LONG).show();
        // Refreshes after 800 ms so the buttons catch the new running flag before the next
        // 2-second tick.
        handler.postDelayed(this::refresh, 800);
    }

    private void openLast() {
        SharedPreferences sp = getSharedPreferences("video", MODE_PRIVATE);
        // An empty default means "no video yet". The null check also covers a stored null.
        String uri = sp.getString("lastUri", "");
        if (uri == null || uri.isEmpty()) {
            Toast.makeText(this, "ما كاين حتى فيديو واجد بعد", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent v = new Intent(Intent.ACTION_VIEW);
            v.setDataAndType(Uri.parse(uri), "video/mp4");
            // Lets the viewer app read a content URI that it could not otherwise open.
            v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(v);
        } catch (Exception e) {
            Toast.makeText(this, "ما قدرتش نفتح الفيديو: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void refresh() {
        SharedPreferences sp = getSharedPreferences("video", MODE_PRIVATE);
        boolean running = sp.getBoolean("running", false);
        String st = sp.getString("status", "");
        statusView.setText(st == null ? "" : st);
        // Start is enabled only while nothing is running, and Stop only while something is.
        startBtn.setEnabled(!running);
        stopBtn.setEnabled(running);
        openBtn.setEnabled(!sp.getString("lastUri", "").isEmpty());
    }

    @Override protected void onResume() { super.onResume(); handler.post(ticker); }
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(ticker); }

    /**
     * The sp argument is the text size in scaled pixels. The padding adds 16 px above and below.
     */
    private TextView text(String s, int sp, String hex, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp);
        t.setTextColor(Color.parseColor(hex));
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, 16, 0, 16);
        return t;
    }

    /**
     * Full width with small pixel margins. Rows that use weights override these params.
     */
    private Button button(String s, String hex) {
        Button b = new Button(this);
        b.setText(s); b.setTextColor(Color.WHITE); b.setTextSize(16);
        b.setBackgroundColor(Color.parseColor(hex));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(6, 12, 6, 12);
        b.setLayoutParams(lp);
        return b;
    }
}
