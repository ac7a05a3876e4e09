package unnamed;

import game.Pinball;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static BitmapFont     appState;
   public Hashtable             backSprites;
   public Hashtable             spriteTable;
   public Vector                cellList;
   public Clock                 clock2;
   public boolean               paused;
   public static final int      cipherKey = MathUtil.parseInt("1");
   public int                   scrollX;
   public int                   scrollY;
   public int                   frameCount;
   public Vector                commands   = new Vector();
   public Vector                rightTargets = new Vector();
   public Ball                  activeMenu;
   public Hashtable             leftPathPoints;
   public Hashtable             fontTable;
   public Hashtable             leftPathAngles;
   public Hashtable             cache;
   public Hashtable             animTable;
   public Hashtable             levelTable;
   public Hashtable             actorTable;
   public Hashtable             animTable2;
   public Hashtable             activeEvents;
   public static byte           currentState;
   public byte                  debugPhase;
   public byte                  phase;
   public byte                  codeStage;
   public byte                  codeSubStage;
   public byte                  bonusTarget;
   public byte                  delayTicks2;
   public byte                  cursor3;
   public byte                  mode;
   public long                  deltaTime;
   public int                   counter;
   public boolean               isMuted;
   public int                   ballX;
   public int                   ballY;
   public boolean               soundOn                = true; // on / off sound
   public boolean               followPlayer;
   private byte                 bgMode;
   private byte                 bgPhase;
   public byte                  flags;
   public InputHandler          inputHandler;
   public int                   lives2                 = 6;
   public int                   damageTicks;
   public int                   lives;
   public boolean               canFlip;
   public Body                  firstItem;
   public Body                  rightBumper;
   public Body                  focusActor;
   public boolean               hasSelection;
   public int                   selectionTimer;
   public boolean               isLoaded;
   public int                   highlight;
   public Body[]                enemies;
   public int                   cursor;
   public boolean               cursor2;
   public int                   comboTicks;
   public boolean               paused2; // pause the game
   public String                caption;
   public StringBuffer          codeBuffer     = new StringBuffer ();
   public long                  codeStartTime             = 0L;
   public boolean               codeActive;
   public boolean               isActive;
   public boolean               isVisible;
   public boolean               isEnabled;
   public boolean               isLinked;
   public boolean               isRevealed;
   private int                  idleTicks = 0;
   public int                   auxValue;
   public Lever                 lever;
   public SoundClip             leftButton;
   public SoundClip             downButton;
   public SoundClip             jumpButton;
   public SoundClip             backButton;

   /**
    * The ball is also added to cellList so it is painted with the other entities. cellList must
    * already exist when this runs.
    */
   private void addBall()
   {
      activeMenu = new Ball(-1, -1, (byte) 7, this);
      cellList.addElement(activeMenu);
   }

   // Precomputes 17 rotated positions and directions of every flipper segment;
   // the left flippers turn one way, the right ones the other.
   private void buildPathTables() {
      // All six tables are replaced, so ids from an earlier build are dropped.
      this.leftPathPoints = null;
      this.fontTable = null;
      this.leftPathAngles = null;
      this.cache = null;
      this.animTable = null;
      this.levelTable = null;
      this.leftPathPoints = new Hashtable();
      this.fontTable = new Hashtable();
      this.leftPathAngles = new Hashtable();
      this.cache = new Hashtable();
      this.animTable = new Hashtable();
      this.levelTable = new Hashtable();
      if (this.commands != null) {
         for (int index = 0; index < this.commands.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.commands.elementAt(index)) != null) {
               Enumeration keys = entity.bodies.keys();
               while (keys.hasMoreElements()) {
                  Object key = keys.nextElement();
                  Body body;
                  if ((body = (Body) entity.bodies.get(key)) != null) {
                     // Every table is keyed by the body id as a decimal string, and the same key
                     // is used in all of them.
                     this.animTable.put(new StringBuffer().append("").append(body.getId()).toString(), "0");
                     // Every body in commands and rightTargets must have a SegmentBody shape, or
                     // this cast throws.
                     Vector2 endPoint = ((SegmentBody) body.shape).getEndPoint();
                     Vector2 otherEnd = ((SegmentBody) body.shape).getOtherEnd();
                     Vector2[] points = new Vector2[17];
                     Vector2[] directions = new Vector2[17];
                     for (int step = 0; step < points.length; ++step) {
                        points[step] = new Vector2();
                        directions[step] = new Vector2();
                     }

                     int endX = endPoint.x;
                     int endY = endPoint.y;
                     int otherX = otherEnd.x;
                     int otherY = otherEnd.y;
                     // Index 0 is the resting pose: the segment midpoint and the shape's current
                     // direction. The integer division truncates, e.g. (3 + 4) / 2 = 3.
                     points[0].set((endX + otherX) / 2, (endY + otherY) / 2);
                     directions[0].set(body.shape.direction);
                     Vector2 offset;
                     (offset = new Vector2(points[0])).add(endPoint);
                     Vector2 rotatedPoint = new Vector2();
                     Vector2 rotatedDirection = new Vector2();

                     for (int step = 1; step < points.length; ++step) {
                        // Each step rotates a fresh copy of offset and of directions[0] by the
                        // table angle for step * 3. Because nothing is chained from the previous
                        // step, rounding does not build up over the 16 steps.
                        rotatedPoint.set(offset);
                        rotatedPoint.rotate(MathUtil.lookup(step * 3));
                        rotatedPoint.translate(endPoint);
                        points[step].set(rotatedPoint);
                        rotatedDirection.set(directions[0]);
                        rotatedDirection.rotate(MathUtil.lookup(step * 3));
                        directions[step].set(rotatedDirection);
                     }

                     this.leftPathPoints.put(new StringBuffer().append("").append(body.getId()).toString(), points);
                     this.leftPathAngles.put(new StringBuffer().append("").append(body.getId()).toString(), directions);
                  }
               }
            }
         }
      }

      if (this.rightTargets != null) {
         for (int index = 0; index < this.rightTargets.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.rightTargets.elementAt(index)) != null) {
               Enumeration keys = entity.bodies.keys();
               while (keys.hasMoreElements()) {
                  Object key = keys.nextElement();
                  Body body;
                  if ((body = (Body) entity.bodies.get(key)) != null) {
                     // Each right body is marked "0" in levelTable, as left bodies are in
                     // animTable.
                     this.levelTable.put(new StringBuffer().append("").append(body.getId()).toString(), "0");
                     Vector2 endPoint = ((SegmentBody) body.shape).getEndPoint();
                     Vector2 otherEnd = ((SegmentBody) body.shape).getOtherEnd();
                     Vector2[] points = new Vector2[17];
                     Vector2[] directions = new Vector2[17];
                     for (int step = 0; step < points.length; ++step) {
                        points[step] = new Vector2();
                        directions[step] = new Vector2();
                     }

                     int endX = endPoint.x;
                     int endY = endPoint.y;
                     int otherX = otherEnd.x;
                     int otherY = otherEnd.y;
                     points[0].set((endX + otherX) / 2, (endY + otherY) / 2);
                     directions[0].set(body.shape.direction);
                     Vector2 offset;
                     (offset = new Vector2(points[0])).add(endPoint);
                     Vector2 rotatedPoint = new Vector2();
                     Vector2 rotatedDirection = new Vector2();

                     for (int step = 1; step < points.length; ++step) {
                        rotatedPoint.set(offset);
                        // This matches the left pass but with the angle negated, and the results
                        // go into fontTable and cache.
                        rotatedPoint.rotate(-MathUtil.lookup(step * 3));
                        rotatedPoint.translate(endPoint);
                        points[step].set(rotatedPoint);
                        rotatedDirection.set(directions[0]);
                        rotatedDirection.rotate(-MathUtil.lookup(step * 3));
                        directions[step].set(rotatedDirection);
                     }

                     this.fontTable.put(new StringBuffer().append("").append(body.getId()).toString(), points);
                     this.cache.put(new StringBuffer().append("").append(body.getId()).toString(), directions);
                  }
               }
            }
         }
      }

   }

   /**
    * The clock advances by a fixed step only until the ball is launched.
    */
   private void updateMenu() {
      if (!this.activeMenu.launched) {
         this.clock2.step(GameConstants.STEP);
      }

   }

   private void addRow(Entity entity) {
      if (entity != null) {
         this.cellList.addElement(entity);
      }

   }

   /**
    * This layer must be painted first, because it sets the clip to the 132 by 176 screen and
    * clears it to black. Entities with spriteId -1 are skipped in every layer, and layers other
    * than 1, 2 and 4 are never drawn by these methods.
    */
   private void paintBackLayer(Graphics graphics, int offsetX, int offsetY) {
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 132, 176);

      for (int index = 0; index < this.cellList.size(); ++index) {
         Entity entity;
         if ((entity = (Entity) this.cellList.elementAt(index)) != null && entity.spriteId != -1 && entity.layer == 1) {
            entity.draw(graphics, offsetX, offsetY);
         }
      }

   }

   private void paintMidLayer(Graphics graphics, int offsetX, int offsetY) {
      for (int index = 0; index < this.cellList.size(); ++index) {
         Entity entity;
         if ((entity = (Entity) this.cellList.elementAt(index)) != null && entity.spriteId != -1 && entity.layer == 2) {
            entity.draw(graphics, offsetX, offsetY);
         }
      }

   }

   private void paintFrontLayer(Graphics graphics, int offsetX, int offsetY) {
      for (int index = 0; index < this.cellList.size(); ++index) {
         Entity entity;
         if ((entity = (Entity) this.cellList.elementAt(index)) != null && entity.spriteId != -1 && entity.layer == 4) {
            entity.draw(graphics, offsetX, offsetY);
         }
      }

   }

   /**
    * The main loop runs while paused is true and ends on the first exception, which is only
    * logged. Each frame sleeps a fixed 50 ms after painting, so deltaTime includes the sleep and
    * is never below about 50.
    */
   public final void run() {
      try {
         while (this.paused) {
            long startTime = System.currentTimeMillis();
            switch (currentState) {
            case 0:
               // In free-move mode the held direction flags move the ball 6 pixels per frame. Only
               // one direction applies, tested in the order up, down, left, right. updateGame
               // copies ballX and ballY onto the ball.
               if (this.isMuted) {
                  if (this.isActive) {
                     this.ballY -= 6;
                  } else if (this.isVisible) {
                     this.ballY += 6;
                  } else if (this.isEnabled) {
                     this.ballX -= 6;
                  } else if (this.isLinked) {
                     this.ballX += 6;
                  }
               }
               break;
            case 4:
               this.startLoad();
               break;
            default:
               break;
            }

            this.repaint();
            // This blocks until the paint is done, so each frame is drawn before the sleep starts.
            this.serviceRepaints();
            Thread.sleep(50L);
            this.deltaTime = System.currentTimeMillis() - startTime;
            // Closing the code window here means the next key press starts a fresh buffer.
            if (this.codeActive && System.currentTimeMillis() - this.codeStartTime > 5000L) {
               this.codeActive = false;
            }
         }
      } catch (Exception exception) {
         this.log("run error!!!");
         exception.printStackTrace();
      }

   }

   private void updateGame() {
      if (this.activeMenu != null) {
         if (this.hasSelection) {
            // The selection effect lasts six updates: the timer counts from 0 to 5, and the next
            // update resets bounce on the three bodies. Each of them must be a Particle when it is
            // not null.
            if (this.selectionTimer < 5) {
               ++this.selectionTimer;
            } else {
               this.selectionTimer = 0;
               this.hasSelection = false;
               if (this.firstItem != null) {
                  ((Particle) this.firstItem).bounce = MathUtil.parseInt("1");
               }

               if (this.rightBumper != null) {
                  ((Particle) this.rightBumper).bounce = MathUtil.parseInt("1");
               }

               if (this.focusActor != null) {
                  ((Particle) this.focusActor).bounce = MathUtil.parseInt("1");
               }
            }
         }

         if (this.cursor2) {
            if (this.cursor < 5) {
               ++this.cursor;
            } else {
               this.cursor = 0;
               this.cursor2 = false;
               // Every element of enemies must be non-null.
               if (this.enemies != null) {
                  for (int index = 0; index < this.enemies.length; ++index) {
                     this.enemies[index].state = 0;
                  }
               }
            }
         }

         if (this.isMuted) {
            this.activeMenu.setPosition(this.ballX, this.ballY);
         }

         this.updateMenu();
         this.activeMenu.update();
         this.clampCamera();
         this.updateGroups();
         this.activatePendingSprites();
         if (this.activeMenu != null && !this.activeMenu.launched) {
            this.isTimerExpired();
         }

         if (this.activeMenu != null) {
            // caption is refreshed with the ball speed on every update, but it is logged only when
            // the speed exceeds the table value at 33.
            this.caption = MathUtil.formatInt(this.activeMenu.body.velocity.getMagnitude());
            if (this.activeMenu.body.velocity.getMagnitude() > MathUtil.lookup(33)) {
               this.log(this.caption);
            }
         }
      }

      // highlight counts up to 8 after a flipper release. A key press clears isLoaded only once
      // highlight has reached 8.
      if (this.isLoaded && this.highlight < 8) {
         ++this.highlight;
      }

      this.advanceScript();
      this.updateClock();
      this.updateExit();
   }

   public final void hideNotify() {
      // Losing the screen during play pauses the game and pushes state 1.
      if (currentState == 0) {
         this.paused2 = true;
         this.pushState((byte) 1);
      }

      // 400 is the MMAPI Player STARTED state, so backButton is released only while it is playing.
      if (this.soundOn && this.backButton != null && this.backButton.player != null && this.backButton.player.getState() == 400) {
         this.backButton.release();
      }

   }

   public final void showNotify() {
      // On return, leftButton is triggered again only with sound on and only in the listed states.
      if (this.soundOn && (currentState == 2 || currentState == 6 || currentState == 8 || currentState == 7 || currentState == 10 || currentState == 3 && this.debugPhase == 2) && this.leftButton != null) {
         this.leftButton.trigger(-1);
      }

   }

   /**
    * Maps key codes to MIDP Canvas actions: 1 is UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE. The codes
    * 50, 52, 54, 56 and 53 are the digits 2, 4, 6, 8 and 5. Callers pass absolute values, so a
    * negative device code maps the same as its positive form.
    */
   public final int getGameAction(int keyCode) {
      switch (keyCode) {
      case 1:
      case 11:
         return 1;
      case 4:
      case 26:
      case 53:
         return 8;
      case 50:
      case 59:
         return 1;
      case 52:
      case 61:
         return 2;
      case 54:
      case 62:
         return 5;
      case 56:
      case 60:
         return 6;
      default:
         // 10000 matches no action tested by any handler, so unmapped keys have no effect there.
         return 10000;
      }
   }

   public final void keyPressed(int keyCode) {
      // isRevealed works as a key-held latch. Once a press is handled, later presses are ignored
      // until keyReleased clears it, so only one key is processed at a time and a held key is
      // never handled twice.
      if (!this.isRevealed) {
         this.isRevealed = true;
         int key = Math.abs(keyCode);
         int action = this.getGameAction(key);
         switch (currentState) {
         case 0:
            switch (this.delayTicks2) {
            case 0:
               this.handleKeyAction(key, action);
               break;
            case 1:
            case 8:
               // Key 4 toggles pause by flipping paused2 and pushing state 0 or 1. The return also
               // skips cheat-code collection for this press.
               if (key == 4) {
                  if (this.paused2) {
                     this.paused2 = false;
                     this.pushState((byte) 0);
                     return;
                  }
                  this.paused2 = true;
                  this.pushState((byte) 1);
                  return;
               }
               // FIRE starts the game only when followPlayer is false and canFlip is true. It also
               // resets delayTicks2 and clears the script with -1.
               if (action == 8 && !this.followPlayer && this.canFlip) {
                  this.delayTicks2 = 0;
                  this.setScript((byte) -1);
                  this.startGame();
               }
               break;
            case 3:
               if (key == 4) {
                  if (this.paused2) {
                     this.paused2 = false;
                     this.pushState((byte) 0);
                     return;
                  }
                  this.paused2 = true;
                  this.pushState((byte) 1);
                  return;
               }

               this.handleNameKey(action);
               break;
            case 7:
               if (key == 4) {
                  if (this.paused2) {
                     this.paused2 = false;
                     this.pushState((byte) 0);
                     return;
                  }
                  this.paused2 = true;
                  this.pushState((byte) 1);
                  return;
               }

               if (this.lever != null) {
                  this.lever.onKey(action);
               }
               break;
            case 9:
               if (key == 4) {
                  if (this.paused2) {
                     this.paused2 = false;
                     this.pushState((byte) 0);
                     return;
                  }
                  this.paused2 = true;
                  this.pushState((byte) 1);
                  return;
               }

               // FIRE sets all tiles and states to 2, runs script 5 and sets delayTicks2 to 1,
               // which leaves this sub-state.
               if (action == 8) {
                  this.setAllTileStates((byte) 2);
                  this.setAllStates((byte) 2);
                  this.setScript((byte) 5);
                  this.delayTicks2 = 1;
                  this.clampCamera();
                  if (this.jumpButton != null) {
                     this.jumpButton.trigger(1);
                  }
               }
               break;
            case 10:
               this.handleKey(key, action);
               break;
            default:
               if (key == 4) {
                  if (this.paused2) {
                     this.paused2 = false;
                     this.pushState((byte) 0);
                     return;
                  }
                  this.paused2 = true;
                  this.pushState((byte) 1);
                  return;
               }
               break;
            }
            break;
         case 1:
            this.handleMenuKey(key, action);
            break;
         case 2:
            this.handleOptionsKey(action);
            break;
         case 3:
            this.handleCommand(key);
            break;
         case 5:
            // bgMode is a byte, so it wraps from 127 to -128.
            ++this.bgMode;
            this.bgPhase = 0;
            break;
         case 6:
            if (key == 4) {
               return;
            }

            if (action == 8) {
               this.pushState((byte) 2);
               this.idleTicks = 0;
            }
            break;
         case 7:
         case 8:
            if (key == 1) {
               this.pushState(this.debugPhase);
               return;
            }
            if (this.inputHandler != null) {
               this.inputHandler.dispatch(key, action, (byte) 1);
            }
            break;
         case 9:
            // Key 4 chooses sound on and key 1 sound off. Both go to state 6 and trigger
            // leftButton, while other keys leave this state unchanged.
            if (key == 4) {
               this.soundOn = true;
               this.pushState((byte) 6);
               if (this.leftButton != null) {
                  this.leftButton.trigger(-1);
               }
               break;
            }
            if (key == 1) {
               this.soundOn = false;
               this.pushState((byte) 6);
               if (this.leftButton != null) {
                  this.leftButton.trigger(-1);
               }
            }
            break;
         case 10:
            this.handleScroll(key, action);
            break;
         case 11:
            if (action == 8) {
               this.startLoading((byte) 2);
            }
            break;
         default:
            break;
         }

         // Digit keys collect a cheat code that expires after five seconds.
         if (!this.codeActive) {
            this.codeActive = true;
            this.codeStartTime = System.currentTimeMillis();
            this.codeBuffer = null;
            this.codeBuffer = new StringBuffer();
         }

         // Key codes 48 to 57 are the character codes of '0' to '9'. Any other key leaves the
         // buffer unchanged, but it can still open a new five-second window above.
         switch (key) {
         case 48:
            this.codeBuffer.append("0");
            break;
         case 49:
            this.codeBuffer.append("1");
            break;
         case 50:
            this.codeBuffer.append("2");
            break;
         case 51:
            this.codeBuffer.append("3");
            break;
         case 52:
            this.codeBuffer.append("4");
            break;
         case 53:
            this.codeBuffer.append("5");
            break;
         case 54:
            this.codeBuffer.append("6");
            break;
         case 55:
            this.codeBuffer.append("7");
            break;
         case 56:
            this.codeBuffer.append("8");
            break;
         case 57:
            this.codeBuffer.append("9");
            break;
         default:
            break;
         }

         // The run loop also clears codeActive after five seconds. This check covers a press that
         // arrives before the loop has done so, and it drops the digit just added.
         if (System.currentTimeMillis() - this.codeStartTime > 5000L) {
            this.codeActive = false;
            this.codeBuffer = null;
            this.codeBuffer = new StringBuffer();
         }

         // The enabling code is checked before the debugMode gate below, and every other code only
         // after it, so those codes do nothing until debug mode is on.
         if (this.codeBuffer.toString().equals("13799731")) {
            GameConstants.debugMode = true;
            this.damageTicks = 999;
         }

         if (!GameConstants.debugMode) {
            return;
         }

         // "77" toggles free-move mode in any phase. Entering the mode seeds ballX and ballY from
         // the ball's physics position, converted to pixels, so the ball does not jump.
         if (this.codeBuffer.toString().equals("77")) {
            if (!this.isMuted && this.activeMenu != null) {
               this.isMuted = true;
               this.ballX = MathUtil.toPixels(this.activeMenu.body.body.position.x);
               this.ballY = MathUtil.toPixels(this.activeMenu.body.body.position.y);
            } else if (this.isMuted && this.activeMenu != null) {
               this.isMuted = false;
            }

            this.codeBuffer = null;
            this.codeBuffer = new StringBuffer();
            this.codeActive = false;
         }

         // The remaining codes apply only in phase 0 with codeStage 0, or in phase 1 with
         // codeSubStage 0. A code fires when the whole buffer equals it, and this is checked after
         // every digit. So in phase 1 a longer code starting with "1" or "2" could never be
         // reached, because the single digit matches first.
         if (this.phase == 0 && this.codeStage == 0) {
            if (this.codeBuffer.toString().equals("9")) {
               this.changeCity(true);
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }

            if (this.codeBuffer.toString().equals("123")) {
               this.setAllStates((byte) 2);
               this.setUnitState(-342701976, (byte) 3);
               this.setPhase((byte) 1);
               this.setScript((byte) 4);
               this.setSlotState(997565133, (byte) 3);
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }

            if (this.codeBuffer.toString().equals("321")) {
               this.resetFlags();
               this.setPhase((byte) 3);
               this.setAllStates((byte) 2);
               this.setScript((byte) 6);
               this.setUnitState(-1975016202, (byte) 4);
               this.setUnitState(-1772968300, (byte) 4);
               this.startTimer(30000L);
               this.bonusTarget = 1;
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }

            if (this.codeBuffer.toString().equals("213")) {
               this.resetFlags();
               this.setPhase((byte) 3);
               this.setAllStates((byte) 2);
               this.setScript((byte) 10);
               this.setUnitState(1610963651, (byte) 4);
               this.setUnitState(1860627295, (byte) 4);
               this.startTimer(30000L);
               this.bonusTarget = 11;
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }

            if (this.codeBuffer.toString().equals("132")) {
               this.resetFlags();
               this.setPhase((byte) 3);
               this.setAllStates((byte) 2);
               this.setScript((byte) 14);
               this.setUnitState(824485276, (byte) 4);
               this.startTimer(30000L);
               this.bonusTarget = 31;
               Body sprite;
               if ((sprite = this.findSprite(-279726673)) != null) {
                  sprite.timer = 0;
               }
               return;
            }

            if (this.codeBuffer.toString().equals("231")) {
               this.resetFlags();
               this.setPhase((byte) 3);
               this.setAllStates((byte) 2);
               this.setUnitState(-1772968300, (byte) 4);
               this.startTimer(10000L);
               this.bonusTarget = 21;
               this.setScript((byte) 22);
               Object spriteRef = null;
               Body sprite;
               if ((sprite = this.findSprite(-1470348462)) != null) {
                  sprite.timer = 0;
               }
               return;
            }

            if (this.codeBuffer.toString().equals("312")) {
               this.resetFlags();
               this.setPhase((byte) 3);
               this.setAllStates((byte) 2);
               this.setUnitState(1610963651, (byte) 4);
               this.startTimer(20000L);
               this.bonusTarget = 41;
               this.setScript((byte) 26);
               return;
            }

            if (this.codeBuffer.toString().equals("8")) {
               this.codeStage = 22;
               this.setUnitState(-1975016202, (byte) 2);
               this.setUnitState(1555059781, (byte) 4);
               this.setUnitState(-1975016202, (byte) 4);
               this.setUnitState(-1772968300, (byte) 4);
               this.setUnitState(1860627295, (byte) 2);
               this.startTimer(40000L);
               this.setScript((byte) 12);
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }
         } else if (this.phase == 1 && this.codeSubStage == 0) {
            if (this.codeBuffer.toString().equals("1")) {
               this.counter = 0;
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }

            if (this.codeBuffer.toString().equals("2")) {
               this.counter = 0;
               this.setPhase((byte) 0);
               this.setUnitState(-1975016202, (byte) 2);
               this.setUnitState(-932629294, (byte) 3);
               this.setUnitState(-342701976, (byte) 2);
               this.setUnitState(1860627295, (byte) 4);
               this.setScript((byte) 0);
               this.resetFlags();
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
            }
         }
      }

   }

   /**
    * Clearing the latch here lets keyPressed accept the next key.
    */
   public final void keyReleased(int keyCode) {
      this.isRevealed = false;
      int action = this.getGameAction(Math.abs(keyCode));
      switch (currentState) {
      case 0:
         if (this.delayTicks2 == 0) {
            this.handleKeyRelease(action);
            return;
         }
         // Outside normal play in state 0, any release forces every flipper back to state 0. Both
         // lists must be non-null and hold no null entries.
         if (this.rightTargets != null && this.commands != null) {
            for (int index = 0; index < this.commands.size(); ++index) {
               Entity entity;
               (entity = (Entity) this.commands.elementAt(index)).state = 0;
            }

            for (int index = 0; index < this.rightTargets.size(); ++index) {
               Entity entity;
               (entity = (Entity) this.rightTargets.elementAt(index)).state = 0;
            }
         }
         break;
      default:
         break;
      }
   }

   private void handleKeyAction(int key, int action) {
      // In free-move mode, key 1 leaves the canvas and shows Pinball.instance.form.
      if (key == 1 && this.isMuted) {
         Pinball.instance.display.setCurrent(Pinball.instance.form);
         return;
      }
      if (key == 4) {
         if (this.paused2) {
            this.paused2 = false;
            this.pushState((byte) 0);
            return;
         }
         this.paused2 = true;
         this.pushState((byte) 1);
         return;
      }

      if (this.isLoaded && this.highlight >= 8) {
         this.isLoaded = false;
      }

      switch (action) {
      case 1:
         this.isActive = true;
         if (this.phase == 4) {
            this.launchBall();
            return;
         }
         break;
      case 2:
         this.isEnabled = true;
         this.pressFlippers(true);
         if (this.downButton != null) {
            this.downButton.trigger(1);
            return;
         }
         break;
      case 5:
         this.isLinked = true;
         this.pressFlippers(false);
         if (this.downButton != null) {
            this.downButton.trigger(1);
            return;
         }
         break;
      case 6:
         this.isVisible = true;
         return;
      case 8:
         // FIRE starts the game while it is waiting; otherwise it presses both flippers at once.
         if (!this.followPlayer && this.canFlip) {
            this.startGame();
            return;
         }
         this.pressFlippers(true);
         this.pressFlippers(false);
         if (this.downButton != null) {
            this.downButton.trigger(1);
         }
         break;
      default:
         break;
      }
   }

   private void handleKeyRelease(int action) {
      switch (action) {
      case 1:
         this.isActive = false;
         return;
      case 2:
         this.isEnabled = false;

         // The left flippers are released only when none of them is still at state 0. Otherwise
         // the method returns and isLoaded stays unchanged.
         for (int index = 0; index < this.commands.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.commands.elementAt(index)).state == 0) {
               return;
            }
         }

         // A release also restarts the highlight count from 0.
         this.releaseFlippers(true);
         this.isLoaded = true;
         this.highlight = 0;
         return;
      case 5:
         this.isLinked = false;

         for (int index = 0; index < this.rightTargets.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.rightTargets.elementAt(index)).state == 0) {
               return;
            }
         }

         this.releaseFlippers(false);
         this.isLoaded = true;
         this.highlight = 0;
         return;
      case 6:
         this.isVisible = false;
         return;
      case 8:
         this.releaseFlippers(true);
         this.releaseFlippers(false);
         this.isLoaded = true;
         this.highlight = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Pressing moves only flippers at state 0 to 1, and releasing moves only 1 back to 0, so any
    * other state is left alone. Entries must not be null.
    */
   private void pressFlippers(boolean left) {
      if (left) {
         for (int index = 0; index < this.commands.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.commands.elementAt(index)).state == 0) {
               entity.state = 1;
            }
         }
         return;
      }
      for (int index = 0; index < this.rightTargets.size(); ++index) {
         Entity entity;
         if ((entity = (Entity) this.rightTargets.elementAt(index)).state == 0) {
            entity.state = 1;
         }
      }

   }

   private void releaseFlippers(boolean left) {
      if (left) {
         for (int index = 0; index < this.commands.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.commands.elementAt(index)).state == 1) {
               entity.state = 0;
            }
         }
         return;
      }
      for (int index = 0; index < this.rightTargets.size(); ++index) {
         Entity entity;
         if ((entity = (Entity) this.rightTargets.elementAt(index)).state == 1) {
            entity.state = 0;
         }
      }

   }

}
