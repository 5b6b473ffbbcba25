/*
 * Runs a two-player darts game on a MIDP canvas, playing 501 or round-the-clock against another
 * person or a computer opponent. Each call to paintFrame sends the pending key flags to handleFire
 * and the move methods, then advances and paints whatever gameState selects: the title, the
 * blackboard menus, the whole-board view where a ninth is chosen, or the zoomed view where darts
 * are aimed, thrown, scored and counted into the score. renderBackground draws the static scene
 * into the offscreen boardBuffer. Most painters clip to their own area, restore it from that
 * buffer and draw on top, so the painting order within a frame decides what is visible. Darts land
 * in board coordinates and are scored from a polar angle and radius, using fixed-point
 * trigonometry and square-root helpers, while settings and names persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class DartsCanvas {

    /**
     * Owning canvas. It supplies the screen size, the midlet whose getString provides every
     * displayed phrase, and isShown, which paintFrame checks before pausing play.
     */
    public GameCanvas display;
    public Font font;
    /**
     * Index into sounds of the player last started by startSound, or -1 when there is none;
     * stopSound uses it to find the player to stop and release.
     */
    public int currentSound = -1;
    /**
     * boardBuffer is a screen-sized offscreen image holding the current static background, and
     * painters blit it back under their clip to erase the previous frame. dartAnimImage is a 2x2
     * sheet of 42-pixel throw frames, replaced on every throw.
     */
    public Image dartAnimImage, panelSections, boardBuffer, sideStrip, bottomStrip;
    /**
     * currentImage is a scratch slot reused for the title, wallpaper, board pieces and speech
     * character. It is set to null after each use so the large images can be collected.
     */
    public Image pointers, currentImage, speechPointer, speechTopLeft, speechTopRight;
    public Image speechBottomLeft, speechBottomRight, chalkFont;
    /**
     * Ten event players: 0 praise, 1 to 4 round totals of 100, 120, 140 and 180, 5 bust, 6 and 7
     * leg lost or won, 8 and 9 match lost or won. An entry stays null when its creation failed.
     */
    public static Player[] sounds;
    public Image[] dartImages;
    public String recordStoreName = "pubdarts";

/**
 * Alphabet the name editor cycles through, 69 characters long. Its order decides which character
 * up and down produce; it includes a space, which trim strips from the ends when names are shown.
 */
