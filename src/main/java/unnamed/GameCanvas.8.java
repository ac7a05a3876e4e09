package unnamed;

import game.Pinball;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the table state. Each phase is a small state machine stepped once per call, with
 * tick counters deciding when it moves on.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static GameData gameData;
   public Hashtable resourceTable;
   public Hashtable dataTable;
   public Vector entities;
   public World world;
   public int eventValue;
   public Vector commands = new Vector();
   public BonusTarget bonusTarget;
   public Hashtable lookupTable;
   public Sprite gemSprite;
   public byte savedMode;
   public boolean modeActive;
   public boolean eventActive;
   public Hashtable keyTable;
   public Hashtable optionTable;
   public byte leftLights;
   public byte rightLights;
   public byte topLights;
   public byte bottomLights;
   public byte centerLights;
   public byte sideLights;
   public byte playState;
   public byte panelState;
   public byte reelState;
   public byte extraState;
   public int score;
   public int bonusScore;
   public boolean holdActive;
   public Image digitsImage;
   public int digitWidth;
   public int digitHeight;
   public boolean lampActive;
   public boolean bonusActive;
   /**
    * -1 means no city on the current route is reached; the step-back prize only acts from index 1.
    */
   public byte cityIndex = -1;
   public static String[][] cityNames;
   /**
    * One row per route, chosen by whichRoll and indexed by cityIndex; entries are passed as ids to
    * setTileState. The step-back bound reads cityNames, so each row here must be at least as long
    * as the matching cityNames row.
    */
   public final int[][] cityCodes = {{1190095261, -1165111511, -286470785, -735833243, -330242164, -1415672893, -2021585952,
         224405452, -1075242311},
         {1190095261, 374524773, -690211188, 1172781069, -2101708451, -1794722448, 490866399, -819889847,
         -1075242311}};
   public int whichRoll;
   private byte holdState;
   private byte dropState;
   public int stepLimit = 6;
   public int ballsLeft = 0;
   public byte gameOverStep;
   public byte tallyStep;
   public int gameOverTimer;
   public int tallyTimer;
   public boolean tallyActive;
   public boolean laneActive;
   public boolean gateActive;
   public int auxCounter;
   public int auxTimer;
   public int holdCounter;
   public int holdTimer;
   public int waitCounter;
   public int comboCount;
   public int comboTimer;
   public boolean comboActive;
   public int markerCount;
   public int orbitCount;
   public int passCount;
   public boolean rampActive;
   public int bonusMultiplier = 1;
   public boolean spinnerActive;
   public int rampCount;
   public int targetCount;
   public boolean targetActive;
   public int bgColor = 0;
   public static String ecapUrl;
   private boolean urlEnabled;
   public Enemy[] enemies;
   public Animation reelAnimation;
   public Sprite auxSprite;
   public int bonusHits;
   public int bonusLevel;
   public byte bonusState;
   public int bonusTimer;
   public Sprite bonusSprite;
   public Label topLabel;
   public Label bottomLabel;
   public int labelGap = 4;
   public int reelTimer;
   public int spinTimer;
   public int blinkTimer;
   public int pickTimer;
   public byte reelMode;
   public boolean blinkVisible = true;
   public int prizeIndex;
   public Random random = new Random();
   /**
    * reelSymbols holds indices into this array, each 0 to 8.
    */
   public final String[] symbols = {"J", "Q", "K", "JJ", "QQ", "KK", "JJJ", "QQQ", "KKK"};
   public int[] reelSymbols;
   public int revealedCount = 1;
   public int matchIndex;
   public int flashTimer;
   public boolean roundOver;
   public int roundTicks;

   /**
    * Draws the end-of-ball bonus tally in the 132x27 strip, one step per tier, then applies the
    * total. Each step holds for 21 calls; the final one holds for 51.
    */
   private void drawTallyStep(Graphics graphics) {
      graphics.setClip(0, 0, 132, 27);
      graphics.setColor(this.bgColor);
      graphics.fillRect(0, 0, 132, 27);
      String grouped = "";
      String label;
      String digits;
      int groupLength;
      switch(this.tallyStep) {
      case 0:
         this.drawMenu(graphics);
         if(this.tallyTimer < 20) {
            ++this.tallyTimer;
            return;
         }

         this.tallyTimer = 0;
         this.tallyStep = 1;
         return;
      case 1:
         // The text is rebuilt every call, and grouped starts from "" each time, so commas never
         // pile up across frames.
         label = (new StringBuffer()).append(this.bonusTarget.tier1Count).append(" ").append(Labels.labelOne).toString();
         digits = (new StringBuffer()).append("").append(this.bonusTarget.tier1Count * 10000).toString();
         groupLength = this.firstGroupLength(digits);

         // insert a comma between every group of three digits
         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            // A comma follows digit i+1 when it closes the leading group or any later group of
            // three, and never follows the last digit. With "1234567" and a leading group of 1
            // this gives "1,234,567".
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, label, 2, 1, 0, 128, 10, GameConstants.font, (byte)3, true);
         this.drawCenteredText(graphics, grouped, 2, 1 + GameConstants.lineHeight, 128);
         if(this.tallyTimer < 20) {
            ++this.tallyTimer;
            return;
         }

         this.tallyTimer = 0;
         this.tallyStep = 2;
         return;
      case 2:
         label = (new StringBuffer()).append(this.bonusTarget.tier2Count).append(" ").append(Labels.labelTwo).toString();
         digits = (new StringBuffer()).append("").append(this.bonusTarget.tier2Count * 20000).toString();
         groupLength = this.firstGroupLength(digits);

         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, label, 2, 1, 0, 128, 10, GameConstants.font, (byte)3, true);
         this.drawCenteredText(graphics, grouped, 2, 1 + GameConstants.lineHeight, 128);
         if(this.tallyTimer < 20) {
            ++this.tallyTimer;
            return;
         }

         this.tallyTimer = 0;
         this.tallyStep = 3;
         return;
      case 3:
         label = (new StringBuffer()).append(this.bonusTarget.tier3Count).append(" ").append(Labels.labelThree).toString();
         digits = (new StringBuffer()).append("").append(this.bonusTarget.tier3Count * 30000).toString();
         groupLength = this.firstGroupLength(digits);

         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, label, 2, 1, 0, 128, 10, GameConstants.font, (byte)3, true);
         this.drawCenteredText(graphics, grouped, 2, 1 + GameConstants.lineHeight, 128);
         if(this.tallyTimer < 20) {
            ++this.tallyTimer;
            return;
         }

         this.tallyTimer = 0;
         this.tallyStep = 4;
         return;
      case 4:
         label = (new StringBuffer()).append(this.bonusTarget.tier4Count).append(" ").append(Labels.labelFour).toString();
         digits = (new StringBuffer()).append("").append(this.bonusTarget.tier4Count * 100000).toString();
         groupLength = this.firstGroupLength(digits);

         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, label, 2, 1, 0, 128, 10, GameConstants.font, (byte)3, true);
         this.drawCenteredText(graphics, grouped, 2, 1 + GameConstants.lineHeight, 128);
         if(this.tallyTimer < 20) {
            ++this.tallyTimer;
            return;
         }

         this.tallyTimer = 0;
         this.tallyStep = 5;
         // The multiplier is shown as a message during the next step and cleared when leaving it.
         this.setMessage((new StringBuffer()).append("X").append(this.bonusTarget.multiplier).toString());
         return;
      case 5:
         this.drawMenu(graphics);
         if(this.tallyTimer < 20) {
            ++this.tallyTimer;
            return;
         }

         this.tallyTimer = 0;
         this.tallyStep = 6;
         this.setMessage("");
         return;
      case 6:
         label = Labels.labelMultiplier;
         // Tiers are worth 10000, 20000, 30000 and 100000 each, and the sum is scaled by the
         // multiplier. Two tier-1 hits, one tier-2 and one tier-4 with multiplier 3 give (20000 +
         // 20000 + 100000) * 3 = 420000.
         digits = (new StringBuffer()).append("").append((this.bonusTarget.tier4Count * 100000 + this.bonusTarget.tier3Count * 30000 + this.bonusTarget.tier2Count * 20000 + this.bonusTarget.tier1Count * 10000) * this.bonusTarget.multiplier).toString();
         groupLength = this.firstGroupLength(digits);

         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, label, 2, 1, 0, 128, 10, GameConstants.font, (byte)3, true);
         this.drawCenteredText(graphics, grouped, 2, 1 + GameConstants.lineHeight, 128);
         if(this.tallyTimer < 50) {
            ++this.tallyTimer;
            return;
         }

         // The award is read from bonusTarget, so it must be added before the body is removed and
         // the field cleared.
         this.addScore((this.bonusTarget.tier4Count * 100000 + this.bonusTarget.tier3Count * 30000 + this.bonusTarget.tier2Count * 20000 + this.bonusTarget.tier1Count * 10000) * this.bonusTarget.multiplier);
         this.world.removeBody(this.bonusTarget.body);
         this.bonusTarget = null;
         // With balls remaining play resumes; otherwise the game-over sequence starts from its
         // first step with a fresh timer.
         if(this.ballsLeft > 0) {
            this.playState = 0;
            return;
         }

         this.playState = 4;
         this.gameOverStep = 0;
         this.gameOverTimer = 0;
         this.tallyActive = false;
         break;
      default:
         break;
      }
   }

   /**
    * Shows the score, comma-grouped and centred vertically in the 27-pixel strip. Nothing is drawn
    * until the digits image is loaded, even though the text uses the font.
    */
   private void drawLevelNumber(Graphics graphics, int x, int y) {
      if(this.digitsImage != null) {
         String digits = (new StringBuffer()).append("").append(this.score).toString();
         String grouped = "";
         int groupLength = this.firstGroupLength(digits);

         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, grouped, x, (27 - GameConstants.lineHeight) / 2, 0, 132, 10, GameConstants.font, (byte)0, true);
      }
   }

   private void drawCenteredText(Graphics graphics, String text, int x, int y, int width) {
      this.drawTextLine(graphics, text, x, y, 0, width, 10, GameConstants.font, (byte)3, true);
   }

   /**
    * Zeroes hit and miss counts on every body of every entity and flags it for reset. A null
    * entity list or null table values are skipped.
    */
   private void resetHitCounters() {
      if(this.entities != null) {
         for(int i = 0; i < this.entities.size(); ++i) {
            Entity entity;
            Enumeration keys = (entity = (Entity)this.entities.elementAt(i)).table.keys();

            while(keys.hasMoreElements()) {
               Object key = keys.nextElement();
               Body body;
               if((body = (Body)entity.table.get(key)) != null) {
                  body.hitCount = 0;
                  body.missCount = 0;
                  body.needsReset = true;
               }
            }
         }
      }
   }

   /**
    * Starts a new game: three balls, score and multiplier reset, all lights off, and a route
    * picked at random.
    */
   private void resetRound() {
      GameConstants.resetFlag = false;
      this.bonusTarget = null;
      this.eventActive = false;
      this.bonusActive = false;
      this.modeActive = false;
      this.score = 0;
      this.bonusScore = 0;
      this.bonusMultiplier = 1;
      this.ballsLeft = 3;
      this.tallyActive = false;
      this.lampActive = false;
      this.holdActive = false;
      this.laneActive = false;
      this.gateActive = false;
      this.cityIndex = -1;
      this.leftLights = 0;
      this.rightLights = 0;
      this.topLights = 0;
      this.bottomLights = 0;
      this.centerLights = 0;
      this.sideLights = 0;
      // nextInt() % 2 is -1, 0 or 1, so the absolute value picks row 0 or 1 of cityCodes and
      // cityNames.
      this.whichRoll = Math.abs((new Random()).nextInt() % 2);
      this.setMode((byte)5);
      this.playState = 1;
      this.resetHitCounters();
      this.setAllStates((byte)2);
      this.setAllSlotStates((byte)2);
      this.setAllTileStates((byte)2);
      this.setAllActorStates((byte)2);
      this.comboCount = 0;
      this.comboActive = false;
      this.comboTimer = 0;
      this.clearInactive();
      this.restore();
      this.rampActive = false;
      this.targetActive = false;
      this.targetCount = 0;
      this.spinnerActive = false;
      this.rampCount = 0;
      this.roundTicks = 0;
      this.roundOver = false;
   }

   /**
    * The URL is enabled only when the property is present and neither "0" nor empty; any exception
    * also disables it.
    */
   private void loadUrlProperty() {
      try {
         if(Pinball.instance != null) {
            // ecapUrl is static, so without an application instance the value from an earlier read
            // is kept and tested below.
            ecapUrl = Pinball.instance.getAppProperty("URL_ECAP_GMG");
         }

         if(ecapUrl != null) {
            if(ecapUrl.equals("0")) {
               this.urlEnabled = false;
               return;
            }

            if(ecapUrl.equals("")) {
               this.urlEnabled = false;
               return;
            }

            this.urlEnabled = true;
            return;
         }

         this.urlEnabled = false;
         return;
      } catch (Exception e) {
         e.printStackTrace();
         this.urlEnabled = false;
         return;
      }
   }

   /**
    * Precondition: auxSprite and bonusSprite are non-null, since their images are cleared before
    * the references are dropped.
    */
   private void releaseSprites() {
      this.enemies = null;
      this.reelAnimation = null;
      this.enemies = null;
      this.auxSprite.spriteData.image = null;
      this.auxSprite = null;
      this.bonusSprite.spriteData.image = null;
      this.bonusSprite = null;
   }

   /**
    * Clears the top 51 rows to black, then widens the clip to the full 132x176 screen for the
    * bonus scene.
    */
   private void drawSprites(Graphics graphics) {
      graphics.setClip(0, 0, 132, 51);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 132, 51);
      graphics.setClip(0, 0, 132, 176);
      switch(this.bonusState) {
      case 0:
         this.drawMenu(graphics);
         if(this.bonusTimer < 50) {
            ++this.bonusTimer;
            return;
         }

         this.bonusTimer = 0;
         this.bonusState = 1;
         return;
      case 1:
         if(this.gemSprite != null && this.bonusSprite != null) {
            this.bonusSprite.draw(graphics, 66, 0);
            // Enemies are hidden while the reel animation shows frame 1.
            if(this.enemies != null && this.reelAnimation != null && this.reelAnimation.whichFrame != 1) {
               for(int i = 0; i < this.enemies.length; ++i) {
                  if(this.enemies[i] != null) {
                     this.enemies[i].draw(graphics);
                  }
               }
            }

            if(this.reelAnimation != null) {
               this.reelAnimation.draw(graphics);
               return;
            }
         }
         break;
      case 2:
      case 3:
         this.drawMenu(graphics);
         break;
      default:
         break;
      }
   }

   /**
    * State 1 plays until the animation loops (state 2, no award) or 10 hits are reached (state 3,
    * award). Both end after 51 calls by returning to play in mode 4.
    */
   private void updateAnimation() {
      if(this.bonusState == 1) {
         if(this.reelAnimation != null) {
            // Enemies only move while the animation is on frame 0.
            if(this.reelAnimation.whichFrame == 0 && this.enemies != null) {
               for(int i = 0; i < this.enemies.length; ++i) {
                  if(this.enemies[i] != null) {
                     this.enemies[i].run_predictable_sprite();
                  }
               }
            }

            this.reelAnimation.isRunning();
         }

         if(this.reelAnimation.shouldLoop) {
            this.bonusState = 2;
            this.bonusTimer = 0;
            this.setMessage(Labels.messages[1]);
         }

         // This runs after the loop test, so reaching 10 hits in the same tick wins over state 2.
         if(this.bonusHits >= 10) {
            this.bonusState = 3;
            this.bonusTimer = 0;
            // The shown total matches the award in state 3: level 4 shows and later adds 28000.
            this.setMessage((new StringBuffer()).append(Labels.labelTotal).append(" ").append(this.bonusLevel * 7000).toString());
            return;
         }
      } else {
         // Both ending states wait 50 ticks; only state 3 adds score before the sprites and the
         // target are released.
         if(this.bonusState == 2) {
            if(this.bonusTimer < 50) {
               ++this.bonusTimer;
               return;
            }

            this.bonusTimer = 0;
            this.playState = 0;
            this.setMode((byte)4);
            this.releaseSprites();
            this.bonusTarget.release();
            return;
         }

         if(this.bonusState == 3) {
            if(this.bonusTimer < 50) {
               ++this.bonusTimer;
               return;
            }

            this.bonusTimer = 0;
            this.playState = 0;
            this.setMode((byte)4);
            this.addScore(this.bonusLevel * 7000);
            this.releaseSprites();
            this.bonusTarget.release();
         }
      }
   }

   private void createReels() {
      // Each label gets half the width less the gap: (132 - 4 / 2) / 2 = 65 with the default gap
      // of 4.
      this.topLabel = new Label(Labels.labelTop, (132 - this.labelGap / 2) / 2, GameConstants.lineHeight, 2, GameConstants.font, true);
      this.topLabel.setStyle((byte)3, 16777215, 0, 0);
      this.bottomLabel = new Label(Labels.labelBottom, (132 - this.labelGap / 2) / 2, GameConstants.lineHeight, 2, GameConstants.font, true);
      this.bottomLabel.setStyle((byte)3, 16777215, 0, 0);
      this.reelTimer = 0;
      this.blinkVisible = true;
      this.spinTimer = 0;
      this.blinkTimer = 0;
      this.pickTimer = 0;
      // Six symbols, laid out as two rows of three. revealedCount starts at 1 so the first one
      // shows at once.
      this.reelSymbols = new int[6];
      this.revealedCount = 1;
      this.flashTimer = 0;
      this.reelState = 0;
   }

   /**
    * Drops the label references and asks for collection; createReels builds new ones.
    */
   private void releaseReels() {
      this.topLabel = null;
      this.bottomLabel = null;
      System.gc();
      Thread.yield();
   }

   /**
    * Draws the current reel state in the top strip and then advances it, so reel timing runs once
    * per paint.
    */
   private void drawReelPanel(Graphics graphics) {
      graphics.setClip(0, 0, 132, 27);
      graphics.setColor(this.bgColor);
      graphics.fillRect(0, 0, 132, 27);
      graphics.setClip(0, 0, 132, 176);
      switch(this.reelState) {
      case 0:
         {
            int topY;
            if(this.topLabel.lines.length > 1) {
               topY = 2;
            } else {
               topY = (27 - GameConstants.lineHeight) / 2 + 1;
            }

            this.topLabel.draw(graphics, 0, topY);
            int bottomY;
            if(this.bottomLabel.lines.length > 1) {
               bottomY = 1;
            } else {
               bottomY = (27 - GameConstants.lineHeight) / 2;
            }

            // The second label starts right of centre, at 66 + labelGap = 70 with the default gap.
            this.bottomLabel.draw(graphics, 66 + this.labelGap, bottomY);
            graphics.setClip(0, 0, 132, 176);
            Label menuLabel;
            (menuLabel = new Label(Labels.labelMenu, 80, GameConstants.lineHeight, 10, GameConstants.font, true)).setStyle((byte)3, 16777215, 0, 0);
            // One spare line of height gives half a line of padding above and below the text, and
            // the box is centred on the 176-pixel screen.
            int boxHeight = (menuLabel.lines.length + 1) * GameConstants.lineHeight;
            int boxY = (176 - boxHeight) / 2;
            graphics.setColor(4082262);
            graphics.fillRect(22, boxY, 88, boxHeight);

            // striped background, alternating rows
            for(int row = 2; row < boxHeight - 2; ++row) {
               if(row % 2 == 0) {
                  graphics.setColor(1251957);
               } else {
                  graphics.setColor(0);
               }

               graphics.fillRect(24, boxY + row, 84, 1);
            }

            menuLabel.draw(graphics, 26, boxY + GameConstants.lineHeight / 2 + 2);
            break;
         }
      case 1:
         {
            int topY;
            if(this.topLabel.lines.length > 1) {
               topY = 1;
            } else {
               topY = (27 - GameConstants.lineHeight) / 2 + 1;
            }

            // reelMode 0 blinks the top label and reelMode 1 the bottom one; the other label stays
            // steady.
            if(this.reelMode != 0 || this.blinkVisible) {
               this.topLabel.draw(graphics, 0, topY);
            }

            int bottomY;
            if(this.bottomLabel.lines.length > 1) {
               bottomY = 1;
            } else {
               bottomY = (27 - GameConstants.lineHeight) / 2;
            }

            if(this.reelMode == 1) {
               if(this.blinkVisible) {
                  this.bottomLabel.draw(graphics, 66 + this.labelGap, bottomY);
               }
               break;
            }

            this.bottomLabel.draw(graphics, 66 + this.labelGap, bottomY);
            break;
         }
      case 2:
         for(int i = 0; i < this.revealedCount; ++i) {
            int column = i;
            int rowY = 1;
            if(i >= 3) {
               rowY = 1 + GameConstants.lineHeight;
               column -= 3;
            }

            // Columns are 132 / 3 = 44 pixels wide; index 4 lands at x 44 on the second row.
            this.drawTextLine(graphics, this.symbols[this.reelSymbols[i]], 0 + column * 132 / 3, rowY, 0, 44, 1, GameConstants.font, (byte)3, true);
         }
         break;
      case 3:
         for(int i = 0; i < this.reelSymbols.length; ++i) {
            int column = i;
            int rowY = 1;
            if(i >= 3) {
               rowY = 1 + GameConstants.lineHeight;
               column -= 3;
            }

            // Symbols equal to the matched one blink; the rest stay steady.
            if(!this.symbols[this.reelSymbols[this.matchIndex]].equals(this.symbols[this.reelSymbols[i]])) {
               this.drawTextLine(graphics, this.symbols[this.reelSymbols[i]], 0 + column * 132 / 3, rowY, 0, 44, 1, GameConstants.font, (byte)3, true);
            } else if(this.blinkVisible) {
               this.drawTextLine(graphics, this.symbols[this.reelSymbols[i]], 0 + column * 132 / 3, rowY, 0, 44, 1, GameConstants.font, (byte)3, true);
            }
         }
         break;
      case 4:
      case 5:
         {
            Label prizeLabel;
            (prizeLabel = new Label(Labels.actionLabels[this.prizeIndex], 132, GameConstants.lineHeight, 2, GameConstants.font, true)).setStyle((byte)3, 16777215, 0, 0);
            int labelY;
            if(prizeLabel.lines.length > 1) {
               labelY = 1;
            } else {
               labelY = (27 - GameConstants.lineHeight) / 2 + 1;
            }

            // State 4 shows the prize steady while it is being picked; state 5 blinks the result.
            if(this.reelState == 4) {
               prizeLabel.draw(graphics, 0, labelY);
               break;
            }

            if(this.blinkVisible) {
               prizeLabel.draw(graphics, 0, labelY);
            }
            break;
         }
      case 6:
         if(this.digitsImage != null) {
            String jackpot = "1000000";
            int width = this.digitsWidth(1000000, 2);
            if(this.blinkVisible) {
               this.drawDigits(graphics, this.digitsImage, jackpot, 0 + (132 - width) / 2, (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
            }
         }
         break;
      default:
         break;
      }

      this.drawSideImages(graphics);
      this.updateReels();
   }

   /**
    * Reel states: 0 menu, 1 spin, 2 reveal, 3 match flash, 4 prize pick, 5 prize shown, 6 jackpot
    * shown.
    */
   private void updateReels() {
      switch(this.reelState) {
      case 0:
         if(this.topLabel != null && this.bottomLabel != null) {
            // Labels change frame every 31 calls and wrap to frame 0 after the last one; this
            // state never leaves on its own.
            if(this.reelTimer < 30) {
               ++this.reelTimer;
               return;
            }

            this.reelTimer = 0;
            if(this.topLabel.animation.frameIndex < this.topLabel.animation.frameCount - 1) {
               this.topLabel.animation.advance();
            } else {
               this.topLabel.animation.frameIndex = 0;
            }

            if(this.bottomLabel.animation.frameIndex < this.bottomLabel.animation.frameCount - 1) {
               this.bottomLabel.animation.advance();
               return;
            }

            this.bottomLabel.animation.frameIndex = 0;
            return;
         }
         break;
      case 1:
         // Blink cycle: shown while blinkTimer climbs to 6, hidden while it falls back to 0, about
         // 14 calls per cycle.
         if(this.blinkVisible) {
            if(this.blinkTimer < 6) {
               ++this.blinkTimer;
            } else {
               this.blinkVisible = false;
            }
         } else if(this.blinkTimer > 0) {
            --this.blinkTimer;
         } else {
            this.blinkVisible = true;
         }

         if(this.topLabel != null && this.bottomLabel != null) {
            if(this.reelTimer < 30) {
               ++this.reelTimer;
            } else {
               this.reelTimer = 0;
               if(this.topLabel.animation.frameIndex < this.topLabel.animation.frameCount - 1) {
                  this.topLabel.animation.advance();
               } else {
                  this.topLabel.animation.frameIndex = 0;
               }

               if(this.bottomLabel.animation.frameIndex < this.bottomLabel.animation.frameCount - 1) {
                  this.bottomLabel.animation.advance();
               } else {
                  this.bottomLabel.animation.frameIndex = 0;
               }
            }
         }

         if(this.spinTimer < 60) {
            ++this.spinTimer;
            return;
         }

         // After 60 calls, mode 0 rolls six symbols and mode 1 goes to the prize pick. Any other
         // mode stays here and the spin restarts.
         if(this.reelMode == 0) {
            for(int i = 0; i < this.reelSymbols.length; ++i) {
               // nextInt() % 9 lies in -8..8, so the absolute value is 0 to 8, a valid index into
               // symbols.
               this.reelSymbols[i] = Math.abs(this.random.nextInt() % 9);
            }

            this.reelState = 2;
         } else if(this.reelMode == 1) {
            this.reelState = 4;
         }

         this.spinTimer = 0;
         this.reelTimer = 0;
         this.blinkTimer = 0;
         this.pickTimer = 0;
         return;
      case 2:
         // One more symbol appears every 21 calls; after all six, there is one more wait before
         // the match test.
         if(this.revealedCount < this.reelSymbols.length) {
            if(this.reelTimer < 20) {
               ++this.reelTimer;
               return;
            }

            this.reelTimer = 0;
            ++this.revealedCount;
            return;
         }

         if(this.reelTimer < 20) {
            ++this.reelTimer;
            return;
         }

         this.reelTimer = 0;
         // A repeated symbol leads to the jackpot flash; otherwise play resumes and the reels and
         // target are released.
         if(this.hasDuplicate()) {
            this.reelState = 3;
            this.blinkVisible = true;
            return;
         }

         this.playState = 0;
         this.releaseReels();
         if(this.bonusTarget != null) {
            this.bonusTarget.release();
            return;
         }
         break;
      case 3:
         if(this.blinkVisible) {
            if(this.reelTimer < 5) {
               ++this.reelTimer;
            } else {
               this.blinkVisible = false;
            }
         } else if(this.reelTimer > 0) {
            --this.reelTimer;
         } else {
            this.blinkVisible = true;
         }

         if(this.flashTimer < 50) {
            ++this.flashTimer;
            return;
         }

         this.blinkVisible = true;
         this.flashTimer = 0;
         this.reelTimer = 0;
         this.reelState = 6;
         // The jackpot is added once, on the way into state 6.
         this.addScore(1000000);
         return;
      case 4:
         if(this.reelTimer < 10) {
            ++this.reelTimer;
         } else {
            this.reelTimer = 0;
         }

         // The shown prize is re-rolled on every even tick of a 0-10 cycle, so it flickers until
         // pickTimer reaches 50.
         if(this.reelTimer % 2 == 0) {
            if(this.leftLights == 0 && this.rightLights == 0) {
               this.prizeIndex = Math.abs(this.random.nextInt() % Labels.actionLabels.length);
            } else {
               // With any left or right lights on, the last two prizes are left out of the draw.
               this.prizeIndex = Math.abs(this.random.nextInt() % (Labels.actionLabels.length - 2));
            }
         }

         if(this.pickTimer < 50) {
            ++this.pickTimer;
            return;
         }

         this.reelState = 5;
         // The prize is applied once, as the state moves to 5; indices above 6 award nothing.
         switch(this.prizeIndex) {
         case 0:
            this.awardPrize();
            break;
         case 1:
            ++this.ballsLeft;
            break;
         case 2:
            this.startClock();
            break;
         case 3:
            this.addScore(100);
            break;
         case 4:
            this.addScore(1000);
            break;
         case 5:
            this.setHold(true);
            break;
         case 6:
            // step back one city on the current route
            if(this.cityIndex >= 1) {
               // This only acts from the second city on. The next city, if the route has one, goes
               // back to state 2, the current one to 4, and the previous one becomes 3.
               if(this.cityIndex + 1 <= cityNames[this.whichRoll].length - 1) {
                  this.setTileState(this.cityCodes[this.whichRoll][this.cityIndex + 1], (byte)2);
               }

               this.setTileState(this.cityCodes[this.whichRoll][this.cityIndex], (byte)4);
               --this.cityIndex;
               this.setTileState(this.cityCodes[this.whichRoll][this.cityIndex], (byte)3);
            }
            break;
         default:
            break;
         }

         return;
      case 5:
         // The prize blinks for 60 calls before play resumes.
         if(this.reelTimer < 60) {
            ++this.reelTimer;
            if(this.blinkVisible) {
               if(this.blinkTimer < 6) {
                  ++this.blinkTimer;
                  return;
               }

               this.blinkVisible = false;
               return;
            }

            if(this.blinkTimer > 0) {
               --this.blinkTimer;
               return;
            }

            this.blinkVisible = true;
            return;
         }

         this.playState = 0;
         if(this.bonusTarget != null) {
            this.bonusTarget.release();
            return;
         }
         break;
      case 6:
         if(this.blinkVisible) {
            if(this.reelTimer < 5) {
               ++this.reelTimer;
            } else {
               this.blinkVisible = false;
            }
         } else if(this.reelTimer > 0) {
            --this.reelTimer;
         } else {
            this.blinkVisible = true;
         }

         if(this.flashTimer < 50) {
            ++this.flashTimer;
            return;
         }

         this.playState = 0;
         this.releaseReels();
         if(this.bonusTarget != null) {
            this.bonusTarget.release();
         }

         // Only the jackpot exit restores savedMode; the other exits here leave the mode
         // unchanged.
         this.setMode(this.savedMode);
         break;
      default:
         break;
      }
   }
}
