/*
 * Each test drives one feature of the game the way the headless host would: key presses into the
 * canvas, then painted frames. The MIDlet is started fresh for each test by GameTest. Results are
 * read back from the game's fields, from painted pixels, from the speech bubble text or from the
 * record store. Menu rows are picked by index through choose, and displayed text is compared
 * through midlet.getString and glyph counts, so the checks follow whatever string table is loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test for each job in the game's list, driven through the host's keys and frames. */
public class JobsTest extends GameTest {

    @Test
    public void startShowsTitleThenMenu() {
        assertEquals(1, game.gameState);
        // The first state lasts exactly frameCountdown frames: it still holds after that many, and
        // the very next frame moves on to state 2.
        step(game.frameCountdown);
        assertEquals(1, game.gameState);
        assertEquals(0x102040, pixel(game.centerX, game.centerY));
        step(1);
        assertEquals(2, game.gameState);
        assertEquals("Exit", canvas.exitCommand.getLabel());
    }

    @Test
    public void mainMenuWrapsAndOpensRows() {
        toMenu();
        step(1);
        // Letters can't be read from pixels, so a row is checked by counting its drawn glyph boxes
        // against the glyphs in the expected string.
        assertEquals(glyphs(midlet.getString("PLAY_DARTS")), glyphs(0));
        assertEquals(glyphs(midlet.getString("QUIT_GAME")), glyphs(5));
        // The menu has six rows, 0 to 5, and wraps both ways: UP from row 0 lands on 5, and DOWN
        // from 5 lands back on 0.
        press(UP);
        assertEquals(5, game.menuIndex);
        press(DOWN);
        assertEquals(0, game.menuIndex);
        press(DOWN);
        press(FIRE);
        assertEquals(3, game.gameState);
    }

    @Test
    public void optionsToggleSoundAndTimer() {
        toMenu();
        choose(1);
        // The options screen opens on its first row, so FIRE here toggles sound without moving the
        // cursor.
        assertEquals(glyphs(midlet.getString("SOUND_IS_ON")), glyphs(0));
        press(FIRE);
        assertEquals(0, game.soundOn);
        assertEquals(glyphs(midlet.getString("SOUND_IS_OFF")), glyphs(0));
        // After FIRE has turned sound off, RIGHT turns it back on, and LEFT does the same for the
        // timer, so a sideways key also flips a setting.
        press(RIGHT);
        assertEquals(1, game.soundOn);
        press(DOWN);
        press(FIRE);
        assertEquals(0, game.timerOn);
        assertEquals(glyphs(midlet.getString("TIMER_IS_OFF")), glyphs(1));
        press(LEFT);
        assertEquals(1, game.timerOn);
        choose(2);
        assertEquals(2, game.gameState);
    }

