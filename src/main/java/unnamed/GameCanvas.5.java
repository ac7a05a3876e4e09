package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

// Main game canvas: holds the level state and runs the scripted level events.
public final class GameCanvas extends Canvas implements Runnable {
   public static BitmapFont appState;
   public Hashtable frontSprites;
   public Hashtable backSprites;
   public Hashtable actorsById;
   public Hashtable cacheB;
   public Vector cellList;
   public PhysicsWorld clock2;
   public static final int cipherKey = MathUtil.parseInt("1");
   public int frameCount;
   public Ball focusActor2;
   public Animation ballSprite2;
   public Hashtable fontTable;
   public Hashtable cache;
   public Hashtable animTable;
   public Hashtable actorTable;
   public Hashtable animTable2;
   public Hashtable bumperTable;
   public Hashtable activeEvents;
   public static byte currentState;
   public byte previousState;
   public byte phase;
   public byte phaseStep;
   public byte phaseSubStep;
   public byte codeStage;
   public byte codeSubStage;
   public byte bonusTarget;
   public byte bonusDelay;
   public byte chapterFlag;
   public byte lastSuit;
   public byte mode;
   /**
    * This is the read position within the script currently running. It is shared by all opcode
    * handlers and is reset for each active key.
    */
   private short eventPos;
   public Vector activeKeys = new Vector<>();
   public Vector doneEvents;
   public long startTime;
   public int counter;
   /**
    * A value of -1 means no city is selected. Otherwise it indexes a city within
    * cityNames[pageTurns] and cityCodes[pageTurns].
    */
   public byte cityIndex = -1;
   public static String[][] cityNames;
   /**
    * These are tile codes per city group, stored as rows for pageTurns 0 and 1 with nine cities
    * each.
    */
   public final int[][] cityCodes = {{1190095261, -1165111511, -286470785, -735833243, -330242164, -1415672893, -2021585952,
         224405452, -1075242311},
         {1190095261, 374524773, -690211188, 1172781069, -2101708451, -1794722448, 490866399, -819889847,
         -1075242311}};
   public int pageTurns;
   private byte bgMode;
   public int lives2 = 6;
   public int comboCount;
   public int damageTicks;
   public int blinkTimer;
   public int cardCount;
   public Body firstItem;
   public Body rightBumper;
   public Body focusActor;
   public Body[] enemies;
   public Body[] allItems;
   public BallButton[] buttonArray;
   public boolean autoMode;

