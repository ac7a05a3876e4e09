package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose paint output is chosen by the static state field.
 */
public final class GameCanvas extends Canvas implements Runnable 
{
    public static BitmapFont font;
    public Hashtable frontSprites;
    public Hashtable backSprites;
    public Hashtable actorsById;
    public Hashtable cacheB;
    public Vector cellList;
    public PhysicsWorld clock2;
    public boolean ready;
    /**
     * Scale factor for every shape coordinate and radius read from the table. Changing it rescales
     * all collision geometry.
     */
    public static final int secretKey = MathUtil.parseValue("1");
    public int scrollX;
    public int scrollY;
    public int contentWidth;
    public int height;
    public Vector commands = new Vector();
    public Vector rightTargets = new Vector();
    public Ball activeMenu;
    public Effects ballSprite;
    public boolean loadingFlag = false;
    public boolean drawing = true;
    public Hashtable leftPathPoints;
    public Hashtable fontTable;
    public Hashtable leftPathAngles;
    public Hashtable cache;
    public Hashtable animTable;
    public Hashtable indexData2;
    public Effects effects;
    public int animTickB;
    public int animCounter;
    public Vector pendingEvents = new Vector();
    public int animCounter2;
    public byte lastKey;
    public byte currentScript;
    public byte previousScript;
    public String message;
    public TextBox labelBox;
    public int animTick;
    public boolean isDragging;
    public boolean busy;
    public boolean hasFocus;
    public int pauseTimer;
    public boolean focusWrites;
    public Vector2 frameBuffer;
    public Hashtable keys;
    public int pageCount;
    public Hashtable actorTable;
    public Hashtable animTable2;
    public Hashtable bumperTable;
    public Hashtable activeEvents;
    public static byte mode;
    public static byte altMode;
    private static byte[] mode3_data;
    public static byte state;
    public byte debugPhase;
    public byte phase;
    public byte codeStage;
    public byte codeSubStage;
    public byte bonusTarget;
    public byte debugSubD;
    public byte chapterFlag;
    public byte debugSubF;
    public byte pathStage;
    public byte lastSuit;
    public byte cursor3;
    public byte mode2;
    private short level_m;
    public int score;
    public int cameraY;
    public Vector activeKeys = new Vector();
    public Vector doneEvents;
    public long startTime;
    public long currentTime;
    public long deltaTime;
    public boolean flashing;
    public static Renderer imageDrawer;
    public Image background;
    public Image commaImage;
    public int digitWidth;
    public int digitHeight;
    public int commaWidth;
    public int counter;
    public boolean isMuted;
    public int ballX;
    public int ballY;
    public boolean soundOn = true;
    public byte keyRepeat;
    public boolean isPaintedOnce;
    public byte cityIndex = -1;
    public static String[][] cityNames;
    public final int[][] cityCodes = {{1190095261, -1165111511, -286470785, -735833243, -330242164, -1415672893, -2021585952,
            224405452, -1075242311},
            {1190095261, 374524773, -690211188, 1172781069, -2101708451, -1794722448, 490866399, -819889847,
            -1075242311}};
    public int pageTurns;
    public Image[] frameImages;
    private Image[] logoImages;
    private int[] logoFrames;
    private byte bgMode;
    private byte bgPhase;
    public boolean isLocked;
    public byte fadeStep;
    public Image coverImage;
    public Image background2;
    public Image arrowImage;
    public Image buttonImage;
    public byte flags;
    public int targetScrollY = 132;
    public int arrowOffset;
    public boolean arrowDirection;
    public TextBox inputHandler;
    public Image buttonImageA;
    public Image aboutImage;
    public Image highScoreImage;
    public int lives2 = 6;
    public int pageCount2 = 0;
    public byte introState;
    public byte colsBase;
    public String secretCode;
    public int pendingY;
    public int count;
    public boolean blinkOn2 = true;
    public boolean isDirty;
    public int tickCount;
    public Image bannerImage;
    public boolean hasWon;
    public boolean endFlag;
    public int coinCount;
    public int animTimer;
    public int animState2;
    public int lineBet;
    public int lineCount;
    public int clickCount;
    public int comboCount;
    public int lastX;
    public int damageTicks;
    public int clock;
    public boolean clockRunning;
    public Hashtable hashPropsMap;
    public byte moveState;
    public int lives;
    public int blinkTimer;
    public boolean blinkOn3 = true;
    public int gemCount;
    public int cardIndex;
    public int cardCount;
    public boolean canFlip;
    public int level = 1;
    public Body leftBumper;
    public Body rightBumper;
    public Body focusActor;
    public boolean hasSelection;
    public int reelSlot;
    public boolean isLoaded;
    public int loadCounter;
    public Body[] cornerSprites;
    public int cursor;
    public boolean highScoreDirty;
    public int comboTicks;
    public int shakeTimer;
    public Vector pointList = new Vector();
    public Vector vectorList = new Vector();
    public int[] pathX = new int[20];
    public int[] pathY = new int[20];
    public Body[] allItems;
    public boolean paused2;
    public String caption;
    public StringBuffer codeBuffer = new StringBuffer();
    public long codeStartTime = 0L;
    public boolean codeActive;
    public boolean isActive;
    public boolean isVisible;
    public boolean isEnabled;
    public boolean isLinked;
    public boolean isRevealed;
    public int bgColor = 0;
    private int idleTicks = 0;
    public Effects ballSprite2;
    public Image[] digitImages;
    public int barWidth;
    public int barMax;
    public int loadProgress;
    public byte comboState;
    public int[] scores = new int[8];
    public String[] names = new String[8];
    public int queueIndex;
    /**
     * Descending defaults, one for each of the eight score and name slots.
     */
    public final int[] defaultScores = {50000000, 20000000, 10000000, 7000000, 5000000, 3000000, 2000000, 1000000};
    public boolean isHintShown;
    public int hintTimer;
    /**
     * Starts as three copies of the first character of the alphabet string. The space is the 27th
     * selectable character.
     */
    public StringBuffer buffer = new StringBuffer(new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
            .toString());
    public int ballCount;
    public int colCount;
    public int currentChar;
    public int blinkTimer2;
    public boolean cursorVisible = true;
    public static String configUrl;
    private boolean waiting;
    public Light[] lightSprites;
    public Player player;
    public Effects gemSprite;
    public int spawnDelay;
    public int bonusCount;
    public byte animState;
    public int animTick3;
    public Effects rightReel;
    public TextBox hudBox;
    public TextBox footerBox;
    public int maxSlots = 4;
    public int slotBase;
    public int delayTicks;
    public int blinkLevel;
    public int pickTicks;
    public byte inputDirection;
    public boolean blinkOn = true;
    public int pickIndex;
    public Random random = new Random();
    public final String[] cardNames = {"J", "Q", "K", "JJ", "QQ", "KK", "JJJ", "QQQ", "KKK"};
    public int[] cardValues;
    public int multiplier = 1;
    public int jokerCount;
    public int waitTicks;
    public BallButton leftButton;
    public BallButton rightButton;
    public BallButton pauseToggle;
    public BallButton downButton;
    public BallButton ballRelease;
    public BallButton jumpButton;
    public BallButton pauseButton;
    public BallButton menuButton;
    public BallButton backButton;
    public BallButton[] buttonArray;
    public int frameDelay;
    public int frameIndex;
    public int frameTimer;
    public boolean forward = true;
    public boolean exiting;
    public int mute;