    @Test
    public void settingsAreKeptBetweenStarts() throws Exception {
        // A file-backed store is started so that the saved record outlives this MIDlet.
        start("file");
        // Both settings are forced on first, so that the two FIRE presses below are known to leave
        // them off.
        game.soundOn = game.timerOn = 1;
        toMenu();
        choose(1);
        press(FIRE);
        choose(1);
        game.playerNames[0] = "MIKE    ";
        // Pausing must already have written the record, because the store is opened and read
        // straight after it with nothing else in between.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        RecordStore store = RecordStore.openRecordStore("pubdarts", false);
        // The whole first record is compared at once, so any change to the saved layout fails
        // here.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 8, 'M', 'I', 'K', 'E', ' ', ' ', ' ', ' ',
                8, 'B', ' ', ' ', ' ', ' ', ' ', ' ', ' '}, store.getRecord(1));
        store.closeRecordStore();
        // The Exit command ends this MIDlet before the second start reads the same file store
        // back.
        canvas.commandAction(canvas.exitCommand, canvas);
        start("file");
        assertEquals(0, game.soundOn);
        assertEquals(0, game.timerOn);
        assertEquals("MIKE    ", game.playerNames[0]);
    }

    @Test
    public void houseRulesPageThroughTheBubble() {
        pagesThrough(2, "RULES_");
    }

    @Test
    public void controlsPageThroughTheBubble() {
        pagesThrough(3, "CONTROLS_");
    }

    private void pagesThrough(int row, String key) {
        toMenu();
        choose(row);
        // Each of the five pages is checked while the bubble is still open: its text comes from
        // the key with the page number appended, and its bottom-left pixel shows the bubble
        // colour.
        for (int page = 0; page < 5; page++) {
            assertEquals(midlet.getString(key + page), bubble());
            assertEquals(0x604030, pixel(1, game.screenHeight - 1));
            press(FIRE);
        }
        // After the fifth FIRE both flags are off, the bubble colour is gone from the corner, and
        // the menu state 2 is back.
        assertFalse(game.showRules || game.showControls);
        assertTrue(0x604030 != pixel(1, game.screenHeight - 1));
        assertEquals(2, game.gameState);
    }

    @Test
    public void creditsShowTheirRows() {
        toMenu();
        choose(4);
        // Row 4 opens state 9, where the four credit strings fill menu rows 0 to 3.
        assertEquals(9, game.gameState);
        for (int row = 0; row < 4; row++) {
            assertEquals(glyphs(midlet.getString("CREDITS_" + row)), glyphs(row));
        }
        press(FIRE);
        assertEquals(2, game.gameState);
    }

    @Test
    public void quitSavesAndEndsTheMidlet() throws Exception {
        toMenu();
        // Sound is turned off before quitting so the saved record can be checked for it below.
        game.soundOn = 0;
        choose(5);
        // Quitting from row 5 both replaces the current MIDlet and clears the canvas's thread.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(canvas.thread);
        RecordStore store = RecordStore.openRecordStore("pubdarts", false);
        assertEquals(0, store.getRecord(1)[7]);
        store.closeRecordStore();
        // A second MIDlet is started so that the Exit command path can be checked as well as the
        // menu row.
        startMidlet();
        canvas.commandAction(canvas.exitCommand, canvas);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void matchSetUpTakesModeNamesAndLegs() {
        toMenu();
        // Main row 0 and then row 1 set round-the-clock mode (nextMode), and the next row 1
        // reaches name entry, state 6.
        choose(0, 1, 1);
        assertTrue(game.nextMode);
        assertEquals(6, game.gameState);
        press(UP);
        press(FIRE);
        press(UP);
        // RIGHT followed by two LEFTs moves the cursor one place back overall, ending on 7, the
        // last place of the eight-character name.
        press(RIGHT);
        press(DOWN);
        press(LEFT);
        press(LEFT);
        assertEquals(7, game.nameCursor);
        press(FIRE);
        // Names are kept padded to eight characters, while displayNames below hold them with the
        // padding dropped.
        assertEquals("B*      ", game.playerNames[0]);
        // Row 4 confirms the first name and moves on to the second player's name, so currentPlayer
        // becomes 1.
        choose(4);
        assertEquals(1, game.currentPlayer);
        // Row 4 confirms the second name and legs row 2 is then picked, which gives matchLegs 3.
        choose(4, 2);
        assertEquals(3, game.matchLegs);
        assertEquals("B*", game.displayNames[0]);
        assertEquals("B", game.displayNames[1]);
        assertTrue(game.matchStarting);
    }

    @Test
    public void bullOffPutsTheNearerPlayerFirst() {
        twoPlayerMatch(0, 0);
        assertEquals(midlet.getString("NEXT_UP_WE_HAVE") + " A " + midlet.getString("VS") + " B.", bubble());
        // The intro bubble stays up for 36 frames before the bull-off prompt replaces it.
        step(36);
        assertEquals(midlet.getString("AIM_FOR_BULL"), bubble());
        // Player 2 lands 5 pixels from the centre against player 1's 12, so the nearer player,
        // index 1 (B), starts, and both begin on 501.
        bullOff(12, 5);
        stepUntil(15, 200);
        assertEquals("B " + midlet.getString("TO_THROW_FIRST") + ".", bubble());
        assertEquals(1, game.currentPlayer);
        assertEquals(501, game.scores[0]);
        assertEquals(501, game.scores[1]);
    }

    @Test
    public void dartLandsWhereAimedAndScores() {
        twoPlayerGame(0, 0);
        // The overview opens on the centre column 1, so one RIGHT selects column 2, and FIRE zooms
        // into that ninth (state 16).
        press(RIGHT);
        assertEquals(2, game.boardColumn);
        press(FIRE);
        assertEquals(16, game.gameState);
        throwRing(270, 57);
        assertEquals(18, game.dartScores[0]);
        // Angle 270 at radius 57 lands 57 to the right of the point (boardWidth, boardHeight) in
        // dart coordinates, within 2, and scores 18 there.
        assertEquals(game.boardWidth + 57, game.dartX[0], 2);
        assertEquals(game.boardHeight, game.dartY[0], 2);
        // LEFT with two frames moves the view back to the centre column, and a throw at the middle
        // of the view then scores the bull, 50.
        press(LEFT, 2);
        throwAt(game.boardWidth / 2, game.boardHeight / 2);
        assertEquals(50, game.dartScores[1]);
    }

    @Test
    public void doubleOutWinsLegsAndMatch() {
        twoPlayerGame(0, 1);
        // With 40 left, a dart at angle 180 and radius 95 hits double 20 and finishes the leg.
        game.scores[0] = 40;
        zoomUp();
        throwRing(180, 95);
        // After the leg is won the next leg begins on 501 for both players, and player 1 throws
        // first.
        stepUntil(15, 300);
        assertEquals(1, game.legsWon[0]);
        assertEquals(1, game.currentPlayer);
        assertEquals(501, game.scores[0]);
        assertEquals(501, game.scores[1]);
        game.scores[1] = 40;
        // With legs row 1, a second leg won ends the match, and the game returns to state 1.
        game.legsWon[1] = 1;
        zoomUp();
        throwRing(180, 95);
        stepUntil(1, 300);
        assertEquals(2, game.legsWon[1]);
        assertEquals(1, game.gameState);
    }

    @Test
    public void roundTheClockEndsOnTheBull() {
        twoPlayerGame(1, 0);
        // At target 19, a treble of 19 moves the target on to 20.
        game.nextTargets[0] = 19;
        zoomUp();
        throwRing(18, 57);
        assertEquals(20, game.nextTargets[0]);
        // After 20 the target becomes the bull, 25, and radius 7 (inside the outer bull) then wins
        // the leg.
        throwRing(180, 30);
        assertEquals(25, game.nextTargets[0]);
        throwRing(0, 7);
        assertEquals(1, game.legsWon[0]);
        stepUntil(1, 300);
        assertEquals(1, game.gameState);
    }

    @Test
    public void computerAimsAndThrows() {
        toMenu();
        // These rows set up a match against the computer at skill level 4.
        choose(0, 0, 0, 4, 3, 0);
        assertEquals(4, game.skillLevel);
        step(71);
        // Player 1 lands far from the centre at (4, 4), so the computer, player 1 by index, wins
        // the bull-off.
        throwAt(4, 4);
        stepUntil(15, 200);
        assertEquals(1, game.currentPlayer);
        // With coinFlip cleared, the computer at 501 aims at 20 and moves the view to the
        // top-centre ninth (column 1, row 0).
        game.coinFlip = false;
        stepUntil(16, 30);
        step(1);
        assertEquals(20, game.targetValue);
        assertEquals(1, game.boardColumn);
        assertEquals(0, game.boardRow);
        press(FIRE);
        assertEquals(0, game.dartsThrown);
        // Four more frames let the computer's dart land, and aimed at 20 it scores above zero.
        step(4);
        assertTrue(game.dartScores[0] > 0);
    }

    @Test
    public void turnTimerThrowsOnlyWhenOn() {
        toMenu();
        // Options row 1 turns the timer off and row 2 leaves the options screen.
        choose(1, 1, 2);
        assertEquals(0, game.timerOn);
        press(Canvas.KEY_STAR);
        twoPlayerGame(0, 0);
        press(FIRE);
        game.hurryTimer = 1000;
        // With the timer off, even 300 frames pass without a dart being thrown, so dartsThrown
        // stays at -1.
        step(300);
        assertEquals(-1, game.dartsThrown);
        game.timerOn = 1;
        // Once the timer is on, a dart is thrown for the player within frameDuration plus 5
        // frames.
        step(game.frameDuration + 5);
        assertEquals(0, game.dartsThrown);
        // A hurry timer about to expire brings up the hurry-up bubble within six frames.
        game.hurryTimer = 1;
        step(6);
        assertEquals(midlet.getString("HURRY_UP"), bubble());
    }

    @Test
    public void poundAndHidingPause() throws Exception {
        twoPlayerGame(0, 0);
        press(FIRE);
        press(Canvas.KEY_POUND);
        // The pound key pauses the game (state -1), and the pause screen shows white just below
        // the middle of the board.
        assertEquals(-1, game.gameState);
        assertEquals(0xffffff, pixel(game.boardWidth / 2, game.boardHeight / 2 + 9));
        // FIRE resumes the game in the zoomed state without throwing, so dartsThrown is still -1.
        press(FIRE);
        assertEquals(16, game.gameState);
        assertEquals(-1, game.dartsThrown);
        // Covering the canvas with another screen also pauses the game, which happens on the next
        // painted frame.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        for (int i = 0; i < 100 && canvas.isShown(); i++) Thread.sleep(20);
        step(1);
        assertEquals(-1, game.gameState);
    }

    @Test
    public void starGoesBackToTitle() {
        twoPlayerGame(0, 0);
        press(FIRE);
        press(Canvas.KEY_STAR);
        assertEquals(1, game.gameState);
        // From the title, 21 frames reach the menu state 2 again.
        step(21);
        assertEquals(2, game.gameState);
    }

    @Test
    public void soundsPlayOnlyWhenOnAndRemarksShow() {
        twoPlayerGame(0, 0);
        game.soundOn = 0;
        zoomUp();
        // Angle 180 at radius 57 is treble 20, so three such darts make 180.
        throwRing(180, 57);
        assertEquals(midlet.getString("NICE!"), game.praiseText);
        throwRing(180, 57);
        // fixRandom(13) fixes every random pick, so the remark chosen for the third dart can be
        // checked against a known value.
        fixRandom(13);
        throwRing(180, 57);
        assertEquals("180!", game.praiseText);
        // Sound is off, so none of the ten players has started even though remarks were shown.
        for (int i = 0; i < 10; i++) assertTrue(DartsCanvas.sounds[i].getState() != Player.STARTED);
        stepUntil(15, 300);
        game.soundOn = 1;
        // With every randomInt(m) giving 3 % m, the comment drawn is COMMENT_3, as checked at the
        // end.
        fixRandom(3);
        zoomUp();
        throwRing(180, 57);
        // With sound on, the first treble starts sound 0, and the 180 after the third treble
        // starts sound 4.
        assertEquals(Player.STARTED, DartsCanvas.sounds[0].getState());
        throwRing(180, 57);
        throwRing(180, 57);
        assertEquals(Player.STARTED, DartsCanvas.sounds[4].getState());
        assertEquals(midlet.getString("COMMENT_3"), bubble());
    }
}
