package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for a 132x176 screen with a 27-pixel HUD strip on top. It draws sprite layers offset by
 * scrollX and scrollY, moves path-driven segments against the active ball, and runs the HUD
 * scripts.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static BitmapFont appState;
    public Hashtable frontSprites;
    public Hashtable backSprites;
    public Hashtable actorsById;
    public Hashtable cacheB;
    public Vector cellList;
    public int scrollX;
    public int scrollY;
    public int contentWidth;
    public int frameCount;
    public Vector commands = new Vector();
    public Vector rightTargets = new Vector();
    public Ball activeMenu;
    public Hashtable leftPathPoints;
    public Hashtable rightPathPoints;
    public Hashtable leftPathAngles;
    public Hashtable rightPathAngles;
    public Hashtable animTable;
    public Hashtable levelTable;
    public Effects effects;
    public int animTick2;
    public int frameCounter;
    public Vector scripts = new Vector();
    public int frameCounter2;
    public byte lastKey;
    public byte currentScript;
    public byte previousScript;
    public LabelBox labelBox;
    public int animFrame2;
    public boolean isDragging;
    public boolean isFlipped;
    public int pauseTimer;
    public Hashtable keys;
    public Hashtable worldTable;
    public Hashtable regionTable;
    public Hashtable animTable2;
    public byte delayTicks2;
    public byte flowPhase;
    public byte musicLevel;
    public int score;
    public int cameraY;
    public Image digitsImage;
    public int digitWidth;
    public int digitHeight;
    public int counter;
    public boolean followPlayer;
    public byte cityIndex = -1;
    public static String[][] cityNames;
    public int pageTurns;
    public byte flags;
    public int interval = 6;
    public int pendingY;
    public int count;
    public int animTick;
    public int coinCount;
    public int animTimer;
    public int animState2;
    public int gemCount;
    public int bgColor = 0;

    private void drawShapes(Graphics graphics) {
        if (this.cellList != null) {
            for (int i = 0; i < this.cellList.size(); i++) {
                Entity entity;
                if ((entity = (Entity) this.cellList.elementAt(i)) != null) {
                    Enumeration keys = entity.bodies.keys();
                    while (keys.hasMoreElements()) {
                        Object key = keys.nextElement();
                        Body body;
                        if ((body = (Body) entity.bodies.get(key)) != null) {
                            drawShape(graphics, body);
                        }
                    }
                }
            }
        }
    }

    /**
     * Outlines a collider in screen pixels. Green is the default, red marks state 2 and white
     * marks state 3. Shape type 1 is a segment, 2 a box built from half sizes, and 3 a circle from
     * its radius. Other types draw nothing.
     */
    private void drawShape(Graphics graphics, Body body) {
        graphics.setColor(65280);
        if (body.state == 2) {
            graphics.setColor(255, 0, 0);
        }
        if (body.state == 3) {
            graphics.setColor(16777215);
        }
        graphics.setStrokeStyle(0);
        switch (body.shapeType) {
            case 1:
                graphics.drawLine(MathUtil.toPixels(((SegmentBody) body.collider).getEndPoint().x) + this.scrollX, MathUtil.toPixels(((SegmentBody) body.collider).getEndPoint().y) + this.scrollY, MathUtil.toPixels(((SegmentBody) body.collider).getOtherEnd().x) + this.scrollX, MathUtil.toPixels(((SegmentBody) body.collider).getOtherEnd().y) + this.scrollY);
                return;
            case 2:
                int i = MathUtil.toPixels(body.collider.center.x - ((BoxBody) body.collider).getHalfSize(0)) + this.scrollX;
                int i2 = MathUtil.toPixels(body.collider.center.y - ((BoxBody) body.collider).getHalfSize(1)) + this.scrollY;
                int start = (MathUtil.toPixels(body.collider.center.x + ((BoxBody) body.collider).getHalfSize(0)) + this.scrollX) - i;
                // abs keeps width and height non-negative if the half sizes are negative.
                graphics.drawRect(i, i2, Math.abs(start), Math.abs((MathUtil.toPixels(body.collider.center.y + ((BoxBody) body.collider).getHalfSize(1)) + this.scrollY) - i2));
                return;
            case 3:
                graphics.drawArc((MathUtil.toPixels(((RoundBody) body.collider).center.x) + this.scrollX) - MathUtil.toPixels(((RoundBody) body.collider).radius), (MathUtil.toPixels(((RoundBody) body.collider).center.y) + this.scrollY) - MathUtil.toPixels(((RoundBody) body.collider).radius), MathUtil.toPixels(((RoundBody) body.collider).radius) * 2, MathUtil.toPixels(((RoundBody) body.collider).radius) * 2, 0, 360);
                return;
            default:
                return;
        }
    }

    private void drawPolylines(Graphics graphics) {
        graphics.setColor(16776960);

        Enumeration en = keys.keys();
        while(en.hasMoreElements()) {
            Object obj = en.nextElement();
            Outline outline = (Outline) keys.get(obj);
            Vector2[] points = ((Level) outline).points;
            // Points are stored in pairs, each pair is one segment
            for(int i = 0; i < points.length - 2; i += 2) {
                int x = MathUtil.toPixels(points[i].x);
                int y = MathUtil.toPixels(points[i].y);

                int x2 = MathUtil.toPixels(points[i + 1].x);
                int y2 = MathUtil.toPixels(points[i + 1].y);

                graphics.drawLine(x + scrollX, y + scrollY, x2 + scrollX, y2 + scrollY);
            }
        }
    }

    /**
     * The screen is 132x176 and the top 27 rows are the HUD. scrollX stays within [132 -
     * contentWidth, 0] and scrollY within [176 - frameCount, 27], so the level never scrolls past
     * its edges or under the HUD. The followed sprite is kept at screen position (66, 88) where
     * those bounds allow.
     */
    private void clampCamera() {
        if (this.followPlayer) {
            if (this.activeMenu != null) {
                // Center the following sprite on screen with respect to the level boundaries
                if (this.activeMenu.localX + this.scrollX > 66) {
                    if (this.scrollX - (this.activeMenu.localX + this.scrollX - 66) > 132 - this.contentWidth) {
                        this.scrollX -= (this.activeMenu.localX + this.scrollX) - 66;
                    } else {
                        this.scrollX = 132 - this.contentWidth;
                    }
                }
                if (this.activeMenu.localX + this.scrollX < 66) {
                    if (this.scrollX < 0) {
                        this.scrollX += 66 - (this.activeMenu.localX + this.scrollX);
                    }
                    if (this.scrollX > 0) {
                        this.scrollX = 0;
                    }
                }
                if (this.activeMenu.localY + this.scrollY > 88) {
                    if (this.scrollY > ((176 - this.frameCount) - 0)) {
                        this.scrollY -= (this.activeMenu.localY + this.scrollY) - 88;
                    }
                    if (this.scrollY < ((176 - this.frameCount) - 0)) {
                        this.scrollY = (176 - this.frameCount) - 0;
                    }
                }
                if (this.activeMenu.localY + this.scrollY < 88) {
                    // Scrolls down only while still above 27, then caps at 27 so the level's top
                    // edge stays directly under the HUD.
                    if (this.scrollY < 27) {
                        this.scrollY = (88 - (this.activeMenu.localY + this.scrollY)) + this.scrollY;
                    }
                    if (this.scrollY > 27) {
                        this.scrollY = 27;
                    }
                }
            }
        } else {
            // Without following, the view is pinned so the right and bottom edges of the level
            // meet the screen edges.
            this.scrollX = 132 - this.contentWidth;
            this.scrollY = (176 - this.frameCount) - 0;
        }
    }

    private void advanceSprite(Entity entity) {
        if (entity != null && this.activeMenu != null) {
            // No path stepping while the ball's body is resolving, so the stored index does not
            // advance during that time.
            if (this.activeMenu.body.resolving) {
                return;
            }
            Enumeration keys = entity.bodies.keys();
            boolean flag = false;

            while (keys.hasMoreElements()) {
                if(flag) {
                    return;
                }

                Object key = keys.nextElement();
                Body body;
                if ((body = (Body)entity.bodies.get(key)) != null) {
                    Vector2[] positions = (Vector2[])this.leftPathPoints.get(body.getId() + "");
                    Vector2[] rotations = (Vector2[]) this.leftPathAngles.get(body.getId() + "");
                    Vector2 start = ((SegmentBody)body.collider).getEndPoint();

                    if (positions != null && rotations != null) {
                        // Every body id in an entity of type 1 or 0 needs a numeric string in
                        // animTable. A missing entry makes parseInt throw.
                        int i = Integer.parseInt((String)this.animTable.get(body.getId() + ""));
                        // Step the moving segment along its path until it hits the ball
                        while (i < 48) {
                            body.collider.translate(positions[i / 3]);
                            body.collider.setPosition(rotations[i / 3]);
                            body.collider.update();
                            i += 3;

                            if(!(Collider.rectOverlaps((RectBody)body.collider, (RoundBody) this.activeMenu.body.collider))) {
                                continue;
                            }

                            // Stops the outer loop, so only the first body of this entity that
                            // hits the ball pushes it in this frame.
                            flag = true;

                            Vector contactList = new Vector();
                            Collider.collideRect((RectBody)body.collider, (RoundBody) this.activeMenu.body.collider, contactList);

                            // Reached only after rectOverlaps passed. An empty contact list would
                            // throw here.
                            Contact c = (Contact) contactList.elementAt(0);
                            Vector2 barrierPoint = new Vector2(c.point);
                            Vector2 enterPoint = new Vector2(start.x, start.y);

                            barrierPoint.subtract(enterPoint);

                            int distance = barrierPoint.length();

                            if(entity.tag != 2028997330 && entity.tag == -1841199380)
                                distance /= 2;

                            // Scales the push by the part of the path not yet travelled, with
                            // integer division. For example, distance 100 hit at i = 12 gives 100
                            // * 36 / 48 = 75. A hit at i = 48 gives 0.
                            int length = (distance * (48 - i)) / 48;
                            // Looks three path steps ahead, capped at index 16, so the angle array
                            // needs 17 entries. For example, i = 42 gives 14 + 3 = 17, which is
                            // clamped to 16.
                            barrierPoint.add(rotations[i / 3 + 3 > 16 ? 16 : i / 3 + 3]);
                            barrierPoint.normalize();
                            barrierPoint.shift(-MathUtil.toFixed(3));
                            barrierPoint.shift(length);
                            Vector2 gravity;
                            (gravity = new Vector2()).copy(barrierPoint);
                            gravity.shift(MathUtil.toFixed(3));

                            this.activeMenu.body.addVelocity(gravity.x, gravity.y);

                            Vector2 current = new Vector2(this.activeMenu.body.collider.center);
                            current.subtract(enterPoint);

                            current.scale(MathUtil.toFixed(48 - i));
                            current.copy(enterPoint);

                            this.activeMenu.body.collider.center.add(current);

                            this.activeMenu.update();

                            break;
                        }

                        animTable.put(body.getId() + "", i + "");
                    }
                }
            }
        }
    }

    private void resetSprite(Entity cof) {
        if (cof != null) {
            if (this.activeMenu != null && this.activeMenu.body.resolving) {
                return;
            }
            Enumeration keys = cof.bodies.keys();
            while (keys.hasMoreElements()) {
                Object obj = keys.nextElement();
                Body obj2;
                if ((obj2 = (Body) cof.bodies.get(obj)) != null) {
                    int index;
                    // Snaps the segment back to path point 0 only if it has moved. The index is
                    // written back as 0 either way. When the index is above 0 the path arrays must
                    // exist.
                    if ((index = Integer.parseInt((String) this.animTable.get(obj2.getId() + "")))
                            > 0) {
                        index = 0;
                        Vector2[] vec = (Vector2[])this.leftPathPoints.get(obj2.getId() + "");
                        Vector2[] vec2 = (Vector2[])this.leftPathAngles.get(obj2.getId() + "");
                        obj2.collider.translate(vec[0]);
                        obj2.collider.setPosition(vec2[0]);
                        obj2.collider.update();
                    }
                    this.animTable.put(obj2.getId() + "", index + "");
                }
            }
        }
    }

    private void advanceSpriteAlt(Entity entity) {
        if (entity != null && this.activeMenu != null) {
            if (this.activeMenu.body.resolving) {
                return;
            }
            Enumeration keys = entity.bodies.keys();
            boolean flag = false;

            while (keys.hasMoreElements()) {
                if(flag) {
                    return;
                }

                Object key = keys.nextElement();
                Body body;
                if ((body = (Body)entity.bodies.get(key)) != null) {
                    Vector2[] positions = (Vector2[])this.rightPathPoints.get(body.getId() + "");
                    Vector2[] rotations = (Vector2[]) this.rightPathAngles.get(body.getId() + "");
                    Vector2 start = ((SegmentBody)body.collider).getEndPoint();

                    if (positions != null && rotations != null) {
                        // levelTable must hold a numeric string for every body id here, or
                        // parseInt throws.
                        int i = Integer.parseInt((String)this.levelTable.get(body.getId() + ""));
                        // Step the moving segment along its path until it hits the ball
                        while (i < 48) {
                            body.collider.translate(positions[i / 3]);
                            body.collider.setPosition(rotations[i / 3]);
                            body.collider.update();
                            i += 3;

                            if(!(Collider.rectOverlaps((RectBody)body.collider, (RoundBody) this.activeMenu.body.collider))) {
                                continue;
                            }

                            flag = true;

                            Vector contactList = new Vector();
                            Collider.collideRect((RectBody)body.collider, (RoundBody) this.activeMenu.body.collider, contactList);

                            Contact c = (Contact) contactList.elementAt(0);
                            Vector2 barrierPoint = new Vector2(c.point);
                            Vector2 enterPoint = new Vector2(start.x, start.y);

                            barrierPoint.subtract(enterPoint);

                            int distance = barrierPoint.length();

                            if(entity.tag != -2134082004 && entity.tag == -1733051872)
                                distance /= 4;

                            int length = (distance * (48 - i)) / 48;
                            barrierPoint.add(rotations[i / 3 + 3 > 16 ? 16 : i / 3 + 3]);
                            barrierPoint.normalize();
                            barrierPoint.shift(-MathUtil.toFixed(-3));
                            barrierPoint.shift(length);

                            Vector2 gravity;
                            (gravity = new Vector2()).copy(barrierPoint);
                            gravity.shift(MathUtil.toFixed(3));

                            this.activeMenu.body.addVelocity(gravity.x, gravity.y);

                            Vector2 current = new Vector2(this.activeMenu.body.collider.center);
                            current.subtract(enterPoint);

                            current.scale(-MathUtil.toFixed(48 - i));
                            current.copy(enterPoint);

                            this.activeMenu.body.collider.center.add(current);

                            this.activeMenu.update();

                            break;
                        }

                        this.levelTable.put(body.getId() + "", i + "");
                    }
                }
            }
        }
    }

    private void resetSpriteAlt(Entity cof) {
        if (cof != null) {
            if (this.activeMenu != null && this.activeMenu.body.resolving) {
                return;
            }
            Enumeration keys = cof.bodies.keys();
            while (keys.hasMoreElements()) {
                Object obj = keys.nextElement();
                Body obj2;
                if ((obj2 = (Body) cof.bodies.get(obj)) != null) {
                    int index;
                    if ((index = Integer.parseInt((String) this.levelTable.get(obj2.getId() + ""))) > 0) {
                        index = 0;
                        Vector2[] vec = (Vector2[])this.rightPathPoints.get(obj2.getId() + "");
                        Vector2[] vec2 = (Vector2[])this.rightPathAngles.get(obj2.getId() + "");
                        obj2.collider.translate(vec[0]);
                        obj2.collider.setPosition(vec2[0]);
                        obj2.collider.update();
                    }
                    this.levelTable.put(obj2.getId() + "", index + "");
                }
            }
        }
    }

    private void updateGroups() {
        int i;
        Entity entity;
        if (this.commands != null) {
            // Entities in commands use the left path tables and animTable, and rightTargets use
            // the right ones. Type 1 advances along the path and type 0 returns to its start.
            for (i = 0; i < this.commands.size(); i++) {
                if ((entity = (Entity) this.commands.elementAt(i)) != null) {
                    if (this.activeMenu != null) {
                        if (entity.type == 1) {
                            advanceSprite(entity);
                        } else if (entity.type == 0) {
                            resetSprite(entity);
                        }
                    }
                }
            }
        }
        if (this.rightTargets != null) {
            for (i = 0; i < this.rightTargets.size(); i++) {
                if ((entity = (Entity) this.rightTargets.elementAt(i)) != null) {
                    if (this.activeMenu != null) {
                        if (entity.type == 1) {
                            advanceSpriteAlt(entity);
                        } else if (entity.type == 0) {
                            resetSpriteAlt(entity);
                        }
                    }
                }
            }
        }
    }

    /**
     * drawHud narrows the clip to the HUD strip, so each layer restores the full screen first.
     * Hashtable order is unspecified, so draw order within a layer is not fixed. Type 3 uses
     * drawPrimary, and types 4 and 5 use drawSecondary.
     */
    private void drawFrontSprites(Graphics g, int x, int y) {
        g.setClip(0, 0, 132, 176);
        if (this.frontSprites != null) {
            Enumeration keys = this.frontSprites.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Entity e;
                if ((e = (Entity) this.frontSprites.get(key)) != null) {
                    if (e.type == 3) {
                        e.drawPrimary(g, x, y);
                    } else if (e.type == 4 || e.type == 5) {
                        e.drawSecondary(g, x, y);
                    }
                }
            }
        }
    }

    /**
     * Only type 3 entities are drawn in this layer.
     */
    private void drawOverlaySprites(Graphics g, int x, int y) {
        g.setClip(0, 0, 132, 176);
        if (this.actorsById != null) {
            Enumeration keys = this.actorsById.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Entity e;
                if ((e = (Entity) this.actorsById.get(key)) != null && e.type == 3) {
                    e.drawPrimary(g, x, y);
                }
            }
        }
    }

    private void drawMidSprites(Graphics g, int x, int y) {
        g.setClip(0, 0, 132, 176);
        if (this.cacheB != null) {
            Enumeration keys = this.cacheB.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Entity e;
                if ((e = (Entity) this.cacheB.get(key)) != null) {
                    if (e.type == 3) {
                        e.drawPrimary(g, x, y);
                    } else if (e.type == 4 || e.type == 5) {
                        e.drawSecondary(g, x, y);
                    }
                }
            }
        }
    }

    private void drawBackSprites(Graphics g, int x, int y) {
        g.setClip(0, 0, 132, 176);
        if (this.backSprites != null) {
            Enumeration keys = this.backSprites.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Entity e;
                if ((e = (Entity) this.backSprites.get(key)) != null && e.type == 3) {
                    e.drawPrimary(g, x, y);
                }
            }
        }
    }

    /**
     * Clears the HUD strip with bgColor every frame, then draws according to the current script
     * opcode. The side images are drawn even when no script is active.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 132, 27);
        graphics.setColor(this.bgColor);
        graphics.fillRect(0, 0, 132, 27);
        if (this.currentScript >= (byte) 0) {
            switch (this.lastKey) {
                case -99:
                    drawHud2(graphics);
                    break;
                case -98:
                    drawTitleBar(graphics);
                    break;
                case 23:
                    updateTextBox(graphics);
                    break;
                case 24:
                    drawMenu(graphics);
                    break;
                case 25:
                    updateTextBox(graphics);
                    drawTimer(graphics);
                    break;
                case 26:
                    drawLivesText(graphics);
                    break;
                case 27:
                case 36:
                    drawScoreText(graphics);
                    break;
                default:
                    break;
            }
        }
        drawSideImages(graphics);
    }

    private void setScript(byte firstByte) {
        // Kept so that script 20 can return to the caller when it ends.
        this.previousScript = this.currentScript;
        this.currentScript = firstByte;
        this.frameCounter2 = 0;
        loadScript();
    }

    /**
     * A script is a flat Object[] read from cursor frameCounter2. Each command is a String opcode
     * followed by one payload: an int[][] for opcode 36, a byte[][] for all others. Each call
     * consumes exactly one command. currentScript must be a valid index into scripts.
     */
    private void loadScript() {
        if (this.currentScript >= (byte) 0 && this.scripts != null && this.scripts.size() > 0) {
            Object[] script = (Object[]) this.scripts.elementAt(this.currentScript);
            this.frameCounter = 0;
            this.pauseTimer = 0;
            this.isDragging = false;
            this.isFlipped = false;
            if (script != null) {
                if (this.frameCounter2 < script.length) {
                    this.lastKey = Byte.parseByte((String) readNextValue(script));
                    byte firstByte;
                    int[][] intData = null;
                    byte[][] byteData = null;
                    if (this.lastKey != (byte) 36) {
                        byteData = (byte[][]) readNextValue(script);
                    } else {
                        intData = (int[][]) readNextValue(script);
                    }
                    switch (this.lastKey) {
                        case 23:
                            firstByte = byteData[0][0];
                            this.pauseTimer = byteData[0][1];
                            if (this.effects != null) {
                                this.effects.play(firstByte);
                                return;
                            }
                            return;
                        case 24:
                            firstByte = byteData[0][0];
                            this.pauseTimer = byteData[0][1];
                            // Message 0 is the level name, which needs pageTurns and cityIndex set
                            // to valid indices. cityIndex starts at -1. Other values are 1-based
                            // into endMessages.
                            if (firstByte == (byte) 0) {
                                setMessage(Strings.levelPrefix + " " + cityNames[this.pageTurns][this.cityIndex]);
                                return;
                            }
                            setMessage(Strings.endMessages[firstByte - 1]);
                            return;
                        case 25:
                        case 26:
                        case 27:
                            this.pauseTimer = byteData[0][0];
                            return;
                        case 28:
                            firstByte = byteData[0][0];
                            // A negative jump target restarts the current script from its first
                            // command.
                            if (firstByte >= (byte) 0) {
                                setScript(firstByte);
                                return;
                            } else {
                                setScript(this.currentScript);
                                return;
                            }
                        case 36:
                            if (intData != null) {
                                this.cameraY = intData[0][0];
                                this.pauseTimer = intData[0][1];
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else if (this.currentScript == (byte) 16) {
                    this.lastKey = (byte) -99;
                    this.gemCount = 0;
                    this.animTick2 = 0;
                    return;
                } else if (this.currentScript == (byte) 5) {
                    this.delayTicks2 = (byte) 8;
                    this.coinCount = 0;
                    this.animTimer = 0;
                    this.animState2 = 0;
                    setMessage(Strings.startMessage);
                    return;
                } else if (this.currentScript == 7) {
                    setScript((byte) 46);
                    return;
                } else if (this.currentScript == (byte) 20) {
                    setScript(this.previousScript);
                    return;
                } else {
                    // Script finished: restart it from the beginning
                    setScript(this.currentScript);
                    return;
                }
            }
        }
    }

    /**
     * Decides when the HUD script moves to its next command. Opcode 23 first waits for the effect
     * to finish (isDragging). Opcode 24 first waits until the label box is done (isFlipped). 25,
     * 26, 27 and 36 wait only on the timer. A negative pauseTimer holds the current command
     * indefinitely.
     */
    private void advanceScript() {
        if(this.lastKey != 23) {
            if(this.lastKey != 24) {
                if(this.lastKey != 25 && this.lastKey != 26 && this.lastKey != 27 && this.lastKey != 36 || this.pauseTimer < 0) {
                    return;
                }

                // frameCounter is cleared by loadScript, so the next command loads on the
                // (pauseTimer + 1)th call. For example, a pause of 10 loads on call 11.
                if(this.frameCounter < this.pauseTimer) {
                    ++this.frameCounter;
                } else {
                    this.loadScript();
                }
            } else if(this.isFlipped) {
                if(this.pauseTimer < 0) {
                    return;
                }

                if(this.frameCounter < this.pauseTimer) {
                    ++this.frameCounter;
                } else {
                    this.loadScript();
                }
            } else if(this.labelBox != null) {
                // With several items, the selector is polled once every 51 frames. A single item
                // counts as done at once.
                if(this.labelBox.items.length > 1) {
                    if(this.animFrame2 < 50) {
                        ++this.animFrame2;
                    } else {
                        boolean fin = this.labelBox.selector.isDone();
                        this.animFrame2 = 0;
                        if(fin) {
                            this.isFlipped = true;
                        }
                    }
                } else {
                    this.isFlipped = true;
                }
            }
        } else if(this.isDragging && this.pauseTimer >= 0) {
            if(this.frameCounter < this.pauseTimer) {
                ++this.frameCounter;
            } else {
                this.loadScript();
            }
        }
    }

    /**
     * Returns the entry at the cursor and moves past it. The caller must check bounds first.
     */
    private Object readNextValue(Object[] script) {
        Object nextValue = script[this.frameCounter2];
        this.frameCounter2++;
        return nextValue;
    }

    /**
     * The clip is 51 rows high when delayTicks2 is 7, otherwise the 27-row HUD. Three or more
     * items are centred as a block, two items sit at a fixed offset, and one item is centred. For
     * example, a clip of 27 with text height 12 gives y = 1 + 15 / 2 = 8.
     */
    private void drawMenu(Graphics graphics) {
        if (this.labelBox != null) {
            int fin;
            if (this.delayTicks2 == (byte) 7) {
                fin = 51;
            } else {
                fin = 27;
            }
            graphics.setClip(0, 0, 132, fin);
            if (this.labelBox.items.length > 1 && this.labelBox.items.length < 3) {
                if (this.delayTicks2 != (byte) 7) {
                    this.labelBox.drawItems(graphics, 0, 1);
                } else {
                    this.labelBox.drawItems(graphics, 0, 13);
                }
            } else if (this.labelBox.items.length >= 3) {
                this.labelBox.drawItems(graphics, 0, ((fin - (this.labelBox.items.length * TextMetrics.textHeight)) / 2) + 1);
            } else {
                this.labelBox.drawItems(graphics, 0, 1 + ((fin - TextMetrics.textHeight) / 2));
            }
            graphics.setClip(0, 0, 132, 176);
        }
    }

    private void drawScoreText(Graphics g) {
        g.setClip(0, 0, 132, 176);
        if (this.digitsImage != null) {
            String text;
            int width_total;
            if (this.lastKey == (byte) 36) {
                text = this.cameraY + "";
                width_total = digitsWidth(this.cameraY, 2);
            } else if (this.lastKey == 27) {
                text = this.score + "";
                width_total = digitsWidth(this.score, 2);
            } else {
                text = this.score + "";
                width_total = digitsWidth(this.score, 2);
            }
            // Centred horizontally and vertically in the HUD. For example, a width of 40 starts at
            // x = 46.
            drawDigits(g, this.digitsImage, text, 0 + ((132 - width_total) / 2), (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
        }
    }

    private void drawLivesText(Graphics g) {
        g.setClip(0, 0, 132, 176);
        if (this.digitsImage != null) {
            String text = this.counter + "";
            int width_total = digitsWidth(this.counter, 2);
            // The same counter is drawn twice, flush left and flush right.
            drawDigits(g, this.digitsImage, text, 0, (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
            drawDigits(g, this.digitsImage, text, 132 - width_total, (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
        }
    }

    /**
     * isDragging records whether the effect has finished. Without effects it counts as finished
     * immediately.
     */
    private boolean updateTextBox(Graphics g) {
        g.setClip(0, 0, 132, 27);
        if(this.effects != null) {
            this.isDragging = this.effects.draw(g, 66, 0);
        } else {
            this.isDragging = true;
            if (this.currentScript != (byte) 5) {
                drawHud2(g);
            }
        }
        // Repeats the end-of-script-5 setup in loadScript. Keep the two in step.
        if (this.isDragging && this.currentScript == (byte) 5) {
            this.delayTicks2 = (byte) 8;
            this.coinCount = 0;
            this.animTimer = 0;
            this.animState2 = 0;
            setMessage(Strings.startMessage);
        }
        return this.isDragging;
    }
}