    static {
        new Bootstrap();
        mode = 0;
        altMode = 1;
        mode3_data = new byte[]{
                mode,
                altMode,
                2
        };
        state = 0;
        cityNames = new String[2][];
        configUrl = null;
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        if (font == null) {
            // The font is static and loaded once per class. lineHeight is set only on that first
            // load, while rowHeight is recomputed on every construction.
            font = new BitmapFont(new DataInputStream(this.getClass().getResourceAsStream("/res/font.ssf")));
            GameConstants.lineHeight = font.lineGap + font.lineHeight();
        }

        GameConstants.rowHeight = 11 * GameConstants.lineHeight;
        this.loadLogos();
        this.loadScores();
        cityNames[0] = Labels.helpText;
        cityNames[1] = Labels.aboutText;
        this.loadUrlProperty();
        this.bgColor = 6291456;
    }

    /**
     * Debug overlay: draws the pathX/pathY polyline, a fixed circle, and each point with its
     * direction. vectorList is indexed by pointList's index, so the two must have equal length.
     */
    private void drawPaths(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16711935);

        // Connects consecutive entries, so 20 entries give 19 segments.
        for(int i = 0; i < this.pathX.length - 1; ++i) {
            g.drawLine(this.scrollX + MathUtil.toPixels(this.pathX[i]), this.scrollY + MathUtil.toPixels(this.pathY[i]), this.scrollX + MathUtil.toPixels(this.pathX[i + 1]), this.scrollY + MathUtil.toPixels(this.pathY[i + 1]));
        }

