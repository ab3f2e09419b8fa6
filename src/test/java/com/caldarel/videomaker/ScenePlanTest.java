package com.caldarel.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class ScenePlanTest {

    @Test public void countsRoundUpWithATwelveSecondFloorAndCaps() {
        assertEquals(5, new ScenePlan(60).sceneCount);
        assertEquals(9, new ScenePlan(100).sceneCount);
        ScenePlan none = new ScenePlan(0);
        assertEquals(12, none.durationSeconds);
        assertEquals(1, none.sceneCount);
        ScenePlan longest = new ScenePlan(10800);
        assertEquals(900, longest.sceneCount);
        assertEquals(48, longest.uniqueImages);
        assertEquals(60, longest.narrationLines);
        assertEquals(2, longest.imageIndexForScene(50));
        assertEquals(5, longest.lineIndexForScene(65));
    }

    @Test public void zoomGoesInOnEvenScenesAndOutOnOddOnesWithClampedProgress() {
        ScenePlan p = new ScenePlan(60);
        assertEquals(1.0f, p.zoomFor(0, -1f), 1e-6);
        assertEquals(1.18f, p.zoomFor(0, 2f), 1e-6);
        assertEquals(1.18f, p.zoomFor(1, 0f), 1e-6);
        assertEquals(1.0f, p.zoomFor(1, 1f), 1e-6);
        assertEquals(p.zoomFor(0, 0.5f), p.zoomFor(1, 0.5f), 1e-6);
    }

    @Test public void localNarrationKeepsItsOrderAndTopicRules() {
        List<String> five = ScenePlan.localNarration("كنز", 5);
        assertEquals(5, five.size());
        assertTrue(five.get(0).startsWith("في واحد النهار") && five.get(0).contains("كنز"));
        assertTrue(five.get(1).startsWith("اسمعو مزيان"));
        assertEquals("الناس تجمعو، وكل واحد عندو رأي، ولكن الحقيقة وحدة.", five.get(2));
        assertTrue(five.get(3).startsWith("هكا سالات حكاية كنز"));
        assertEquals("العبرة واضحة: الصبر والنية الصافية كيوصلو لبعيد.", five.get(4));
        assertEquals("وفي الأخير، بان الحق، وفرحات القلوب.", ScenePlan.localNarration("x", 7).get(4));
        assertEquals(1, ScenePlan.localNarration("x", 1).size());
        assertTrue(ScenePlan.localNarration("x", 0).isEmpty());
        assertTrue(ScenePlan.localNarration(null, 1).get(0).contains("حكاية مغربية"));
        assertTrue(ScenePlan.localNarration("   ", 1).get(0).contains("حكاية مغربية"));
        String longTopic = "a".repeat(100);
        assertTrue(ScenePlan.localNarration(longTopic, 1).get(0).contains("a".repeat(90) + "."));
    }

    @Test public void imagePromptCyclesMoodsAndNumbersScenes() {
        String p = ScenePlan.imagePrompt("x", 12, 48);
        assertTrue(p.contains("sunset over rooftops") && p.contains("story scene 13 of 48"));
        assertTrue(ScenePlan.imagePrompt("x", 10, 48).contains("golden morning light"));
    }
}
