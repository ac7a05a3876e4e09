package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the elapsed-time counter and runs sprite events loaded from a data stream
 * against the game-state bytes held in its fields.
 */
public final class GameCanvas
        extends Canvas implements Runnable {

    /**
     * Its length is the number of event slots each sprite has in the stream and in the per-sprite
     * event tables.
     */
    private static byte[] eventTypes;
    public Hashtable keys;
    /**
     * Read cursor shared by checkConditions, so only one condition list can be checked at a time.
     */
    private short conditionIndex;
    public int pendingY;
    public PhysicsWorld clock2;
    public Animation ballSprite;
    public Ball activeMenu;
    public static final int FIXED_ONE = MathUtil.fromString("1");
    public Vector activeKeys = new Vector();
    public Image background;
    public Image separatorImage;
    public int numWidth;
    public int numHeight;
    public int co;
    public int progress;
    public int gameState;
    public Vector2 frameBuffer;
    public byte bonusTarget;
    public byte cityIndex = -1;
    public byte phase;
    public byte mode;
    public byte stageFlag;
    public byte chapterFlag;
    public byte debugSubD;
    public byte codeStage;
    public byte codeSubStage;
    public Hashtable frontSprites;
    public Hashtable backSprites;
    public Hashtable cache;
    /**
     * Sprite id as a decimal string, mapped to the first action list of each event, per event
     * type.
     */
    public Hashtable bumperTable;
    /**
     * Sprite id as a decimal string, mapped to the second action list of each event, per event
     * type; collectEvents reads this table.
     */
    public Hashtable animTable2;
    public Vector doneEvents;
    public Hashtable actorTable;
    public Hashtable activeEvents;
    /**
     * Gets the first list of each event of sprite -1470348462 instead of the per-sprite tables.
     */
    public Vector pendingEvents = new Vector();
    public boolean paused;
    public boolean endFlag;
    public int lives2 = 6;
    public static BitmapFont font;
    /**
     * Id of the front sprite last seen by markPending, or -1 once a side switch has used it.
     */
    public int pl;
    public long frameCount;
    public long currentTime;
    public boolean hasWon;
    public Hashtable cacheB;
    public Vector cellList;

    private void drawTimer(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        if (background != null) {
            // Elapsed whole seconds: 125400 ms gives "125".
            String timeText = new StringBuffer().append("").append((currentTime - frameCount) / 1000L).toString();
            int timeLength = digitsWidth((int) ((currentTime - frameCount) / 1000L), 2);
            // Drawn twice, left-aligned at x 0 and right-aligned to end at 132, centred in a
            // 27-pixel band.
            drawDigits(graphics, background, timeText, 0,
                    (27 - numHeight) / 2, numWidth,
                    numHeight, 2);
            drawDigits(graphics, background, timeText,
                    132 - timeLength, (27 - numHeight)
                            / 2,
                    numWidth, numHeight, 2);
        }
    }

    private static void log(String message) {
        System.out.println(message);
    }

    public final void handleEvent(Particle target) {
        int targetId = target.id;

        Body owner = target.owner;
        if (owner != null && owner.state == 0) {
            owner.activate();
        }

        if (targetId == -1209005715) {
            hasWon = true;
        }

        if (targetId == -1214345623) {
            endFlag = true;
        }

        // Event type 0 is run before the launch or side checks below, on the owner activated just
        // above.
        updateEvents(target.owner, 0, target);
        // Hashtable.contains tests values, not keys, so this asks whether the owner is stored in
        // activeEvents.
        if (activeEvents.contains(target.owner)) {
            Body sprite = target.owner;
            Record spriteRecord = (Record) keys.get(new StringBuffer().append("").append(sprite.code).toString());
            // Fixed-point gravity magnitude divided by the ball's mass; scaled by 0.05 it becomes
            // the last launch argument.
            int yawSpeed =
                    MathUtil.divide(PhysicsWorld.gravity.magnitude(),
                            ((Particle) activeMenu.body).mass);
            activeMenu.body.launch(spriteRecord, activeMenu.body.velocity.length(),
                    MathUtil.multiply(yawSpeed, MathUtil.fromString("0.05")));
            applyRecord(spriteRecord);
            return;
        }

        Body back;
        // Needs a pending id from markPending that is also a frontSprites key; side 0 turns mode 1
        // into 2 and side 1 turns 2 into 1.
        if (
                frontSprites.contains(target.owner)
                        && pl != -1
                        && frontSprites.containsKey(new StringBuffer().append("").append(pl).toString())
                        && (back = target.owner) != null) {
            if (back.side == 0) {
                if (activeMenu.body.mode == 1) {
                    activeMenu.body.mode = 2;
                    // Clearing pl makes each markPending allow one switch only.
                    pl = -1;
                    return;
                }
            } else if (back.side == 1 && activeMenu.body.mode == 2) {
                activeMenu.body.mode = 1;
                pl = -1;
            }
        }
    }

    public final void renderFrame(Particle obj) {
        obj.clearResolving();

        int dx = obj.velocity.length();
        // New speed is 1.5 times the old one, with integer truncation: 200 gives 300, 3 gives 4.
        int x = dx * 3 / 2;

        // The new direction comes from frameBuffer, which loadLevel sets from the last mesh
        // segment.
        frameBuffer.normalize();
        frameBuffer.scale(x);

        obj.setVelocity(frameBuffer.x, frameBuffer.y, 0);
        obj.mode = 1;
    }

    public final void markPending(Particle particle) {
        int id = particle.id;
        if (frontSprites.containsKey(new StringBuffer().append("").append(id).toString())) {
            pl = id;
        }

        // owner must be non-null; it is marked pending even when the id is not a front sprite.
        particle.owner.pending = true;
    }

    private void loadLevel(Resolver resolver) {
        // Needs at least two points; the vector runs from the second-to-last point to the last
        // one.
        Vector2[] mesh = resolver.points;

        frameBuffer = null;
        frameBuffer = new Vector2(MathUtil.subtract(
                mesh[(mesh.length) - 1].x,
                mesh[(mesh.length) - 2].x),
                MathUtil.subtract(mesh[(mesh.length) - 1].y,
                        mesh[(mesh.length) - 2].y));

    }

    private void readEvents(Body sprite,
                            DataInputStream dis) {
        try {
            if (sprite != null) {
                Object[][][] conditions =
                        new Object[eventTypes.length][][];
                Object[][][] actionSets =
                        new Object[eventTypes.length][][];
                boolean allZero = true;
                for (int i = 0; i < eventTypes.length; i++) {
                    // Stream layout per event type: a short event count, then two action lists per
                    // event, conditions first.
                    short eventCount = dis.readShort();
                    if (eventCount <= 0) {
                        conditions[i] = ((Object[][]) null);
                        actionSets[i] = ((Object[][]) null);
                    } else {
                        allZero = false;
                        if (eventCount > 0) {
                            Object[][] conditionList = new Object[eventCount][];
                            Object[][] actionList = new Object[eventCount][];
                            for (int j = 0; j < eventCount; j++) {
                                // The reads below happen in every branch, even when the data is
                                // dropped, so the stream stays aligned for the next sprite.
                                if (sprite.id != -1470348462) {
                                    conditionList[j] = readActions(dis);
                                    actionList[j] = readActions(dis);
                                } else {
                                    Object[] objs = readActions(dis);
                                    pendingEvents.addElement(objs);
                                    // The second list of this sprite is read and discarded, and
                                    // its table slots stay null.
                                    readActions(dis);
                                }
                            }

                            conditions[i] = conditionList;
                            actionSets[i] = actionList;
                            // Only event type 1 with at least one event puts the sprite in
                            // doneEvents.
                            if (i == 1 && eventCount > 0) {
                                doneEvents.addElement(sprite);
                            }
                        }
                    }
                }

                // A sprite with no events in any slot gets no entry in either table.
                if (allZero) {
                    conditions = ((Object[][][]) null);
                    actionSets = ((Object[][][]) null);
                }

                if (conditions != null) {
                    bumperTable.put(new StringBuffer().append("").append(sprite.id).toString(), conditions);
                }

                if (actionSets != null) {
                    animTable2.put(new StringBuffer().append("").append(sprite.id).toString(), actionSets);
                }
            } else {
                // no owner: the data is read and skipped
                for (int i = 0;
                     i < eventTypes.length;
                     i++) {
                    short eventCount = dis.readShort();
                    for (int j = 0; j < eventCount; j++) {
                        readActions(dis);
                        readActions(dis);
                    }
                }
            }
        } catch (Exception ioe) {
            log("readEvent error");
            ioe.printStackTrace();
        }
    }

    private Object[] readActions(DataInputStream dis) {
        try {
            // A count of zero or less gives null, which collectEvents treats as a list with no
            // conditions.
            byte actionCount = dis.readByte();
            if (actionCount <= 0) {
                return null;
            }
            // pairs of (type key, data table)
            Object[] result = new Object[actionCount * 2];
            byte index = 0;
            while (index < actionCount) {
                byte type = dis.readByte();
                // Even slots hold the action type as a decimal string, odd slots its data table.
                result[index * 2] = new StringBuffer().append("").append(type).toString();
                byte dataType;
                // Data type 4 has no rows, columns or data, so its data slot stays null.
                if ((dataType = dis.readByte()) == 4) {
                    index++;
                } else {
                    // Rows and columns are signed bytes; a negative value throws, is caught below
                    // and gives null.
                    byte rows = dis.readByte();
                    byte cols = dis.readByte();
                    switch (dataType) {
                    case 0:
                        byte[][] bytes3 = new byte[rows][];
                        byte byteRow = 0;
                        while (byteRow < rows) {
                            bytes3[byteRow] =
                                    readBytes(dis, cols);
                            byteRow++;
                        }

                        result[index * 2 + 1] = bytes3;
                        break;
                    case 1:
                        int[][] ints = new int[rows][cols];
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                String string = dis.readUTF();
                                // Values are stored as UTF text; a non-numeric one throws and the
                                // whole list becomes null.
                                ints[row][col] = Integer.parseInt(string);
                            }
                        }

                        result[index * 2 + 1] = ints;
                        break;
                    case 2:
                        int[][] intRows = new int[rows][];
                        for (int row = 0; row < rows; row++) {
                            int[] rowValues = new int[cols];
                            for (int col = 0; col < cols; col++) {
                                rowValues[col] = dis.readInt();
                            }

                            intRows[row] = rowValues;
                        }

                        result[index * 2 + 1] = intRows;
                        break;
                    case 3:
                        short[][] shorts =
                                new short[rows][];
                        for (int row = 0; row < rows; row++) {
                            short[] rowValues =
                                    new short[cols];
                            for (int col = 0; col < cols; col++) {
                                rowValues[col] = dis.readShort();
                            }

                            shorts[row] = rowValues;
                        }

                        result[index * 2 + 1] = shorts;
                    }

                    index++;
                }
            }
            return result;
        } catch (Exception ioe) {
            log("readAction error");
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     * readFully throws EOFException if the stream ends before i bytes.
     */
    public static final byte[] readBytes(DataInputStream dataInputStream, int i) throws Exception {
        byte[] bytes = new byte[i];
        dataInputStream.readFully(bytes, 0, i);
        return bytes;
    }

    private void collectEvents(Body body, int eventType, Particle particle) {
        String key = null;
        Body obj = null;
        // When a particle is given, its owner is used and body is ignored; the chosen body must
        // not be null.
        if (particle != null) {
            obj = particle.owner;
        } else {
            obj = body;
        }

        key = new StringBuffer().append("").append(obj.getEventId()).toString();
        // Events are collected only for bodies in state 0.
        if (obj.state == 0) {
            Object[][][] eventSets = (Object[][][]) animTable2.get(key);
            Object[][] arrays = (Object[][]) null;
            if (eventSets != null) {
                arrays = eventSets[eventType];
            }

            if (arrays != null) {
                for (int j = 0; j < arrays.length; j++) {
                    // A null list has no conditions, so its event index is always added.
                    Object[] actions = arrays[j];
                    if (actions != null) {
                        if (checkConditions(actions)) {
                            activeKeys.addElement(new StringBuffer().append("").append(j).toString());
                        }
                    } else {
                        activeKeys.addElement(new StringBuffer().append("").append(j).toString());
                    }
                }

            }
        }
    }

    /**
     * Every condition must hold; an empty list gives true. Byte conditions compare only
     * values[0][0].
     */
    private boolean checkConditions(Object[] actions) {
        conditionIndex = 0;
        while (conditionIndex < actions.length) {
            int type = Byte.parseByte((String) actions[conditionIndex++]);
            switch (type) {
            case 0 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (phase != values[0][0]) {
                    return false;
                }
            }
            case 1 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (mode != values[0][0]) {
                    return false;
                }
            }
            case 2 -> {
                int[][] ints = (int[][]) actions[conditionIndex++];
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        int entityId = ints[j][0];
                        byte expected;
                        // stored values 0..3 stand for states 2..5
                        switch (expected = (byte) ints[j][1]) {
                        case 0:
                            expected = 2;
                            break;
                        case 1:
                            expected = 3;
                            break;
                        case 2:
                            expected = 4;
                            break;
                        case 3:
                            expected = 5;
                            break;
                        default:
                            break;
                        }
                        if (getEntity(entityId).state != expected) {
                            return false;
                        }
                    }
                }
            }
            case 3 -> {
                int[][] ints = (int[][]) actions[conditionIndex++];
                Body obj = null;
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        if ((obj = findSprite(ints[j][0])) == null) {
                            return false;
                        }

                        int state = ints[j][1];
                        if (state != obj.state) {
                            return false;
                        }
                    }
                }
            }
            case 4 -> {
                int[][] ints = (int[][]) actions[conditionIndex++];
                Body obj = null;
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        if ((obj = findSprite(ints[j][0])) == null) {
                            return false;
                        }

                        // Passes while the body's count is at least the listed number.
                        if (ints[j][1] > obj.count) {
                            return false;
                        }
                    }
                }
            }
            case 5 -> {
                int[][] ints = (int[][]) actions[conditionIndex++];
                Entity entity = null;
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        if ((entity = findEntity(ints[j][0])) == null) {
                            return false;
                        }

                        if (ints[j][1] != entity.level) {
                            return false;
                        }
                    }
                }
            }
            case 6 -> {
                int[][] ints = (int[][]) actions[conditionIndex++];
                Entity entity = null;
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        if ((entity = findEntity(ints[j][0])) == null) {
                            return false;
                        }

                        if (ints[j][1] != entity.state) {
                            return false;
                        }
                    }
                }
            }
            case 7 -> {
                int[][] ints = (int[][]) actions[conditionIndex++];
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        switch (ints[j][0]) {
                        // Only key 1 is checked: progress must not exceed the listed limit; other
                        // keys always pass.
                        case 1:
                            if (progress > ints[j][1]) {
                                return false;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            case 8 -> {
                int[][] ints = (int[][]) actions[conditionIndex++];
                Body obj = null;
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        if ((obj = findSprite(ints[j][0])) == null) {
                            return false;
                        }

                        if (ints[j][1] != obj.variant) {
                            return false;
                        }
                    }
                }
            }
            case 9 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (codeStage != values[0][0]) {
                    return false;
                }
            }
            case 10 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (codeSubStage != values[0][0]) {
                    return false;
                }
            }
            case 11 -> {
                int[][] ints = (int[][]) actions[conditionIndex++];
                if (ints != null) {
                    // Only row 0 is read. With time not -1 the test reduces to frameCount against
                    // time: cx 0 passes when frameCount >= time, any other cx when frameCount <
                    // time. For example, currentTime 10000, frameCount 5000 and time 3000 give
                    // 5000 > 7000, false, so cx 0 passes.
                    int cx = ints[0][0];
                    int time = ints[0][1];
                    if (cx == 0) {
                        if (time != -1) {
                            if (currentTime - frameCount > currentTime - time) {
                                return false;
                            }
                        } else if (currentTime - frameCount > 0L) {
                            return false;
                        }
                    } else if (time != -1) {
                        if (currentTime - frameCount <= currentTime - time) {
                            return false;
                        }
                    } else if (currentTime - frameCount <= 0L) {
                        return false;
                    }
                }
            }
            case 12 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (debugSubD != values[0][0]) {
                    return false;
                }
            }
            case 13 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (bonusTarget != values[0][0]) {
                    return false;
                }
            }
            case 14 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (chapterFlag != values[0][0]) {
                    return false;
                }
            }
            // Cases 15 to 22 are the negated forms of the byte comparisons above.
            case 15 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (phase == values[0][0]) {
                    return false;
                }
            }
            case 16 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (codeStage == values[0][0]) {
                    return false;
                }
            }
            case 17 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (codeSubStage == values[0][0]) {
                    return false;
                }
            }
            case 22 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (cityIndex == values[0][0]) {
                    return false;
                }
            }
            case 21 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (cityIndex != values[0][0]) {
                    return false;
                }
            }
            case 20 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (chapterFlag == values[0][0]) {
                    return false;
                }
            }
            case 19 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (bonusTarget == values[0][0]) {
                    return false;
                }
            }
            case 18 -> {
                byte[][] values = (byte[][]) actions[conditionIndex++];
                if (debugSubD == values[0][0]) {
                    return false;
                }
            }
            }
        }
        return true;
    }

    private void updateEvents(Body sprite, int eventType, Particle particle) {
        // Cleared first so indices from the previous call are not carried over.
        activeKeys.removeAllElements();
        collectEvents(sprite, eventType, particle);
        if (particle != null) {
            // With a particle, events run only when its owner is pending or the particle id is
            // 1642394776.
            if (particle.owner != null && (particle.owner.pending || particle.id == 1642394776)) {
                executeEvents(sprite, eventType, particle);
            }
        } else if (sprite != null && sprite.pending) {
            executeEvents(sprite, eventType, particle);
        }
    }

    private int digitsWidth(int number, int spacing) {
        int count;
        // digit widths plus one separator per group of three
        int length = (count = new StringBuffer().append("").append(number).toString().length()) > 3 ?
                (count % 3 == 0 ?
                        count * (numWidth + spacing) + (count / 3 - 1) * co
                        : count * (numWidth + spacing) + count / 3 * co) :
                count * (numWidth + spacing);
        return length;
    }

    private void drawDigits(Graphics g, Image image, String number,
                            int startX, int startY,
                            int digitWidth, int digitHeight,
                            int spacing) {
        // Negative values draw nothing.
        if (number.startsWith("-")) {
            return;
        }

        int x = startX;
        String num = number;
        int end = 1;
        int length = num.length();
        int firstGroup = firstGroupLength(number);
        // Zero is drawn from the strip's left edge with no shift.
        if (num.equals("0")) {
            g.setClip(startX, startY, digitWidth, digitHeight);
            g.drawImage(image, startX, startY, 0);
        } else {
            for (int index = 0;
                 index < length;
                 index++) {
                int digit = Integer.parseInt(
                        num.substring(index,
                                end));
                // the digit strip is shifted so the clip shows only this digit
                int drawX = x - digitWidth * digit;
                g.setClip(drawX + digitWidth * digit, startY, digitWidth, digitHeight);
                g.drawImage(image, drawX, startY, 0);
                end++;
                x += spacing + digitWidth - 1;
                // Separators fall between groups of three from the right: "12345" has a first
                // group of 2 and gets one separator after index 1, giving 12,345.
                if (index + 1 < length &&
                        index + 1 >= firstGroup &&
                        (index + 1 - firstGroup) % 3 == 0) {
                    // The separator is drawn with a full-screen clip, raised co pixels from the
                    // bottom of the digits.
                    g.setClip(0, 0, 132, 176);
                    g.drawImage(separatorImage,
                            x,
                            startY + numHeight - co, 0);

                    x += co;
                }
            }

        }

        // Reset so later drawing on this Graphics is not limited to the last digit's clip.
        g.setClip(0, 0, 132, 176);
    }

    /**
     * Digits before the first separator: "12345" gives 2, "123456" gives 3.
     */
    private static int firstGroupLength(String text) {
        int length;
        int mod;
        return (mod = (length = text.length()) % 3) == 0 ? 3 : mod;
    }
}