        g.drawArc(this.scrollX + 39, this.scrollY + 244, 158, 158, 0, 360);

        for(int i = 0; i < this.pointList.size(); ++i) {
            Vector2 point = (Vector2)this.pointList.elementAt(i);
            // Point coordinates are used as pixels directly, while the direction is converted from
            // fixed point.
            g.fillRect(this.scrollX + point.x - 2, this.scrollY + point.y - 2, 4, 4);
            Vector2 direction = (Vector2)this.vectorList.elementAt(i);
            g.drawLine(this.scrollX + point.x, this.scrollY + point.y, this.scrollX + point.x + MathUtil.toPixels(direction.x), this.scrollY + point.y + MathUtil.toPixels(direction.y));
        }

    }

    /**
     * imageDrawer is static and is rebuilt from each frame's Graphics before any drawing.
     * Exceptions are caught and logged so that one failing frame does not stop later repaints.
     */
    public final void paint(Graphics g) {
        imageDrawer = Renderers.create(g);

        try {
            switch(state) {
            case 0:
                this.renderState(g);
                // Phases 0 to 4 append their sub-stage to the label, and other phases show the
                // phase number alone.
                if (GameConstants.debugMode) {
                    g.setColor(13429288);
                    String text = new StringBuffer().append("Mode ").append(this.phase).toString();
                    switch(this.phase) {
                    case 0:
                        text = new StringBuffer().append(text).append("").append(this.codeStage).toString();
                        break;
                    case 1:
                        text = new StringBuffer().append(text).append("").append(this.codeSubStage).toString();
                        break;
                    case 2:
                        text = new StringBuffer().append(text).append("").append(this.debugSubD).toString();
                        break;
                    case 3:
                        text = new StringBuffer().append(text).append("").append(this.bonusTarget).toString();
                        break;
                    case 4:
                        text = new StringBuffer().append(text).append("").append(this.chapterFlag).toString();
                        break;
                    default:
                        break;
                    }

                    g.drawString(text, 0, 0, 0);
                }
                break;
            case 1:
                this.drawWorld(g);
                // Fills the 27-pixel band just above the scrolled world with black before the menu
                // is drawn over it.
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0 + this.scrollY + 0 - 27, 132, 27);
                this.drawMenu2(g);
                break;
            case 2:
                this.paintMenu(g);
                break;
            case 3:
                this.drawDialog(g);
                break;
            case 4:
                this.paintLoading(g);
                break;
            case 5:
                this.drawLogoSplash(g);
                break;
            case 6:
                this.paintMenu(g);
                break;
            case 7:
            case 8:
                this.paintTitleScreen(g);
                break;
            case 9: {
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                // lives2 serves as a margin on both sides: with 6, the box is 120 wide at x 6.
                // Text is centred vertically as (176 - lines * lineHeight) / 2.
                TextBox box = new TextBox(Labels.playText, 132 - this.lives2 * 2, GameConstants.lineHeight, 10, GameConstants.textStyle, true);
                box.setStyle((byte) 3, 16777215, 0, 0);
                box.draw(g, this.lives2, (176 - box.lines.length * GameConstants.lineHeight) / 2);
                this.drawButton(g, "", "", 3, 109, 156);
                break;
            }
            case 10:
                this.paintHighScores(g);
                break;
            case 11: {
                int offset = 0;
                TextBox box = new TextBox(Labels.optionsText, 88, GameConstants.lineHeight, 10, GameConstants.textStyle, true);
                box.setStyle((byte) 3, 16777215, 0, 0);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                box.draw(g, 22, (176 - box.lines.length * GameConstants.lineHeight) / 2);
                // The delay is counted in paint calls, so it depends on repaint rate. After 50
                // paints, loading starts. shakeTimer is not reset here.
                if (this.shakeTimer < 50) {
                    ++this.shakeTimer;
                    break;
                }
                this.startLoading((byte) 2);
                break;
            }
            default:
                break;
            }

            // Every state leaves the clip at the full 132x176 screen.
            g.setClip(0, 0, 132, 176);
        } catch (Exception e) {
            log("paint error!!!");
            e.printStackTrace();
        }

    }

    /**
     * loadProgress moves through 1 to 9. loadTables sets 3 to 6 partway, so these steps must keep
     * their order for the progress bar to advance steadily.
     */
    private void loadAssets() throws Exception {
        this.loadProgress = 1;
        this.loadImages();
        this.loadProgress = 2;
        this.loadTables();
        this.loadProgress = 7;
        this.loadMusic();
        this.loadScript();
        this.initBarInit();
        this.loadProgress = 8;
        this.background = Image.createImage("/res/num.png");
        this.commaImage = Image.createImage("/res/comma.png");
        this.ballSprite = new Effects("/res/ball.dat", "/res/ball.png");
        // num.png is split into ten equal cells: a 100-pixel-wide strip gives 10 pixels per digit.
        this.digitWidth = this.background.getWidth() / 10;
        this.digitHeight = this.background.getHeight();
        this.commaWidth = this.commaImage.getWidth();
        this.bannerImage = Image.createImage("/res/25.png");
        this.setMessage(Labels.startText);
        this.pathStage = 9;
        this.moveState = 0;
        this.pageCount2 = 3;
        this.loadProgress = 9;
        this.frameDelay = 0;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.forward = true;
        this.setAllTileStates((byte) 5);
        this.setUnitState(41842300, (byte) 5);
        this.setUnitState(-2129484401, (byte) 5);
        this.isLoaded = false;
        this.loadCounter = 0;
    }

    /**
     * Only image references are dropped, and the gc hint follows. The entity objects stay in their
     * tables with null images until the tables are rebuilt.
     */
    private void releaseResources() {
        this.background = null;
        this.frameImages = null;
        if (this.activeMenu != null) {
            this.activeMenu.sprite.data.image = null;
        }

        this.activeMenu = null;
        if (this.effects != null) {
            this.effects.data.image = null;
        }

        this.effects = null;
        Enumeration keyEnum;
        if (this.cellList != null) {
            for(int i = 0; i < this.cellList.size(); ++i) {
                Entity entity = (Entity)this.cellList.elementAt(i);
                entity.image = null;
            }
        }

        if (this.frontSprites != null) {
            keyEnum = this.frontSprites.keys();

            while(keyEnum.hasMoreElements()) {
                Object key = keyEnum.nextElement();
                Entity entity = (Entity)this.frontSprites.get(key);
                entity.image = null;
            }
        }

        if (this.backSprites != null) {
            keyEnum = this.backSprites.keys();

            while(keyEnum.hasMoreElements()) {
                Object key = keyEnum.nextElement();
                Entity entity = (Entity)this.backSprites.get(key);
                entity.image = null;
            }
        }

        if (this.actorsById != null) {
            keyEnum = this.actorsById.keys();

            while(keyEnum.hasMoreElements()) {
                Object key = keyEnum.nextElement();
                Entity entity = (Entity)this.actorsById.get(key);
                entity.image = null;
            }
        }

        if (this.cacheB != null) {
            keyEnum = this.cacheB.keys();

            while(keyEnum.hasMoreElements()) {
                Object key = keyEnum.nextElement();
                Entity entity = (Entity)this.cacheB.get(key);
                entity.image = null;
            }
        }

        System.gc();
        Thread.yield();
    }

    /**
     * Rebuilds every level table from /res/table.cdb. The reads must follow the file layout
     * exactly: body total, image table, entities with their bodies, then paths. Each table is
     * replaced first so a reload starts empty. Any exception is logged and loading stops, leaving
     * the tables partly filled.
     */
    private void loadTables() {
        try {
            this.allItems = null;
            this.cellList = null;
            this.cellList = new Vector();
            this.doneEvents = null;
            this.doneEvents = new Vector();
            this.clock2 = null;
            this.clock2 = new PhysicsWorld();
            this.actorTable = null;
            this.actorTable = new Hashtable();
            this.animTable2 = null;
            this.bumperTable = null;
            this.animTable2 = new Hashtable();
            this.bumperTable = new Hashtable();
            this.activeEvents = null;
            this.activeEvents = new Hashtable();
            this.keys = null;
            this.keys = new Hashtable();
            this.frontSprites = null;
            this.frontSprites = new Hashtable();
            this.backSprites = null;
            this.backSprites = new Hashtable();
            this.actorsById = null;
            this.actorsById = new Hashtable();
            this.cacheB = null;
            this.cacheB = new Hashtable();
            this.pendingEvents.removeAllElements();
            this.hashPropsMap = null;
            this.hashPropsMap = new Hashtable();
            // Physics settings are static and are set before any body is added to the new world.
            PhysicsWorld.setGravity(MathUtil.toFixed(0), MathUtil.toFixed(100), MathUtil.toFixed(0));
            PhysicsWorld.setTime(MathUtil.toFixed(36));
            PhysicsWorld.setIterations(6);
            this.commands.removeAllElements();
            this.rightTargets.removeAllElements();
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/table.cdb"));
            this.loadProgress = 3;
            // The first int is the number of bodies across all entities. It must be at least the
            // count of bodies that follow, since each one is stored in allItems in file order.
            this.allItems = new Body[stream.readInt()];
            int itemIndex = 0;

            // image table: kind and file name per entry
            short imageCount = stream.readShort();
            byte[] imageKinds = new byte[imageCount];
            String[] imageNames = new String[imageCount];
            Hashtable images = new Hashtable();

            for(int i = 0; i < imageCount; ++i) {
                imageKinds[i] = stream.readByte();
                imageNames[i] = stream.readUTF();
                // Entries naming 2.png load 1.png instead, so both share one Image.
                if (imageNames[i].equals("2.png")) {
                    imageNames[i] = "1.png";
                }

                // One Image per file name: repeated names reuse the cached image.
                if (!images.containsKey(imageNames[i])) {
                    images.put(imageNames[i], Image.createImage(new StringBuffer().append("/res/").append(imageNames[i]).toString()));
                }
            }

            System.gc();
            Thread.yield();
            this.loadProgress = 4;

            // entities, each with its bodies
            short entityCount = stream.readShort();

            for(int i = 0; i < entityCount; ++i) {
                int entityId = stream.readInt();
                byte imageIndex = stream.readByte();
                // The image index is a signed byte, so only the first 128 image table entries can
                // be referenced.
                Entity entity = new Entity(entityId, imageKinds[imageIndex], (Image)images.get(imageNames[imageIndex]));
                // The first entity's image is copied into a new mutable image of the same size.
                // Its size becomes contentWidth and height, and it stops sharing the Image cached
                // in the images table with other entities of the same file.
                if (i == 0) {
                    this.height = entity.image.getHeight();
                    this.contentWidth = entity.image.getWidth();
                    Image copy = Image.createImage(this.contentWidth, this.height);
                    Graphics copyGraphics = copy.getGraphics();
                    copyGraphics.drawImage(entity.image, 0, 0, 0);
                    entity.image = null;
                    entity.image = copy;
                }

                // The layer is stored as a single bit. body.layer narrows it to a byte, so only
                // shifts 0 to 6 survive unchanged: 1 << 7 becomes -128, and larger shifts become
                // 0.
                entity.mask = 1 << stream.readByte();
                short offsetX = stream.readShort();
                int offsetY = stream.readShort();
                if (i == 0) {
                    offsetY += 0;
                }

                entity.setOffset(offsetX, offsetY, entity.mask);
                byte bodyCount = stream.readByte();

                for(int j = 0; j < bodyCount; ++j) {
                    int bodyId = stream.readInt();
                    byte shapeType = stream.readByte();
                    Body body = new Body(bodyId, this);
                    body.layer = (byte)entity.mask;
                    switch(shapeType) {
                    case 0: {
                        short x1 = stream.readShort();
                        short y1 = stream.readShort();
                        short x2 = stream.readShort();
                        short y2 = stream.readShort();
                        // File shape 0 is two endpoints and becomes shape 1. Every coordinate and
                        // radius is scaled by secretKey. Shape types other than 0 and 1 leave the
                        // body without a shape, but its kind is still read.
                        body.setShape((byte)1, new Vector2(MathUtil.scale(MathUtil.toFixed(x1), secretKey), MathUtil.scale(MathUtil.toFixed(y1), secretKey)), new Vector2(MathUtil.scale(MathUtil.toFixed(x2), secretKey), MathUtil.scale(MathUtil.toFixed(y2), secretKey)), 0);
                        break;
                    }
                    case 1: {
                        short centerX = stream.readShort();
                        short centerY = stream.readShort();
                        // The stored value is halved, so a stored 20 gives radius 10. Odd positive
                        // values round down.
                        int radius = stream.readShort() >> 1;
                        body.setShape((byte)3, new Vector2(MathUtil.scale(MathUtil.toFixed(centerX), secretKey), MathUtil.scale(MathUtil.toFixed(centerY), secretKey)), new Vector2(0, 0), MathUtil.scale(MathUtil.toFixed(radius), secretKey));
                        break;
                    }
                    default:
                        break;
                    }

                    // Kind 0 reads bounce and damping from strings, and a zero solid byte moves
                    // the body to layer 3. Kind 1 gets fixed bounce and damping, reads a value
                    // byte, uses layer 3 and is listed in actorTable. Kind 2 parses extra from a
                    // string, uses layer 2 (layer 1 for one id) and is listed in activeEvents.
                    body.kind = stream.readByte();
                    switch(body.kind) {
                    case 0: {
                        ((Particle)body).bounce = MathUtil.parseValue(stream.readUTF());
                        ((Particle)body).damping = MathUtil.parseValue(stream.readUTF());
                        byte solid;
                        if ((solid = stream.readByte()) == 0) {
                            body.layer = 3;
                        }
                        break;
                    }
                    case 1:
                        ((Particle)body).bounce = MathUtil.parseValue("-1");
                        ((Particle)body).damping = MathUtil.parseValue("1");
                        body.value = stream.readByte();
                        body.layer = 3;
                        // Every table here is keyed by the decimal string of the id, so lookups
                        // must build the key the same way.
                        this.actorTable.put(new StringBuffer().append("").append(body.id).toString(), body);
                        break;
                    case 2:
                        body.extra = Integer.parseInt(stream.readUTF());
                        ((Particle)body).bounce = MathUtil.parseValue("-1");
                        ((Particle)body).damping = MathUtil.parseValue("1");
                        body.layer = 2;
                        if (body.id == 1709364487) {
                            body.layer = 1;
                        }

                        this.activeEvents.put(new StringBuffer().append("").append(body.id).toString(), body);
                        break;
                    default:
                        break;
                    }

                    // Called for every body so that its event data is consumed before the next
                    // body's fields.
                    this.readEvents(body, stream);
                    entity.addChild(body);
                    this.clock2.addBody(body);
                    // Keeps each body's bounce as a string, keyed by body id.
                    this.hashPropsMap.put(new StringBuffer().append("").append(body.id).toString(), new StringBuffer().append("").append(((Particle)body).bounce).toString());
                    this.allItems[itemIndex] = body;
                    ++itemIndex;
                }

                // Kinds 0, 8, 9 and 10 go to their own tables with state 2. All other kinds go
                // through addRow. Kinds 4 and 5 also land in commands or rightTargets.
                switch(entity.kind) {
                case 0:
                    entity.state = 2;
                    this.frontSprites.put(new StringBuffer().append("").append(entity.key).toString(), entity);
                    break;
                case 8:
                    entity.state = 2;
                    this.actorsById.put(new StringBuffer().append("").append(entity.key).toString(), entity);
                    break;
                case 9:
                    entity.state = 2;
                    this.backSprites.put(new StringBuffer().append("").append(entity.key).toString(), entity);
                    break;
                case 10:
                    entity.state = 2;
                    this.cacheB.put(new StringBuffer().append("").append(entity.key).toString(), entity);
                    break;
                default:
                    this.addRow(entity);
                    break;
                }

                if (entity.kind == 4) {
                    this.commands.addElement(entity);
                }

                if (entity.kind == 5) {
                    this.rightTargets.addElement(entity);
                }
            }

            this.loadProgress = 5;
            System.gc();
            Thread.yield();
            Runtime.getRuntime().freeMemory();
            long memory = 0L;

            // paths: header (id, flag, up to 8 linked path ids) and point list
            short pathCount = stream.readShort();
            // Path header layout: slot 0 is the id, slot 1 is 0 for a root path and -1 otherwise,
            // and slots 2 to 9 hold linked path ids, or -1 when unused.
            int[][][] paths = new int[pathCount][2][];

            for(int i = 0; i < pathCount; ++i) {
                paths[i][0] = new int[10];
                int pathId = stream.readInt();
                paths[i][0][0] = pathId;
                // This byte is read and discarded to stay aligned with the file layout.
                stream.readByte();
                byte rootFlag;
                if ((rootFlag = stream.readByte()) == 0) {
                    paths[i][0][1] = rootFlag;
                } else {
                    paths[i][0][1] = -1;
                }

                for(int j = 0; j < 8; ++j) {
                    if (paths[i][0][1] == 0) {
                        paths[i][0][j + 2] = Integer.parseInt(stream.readUTF());
                    } else {
                        paths[i][0][j + 2] = -1;
                        stream.readUTF();
                    }
                }

                // Path event data has no body, but it must still be consumed to keep the stream
                // aligned.
                this.readEvents(null, stream);
                int pointCount;
                // Paths with more than 20 points keep only every fifth point (indices 0, 5, 10,
                // ...), sized pointCount / 5 * 2 ints. For 23 points that is 8 ints, room for 4
                // pairs, though indices 0 to 20 offer 5; the guard below skips the extra one. For
                // 25 points, 10 ints hold all 5 kept pairs. Paths of 20 or fewer points keep every
                // point.
                if ((pointCount = stream.readInt()) > 20) {
                    paths[i][1] = new int[pointCount / 5 * 2];
                } else {
                    paths[i][1] = new int[pointCount * 2];
                }

                int pos = 0;

                for(int j = 0; j < pointCount; ++j) {
                    // long paths keep only every fifth point
                    if (pointCount > 20) {
                        if (j % 5 != 0) {
                            stream.readShort();
                            stream.readShort();
                            continue;
                        }

                        // Once the thinned array is full, remaining kept points are still read and
                        // dropped so the stream stays aligned with the next path.
                        if (pos >= paths[i][1].length - 1) {
                            stream.readShort();
                            stream.readShort();
                            continue;
                        }
                    }

                    // Coordinates are stored as interleaved fixed-point x, y values.
                    paths[i][1][pos] = MathUtil.toFixed(stream.readShort());
                    ++pos;
                    paths[i][1][pos] = MathUtil.toFixed(stream.readShort());
                    ++pos;
                }
            }

            this.loadProgress = 6;

            // root paths get the points of their linked paths appended
            for(int i = 0; i < paths.length; ++i) {
                int pos = 0;
                int[] points = new int[100];

                for(int j = 0; j < points.length; ++j) {
                    points[j] = -1;
                }

                if (paths[i][0][1] == 0) {
                    for(int j = 0; j < paths[i][1].length; ++j) {
                        points[pos] = paths[i][1][j];
                        ++pos;
                    }

                    for(int j = 0; j < 8; ++j) {
                        if (paths[i][0][j + 2] != -1) {
                            for(int k = 0; k < paths.length; ++k) {
                                if (paths[k][0][0] == paths[i][0][j + 2]) {
                                    for(int m = 0; m < paths[k][1].length; ++m) {
                                        points[pos] = paths[k][1][m];
                                        ++pos;
                                    }
                                }
                            }
                        }
                    }

                    Record record = new Record(paths[i][0][0]);
                    int used = 0;

                    // Filled slots are contiguous from index 0, so counting the non -1 slots and
                    // copying that many from the front yields the merged point list.
                    for(int j = 0; j < points.length; ++j) {
                        if (points[j] != -1) {
                            ++used;
                        }
                    }

                    int[] values = new int[used];

                    for(int j = 0; j < values.length; ++j) {
                        values[j] = points[j];
                    }

                    record.setValues(values);
                    this.clock2.addBody(record);
                    this.keys.put(new StringBuffer().append("").append(record.id).toString(), record);
                }
            }

            stream.close();
            // These fixed ids are looked up only after every table has been filled.
            this.leftBumper = this.findSprite(-1267346286);
            this.rightBumper = this.findSprite(414998363);
            this.focusActor = this.findSprite(-960183416);
            this.cornerSprites = new Body[4];
            int[] cornerIds = new int[]{-1669908746, -1263613789, -1981960918, -1698465452};

            for(int i = 0; i < this.cornerSprites.length; ++i) {
                this.cornerSprites[i] = this.findSprite(cornerIds[i]);
            }
        } catch (Exception e) {
            log("initTable error");
            e.printStackTrace();
            e.getMessage();
        }

        System.gc();
        Thread.yield();
    }

}
