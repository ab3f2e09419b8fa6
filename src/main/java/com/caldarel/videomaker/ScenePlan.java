/*
 * Turns a video length in seconds into a plan of fixed 12-second scenes. Image and narration
 * counts are capped, so long videos reuse them cyclically. Callers map each scene index to an
 * image and a narration line by modulo, and get a zoom factor from the scene's parity and
 * progress. Static helpers build fallback narration from the prompt and an English image prompt
 * for each scene.
 */
package com.caldarel.videomaker;

import java.util.ArrayList;
import java.util.List;

/**
 * يقرر عدد المشاهد والحوار بناء على مدة الفيديو،
 * وكدير خطة زوم/حركة متغيرة على نفس الصور عشان الفيديو
 * يبان صنيع السينما ولو صور ساكنة كتتحرك بالكاميرا.
 */
public class ScenePlan {

    public static final int SCENE_SECONDS = 12; // كل مشهد 12 ثانية
    public static final int MAX_UNIQUE_IMAGES = 48; // الحد الأقصى ديال الصور المختلفة
    public static final int MAX_NARRATION_LINES = 60;

    public final int durationSeconds;
    public final int sceneCount;
    public final int uniqueImages;
    public final int narrationLines;

    public ScenePlan(int durationSeconds) {
        // Lengths below 12, including zero or negative, become 12. So there is at least one scene,
        // and the modulo divisors are never zero.
        this.durationSeconds = Math.max(SCENE_SECONDS, durationSeconds);
        // Rounds up: 60 s gives 5 scenes, 100 s gives 9, and 10800 s gives 900 (capped to 48
        // images and 60 lines).
        this.sceneCount = (int) Math.ceil(this.durationSeconds / (double) SCENE_SECONDS);
        this.uniqueImages = Math.min(MAX_UNIQUE_IMAGES, this.sceneCount);
        this.narrationLines = Math.min(MAX_NARRATION_LINES, this.sceneCount);
    }

    public int imageIndexForScene(int sceneIndex) {
        // With 48 images, scene 50 uses image 2.
        return sceneIndex % uniqueImages;
    }

    public int lineIndexForScene(int sceneIndex) {
        return sceneIndex % narrationLines;
    }

    /** Ken Burns: زوم كيدخل فالمشاهد الزوجية وكيخرج فالفردية حسب التقدم. */
    public float zoomFor(int sceneIndex, float progress) {
        // Progress is clamped to 0..1. Even scenes zoom from 1.0 to 1.18 and odd scenes from 1.18
        // back to 1.0, so at progress 0.5 both give 1.09.
        float base = 1.0f + 0.18f * Math.max(0f, Math.min(1f, progress));
        return (sceneIndex % 2 == 0) ? base : 1.18f - (0.18f * Math.max(0f, Math.min(1f, progress)));
    }

    private static final String[] OPEN = {
        "في واحد النهار، بدات الحكاية ديالنا: %s.",
        "اسمعو مزيان، هادي قصة %s، وغادي تعيشوها معانا لحظة بلحظة.",
        "من قلب المغرب، كنبداو حكاية %s."
    };
    private static final String[] MID = {
        "وكل ما داز الوقت، الحكاية كتكبر، والتشويق كيزيد.",
        "البطل ما استسلمش، بقى صابر وكيقلب على الحل.",
        "الناس تجمعو، وكل واحد عندو رأي، ولكن الحقيقة وحدة.",
        "في الطريق، وقعات مفاجأة ما كان حتى واحد كيتوقعها.",
        "القلب كيضرب بالزربة، واللحظة الحاسمة قربات.",
        "رغم الصعوبات، الأمل بقى حي، والنية صافية.",
        "وهنا تبدلات الحكاية كاملة، وبدا فصل جديد.",
        "الضحك والحزن تجمعو في نفس اللحظة، بحال الحياة تماما.",
        "كل خطوة كانت درس، وكل درس كان قوة جديدة.",
        "وما زال السر مخبي، حتى يجي الوقت المناسب ويبان."
    };
    private static final String[] END = {
        "وفي الأخير، بان الحق، وفرحات القلوب.",
        "هكا سالات حكاية %s، ولكن الذكرى غادي تبقى ديما.",
        "العبرة واضحة: الصبر والنية الصافية كيوصلو لبعيد."
    };

    /** يولد حوار افتراضي عربي مغربي بدون الحاجة للواي فاي. */
    public static List<String> localNarration(String prompt, int lines) {
        // A null prompt is treated as empty, text is cut to 90 characters, and an empty result
        // gets a default topic.
        String topic = prompt == null ? "" : prompt.trim();
        if (topic.length() > 90) topic = topic.substring(0, 90);
        if (topic.isEmpty()) topic = "حكاية مغربية";
        List<String> out = new ArrayList<>();
        // Branch order matters. With lines=5 the result is OPEN[0], OPEN[1], MID[2], END[1],
        // END[2]. With lines=1 it is only OPEN[0], and with lines=0 the list is empty.
        for (int i = 0; i < lines; i++) {
            if (i == 0) out.add(String.format(OPEN[0], topic));
            else if (i == 1 && lines > 3) out.add(String.format(OPEN[1], topic));
            else if (i == lines - 1) out.add(END[2]);
            else if (i == lines - 2 && lines > 3) out.add(String.format(END[1], topic));
            else if (i == lines - 3 && lines > 5) out.add(END[0]);
            else out.add(MID[i % MID.length]);
        }
        return out;
    }

    public static String imagePrompt(String prompt, int sceneIndex, int total) {
        String[] moods = {
            "golden morning light", "busy Moroccan medina street", "sunset over rooftops",
            "night lanterns and mystery", "mountain village calm", "seaside breeze",
            "old riad courtyard", "desert dunes and caravan", "rainy alley cinematic", "festival colors and joy"
        };
        // The mood cycles every 10 scenes. For example, index 12 gives moods[2] and the text
        // "story scene 13 of total".
        String mood = moods[sceneIndex % moods.length];
        return "cinematic vertical film still, Moroccan setting, " + mood + ", story scene " + (sceneIndex + 1)
                + " of " + total + ", expressive characters, rich detail, no text, no watermark";
    }
}
