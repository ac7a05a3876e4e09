package unnamed;

import game.Pinball;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static BitmapFont bitmapFont;
    public Hashtable frontSprites;
    public Hashtable midSprites;
    public Hashtable backSprites;
    public Vector cellList;
    public PhysicsWorld clock;
    public int scrollX;
    public int scrollY;
    public int boardHeight;
    public Ball activeMenu;
    public Animation ballSprite;
    public boolean loadingFlag = false;
    public boolean worldVisible = true;
    public Hashtable overlaySprites;
    public Hashtable frontLayer;
    public Hashtable midLayer;
    public Hashtable backLayer;
    public Animation effectSprite;
    public int stateTimer;
    public int delayCounter;
    public byte pendingScript;
    public byte resumeScript;
    public String message;
    public InputHandler messageBox;
    public boolean ballLost;
    public boolean hasFocus;
    public Hashtable soundTable;
    public Hashtable imageTable;
    public Hashtable animTable;
    public Hashtable eventTable;
    public Hashtable unitTable;
    public static byte currentState;
    public byte returnState;
    public byte dialogType;
    public byte playState;
    public byte nameCursor;
    public byte nameLetter;
    public byte nameLength;
    public long timerElapsed;
    public long timerDuration;
    public long timerStep;
    public boolean timerRunning;
    public static Renderer imageDrawer;
    public int indicatorHeight;
    public boolean positionPending;
    public boolean soundEnabled = true;
    public byte menuIndex;
    public boolean followPlayer;
    public Image[] sideImages;
    private Image[] logos;
    private int[] logoDurations;
    private byte logoIndex;
    private byte logoTimer;
    public boolean loading;
    public byte loadTarget;
    public Image coverImage;
    public Image menuBackImage;
    public byte menuPage;
    public Image helpImage;
    public Image aboutImage;
    public Image highScoreImage;
    public int startingBalls = 6;
    public int ballsRemaining = 0;
    public byte tallyStep;
    public int tallyValue;
    public int tallyTimer;
    public int ballSaveTimer;
    public Image laneImage;
    public boolean drawLeftLane;
    public boolean drawRightLane;
    public int scoreListOffset;
    public int scoreListTimer;
    public int scoreListPhase;
    public int savedPosX;
    public int savedPosY;
    public int savedVelX;
    public int savedVelY;
    public int savedSpin;
    public int cardCount;
    public boolean launcherReady;
    public int ballNumber = 1;
    public boolean launchDone;
    public int bonusLevel;
    public int bonusTimer;
    public boolean launchEventPending;
    public int resumeTimer;
    public boolean paused;
    public int headerColor = 0;
    public int loadStep;
    public int loadProgress;
    /**
     * Parallel arrays: highScoreNames[i] belongs to highScores[i].
     */
    public int[] highScores = new int[8];
    public String[] highScoreNames = new String[8];
    public boolean newHighScore;
    public ButtonCommand leftButton;
    public ButtonCommand pauseToggle;
    public ButtonCommand ballLostSound;
    public ButtonCommand soundPlayer;

    private void startTimer(long duration) {
        this.timerDuration = duration;
        this.timerElapsed = 0L;
        this.timerStep = 0L;
        this.timerRunning = true;
    }

    // Advances the running timer and reports once when it passes its duration.
    private boolean isTimerExpired() {
        if (this.timerRunning) {
            this.timerElapsed += this.timerStep;
            // The strict > fires on the first step past the duration, and only once, because
            // running is cleared.
            if (this.timerElapsed > this.timerDuration) {
                this.timerRunning = false;
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps text into at most maxLines lines of maxWidth and returns the line count. bold passes
     * +border as the offset, otherwise -border. Only alignments 0, 1 and 3 are laid out.
     */
    private static int drawText(final Graphics graphics, final String text, final int x, final int y, final int color, final int border, final boolean bold, final int maxWidth, final int maxLines, final Font font, final int alignment, final boolean clear) {
        final InputHandler textBox = new InputHandler(text, maxWidth, GameConstants.lineHeight, maxLines, font, clear);
        final int offset = bold ? border : -border;
        switch (alignment) {
            case 0: {
                textBox.layout((byte) 0, offset, color, 0);
                break;
            }
            case 1: {
                textBox.layout((byte) 1, offset, color, 0);
                break;
            }
            case 3: {
                textBox.layout((byte) 3, offset, color, 0);
                break;
            }
        }
        textBox.draw(graphics, x, y);
        return textBox.lines.length;
    }

    private static int drawTextLine(final Graphics graphics, final String text, final int x, final int y, final int color, final int maxWidth, final int maxLines, final Font font, final byte alignment, final boolean clear) {
        final InputHandler textBox = new InputHandler(text, maxWidth, GameConstants.lineHeight, maxLines, font, clear);
        textBox.layout(alignment, color, -1, 0);
        textBox.draw(graphics, x, y);
        return textBox.lines.length;
    }

    /**
     * Styles 0 and 1 draw the same plain line, while style 2 uses colors[0] and colors[1]. Any
     * other style draws nothing and returns 1.
     */
    private int drawStyledText(final Graphics graphics, final String text, final int x, final int y, final byte style, final int[] colors, final int maxWidth, final int maxLines, final boolean clear) {
        int lines = 1;
        switch (style) {
            case 0: {
                lines = drawTextLine(graphics, text, x, y, colors[0], maxWidth, maxLines, GameConstants.font, (byte) 3, clear);
                break;
            }
            case 1: {
                lines = drawTextLine(graphics, text, x, y, colors[0], maxWidth, maxLines, GameConstants.font, (byte) 3, clear);
                break;
            }
            case 2: {
                lines = drawText(graphics, text, x, y, colors[0], colors[1], true, maxWidth, maxLines, GameConstants.font, 3, clear);
                break;
            }
        }

        return lines;
    }

    /**
     * Zeroes height on every body of every entity in cellList. Null entries are skipped and a null
     * list does nothing.
     */
    private void resetHeights() {
        if (cellList != null) {
            for (int i = 0; i < this.cellList.size(); ++i) {
                final Entity row = (Entity) this.cellList.elementAt(i);
                final Enumeration body = row.bodies.keys();

                while (body.hasMoreElements()) {
                    final Object key = body.nextElement();
                    Body cell;
                    if ((cell = (Body) row.bodies.get(key)) != null) {
                        cell.height = 0;
                    }
                }
            }
        }
    }

    /**
     * Same walk as resetHeights, clearing flag instead.
     */
    private void resetFlags() {
        if (cellList != null) {
            for (int i = 0; i < this.cellList.size(); ++i) {
                final Entity row = (Entity) this.cellList.elementAt(i);
                final Enumeration body = row.bodies.keys();

                while (body.hasMoreElements()) {
                    final Object key = body.nextElement();
                    Body cell;
                    if ((cell = (Body) row.bodies.get(key)) != null) {
                        cell.flag = 0;
                    }
                }
            }
        }
    }

    /**
     * Sets the same state on every entity in frontSprites. A null table does nothing.
     */
    private void setAllStates(final byte state) {
        if (this.frontSprites != null) {
            final Enumeration enumeration = this.frontSprites.keys();

            while (enumeration.hasMoreElements()) {
                final Object key = enumeration.nextElement();
                Entity animation;
                if ((animation = (Entity) this.frontSprites.get(key)) != null) {
                    animation.state = state;
                }
            }
        }
    }

    /**
     * The pause menu is centred vertically on the 132x176 screen, with stripes on alternate rows.
     * Item 1 shows the sound state after three spaces.
     */
    private void drawMenu2(final Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        int y = (176 - GameConstants.panelHeight) / 2;
        final String[] text_1 = Labels.pauseMenuItems;
        final String text_2 = Labels.soundOn;
        final String text_3 = Labels.soundOff;
        graphics.setColor(4082262);
        graphics.fillRect(0, y - 3, 132, GameConstants.panelHeight + 3);

        for (int lineY = 2; lineY < GameConstants.panelHeight - 2; ++lineY) {
            if (lineY % 2 == 0) {
                graphics.setColor(1251957);
            } else {
                graphics.setColor(0);
            }

            graphics.fillRect(2, y + lineY, 132 - 4, 1);
        }

        y += GameConstants.lineHeight / 2;
        drawStyledText(graphics, Labels.pauseTitle, 4, y, (byte) 2, new int[] { 16777215, 0 }, 132 - 8, 10, true);
        y += GameConstants.lineHeight * 3;

        for (int i = 0; i < text_1.length; ++i) {
            // The highlight panel is drawn before the item text so the text stays on top.
            if (i == this.menuIndex) {
                drawPanel(graphics, y - 3);
            }

            if (i != 1) {
                drawStyledText(graphics, text_1[i], 4, y, (byte) 2, new int[] { 16777215, 0 }, 132 - 8, 10, true);
            } else {
                String text_ = new StringBuffer().append(text_1[i]).append("   ").toString();
                if (this.soundEnabled) {
                    text_ = new StringBuffer().append(text_).append(text_2).toString();
                } else {
                    text_ = new StringBuffer().append(text_).append(text_3).toString();
                }

                drawStyledText(graphics, text_, 4, y, (byte) 2, new int[] { 16777215, 0 }, 132 - 8, 10, true);
            }

            y += GameConstants.lineHeight * 2;
        }

    }

    private static void drawPanel(Graphics graphics, int y) {
        graphics.setClip(0, 0, 132, 176);
        // The outer box is lineHeight + 8 high and starts 6 above y; the inner box is inset 2 on
        // every side. For example, lineHeight 10 gives an 18-pixel outer box and a 14-pixel inner
        // one.
        int margin = GameConstants.lineHeight + 2 + 6;
        graphics.setColor(16542474);
        graphics.fillRect(5, y - 4 - 2, 132 - 10, margin);
        graphics.setColor(262957);
        graphics.fillRect(7, y - 2 - 2, 132 - 14, margin - 4);
    }

    /**
     * The quit dialog is 88 pixels wide and the menu dialog the full 132. The screen behind is
     * redrawn from returnState first so the box overlays it.
     */
    private void drawDialog(final Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        int textArea = 88;
        String dialogText = "";
        if (this.dialogType == 1) {
            textArea = 132;
        }

        switch (this.dialogType) {
            case 0:
                dialogText = Labels.quitPrompt;
                break;
            case 1:
                dialogText = Labels.menuPrompt;
                break;
        }

        if (this.returnState == 1) {
            this.drawWorld(graphics);
        } else if (this.returnState == 2) {
            this.paintMenu(graphics);
        }

        InputHandler inputHandler;
        (inputHandler = new InputHandler(dialogText, textArea - 8, GameConstants.lineHeight, 10, GameConstants.font, true)).layout((byte) 3, 0, 16777215, 0);
        // Box height is the line count plus three, times lineHeight. For example, 2 lines at
        // lineHeight 10 give 50, so startY = (176 - 50) / 2 = 63, and the quit box gets startX =
        // (132 - 88) / 2 = 22.
        int yOffset = (inputHandler.lines.length + 3) * GameConstants.lineHeight;
        int startX = (132 - textArea) / 2;
        int startY = (176 - yOffset) / 2;
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(4082262);
        graphics.fillRect(startX, startY, textArea, yOffset);

        for (int i = 2; i < yOffset - 2; ++i) {
            if (i % 2 == 0) {
                graphics.setColor(1251957);
            } else {
                graphics.setColor(0);
            }

            graphics.fillRect(startX + 2, startY + i, textArea - 4, 1);
        }

        inputHandler.draw(graphics, startX + 4, startY + GameConstants.lineHeight * 3 / 2);
        drawButton(graphics, "", "", 3, 109, 156);
    }

    /**
     * Command 1 returns to returnState. Command 4 confirms the dialog: type 0 ends the MIDlet,
     * type 1 reloads target 1 and unpauses. Other ids do nothing.
     */
    private void handleCommand(final int commandId) {
        switch (commandId) {
            default: {
                break;
            }
            case 1: {
                this.pushState(this.returnState);
                break;
            }
            case 4: {
                switch (this.dialogType) {
                    case 0: {
                        Pinball.instance.destroyApp(true);
                        return;
                    }
                    case 1: {
                        this.startLoading((byte) 1);
                        this.paused = false;
                        break;
                    }
                }

                return;
            }
        }

    }

    /**
     * Turning sound off stops soundPlayer. Turning it on restarts leftButton looping with
     * play(-1), but only in states 2, 6, 7, 8 and 10.
     */
    private void toggleSound() {
        if (this.soundEnabled) {
            this.soundEnabled = false;
        } else {
            this.soundEnabled = true;
        }

        if (!this.soundEnabled) {
            if (this.soundPlayer != null) {
                this.soundPlayer.stop();
                return;
            }
        } else {
            if ((GameCanvas.currentState == 2 || GameCanvas.currentState == 6 || GameCanvas.currentState == 8 || GameCanvas.currentState == 7 || GameCanvas.currentState == 10) && this.leftButton != null) {
                this.leftButton.play(-1);
            }
        }

    }

    /**
     * Action 1 resumes play whatever the key type. Type 1 moves up and type 6 moves down, both
     * clamped to items 0 to 3; type 8 activates the item.
     */
    private void handleMenuKey(final int action, final int type) {
        if (action == 1) {
            this.paused = false;
            this.pushState((byte) 0);
            return;
        }

        switch (type) {
            default: {
                break;
            }
            case 1: {
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                    return;
                }
                break;
            }
            case 6: {
                if (this.menuIndex < 3) {
                    ++this.menuIndex;
                    return;
                }
                break;
            }
            case 8: {
                switch (this.menuIndex) {
                    case 0: {
                        this.paused = false;
                        this.pushState((byte) 0);
                        break;
                    }
                    case 1: {
                        this.toggleSound();
                        break;
                    }
                    // Items 2 and 3 open the confirm dialog. dialogType 1 asks about the menu, 0
                    // about quitting.
                    case 2: {
                        this.pushState((byte) 3);
                        this.dialogType = 1;
                        break;
                    }
                    case 3: {
                        this.pushState((byte) 3);
                        this.dialogType = 0;
                        break;
                    }
                }

                return;
            }
        }

    }

    public final void onBallLost() {
        this.ballLost = true;
        this.followPlayer = false;
        // activeMenu must be non-null here, since its body is removed before any check.
        this.clock.removeBody(this.activeMenu.body);
        // With hasFocus false, a ball is used up and the tally screen (state 5) follows.
        if (!this.hasFocus) {
            --this.ballsRemaining;
            ++this.ballNumber;
            this.setMessage(Labels.ballLost);
            this.playState = 5;
            this.tallyStep = 0;
            this.tallyTimer = 0;
        } else {
            // Keep the ball's motion so it can be restored when play resumes.
            this.resumeTimer = 0;
            this.savedPosX = this.activeMenu.posX;
            this.savedPosY = this.activeMenu.posY;
            this.savedSpin = this.activeMenu.spin;
            this.savedVelX = this.activeMenu.velX;
            this.savedVelY = this.activeMenu.velY;
            // activeMenu is cleared here. drawWorld and sendMessage test it for null before use.
            this.activeMenu = null;
            this.pendingScript = 23;
            if (this.effectSprite != null) {
                this.effectSprite.setSequence(9);
            }

            this.playState = 6;
        }

        if (this.ballLostSound != null) {
            this.ballLostSound.play(1);
        }

        // Clearing this makes the launcher replay sequence 5 before the indicator returns.
        this.launcherReady = false;
    }

    private void startGame() {
        // activeMenu is used right after addBall, so addBall must leave it set.
        this.addBall();
        this.followPlayer = true;
        this.activeMenu.applyGravity();
        this.ballLost = false;
        // Only a fresh ball opens the 450-frame window. renderState closes it and sets unit
        // 41842300 to state 2.
        if (!this.hasFocus) {
            this.ballSaveTimer = 0;
            this.hasFocus = true;
            this.setUnitState(41842300, (byte) 4);
        }

        if (this.pauseToggle != null) {
            this.pauseToggle.play(1);
        }

    }

    /**
     * Acts once per positionPending: both strings are parsed into the ball's new position and the
     * flag is cleared. Ignored when no ball is active.
     */
    public final void sendMessage(final String leftId, final String rightId) {
        if (this.positionPending && this.activeMenu != null) {
            this.activeMenu.body.moveTo(new Vector2(MathUtil.parse(leftId), MathUtil.parse(rightId)));
            this.positionPending = false;
        }

    }

    /**
     * message must be non-null. The long message gets full width and three lines; others get 130
     * pixels and two lines.
     */
    private void setMessage(final String message) {
        this.message = message;
        this.messageBox = null;
        if (!this.message.equals(Labels.longMessage)) {
            this.messageBox = new InputHandler(this.message, 130, GameConstants.lineHeight, 2, GameConstants.font, true);
        } else {
            this.messageBox = new InputHandler(this.message, 132, GameConstants.lineHeight, 3, GameConstants.font, true);
        }

        this.messageBox.layout((byte) 3, 0, 16777215, 0);
    }

    /**
     * The left image sits 3 pixels from the left edge and the right image is right-aligned 3
     * pixels from the right edge. Both entries must be present.
     */
    private void drawSideImages(final Graphics graphics) {
        if (this.sideImages != null) {
            graphics.setClip(0, 0, 132, 176);
            graphics.drawImage(this.sideImages[0], 3, 0, 0);
            graphics.drawImage(this.sideImages[1], 132 - this.sideImages[1].getWidth() - 3, 0, 0);
        }

    }

    private void renderState(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        switch (this.playState) {
            case 0: {
                if (!this.paused && !this.ballLost) {
                    this.updateGame();
                    if (this.hasFocus) {
                        // The window counts only frames of unpaused play while the ball is not
                        // lost.
                        if (this.ballSaveTimer < 450) {
                            ++this.ballSaveTimer;
                        } else {
                            this.hasFocus = false;
                            this.setUnitState(41842300, (byte) 2);
                        }
                    }
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 176);
                this.drawWorld(graphics);
                this.drawHud(graphics);
                // Shape, polyline and path overlays are drawn only when loadingFlag is set, on top
                // of the HUD.
                if (this.loadingFlag) {
                    graphics.setClip(0, 0, 132, 176);
                    this.drawShapes(graphics);
                    this.drawPolylines(graphics);
                    this.drawPaths(graphics);
                }
                break;
            }
            case 1: {
                this.drawWorld(graphics);
                this.drawHud(graphics);
                this.advanceScript();
                break;
            }
            case 2: {
                graphics.setClip(0, 0, 132, 27);
                graphics.setColor(this.headerColor);
                graphics.fillRect(0, 0, 132, 27);
                this.drawMenu(graphics);
                // A 50-frame hold comes before the high score check. A new score goes to name
                // entry (state 3); otherwise the round resets.
                if (this.delayCounter < 50) {
                    ++this.delayCounter;
                } else {
                    this.checkHighScore();
                    if (this.newHighScore) {
                        this.setMessage(Labels.newHighScore);
                        this.nameCursor = 0;
                        this.delayCounter = 0;
                        this.resetName();
                        this.playState = 3;
                    } else {
                        this.resetRound();
                    }
                }

                this.drawSideImages(graphics);
                break;
            }
            case 3: {
                this.drawWorld(graphics);
                this.paintIntroSequence(graphics);
                this.drawSideImages(graphics);
                break;
            }
            case 4: {
                this.drawWorld(graphics);
                this.paintCodeScreen(graphics);
                break;
            }
            case 5: {
                this.drawWorld(graphics);
                this.drawTallyStep(graphics);
                this.drawSideImages(graphics);
                break;
            }
            case 6: {
                this.drawWorld(graphics);
                String text_ = Labels.messages[12];
                bitmapFont.stringWidth(text_.toCharArray());
                graphics.setClip(0, 0, 132, 27);
                graphics.setColor(this.headerColor);
                graphics.fillRect(0, 0, 132, 27);
                InputHandler inputHandler;
                (inputHandler = new InputHandler(text_, 132, GameConstants.lineHeight, 2, GameConstants.font, true)).layout((byte) 3, 0, 16777215, 0);
                inputHandler.draw(graphics, 0, (27 - GameConstants.lineHeight) / 2);
                // The message shows for 25 frames before the saved ball comes back.
                if (this.resumeTimer < 25) {
                    ++this.resumeTimer;
                } else {
                    this.resumeTimer = 0;
                    this.followPlayer = true;
                    this.playState = 0;
                    this.setScript(this.resumeScript);
                    // hasFocus is still true on this path, so startGame neither resets
                    // ballSaveTimer nor switches unit 41842300 again, and the save window keeps
                    // running.
                    this.startGame();
                    // The saved motion is written after startGame so it replaces whatever addBall
                    // and applyGravity leave on the new ball.
                    this.activeMenu.posX = this.savedPosX;
                    this.activeMenu.posY = this.savedPosY;
                    this.activeMenu.spin = this.savedSpin;
                    this.activeMenu.velX = this.savedVelX;
                    this.activeMenu.velY = this.savedVelY;
                }

                this.drawSideImages(graphics);
                break;
            }
            case 7: {
                this.updateAnimation();
                this.drawWorld(graphics);
                this.drawSprites(graphics);

                // Stripes fall on even rows 0 to 50, 26 rows in all.
                for (int i = 0; i < 51; ++i) {
                    if (i % 2 == 0) {
                        graphics.setClip(0, 0, 132, 176);
                        graphics.setColor(6291456);
                        graphics.fillRect(0, 0 + i, 132, 1);
                    }
                }
                break;
            }
            case 8: {
                this.drawWorld(graphics);
                this.drawScoreList(graphics);
                break;
            }
            case 9: {
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 132, 27);
                graphics.setColor(this.headerColor);
                graphics.fillRect(0, 0, 132, 27);
                this.drawMenu(graphics);
                this.drawSideImages(graphics);
                this.updateScroll();
                this.updateMenuCells();
                break;
            }
            case 10: {
                this.drawWorld(graphics);
                this.drawReelPanel(graphics);
                break;
            }
        }

        graphics.setClip(0, 0, 132, 176);
        // This is drawn in every play state, after everything else, with a full-screen clip.
        this.drawArrow(graphics, 123, 167, 3);
    }

    // Shows the high score table two entries at a time.
    private void drawScoreList(final Graphics graphics) {
        // Phase 0 shows the menu for 50 frames. Phase 1 shows each page for 50 frames, then script
        // 5 runs and playState becomes 1.
        graphics.setClip(0, 0, 132, 27);
        graphics.setColor(this.headerColor);
        graphics.fillRect(0, 0, 132, 27);
        graphics.setClip(0, 0, 132, 176);
        int lineY = 1;
        switch (this.scoreListPhase) {
            case 0: {
                this.drawMenu(graphics);
                if (this.scoreListTimer < 50) {
                    ++this.scoreListTimer;
                    break;
                }

                this.scoreListTimer = 0;
                this.scoreListPhase = 1;
                break;
            }
            case 1: {
                for (int i = 0; i < 2; ++i) {
                    // The widest expected line sets one column. Names start at lineX and scores
                    // end at lineX + lineWidth, so the scores line up on the right.
                    int lineWidth = bitmapFont.stringWidth("8.MMM 99,999,999".toCharArray());
                    int lineX = (132 - lineWidth) / 2;
                    final String userNameText = new StringBuffer().append(this.scoreListOffset + i + 1).append(". ").append(this.highScoreNames[this.scoreListOffset + i]).toString();
                    String highScoreText_WithCommas = "";
                    String highScoreText;
                    int index = this.firstGroupLength(highScoreText = new StringBuffer().append("").append(this.highScores[this.scoreListOffset + i]).toString());

                    // Insert a thousands separator after the leading group and every three digits after it.
                    for (int j = 0; j < highScoreText.length(); ++j) {
                        highScoreText_WithCommas = new StringBuffer().append(highScoreText_WithCommas).append(highScoreText.substring(j, j + 1)).toString();
                        // The j + 1 < length test keeps a comma off the end. For example,
                        // "1234567" with a leading group of 1 gives "1,234,567".
                        if (j + 1 >= index && (j + 1 - index) % 3 == 0 && j + 1 < highScoreText.length()) {
                            highScoreText_WithCommas = new StringBuffer().append(highScoreText_WithCommas).append(",").toString();
                        }
                    }

                    highScoreText = highScoreText_WithCommas;
                    drawTextLine(graphics, userNameText, lineX, lineY, 0, 132 - lineX, 10, GameConstants.font, (byte) 0, true);
                    int lineCount = bitmapFont.stringWidth(highScoreText.toCharArray());
                    drawTextLine(graphics, highScoreText, lineWidth + lineX - lineCount, lineY, 0, 132 - (lineWidth + lineX - lineCount), 10, GameConstants.font, (byte) 0, true);
                    lineY += GameConstants.lineHeight;
                }

                if (this.scoreListTimer < 50) {
                    ++this.scoreListTimer;
                    break;
                }

                this.scoreListTimer = 0;
                // With 8 scores the offset goes 0, 2, 4, 6. At 6 the check 6 < 5 fails, so four
                // pages are shown and the last holds entries 7 and 8.
                if (this.scoreListOffset < this.highScores.length - 3) {
                    this.scoreListOffset += 2;
                    break;
                }

                this.setScript((byte) 5);
                this.playState = 1;
                break;
            }
        }

        this.drawSideImages(graphics);
    }

    private void drawWorld(Graphics graphics) {
        if (this.worldVisible) {
            this.paintBackLayer(graphics, this.scrollX, this.scrollY);
            this.drawFrontSprites(graphics, this.scrollX, this.scrollY);
            this.drawMidSprites(graphics, this.scrollX, this.scrollY);
            this.drawBackSprites(graphics, this.scrollX, this.scrollY);
            // The ball is drawn under the mid layer when its body is on layer 1, and after the mid
            // layer when it is on layer 2.
            if (this.followPlayer && this.activeMenu != null && !this.activeMenu.launched && this.activeMenu.body.layer == 1) {
                this.activeMenu.draw(graphics, this.scrollX, this.scrollY);
            } else if (this.followPlayer && this.activeMenu != null && this.activeMenu.launched && !this.activeMenu.resting && this.activeMenu.inPlay) {
                this.ballSprite.setSequence(1);
                // The draw result becomes resting, and the next branch waits for it before
                // starting its 35-frame pause.
                this.activeMenu.resting = this.ballSprite.draw(graphics, this.activeMenu.launchX + this.scrollX, this.activeMenu.launchY + this.scrollY);
            } else if (this.followPlayer && this.activeMenu != null && this.activeMenu.launched && this.activeMenu.resting && !this.activeMenu.inPlay) {
                if (this.activeMenu.launchTimer < 35) {
                    ++this.activeMenu.launchTimer;
                } else {
                    this.ballSprite.setSequence(2);
                    this.activeMenu.inPlay = this.ballSprite.draw(graphics, this.activeMenu.spawnX + this.scrollX, this.activeMenu.spawnY + this.scrollY);
                    // Once the spawn sequence reports done, the ball goes back to its start
                    // position and the unit with id cardCount returns to its default state.
                    if (this.activeMenu.inPlay) {
                        this.launchDone = true;
                        this.launchEventPending = true;
                        this.activeMenu.launched = false;
                        this.activeMenu.body.moveTo(this.activeMenu.startPosition);
                        Entity cell_;
                        if ((cell_ = this.findUnitById(this.cardCount)) != null) {
                            cell_.state = cell_.defaultState;
                        }
                    }
                }
            }

            this.paintMidLayer(graphics, this.scrollX, this.scrollY);
            this.drawOverlaySprites(graphics, this.scrollX, this.scrollY);
            if (this.followPlayer && this.activeMenu != null && !this.activeMenu.launched && this.activeMenu.body.layer == 2) {
                this.activeMenu.draw(graphics, this.scrollX, this.scrollY);
            }

            this.paintFrontLayer(graphics, this.scrollX, this.scrollY);
            if (!this.followPlayer && this.ballSprite != null && (this.playState == 0 || this.playState == 1 || this.playState == 8)) {
                // The launcher sits at board position 162,271 and scrolls with the board. Until
                // its sequence 5 draw returns true, launcherReady stays false and the indicator is
                // not drawn.
                if (this.launcherReady) {
                    this.ballSprite.setSequence(4);
                    this.ballSprite.draw(graphics, 162 + this.scrollX, 271 + this.scrollY);
                    this.drawBackground(graphics, 162 + this.scrollX - 20, 271 + this.scrollY - this.indicatorHeight / 2);
                } else {
                    this.ballSprite.setSequence(5);
                    this.launcherReady = this.ballSprite.draw(graphics, 162 + this.scrollX - 4, 271 + this.scrollY - 8);
                }
            }

            if (this.drawLeftLane) {
                graphics.setClip(0, 0, 132, 176);
                if (this.laneImage != null) {
                    graphics.drawImage(this.laneImage, 66 + this.scrollX, 348 + this.scrollY, 0);
                }

                // Lane flags are one-shot: each is cleared after drawing, so a lane shows only on
                // frames where it was set again.
                this.drawLeftLane = false;
            }

            if (this.drawRightLane) {
                graphics.setClip(0, 0, 132, 176);
                if (this.laneImage != null) {
                    GameCanvas.imageDrawer.drawImage(this.laneImage, 154 + this.scrollX, 348 + this.scrollY, 8192);
                }

                this.drawRightLane = false;
            }

        }
    }

    /**
     * Each logo shows for 90 frames. If either image fails to load, logos stays null and the
     * splash draws nothing.
     */
    private void loadLogos() {
        try {
            this.logos = new Image[] { Image.createImage("/res/logo.png"), Image.createImage("/res/logo1.png") };
        } catch (IOException error) {
            error.printStackTrace();
        }

        this.logoDurations = new int[] { 90, 90 };
        currentState = 5;
    }

    private void drawLogoSplash(Graphics g) {
        if (this.logos != null) {
            // Past the last logo the images are dropped and state 11 follows.
            if (this.logoIndex >= this.logos.length) {
                this.logos = null;
                this.pushState((byte) 11);
                return;
            }

            if (this.logoIndex == this.logos.length - 1) {
                ;
            }

            g.setColor(16777215);
            g.fillRect(0, 0, 132, 176);
            int startX = (132 - this.logos[this.logoIndex].getWidth()) / 2;
            int startY = (176 - this.logos[this.logoIndex].getHeight()) / 2;
            g.drawImage(this.logos[this.logoIndex], startX, startY, 0);
            // logoTimer is a byte, so a duration above 127 would never be reached because the
            // counter wraps negative first. The 90 used here fits.
            if (this.logoTimer >= this.logoDurations[this.logoIndex]) {
                ++this.logoIndex;
                this.logoTimer = 0;
                return;
            }

            ++this.logoTimer;
        }

    }

    /**
     * Resources and images are released before the repaint thread starts and state 4 is pushed.
     */
    private void startLoading(final byte target) {
        this.loadTarget = target;
        this.loadStep = 0;
        this.loadProgress = 0;
        this.releaseResources();
        this.releaseImages();
        // Keeps repainting the screen while loading is in progress.
        (new Thread() {
            public GameCanvas canvas;

            {
                this.canvas = GameCanvas.this;
                // loading is set before start(), so the loop's first check already sees true. The
                // loop ends only when loading is cleared elsewhere.
                GameCanvas.this.loading = true;
            }

            public final void run() {
                while (this.canvas.loading) {
                    try {
                        GameCanvas.this.repaint(0, 0, 132, 176);
                        sleep(50L);
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }

            }
        }).start();
        this.pushState((byte) 4);
    }

    /**
     * loadProgress names the step reached, from 1 before about.png up to 5 before cover.png. On a
     * failure it stays at that step, later images stay null, and music still loads.
     */
    private void loadImages() {
        this.loadProgress = 1;

        try {
            this.aboutImage = Image.createImage("/res/about.png");
            this.loadProgress = 2;
            this.helpImage = Image.createImage("/res/help.png");
            this.loadProgress = 3;
            this.highScoreImage = Image.createImage("/res/hs.png");
            this.loadProgress = 4;
            this.menuBackImage = Image.createImage("/res/menuBack.png");
            this.loadProgress = 5;
            this.coverImage = Image.createImage("/res/cover.png");
        } catch (IOException error) {
            error.printStackTrace();
        }

        this.loadMusic();
    }

    /**
     * References are dropped before gc so the images can be collected.
     */
    private void releaseImages() {
        this.coverImage = null;
        this.menuBackImage = null;
        this.highScoreImage = null;
        this.helpImage = null;
        this.aboutImage = null;
        System.gc();
        Thread.yield();
    }

    private void drawCover(Graphics g) {
        g.setClip(0, 0, 132, 176);
        if (this.coverImage != null) {
            g.drawImage(this.coverImage, 0, 0, 0);
        }

    }
}
