/*
 * Plain JUnit checks of ScenePlan's counts, scene-to-image and scene-to-line mapping, zoom curve
 * and text helpers, with no Android runtime.
 */
package com.caldarel.videomaker;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

public class ScenePlanTest {

    @Test public void countsRoundUpFromATwelveSecondFloorWithCapsAndModulo() {
        ScenePlan p = new ScenePlan(10800);
        assertEquals("9 1 900 48 60 2 5", new ScenePlan(100).sceneCount + " " + new ScenePlan(0).sceneCount + " " + p.sceneCount
                + " " + p.uniqueImages + " " + p.narrationLines + " " + p.imageIndexForScene(50) + " " + p.lineIndexForScene(65));
    }

    @Test public void zoomGoesInOnEvenScenesAndOutOnOddOnesWithClampedProgress() {
        ScenePlan p = new ScenePlan(60);
        // Progress 2 is clamped to 1: an even scene ends zoomed in at 1.18. An odd scene starts at
        // 1.18 (−1 clamped to 0) and ends at 1.0.
        assertEquals(1.18f, p.zoomFor(0, 2f), 1e-6);
        assertEquals(1.18f, p.zoomFor(1, -1f), 1e-6);
        assertEquals(1.0f, p.zoomFor(1, 1f), 1e-6);
    }

    @Test public void localNarrationOrderAndTopic() {
        List<String> five = ScenePlan.localNarration("كنز", 5);
        assertTrue(five.get(1).startsWith("اسمعو") && five.get(2).startsWith("الناس") && five.get(3).contains("حكاية كنز")
                && five.get(4).startsWith("العبرة"));
        assertTrue(ScenePlan.localNarration("x", 7).get(4).startsWith("وفي الأخير"));
        assertTrue(ScenePlan.localNarration(null, 1).get(0).contains("حكاية مغربية"));
        // A 100-character topic is cut to 90 characters before the full stop.
        assertTrue(ScenePlan.localNarration("a".repeat(100), 1).get(0).contains("a".repeat(90) + "."));
    }

    @Test public void imagePromptCyclesMoodsAndNumbersScenes() {
        // Index 12 of 48 is numbered as scene 13, counting from one.
        assertTrue(ScenePlan.imagePrompt("x", 12, 48).contains("sunset over rooftops, story scene 13 of 48"));
    }
}
