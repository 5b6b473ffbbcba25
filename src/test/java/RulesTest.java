/*
 * These tests check the rules behind the game by calling its methods and setting its fields
 * directly, with few key presses. String loading is reached by reflection, and scoring is checked
 * from the polar aim (angle in degrees, radius in board pixels) through resolveThrow. The 501 bust
 * and checkout rules, round-the-clock advance, the computer's target and spread, the one-step back
 * rows of the set-up menus, fixed-point maths, text wrapping and the sound and remark cues are
 * each checked with worked values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends GameTest {

    private void loadStrings(String fileName) throws Exception {
        // loadStrings is private, so it is made accessible and called by reflection.
        Method load = ForMikeMIDlet.class.getDeclaredMethod("loadStrings", String.class);
        load.setAccessible(true);
        load.invoke(midlet, fileName);
    }

    @Test
    public void stringTableSkipsCommentsAndJoinsLines() throws Exception {
        loadStrings("/strings.txt");
        // Loading replaces the whole table: the file gives exactly three keys, and a key that is
        // missing reads as an empty string.
        assertEquals(3, midlet.strings.size());
        assertEquals("first", midlet.getString("ONE"));
        assertEquals("line one\nline two", midlet.getString("TWO"));
        assertEquals("short\na\n", midlet.getString("THREE"));
        assertEquals("", midlet.getString("MISSING"));
        // After reloading from a file without a BOM, ONE is no longer found, so the earlier
        // entries are gone.
        loadStrings("/no-bom.txt");
        assertEquals("", midlet.getString("ONE"));
    }

    /** Lands a dart at the angle and radius outside the centre ninth and gives its score. */
    private int score(int angle, int radius) {
        // With dartsThrown at 0, resolveThrow stores the result in dartScores[0], which is what
        // this helper returns.
        game.dartsThrown = 0;
        game.aimAngle = angle;
        game.aimRadius = radius;
        game.resolveThrow();
        return game.dartScores[0];
    }

    @Test
    public void ringsAndBullsScore() {
        // Each case is {angle, radius, score}. In the 20 sector the single is radius 10 to 54, the
        // treble 55 to 60, the single again 61 to 92 and the double 93 to 97; radius 98 scores 0.
        // Radius 0 to 4 is the bull (50) and 5 to 9 the outer bull (25).
        int[][] cases = {
            {180, 30, 20}, {180, 54, 20}, {180, 55, 60}, {180, 60, 60}, {180, 61, 20},
            {180, 92, 20}, {180, 93, 40}, {180, 97, 40}, {180, 98, 0},
            {180, 4, 50}, {180, 5, 25}, {180, 9, 25}, {180, 10, 20},
        };
        for (int[] c : cases) assertEquals(c[0] + "/" + c[1], c[2], score(c[0], c[1]));
    }

    @Test
    public void sectorEdgesScore() {
        // Angles are taken modulo 360, so -10 and 350 both score 17. Each sector spans 18 degrees:
        // 3 covers 351 to 8, and 20 reaches 188 before 1 starts at 189.
        int[][] cases = {{8, 3}, {9, 19}, {-10, 17}, {350, 17}, {351, 3}, {189, 1}, {188, 20}, {270, 6}, {90, 11}, {-30, 2}};
        for (int[] c : cases) assertEquals("angle " + c[0], c[1], score(c[0], 30));
    }

    @Test
    public void crosshairScoresFromTheCentre() {
        // In the centre ninth, the crosshair's view position is measured from the view's middle:
        // 57 up is treble 20, and 30 right is a single 6.
        game.boardColumn = game.boardRow = 1;
        game.dartsThrown = 0;
        game.aimX = game.boardWidth / 2;
        game.aimY = game.boardHeight / 2 - 57;
        game.resolveThrow();
        assertEquals(60, game.dartScores[0]);
        game.aimX = game.boardWidth / 2 + 30;
        game.aimY = game.boardHeight / 2;
        game.resolveThrow();
        assertEquals(6, game.dartScores[0]);
    }

    /** In a 501 turn, lands a single 20 (or a double 20) with the score left before it. */
    private void throwAtScore(int left, int radius) {
        game.scoreMode = true;
        game.bust = false;
        game.scores[0] = left;
        game.roundTotal = 0;
        score(180, radius);
    }

    @Test
    public void bustsBelowZeroOnOneAndOnZeroWithoutDouble() {
        // A dart of 20 busts with 10 left (below zero), 21 left (leaves 1) and 20 left (zero
        // without a double); 22 left is fine, and double 20 on 40 checks out to state 17.
        throwAtScore(10, 30);
        assertTrue(game.bust);
        throwAtScore(21, 30);
        assertTrue(game.bust);
        throwAtScore(20, 30);
        assertTrue(game.bust);
        throwAtScore(22, 30);
        assertFalse(game.bust);
        throwAtScore(40, 95);
        assertFalse(game.bust);
        assertEquals(17, game.gameState);
    }

    @Test
    public void bustRestoresTheScoreAndPassesTheTurn() {
        twoPlayerGame(0, 0);
        game.scores[0] = 70;
        zoomUp();
        // From 70, a single 20 leaves 50, and the treble 20 after it goes below zero. The bust
        // puts 70 back and passes the turn to player 1.
        throwRing(180, 30);
        throwRing(180, 57);
        assertTrue(game.bust);
        stepUntil(15, 300);
        assertEquals(70, game.scores[0]);
        assertEquals(1, game.currentPlayer);
    }

    @Test
    public void clockAdvancesOnlyOnItsNumber() {
        game.nextMode = true;
        game.nextTargets[0] = 1;
        // Angle 198 is the 1 sector, so target 1 moves to 2, and the double 2 at angle 324 then
        // moves it on by two, to 4.
        score(198, 30);
        assertEquals(2, game.nextTargets[0]);
        score(324, 95);
        assertEquals(4, game.nextTargets[0]);
        // The 5 at angle 162 and a bull at radius 2 are not the target, so it stays at 4 and no
        // leg is won.
        score(162, 30);
        assertEquals(4, game.nextTargets[0]);
        score(0, 2);
        assertEquals(4, game.nextTargets[0]);
        assertEquals(0, game.legsWon[0]);
        game.nextTargets[0] = 18;
        // A treble 18 on target 18 gives 20, not 21, so the target stops at 20.
        score(216, 57);
        assertEquals(20, game.nextTargets[0]);
    }

    @Test
    public void bullOffTieGoesToTheFirstPlayer() {
        twoPlayerMatch(0, 0);
        // Both players land 7 pixels out, and the tie goes to player 0.
        bullOff(7, 7);
        stepUntil(15, 200);
        assertEquals(0, game.currentPlayer);
        assertEquals("A " + midlet.getString("TO_THROW_FIRST") + ".", bubble());
    }

    /** The computer's target with the score it has left, and the ninth it moves the view to. */
    private void assertTarget(int left, int value, boolean isDouble, int column, int row) {
        game.scoreMode = true;
        game.scores[1] = left;
        game.roundTotal = 0;
        // coinFlip is cleared so that chooseTarget follows its fixed choices, which this helper
        // checks.
        game.coinFlip = false;
        game.chooseTarget();
        assertEquals("left " + left, value, game.targetValue);
        assertEquals(isDouble, game.targetIsDouble);
        assertEquals(column, game.boardColumn);
        assertEquals(row, game.boardRow);
    }

    @Test
    public void computerPicksItsTarget() {
        fixRandom(3);
        // Every draw is fixed at 3 % m. 45 and 50 are each brought down to 40 with a single 5 or
        // 10. 20 and 5 lie in the top-centre ninth, 16 and 7 in the bottom-left, and 10 in the
        // middle-right.
        assertTarget(40, 20, true, 1, 0);
        assertTarget(32, 16, true, 0, 2);
        assertTarget(45, 5, false, 1, 0);
        assertTarget(501, 20, false, 1, 0);
        assertTrue(game.targetIsTreble);
        assertTarget(25, 7, false, 0, 2);
        assertTarget(7, 5, false, 1, 0);
        assertTarget(61, 7, false, 0, 2);
        assertTarget(50, 10, false, 2, 1);
    }

    @Test
    public void skillSetsTheComputersSpread() {
        // With every random draw at 0 the spread is fixed, so each expected aim is written as a
        // base radius or angle minus a fixed offset.
        fixRandom(0);
        game.boardColumn = 1;
        game.boardRow = 0;
        game.targetSector = 10;
        game.skillLevel = 4;
        game.skillSpread = 5;
        game.skillJitter = 2;
        game.setupDartFlight();
        assertEquals(76 - 20, game.aimRadius);
        assertEquals(180 - 8, game.aimAngle);
        game.targetIsDouble = true;
        game.setupDartFlight();
        assertEquals(95 - 9, game.aimRadius);
        game.targetIsDouble = false;
        // A higher skill level with a wider spread and jitter gives a very different aim: radius
        // 10 and angle 140.
        game.skillLevel = 8;
        game.skillSpread = 9;
        game.skillJitter = 5;
        game.setupDartFlight();
        assertEquals(10, game.aimRadius);
        assertEquals(180 - 40, game.aimAngle);
    }

    private void assertChoice(int state, int... rows) {
        choose(rows);
        assertEquals(state, game.gameState);
    }

    @Test
    public void setUpBackStepsOneStep() {
        // The calls chain from the menu, each starting on the screen the last one left, so a back
        // row that went back more than one step would break the expectations after it.
        toMenu();
        assertChoice(2, 0, 2);
        assertChoice(4, 0, 0, 2);
        assertChoice(6, 0, 0);
        assertChoice(5, 5);
        assertChoice(7, 0, 4);
        assertChoice(6, 4);
        assertChoice(8, 4, 0);
        assertChoice(7, 4);
        assertChoice(6, 4);
        assertChoice(5, 5);
        assertChoice(6, 1);
        assertChoice(6, 4);
        // Row 4 in state 6 moves on to the second player's name, and row 5 there steps back to the
        // first player.
        assertEquals(1, game.currentPlayer);
        assertChoice(6, 5);
        assertEquals(0, game.currentPlayer);
        assertChoice(8, 4, 4);
        assertChoice(5, 4);
    }

    @Test
    public void fixedPointMathsFollowsJavaMath() {
        for (int angle = -400; angle <= 720; angle++) {
            game.computeSinCos(angle);
            // sinValue and cosValue are scaled by 1024 and must stay within 25 of Java's values,
            // for angles from -400 to 720 degrees.
            assertEquals(1024 * Math.sin(Math.toRadians(angle)), game.sinValue, 25);
            assertEquals(1024 * Math.cos(Math.toRadians(angle)), game.cosValue, 25);
        }
        for (int x = -100; x <= 100; x += 3) {
            for (int y = -100; y <= 100; y += 7) {
                // computeAngle gives sixteenths of a degree, and its zero is atan2(-x, y) turned
                // by 180 degrees. The difference is taken both ways round the circle, so 359 and 1
                // count as 2 apart.
                double expected = Math.toDegrees(Math.atan2(-x, y)) - 180;
                double diff = (game.computeAngle(x, y) / 16.0 - expected) % 360;
                assertEquals(x + "," + y, 0, Math.min(Math.abs(diff), 360 - Math.abs(diff)), 2.5);
            }
        }
        // The integer square root must stay within 1 of Math.sqrt for every value below 100000.
        for (int i = 0; i < 100000; i++) assertEquals(Math.sqrt(i), DartsCanvas.sqrt(i), 1);
    }

    @Test
    public void longMessagesWrapAndLettersWrap() {
        String text = midlet.getString("RULES_2");
        game.setMessage(text);
        assertTrue(game.messageLineCount > 1);
        // Joining the lines with single spaces gives back the original text, so wrapping breaks
        // only at spaces, and no line is wider than maxTextWidth.
        assertEquals(text, bubble());
        for (int i = 0; i < game.messageLineCount; i++) {
            assertTrue(game.font.stringWidth(game.messageLines[i]) <= game.maxTextWidth);
        }
        game.nameCursor = 1;
        // With the cursor on the second letter, A turns back to z, and z turns forward to A.
        assertEquals("Az      ", game.rotateLetter("AA      ", -1));
        assertEquals("AA      ", game.rotateLetter("Az      ", 1));
    }

    @Test
    public void roundsAndLegsStartTheirSounds() {
        fixRandom(20);
        // Each tier is {round total, sound index}: the third dart (dartsThrown 2) adds a single 20
        // to tier minus 20, which brings the round to exactly the tier.
        int[][] tiers = {{100, 1}, {120, 2}, {140, 3}, {180, 4}};
        for (int[] tier : tiers) {
            game.scoreMode = true;
            game.scores[0] = 501;
            game.dartsThrown = 2;
            game.roundTotal = tier[0] - 20;
            game.aimAngle = 180;
            game.aimRadius = 30;
            game.resolveThrow();
            assertEquals(tier[0] + "!", game.praiseText);
            assertEquals(Player.STARTED, DartsCanvas.sounds[tier[1]].getState());
        }
        // A bust starts sound 5.
        throwAtScore(10, 30);
        assertEquals(Player.STARTED, DartsCanvas.sounds[5].getState());
        game.displayNames[0] = "A";
        game.displayNames[1] = "B";
        game.matchLegs = 2;
        game.vsComputer = true;
        game.currentPlayer = 1;
        // Against the computer, a leg won by player 1 starts sound 6 and a leg won by player 0
        // starts sound 7. Player 0's second leg reaches matchLegs 2, which takes the match with
        // sound 9 and the match message for the third leg played.
        game.winLeg();
        assertEquals(Player.STARTED, DartsCanvas.sounds[6].getState());
        game.currentPlayer = 0;
        game.winLeg();
        assertEquals(Player.STARTED, DartsCanvas.sounds[7].getState());
        game.winLeg();
        assertEquals(Player.STARTED, DartsCanvas.sounds[9].getState());
        assertEquals("A " + midlet.getString("WINS_THE") + " " + midlet.getString("THIRD_LEG") + ", "
                + midlet.getString("AND_THE_MATCH") + "!", bubble());
        game.currentPlayer = 1;
        game.legsWon[1] = 1;
        // The computer reaching two legs wins the match, which starts sound 8 instead.
        game.winLeg();
        assertEquals(Player.STARTED, DartsCanvas.sounds[8].getState());
    }

    @Test
    public void missWithAHighScoreDrawsAnInsult() {
        fixRandom(3);
        game.scores[0] = 501;
        // Radius 100 misses the board and scores 0; with 501 left, the fixed draw of 3 picks
        // INSULT_3 and sets characterIndex to 5.
        assertEquals(0, score(180, 100));
        assertEquals(midlet.getString("INSULT_3"), bubble());
        assertEquals(5, game.characterIndex);
    }
}
