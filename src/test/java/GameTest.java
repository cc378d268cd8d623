/*
 * Tests drive the game through its public fields and methods: a shared Graphics is passed straight
 * to StageEvent.update, so each test steps one event by hand instead of waiting for frames. Most
 * tests build their own canvas, press a key on its title to start a new game, enter level 90 and
 * pick its events by index. Only the first test uses the canvas the emulator put on the display,
 * sending it a real key and polling its fields while the frame thread runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless device: GameMIDlet as the emulator starts it, and
 * canvases whose new game then enters the test levels 90 and 91.
 */
public class GameTest
{
    private static Graphics graphics;

    @BeforeClass
    public static void startEmulator() {
        // Starting headless runs GameMIDlet.startApp, so the display already holds a canvas on its
        // title with its frame thread going; the first test depends on this.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        // Events need some Graphics to update with; a one-pixel image's Graphics is enough because
        // no test checks what is drawn.
        graphics = Image.createImage(1, 1).getGraphics();
    }

    private static GameCanvas newGameInLevel90() {
        final GameCanvas canvas = new GameCanvas();
        // A key on the title makes fresh flags, item counts and unit stats, loads game.txt and
        // enters level 1; entering 90 afterwards replaces level 1's grid and events but keeps that
        // new game state.
        canvas.keyPressed(0);
        canvas.enterLevel(90);
        return canvas;
    }

    /**
     * Calling update directly skips paint, so the canvas never picks another event while the test
     * steps this one.
     */
    private static void step(final GameCanvas canvas, final StageEvent event, final int times) {
        for (int i = 0; i < times; ++i) {
            event.update(canvas, graphics);
        }
    }

    @Test
    public void startShowsTheTitleAndAKeyStartsLevelOneWhoseEventRunsInTheFrames() throws Exception {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        final GameCanvas canvas = (GameCanvas)display.getCurrent();
        assertEquals(1, canvas.phase);
        display.keyPressed(Canvas.KEY_NUM5);
        // Waits up to about two seconds (100 tries of 20 ms) for the frames to run level 1's first
        // event as far as its first message.
        for (int i = 0; i < 100 && !canvas.paused; ++i) {
            Thread.sleep(20);
        }
        assertEquals(2, canvas.phase);
        assertEquals(8, canvas.levelExpTable.length);
        assertTrue(canvas.paused);
        assertTrue(canvas.busy);
    }

    @Test
    public void conditionsTestFlagsAndItemCountsAndPassOtherCodes() {
        final GameCanvas canvas = newGameInLevel90();
        final StageEvent event = canvas.events[0];
        canvas.itemCounts[3][0] = 2;
        // Flag 5 is still clear here, so the event fails; with the flag set it passes, and
        // lowering item 3 to 1 makes it fail again.
        assertFalse(event.meetsConditions(canvas));
        canvas.flags[5] = 1;
        assertTrue(event.meetsConditions(canvas));
        canvas.itemCounts[3][0] = 1;
        assertFalse(event.meetsConditions(canvas));
    }

    @Test
    public void messagesShowOneAStepAndWaitForTheKeyThenTheRewardSummaryOnce() {
        final GameCanvas canvas = newGameInLevel90();
        final StageEvent event = canvas.events[0];
        step(canvas, event, 2);
        assertEquals("Hello there", canvas.message);
        step(canvas, event, 2);
        assertEquals(2, event.phase);
        // Each message pauses the canvas, and this key clears the pause so the next steps can go
        // on.
        canvas.keyPressed(0);
        step(canvas, event, 2);
        assertEquals("World", canvas.message);
        canvas.keyPressed(0);
        step(canvas, event, 2);
        // The summary is built from item 2's name as loaded from game.txt, with the count 3.
        assertEquals("\u5f97\u5230" + canvas.itemInfo[2][0] + "X3\u3002", canvas.message);
        canvas.keyPressed(0);
        step(canvas, event, 2);
        assertFalse(canvas.paused);
        assertEquals(3, event.phase);
    }