public String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.'!?-* abcdefghijklmnopqrstuvwxyz";


    /**
     * Gap, centred on centerX, that the two menu pointers are placed around.
     */
    public int menuWidth;
    /**
     * Top edge of the blackboard image; the stretched board and the menu row layout are offsets
     * from it.
     */
    public int blackboardTop;
    /**
     * Side length of each board quarter image; each quarter is placed so one corner meets the
     * board centre of the current view.
     */
    public int boardOffset;
    /**
     * Widest a speech-bubble line may be, in font pixels; setMessage wraps text at this width.
     */
    public int maxTextWidth;
    public int screenWidth, screenHeight, centerX, centerY;
    /**
     * Play area, which is the screen less the right and bottom strips.
     */
    public int boardWidth, boardHeight;
    /**
     * blinkFrame cycles 0..7 to index highlightColors. The side strip is one pixel taller than the
     * screen, and sideStripCenterX is its centre in screen x, used to centre numbers inside it.
     */
    public int blinkFrame, sideStripWidth, sideStripHeight, bottomStripWidth, bottomStripHeight, sideStripCenterX;
    /**
     * Ring boundaries in pixels from the board centre, inclusive as resolveThrow tests them: inner
     * bull up to 4, outer bull 5..9, treble 55..60, double 93..97; anything past 97 is off the
     * board.
     */
    public int innerBullRadius, outerBullRadius, trebleInnerRadius, trebleOuterRadius, doubleInnerRadius, doubleOuterRadius;
    /**
     * Multiplier of the dart just scored: 1, 2 or 3. It outlives the throw, because resolveThrow
     * and updateTurn read it to decide whether the last dart of a 501 leg was a double, with the
     * inner bull counting as 2.
     */
    public int hitMultiplier;


    /**
     * State machine value: 1 title, 2 main menu, 3 options, 4 game type, 5 opponent, 6 name entry,
     * 7 computer skill, 8 match length, 9 credits, 15 whole-board view, 16 zoomed view while
     * throwing, 17 scoring and end of round, -1 paused.
     */
    public byte gameState = 1;
    /**
     * Points left in 501 for each player. During the bull-off they hold each player's pixel
     * distance from the centre instead, and both are set to 501 when the bull-off ends.
     */
    public int[] scores;
    public byte[] legsWon;
    /**
     * Round-the-clock number each player must hit next: 1 to 20, then 25 for the bull.
     */
    public int[] nextTargets;
    /**
     * Landing points of this round's darts in board coordinates, where the board centre is
     * (boardWidth, boardHeight). Subtracting the view offset of boardColumn and boardRow halves
     * gives screen coordinates.
     */
    public int[] dartX, dartY;
    public int[] dartScores;
    /**
     * Which of the four dart images each landed dart uses; the same index picked its throw
     * animation sheet.
     */
    public int[] dartImageIndex;
    /**
     * Maps an 18-degree segment index to its board number. Index 0 holds 3, the segment straight
     * down, and index 10 holds 20, straight up, following the angle convention used with
     * computeSinCos.
     */
    public int[] sectorOrder;
    /**
     * playerNames are the editable, space-padded eight-character names that get saved.
     * displayNames are the trimmed forms shown in play, with the computer's name in slot 1.
     */
    public String[] playerNames, displayNames;
    /**
     * Eight blink colours, indexed by blinkFrame, for the board highlight and the praise captions.
     */
    public int[] highlightColors;
    /**
     * Lines produced by setMessage. The array is reallocated on each call, and paintMessage relies
     * on messageLineCount, which is set to its length.
     */
    public String[] messageLines;
    /**
     * aimAngle is in degrees, with 0 pointing down, 90 left, 180 up and 270 right on screen;
     * aimRadius is in pixels from the board centre. originX and originY give the board centre in
     * the current ninth's screen coordinates, and targetAngle is the middle of that ninth's sweep.
     */
    public int roundTotal, aimAngle, angleStep, aimRadius, radiusStep, targetAngle, originX, originY;
    /**
     * stateTimer paces state 17: the bull-off announcement, the bust display, the delay before a
     * round is counted into the score, and the pause after a leg. roundEndTimer is the extra pause
     * once the round total has drained to zero.
     */
    public int stateTimer, roundEndTimer;
    /**
     * aimX and aimY are the crosshair in the centre ninth, moved by stepX and stepY each frame.
     * frameCountdown is the title duration on the title screen and the throw timer in play, where
     * it is reset to frameDuration for each dart.
     */
    public int aimX, aimY, stepX, stepY, frameCountdown = 20, frameDuration = 250;
    /**
     * dartsThrown is the index of this round's last dart, -1 before the first, and throwDart
     * increments it before use. menuTop is the y of menu row 0, nameCursor the edited slot 0..7,
     * animFrame the throw frame 0..3, and matchLegs the number of legs needed to win.
     */
    public int dartsThrown, captionTimer, menuIndex, menuLength, nameCursor, animFrame, menuTop, matchLegs, messageLineCount;
    /**
     * Request flags. redrawNeeded rebuilds the menu background, drawScore repaints the side strip,
     * and nameCharUp and nameCharDown ask for a character change on the next frame. bust marks a
     * 501 round as void.
     */
    public boolean redrawNeeded, drawScore, nameCharUp, nameCharDown, bust;
    /**
     * matchStarting is true during the bull-off that decides who throws first. scoreMode and
     * nextMode select 501 or round-the-clock, and handleFire leaves at most one of them set.
     * throwing is true while the four-frame throw animation plays.
     */
    public boolean matchStarting, reloadImage, scoreMode, nextMode, vsComputer, legWon, nameEditing, throwing;
    /**
     * Set when the zoomed ninth changes, so paintFrame rebuilds boardBuffer before painting.
     */
    public boolean boardNeedsRedraw;
    /**
     * Requests one repaint of the current player's name in the bottom strip.
     */
    public boolean drawNameBox;
    /**
     * boardColumn and boardRow select one of nine overlapping half-board views, each 0..2, with
     * (1,1) the centre bull view. lastPlayer is who started the current leg, so the next leg can
     * begin with the other player.
     */
    public byte boardColumn, boardRow, currentPlayer, lastPlayer;


    /**
     * statusText is scratch text reused by the menu and the player panels. praiseText is the
     * caption paintScoreHud shows for captionTimer frames.
     */
    public String statusText, praiseText;
    /**
     * Frame countdown for the computer's actions. actionTimerMax holds the value it was last set
     * to, and tickAutoThrow compares against it to spot the first frame of a wait.
     */
    public int actionTimer, actionTimerMax;
    /**
     * skillLevel, skillSpread and skillJitter control how far the computer's darts stray, with
     * larger values straying more. targetValue, targetSector and scoreToFinish are working results
     * of chooseTarget.
     */
    public int skillLevel, targetValue, targetSector, scoreToFinish, skillSpread, skillJitter;
    /**
     * Target flags from chooseTarget that setupDartFlight reads to pick an aiming radius. coinFlip
     * has a 1 in 9 chance per turn and makes the computer aim for treble 19 instead of treble 20.
     */
    public boolean targetIsDouble, targetIsTreble, coinFlip;
    /**
     * Computer name picked when the CPU opponent is chosen; it is copied, trimmed, into
     * displayNames[1] when the match starts.
     */
    public String enteredName;
    /**
     * True while the house rules or controls pages are shown in the speech bubble; ruleLine is the
     * page shown, 0 to 4.
     */
    public boolean showRules, showControls;
    public int ruleLine;


    /**
     * Settings stored as 1 for on and 0 for off. saveSettings writes them and loadSettings reads
     * them as 32-bit values.
     */
    public int soundOn = 1, timerOn = 1;


    /**
     * Speech-bubble geometry: panelPadding is the bubble's left margin, boxPadding its rounded
     * inset, and panelTop its computed top edge. textOffsetX and textOffsetY shift all shadowed
     * text, setMessage sets textWidth and textHeight, and characterIndex picks the character image
     * beside the bubble.
     */
    public int panelPadding = 4, boxPadding = 6, panelTop, textOffsetX = 0, textOffsetY = 4, textWidth, textHeight, characterIndex;
    /**
     * True while a speech bubble is up. The computer, the throw timer, throwing and moving the
     * view all wait for it to clear.
     */
    public boolean messageActive;
    /**
     * messageCountdown is the number of frames the bubble has left, and hurryTimer counts down to
     * a hurry-up remark on a human turn. spinFrame animates the menu pointers. listTop and
     * lineSpacing place the dart scores in the side strip, 20 pixels apart.
     */
    public int messageCountdown, hurryTimer, spinFrame, listTop, lineSpacing;
    /**
     * Key requests consumed by paintFrame. Each handler clears its own flag when it finishes, so
     * one press acts once.
     */
    public boolean fireKeyPressed, upKeyPressed, downKeyPressed, leftKeyPressed, rightKeyPressed;


    /**
     * Last results of computeSinCos, scaled so that 1024 stands for 1.0.
     */
    public int sinValue, cosValue;
    /**
     * Shared generator behind every randomInt call.
     */
    public static Random random = new Random();

    /**
     * Players and images that fail to load are left null. A null player's sound is skipped; later
     * calls assume the images present.
     */
    public DartsCanvas(boolean color, GameCanvas canvas) {

        // Each player is created from a class-path resource. The first failure ends the try,
        // leaving that entry and every later one null.
        sounds = new Player[10];
        try {
            sounds[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/nice_throw.mid"), "audio/midi");
            sounds[1] = Manager.createPlayer(this.getClass().getResourceAsStream("/dart_100.mid"), "audio/midi");
            sounds[2] = Manager.createPlayer(this.getClass().getResourceAsStream("/dart_120.mid"), "audio/midi");
            sounds[3] = Manager.createPlayer(this.getClass().getResourceAsStream("/dart_140.mid"), "audio/midi");
            sounds[4] = Manager.createPlayer(this.getClass().getResourceAsStream("/dart_180.mid"), "audio/midi");
            sounds[5] = Manager.createPlayer(this.getClass().getResourceAsStream("/bust.mid"), "audio/midi");
            sounds[6] = Manager.createPlayer(this.getClass().getResourceAsStream("/leg_lost.mid"), "audio/midi");
            sounds[7] = Manager.createPlayer(this.getClass().getResourceAsStream("/leg_won.mid"), "audio/midi");
            sounds[8] = Manager.createPlayer(this.getClass().getResourceAsStream("/match_lost.mid"), "audio/midi");
            sounds[9] = Manager.createPlayer(this.getClass().getResourceAsStream("/match_won.mid"), "audio/midi");
        } catch (Exception e) {
        }

        // Players are realized in index order, and a MediaException stops the loop, leaving later
        // players unrealized.
        try {
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) sounds[i].realize();
            }
        } catch (MediaException me) {
        }

        // Localised text must be loaded before any getString call made by the menus or by
        // startTurn.
        canvas.midlet.loadText();
        display = canvas;

        // The return values are discarded; these calls only advance the shared generator.
        randomInt(8);
        randomInt(30);

        font =
                Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_SMALL);

        // Eight entries, so blinkFrame, which paintFrame wraps from 7 back to 0, stays in range.
        highlightColors = new int[8];
        highlightColors[0] = 0xff0000;
        highlightColors[1] = 0xff00c0;
        highlightColors[2] = 0x7e00ff;
        highlightColors[3] = 0x44ff;
        highlightColors[4] = 0xfffc;
        highlightColors[5] = 0xff3c;
        highlightColors[6] = 0x84ff00;
        highlightColors[7] = 0xffba00;

        // The GameCanvas is also the Canvas the game draws on. All layout below is derived from its
        // size.
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();

        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        // Offscreen image the size of the screen; renderBackground draws into it and the painters
        // restore from it.
        boardBuffer = Image.createImage(screenWidth, screenHeight);

        maxTextWidth = screenWidth - 15;

        // Ring radii are fixed pixel values that do not scale with the screen; resolveThrow,
        // paintAim and setupDartFlight all measure against them.
        innerBullRadius = 4;
        outerBullRadius = 9;
        trebleInnerRadius = 55;
        trebleOuterRadius = 60;
        doubleInnerRadius = 93;
        doubleOuterRadius = 97;

        // Fixed layout constants in pixels: 48-pixel side and bottom strips, the dart-score list
        // starting at 49, and the blackboard starting at 34.
        boardOffset = 128;
        menuWidth = 110;
        sideStripWidth = 48;
        bottomStripHeight = 48;
        listTop = 49;
        lineSpacing = 7;
        blackboardTop = 34;

        // The play area is the screen less a 48-pixel strip on the right and at the bottom.
        // Example on a 176x208 screen: boardWidth 128, boardHeight 160, sideStripCenterX 128 + 24
        // = 152.
        boardWidth = screenWidth - sideStripWidth;
        sideStripHeight = screenHeight + 1;
        bottomStripWidth = boardWidth;
        boardHeight = screenHeight - bottomStripHeight;
        sideStripCenterX = boardWidth + sideStripWidth / 2;

        // Per-player arrays have 2 slots, and per-round arrays have 3, one for each dart of a
        // round.
        scores = new int[2];
        legsWon = new byte[2];
        nextTargets = new int[2];
        dartX = new int[3];
        dartY = new int[3];
        dartScores = new int[3];
        dartImageIndex = new int[3];
        sectorOrder = new int[20];
        playerNames = new String[2];
        displayNames = new String[2];
        messageLines = new String[8];

        // Default names are padded to eight characters because the name editor and rotateLetter
        // read exactly eight slots.
        playerNames[0] = "A       ";
        playerNames[1] = "B       ";

        // Runs after the defaults exist, so a missing or unreadable store leaves them in place.
        loadSettings();

        // Segment table: index i covers angles from i*18 - 9 to i*18 + 8 degrees. Example: angle
        // 180 gives (180 + 9) / 18 = 10, the 20 at the top.
        sectorOrder[19] = 17;
        sectorOrder[0] = 3;
        sectorOrder[1] = 19;
        sectorOrder[2] = 7;
        sectorOrder[3] = 16;
        sectorOrder[4] = 8;
        sectorOrder[5] = 11;
        sectorOrder[6] = 14;
        sectorOrder[7] = 9;
        sectorOrder[8] = 12;
        sectorOrder[9] = 5;
        sectorOrder[10] = 20;
        sectorOrder[11] = 1;
        sectorOrder[12] = 18;
        sectorOrder[13] = 4;
        sectorOrder[14] = 13;
        sectorOrder[15] = 6;
        sectorOrder[16] = 10;
        sectorOrder[17] = 15;
        sectorOrder[18] = 2;

        // Images load in order, and a failure stops the rest, leaving those fields null for the
        // drawing code.
        try {
            panelSections = Image.createImage("/panel_sections.png");

            dartImages = new Image[4];
            for (int i = 0; i < dartImages.length; i++) {
                dartImages[i] = Image.createImage("/dart" + i + ".png");
            }

            chalkFont = Image.createImage("/chalkfont.png");
            pointers = Image.createImage("/pointers.png");
            speechPointer = Image.createImage("/speech_pointer.png");
            speechTopLeft = Image.createImage("/speech_tl.png");
            speechTopRight = Image.createImage("/speech_tr.png");
            speechBottomLeft = Image.createImage("/speech_bl.png");
            speechBottomRight = Image.createImage("/speech_br.png");

        } catch (Exception e) {
        }

        // Needs panelSections from above and the strip sizes computed earlier; it releases
        // panelSections when it is done.
        buildStrips();

    }

    /**
     * Restores timer, sound and both player names from record 1 of the store, keeping the current
     * values if anything fails.
     */
    public final void loadSettings() {

        try {
            RecordStore rs = null;
            // The store is opened without creating it, so on a first run the exception simply
            // keeps the defaults.
            rs = RecordStore.openRecordStore(recordStoreName, false);

            byte[] recData;
            // The store is closed in finally, so it is released even when the record cannot be
            // read.
            try {
                recData = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }

            // Record layout: timerOn and soundOn as 4-byte big-endian ints, then for each player a
            // length byte followed by one byte per character.
            ByteArrayInputStream bais = new ByteArrayInputStream(recData);
            // Bytes are masked and shifted into place, most significant first. Example: 00 00 00
            // 01 gives 1, timer on.
            timerOn = ((bais.read() & 0xff) << 24) + ((bais.read() & 0xff) << 16)
                    + ((bais.read() & 0xff) << 8) + (bais.read() & 0xff);
            soundOn = ((bais.read() & 0xff) << 24) + ((bais.read() & 0xff) << 16)
                    + ((bais.read() & 0xff) << 8) + (bais.read() & 0xff);

            // Each name is rebuilt from single bytes, so a character is restored only as its low 8
            // bits.
            for (byte b = 0; b < 2; b++) {
                int nameLength = bais.read();
                char[] name = new char[nameLength];
                for (byte c = 0; c < nameLength; c++) {
                    name[c] = (char) bais.read();
                }
                playerNames[b] = new String(name);
            }

            bais.close();

        } catch (Exception e) {
        }

    }

    /**
     * Replaces the whole store with one record in the layout loadSettings reads.
     */
    public final void saveSettings() {

        try {
            // Deleting first means the new store's first record gets ID 1, the ID loadSettings
            // asks for. An absent store throws here, and the exception is ignored.
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }

        try {

            RecordStore rs = null;

            rs = RecordStore.openRecordStore(recordStoreName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // write keeps the low 8 bits of each shifted value, which gives big-endian byte order.
            baos.write(timerOn >> 24);
            baos.write(timerOn >> 16);
            baos.write(timerOn >> 8);
            baos.write(timerOn);

            baos.write(soundOn >> 24);
            baos.write(soundOn >> 16);
            baos.write(soundOn >> 8);
            baos.write(soundOn);

            for (byte b = 0; b < 2; b++) {
                // A length byte, then one byte per character, matching the layout loadSettings
                // expects.
                baos.write(playerNames[b].length());
                for (byte c = 0; c < playerNames[b].length(); c++) {
                    baos.write(playerNames[b].charAt(c));
                }
            }
            baos.close();
            byte b[] = baos.toByteArray();

            // Added to the freshly created store, so it becomes record 1.
            rs.addRecord(b, 0, b.length);

            rs.closeRecordStore();

        } catch (Exception e) {
        }

    }

    /**
     * Resets per-turn state and picks the screen the turn opens on. When nextPlayer is false the
     * current player keeps the turn, as at the start of a match or a leg.
     */
    public final void startTurn(boolean nextPlayer) {

        animFrame = 0;
        coinFlip = false;
        // One turn in nine the computer aims for treble 19 instead of 20.
        if (randomInt(9) == 0) {
            coinFlip = true;
        }

        messageActive = false;
        boardNeedsRedraw = false;
        drawNameBox = true;

        // Frames until the hurry-up remark: 150 to 649.
        hurryTimer =
                150 + randomInt(500);

        captionTimer = 0;
        throwing = false;
        legWon = false;
        targetValue = 0;
        // Frames the computer waits before acting on this turn.
        actionTimer = 20;

        if (nextPlayer) {

            if (currentPlayer == 0) {
                currentPlayer = 1;
            } else {
                currentPlayer = 0;
            }

        }

        // Every turn starts with the centre ninth selected.
        boardRow = 1;
        boardColumn = 1;

        // Bull-off setup. Scores hold 100 until each throw stores its distance, play goes straight
        // to the zoomed centre view (state 16), and the introduction bubble stays up for 70
        // frames.
        if (matchStarting) {

            randomInt(11);
            randomInt(30);
            scores[0] = scores[1] = 100;
            legsWon[0] = legsWon[1] = 0;
            nextTargets[0] = nextTargets[1] = 1;

            // The crosshair starts at a random point at least 4 pixels inside the play area.
            aimX =
                    4 + randomInt(boardWidth - 8);
            aimY =
                    4 + randomInt(boardHeight - 8);

            currentPlayer = 0;
            gameState = 16;
            reloadImage = true;
            messageActive = true;
            setMessage(display.midlet.getString("NEXT_UP_WE_HAVE") + " " + displayNames[0] + " " + display.midlet.getString("VS") + " " + displayNames[1] + ".");
            characterIndex = 1;
            messageCountdown = 70;

        } else {

            // Normal turns open on the whole-board view, where the player picks a ninth.
            gameState = 15;

        }

        // Runs after gameState is set, because renderBackground draws according to the state.
        renderBackground();

        nameCharDown = false;
        nameCharUp = false;
        redrawNeeded = true;
        drawScore = true;
        bust = false;

        for (int i = 0; i < 3; i++) {

            dartScores[i] = 0;

        }

        // Crosshair speed in pixels per frame, and sweep speed in degrees and pixels per frame.
        stepX = 6;
        stepY = 9;

        angleStep = 5;
        radiusStep = 5;
        targetAngle = 180;

        aimAngle = 180;
        // Random starting radius from 15 to 96.
        aimRadius =
                15 + randomInt(doubleOuterRadius - 15);

        // -1 means no dart has been thrown yet this round.
        dartsThrown = -1;
        roundTotal = 0;
        // Full time for the first dart.
        frameCountdown = frameDuration;
        captionTimer = 0;

    }

    public final void showTitle() {

        // Returns to the title screen. Setting frameCountdown to 20 makes paintFrame reload the
        // title image on its next call.
        showControls = false;
        showRules = false;

        menuIndex = 0;
        frameCountdown = 20;
        gameState = 1;
        redrawNeeded = true;

    }

    public final void paintFrame(Graphics g) {

        // Play pauses when the canvas is hidden during a throw; state 16 is the only state
        // checked.
        if (gameState == 16 && !display.isShown()) {

            gameState = -1;

        }

        // Input is handled before painting. Up wins over down and left over right when both are
        // set, and each handler clears only its own flag.
        if (fireKeyPressed) {

            handleFire();

        }

        if (upKeyPressed) {

            moveUp();

        } else if (downKeyPressed) {

            moveDown();

        }

        if (leftKeyPressed) {

            moveLeft();

        } else if (rightKeyPressed) {

            moveRight();

        }

        // blinkFrame wraps over 0..7 to match the eight highlightColors.
        blinkFrame++;

        if (blinkFrame > 7) {

            blinkFrame = 0;

        }

        // Game states share one path: the computer acts, the background is rebuilt if the ninth
        // changed, then the base layer is painted. State 15 stops there, while 16 and 17 add the
        // aim, darts, strips, bubble and round logic in order, so later layers draw over earlier
        // ones.
        if (gameState == 16 || gameState == 17 || gameState == 15) {

            tickAutoThrow();

            if (boardNeedsRedraw) {

                renderBackground();

            }

            paintPlayerInfo(g);

            if (gameState != 15) {

                paintAim(g);
                paintThrownDarts(g);
                paintNameTag(g);
                paintTimer(g);
                paintScoreHud(g);
                paintMessage(g);
                updateTurn(g);

            }

        } else if (gameState == -1) {

            // Only the word is drawn, over whatever the last frame left on screen.
            setClipRect(g, 0, 0, screenWidth, screenHeight);

            drawShadowedText(g, display.midlet.getString("PAUSED"), boardWidth / 2, boardHeight / 2, Graphics.TOP | Graphics.HCENTER, true, 0xffffff);

        } else if (gameState == 1) {

            try {
                // The title image is loaded once, on the frame where the countdown still holds its
                // starting value of 20.
                if (frameCountdown == 20) {

                    currentImage = Image.createImage("/title.png");

                }
            } catch (Exception e) {
            }

            setClipRect(g, 0, 0, screenWidth, screenHeight);

            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(currentImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

            // After about 21 frames, or on the next frame after fire sets the countdown to 0, the
            // main menu takes over.
            frameCountdown--;

            if (frameCountdown < 0) {

                currentImage = null;
                redrawNeeded = true;
                gameState = 2;

            }

        } else if (gameState >= 2 && gameState <= 9) {

            // All menu states share the blackboard background, which is rebuilt only when a menu
            // has changed.
            if (redrawNeeded) {

                renderBackground();
                redrawNeeded = false;

            }

            setClipRect(g, 0, 0, screenWidth, screenHeight);

            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(boardBuffer, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

            // The menu index wraps at both ends. Name entry allows only rows 3 to 5 (the name,
            // CONTINUE and BACK) and wraps between 3 and 5.
            if (gameState != 6) {

                if (menuIndex < 0) {

                    menuIndex = menuLength - 1;

                }


                if (menuIndex >= menuLength) {

                    menuIndex = 0;

                }

            } else {

                if (menuIndex < 3) {

                    menuIndex = 5;

                }


                if (menuIndex >= 6) {

                    menuIndex = 3;

                }

            }

            // Pointer y is 13 pixels per menu row. On the name row the pointer moves to menuTop +
            // 32, where the name itself is drawn.
            int rowY = menuTop + menuIndex * 13 - 2;

            if (gameState == 6 && menuIndex == 3) {

                rowY = menuTop + menuIndex * 13 - 7;

            }
            // pointers is a vertical sheet of 17-pixel frames, and the clip shows frame spinFrame.
            // The left pointer comes from the sheet's left 43 pixels; the right one comes from the
            // next 43, drawn 43 pixels left of its clip.
            setClipRect(g, centerX - menuWidth / 2 - 28, rowY, 43, 17);
            g.drawImage(pointers, centerX - menuWidth / 2 - 28, rowY - spinFrame * 17, Graphics.TOP | Graphics.LEFT);
            setClipRect(g, centerX + menuWidth / 2 - 17, rowY, 43, 17);
            g.drawImage(pointers, centerX + menuWidth / 2 - 60, rowY - spinFrame * 17, Graphics.TOP | Graphics.LEFT);

            // Eight pointer frames, wrapping back to 0.
            spinFrame++;

            if (spinFrame > 7) {

                spinFrame = 0;

            }

            // Name entry: nameY is the name row. Pending up and down changes set by the key
            // handlers are applied here, once each.
            if (gameState == 6) {

                int nameY = menuTop + 26 + 6;

                if (nameCharUp) {

                    playerNames[currentPlayer] = rotateLetter(playerNames[currentPlayer], 1);
                    nameCharUp = false;

                }

                if (nameCharDown) {

                    playerNames[currentPlayer] = rotateLetter(playerNames[currentPlayer], -1);
                    nameCharDown = false;

                }

                setClipRect(g, 0, 0, screenWidth, screenHeight);

                if (nameEditing) {

                    g.setColor(0xffffff);

                } else {

                    g.setColor(0x777777);

                }

                // Eight underscores, one per character slot, 6 pixels apart to match the chalk
                // glyph width. They are bright while editing and grey otherwise.
                for (int b = 0; b < 8; b++) {

                    g.fillRect(centerX - 24 + (b * 6), nameY + 13 + 1, 5, 1);

                }

                if (nameEditing) {

                    g.setColor(0xfff200);

                } else {

                    g.setColor(0x777700);

                }
                // Small arrowheads above and below the selected slot, built from rows 1, 3 and 5
                // pixels wide.
                g.fillRect(centerX - 24 + (nameCursor * 6) + 2, nameY - 5, 1, 1);
                g.fillRect(centerX - 24 + (nameCursor * 6) + 1, nameY - 4, 3, 1);
                g.fillRect(centerX - 24 + (nameCursor * 6), nameY - 3, 5, 1);
                g.fillRect(centerX - 24 + (nameCursor * 6), nameY + 13 + 1, 5, 1);
                g.fillRect(centerX - 24 + (nameCursor * 6) + 1, nameY + 13 + 2, 3, 1);
                g.fillRect(centerX - 24 + (nameCursor * 6) + 2, nameY + 13 + 3, 1, 1);

                // A left edge of centerX - 24 centres eight 6-pixel glyphs.
                drawBitmapText(g, playerNames[currentPlayer], centerX - 24, nameY, Graphics.TOP | Graphics.LEFT);

            }

            // A rules or controls page stays on screen until fire steps past the last page.
            if (showRules || showControls) {

                paintMessage(g);

            }

        }

    }

    /**
     * Computer turn driver. vsComputer is true in 1P vs CPU mode, so player 1 is then the
     * computer. It waits actionTimer frames, picks a target when a countdown starts, then throws.
     * The extra 10 frames give time to see the dart land.
     */
    public final void tickAutoThrow() {

        // Acts only on the computer's own turn, and nothing runs while a bubble is up.
        if (!messageActive && vsComputer && currentPlayer == 1) {

            // Bull-off: actionTimer starts at 20 from startTurn, and the throw happens when it
            // reaches exactly 0. Later decrements go negative, so only one dart is thrown.
            if (matchStarting) {

                actionTimer--;

                if (actionTimer == 0) {

                    throwDart();

                }

            } else {

                // Whole-board view: once the wait is over, switch to the zoomed view and set a new
                // random wait of 20 to 29 frames.
                if (gameState == 15) {

                    actionTimer--;

                    if (actionTimer <= 0) {

                        gameState = 16;
                        actionTimer = actionTimerMax = 20 + randomInt(10);

                    }

                }

                if (gameState == 16) {

                    // actionTimer equal to actionTimerMax marks the first frame of a wait, so the
                    // target is chosen once before the countdown runs. Example: with a max of 24,
                    // the ninth is set when the timer reads 24, and the dart is thrown 24 frames
                    // later.
                    if (actionTimer == actionTimerMax) {

                        chooseTarget();

                    }

                    actionTimer--;

                    if (actionTimer <= 0) {

                        throwDart();
                        // The timer restarts at max + 10, so ten frames pass before it equals max
                        // again and the next target is chosen.
                        actionTimer = actionTimerMax = 20 + randomInt(10);
                        actionTimer += 10;

                    }

                }

            }

        }

    }

    /**
     * Computer target choice. It sets targetValue, targetSector, the double and treble flags and
     * the ninth, then moves the view toward that ninth.
     */
    public final void chooseTarget() {

        // Cleared first, so a value of 0 means no rule has picked a target yet.
        targetValue = 0;
        targetIsTreble = false;
        targetIsDouble = false;

        // 501 checkout logic. An even remainder of 40 or less aims at the double of half of it. 62
        // or more aims for 19 or 20 in the band that targetIsTreble selects. 42..61 aims to leave
        // 40. 21..41 and leftovers pick a random odd number from 1 to 19.
        if (scoreMode) {

            // scores[1] is used because tickAutoThrow runs this only for player 1.
            scoreToFinish = scores[1] - roundTotal;

            // Example: 32 left aims at double 16.
            if (((scoreToFinish) & 1) == 0 && scoreToFinish <= 40) {

                targetIsDouble = true;
                targetValue = scoreToFinish / 2;

            }

            if (targetValue == 0) {

                if (scoreToFinish >= 62) {

                    targetIsTreble = true;

                    if (coinFlip) {

                        targetValue = 19;

                    } else {

                        targetValue = 20;

                    }

                } else if (scoreToFinish == 50) {

                    if (randomInt(5) == 0) {

                        targetValue = 50;

                    } else {

                        targetValue = 10;

                    }

                } else if (scoreToFinish > 41) {

                    // Example: 57 left aims at single 17, leaving 40.
                    targetValue = scoreToFinish - 40;

                } else if (scoreToFinish >= 21) {

                    // randomInt(10) gives 0..9, so this yields 1, 3, 5 and so on up to 19.
                    targetValue = ((randomInt(10) + 1) * 2) - 1;

                } else if (((scoreToFinish) & 1) == 1 && scoreToFinish < 20) {

                    // Odd totals below 20 aim to leave 2 for double 1. Example: 15 aims at 13.
                    targetValue = scoreToFinish - 2;

                }

            }

            // Values of 21 or more are replaced by a random odd number from 1 to 19. Example: 61
            // left gives 61 - 40 = 21, which is replaced.
            if (targetValue >= 21) {

                targetValue = ((randomInt(10) + 1) * 2) - 1;

            }

        } else if (nextMode) {

            // Round-the-clock aims for the next number in its treble band. A target of 25 has no
            // case below, so the view stays on the centre ninth and the dart is aimed near the
            // centre.
            targetValue = nextTargets[1];
            targetIsTreble = true;

        }
        // Offsets from the centre ninth toward the ninth holding the target's segment, plus the
        // segment index that setupDartFlight turns into an angle. Example: 20 gives segment 10 and
        // the offset (0, -1), the top-centre ninth.
        int targetX = 0;
        int targetY = 0;

        boardRow = 1;
        boardColumn = 1;

        switch (targetValue) {

            case 1:

                targetSector = 11;
                targetY = -1;
                break;

            case 2:

                targetSector = 18;
                targetX = 1;
                targetY = 1;
                break;

            case 3:

                targetSector = 0;
                targetY = 1;
                break;

            case 4:

                targetSector = 13;
                targetX = 1;
                targetY = -1;
                break;

            case 5:

                targetSector = 9;
                targetY = -1;
                break;

            case 6:

                targetSector = 15;
                targetX = 1;
                break;

            case 7:

                targetSector = 2;
                targetX = -1;
                targetY = 1;
                break;

            case 8:

                targetSector = 4;
                targetX = -1;
                break;

            case 9:

                targetSector = 7;
                targetX = -1;
                targetY = -1;
                break;

            case 10:

                targetSector = 16;
                targetX = 1;
                break;

            case 11:

                targetSector = 5;
                targetX = -1;
                break;

            case 12:

                targetSector = 8;
                targetX = -1;
                targetY = -1;
                break;

            case 13:

                targetSector = 14;
                targetX = 1;
                break;

            case 14:

                targetSector = 6;
                targetX = -1;
                break;

            case 15:

                targetSector = 17;
                targetX = 1;
                targetY = 1;
                break;

            case 16:

                targetSector = 3;
                targetX = -1;
                targetY = 1;
                break;

            case 17:

                targetSector = 19;
                targetY = 1;
                break;

            case 18:

                targetSector = 12;
                targetX = 1;
                targetY = -1;
                break;

            case 19:

                targetSector = 1;
                targetY = 1;
                break;

            case 20:

                targetSector = 10;
                targetY = -1;
                break;

        }

        // moveCursor applies the offsets, marks the zoomed view for a rebuild and sets the sweep
        // angle. It does nothing during the bull-off, mid-throw or while a bubble is up.
        moveCursor(targetX, targetY);

    }

    public final void paintPlayerInfo(Graphics g) {

        // Whole-board view: the buffer holds the full board, and the names, legs won and score or
        // next target are drawn on top.
        if (gameState == 15) {

            setClipRect(g, 0, 0, screenWidth, screenHeight);

            g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Human turns show a blinking 60-pixel square on a 120-pixel grid centred on the
            // screen. Steps of 30 make the nine squares overlap by half, like the zoomed views.
            // Example: column 2 puts it at x = 60 + (screenWidth - 120) / 2.
            if (currentPlayer == 0 || (currentPlayer == 1 && !vsComputer)) {

                g.setColor(highlightColors[blinkFrame]);
                g.drawRect(boardColumn * 30 + (screenWidth - 120) / 2, boardRow * 30 + (screenHeight - 120) / 2, 60, 60);

            }

            int textColor = 0xffffff;

            // The player due to throw is drawn in green.
            if (currentPlayer == 0) {

                textColor = 0xff00;

            }

            // Player 1 appears top-left and player 2 bottom-right, with legs won in brackets.
            drawShadowedText(g, displayNames[0] + " (" + legsWon[0] + ")", 5, 5, Graphics.LEFT | Graphics.TOP, true, textColor);

            if (scoreMode) {

                statusText = display.midlet.getString("SCORE") + ": " + scores[0];

            }

            if (nextMode) {

                statusText = display.midlet.getString("NEXT") + ": " +
                        nextTargets[0];

            }

            drawShadowedText(g, "" + statusText, 5, 20, Graphics.LEFT | Graphics.TOP, true, textColor);

            textColor = 0xffffff;

            if (currentPlayer == 1) {

                textColor = 0xff00;

            }

            // The two lines for player 2 sit 15 pixels apart, the lower one 20 pixels above the
            // bottom edge.
            int renderY = screenHeight - 25;
            renderY -= 10;

            drawShadowedText(g, displayNames[1] + " (" + legsWon[1] + ")", screenWidth - 5, renderY, Graphics.RIGHT | Graphics.TOP, true, textColor);

            if (scoreMode) {

                statusText = display.midlet.getString("SCORE") + ": " + scores[1];

            }

            if (nextMode) {

                statusText = display.midlet.getString("NEXT") + ": " +
                        nextTargets[1];

            }

            renderY = screenHeight - 10;
            renderY -= 10;

            drawShadowedText(g, "" + statusText, screenWidth - 5, renderY, Graphics.RIGHT | Graphics.TOP, true, textColor);

        } else {

            // In other states only the play area is restored, which erases last frame's aim and
            // dart animation; the strips are repainted by their own painters.
            setClipRect(g, 0, 0, boardWidth, boardHeight);

            g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        }

    }

    public final void renderBackground() {

        // Large images are released and the collector is run before each load, to keep peak memory
        // down.
        currentImage = null;

        System.gc();

        try {

            Graphics g = boardBuffer.getGraphics();
            int w = 0, h = 0;

            // In the zoomed view only the play area needs wallpaper, because the strips cover the
            // rest.
            if (gameState == 16) {

                w = boardWidth;
                h = boardHeight;

            } else {

                w = screenWidth;
                h = screenHeight;

            }

            try {

                currentImage = Image.createImage("/wallpaper.png");

            } catch (Exception e) {
            }

            g.setClip(0, 0, w, h);

            // Tiles are 42x56, and the <= bound adds one more tile so partial tiles reach the
            // right and bottom edges. Example: a width of 128 draws four columns, the last at x
            // 126.
            for (byte a = 0; a <= w / 42; a++) {

                for (byte b = 0; b <= h / 56; b++) {

                    g.drawImage(currentImage, (42 * a), (56 * b), Graphics.TOP | Graphics.LEFT);

                }

            }

            currentImage = null;

            System.gc();

            // Whole-board view: one board image centred on the screen.
            if (gameState == 15) {

                currentImage = Image.createImage("/full_board.png");
                g.drawImage(currentImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

            } else if (gameState == 16) {

                // The board is split into four quarter images, drawn according to the zoomed ninth
                switch (boardColumn) {

                    // board0 to board3 are the top-left, top-right, bottom-left and bottom-right
                    // quarters, as the centre view (1,1) places them. Each is placed so the board
                    // centre falls at originX, originY for the ninth. Example: column 0, row 0
                    // puts quarter 0's bottom-right corner at (boardWidth, boardHeight).
                    case 0:

                        switch (boardRow) {

                            case 0:

                                currentImage = Image.createImage("/board0.png");

                                g.drawImage(currentImage, boardWidth - boardOffset, boardHeight - boardOffset, Graphics.TOP | Graphics.LEFT);

                                break;
                            case 1:

                                currentImage = Image.createImage("/board0.png");
                                g.drawImage(currentImage, boardWidth - boardOffset, boardHeight / 2 - boardOffset, Graphics.TOP | Graphics.LEFT);

                                currentImage = Image.createImage("/board2.png");
                                g.drawImage(currentImage, boardWidth - boardOffset, boardHeight / 2, Graphics.TOP | Graphics.LEFT);

                                break;
                            case 2:

                                currentImage = Image.createImage("/board2.png");
                                g.drawImage(currentImage, boardWidth - boardOffset, 0, Graphics.TOP | Graphics.LEFT);

                                break;

                        }
                        break;
                    case 1:

                        switch (boardRow) {

                            case 0:

                                currentImage = Image.createImage("/board0.png");
                                g.drawImage(currentImage, boardWidth / 2 - boardOffset, boardHeight - boardOffset, Graphics.TOP | Graphics.LEFT);

                                currentImage = Image.createImage("/board1.png");
                                g.drawImage(currentImage, boardWidth / 2, boardHeight - boardOffset, Graphics.TOP | Graphics.LEFT);

                                break;
                            case 1:

                                currentImage = Image.createImage("/board0.png");
                                g.drawImage(currentImage, boardWidth / 2 - boardOffset, boardHeight / 2 - boardOffset, Graphics.TOP | Graphics.LEFT);

                                currentImage = Image.createImage("/board1.png");
                                g.drawImage(currentImage, boardWidth / 2, boardHeight / 2 - boardOffset, Graphics.TOP | Graphics.LEFT);

                                currentImage = Image.createImage("/board2.png");
                                g.drawImage(currentImage, boardWidth / 2 - boardOffset, boardHeight / 2, Graphics.TOP | Graphics.LEFT);

                                currentImage = Image.createImage("/board3.png");
                                g.drawImage(currentImage, boardWidth / 2, boardHeight / 2, Graphics.TOP | Graphics.LEFT);

                                break;
                            case 2:

                                currentImage = Image.createImage("/board2.png");
                                g.drawImage(currentImage, boardWidth / 2 - boardOffset, 0, Graphics.TOP | Graphics.LEFT);

                                currentImage = Image.createImage("/board3.png");
                                g.drawImage(currentImage, boardWidth / 2, 0, Graphics.TOP | Graphics.LEFT);

                                break;

                        }
                        break;
                    case 2:

                        switch (boardRow) {

                            case 0:

                                currentImage = Image.createImage("/board1.png");
                                g.drawImage(currentImage, 0, boardHeight - boardOffset, Graphics.TOP | Graphics.LEFT);

                                break;
                            case 1:

                                currentImage = Image.createImage("/board1.png");
                                g.drawImage(currentImage, 0, boardHeight / 2 - boardOffset, Graphics.TOP | Graphics.LEFT);

                                currentImage = Image.createImage("/board3.png");
                                g.drawImage(currentImage, 0, boardHeight / 2, Graphics.TOP | Graphics.LEFT);

                                break;
                            case 2:

                                currentImage = Image.createImage("/board3.png");
                                g.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                                break;

                        }
                        break;

                }

                // The strips are drawn after the clip is reset, covering any quarter pixels that
                // ran past the play area.
                g.setClip(0, 0, screenWidth, screenHeight);

                g.drawImage(sideStrip, boardWidth, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(bottomStrip, 0, boardHeight, Graphics.TOP | Graphics.LEFT);

            } else {

                // Menu states: the blackboard is stretched by repeating a band of its image.
                g.setClip(0, 0, screenWidth, screenHeight);
                System.gc();

                currentImage = Image.createImage("/blackboard.png");
                g.drawImage(currentImage, centerX, blackboardTop, Graphics.TOP | Graphics.HCENTER);

                // Six 16-pixel copies of the image rows starting 22 pixels from its top, stacked
                // downward from blackboardTop + 22.
                for (int i = 0; i < 6; i++) {

                    int renderY = blackboardTop + 22 + (i * 16);
                    g.setClip(0, renderY, screenWidth, 16);
                    g.drawImage(currentImage, centerX, renderY - 22, Graphics.TOP | Graphics.HCENTER);

                }

                // The bottom edge is a 13-pixel slice starting 40 pixels into the image, placed at
                // blackboardTop + 111.
                g.setClip(0, blackboardTop + 111, screenWidth, 13);
                g.drawImage(currentImage, centerX, blackboardTop + 71, Graphics.TOP | Graphics.HCENTER);

                g.setClip(0, 0, screenWidth, screenHeight);

                currentImage = Image.createImage("/lamp.png");
                g.drawImage(currentImage, centerX, blackboardTop - 11, Graphics.TOP | Graphics.HCENTER);

                g.setClip(0, 0, screenWidth, screenHeight);

                // Six rows are always drawn. Rows a menu leaves empty draw nothing, because
                // drawBitmapText loops over zero characters.
                for (byte a = 0; a < 6; a++) {

                    statusText = "";

                    switch (gameState) {

                        case 2:
                        {
                            // menuLength is set while the rows are drawn, so paintFrame's wrapping
                            // uses the length of the menu last rendered.
                            menuLength = 6;

                            switch (a) {

                                case 0:

                                    statusText = display.midlet.getString("PLAY_DARTS");

                                    break;
                                case 1:

                                    statusText = display.midlet.getString("OPTIONS");

                                    break;
                                case 2:

                                    statusText = display.midlet.getString("HOUSE_RULES");

                                    break;
                                case 3:

                                    statusText = display.midlet.getString("CONTROLS");

                                    break;
                                case 4:

                                    statusText = display.midlet.getString("CREDITS");

                                    break;
                                case 5:

                                    statusText = display.midlet.getString("QUIT_GAME");

                                    break;

                            }
                            break;
                        }
                        case 3:
                        {
                            menuLength = 3;

                            switch (a) {

                                case 0:

                                    if (soundOn == 1) {

                                        statusText = display.midlet.getString("SOUND_IS_ON");

                                    } else {

                                        statusText = display.midlet.getString("SOUND_IS_OFF");

                                    }

                                    break;
                                case 1:

                                    if (timerOn == 1) {

                                        statusText = display.midlet.getString("TIMER_IS_ON");

                                    } else {

                                        statusText = display.midlet.getString("TIMER_IS_OFF");

                                    }

                                    break;
                                case 2:

                                    statusText = display.midlet.getString("BACK");

                                    break;

                            }
                            break;
                        }
                        case 4:
                        {
                            menuLength = 3;

                            switch (a) {

                                case 0:

                                    statusText = display.midlet.getString("501");

                                    break;
                                case 1:

                                    statusText = display.midlet.getString("CLOCK");

                                    break;
                                case 2:

                                    statusText = display.midlet.getString("BACK");

                                    break;

                            }
                            break;
                        }
                        case 5:
                        {
                            menuLength = 3;

                            switch (a) {

                                case 0:

                                    statusText = display.midlet.getString("1P_VS_CPU");

                                    break;
                                case 1:

                                    statusText = display.midlet.getString("1P_VS_2P");

                                    break;
                                case 2:

                                    statusText = display.midlet.getString("BACK");

                                    break;

                            }
                            break;
                        }
                        case 6:
                        {
                            // Rows 2 and 3 stay blank; paintFrame draws the editable name over row
                            // 3.
                            menuLength = 6;

                            switch (a) {

                                case 0:

                                    statusText = display.midlet.getString("ENTER_PLAYER");

                                    break;
                                case 1:

                                    statusText = (currentPlayer + 1) + display.midlet.getString("'S_NAME");

                                    break;
                                case 4:

                                    statusText = display.midlet.getString("CONTINUE");

                                    break;
                                case 5:

                                    statusText = display.midlet.getString("BACK");

                                    break;

                            }

                            break;
                        }
                        case 7:
                        {
                            menuLength = 5;

                            switch (a) {

                                case 0:

                                    statusText = display.midlet.getString("NOVICE");

                                    break;
                                case 1:

                                    statusText = display.midlet.getString("AMATEUR");

                                    break;
                                case 2:

                                    statusText = display.midlet.getString("SEMI_PRO");

                                    break;
                                case 3:

                                    statusText = display.midlet.getString("PRO");

                                    break;
                                case 4:

                                    statusText = display.midlet.getString("BACK");

                                    break;

                            }
                            break;
                        }
                        case 8:

                        {
                            // The rows offer 1, 3, 5 or 7 legs, and handleFire stores menuIndex +
                            // 1 as the number of legs needed to win.
                            menuLength = 5;

                            switch (a) {

                                case 0:

                                    statusText = "1 " + display.midlet.getString("LEG");

                                    break;
                                case 1:

                                    statusText = "3 " + display.midlet.getString("LEGS");

                                    break;
                                case 2:

                                    statusText = "5 " + display.midlet.getString("LEGS");

                                    break;
                                case 3:

                                    statusText = "7 " + display.midlet.getString("LEGS");

                                    break;
                                case 4:

                                    statusText = display.midlet.getString("BACK");

                                    break;

                            }

                            break;
                        }

                        case 9:
                        {
                            menuLength = 5;

                            switch (a) {

                                case 4:

                                    statusText = display.midlet.getString("BACK");

                                    break;
                                default:

                                    // Rows 0 to 3 read CREDITS_0 to CREDITS_3.
                                    statusText = display.midlet.getString("CREDITS_" + a);

                                    break;

                            }
                            break;
                        }


                    }
                    // Centres the list on blackboardTop + 70. Example: blackboardTop 34 and six
                    // rows give 34 + 70 - 39 - 3 = 62.
                    menuTop = blackboardTop + 22 + 48 - menuLength * 13 / 2 - 3;

                    drawBitmapText(g, statusText, centerX, menuTop + a * 13, Graphics.TOP | Graphics.HCENTER);

                }

            }

        } catch (Exception e) {
        }

        // Any exception above stops drawing with the buffer only partly updated; these fields are
        // reset either way.
        currentImage = null;
        boardNeedsRedraw = false;

    }

    public final void moveCursor(int x, int y) {
        // Ignored during the bull-off, while a zoomed rebuild is pending, during a throw and while
        // a bubble is up.
        if (!matchStarting && !boardNeedsRedraw && !throwing && !messageActive) {

            // Only the zoomed view needs a rebuild; on the whole-board view the highlight square
            // simply moves.
            if (gameState == 16) {

                boardNeedsRedraw = true;

            } else {

                boardNeedsRedraw = false;

            }

            // The move goes ahead if any requested axis stays within 0..2. The key handlers pass
            // one axis at a time, so a move past an edge is dropped, and (0, 0) always passes.
            boolean moveOk = false;

            if (x < 0 && boardColumn > 0) {

                moveOk = true;

            }

            if (x > 0 && boardColumn < 2) {

                moveOk = true;

            }

            if (y < 0 && boardRow > 0) {

                moveOk = true;

            }

            if (y > 0 && boardRow < 2) {

                moveOk = true;

            }

            if (x == 0 && y == 0) {

                moveOk = true;

            }

            if (moveOk) {

                boardColumn += x;
                boardRow += y;

                // Each ninth sets the sweep centre to the angle pointing from the board centre
                // into that ninth: 180 for the top, 0 for the bottom, 90 for the left, 270 for the
                // right, and the diagonals in between. The centre ninth sets 0, which the
                // crosshair does not use.
                switch (boardRow) {

                    case 0:

                        switch (boardColumn) {

                            case 0:

                                targetAngle = 135;
                                aimAngle = 135;

                                break;
                            case 1:

                                targetAngle = 180;
                                aimAngle = 180;

                                break;
                            case 2:

                                targetAngle = 225;
                                aimAngle = 225;

                                break;

                        }
                        break;
                    case 1:

                        switch (boardColumn) {

                            case 0:

                                targetAngle = 90;
                                aimAngle = 90;

                                break;
                            case 1:

                                targetAngle = 0;
                                aimAngle = 0;

                                break;
                            case 2:

                                targetAngle = 270;
                                aimAngle = 270;

                                break;

                        }
                        break;
                    case 2:

                        switch (boardColumn) {

                            case 0:

                                targetAngle = 45;
                                aimAngle = 45;

                                break;
                            case 1:

                                targetAngle = 0;
                                aimAngle = 0;

                                break;
                            case 2:

                                targetAngle = 315;
                                aimAngle = 315;

                                break;

                        }
                        break;

                }

            }

        }

    }

    public final void paintAim(Graphics g) {
        // Drawn only on a human's zoomed turn, when no dart is in flight and no bubble is up.
        if (gameState == 16 && !throwing && !messageActive && (currentPlayer == 0 || (currentPlayer == 1 && !vsComputer))) {

            setClipRect(g, 0, 0, boardWidth, boardHeight);

            int x1 = 0, y1 = 0;

            g.setColor(0xff00);

            // Centre ninth: two lines cross at aimX, aimY, which bounce off the edges of the play
            // area. Example: with stepX 6, aimX 126 on a 128-wide area becomes 132 and the step
            // flips to -6.
            if (boardColumn == 1 && boardRow == 1) {

                // These guards keep the crosshair moving if a step is ever 0.
                if (stepX == 0) {

                    stepX = 1;

                }

                if (stepY == 0) {

                    stepY = 1;

                }

                aimX += stepX;
                aimY += stepY;

                if ((aimX >= boardWidth) || (aimX <= 0)) {

                    stepX = -stepX;

                }

                if ((aimY >= boardHeight) || (aimY <= 0)) {

                    stepY = -stepY;

                }

                g.drawLine(aimX, 0, aimX, boardHeight);
                g.drawLine(0, aimY, boardWidth, aimY);

            } else {

                // Other ninths: the angle moves 5 degrees a frame and flips direction once it
                // leaves targetAngle ± 25, so it covers targetAngle - 30 to targetAngle + 30.
                aimAngle += angleStep;
                computeSinCos(aimAngle);
                // Board centre in this view's screen coordinates: column 0 gives boardWidth,
                // column 1 gives boardWidth / 2 and column 2 gives 0; rows work the same way.
                originX = -(boardColumn - 2) * (boardWidth / 2);
                originY = -(boardRow - 2) * (boardHeight / 2);
                // Outer end of the aim line, 10 pixels beyond the double ring at aimAngle. The
                // minus sign makes 90 degrees point left.
                x1 = originX -
                        (((doubleOuterRadius + 10) * sinValue) >> 10);
                y1 =
                        originY + (((doubleOuterRadius + 10) * cosValue) >> 10);
                if (aimAngle < targetAngle - 25 || aimAngle > targetAngle + 25) {

                    angleStep = -angleStep;

                }

                g.drawLine(x1, y1, originX, originY);

                // The radius reverses once it is 14 or less, or 107 or more. The test comes before
                // each 5-pixel step, so it can run one step past either limit.
                if ((aimRadius <= outerBullRadius + 5) || (aimRadius >= doubleOuterRadius + 10)) {

                    radiusStep = -radiusStep;

                }

                aimRadius += radiusStep;

                // drawArc takes a bounding box, so its corner is the centre less the radius on
                // each axis.
                g.drawArc(originX - aimRadius, originY - aimRadius, aimRadius * 2, aimRadius * 2, 0, 360);

            }

        }

    }

    public final void paintThrownDarts(Graphics g) {

        setClipRect(g, 0, 0, boardWidth, boardHeight);

        // Landed darts. While a throw animates, the newest dart is left out, so it appears only
        // once the animation ends.
        if (dartsThrown > -1) {
            int w = dartsThrown;

            if (throwing) {

                w = dartsThrown - 1;

            }

            for (byte i = 0; i <= w; i++) {

                // Board to screen coordinates: subtract the view offset, then offset the image by
                // 5 and 10 pixels from the landing point.
                int drawX = dartX[i] - (boardColumn * (boardWidth / 2)) - 5;
                int drawY = dartY[i] - (boardRow * (boardHeight / 2)) - 10;

                // Darts beyond the right or bottom edge of this view are skipped; the clip trims
                // those off the left and top.
                if (drawX < boardWidth && drawY < boardHeight) {

                    g.drawImage(dartImages[dartImageIndex[i]], drawX, drawY, Graphics.LEFT | Graphics.TOP);

                }

            }

        }

        if (throwing) {

            int aX = 0, aY = 0;

            // dartAnimImage is a 2x2 sheet of 42-pixel frames; animFrame 0..3 picks top-left,
            // top-right, bottom-left, then bottom-right.
            switch (animFrame) {

                case 0:

                    aX = 0;
                    aY = 0;

                    break;
                case 1:

                    aX = 1;
                    aY = 0;

                    break;
                case 2:

                    aX = 0;
                    aY = 1;

                    break;
                case 3:

                default:

                    aX = 1;
                    aY = 1;

            }

            // The frame is centred on the landing point, 5 pixels higher, and its width and height
            // shrink to keep it off the strips. Example: x 110 in a 128-wide area leaves a width
            // of 18.
            int x = dartX[dartsThrown] - 22 - (boardColumn * (boardWidth / 2));
            int y = dartY[dartsThrown] - 22 - (boardRow * (boardHeight / 2)) - 5;

            int w = 42;
            int h = 42;

            if (x + w > boardWidth) {

                w = boardWidth - x;

            }

            if (y + h > boardHeight) {

                h = boardHeight - y;

            }

            setClipRect(g, x, y, w, h);
            g.drawImage(dartAnimImage, (x) - (42 * aX), (y) - (42 * aY), Graphics.LEFT | Graphics.TOP);

            // After the fourth frame the throw ends, and resolveThrow scores it within the same
            // paint call.
            animFrame++;

            if (animFrame >= 4) {

                throwing = false;
                resolveThrow();

            }

        }

    }

    public final void paintScoreHud(Graphics g) {

        // Praise caption over the board, blinking through highlightColors for captionTimer frames;
        // it is hidden on a bust.
        if (captionTimer > 0 && !bust) {

            setClipRect(g, 0, 0, screenWidth, screenHeight);

            drawShadowedText(g, "" + praiseText, boardWidth / 2, boardHeight / 2, Graphics.TOP | Graphics.HCENTER, true, highlightColors[blinkFrame]);

            captionTimer--;

        }

        // The side strip repaints only when drawScore is set, except in state 17, where it
        // repaints every frame so the score counting down stays current.
        if (drawScore || gameState == 17) {

            String scoreText = "";

            setClipRect(g, boardWidth, 0, sideStripWidth, sideStripHeight);

            g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            if (!matchStarting) {

                if (scoreMode) {

                    // Numbers are centred at 6 pixels per chalk glyph. Example: 501 is 18 pixels
                    // wide, so it starts 9 pixels left of sideStripCenterX.
                    scoreText = scores[currentPlayer] + "";

                    drawBitmapText(g, scoreText, sideStripCenterX - ((6 * scoreText.length()) / 2), 8, Graphics.TOP | Graphics.LEFT);

                    scoreText = roundTotal + "";

                    drawBitmapText(g, scoreText, sideStripCenterX - ((6 * scoreText.length()) / 2), boardHeight - 17, Graphics.TOP | Graphics.LEFT);

                }

                if (nextMode) {

                    scoreText = nextTargets[currentPlayer] + "";

                    drawBitmapText(g, scoreText, sideStripCenterX - ((6 * scoreText.length()) / 2), 8, Graphics.TOP | Graphics.LEFT);

                }

                // One line per dart, 20 pixels apart, starting at listTop.
                if (dartsThrown > -1) {

                    for (int b = 0; b <= dartsThrown; b++) {

                        scoreText = dartScores[b] + "";
                        drawBitmapText(g, scoreText, sideStripCenterX - ((6 * scoreText.length()) / 2), listTop + (b * (13 + lineSpacing)), Graphics.TOP | Graphics.LEFT);

                    }

                }

                // The timer is redrawn here too, because the strip repaint just covered its corner
                // cell.
                paintTimer(g);

            }

            drawScore = false;

        }

    }

    public final void paintTimer(Graphics g) {

        // Pie timer in the bottom-right corner cell, hidden while a bubble is counting down.
        if (timerOn == 1 && messageCountdown <= 0) {

            setClipRect(g, boardWidth, boardHeight, sideStripWidth, screenHeight - boardHeight);
            g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            g.setColor(0xffffff);

            // The pie's diameter is the smaller strip size less 14, which is 34 with the defaults.
            int side = sideStripWidth - 14;

            if (bottomStripHeight - 14 < sideStripWidth - 14) {

                side = bottomStripHeight - 14;

            }
            // The arc starts at 90 degrees, the top, and spans 360 * frameCountdown /
            // frameDuration degrees. Example: 125 of 250 frames left draws half a circle.
            g.fillArc((boardWidth + (sideStripWidth / 2)) - (side / 2), (boardHeight + (bottomStripHeight / 2)) - (side / 2), side, side, 90, (360 * frameCountdown) / frameDuration);

            // The post-decrement check first passes on the call that sees -1, which is 252 calls
            // after a reset to 250. handleFire then acts as if fire had been pressed.
            if (gameState == 16) {

                if (!messageActive) {

                    // Time is up: throw automatically
                    if (frameCountdown-- < 0) {

                        handleFire();

                    }

                }

            }

        }

        // The hurry-up remark comes only on a human turn outside the bull-off, and never in state
        // 17. It is shown only if the timer is off or has more than 30 frames left, so it is
        // skipped near the end of the countdown.
        if (!messageActive && !matchStarting && (!vsComputer || (vsComputer && currentPlayer == 0))) {

            if (hurryTimer > 0 && gameState != 17) {

                hurryTimer--;

                if (hurryTimer == 0) {

                    if (timerOn == 0 || (timerOn == 1 && frameCountdown > 30)) {

                        if (randomInt(7) >= 0 && !matchStarting && (!vsComputer || (vsComputer && currentPlayer == 0))) {

                            messageActive = true;
                            // characterIndex 2 to 4 picks one of three character images.
                            characterIndex = randomInt(3) + 2;
                            setMessage(display.midlet.getString("HURRY_UP"));
                            messageCountdown = 25;
                            reloadImage = true;

                        }

                    }

                }

            }

        }

    }

    public final void paintNameTag(Graphics g) {

        // Repaints the bottom strip from the buffer and writes the current player's name,
        // vertically centred; clearing drawNameBox makes this a one-off.
        if (drawNameBox) {

            setClipRect(g, 0, boardHeight, bottomStripWidth, bottomStripHeight);
            g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            drawBitmapText(g, displayNames[currentPlayer], 7, boardHeight + (bottomStripHeight / 2) - 6, Graphics.TOP | Graphics.LEFT);

            drawNameBox = false;

        }

    }

    public final void throwDart() {

        // Ignored while a dart is still flying or a bubble is up.
        if (!throwing && !messageActive) {

            // The next hurry-up comes after 150 to 1149 frames.
            hurryTimer =
                    150 + randomInt(1000);

            throwing = true;
            animFrame = 0;
            dartsThrown++;
            frameCountdown = frameDuration;

            try {

                // One random index chooses both the landed dart image and the animation sheet,
                // dartanim0 to dartanim3.
                dartImageIndex[dartsThrown] = randomInt(4);
                dartAnimImage = Image.createImage("/dartanim" + dartImageIndex[dartsThrown] + ".png");

            } catch (Exception e) {
            }

            // For the computer, setupDartFlight replaces the aim values with its own before the
            // landing point is computed below.
            if (vsComputer && currentPlayer == 1) {

                setupDartFlight();

            }

            // Centre ninth: the landing point is the crosshair plus the view offset. Other ninths:
            // it is the polar aim around the board centre, using sinValue and cosValue last
            // computed for aimAngle. Example: top ninth, angle 180, radius 76: cos is about -1024,
            // so the dart lands 76 pixels above the centre.
            if (boardColumn == 1 && boardRow == 1) {

                dartX[dartsThrown] = aimX + (boardColumn * (boardWidth / 2));
                dartY[dartsThrown] = aimY + (boardRow * (boardHeight / 2));

            } else {

                dartX[dartsThrown] = originX - ((aimRadius * sinValue) >> 10) + (boardColumn * (boardWidth / 2));
                dartY[dartsThrown] = originY + ((aimRadius * cosValue) >> 10) + (boardRow * (boardHeight / 2));

                // In these three ninths the landing point shifts one pixel up and to the left.
                if ((boardColumn == 2 && boardRow == 2) || (boardColumn == 1 && boardRow == 2) ||
                        (boardColumn == 2 && boardRow == 1)) {

                    dartX[dartsThrown]--;
                    dartY[dartsThrown]--;

                }

            }

        }

    }

    public final void resolveThrow() {

        boolean doScore = true;

        // Crosshair throws: make aimX and aimY relative to the board centre.
        if (matchStarting || (boardColumn == 1 && boardRow == 1)) {

            aimX -= (boardWidth / 2);
            aimY -= (boardHeight / 2);

            // Bull-off: no points. The distance from the centre is stored as the player's score.
            // After both throws the smaller distance, or player 0 on a tie, throws first, and
            // state 17 announces it. Example: distances 12 and 30 give the first throw to player
            // 0.
            if (matchStarting) {

                doScore = false;
                scores[currentPlayer] = sqrt((aimX * aimX) + (aimY * aimY));

                if (currentPlayer == 1) {

                    if (scores[0] <= scores[1]) {

                        currentPlayer = 0;

                    } else {

                        currentPlayer = 1;

                    }

                    stateTimer = 35;
                    gameState = 17;

                } else {

                    currentPlayer++;
                    drawNameBox = true;

                }

            } else {

                // Centre ninth: convert the crosshair to the same polar form the other ninths use.
                // computeAngle returns sixteenths of a degree, and adding 180 maps the result onto
                // aimAngle's frame. Example: a point 100 pixels straight below gives 2880 / 16 =
                // 180, plus 180 is 360, which scores in segment 0, the 3.
                aimAngle = computeAngle(aimX, aimY) / 16;
                aimAngle += 180;

                aimRadius = sqrt((aimX * aimX) + (aimY * aimY));

                // The crosshair position is restored and the origin set to the centre view's board
                // centre.
                aimX += (boardWidth / 2);
                aimY += (boardHeight / 2);

                originX = boardWidth / 2;
                originY = boardHeight / 2;

                computeSinCos(aimAngle);

            }

            // A fresh random crosshair for the next dart.
            aimX =
                    4 + randomInt(boardWidth - 8);
            aimY =
                    4 + randomInt(boardHeight - 8);

        }

        if (doScore) {

            // The 9-degree shift centres each 18-degree segment on a multiple of 18, and dividing
            // by 18 gives its index.
            hitMultiplier = 1;
            int angle = (aimAngle + 9) % 360;
            int sector = angle / 18;

            // Java % keeps the sign, so a negative angle is turned a full circle before it picks
            // its segment instead of indexing below 0.
            if (angle < 0) {

                sector = (angle + 360) / 18;

            }

            int c = sectorOrder[sector];

            // The radius bands decide the number and multiplier, and the bulls override the
            // segment. Example: radius 57 at angle 180 scores 20 x 3 = 60.
            if (aimRadius <= innerBullRadius) {

                hitMultiplier = 2;
                c = 25;

            }

            if (aimRadius > innerBullRadius && aimRadius <= outerBullRadius) {

                c = 25;

            }

            if (aimRadius >= trebleInnerRadius && aimRadius <= trebleOuterRadius) {

                hitMultiplier = 3;

            }

            if (aimRadius >= doubleInnerRadius && aimRadius <= doubleOuterRadius) {

                hitMultiplier = 2;

            }

            // A dart off the board scores 0. A player with more than 120 left gets a one-in-three
            // chance of a remark, with a from 0 to 9 picking INSULT_a and its character image.
            if (aimRadius > doubleOuterRadius) {

                c = 0;

                if (scores[currentPlayer] > 120) {

                    int a = randomInt(30);

                    if (a < 10) {

                        reloadImage = true;

                        messageActive = true;
                        characterIndex = 2 + randomInt(3);
                        messageCountdown = 25;

                        if (a == 0) {

                            characterIndex = 2;

                        } else if (a == 3) {

                            characterIndex = 5;

                        }

                        setMessage(display.midlet.getString("INSULT_" + a));

                    }

                }

            }

            dartScores[dartsThrown] = c * hitMultiplier;

            if (scoreMode) {

                // 501: the dart is added to roundTotal only. The score is reduced later, when
                // updateTurn counts the round in, so a bust leaves the score unchanged.
                roundTotal += dartScores[dartsThrown];

                // Bust means overshooting, reaching 0 without a double, or leaving 1. Example:
                // with 32 left, a treble 12 would leave -4.
                if (scores[currentPlayer] - roundTotal < 0 ||
                        (scores[currentPlayer] - roundTotal == 0 && hitMultiplier != 2) ||
                        scores[currentPlayer] - roundTotal == 1) {

                    stateTimer = 15;
                    bust = true;
                    gameState = 17;

                    playSoundIfEnabled(5);

                }

                // Any dart worth 25 or more, such as a bull or a treble 9, earns praise.
                if (dartScores[dartsThrown] >= 25 && !bust) {

                    praiseText = display.midlet.getString("NICE!");
                    captionTimer = 15;

                    playSoundIfEnabled(0);

                }

                // After the third dart, a total of 100 or more plays the sound for its band, then
                // gets either a remark (a 1 in 4 chance) or the total as a caption.
                if (dartsThrown >= 2 && roundTotal >= 100 && !bust) {

                    if (roundTotal == 180) {

                        playSoundIfEnabled(4);

                    } else if (roundTotal >= 140) {

                        playSoundIfEnabled(3);

                    } else if (roundTotal >= 120) {

                        playSoundIfEnabled(2);

                    } else if (roundTotal >= 100) {

                        playSoundIfEnabled(1);

                    }

                    int a = randomInt(40);

                    if (a < 10) {

                        reloadImage = true;
                        messageActive = true;
                        messageCountdown = 25;

                        // Each remark COMMENT_a has a fixed character image.
                        switch (a) {

                            case 0:

                                characterIndex = 1;

                                break;
                            case 1:

                                characterIndex = 4;

                                break;
                            case 2:

                                characterIndex = 3;

                                break;
                            case 3:

                                characterIndex = 0;

                                break;
                            case 4:

                                characterIndex = 5;

                                break;
                            case 5:

                                characterIndex = 3;

                                break;
                            case 6:

                                characterIndex = 0;

                                break;
                            case 7:

                                characterIndex = 5;

                                break;
                            case 8:

                                characterIndex = 0;

                                break;
                            case 9:

                                characterIndex = 3;

                                break;

                        }

                        setMessage(display.midlet.getString("COMMENT_" + a));

                    } else {

                        praiseText = roundTotal + "!";
                        captionTimer = 15;

                    }

                }

            }

            // Round-the-clock: hitting either bull once the target has reached 25 wins the leg.
            if (nextMode) {

                if (nextTargets[currentPlayer] >= 25 && (c == 25 || c == 50)) {

                    winLeg();

                }

                // Hitting the target advances it by the multiplier, so a double skips one number
                // and a treble two, capped at 20 before the bull. Example: treble 19 gives 22,
                // which is capped to 20. Hitting 20 moves straight to 25.
                if (nextTargets[currentPlayer] == c) {

                    nextTargets[currentPlayer] += hitMultiplier;

                    if (hitMultiplier == 2 && c != 25) {

                        playSoundIfEnabled(0);
                        captionTimer = 15;
                        praiseText = display.midlet.getString("DOUBLE!");

                    } else if (hitMultiplier == 3) {

                        playSoundIfEnabled(0);
                        captionTimer = 15;
                        praiseText = display.midlet.getString("TREBLE!");

                    }

                    if (c < 20) {

                        if (nextTargets[currentPlayer] > 20) {

                            nextTargets[currentPlayer] =
                                    20;

                        }

                    } else {

                        nextTargets[currentPlayer] =
                                25;

                    }

                }

            }

            // New random radius for the next aim sweep.
            aimRadius =
                    15 + randomInt(doubleOuterRadius - 15);

            // The round ends after the third dart or on a double finish. A 501 round totalling 0
            // skips the wait before counting.
            if (dartsThrown >= 2 || (scores[currentPlayer] - roundTotal == 0 && !bust && hitMultiplier == 2)) {

                stateTimer = 15;
                roundEndTimer = 15;

                if (roundTotal == 0 && scoreMode) {

                    stateTimer = 0;

                }

                gameState = 17;

            }

            drawScore = true;

        }

    }

    public final void winLeg() {

        // Counts the leg for currentPlayer and enters state 17 with a 40-frame pause.
        gameState = 17;
        legsWon[currentPlayer]++;
        legWon = true;
        stateTimer = 40;

        // Plays the leg or match sound. In CPU games, a win by the computer plays the lost
        // versions, 6 and 8.
        if (!(legsWon[0] == matchLegs || legsWon[1] == matchLegs)) {

            if (vsComputer && currentPlayer != 0) {

                playSoundIfEnabled(6);

            } else {

                playSoundIfEnabled(7);

            }

        } else {

            if (vsComputer && currentPlayer != 0) {

                playSoundIfEnabled(8);

            } else {

                playSoundIfEnabled(9);

            }

        }

        messageActive = true;
        reloadImage = true;

        String message = displayNames[currentPlayer] + " " + display.midlet.getString("WINS_THE") + " ";

        // The ordinal comes from the total number of legs played, up to seven.
        if (legsWon[0] + legsWon[1] == 1) {

            message += display.midlet.getString("FIRST_LEG");

        } else if (legsWon[0] + legsWon[1] == 2) {

            message += display.midlet.getString("SECOND_LEG");

        } else if (legsWon[0] + legsWon[1] == 3) {

            message += display.midlet.getString("THIRD_LEG");

        } else if (legsWon[0] + legsWon[1] == 4) {

            message += display.midlet.getString("FOURTH_LEG");

        } else if (legsWon[0] + legsWon[1] == 5) {

            message += display.midlet.getString("FIFTH_LEG");

        } else if (legsWon[0] + legsWon[1] == 6) {

            message += display.midlet.getString("SIXTH_LEG");

        } else if (legsWon[0] + legsWon[1] == 7) {

            message += display.midlet.getString("SEVENTH_LEG");

        }

        if (legsWon[0] == matchLegs || legsWon[1] == matchLegs) {

            message += ", " + display.midlet.getString("AND_THE_MATCH");

        }

        message += "!";

        setMessage(message);

        // Shown for 35 frames. When it closes in 501, paintMessage starts the next leg, or returns
        // to the title once matchLegs is reached.
        characterIndex = 1;
        messageCountdown = 35;

    }

    public final void setupDartFlight() {

        // Bull-view aim: a random point near the centre, from skillLevel * 4 pixels short to one
        // pixel less than that beyond. Example: novice, skill 8, lands from 32 left to 31 right of
        // the centre.
        aimX = (boardWidth / 2) - (skillLevel * 4) + randomInt(skillLevel * 8);
        aimY = (boardHeight / 2) - (skillLevel * 4) + randomInt(skillLevel * 8);
        // Board centre in the chosen ninth, computed the same way as in paintAim.
        originX = -(boardColumn - 2) * (boardWidth / 2);
        originY = -(boardRow - 2) * (boardHeight / 2);

        int mistakeFactor = skillLevel;
        int spreadMultiplier = skillSpread;
        int spreadBonus = skillJitter;

        // Default radius is halfway between the treble and double rings, in the single area: 60 +
        // (93 - 60) / 2 = 76. A double aims at 95 and the treble flag at 57, inside the treble
        // band.
        aimRadius = (trebleOuterRadius + ((doubleInnerRadius - trebleOuterRadius) / 2));

        if (targetIsDouble) {

            aimRadius = doubleInnerRadius + ((doubleOuterRadius - doubleInnerRadius) / 2);

        } else if (targetIsTreble) {

            aimRadius = trebleInnerRadius + ((trebleOuterRadius - trebleInnerRadius) / 2);

        }

        // Doubles are aimed more tightly: both spreads drop by 2, though not below 1, and
        // mistakeFactor drops by 1.
        if (targetIsDouble) {

            spreadMultiplier -= 2;

            if (spreadMultiplier < 1) {

                spreadMultiplier = 1;

            }

            spreadBonus -= 2;

            if (spreadBonus < 1) {

                spreadBonus = 1;

            }

            mistakeFactor--;

        }

        // Radius error is spread over mistakeFactor * spreadMultiplier either side of the aim.
        // Example: a novice single gives 8 * 9 = 72, so 76 - 72 plus 0..143, which is 4 to 147
        // before clamping.
        aimRadius -= (mistakeFactor * (spreadMultiplier));
        aimRadius += randomInt(mistakeFactor * (spreadMultiplier * 2));

        // Clamped to 10..104, so a dart thrown from a zoomed view never reaches a bull and can
        // land up to 7 pixels outside the board.
        if (aimRadius > doubleOuterRadius + 7) {

            aimRadius = doubleOuterRadius + 7;

        }

        if (aimRadius <= outerBullRadius) {

            aimRadius = (outerBullRadius + 1);

        }

        // Angle error works the same way, using spreadBonus. Example: an amateur aiming at segment
        // 10 gets 180 - 24 plus 0..47, so 156 to 203 degrees.
        aimAngle = targetSector * 18;

        aimAngle -= (mistakeFactor * (spreadBonus));
        aimAngle += randomInt(mistakeFactor * (spreadBonus * 2));

        computeSinCos(aimAngle);

    }

    public final void updateTurn(Graphics g) {

        if (gameState == 17) {

            // State 17 waits while a bubble is up; its timers run only after the bubble clears.
            if (messageActive) {

                return;

            }

            setClipRect(g, 0, 0, boardWidth, boardHeight);

            if (matchStarting) {

                // Bull-off result: at 25, ten frames after state 17 began at 35, the first thrower
                // is announced.
                if (stateTimer == 25) {

                    messageActive = true;
                    reloadImage = true;

                    setMessage(displayNames[currentPlayer] + " " + display.midlet.getString("TO_THROW_FIRST") + ".");

                    characterIndex = 1;
                    messageCountdown = 35;

                }

                stateTimer--;

                // When the timer ends, so does the bull-off: scores become 501, the winner is
                // remembered as the leg's starter, and the turn starts without switching player.
                if (stateTimer == 0) {

                    messageCountdown = 0;

                    currentImage = null;
                    lastPlayer = currentPlayer;
                    matchStarting = false;
                    scores[1] = scores[0] = 501;

                    renderBackground();
                    startTurn(false);

                }

            } else {

                if (scoreMode) {

                    // Bust: BUST! is shown until the timer runs out, then the turn passes without
                    // the score changing.
                    if (bust) {

                        captionTimer = 0;


                        drawShadowedText(g, display.midlet.getString("BUST!"), boardWidth / 2, boardHeight / 2, Graphics.TOP | Graphics.HCENTER, true, 0xff0000);

                        stateTimer--;

                        if (stateTimer < 0) {

                            startTurn(true);

                        }

                    } else if (roundTotal > 0) {

                        // After the delay, the round total drains into the score 4 points a frame,
                        // then 1 at a time. Example: 10 goes to 6, 2, 1 and 0 over four frames,
                        // and the score drops by the same amounts.
                        stateTimer--;

                        if (stateTimer < 0) {

                            // Count the round total down into the score
                            if (roundTotal - 4 > 0) {

                                roundTotal -= 4;
                                scores[currentPlayer] -= 4;

                            } else {

                                roundTotal--;
                                scores[currentPlayer]--;

                            }

                        }

                    } else if (roundTotal == 0 && stateTimer <= 0) {

                        // Once the total has drained, roundEndTimer gives a pause before winLeg on
                        // a double finish, or before the turn passes.
                        roundEndTimer--;

                        if (roundEndTimer < 0) {

                            if (!bust && hitMultiplier == 2 && scores[currentPlayer] == 0) {

                                winLeg();

                            } else {

                                startTurn(true);

                            }

                        }

                    }

                }

                // Round-the-clock: when stateTimer runs out after a leg win, both targets reset
                // and the player who did not start the last leg starts the next. Once the match is
                // won, play returns to the title; without a leg win the turn passes.
                if (nextMode) {

                    stateTimer--;

                    if (stateTimer < 0) {

                        if (legWon == true) {

                            if (legsWon[currentPlayer] != matchLegs) {
                                nextTargets[0] = nextTargets[1] = 1;

                                if (lastPlayer == 0) {

                                    currentPlayer = 1;
                                    lastPlayer = 1;

                                } else {

                                    currentPlayer = 0;
                                    lastPlayer = 0;

                                }

                                startTurn(false);

                            } else {

                                showTitle();

                            }

                        } else {

                            startTurn(true);

                        }

                    }

                }

            }

        }

    }

    public final void paintMessage(Graphics g) {

        if (messageActive) {

            // The character image for characterIndex is loaded only when reloadImage is set; if
            // loading fails it is left null.
            if (reloadImage) {

                currentImage = null;

                try {

                    currentImage = Image.createImage("/character" + characterIndex + ".png");

                } catch (Exception e) {
                }

                reloadImage = false;

            }

            int adjustX = 0, adjustY = 0;

            // Narrow bubbles move 20 pixels to the right.
            if (textWidth < 60) {

                adjustX = 20;

            }

            setClipRect(g, 0, 0, screenWidth, screenHeight);

            g.drawImage(currentImage, 0, screenHeight - adjustY, Graphics.BOTTOM | Graphics.LEFT);

            // Bubble top: 60 pixels for the character, plus the padding and the text height, up
            // from the bottom. Example: a 208-pixel screen with one 12-pixel line gives 208 - 60 -
            // 12 - 3 - 12 = 121.
            panelTop = screenHeight - 60 - boxPadding * 2 - 3 - textHeight - adjustY;

            g.setColor(0xffffff);
            // Two white rectangles overlap in a cross; the corner images fill the gaps, and black
            // lines draw the straight edges.
            g.fillRect(adjustX + panelPadding, panelTop + boxPadding, textWidth + (boxPadding * 2), textHeight);
            g.fillRect(adjustX + panelPadding + boxPadding, panelTop, textWidth, textHeight + (boxPadding * 2));

            g.setColor(0);
            g.drawLine(adjustX + panelPadding + boxPadding, panelTop, adjustX + panelPadding + textWidth + boxPadding, panelTop);
            g.drawLine(adjustX + panelPadding + boxPadding, panelTop + (boxPadding * 2) + textHeight - 1, adjustX + panelPadding + textWidth + boxPadding, panelTop + (boxPadding * 2) + textHeight - 1);
            g.drawLine(adjustX + panelPadding, panelTop + boxPadding, adjustX + panelPadding, panelTop + boxPadding + textHeight);
            g.drawLine(adjustX + panelPadding + textWidth + (boxPadding * 2) - 1, panelTop + boxPadding, adjustX + panelPadding + textWidth + (boxPadding * 2) - 1, panelTop + boxPadding + textHeight);

            // The pointer sits at a fixed x of 52, just below the bubble.
            g.drawImage(speechPointer, 52, panelTop + (boxPadding * 2) + textHeight - 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(speechTopLeft, adjustX + panelPadding, panelTop, Graphics.TOP | Graphics.LEFT);
            g.drawImage(speechTopRight, adjustX + panelPadding + textWidth + boxPadding, panelTop, Graphics.TOP | Graphics.LEFT);
            g.drawImage(speechBottomLeft, adjustX + panelPadding, panelTop + textHeight + boxPadding, Graphics.TOP | Graphics.LEFT);
            g.drawImage(speechBottomRight, adjustX + panelPadding + textWidth + boxPadding, panelTop + textHeight + boxPadding, Graphics.TOP | Graphics.LEFT);

            // Lines are one pixel farther apart than the font height, drawn in black with no
            // shadow.
            int lineSep = font.getHeight() + 1;
            int textTop = panelTop + boxPadding;

            for (int i = 0; i < messageLineCount; i++) {

                drawShadowedText(g, messageLines[i], adjustX + panelPadding + boxPadding, textTop + (i * lineSep), Graphics.LEFT | Graphics.TOP, false, 0);
                System.out.println(messageLines[i]);

            }

            // Rules and controls pages have no countdown; they advance when fire is pressed.
            if (messageCountdown > 0 && !showRules && !showControls) {

                messageCountdown--;

                // Closing the bubble also asks for the name and score to be repainted. In 501, a
                // won leg then resets both scores, and either ends the match at the title or
                // starts the next leg with the other player starting.
                if (messageCountdown == 0) {

                    currentImage = null;
                    drawNameBox = true;
                    messageActive = false;
                    drawScore = true;

                    if (legWon && scores[currentPlayer] == 0) {

                        scores[1] = scores[0] = 501;

                        if (legsWon[currentPlayer] == matchLegs) {

                            showTitle();

                        } else {

                            if (lastPlayer == 0) {

                                currentPlayer = 1;
                                lastPlayer = 1;

                            } else {

                                currentPlayer = 0;
                                lastPlayer = 0;

                            }

                            startTurn(false);

                        }

                    }

                }

            }

            // During the introduction, once 35 of its 70 frames remain and no dart has been
            // thrown, the text switches to the aim-for-the-bull prompt for the remaining frames.
            if (matchStarting && messageCountdown == 35 && dartsThrown == -1) {

                reloadImage = true;
                drawScore = true;
                setMessage(display.midlet.getString("AIM_FOR_BULL"));
                characterIndex = 1;

            }

        }

    }

    /**
     * Acts on a fire press, or on the timer running out, according to gameState and menuIndex,
     * then resets the menu row where the new state needs it.
     */
    public final void handleFire() {

        switch (gameState) {

            case 1:

                // Title: skip the rest of the wait.
                if (frameCountdown > 0) {

                    frameCountdown = 0;

                }

                break;
            case 2:

                // Main menu rows: play, options, rules, controls, credits, quit.
                switch (menuIndex) {

                    case 0:

                        gameState = 4;

                        break;
                    case 1:

                        gameState = 3;
                        redrawNeeded = true;
                        menuIndex = 0;

                        break;
                    case 2:

                        // The house rules show RULES_0 to RULES_4, one page per press, and the
                        // press after the last page closes the bubble.
                        if (showRules) {

                            ruleLine++;
                            if (ruleLine > 4) {
                                showRules = false;
                                currentImage = null;
                            } else {

                                setMessage(display.midlet.getString("RULES_" + ruleLine));

                            }

                        } else {

                            characterIndex = 0;
                            setMessage(display.midlet.getString("RULES_0"));
                            System.out.println("Finished splitting text");
                            reloadImage = true;
                            messageActive = true;
                            showRules = true;
                            ruleLine = 0;
                        }

                        break;
                    case 3:

                        if (showControls) {

                            ruleLine++;
                            if (ruleLine > 4) {
                                showControls = false;
                                currentImage = null;
                            } else {

                                setMessage(display.midlet.getString("CONTROLS_" + ruleLine));

                            }

                        } else {

                            characterIndex = 0;
                            setMessage(display.midlet.getString("CONTROLS_0"));
                            reloadImage = true;
                            messageActive = true;
                            showControls = true;
                            ruleLine = 0;

                        }

                        break;
                    case 4:

                        // Credits set menuIndex to 4 so the pointer rests on BACK.
                        gameState = 9;
                        menuIndex = 4;
                        redrawNeeded = true;

                        break;
                    case 5:

                        // Settings are saved before the app exits.
                        saveSettings();
                        display.midlet.exitApp();
                        break;

                }
                break;
            case 3:

                // Options: the toggles repaint at once, and BACK returns to the main menu.
                redrawNeeded = true;

                switch (menuIndex) {

                    case 0:

                        if (soundOn == 1) {

                            soundOn = 0;

                        } else {

                            soundOn = 1;

                        }

                        break;
                    case 1:

                        if (timerOn == 1) {

                            timerOn = 0;

                        } else {

                            timerOn = 1;

                        }

                        break;
                    case 2:

                        gameState = 2;

                        break;

                }
                break;
            case 4:

                // Both flags are cleared first, so at most one mode ends up set.
                scoreMode = false;
                nextMode = false;

                gameState = 5;

                switch (menuIndex) {

                    case 0:

                        scoreMode = true;

                        break;
                    case 1:

                        nextMode = true;

                        break;
                    case 2:

                        gameState = 2;

                        break;

                }
                break;
            case 5:

                // Choosing an opponent leads to name entry with the pointer on CONTINUE. menuIndex
                // 4 survives because the reset at the end of this method skips state 6.
                gameState = 6;
                nameCursor = 0;
                redrawNeeded = true;
                currentPlayer = 0;

                int r = 0;

                switch (menuIndex) {

                    case 0:

                        vsComputer = true;

                        // The computer gets a random name from NAME_0 to NAME_9.
                        r = randomInt(10);

                        enteredName = display.midlet.getString("NAME_" + r);

                        break;
                    case 1:

                        vsComputer = false;
                        displayNames[1] = playerNames[1];

                        break;
                    case 2:

                        gameState = 4;

                        break;

                }

                menuIndex = 4;

                break;
            case 6:

                switch (menuIndex) {

                    case 3:

                        // Row 3 switches between moving the pointer and editing the name's
                        // characters.
                        nameEditing = !nameEditing;

                        break;
                    case 4:

                        // CONTINUE: against the CPU it goes to the skill menu. With two humans the
                        // second name comes next, then the match length.
                        if (vsComputer) {

                            gameState = 7;

                        } else {

                            if (currentPlayer == 0) {

                                currentPlayer = 1;
                                redrawNeeded = true;

                            } else {

                                gameState = 8;

                            }

                            nameCursor = 0;

                        }

                        break;
                    case 5:

                        // BACK: from the second name it returns to the first, and from the first
                        // to the opponent menu.
                        if (currentPlayer == 0) {

                            gameState = 5;

                        } else {

                            currentPlayer = 0;
                            redrawNeeded = true;

                        }

                        nameCursor = 0;

                        break;

                }
                break;
            case 7:

                switch (menuIndex) {

                    case 4:

                        gameState = 6;
                        menuIndex = 4;
                        redrawNeeded = true;

                        break;
                    default:

                        gameState = 8;

                        switch (menuIndex) {

                            // Lower values make the computer's darts land closer to where it aims;
                            // pro uses 4, 5 and 2.
                            case 0:

                                skillLevel = 8;
                                skillSpread = 9;
                                skillJitter = 5;
                                break;
                            case 1:

                                skillLevel = 6;
                                skillSpread = 8;
                                skillJitter = 4;
                                break;
                            case 2:

                                skillLevel = 5;
                                skillSpread = 7;
                                skillJitter = 3;
                                break;
                            case 3:

                                skillLevel = 4;
                                skillSpread = 5;
                                skillJitter = 2;
                                break;

                        }

                        break;

                }
                break;
            case 8:

                switch (menuIndex) {

                    case 4:

                        if (vsComputer) {

                            gameState = 7;

                        } else {

                            gameState = 5;

                        }

                        break;
                    default:

                        // Rows 0 to 3 need 1 to 4 legs to win, matching the 1, 3, 5 and 7 legs
                        // shown. Example: row 2, 5 legs, needs 3 wins.
                        matchLegs = menuIndex + 1;

                        currentPlayer = 0;
                        matchStarting = true;

                        displayNames[0] = playerNames[0].trim();

                        if (vsComputer) {

                            displayNames[1] = enteredName.trim();

                        } else {

                            displayNames[1] = playerNames[1].trim();

                        }

                        // A computer name that equals the player's is redrawn until the two
                        // differ.
                        if (vsComputer && displayNames[0].equals(displayNames[1])) {

                            do {

                                r = randomInt(10);
                                displayNames[1] = display.midlet.getString("NAME_" + r);
                                displayNames[1] = displayNames[1].trim();

                            } while (displayNames[0].equals(displayNames[1]));

                        }

                        // With matchStarting set, startTurn begins the bull-off.
                        startTurn(false);

                        break;

                }

                break;
            case 9:

                gameState = 2;

                break;
            case 15:

                // Whole-board view: for the computer, fire sets its wait to 0, so tickAutoThrow
                // later in the same frame switches to the zoomed view. For a human it zooms into
                // the highlighted ninth.
                if (vsComputer && currentPlayer != 0) {

                    if (vsComputer && currentPlayer == 1) {

                        actionTimer = 0;

                    }

                } else {

                    gameState = 16;
                    renderBackground();

                }

                break;
            case 16:

                // Zoomed view: a human throws. For the computer, setting the timer to 1 makes it
                // throw in the same frame, because paintFrame runs tickAutoThrow after this.
                // Setting max + 1 ends the landing pause, so the target is picked on the next
                // frame.
                if (!throwing) {

                    if (vsComputer && currentPlayer != 0) {

                        if (vsComputer && currentPlayer == 1) {

                            if (actionTimer > actionTimerMax) {

                                actionTimer = actionTimerMax + 1;

                            } else {

                                actionTimer = 1;

                            }

                        }

                    } else {

                        throwDart();

                    }

                }

                break;

        }

        // In a plain menu the pointer returns to the top row and the background is rebuilt. Name
        // entry, options, credits and an open rules or controls page keep their row.
        if (gameState != 6) {

            if (gameState != 3) {

                if (gameState != 9) {

                    if (!showRules && !showControls) {

                        menuIndex = 0;
                        redrawNeeded = true;

                    }

                }

            }

        }

        // Cleared last, after any state change above.
        fireKeyPressed = false;

    }

    public final void moveUp() {

        switch (gameState) {

            // Name entry: while editing, up changes the character under the cursor on the next
            // frame; otherwise it moves the menu pointer.
            case 6:

                if (nameEditing) {

                    nameCharUp = true;

                } else {

                    menuIndex--;

                }

                break;
            // On the board views only a human can move the view.
            case 15:

                if (!vsComputer || currentPlayer == 0) {

                    moveCursor(0, -1);

                }

                break;
            case 16:

                if (!vsComputer || currentPlayer == 0) {

                    moveCursor(0, -1);

                }

                break;
            // Other menus move up unless a rules or controls page or the credits are showing;
            // paintFrame wraps the index.
            default:

                if (!showRules && !showControls) {

                    if (gameState != 9) {

                        menuIndex--;

                    }

                }

                break;

        }

        upKeyPressed = false;

    }

    public final void moveDown() {

        switch (gameState) {

            // Mirrors moveUp in the opposite direction.
            case 6:

                if (nameEditing) {

                    nameCharDown = true;

                } else {

                    menuIndex++;

                }

                break;
            case 15:

                if (!vsComputer || currentPlayer == 0) {

                    moveCursor(0, 1);

                }

                break;
            case 16:

                if (!vsComputer || currentPlayer == 0) {

                    moveCursor(0, 1);

                }
                break;
            default:

                if (!showRules && !showControls) {

                    if (gameState != 9) {

                        menuIndex++;

                    }

                }

                break;

        }

        downKeyPressed = false;

    }

    public final void moveLeft() {


        switch (gameState) {

            // Options: left or right on a toggle row flips it through handleFire; the BACK row
            // ignores it.
            case 3:


                if (menuIndex < menuLength -
                        1) {

                    handleFire();

                }

                break;
            // The name cursor wraps over the eight slots.
            case 6:

                nameCursor--;

                if (nameCursor < 0) {

                    nameCursor = 7;

                }

                break;
            // On both board views left moves a human's view one column.
            case 15:
            case 16:

                if (!vsComputer || currentPlayer == 0) {

                    moveCursor(-1, 0);

                }

                break;

        }

        leftKeyPressed = false;

    }

    public final void moveRight() {

        // Mirrors moveLeft in the opposite direction.
        switch (gameState) {

            case 3:

                if (menuIndex < menuLength -
                        1) {

                    handleFire();

                }

                break;
            case 6:

                nameCursor++;

                if (nameCursor > 7) {

                    nameCursor = 0;

                }

                break;
            case 15:
            case 16:

                if (!vsComputer || currentPlayer == 0) {

                    moveCursor(1, 0);

                }

                break;

        }

        rightKeyPressed = false;

    }

    public final int drawShadowedText(Graphics g, String text, int drawX, int drawY, int anchor, boolean shadow, int color) {

        // Positions text by its vertical middle, plus textOffsetY. Example: a font height of 12
        // puts the top at drawY + 5 - 6 + 4 = drawY + 3.
        drawY = drawY + 5;

        g.setFont(font);

        int fHeight = font.getHeight();
        int fWidth = font.stringWidth(text);

        int y = drawY - (fHeight / 2);

        // The optional black shadow sits one pixel down and right and is drawn first, so the
        // coloured text covers it.
        if (shadow) {

            g.setColor(0);
            g.drawString(text, drawX + 1 + textOffsetX, y + 1 + textOffsetY, anchor);

        }

        g.setColor(color);
        g.drawString(text, drawX + textOffsetX, y + textOffsetY, anchor);

        // Returns the text's width in the font.
        return fWidth;

    }

    // Fixed-point sine and cosine (scaled by 1024) from a Taylor series
    public final void computeSinCos(int angle) {

        // Brings the angle into -180..180 so the series stays accurate.
        while (angle > 180) {

            angle -= 360;

        }

        while (angle < -180) {

            angle += 360;

        }

        // Converts degrees to radians scaled by 1024, since 143 / 8 is close to 1024 * pi / 180.
        // Example: 90 gives 1608.
        int x = (angle * 143) >> 3;
        int fa = 1;

        sinValue = 0;
        cosValue = 1024;

        // xx steps through x^i / i! scaled by 1024. Odd terms go to the sine and even terms to the
        // cosine, with the sign flipping after each sine term, nine terms in all. Example: 90
        // degrees gives a sinValue near 1024 and a cosValue near 0.
        for (int i = 1, xx = x, fi = i + 1; i < 10; i++, xx = ((xx * x) / fi) >> 10, fi++) {

            if ((i & 1) == 1)
            {
                sinValue += xx * fa;
                fa = -fa;

            } else
            {

                cosValue += xx * fa;

            }

        }

    }

    // Fixed-point angle of the vector (x, y), in sixteenths of a degree
    public final int computeAngle(int x, int y) {
        // The zero vector has no direction and returns 0.
        if (x == 0 && y == 0) {
            return 0;
        }

        // Scales the vector up or down so its larger component is between 2048 and 4096, which
        // keeps the ratio below precise without overflowing x*x + y*y.
        while (x < 2048 && y < 2048 && x > -2048 && y > -2048) {
            x = x << 1;
            y = y << 1;

        }

        while (x > 4096 || y > 4096 || x < -4096 || y < -4096) {
            x = x >> 1;
            y = y >> 1;

        }

        int dist = sqrt((x * x) + (y * y));
        int absX = x > 0 ? x : -x;
        int absY = y > 0 ? y : -y;
        // Measures from the axis of the larger component, so the angle off that axis is at most 45
        // degrees, where two series terms stay close. q is the sine of that off-axis angle, scaled
        // by 1024.
        int angle = (absY > absX) ? 0 : -90;
        int q = (absY > absX) ? x : y;
        q = (q << 10) / dist;

        // The base angle picks the quadrant: 0 or 180 around the vertical axis, -90 or 90 around
        // the horizontal, with the sign of q flipped to match.
        if (absY > absX) {
            if (y > 0) {
                angle += 180;

            } else {
                q = -q;
            }

        } else if (x > 0) {
            angle += 180;
        } else {
            q = -q;

        }

        // a is q + q^3 / 6, the first two terms of the arcsine series in 1024-scaled radians,
        // since 171 / 1024 is close to 1/6.
        int a = q + ((((q * ((q * q) >> 8)) >> 10) * 171) >> 12);
        // The base in degrees times 16, plus a converted to sixteenths of a degree as a * 128 /
        // 143. Example: (0, 100) scales to (0, 3200), q is 0, and the result is 180 * 16 = 2880.
        angle = (angle << 4) + (((absY > absX) ? -1 : 1) * (((a << 7)) / 143));

        return angle;

    }

    // Integer square root by Newton iteration
    public static int sqrt(int y) {
        // Starts from y itself, so 0 and negative inputs come back unchanged.
        int z = y;

        if (y > 0) {
            int x = 0;

            // Newton steps fall toward the root and stop once they no longer decrease, which gives
            // the floor. Example: 10 goes 10, 5, 3, then 3 again, so the result is 3.
            do {
                x = z;
                z = (y / x + x) >> 1;
            } while (z < x && z > 0);
        }

        return z;

    }

    /**
     * The modulus must be positive; a modulus of 0 throws ArithmeticException.
     */
    public static int randomInt(int modulus) {
        return Math.abs(random.nextInt()) % modulus;
    }

    public final void buildStrips() {
        // Builds the framed side and bottom strips from the panelSections sheet, read as 5-pixel
        // tiles: column 0 left, 1 middle, 2 right; row 0 top, row 1 sides, row 2 lower edges, row
        // 3 lower corners. Each tile is copied by clipping a 5x5 cell and offsetting the whole
        // sheet.
        sideStrip = Image.createImage(sideStripWidth, sideStripHeight);
        bottomStrip = Image.createImage(bottomStripWidth, bottomStripHeight);
        Graphics gSide = sideStrip.getGraphics();
        Graphics gBottom = bottomStrip.getGraphics();

        int size = 5;

        gSide.setColor(0);
        gBottom.setColor(0);
        gSide.fillRect(0, 0, sideStripWidth, sideStripHeight);
        gBottom.fillRect(0, 0, bottomStripWidth, bottomStripHeight);

        // Across the side strip: the top edge, a divider at boardHeight separating the score
        // column from the timer cell, and the bottom edge.
        for (int index = 0; index < sideStripWidth / size; index++) {

            gSide.setClip(index * size, 0, size, size);
            gSide.drawImage(panelSections, index * size - size, 0, Graphics.TOP | Graphics.LEFT);
            gSide.setClip(index * size, sideStripHeight - bottomStripHeight - 1, size, size);
            gSide.drawImage(panelSections, index * size - size, sideStripHeight - bottomStripHeight - (2 * size) - 1, Graphics.TOP | Graphics.LEFT);
            gSide.setClip(index * size, sideStripHeight - size - 1, size, size);
            gSide.drawImage(panelSections, index * size - size, sideStripHeight - (3 * size) - 1, Graphics.TOP | Graphics.LEFT);

        }

        // Left and right edges down the full height.
        for (int index = 0; index < sideStripHeight / size; index++) {

            gSide.setClip(0, index * size, size, size);
            gSide.drawImage(panelSections, 0, index * size - size, Graphics.TOP | Graphics.LEFT);
            gSide.setClip(sideStripWidth - size, index * size, size, size);
            gSide.drawImage(panelSections, sideStripWidth - (3 * size), index * size - size, Graphics.TOP | Graphics.LEFT);

        }

        // Corners are drawn last so they cover the edge tiles, including both ends of the divider.
        gSide.setClip(0, 0, size, size);
        gSide.drawImage(panelSections, 0, 0, Graphics.TOP | Graphics.LEFT);
        gSide.setClip(sideStripWidth - size, 0, size, size);
        gSide.drawImage(panelSections, sideStripWidth - (3 * size), 0, Graphics.TOP | Graphics.LEFT);
        gSide.setClip(0, sideStripHeight - bottomStripHeight - 1, size, size);
        gSide.drawImage(panelSections, 0, sideStripHeight - bottomStripHeight - (3 * size) - 1, Graphics.TOP | Graphics.LEFT);
        gSide.setClip(sideStripWidth - size, sideStripHeight - bottomStripHeight - 1, size, size);
        gSide.drawImage(panelSections, sideStripWidth - (3 * size), sideStripHeight - bottomStripHeight - (3 * size) - 1, Graphics.TOP | Graphics.LEFT);
        gSide.setClip(0, sideStripHeight - size - 1, size, size);
        gSide.drawImage(panelSections, 0, sideStripHeight - (4 * size) - 1, Graphics.TOP | Graphics.LEFT);
        gSide.setClip(sideStripWidth - size, sideStripHeight - size - 1, size, size);
        gSide.drawImage(panelSections, sideStripWidth - (3 * size), sideStripHeight - (4 * size) - 1, Graphics.TOP | Graphics.LEFT);

        // Bottom strip: top and bottom edges first, then the sides and corners in the same way.
        for (int index = 0; index < bottomStripWidth / size; index++) {

            gBottom.setClip(index * size, 0, size, size);
            gBottom.drawImage(panelSections, index * size - size, 0, Graphics.TOP | Graphics.LEFT);
            gBottom.setClip(index * size, bottomStripHeight - size, size, size);
            gBottom.drawImage(panelSections, index * size - size, bottomStripHeight - (3 * size), Graphics.TOP | Graphics.LEFT);

        }

        for (int index = 0; index < bottomStripHeight / size; index++) {

            gBottom.setClip(0, index * size, size, size);
            gBottom.drawImage(panelSections, 0, index * size - size, Graphics.TOP | Graphics.LEFT);
            gBottom.setClip(bottomStripWidth - size, index * size, size, size);
            gBottom.drawImage(panelSections, bottomStripWidth - (3 * size), index * size - size, Graphics.TOP | Graphics.LEFT);

        }

        gBottom.setClip(0, 0, size, size);
        gBottom.drawImage(panelSections, 0, 0, Graphics.TOP | Graphics.LEFT);
        gBottom.setClip(bottomStripWidth - size, 0, size, size);
        gBottom.drawImage(panelSections, bottomStripWidth - (3 * size), 0, Graphics.TOP | Graphics.LEFT);
        gBottom.setClip(0, bottomStripHeight - size, size, size);
        gBottom.drawImage(panelSections, 0, bottomStripHeight - (4 * size), Graphics.TOP | Graphics.LEFT);
        gBottom.setClip(bottomStripWidth - size, bottomStripHeight - size, size, size);
        gBottom.drawImage(panelSections, bottomStripWidth - (3 * size), bottomStripHeight - (4 * size), Graphics.TOP | Graphics.LEFT);

        // The sheet is dropped to free memory, so a second call would have no sheet to draw from.
        panelSections = null;


    }



    // Draws text from the chalk font sheet: 24 glyphs of 6x13 per row, starting at '!'
    public final void drawBitmapText(Graphics g, String text, int renderX, int renderY, int justification) {

        int x = 0, y = 0, b, t;
        t = renderX;

        // Only HCENTER | TOP centres, at 6 pixels per character; any other anchor is treated as
        // top-left.
        if (justification == (Graphics.HCENTER | Graphics.TOP)) {

            t = renderX - ((text.length() * 6) / 2);

        }

        for (int c = 0; c < text.length(); c++) {

            // Glyph row and column come from the offset from '!'. Example: 'A' is 32, so row 1 (y
            // 13) and column 8 (x 48). A space gives -1: row 0 and x -6, which places the sheet
            // just right of the clip, so nothing is drawn.
            b = text.charAt(c) - 33;
            y = (b / 24) * 13;

            if (b < 24) {

                x = b * 6;

            } else if (b < 48) {

                x = (b - 24) * 6;

            } else if (b < 72) {

                x = (b - 48) * 6;

            } else {

                x = (b - 72) * 6;

            }

            // Clip one 6x13 cell and shift the sheet so the wanted glyph lands in it.
            setClipRect(g, t + (c * 6), renderY, 6, 13);
            g.drawImage(chalkFont, t + (c * 6) - x, renderY - y, Graphics.TOP | Graphics.LEFT);

        }


    }

    public final String rotateLetter(String word, int change) {

        // Rebuilds the name from its first eight characters, changing only the one at nameCursor;
        // the word must be at least eight characters long.
        String target = "";
        byte c = 0;
        int a = 0;

        for (c = 0; c < 8; c++) {
            if (c != nameCursor) {

                target += word.substring(c, c + 1);

            } else {

                // Adding the charset length before % keeps the index non-negative. Example: 'A'
                // with change -1 gives (0 - 1 + 69) % 69 = 68, the last character, 'z'. A
                // character not in the charset has index -1 and becomes 'A' going up.
                a = (charset.indexOf(word.substring(c, c + 1)) + change + charset.length()) % charset.length();
                target += charset.substring(
                        a, a + 1);


            }

        }

        return target;

    }

    // Splits the text into lines no wider than maxTextWidth
    public final void setMessage(String text) {

        // Text no wider than maxTextWidth stays on one line.
        int f = font.stringWidth(text);

        if (f > maxTextWidth) {

            char[] chars = text.toCharArray();
            int line = -1;
            int whiteSpace = font.charWidth(' ');
            int lastIndex = chars.length;
            // marks[k] is the index just before line k starts, with marks[0] = -1. The array holds
            // four slots for each maxTextWidth of text width, plus 3.
            int[] marks = new int[(f * 4) / maxTextWidth + 3];
            int[] lineWidths = new int[marks.length - 1];
            marks[0] = -1;
            int width = 0;
            for (int i = 0; i < lastIndex; i++) {

                if (chars[i] != ' ') {

                    width += font.charWidth(chars[i]);

                }
                if (i == lastIndex - 1 || chars[i] == ' ') {

                    if (line == -1 || lineWidths[line] + width + whiteSpace > maxTextWidth) {

                        line++;

                    } else {

                        lineWidths[line] += whiteSpace;

                    }

                    lineWidths[line] += width;
                    // A line ends at its space, or one past the last character.
                    marks[line + 1] = (i == lastIndex - 1) ? i + 1 : i;
                    width = 0;

                }

            }

            messageLines = new String[line + 1];

            for (int i = 0; i <= line; i++) {

                // Each line is the text between its two marks, without the separating space.
                messageLines[i] = new String(chars, marks[i] + 1, marks[i + 1] - marks[i] - 1);

            }

        } else {

            messageLines = new String[1];
            messageLines[0] = text;

        }

        messageLineCount = messageLines.length;

        // Bubble size: the widest line, and one font height per line.
        textWidth = 0;

        for (int i = 0; i < messageLineCount; i++) {

            if (font.stringWidth(messageLines[i]) > textWidth) {

                textWidth = font.stringWidth(messageLines[i]);

            }

        }

        textHeight = font.getHeight() * messageLineCount;

    }

    public final void requestRedraw() {

        // Flags every layer for repaint; an open rules or controls page is reopened with its
        // character image reloaded.
        redrawNeeded = true;
        drawNameBox = true;
        drawScore = true;

        if (showRules || showControls) {

            reloadImage = true;
            messageActive = true;

        }

    }

    public final void playSoundIfEnabled(int index) {

        // Skips when sound is off, when the player failed to load, or when that sound is already
        // playing, so a repeated event does not restart it.
        if (soundOn == 1 && sounds[index] != null && sounds[index].getState() != Player.STARTED) {

            playSound(index);

        }

    }

    public final void startSound(int index, boolean looping) {
        System.out.println("in startsound");
        // Switching sounds stops and frees the previous player, then prefetches this one;
        // replaying the same sound rewinds it if it is still running. Unlike playSoundIfEnabled,
        // this does not check for a null player.
        if (index != currentSound) {

            stopSound();

            try {
                sounds[index].prefetch();
            } catch (Exception me) {
                System.out.println("FAILED: exception for prefetch: " + me.toString());
            }

        } else
        {

            if (sounds[index].getState() == Player.STARTED) {
                try {
                    sounds[index].stop();
                    sounds[index].setMediaTime(0);
                } catch (MediaException me) {
                    System.out.println("FAILED: exception for stop: " + me.toString());
                }
            }

        }

        try {
            System.out.println("starting sound1");
            // A loop count of -1 repeats without end, and 1 plays once.
            if (looping) {
                sounds[index].setLoopCount(-1);
            } else {
                sounds[index].setLoopCount(1);
            }
            System.out.println("starting sound2");
            sounds[index].start();
            currentSound = index;
        } catch (MediaException me) {
            System.out.println("FAILED: exception for start: " + me.toString());
        }

    }

    public final void stopSound() {

        // stop leaves the player prefetched, so it is then deallocated to release its resources,
        // and currentSound is cleared.
        if (currentSound != -1) {
            if (sounds[currentSound].getState() == Player.STARTED) {
                try {
                    sounds[currentSound].stop();
                } catch (MediaException me) {
                    System.out.println("FAILED: exception for stop: " + me.toString());
                }
            }
            if (sounds[currentSound].getState() == Player.PREFETCHED) {
                sounds[currentSound].deallocate();
            }
            currentSound = -1;
        }

    }

    public final void playSound(int index) {

        startSound(index, false);

    }

    public final void setClipRect(Graphics g, int x, int y, int width, int height) {

        // Every painter sets its own clip first, because a clip left by the previous painter stays
        // on the shared Graphics.
        g.setClip(x, y, width, height);

    }

}
