package unnamed;

import game.Pinball;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Game canvas: draws the screens and handles key input.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static BitmapFont appState;

    public Hashtable cacheB;
    public Hashtable backSprites;

    public Vector cellList;
    public PhysicsWorld clock2;
    public int scrollY;
    public int frameCount;
    public Hashtable fontTable;
    public Hashtable cache;
    public Hashtable animTable;
    public int frameCounter;
    public Hashtable keys;
    public Hashtable activeEvents;

    public static byte currentState;

    public byte debugPhase;
    public byte debugSubF;
    public byte delayTicks2;
    public byte mode;
    public byte cursor3;
    public byte lastSuit;

    public int score;

    public Image background;
    public int digitWidth;
    public int digitHeight;
    public int commaWidth;
    public boolean soundOn = true;
    private byte bgPhase;

    public boolean isLocked;
    public byte fadeStep;
    public Image background2;
    public Image arrowImage;
    public Image buttonImage;
    public byte flags;
    public int screenWidth = 132;
    public int arrowOffset;
    public boolean arrowDirection;

    public InputHandler inputHandler;
    public Image buttonImageA;
    public Image aboutImage;
    public Image highScoreImage;
    public int lives2 = 6;
    public int pageCount2 = 0;
    public byte introState;
    public String secretCode;
    public int pendingY;
    public int count;
    public boolean blinkOn2 = true;
    public boolean isDirty;
    public int animFrame;
    public int coinCount;
    public int bgColor = 0;

    private int idleTicks = 0;

    public Animation focusBall;
    public Image[] digitImages;
    public int barWidth;
    public int barMax;
    public int loadProgress;

    public byte comboState;
    /**
     * scores and names are parallel arrays: index i of both is one table row, stored as point<i>
     * and name<i>.
     */
    public int[] scores = new int[8];
    public String[] names = new String[8];
    public int queueIndex;
    /**
     * This table must stay in descending order, because checkHighScore stops at the first entry
     * the score beats and insertScore shifts the entries below it down.
     */
    public final int[] defaultScores = {50000000, 20000000, 10000000, 7000000, 5000000, 3000000, 2000000, 1000000};
    public boolean isHintShown;
    public int hintTimer;
    public int ballCount;
    public int colCount;
    public int currentChar;
    public int blinkTimer2;
    public boolean cursorVisible = true;

    public static String configUrl;

    private boolean isInitialized;

    public GameListener leftButton, menuButton;

    private void paintMenu(Graphics g) {
        // All drawing assumes a fixed 132x176 screen, and each helper resets the clip to it after
        // drawing.
        g.setClip(0, 0, 132, 176);
        String[] items = Labels.menuItems;
        String onStr = Labels.onText;
        String offStr = Labels.offText;
        drawCover(g);
        String itemLabel = items[flags];
        // flags is the selected item index, and item 3 shows the sound state after its label.
        if (flags == 3) { // sound toggle
            if (soundOn) {
                itemLabel = itemLabel + " " + onStr;
            } else {
                itemLabel = itemLabel + " " + offStr;
            }
        }
        if (currentState == 2) {
            drawScrollingText(g, 18, 161, 96, itemLabel);
            drawArrow(g, 4 - arrowOffset, 158, 1);
            drawArrow(g, 119 + arrowOffset, 158, 0);
            if (arrowDirection) {
                // The arrows move outward up to 5 px and back, one pixel per frame.
                if (arrowOffset < 5) {
                    arrowOffset++;
                } else {
                    arrowDirection = false;
                }
            } else if (arrowOffset > 0) {
                arrowOffset--;
            } else {
                arrowDirection = true;
            }
        } else if (currentState == 6) {
            drawScrollingText(g, 18, 161, 96, Labels.scrollText);
            // In state 6, screenWidth moves left 2 px per frame until the text plus a 50 px gap
            // has passed x 0, then restarts at 132.
            if (screenWidth > -(appState.stringWidth(Labels.scrollText.toCharArray()) + 50)) {
                screenWidth -= 2;
            } else {
                screenWidth = 132;
            }
        }
    }

    private void drawScrollingText(Graphics g, int x, int y, int clipW, String text) {
        int visibleIdx = 0;
        int clipX = x;
        int totalWidth = 0;
        char[] chars = text.toCharArray();
        int i;
        for (i = 0; i < text.toCharArray().length; i++) {
            if (text.toCharArray()[i] != ' ') {
                appState.charWidth(text.toCharArray()[i]);
            }
        }
        // only characters inside the clip window are drawn; the rest are just measured
        for (i = 0; i < chars.length; i++) {
            // When idleTicks is 0 the text starts at the window centre, and it moves left 2 px per
            // frame. Each character is tested by its left edge only.
            int drawX = clipX + (clipW >> 1) - idleTicks;
            if (drawX + visibleIdx > clipX && drawX + visibleIdx < clipX + clipW) {
                visibleIdx += appState.drawChar(g, chars[i], drawX + visibleIdx, y + GameConstants.lineHeight / 2) + appState.charSpacing;
                totalWidth++;
            } else {
                // Characters outside the window still go through drawChar, with a null Graphics,
                // so that the returned advance keeps the later characters in place.
                visibleIdx += appState.drawChar(null, chars[i], drawX + visibleIdx, y + GameConstants.lineHeight / 2) + appState.charSpacing;
            }
        }
        if (totalWidth == 0) {
            // Once no character is visible, the text has fully left the window, so it restarts
            // near the right edge. With x 18 and clipW 96, idleTicks becomes -38 and the first
            // character starts at 18 + 48 + 38 = 104, which is 10 px inside the right edge at 114.
            idleTicks = -(clipW >> 1) + 10;
        } else {
            idleTicks += 2;
        }
        g.setClip(0, 0, 132, 176);
    }

    private void handleMenuKey(int key) {
        switch (key) {
            // The keys are Canvas game actions: 2 is LEFT, 5 is RIGHT and 8 is FIRE. The seven
            // items wrap between 0 and 6.
            case 2:
                if (flags > 0) {
                    flags--;
                } else {
                    flags = 6;
                }
                // Item 4 is skipped in both directions unless isInitialized is set, so the cursor
                // jumps between 3 and 5.
                if (!isInitialized && flags == 4) {
                    flags = 3;
                }
                // The scroll of the newly chosen label restarts from the window centre.
                idleTicks = 0;
                break;
            case 5:
                if (flags < 6) {
                    flags++;
                } else {
                    flags = 0;
                }
                if (!isInitialized && flags == 4) {
                    flags = 5;
                }
                idleTicks = 0;
                break;
            case 8:
                switch (flags) {
                    case 0:
                        startLoading((byte) 0);
                        break;
                    case 1:
                        pushState((byte) 10);
                        break;
                    case 2:
                        pushState((byte) 7);
                        buildList((byte) 7);
                        break;
                    case 3:
                        toggleSound();
                        break;
                    case 4:
                        if (configUrl != null) {
                            try {
                                Pinball.instance.platformRequest(configUrl);
                            } catch (ConnectionNotFoundException ex) {
                                ex.printStackTrace();
                            }
                            // The app is destroyed after item 4 whether or not the platform
                            // request succeeded.
                            Pinball.instance.destroyApp(true);
                        }
                        break;
                    case 5:
                        pushState((byte) 8);
                        buildList((byte) 8);
                        break;
                    case 6:
                        pushState((byte) 3);
                        debugSubF = 0;
                        break;
                    default:
                        break;
                }
                idleTicks = 0;
                break;
        }
    }

    private void paintTitleScreen(Graphics g) {
        g.setClip(0, 0, 132, 176);
        if (background2 != null) {
            g.drawImage(background2, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
        }
        int headerHeight = 0;
        int startY = 5;
        Image headerImg = null;
        if (buttonImageA != null && aboutImage != null) {
            switch (currentState) {
                case 7:
                    headerImg = buttonImageA;
                    g.drawImage(headerImg, 5, 5, 0);
                    headerHeight = headerImg.getHeight();
                    break;
                case 8:
                    headerImg = aboutImage;
                    g.drawImage(headerImg, 5, 5, 0);
                    headerHeight = headerImg.getHeight();
                    break;
                default:
                    break;
            }
            // This must match startY in buildList, so that the arrows and text line up with the
            // pages as they were laid out.
            startY = 5 + headerHeight + 2;
            if (inputHandler != null) {
                if (inputHandler.page > 0) {
                    drawArrow(g, 61, startY - 9 - 2, 2);
                }
                if (inputHandler.page < inputHandler.pages - 1) {
                    drawArrow(g, 61, 156, 3);
                }
                inputHandler.draw(g, lives2, startY);
            }
        }
        drawButton(g, null, "", 3, 109, 156);
    }

    private void buildList(byte type) {
        int view = 0;

        int textHeight2 = 0;
        int imgWidth2 = 0;
        int displayLines = 0, startY = 0;
        switch (type) {
            case 7:
                if (buttonImageA != null) {
                    view = buttonImageA.getHeight();
                } else {
                    view = 0;
                }
                startY = 5 + (view + 2);
                // This is the height left below the header, above the 20 px button row and one
                // spare line. Each page holds that many lines minus 4.
                displayLines = 176 - startY - 20 - GameConstants.lineHeight;
                imgWidth2 = 132 - lives2 * 2;
                textHeight2 = GameConstants.lineHeight;
                inputHandler = new InputHandler(Labels.helpPages, imgWidth2, textHeight2, displayLines / textHeight2 - 4, GameConstants.menuFont, true);
                break;
            case 8:
                if (aboutImage != null) {
                    view = aboutImage.getHeight();
                } else {
                    view = 0;
                }
                startY = 5 + (view + 2);
                displayLines = 176 - startY - 20 - GameConstants.lineHeight;
                String[] pages;
                (pages = Labels.aboutPages)[pages.length - 2] = Pinball.instance.getAppProperty("MIDlet-Version");
                imgWidth2 = 132 - lives2 * 2;
                textHeight2 = GameConstants.lineHeight;
                inputHandler = new InputHandler(pages, imgWidth2, textHeight2, displayLines / textHeight2 - 4, GameConstants.menuFont, true);
                break;
        }
        if (inputHandler != null) {
            // 16777215 is 0xFFFFFF, white.
            inputHandler.setup((byte) 3, 0, 16777215, 0);
        }
    }

    // Loading screen with progress bar
    private void paintLoading(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        barMax = 86;
        g.setColor(14595605);
        g.fillRect(22, 154, 88, 7);
        g.setColor(6553871);
        g.fillRect(23, 156, 86, 3);
        g.setColor(16004632);
        g.fillRect(23, 156, this.barWidth, 3);
        // The bar is drawn before barWidth is updated, so it shows the previous frame's value.
        // loadProgress runs from 0 to 10; for example, 5 gives 86 * 5 / 10 = 43 px.
        this.barWidth = this.barMax * this.loadProgress / 10;
        if (this.loadProgress >= 10) {
            // At 10 the state changes on this same frame.
            this.endState();
        }
    }

    private void releaseImages() {
        if (this.digitImages != null) {
            for (int i = 0; i < this.digitImages.length; i++) {
                this.digitImages[i] = null;
            }
        }
        this.digitImages = null;
        if (this.focusBall != null) {
            this.focusBall.sheet.image = null;
            this.focusBall = null;
        }
        this.focusBall = null;
        // Dropping the references first lets System.gc reclaim the digit images and the ball
        // sheet. The yield gives the collector a chance to run.
        System.gc();
        Thread.yield();
    }

    private void drawArrow(Graphics g, int x, int y, int dir) {
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/res/arrow.png");
            } catch (IOException ex) {
            }
        }
        g.setClip(x, y, 9, 9);
        // arrow.png is a strip of 9x9 frames, and the clip shows frame dir. Callers use 0 for the
        // arrow on the right, 1 on the left, 2 above a list and 3 below it.
        g.drawImage(arrowImage, x - dir * 9, y, 0);
        g.setClip(0, 0, 132, 176);
    }

    private void drawButton(Graphics g, String leftText, String rightText, int rightX, int leftX, int y) {
        if (buttonImage == null) {
            try {
                buttonImage = Image.createImage("/res/button.png");
            } catch (IOException ex) {
            }
        }
        // button.png holds two frames side by side. A non-null leftText draws the right half at
        // leftX, and a non-null rightText draws the left half at rightX. The text itself is never
        // drawn.
        int btnW = buttonImage.getWidth() / 2;
        int btnH = buttonImage.getHeight();
        if (leftText != null) {
            g.setClip(leftX, y, btnW, btnH);
            g.drawImage(buttonImage, leftX - btnW, y, 0);
        }
        if (rightText != null) {
            g.setClip(rightX, y, btnW, btnH);
            g.drawImage(buttonImage, rightX, y, 0);
        }
        g.setClip(0, 0, 132, 176);
    }

    private void startLoad() {
        switch (fadeStep) {
            case 0:
                try {
                    loadAssets();
                } catch (Exception e) {
                    log("load game error");
                    e.printStackTrace();
                }
                break;
            case 1:
                loadImages();
                break;
            case 2:
                loadImages();
                break;
        }
        // Progress is set to 10 even when loadAssets threw, so paintLoading still goes on to
        // endState.
        loadProgress = 10;
    }

    private void endState() {
        switch (fadeStep) {
            case 0:
                pushState((byte) 0);
                if (leftButton != null) {
                    leftButton.onGameStart();
                }
                break;
            case 1:
                pushState((byte) 2);
                if (leftButton != null) {
                    leftButton.onEvent(-1);
                }
                break;
            case 2:
                pushState((byte) 9);
                break;
        }
        isLocked = false;
        // Images are released only after the new state has been pushed.
        releaseImages();
    }

    private void paintHighScores(Graphics g) {
        g.setClip(0, 0, 132, 176);
        int view = 0;

        int textHeight2 = 0;
        Image titleImg = highScoreImage;
        if (titleImg != null) {
            view = titleImg.getHeight();
            if (background2 != null) {
                g.drawImage(background2, 0, 0, 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
            }
            g.drawImage(titleImg, 5, 5, 0);
            int startY = 5 + view + GameConstants.lineHeight;
            textHeight2 = GameConstants.lineHeight;
            // This counts the rows of 1.5 line heights that fit between the title and the bottom
            // 25 px. comboState is the first row shown, and handleScroll only raises it while
            // comboState + queueIndex is below 8.
            queueIndex = (176 - startY - 20 - 5) / (textHeight2 + textHeight2 / 2);
            for (int i = 0; i < queueIndex; i++) {
                if (i < 8) {
                    drawTextLine(g, "" + (i + comboState + 1) + "." + names[i + comboState] + " ", 0, startY, 0, 132, 10, GameConstants.menuFont, (byte) 0, true);
                    String strScore = "";
                    int k = firstGroupLength("" + scores[i + comboState]);
                    String score = "" + scores[i + comboState];
                    // insert thousands separators
                    for (int z = 0; z < score.length(); z++) {
                        strScore += score.substring(z, z + 1);
                        // k is the length of the leading digit group. A comma follows digit k and
                        // every third digit after it, but never the last digit. With k = 2,
                        // 50000000 becomes 50,000,000.
                        if (z + 1 >= k && (z + 1 - k) % 3 == 0 && z + 1 < score.length()) {
                            strScore += ",";
                        }
                    }
                    appState.stringWidth(("" + (i + comboState + 1) + "." + strScore + " ").toCharArray());
                    int startX = appState.stringWidth(("" + (i + comboState + 1) + "." + names[i + comboState] + " ").toCharArray());
                    drawTextLine(g, "" + strScore, startX - 5, startY, 0, 132 - startX, 10, GameConstants.menuFont, (byte) 1, true);
                    startY += textHeight2 + textHeight2 / 2;
                }
            }
            if (queueIndex + comboState < 8) {
                drawArrow(g, 61, 147, 3);
            }
            if (comboState > 0) {
                drawArrow(g, 61, 5 + view + GameConstants.lineHeight - 12, 2);
            }
        }
        drawButton(g, null, "", 3, 109, 156);
    }

    private void handleScroll(int keyCode, int scrollKey) {
        // keyCode 1 returns to the state saved in debugPhase. scrollKey 1 and 6, UP and DOWN, move
        // the first visible row.
        if (keyCode == 1) {
            pushState(this.debugPhase);
        } else {
            switch (scrollKey) {
                case 1:
                    if (comboState > 0) {
                        comboState--;
                    }
                    break;
                case 6:
                    if (comboState + queueIndex < 8) {
                        comboState++;
                    }
                    break;
            }
        }
    }

    private void resetScores() {
        for (int i = 0; i < scores.length; i++) {
            scores[i] = defaultScores[i];
            names[i] = "AAA";
        }
    }

    // Finds the rank the current score would take in the table
    private void checkHighScore() {
        hintTimer = 0;
        // hintTimer ends as the 1-based rank of the first entry the score beats, and a tie beats
        // nothing. If no entry is beaten, hintTimer ends at 8 and isHintShown keeps its old value.
        for (int i = 0; i < scores.length; i++) {
            hintTimer++;
            if (score > scores[i]) {
                isHintShown = true;
                return;
            }
        }
    }

    private void insertScore(String name) {
        if (isHintShown) {
            // The entries from the new rank down move one place and the last entry drops off. With
            // hintTimer 3, indices 2..6 move to 3..7 and the score goes in at index 2.
            for (int i = scores.length - 1; i > hintTimer - 1; i--) {
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
            }
            scores[hintTimer - 1] = score;
            names[hintTimer - 1] = name;
            saveScores();
        }
    }

    private void saveScores() {
        final ScoreStore store = new ScoreStore();
        // Record store errors are ignored, and the table then stays only in memory.
        try {
            store.open("highScore");
            for (int i = 0; i < scores.length; i++) {
                store.put("point" + i, "" + scores[i]);
                store.put("name" + i, names[i]);
            }
            store.close();
        } catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {
        } catch (RecordStoreFullException localRecordStoreFullException) {
        } catch (RecordStoreException localRecordStoreException) {
        }
    }

    private void paintIntroSequence(Graphics g) {
        // Only the top 27 px strip is repainted here.
        g.setClip(0, 0, 132, 27);
        g.setColor(this.bgColor);
        g.fillRect(0, 0, 132, 27);
        int stringWidth;

        switch (this.mode) {
            case 0:
                drawMenu(g);
                // Mode 0 lasts 21 frames and mode 1 lasts 31 frames before name entry starts in
                // mode 2.
                if (this.frameCounter < 20) {
                    this.frameCounter++;
                } else {
                    this.mode = 1;
                    this.frameCounter = 0;
                }
                break;
            case 1:
                drawScoreText(g);
                if (this.frameCounter < 30) {
                    this.frameCounter++;
                } else {
                    this.mode = 1;
                    this.frameCounter = 0;
                    this.mode = 2;
                }
                break;
            case 2:
                InputHandler inputHandler;
                (inputHandler = new InputHandler(Labels.scorePages, 132 - this.lives2 * 2, GameConstants.lineHeight, 1, GameConstants.menuFont, true)).setup((byte) 0, 0, 16777215, 0);
                inputHandler.draw(g, 0 + this.lives2, 1);

                String text = this.hintTimer + ". ";
                this.drawTextLine(g, text, 66, 1 + GameConstants.lineHeight, 0, 66, 1, GameConstants.menuFont, (byte) 0, true);

                stringWidth = appState.stringWidth(text.toCharArray());
                // Each letter slot advances by twice the width of W, so the letters keep fixed
                // positions whatever their own widths.
                for (int i = 0; i < this.buffer.length(); i++) {
                    if (i != this.ballCount) {
                        this.drawTextLine(g, String.valueOf(this.buffer.charAt(i)), 66 + stringWidth, 1 + GameConstants.lineHeight, 0, 66 - stringWidth, 1, GameConstants.menuFont, (byte) 0, true);
                    } else {
                        if (this.cursorVisible) {
                            this.drawTextLine(g, String.valueOf(this.buffer.charAt(i)), 66 + stringWidth, 1 + GameConstants.lineHeight, 0, 66 - stringWidth, 1, GameConstants.menuFont, (byte) 0, true);
                        }
                        if (this.cursorVisible) {
                            // The cursor letter is shown for about 10 frames, then hidden for
                            // about 10.
                            if (this.blinkTimer2 < 10) {
                                this.blinkTimer2++;
                            } else {
                                this.cursorVisible = false;
                            }
                        } else if (this.blinkTimer2 > 0) {
                            this.blinkTimer2--;
                        } else {
                            this.cursorVisible = true;
                        }
                    }
                    stringWidth += appState.stringWidth("W".toCharArray()) * 2;
                }
                break;
        }
    }

    private void handleNameKey(int key) {
        switch (key) {
            case 2:
                // LEFT cycles the letter under the cursor through A to Z and then space, wrapping
                // back to A.
                if (this.colCount < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1) {
                    this.colCount++;
                } else {
                    this.colCount = 0;
                }
                this.buffer.setCharAt(this.ballCount, "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.colCount));
                break;
            case 5:
                if (this.ballCount < this.buffer.length() - 1) {
                    this.ballCount++;
                } else {
                    this.ballCount = 0;
                }
                // The cursor wraps after the last slot. colCount is set to the letter now under
                // the cursor, so the next LEFT continues from that letter.
                this.currentChar = this.buffer.charAt(this.ballCount);
                for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length(); i++) {
                    if (this.currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(i)) {
                        this.colCount = i;
                        break;
                    }
                }
                break;
            case 1:
            case 6:
                break;
            case 8:
                // The name is stored only if checkHighScore set isHintShown.
                this.insertScore(this.buffer.toString());
                this.setScript((byte) 5);
                this.resetRound();
                break;
        }
    }

    private void resetName() {
        // The name starts as AAA with the cursor on the first slot, and colCount 0 matches A.
        this.buffer = new StringBuffer(new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).toString());
        this.ballCount = 0;
        this.colCount = 0;
    }

    private void loadScores() {
        final ScoreStore store = new ScoreStore();
        try {
            store.open("highScore");
            // A missing name0 means no table has been saved yet, so the defaults are used. Any
            // record store error leaves the arrays as they were.
            if (ScoreStore.getString("name0") == null) {
                resetScores();
            } else {
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = ScoreStore.getInt("point" + i, 0);
                    names[i] = ScoreStore.getString("name" + i);
                }
            }
            store.close();
        } catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {
        } catch (RecordStoreFullException localRecordStoreFullException) {
        } catch (RecordStoreException localRecordStoreException) {
        }
    }

    private void paintCodeScreen(Graphics g) {
        g.setClip(0, 0, 132, 27);
        g.setColor(this.bgColor);
        g.fillRect(0, 0, 132, 27);
        int textWidth;
        Random random = new Random();
        switch (this.introState) {
            case 0:
                this.drawLevelNumber(g, 2, (27 - this.digitHeight) / 2);
                textWidth = appState.stringWidth(Labels.titleText.toCharArray());
                this.drawTextLine(g, Labels.titleText, 132 - textWidth - 2, 1 + (27 - GameConstants.lineHeight) / 2, 0, 132 - (132 - textWidth - 2), 10, GameConstants.menuFont, (byte) 0, true);
                if (this.pendingY < 20) {
                    this.pendingY++;
                } else {
                    this.pendingY = 0;
                    this.introState = 1;
                }
                break;
            case 1:
                // random.nextInt() % 10 lies in -9..9, so Math.abs keeps each digit in 0..9. A
                // fresh code is drawn every frame of this phase, and only the one drawn on the
                // 51st frame is compared with the score.
                final String s = "" + Math.abs(random.nextInt() % 10);
                final String s2 = "" + Math.abs(random.nextInt() % 10);
                this.secretCode = s + s2;
                this.drawLevelNumber(g, 2, (27 - this.digitHeight) / 2);
                digitsWidth(Integer.parseInt(this.secretCode), 2);
                final String secretCode = this.secretCode;
                final int length = secretCode.length();
                int n;
                if (length % 3 == 0) {
                    n = length / 3 - 1;
                } else {
                    n = length / 3;
                }
                // The digits are right-aligned with a 2 px margin. n counts the separators and is
                // 0 for a two-digit code, so the width is 2 * (digitWidth + 2).
                this.drawDigits(g, this.background, secretCode, (132 - (length * (this.digitWidth + 2) + n * this.commaWidth) - 2), (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
                if (this.pendingY < 50) {
                    ++this.pendingY;
                } else {
                    this.pendingY = 0;
                    this.introState = 2;
                    // the code hits when it appears as two adjacent digits of the score
                    final String string = "" + this.score + "";
                    int n2 = 0;
                    while (true) {
                        if (n2 >= string.length() - 1) {
                            this.drawSideImages(g);
                            return;
                        }
                        if (this.secretCode.equals(string.substring(n2, n2 + 2))) {
                            break;
                        }
                        ++n2;
                    }
                    this.isDirty = true;
                    this.drawSideImages(g);
                    return;
                }
                break;
            case 2:
                if (this.isDirty) {
                    if (this.blinkOn2) {
                        this.drawLevelNumber(g, 2, (27 - this.digitHeight) / 2);
                        digitsWidth(Integer.parseInt(this.secretCode), 2);
                        final String secretCode2 = this.secretCode;
                        final int length2 = secretCode2.length();
                        int n3;
                        if (length2 % 3 == 0) {
                            n3 = length2 / 3 - 1;
                        } else {
                            n3 = length2 / 3;
                        }
                        this.drawDigits(g, this.background, secretCode2, (132 - (length2 * (this.digitWidth + 2) + n3 * this.commaWidth) - 2), (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
                    }
                } else {
                    this.drawLevelNumber(g, 2, (27 - this.digitHeight) / 2);
                    digitsWidth(Integer.parseInt(this.secretCode), 2);
                    final String secretCode3 = this.secretCode;
                    final int length3 = secretCode3.length();
                    int n4;
                    if (length3 % 3 == 0) {
                        n4 = length3 / 3 - 1;
                    } else {
                        n4 = length3 / 3;
                    }
                    this.drawDigits(g, this.background, secretCode3, (132 - (length3 * (this.digitWidth + 2) + n4 * this.commaWidth) - 2), (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
                }
                if (this.pendingY < 50) {
                    this.pendingY++;
                    // On a hit, blinkOn2 flips every frame so the code flashes. On a miss the code
                    // stays steady.
                    if (this.pendingY % 2 == 0) {
                        this.blinkOn2 = false;
                        break;
                    }
                    this.blinkOn2 = true;
                    break;
                } else {
                    // After 50 frames, a hit bumps pageCount2 and clears delayTicks2. A miss sets
                    // delayTicks2 to 2, shows the message, clears isHintShown and sends event 1 to
                    // menuButton.
                    if (this.isDirty) {
                        this.pageCount2++;
                        this.delayTicks2 = 0;
                        break;
                    }
                    this.delayTicks2 = 2;
                    this.setMessage(Labels.messageText);
                    this.frameCounter = 0;
                    this.isHintShown = false;
                    if (this.menuButton != null) {
                        this.menuButton.onEvent(1);
                    }
                    break;
                }
        }
        this.drawSideImages(g);
    }
}
