import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host and drives it as the host does: key events
 * into GameCanvas, then GameCanvas.paint on an off-screen image, one call a frame.
 */
public abstract class GameTest {

    protected ForMikeMIDlet midlet;
    protected GameCanvas canvas;
    protected DartsCanvas game;
    protected Image screen;

    @Before
    public void startMidlet() throws Exception {
        // fixRandom replaces this shared field, so each test starts with a fresh Random or a fixed
        // value would carry over from an earlier test.
        DartsCanvas.random = new Random();
        start("memory");
    }

    /** Ends the MIDlet while its own record store is current, so the next start reads fresh settings. */
    @After
    public void exitMidlet() {
        midlet.exitApp();
    }

    /** Starts a new MIDlet with the given record store ("memory", or "file" to keep it between starts). */
    protected void start(String rms) throws Exception {
        // With the system class loader the MIDlet class is the test's own ForMikeMIDlet, so the
        // cast below succeeds.
        Headless.main(new String[] {"--rms", rms, "--usesystemclassloader", "ForMikeMIDlet"});
        midlet = (ForMikeMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        game = canvas.game;
        // Waits up to 2 s (200 × 10 ms) for the canvas thread so stop() has one to end; from then
        // on frames advance only through step().
        for (int i = 0; i < 200 && canvas.thread == null; i++) Thread.sleep(10);
        canvas.stop();
        // Waits up to 2 s for the canvas to be shown, then a further 100 ms before checking.
        for (int i = 0; i < 100 && !canvas.isShown(); i++) Thread.sleep(20);
        Thread.sleep(100);
        assertTrue(canvas.isShown());
        // Same size as the canvas, so pixel() coordinates are canvas coordinates.
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    protected void step(int frames) {
        // One paint is one frame; every frame draws into the same image, so pixel() reads the last
        // one.
        for (int i = 0; i < frames; i++) canvas.paint(screen.getGraphics());
    }

    /** Presses and releases a key, then runs the given number of frames. */
    protected void press(int keyCode, int frames) {
        // Press and release both reach the game before the next frame runs.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        step(frames);
    }

    protected void press(int keyCode) {
        press(keyCode, 1);
    }

    /**
     * Number keys, not game actions.
     */
    protected static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5;

    /** Title, then the main menu. */
    protected void toMenu() {
        press(FIRE, 2);
    }

    /** Presses fire on each menu row in turn, moving down to it from the row the menu opens on. */
    protected void choose(int... rows) {
        for (int row : rows) {
            // Moves at most 6 rows either way and never relies on wrapping, so an unreachable row
            // cannot loop forever.
            for (int i = 0; i < 6 && game.menuIndex < row; i++) press(DOWN);
            for (int i = 0; i < 6 && game.menuIndex > row; i++) press(UP);
            press(FIRE);
        }
    }

    /** A 501 or clock match (row 0 or 1), 1P vs 2P, with the default names, of the given legs row. */
    protected void twoPlayerMatch(int mode, int legsRow) {
        toMenu();
        // The two 4s confirm each player's name unchanged.
        choose(0, mode, 1, 4, 4, legsRow);
    }

    /** Plays the bull-off of a 2P match: player 1 lands dist1 from the centre, player 2 dist2. */
    protected void bullOff(int dist1, int dist2) {
        // Frames of the match introduction before the first bull-off dart can be thrown.
        step(71);
        // Both darts land on the centre row, offset only to the right.
        throwAt(game.boardWidth / 2 + dist1, game.boardHeight / 2);
        throwAt(game.boardWidth / 2 + dist2, game.boardHeight / 2);
    }

    /** Throws the crosshair at view position (x, y) and lets the dart land. */
    protected void throwAt(int x, int y) {
        game.aimX = x;
        game.aimY = y;
        // Five frames are enough for the dart to land and score.
        press(FIRE, 5);
    }

    /** Runs frames until the game reaches the state, at most the given number. */
    protected void stepUntil(int state, int frames) {
        // Checks before each frame, so no frame runs once the state is reached; if it never is,
        // this returns quietly and the caller's asserts fail.
        for (int i = 0; i < frames && game.gameState != state; i++) step(1);
    }

    /** Makes every randomInt(m) of the game give value % m. */
    protected static void fixRandom(final int value) {
        // Only nextInt() is replaced; the game's randomInt takes it modulo m.
        DartsCanvas.random = new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /** A 2P match, through a bull-off won by player 1, to player 1's first overview. */
    protected void twoPlayerGame(int mode, int legsRow) {
        twoPlayerMatch(mode, legsRow);
        bullOff(0, 10);
        // State 15 is the overview.
        stepUntil(15, 200);
    }

    /** In the overview: zooms into the ninth above the centre. */
    protected void zoomUp() {
        press(UP);
        press(FIRE);
    }

    /** Holds the sweeping aim at the angle and radius, throws, and lets the dart land. */
    protected void throwRing(int angle, int radius) {
        // Zero steps stop the sweep, so the angle and radius set here hold through the next frame
        // and the throw.
        game.angleStep = game.radiusStep = 0;
        game.aimAngle = angle;
        game.aimRadius = radius;
        step(1);
        press(FIRE, 5);
    }

    /** The screen's colour at (x, y), without alpha. */
    protected int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    /** How many chalk glyphs stand on a menu row (the placeholder font draws each as a box). */
    protected int glyphs(int row) {
        int n = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            // Rows are 13 pixels apart; this samples the sixth line below the row top, where each
            // glyph box gives 6 chalk pixels, so 24 pixels count as 4 glyphs.
            if (pixel(x, game.menuTop + row * 13 + 6) == 0xe0e0e0) n++;
        }
        return n / 6;
    }

    /** How many glyphs the text draws: a space draws none. */
    protected static int glyphs(String text) {
        // Matches glyphs(row), which cannot see spaces.
        return text.replace(" ", "").length();
    }

    /**
     * Joins the wrapped lines with single spaces, so a wrapped message compares equal to its
     * source text.
     */
    protected String bubble() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.messageLineCount; i++) {
            text.append(i == 0 ? "" : " ").append(game.messageLines[i]);
        }
        return text.toString();
    }
}