   // Runs the event script attached to the sprite (or to the particle's owner) for the given event type.
   private void runEvents(Body sprite, int eventType, Particle particle) {
      try {
         Body source;
         if (particle != null) {
            source = particle.owner;
         } else {
            source = sprite;
         }
         // Event tables are keyed by the decimal string of the source key. For example, key
         // -1698465452 is looked up as "-1698465452". When particle is given, its owner's table is
         // used rather than sprite's.
         int key = source.getKey();
         Object[][][] eventTable = (Object[][][]) animTable2.get(new StringBuffer().append("").append(key).toString());
         Object[][] events = null;
         if (eventTable != null) {
            // eventType indexes the table directly, so it must lie within the table's bounds. An
            // out-of-range value is caught below and logged together with the current eventPos.
            events = eventTable[eventType];
         }
         if (events != null && events.length > 0) {
            // Each active key is parsed as a decimal index into events. That script runs from
            // position 0, since eventPos is reset for every key. The keys run in Vector order, and
            // later scripts see whatever state earlier ones changed.
            for (int k = 0; k < activeKeys.size(); k++) {
               eventPos = 0;
               Object[] script;
               if ((script = events[Integer.parseInt((String) activeKeys.elementAt(k))]) != null) {
                  // Each entry is an opcode string followed by its argument array.
                  while (eventPos < script.length) {
                     // If the slot does not parse as a byte, opcode stays 0 and eventPos does not
                     // move. Case 0 then casts that same slot to byte[][], and the outer catch
                     // ends the run.
                     byte opcode = 0;
                     try {
                        opcode = Byte.parseByte((String) script[eventPos]);
                        eventPos++;
                     } catch (Exception e1) {
                        e1.printStackTrace();
                     }
                     switch (opcode) {
                        case 0:
                           {
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              setPhase(args[0][0]);
                              continue;
                           }
                        case 1:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 focusActor2.setPosition(params[0][0], params[0][1]);
                              }
                              continue;
                           }
                        case 2:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 triggerEffect(params[0][0]);
                              }
                              continue;
                           }
                        case 3:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    int group = params[j][0];
                                    int id = params[j][1];
                                    byte state;
                                    // Script states 0, 1 and 2 map to entity states 2, 3 and 4.
                                    // Any other value passes through unchanged. Case 7 uses the
                                    // same mapping.
                                    switch (state = (byte) params[j][2]) {
                                       case 0:
                                          state = 2;
                                          break;
                                       case 1:
                                          state = 3;
                                          break;
                                       case 2:
                                          state = 4;
                                          break;
                                       default:
                                          break;
                                    }
                                    // Group picks the store: 0 means actorsById, 1 backSprites, 2
                                    // cacheB tiles and 3 cellList cells.
                                    switch (group) {
                                       case 0:
                                          setActorState(id, state);
                                          break;
                                       case 1:
                                          setSlotState(id, state);
                                          break;
                                       case 2:
                                          setTileState(id, state);
                                          break;
                                       case 3:
                                          {
                                             Entity cell;
                                             (cell = findCell(id)).state = state;
                                             break;
                                          }
                                       default:
                                          break;
                                    }
                                 }
                              }
                              continue;
                           }
                        case 4:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Body body;
                                    if ((body = findSprite(params[j][0])) != null) {
                                       body.state = (byte) params[j][1];
                                    }
                                 }
                              }
                              continue;
                           }
                        case 5:
                           {
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              setScript(args[0][0]);
                              continue;
                           }
                        case 6:
                           {
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              mode = args[0][0];
                              continue;
                           }
                        case 7:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    int id = params[j][0];
                                    byte state;
                                    switch (state = (byte) params[j][1]) {
                                       case 0:
                                          state = 2;
                                          break;
                                       case 1:
                                          state = 3;
                                          break;
                                       case 2:
                                          state = 4;
                                          break;
                                       default:
                                          break;
                                    }
                                    // An id of -1 applies the state to everything through
                                    // setAllStates instead of to a single unit.
                                    if (id != -1) {
                                       setUnitState(id, state);
                                    } else {
                                       setAllStates(state);
                                    }
                                 }
                              }
                              continue;
                           }
                        case 8:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Particle target;
                                    if ((target = findSprite(params[j][0])) != null) {
                                       target.bounce = MathUtil.toScaled(params[j][1]);
                                    }
                                 }
                              }
                              continue;
                           }
                        case 9:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Particle target;
                                    if ((target = findSprite(params[j][0])) != null) {
                                       target.damping = MathUtil.toScaled(params[j][1]);
                                    }
                                 }
                              }
                              continue;
                           }
                        case 10:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Body body;
                                    if ((body = findSprite(params[j][0])) != null) {
                                       body.setState((byte) params[j][1]);
                                    }
                                 }
                              }
                              continue;
                           }
                        case 11:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Particle target = findSprite(params[j][0]);
                                    byte mask;
                                    // Script values 0, 1 and 2 become collision masks 1, 2 and 3.
                                    // Other values are stored as given.
                                    switch (mask = (byte) params[j][1]) {
                                       case 0:
                                          mask = 1;
                                          break;
                                       case 1:
                                          mask = 2;
                                          break;
                                       case 2:
                                          mask = 3;
                                          break;
                                       default:
                                          break;
                                    }
                                    if (target != null) {
                                       target.collisionMask = mask;
                                    }
                                 }
                              }
                              continue;
                           }
                        case 12:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Body body;
                                    if ((body = findSprite(params[j][0])) != null) {
                                       body.release();
                                    }
                                 }
                              }
                              continue;
                           }
                        case 13:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 // Each int is turned into its decimal string and read back
                                 // through MathUtil.parseInt. For example, 3 and -2 become "3" and
                                 // "-2". Case 17 builds the start position the same way.
                                 String x = new StringBuffer().append("").append(params[0][0]).toString();
                                 String y = new StringBuffer().append("").append(params[0][1]).toString();
                                 focusActor2.motion.setVelocity(new Vector2(MathUtil.parseInt(x), MathUtil.parseInt(y)));
                              }
                              continue;
                           }
                        case 14:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 // The seconds are multiplied as an int before widening to long,
                                 // so 30 gives 30000 ms. Values above 2147483 seconds overflow
                                 // before the cast.
                                 startTimer((long) (params[0][0] * 1000));
                              }
                              continue;
                           }
                        case 15:
                           {
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              phaseStep = args[0][0];
                              continue;
                           }
                        case 16:
                           {
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              phaseSubStep = args[0][0];
                              continue;
                           }
                        case 17:
                           {
                              // With no city selected (cityIndex -1) this opcode skips its
                              // argument and then returns from runEvents altogether. Scripts for
                              // the remaining active keys are not run, and source.hidden is left
                              // unchanged. Opcodes 31, 32, 33, 35 and 37 to 42 behave the same
                              // way.
                              if (cityIndex == -1) {
                                 eventPos++;
                                 return;
                              }
                              // Argument layout is [scriptId, launchA, launchB, x, y, cardCount,
                              // launchMode], read from row 0 only.
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 int scriptId = params[0][0];
                                 int launchA = params[0][1];
                                 int launchB = params[0][2];
                                 String x = new StringBuffer().append("").append(params[0][3]).toString();
                                 String y = new StringBuffer().append("").append(params[0][4]).toString();
                                 cardCount = params[0][5];
                                 int launchMode = params[0][6];
                                 focusActor2.startPos = new Vector2(MathUtil.parseInt(x), MathUtil.parseInt(y));
                                 // A scriptId of -1 is still passed to setScript. Only values
                                 // below -1 skip setting a script.
                                 if (scriptId >= -1) {
                                    setScript((byte) scriptId);
                                 }
                                 int startX = 0;
                                 int startY = 0;
                                 // The source key chooses the launch start point. Some keys also
                                 // set bounce on a specific body to MathUtil.parseInt("-1"). Keys
                                 // not listed launch from (0, 0).
                                 switch (key) {
                                    case -1981960918:
                                       startX = 3;
                                       startY = 145;
                                       break;
                                    case -1698465452:
                                       startX = 140;
                                       startY = 186;
                                       if (focusActor != null) {
                                          ((Particle) focusActor).bounce = MathUtil.parseInt("-1");
                                       }
                                       break;
                                    case -1669908746:
                                       startX = 58;
                                       startY = 80;
                                       if (firstItem != null) {
                                          ((Particle) firstItem).bounce = MathUtil.parseInt("-1");
                                       }
                                       break;
                                    case -1263613789:
                                       startX = 114;
                                       startY = 47;
                                       if (rightBumper != null) {
                                          ((Particle) rightBumper).bounce = MathUtil.parseInt("-1");
                                       }
                                       break;
                                    case 169783816:
                                       startX = 14;
                                       startY = 168;
                                       if (focusActor != null) {
                                          ((Particle) focusActor).bounce = MathUtil.parseInt("-1");
                                       }
                                       break;
                                    case 1424022587:
                                       startX = 132;
                                       startY = 144;
                                       if (focusActor != null) {
                                          ((Particle) focusActor).bounce = MathUtil.parseInt("-1");
                                       }
                                       break;
                                    case 1633502098:
                                       startX = 22;
                                       startY = 115;
                                       if (focusActor != null) {
                                          ((Particle) focusActor).bounce = MathUtil.parseInt("-1");
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                                 focusActor2.launch(launchMode, launchA, launchB, startX, startY);
                                 // After launching, every enemy is put in state 1.
                                 if (enemies != null) {
                                    for (int j = 0; j < enemies.length; j++) {
                                       enemies[j].state = 1;
                                    }
                                 }
                              }
                              continue;
                           }
                        case 18:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 focusActor2.release();
                              }
                              continue;
                           }
                        case 19:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 // This moves startTime earlier by the given seconds. For example,
                                 // 5 subtracts 5000 ms. The int multiplication overflows the same
                                 // way as in case 14.
                                 long bonusMillis = params[0][0] * 1000;
                                 startTime -= bonusMillis;
                              }
                              continue;
                           }
                        case 20:
                           {
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              codeStage = args[0][0];
                              continue;
                           }
                        case 21:
                           {
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              codeSubStage = args[0][0];
                              continue;
                           }
                        case 22:
                           {
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              bonusTarget = args[0][0];
                              continue;
                           }
                        case 29:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    int id;
                                    if ((id = params[j][0]) != -1) {
                                       Body body;
                                       if ((body = findSprite(id)) != null) {
                                          body.timer = 0;
                                       }
                                    } else {
                                       resetFlags();
                                    }
                                 }
                              }
                              continue;
                           }
                        case 30:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    int id;
                                    if ((id = params[j][0]) != -1) {
                                       Body body;
                                       if ((body = findSprite(id)) != null) {
                                          body.delay = 0;
                                       }
                                    } else {
                                       resetHeights();
                                    }
                                 }
                              }
                              continue;
                           }
                        case 31:
                           if (cityIndex == -1) {
                              eventPos++;
                              return;
                           }
                           eventPos++;
                           if (focusActor2 != null) {
                              focusActor2.bonusCount++;
                           }
                           continue;
                        case 32:
                           if (cityIndex == -1) {
                              eventPos++;
                              return;
                           }
                           eventPos++;
                           // Extra balls are capped at 10. Further increments are ignored.
                           if (focusActor2 != null && focusActor2.extraBalls < 10) {
                              focusActor2.extraBalls++;
                           }
                           continue;
                        case 33:
                           {
                              if (cityIndex == -1) {
                                 eventPos++;
                                 return;
                              }
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              byte choice = args[0][0];
                              Random random = new Random();
                              int bonusMode;
                              // A negative choice picks one of the five bonus modes at random.
                              if (choice >= 0) {
                                 bonusMode = choice;
                              } else {
                                 // Java's % keeps the sign of nextInt, so the remainder lies
                                 // between -4 and 4. Taking abs then gives a mode from 0 to 4. A
                                 // new Random is created on each use.
                                 bonusMode = Math.abs(random.nextInt() % 5);
                              }
                              // Each mode sets a script, units, a timer and a codeStage. The
                              // timers are 30 s, 30 s, 30 s, 10 s and 20 s, and the codeStages are
                              // 1, 11, 31, 21 and 41. Modes 2 and 3 also clear one body's timer.
                              switch (bonusMode) {
                                 case 0:
                                    setScript((byte) 6);
                                    setUnitState(-1975016202, (byte) 4);
                                    setUnitState(-1772968300, (byte) 4);
                                    startTimer(30000L);
                                    codeStage = 1;
                                    continue;
                                 case 1:
                                    setScript((byte) 10);
                                    setUnitState(1610963651, (byte) 4);
                                    setUnitState(1860627295, (byte) 4);
                                    startTimer(30000L);
                                    codeStage = 11;
                                    continue;
                                 case 2:
                                    {
                                       setScript((byte) 14);
                                       setUnitState(824485276, (byte) 4);
                                       startTimer(30000L);
                                       codeStage = 31;
                                       Body body;
                                       if ((body = findSprite(-279726673)) != null) {
                                          body.timer = 0;
                                       }
                                       continue;
                                    }
                                 case 3:
                                    {
                                       setUnitState(-1772968300, (byte) 4);
                                       startTimer(10000L);
                                       codeStage = 21;
                                       setScript((byte) 22);
                                       Body body;
                                       if ((body = findSprite(-1470348462)) != null) {
                                          body.timer = 0;
                                       }
                                       continue;
                                    }
                                 case 4:
                                    setUnitState(1610963651, (byte) 4);
                                    startTimer(20000L);
                                    codeStage = 41;
                                    setScript((byte) 26);
                                    continue;
                                 default:
                                    continue;
                              }
                           }
                        case 34:
                           {
                              int[][] params = (int[][]) script[eventPos];
                              eventPos++;
                              if (params != null) {
                                 counter -= params[0][0];
                                 // The counter is clamped at 0. For example, 5 minus 8 leaves 0.
                                 if (counter < 0) {
                                    counter = 0;
                                 }
                              }
                              continue;
                           }
                        case 35:
                           {
                              if (cityIndex == -1) {
                                 eventPos++;
                                 return;
                              }
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              // Choice 0 turns on autoMode. Choice 1 activates the bonus and sets
                              // bonusDelay to 10. Other values do nothing.
                              switch (args[0][0]) {
                                 case 0:
                                    autoMode = true;
                                    continue;
                                 case 1:
                                    activateBonus();
                                    bonusDelay = 10;
                                    continue;
                                 default:
                                    continue;
                              }
                           }
                        case 37:
                           if (cityIndex == -1) {
                              eventPos++;
                              return;
                           }
                           eventPos++;
                           startClock();
                           continue;
                        case 38:
                           if (cityIndex == -1) {
                              eventPos++;
                              return;
                           }
                           eventPos++;
                           if (focusActor2 != null) {
                              focusActor2.targetHits++;
                           }
                           continue;
                        case 39:
                           if (cityIndex == -1) {
                              eventPos++;
                              return;
                           }
                           eventPos++;
                           if (focusActor2 != null) {
                              focusActor2.rolloverHits++;
                           }
                           continue;
                        case 40:
                           {
                              if (cityIndex == -1) {
                                 eventPos++;
                                 return;
                              }
                              byte[][] args = (byte[][]) script[eventPos];
                              eventPos++;
                              byte buttonIndex = args[0][0];
                              if (buttonArray != null) {
                                 buttonArray[buttonIndex].press(1);
                              }
                              continue;
                           }
                        case 41:
                           {
                              if (cityIndex == -1) {
                                 eventPos++;
                                 return;
                              }
                              eventPos++;
                              setTileState(-308403130, (byte) 2);
                              // phase and phaseStep are cleared directly rather than through
                              // setPhase. This means codeStage, phaseSubStep and the other stage
                              // fields keep their values.
                              phase = 0;
                              phaseStep = 0;
                              resetStage();
                              // cityCodes has two rows of nine codes each, indexed
                              // [pageTurns][cityIndex], so pageTurns must be 0 or 1. The current
                              // city's tile is set to state 3. The next city's tile, if one
                              // exists, is set to state 4.
                              setTileState(cityCodes[pageTurns][cityIndex], (byte) 3);
                              // This holds only when a following entry exists in
                              // cityNames[pageTurns].
                              if (cityIndex + 1 <= cityNames[pageTurns].length - 1) {
                                 setTileState(cityCodes[pageTurns][cityIndex + 1], (byte) 4);
                              }
                              continue;
                           }
                        case 42:
                           if (cityIndex == -1) {
                              eventPos++;
                              return;
                           }
                           eventPos++;
                           cityIndex = -1;
                           // This targets only the tile stored under the key "-1". It does not
                           // touch every tile; setAllTileStates is the method that does that.
                           setTileState(-1, (byte) 2);
                           continue;
                        // Opcodes not listed here (23 to 28, 36 and any other value) do not step
                        // past an argument. Whatever slot follows is read as the next opcode.
                        default:
                           continue;
                     }
                  }
               }
            }
            // This is reached only when every active script has run without an early return.
            if (source != null) {
               source.hidden = false;
               return;
            }
         }
         return;
      } catch (Exception e1) {
         // eventPos is logged to show how far the failing script had got.
         log(new StringBuffer().append("doEvent error ").append(eventPos).toString());
         e1.printStackTrace();
         return;
      }
   }

   /**
    * This is a linear scan that returns the first body with a matching id. It returns null when
    * allItems is unset or when no body matches.
    */
   public final Body findSprite(int spriteId) {
      if (allItems != null) {
         for (int k = 0; k < allItems.length; k++) {
            Body body;
            if ((body = allItems[k]) != null && body.id == spriteId) {
               return body;
            }
         }
      }
      return null;
   }

   /**
    * This is a linear scan of cellList, and every element must be an Entity. It returns null when
    * the list is unset or the id is absent.
    */
   private Entity findCell(int id) {
      if (cellList != null) {
         for (int k = 0; k < cellList.size(); k++) {
            Entity cell;
            if ((cell = (Entity) cellList.elementAt(k)).id == id) {
               return cell;
            }
         }
      }
      return null;
   }

   /**
    * Ids are looked up by their decimal string. For example, 42 becomes "42".
    */
   private Entity findUnitById(int unitId) {
      if (frontSprites != null) {
         return (Entity) frontSprites.get(new StringBuffer().append("").append(unitId).toString());
      }
      return null;
   }

   /**
    * frontSprites must be set before this is called, because only the missing-id case is ignored.
    * The old state is kept in prev before it is overwritten.
    */
   public final void setUnitState(int id, byte state) {
      Entity unit;
      if ((unit = (Entity) frontSprites.get(new StringBuffer().append("").append(id).toString())) != null) {
         unit.prev = unit.state;
         unit.state = state;
      }
   }

   private Entity findActorById(int id) {
      if (actorsById != null) {
         return (Entity) actorsById.get(new StringBuffer().append("").append(id).toString());
      }
      return null;
   }

   /**
    * backSprites must be non-null. An id with no entry is ignored.
    */
   private void setSlotState(int id, byte state) {
      Entity slot;
      if ((slot = (Entity) backSprites.get(new StringBuffer().append("").append(id).toString())) != null) {
         slot.state = state;
      }
   }

   /**
    * actorsById must be non-null. An id with no entry is ignored.
    */
   private void setActorState(int id, byte state) {
      Entity actor;
      if ((actor = (Entity) actorsById.get(new StringBuffer().append("").append(id).toString())) != null) {
         actor.state = state;
      }
   }

   /**
    * cacheB must be non-null. An id with no entry is ignored.
    */
   private void setTileState(int id, byte state) {
      Entity tile;
      if ((tile = (Entity) cacheB.get(new StringBuffer().append("").append(id).toString())) != null) {
         tile.state = state;
      }
   }

   /**
    * Only values are changed, so enumerating the keys while assigning is fine. An unset table
    * leaves nothing to do.
    */
   private void setAllTileStates(byte state) {
      if (cacheB != null) {
         Enumeration enumeration = cacheB.keys();
         while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Entity tile;
            if ((tile = (Entity) cacheB.get(key)) != null) {
               tile.state = state;
            }
         }
      }
   }

   private void setAllSlotStates(byte state) {
      if (backSprites != null) {
         Enumeration enumeration = backSprites.keys();
         while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Entity slot;
            if ((slot = (Entity) backSprites.get(key)) != null) {
               slot.state = state;
            }
         }
      }
   }

   private void setAllActorStates(byte state) {
      if (actorsById != null) {
         Enumeration enumeration = actorsById.keys();
         while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Entity actor;
            if ((actor = (Entity) actorsById.get(key)) != null) {
               actor.state = state;
            }
         }
      }
   }

   /**
    * Each pending body is hidden before its type-1 events are dispatched.
    */
   private void activatePendingSprites() {
      if (doneEvents != null) {
         for (int k = 0; k < doneEvents.size(); k++) {
            Body body;
            (body = (Body) doneEvents.elementAt(k)).hidden = true;
            dispatchEvents(body, 1, null);
         }
      }
   }

   /**
    * currentState is static, while previousState belongs to this canvas. The state being replaced
    * is saved first.
    */
   private void pushState(byte state) {
      previousState = currentState;
      currentState = state;
   }

   /**
    * Every phase change clears phaseStep, phaseSubStep, codeStage, codeSubStage and bonusTarget.
    * Phases 2 and 3 do nothing else.
    */
   private void setPhase(byte newPhase) {
      this.phase = newPhase;
      phaseStep = 0;
      phaseSubStep = 0;
      codeStage = 0;
      codeSubStage = 0;
      bonusTarget = 0;
      if (this.phase == 0) {
         setPlaying(true);
         if (focusActor2 != null) {
            focusActor2.lostCount++;
         }
         // The last city of the group ends the level.
         if (cityIndex == cityNames[pageTurns].length - 1) {
            this.phase = 4;
            setPlaying(false);
            // The tile update happens only after some damage has been taken. The phase 4 path
            // below repeats it.
            if (damageTicks > 0) {
               setTileState(-308403130, (byte) 4);
            }
            return;
         }
      } else {
         if (this.phase == 1) {
            // Entering phase 1 always restarts the counter at 350.
            counter = 350;
            return;
         }
         if (this.phase == 4) {
            setPlaying(false);
            if (damageTicks > 0) {
               setTileState(-308403130, (byte) 4);
            }
         }
      }
   }
}