    @Test
    public void aSpellIdOfThreeOrMoreStartsARoundThatTheEventWaitsFor() {
        final GameCanvas canvas = newGameInLevel90();
        canvas.addSpell(99);
        // Spell 99 was added first, yet the list ends as [3, 5], so the list is emptied before the
        // event's ids are added.
        step(canvas, canvas.events[1], 3);
        assertEquals(3, canvas.phase);
        assertEquals("[3, 5]", canvas.spells.toString());
        assertEquals(3, canvas.events[1].phase);
        // The key ends the round and sets the canvas back to phase 2; the next step then lets the
        // event go past its wait.
        canvas.keyPressed(0);
        step(canvas, canvas.events[1], 1);
        assertEquals(5, canvas.events[1].phase);
        step(canvas, canvas.events[2], 2);
        assertEquals(2, canvas.phase);
        assertEquals(3, canvas.events[2].phase);
    }

    @Test
    public void effectsSetFlagsItemsStatsAndTheParty() {
        final GameCanvas canvas = newGameInLevel90();
        final StageEvent event = canvas.events[3];
        assertEquals(1002, event.effectCodes[0]);
        canvas.itemCounts[2][0] = 1;
        canvas.heroStats[1] = 9;
        canvas.unitStats[0] = new short[] {1, 8, 0, 0, 40, 20, 6, 6, 6, 6, 3, 2, 1, 1, 1, 1};
        canvas.unitStats[1][0] = 1;
        canvas.unitStats[2] = new short[] {0, 3, 0, 0, 30, 10, 5, 5, 5, 5, 2, 1, 1, 1, 1, 1};
        canvas.levelExpTable = new int[] {10, 20, 30, 40, 50, 60, 70};
        step(canvas, event, 2);
        canvas.keyPressed(0);
        step(canvas, event, 4);
        assertEquals(44, canvas.flags[7]);
        assertEquals(3, canvas.itemCounts[2][0]);
        assertEquals(5, canvas.heroStats[1]);
        assertEquals(4, canvas.playerStartX);
        assertEquals(30, canvas.level);
        assertArrayEquals(new short[] {1, 8, 40, 20, 40, 20, 6, 6, 6, 6, 3, 2, 1, 1, 1, 1}, canvas.unitStats[0]);
        assertEquals(0, canvas.unitStats[1][0]);
        assertArrayEquals(new short[] {1, 7, 38, 14, 38, 14, 9, 9, 9, 9, 2, 1, 1, 1, 1, 1}, canvas.unitStats[2]);
        assertEquals(60, canvas.expTable[2]);
    }

    @Test
    public void tileEditsChangeTheGridAndReplayOnlyWhenTheirFlagsHold() {
        final GameCanvas canvas = newGameInLevel90();
        assertEquals(0, canvas.baseTiles[1][1]);
        step(canvas, canvas.events[4], 4);
        assertEquals(2, canvas.baseTiles[1][1]);
        // Entering again loads a fresh grid, so this cell keeps its edit only because event 4's
        // flags now hold and enterLevel replays its edits.
        canvas.enterLevel(90);
        assertEquals(2, canvas.baseTiles[1][1]);
        assertEquals(3, canvas.decorTiles[1][1]);
        assertEquals(1, canvas.blockFlags[1][1]);
        assertEquals(0, canvas.baseTiles[0][0]);
    }

    @Test
    public void aWarpEntersItsLevelTheTriggerRunsItsFirstEventAndVariantTwelveReturnsToTheTitle() {
        final GameCanvas canvas = newGameInLevel90();
        // The warp places the player at 2,1 in a level with three events, and its trigger has
        // already made event 1 the active event and stepped it once.
        step(canvas, canvas.events[6], 6);
        assertEquals(2, canvas.playerX);
        assertEquals(1, canvas.playerY);
        assertEquals(3, canvas.eventCount);
        assertEquals(1, canvas.activeEvent);
        assertEquals(1, canvas.events[1].phase);
        assertEquals(0, canvas.events[2].phase);
        step(canvas, canvas.events[1], 5);
        // Phase 1 together with no events and a count of 0 shows that the level's resources were
        // released on the way back to the title.
        assertEquals(1, canvas.phase);
        assertNull(canvas.events);
        assertEquals(0, canvas.eventCount);
    }
}
