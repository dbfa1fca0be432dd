/*
 * Tests each start the MIDlet fresh through Phone and wait for the menu, phase 10, then drive it
 * with key codes and read GameCanvas's static fields. Because that state is static and shared, a
 * test can pause play, plant pieces or change counters directly, then unpause so the next tick
 * acts on them. Most tests watch one or a few ticks and assert the changed phase, lives, score or
 * record.
 */
package Factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * What the game does, with FactoryMIDlet started from Factory.jad in the headless emulator and
 * driven by the key codes that the canvas receives.
 */
public class GameTest {

    /**
     * These match keyPressed: -5 and -6 give CMD_MENU_1, -7 gives CMD_MENU_2, and -1 and -2 move
     * the menu highlight.
     */
    static final int SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2;

    MIDlet midlet;
    GameCanvas canvas;

    static String jad() throws Exception {
        return new String(Files.readAllBytes(new File("Factory.jad").toPath()), "UTF-8");
    }

    @Before
    public void launch() throws Exception {
        launch(true);
    }

    void launch(boolean fresh) throws Exception {
        midlet = Phone.launch(jad(), fresh);
        canvas = Phone.canvas(midlet);
        assertTrue(Phone.waitForPhase(10, 5000));
    }

    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            Phone.press(canvas, key);
        }
    }

    /** Starts round 1 from the menu, waits for play and pauses it. */
    void playPaused() throws Exception {
        press(SELECT);
        assertTrue(Phone.waitForPhase(40, 5000));
        // In play, SELECT maps to CMD_MENU_1, which toggles paused.
        press(SELECT);
        assertTrue(GameCanvas.paused);
    }

    /** Puts a bomb of colour goal into the last idle slot, in grid column x of the exit row, one tick from the end of its path. */
    static Sprite exitingBomb(int x, int goal) {
        // Searches down from slot 26 for an idle slot, so a second call takes the next lower idle
        // slot after the first is marked busy.
        int slot = 26;
        while (GameCanvas.cells[slot].state != 0) {
            slot--;
        }
        Sprite bomb = GameCanvas.cells[slot];
        bomb.gridX = (byte) x;
        // Row 4 gives tile code 9, so SHAPE_INDEX[9 * 4 + 2] picks path 13.
        bomb.gridY = 4;
        bomb.direction = 2;
        bomb.image = (byte) (10 + goal);
        // The next tick raises timer to 3, giving step 6. That reads pair (0, -3) at entries 6 and
        // 7, and entry 8 is 99, so the piece exits on that tick.
        bomb.timer = 2;
        // 40 is STATE_BOMB, and column x scores only when it equals image - 10.
        bomb.state = 40;
        return bomb;
    }

    @Test
    public void launchLoadsTheImagesWritesAFirstSaveAndShowsTheMenu() throws Exception {
        for (int i = 0; i < 18; i++) {
            assertNotNull("image " + i, GameScreen.images[i]);
        }
        assertTrue(Phone.printed.indexOf("[Sound] play") >= 0);
        RecordStorage save = new RecordStorage("Factory");
        assertEquals("0/true/true/********************", save.readLastRecord());
        save.closeStore();
        assertEquals("", new RecordStorage("Empty").readLastRecord());
    }

    @Test
    public void theMenuHighlightMovesAndWraps() throws Exception {
        press(UP);
        assertEquals(5, GameCanvas.menuIndex);
        press(DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        press('8', '8');
        assertEquals(2, GameCanvas.menuIndex);
        press('2');
        assertEquals(1, GameCanvas.menuIndex);
    }

    @Test
    public void startGameRunsTheRoundIntroThenPlayAndTheRightSoftKeyGoesBack() throws Exception {
        press(SELECT);
        assertEquals(30, GameCanvas.phase);
        assertTrue(Phone.waitForPhase(40, 5000));
        // The intro spawned one piece at tick 10, and startNewGame's 4 lives plus setupLevel's one
        // make 5.
        assertEquals(1, GameCanvas.activeSprites);
        assertEquals(5, GameCanvas.lives);
        press(SOFT_RIGHT);
        assertEquals(10, GameCanvas.phase);
        press(SOFT_LEFT);
        assertEquals(30, GameCanvas.phase);
    }

    @Test
    public void pauseStopsTheRoundUntilToggledAgain() throws Exception {
        playPaused();
        int left = GameCanvas.timeLeft;
        // 400 ms is about five 80 ms frames, none of which may lower timeLeft while paused.
        Thread.sleep(400);
        assertEquals(left, GameCanvas.timeLeft);
        press(SOFT_LEFT);
        assertFalse(GameCanvas.paused);
        assertTrue(GameCanvas.timeLeft < left);
    }

    @Test
    public void aDigitKeyRotatesItsTileAndTheBombsOnIt() throws Exception {
        playPaused();
        Sprite bomb = exitingBomb(1, 1);
        // Grid (1, 2) is cell (2 - 1) * 3 + 1 = 4, which is what digit '5' selects, since command
        // 25 - 20 - 1 = 4.
        bomb.gridY = 2;
        int tile = GameCanvas.cells[4].direction;
        press('5');
        assertEquals((tile + 1) & 3, GameCanvas.cells[4].direction);
        // The bomb's direction 2 turns to 3 along with its tile.
        assertEquals(3, bomb.direction);
    }

    @Test
    public void hitsScoreAndTheLastGoalStartsTheNextRoundWithItsIntro() throws Exception {
        playPaused();
        GameCanvas.goalCount = 2;
        exitingBomb(1, 1);
        press(SELECT);
        assertTrue(Phone.waitFor(() -> GameCanvas.goalCount == 1, 2000));
        assertEquals(1, GameCanvas.hits[1]);
        // At level 0 the hit scores (0 + 1) << 2 = 4.
        assertEquals(4, GameCanvas.score);

        press(SELECT);
        // The level-up must reset timer to 0. Otherwise 50 would be over 30 and the intro would
        // start play without its tick-10 spawn, and the final activeSprites check depends on that
        // reset.
        GameCanvas.timer = 50;
        exitingBomb(2, 2);
        press(SELECT);
        assertTrue(Phone.waitForPhase(30, 2000));
        assertEquals(1, GameCanvas.level);
        // Scoring uses level 0, before the increment, so the score is 4 + 4 = 8. Level 1's goal is
        // 8.
        assertEquals(8, GameCanvas.score);
        assertEquals(8, GameCanvas.goalCount);
        assertTrue(Phone.waitForPhase(40, 5000));
        assertEquals(1, GameCanvas.activeSprites);
    }

    @Test
    public void aWrongPipeOrABlockedEntryCostsALifeAndVibratesOnlyWithVibrationOn() throws Exception {
        // Index 3 is the vibration toggle, and three UPs return the highlight to 0 so playPaused
        // starts a game.
        press(DOWN, DOWN, DOWN, SELECT);
        assertFalse(GameCanvas.vibrationEnabled);
        press(UP, UP, UP);
        playPaused();
        Phone.printed.setLength(0);
        // A colour 2 bomb leaving column 0 is a wrong exit.
        exitingBomb(0, 2);
        press(SELECT);
        assertTrue(Phone.waitFor(() -> GameCanvas.lives == 4, 2000));
        assertTrue(Phone.printed.indexOf("vibrate") < 0);

        press(SELECT);
        // Tile 0 then has code 2 or 6, and both have BLOCKED_TABLE value 0 for direction 2.
        GameCanvas.cells[0].direction = 1;
        Sprite bomb = exitingBomb(0, 0);
        bomb.gridY = 0;
        // At row 0, tileCodeAt gives 0, so the piece uses path 0, whose 21 pairs end with 99 at
        // entry 42. Timer 20 gives step 40, so the path ends on this tick, the turn is down and
        // the blocked entry from row 0 loses a life.
        bomb.timer = 19;
        press(SELECT);
        assertTrue(Phone.waitFor(() -> GameCanvas.lives == 3, 2000));
    }

    @Test
    public void theLastLifeEndsTheGameKeepsTheHighScoreAndAnyKeyGoesBack() throws Exception {
        playPaused();
        GameCanvas.lives = 1;
        GameCanvas.score = 40;
        exitingBomb(0, 1);
        // Two wrong exits in one tick take lives from 1 to -1, which still meets the lives <= 0
        // check.
        exitingBomb(2, 0);
        press(SELECT);
        assertTrue(Phone.waitForPhase(70, 2000));
        assertEquals(40, GameCanvas.highScore);
        press('0');
        assertEquals(10, GameCanvas.phase);
    }

    @Test
    public void instructionsAreTypedOutAndAnyKeyGoesBack() throws Exception {
        press(DOWN, SELECT);
        assertEquals(20, GameCanvas.phase);
        // Help keeps counting timer up to its cap of 200 while it waits for a key.
        assertTrue(Phone.waitFor(() -> GameCanvas.timer > 20, 3000));
        press('1');
        assertEquals(10, GameCanvas.phase);
    }

    /** The rightmost x of Font.png's colour in the menu row of entry i, as the renderer draws it now. */
    static int labelEnd(GameScreen renderer, int i) {
        Image shot = Image.createImage(176, 208);
        renderer.visible = true;
        renderer.paint(shot.getGraphics());
        int[] row = new int[176];
        // Menu rows are 12 px apart from y 106, and the mask drops the alpha byte before the
        // colour compare.
        shot.getRGB(row, 0, 176, 0, 106 + i * 12, 176, 1);
        int end = 0;
        for (int x = 0; x < 176; x++) {
            if ((row[x] & 0xffffff) == 0x203060) {
                end = x;
            }
        }
        return end;
    }

    @Test
    public void musicAndVibrationToggle() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("renderer");
        field.setAccessible(true);
        GameScreen renderer = (GameScreen) field.get(canvas);
        // "MUSIC[ON" ends at x 107, "MUSIC[OFF" at 111.
        assertTrue(Phone.waitFor(() -> labelEnd(renderer, 2) == 107, 1000));
        press(DOWN, DOWN);
        Phone.printed.setLength(0);
        press(SELECT);
        assertFalse(GameCanvas.soundEnabled);
        assertTrue(Phone.printed.indexOf("[Sound] stop") >= 0);
        assertTrue(Phone.waitFor(() -> labelEnd(renderer, 2) == 111, 1000));
        press(SELECT);
        assertTrue(GameCanvas.soundEnabled);
        assertTrue(Phone.printed.indexOf("[Sound] play") >= 0);

        press(DOWN, SELECT);
        assertFalse(GameCanvas.vibrationEnabled);
        Phone.printed.setLength(0);
        press(SELECT);
        assertTrue(GameCanvas.vibrationEnabled);
        assertTrue(Phone.printed.indexOf("vibrate") >= 0);
    }

    @Test
    public void creditsComeFromTheMenuOrAfterIdleTicksAndGoBack() throws Exception {
        press(UP, UP, SELECT);
        assertEquals(80, GameCanvas.phase);
        press(SELECT);
        assertEquals(10, GameCanvas.phase);

        // The menu moves to credits once the idle count reaches 400, and credits return to the
        // menu at 200.
        GameCanvas.timer = 390;
        assertTrue(Phone.waitForPhase(80, 2000));
        GameCanvas.timer = 195;
        assertTrue(Phone.waitForPhase(10, 2000));
    }

    @Test
    public void exitSavesTheSettingsAndTheNextLaunchRestoresThem() throws Exception {
        // Entries 2 and 3 switch sound and vibration off. Entry 5 is then two steps down and saves
        // and quits.
        press(DOWN, DOWN, SELECT, DOWN, SELECT);
        GameCanvas.highScore = 77;
        press(DOWN, DOWN, SELECT);
        assertTrue(Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 2000));
        RecordStorage save = new RecordStorage("Factory");
        // "77/false/false/" is 15 characters, so 17 '*' pad it to 32.
        assertEquals("77/false/false/*****************", save.readLastRecord());
        save.closeStore();

        // Passing false keeps the save, so the loaded settings must match it, and with sound off
        // playIntro never runs.
        launch(false);
        assertEquals(77, GameCanvas.highScore);
        assertFalse(GameCanvas.soundEnabled);
        assertFalse(GameCanvas.vibrationEnabled);
        assertTrue(Phone.printed.indexOf("[Sound] play") < 0);

        // menuIndex is 0 again after the relaunch, so UP wraps to entry 5, the exit.
        press(UP, SELECT);
        assertTrue(Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 2000));
        save = new RecordStorage("Factory");
        // This record has no '/', so parts[0] stays null and Integer.valueOf throws. parseSaveData
        // then starts a new game, and the constructor resets phase to loading.
        save.addRecord("damaged");
        save.closeStore();
        // A save that cannot be parsed still leads through the loading screen to the menu.
        launch(false);
    }

    @Test
    public void theHostPausesAndResumesTheLoop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(200);
        int timer = GameCanvas.timer;
        Thread.sleep(400);
        // An unchanged timer over 400 ms means no tick ran while the host had the MIDlet paused.
        assertEquals(timer, GameCanvas.timer);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(Phone.waitFor(() -> GameCanvas.timer > timer, 2000));
    }
}
