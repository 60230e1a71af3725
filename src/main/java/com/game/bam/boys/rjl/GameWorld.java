package com.game.bam.boys.rjl;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParserException;

// the Game logic!

public class GameWorld {

    // Map variables!

    // Size of the map Segments...
    public static final int MAP_SEGMENT_X = 32;
    public static final int MAP_SEGMENT_Y = 12;

    public static final int NUM_MAP_SEGMENTS = 6;
    /**
     * World pixel coordinates are shifted by MAP_ZERO tiles: setCamera and movePlayer add
     * MAP_ZERO*TILE_WIDTH (216 px) and MAP_ZERO*TILE_HEIGHT (180 px) to the values they are given,
     * and draw keeps cam_x at or above 216 when wrapping is off, so the map's first usable column
     * is column 6.
     */
    public static final int MAP_ZERO = 6;

    // camera follow proportions
    public static final float CAM_MINX_PROP = 0.4f;
    /**
     * On the title screen the camera is placed so the average centre of the four players sits at
     * 0.6 of the camera width; CAM_MAXX_PROP2 is the gameplay rule, scrolling once player 0's
     * centre passes half the width.
     */
    public static final float CAM_MAXX_PROP = 0.6f;
    public static final float CAM_MAXX_PROP2 = 0.5f;

    // Basic tile width/height of map pieces
    public static final int TILE_WIDTH = 36;
    /**
     * Every cell lookup divides a pixel position by these sizes and truncates, so x=100 lies in
     * column 2 (100/36) and y=170 in row 5 (170/30); the block sprites and effect boxes are also
     * drawn at 36 by 30.
     */
    public static final int TILE_HEIGHT = 30;
    public static final int TILE_TOPBOTTOM_RATIO = 1;

    public static final String DEFAULT_PLAYER = "";
    /**
     * Players may sit at most 18 px left of the camera's left edge; doPhysicsStep clamps them
     * there, and the right-side wall check defeats a player pushed further left than that.
     */
    public static final int MIN_X_POSITION = 18;
    public static final int BLOCKBUMP_SIZE = 8;

    /**
     * Passed as the first constructor argument when initPlayers builds the fallback player prop.
     */
    public boolean lockprops = false;
    private boolean suspended = false;
    /**
     * Requests set by resetArena and endLevel are only flags; update acts on them at its next
     * pass, outside the fixed-step loop, so a script that asks for a reset mid-step does not tear
     * down the world it is running in.
     */
    private boolean resetArenaWhenReady = false;
    private boolean endLevelWhenReady = false;
    /**
     * Holds the state name handed to endLevel.
     */
    private String endLevelState = "";
    public boolean levelDone = false;
    /**
     * Raised by two per goalReached call and paid out as score once player 0 runs past the right
     * camera edge; a total of 12 or more also grants an extra life.
     */
    public int goalsBusted = 0;
    /**
     * When true the countdown no longer drains the score, the current score is not drawn, and
     * losing a life does not raise the score to its floor.
     */
    public boolean easy = false;
    /**
     * Milliseconds left before the next arena loads once a level is done; update subtracts the
     * wall time since lastTick on each call.
     */
    public long levelDoneTimer = -1l;
    public boolean onTitle = false;
    public long lastTitleCheck = -1l;
    /**
     * Base interval in milliseconds, varied by up to 500 either way, between random jump decisions
     * for players on the title screen.
     */
    public long TITLE_CHECK_TIME = 1000l;
    /**
     * Re-entrancy guard for update(): a call made while one is running returns at once, and every
     * exit path of update clears it again.
     */
    private boolean isupdating = false;
    /**
     * Width of the map in tiles; draw stops the camera at (mapWidth+MAP_ZERO)*TILE_WIDTH, the
     * title screen grows it as columns are recycled, and the arena loaders take one off after
     * loading when wrapping is off.
     */
    public int mapWidth = 1;      // the width of the map in tiles
    public int mapHeight = 1;     // the height of the map in tiles
    public int camHeight = 14;    // the number of blocks tall the camera is
    /**
     * Opaque black fill used to blank the screen area outside the map's left and right limits.
     */
    private Paint npaint = null;
    /**
     * Background bitmap drawn twice side by side at view size; drawBack is reused each frame so
     * draw does not allocate a rectangle for it.
     */
    public Bitmap backBmp = null;
    public Rect backRect = null;
    public Rect drawBack = null;
    public int arena_winner = -1;
    public boolean bump_swap_prop = false;
    // Player Variables!
    public int NUM_PLAYERS = 4;
    /**
     * Number of player slots that doPhysicsStep updates and draw paints, counted from slot 0.
     */
    public int numActivePlayers = 1;

    // Player Constants
    public static final int STUN_DURATION = 1000;

    /**
     * Speeds are in pixels per second and accelerations in pixels per second squared; y grows
     * downward, so upward speeds and jump values are negative.
     */
    public static final int PLAYER_MAX_VELOCITY_XWALK = 125;
    public static final int PLAYER_MAX_VELOCITY_XWALLJUMP = 125;
    public static final int PLAYER_MAX_VELOCITY_XRUN = 250;
    public static final int PLAYER_MIN_VELOCITY_X = 10;
    /**
     * Vertical speed is capped at 1000 px/s falling and MAX_VELOCITY_Y_NEG (-1200) rising;
     * limitVerticalVelocity skips the rising cap while an object is air-paused.
     */
    public static final int MAX_VELOCITY_Y_POS = 1000;
    public static final int PLAYER_ACCEL_XWALK = 800;
    public static final int PLAYER_ACCEL_XWALLJUMP = 450;
    /**
     * Run acceleration, left non-final so it can be changed at run time; checkPlayerControls
     * scales it by 0.4 on slippery ground.
     */
    public int PLAYER_ACCEL_XRUN = 1000;
    /**
     * When the jump key is released mid-jump the upward speed is clipped to -300, so a jump
     * started at -670 and released early loses most of its height.
     */
    public static final int PLAYER_JUMP_CUTOFF = -300;
    public static final int PLAYER_SKIP_CUTOFF = -200;
    /**
     * A stomp starts by setting vertical speed to -500 with airPause set; checkForces later forces
     * a falling stomper to PLAYER_STOMPING_VELOCITY.
     */
    public static final int PLAYER_STOMP_CUTOFF = -500;
    public static final int PLAYER_BLOCK_CUTOFF = -400;
    public int AIR_PAUSE = -150;
    public static final int PLAYER_PONP_JUMP_VELOCITY = -475;
    public int MAX_VELOCITY_Y_NEG = -1200;
    public int PLAYER_JUMP_VELOCITY_ORIG = -670;
    /**
     * Current jump velocity; the title-screen autopilot overwrites it with
     * PLAYER_JUMP_VELOCITY_ORIG+120, which is -550, for lower hops.
     */
    public int PLAYER_JUMP_VELOCITY = PLAYER_JUMP_VELOCITY_ORIG;
    public static final int PLAYER_WALLSLIDE_SPEED = 200;
    public static final int PLAYER_STOMP_GROUNDPAUSE = -500;
    public int PLAYER_DBLJUMP_VELOCITY = -800;
    /**
     * Installed as the default force by loadMap; at 1400 px/s² each 20 ms step adds 28 px/s of
     * downward speed.
     */
    public int FORCE_GRAVITY = 1400;

    /**
     * Fixed simulation step of 0.02 s; update runs whole steps of this size and advances its
     * per-step timestamp by 20 ms to match.
     */
    public static final float dtstep = 1f / 50f;

    // the current view!
    public GameView view = null;

    // the current controller!
    public wiiGameInput input = null;

    // automatic controller
    public GameAutoController auto_con = new GameAutoController();
    // the last update tick, for systems with inconsistent refresh rates
    private long lastTick = -1;

    // the DELTA tick accumulation
    private float _dt = 0;
    /**
     * Wall time in seconds that has passed but not yet been simulated; update adds the elapsed
     * time and subtracts one dtstep per step it runs.
     */
    private float dt_accumulator = 0;

    // level/arena scripting variables
    public Map<String, String> director = null;
    public LuaEnv lua = null;
    /**
     * Set only while notifyDirector runs a script, so the script can read which object caused the
     * event and which one it acted on; both are null otherwise.
     */
    public GameObject actioner = null;
    public GameObject actionee = null;
    public List<TimerFunc> timerfuncs = null;
    /**
     * Points at the timer whose command is running during updateDirectorFuncs and is null
     * otherwise.
     */
    public TimerFunc current_timer = null;
    /**
     * The three script names are kept so that a reset, which calls playArena with no arguments,
     * can reload the same level.
     */
    private String current_init_file = "";
    private String current_map_file = "";
    private String current_funcs_file = "";

    // the last time a change repercussion moved
    private long changeLastTick = -1;

    private GameObject soloDefeatObj = null;

    // objects that are changing for one -- reverts back in changeInterval milliseconds
    private GameObject[] changeObj = new GameObject[NUM_PLAYERS];
    // the original and new props objects
    private Object[][] changeProps = new Object[NUM_PLAYERS][2];
    // new positions, if changing position
    private fPoint[][] changePos = new fPoint[NUM_PLAYERS][2];

    private fPoint[][] changeVel = new fPoint[NUM_PLAYERS][2];
    private int[][] changeAnim = new int[NUM_PLAYERS][2];
    // the starting game tick
    private long changeStart;
    // when it ends
    private long changeEnd;
    // how long we stay on the new state
    private long changeInterval;

    private boolean changeMakeInvul;

    // do we pause the game for a couple cycles? (time in milliseconds)
    private long pauseDuration = -1;

    // score countdown
    public long countDown = 0;
    /**
     * Lowest score whose warning sound has played; 99 means none, and addScore resets it so the
     * warnings can sound again.
     */
    public int warningSound = 99;

    // (general) forces
    private List<fPoint> forces = null;

    // background sprite
    private Sprite sBackground = null;

    // players!
    public GameObject[] player = new GameObject[NUM_PLAYERS];
    public List<String> playclass = new ArrayList<String>();

    // generic graphical objects!
    public List<GameFX> fx = null;

    // the list of defeated objects,
    // waiting to slide off camera so we can remove them
    private List<GameObject> defeated = null;

    // the list of portals...
    public List<WarpQueue> warps = null;

    public Map<String, GameOverlay> overlay = null;
    public List<PropsPlayer> playerprops = null;
    public List<ClassActor> actorclass = null;
    public List<PropsActor> actorprops = null;
    public List<GameProjectile> projprops = null;
    public List<GameBlock> platprops = null;

    public List<GameProjectile> projectiles = null;

    // Map Block Array!
    public SparseArray<GameBlock> tilemap = null;

    // Map object hashes!
    public SparseArray<List<GameObject>> objectmap = null;

    // NON 'game'-related particle effects..
    private List<GameSpark> gamesparks = null;

    // the last time we updated the glittery sparkle effect
    public long lastGlitter = -1;
    /**
     * True for a single fixed step every BLOCK_GLITTER_DELAY milliseconds, as set by
     * updateGlitter.
     */
    public boolean doGlitter = false;
    public static final int BLOCK_GLITTER_DELAY = 3000;

    // do we allow wrap around, and if so, what tile wrap-around position?
    public boolean wrapOn = false;
    public int wrapAt = -1;

    // do we display the values from this world?
    public boolean drawPaused = false;
    /**
     * While set, checkPlayerControls returns before reading any input.
     */
    public boolean controlsPaused = false;

    // the default player prop
    public PropsPlayer defaultPlayerProp = null;

    // camera settings
    private float cam_x;
    private float cam_y;
    private float cam_w;
    private float cam_h;           // fields on camera

    // drawing area settings
    private int draw_x;
    private int draw_y;
    private float draw_w;
    private float draw_h;

    public int roundNum = 1;
    public int nLives = 3;

    private String title = "";
    /**
     * Title placement: -1 puts the first line at one eighth of the canvas height, 1 at seven
     * eighths, anything else at the middle.
     */
    private int title_pos = 0;

    /**
     * Frames left on the enlarged score and rank display; update lowers each by one per call, not
     * per fixed step.
     */
    public int scoreEnlarge = 0;
    public int rankEnlarge = 0;
    public String[] rankName = {"OK", "GOOD", "GREAT", "TERRIFIC", "EXCELLENT",
    "AWESOME", "AMAZING", "OUTSTANDING", "EXCEPTIONAL", "EXTREME",
    "REMARKABLE", "ASTOUNDING", "FANTASTIC", "FABULOUS", "MAGNIFICENT",
    "MARVELOUS", "SENSATIONAL", "SPECTACULAR", "STUNNING", "ASTONISHING",
    "PHENOMENAL", "IMPLAUSIBLE", "UNSTOPPABLE", "UNPRECEDENTED", "TREMENDOUS",
    "EXTRAORDINARY", "IMPROBABLE", "SHOCKING", "ABSURD", "INSANE",
    "PREPOSTEROUS", "OUTLANDISH", "LUDICROUS", "INCONCEIVABLE", "UNBELIEVABLE",
    "UNIMAGINABLE", "UNTHINKABLE", "UNFATHOMABLE", "UNREAL", "MIRACULOUS",
    "MAGICAL", "UNPARALLELED", "UNRIVALED", "IMPOSSIBLE", "INVINCIBLE",
    "LEGENDARY", "MYTHIC", "IMMEASURABLE", "IMMORTAL", "ETERNAL",
    "GODLY"};

    /**
     * The score doubles as a timer: updateCountDown takes one point a second and defeats player 0
     * when it would fall below zero.
     */
    public int curScore = 0;
    public int maxScore = 0;
    /**
     * Snapshot of the scores taken by nextArena when a new arena starts.
     */
    public int restore_curScore = 0;
    public int restore_maxScore = 0;
    public int restore_pnum = 0;
    public int curRank = 0;
    public int rankStep = 100;
    public boolean drawScore = true;

    // the camera offsets for shaking!
    private float cam_yoff_dest = 0;
    private float cam_yoff = 0;
    private float cam_yoff_vel = 0;

    // various constants for calculations
    public static final int DUST_RATE = 50;
    public static final int PLAYER_DASH_VELOCITY_X = 300;
    public static final int PLAYER_DASH_VELOCITY_Y = 350;
    /**
     * checkForces overwrites the vertical speed of a falling stomping player with this value, so
     * stomps drop at a fixed 800 px/s.
     */
    public static final int PLAYER_STOMPING_VELOCITY = 800;

    public static final int DEFEAT_VELOCITY_X = 300;
    public static final int DEFEAT_VELOCITY_Y = -300;

    /**
     * Speeds in px/s at which objects slide in and out of a portal: 25 sideways, 40 vertically.
     */
    public static final int WARP_SPEEDX = 25;
    public static final int WARP_SPEEDY = 40;

    // scratch lists for the collision checks
    private List<GameBlock> _fblocks = new ArrayList<GameBlock>();
    private List<Float> _fb_x = new ArrayList<Float>();
    private List<Float> _fb_y = new ArrayList<Float>();
    private List<GameObject> _fobjs = new ArrayList<GameObject>();
    private GameBlock _blk = null;
    private List<GameObject> _li;


    /**
     * Half-transparent paint given to objects made invulnerable at the end of a solo change.
     */
    private Paint transPaint;

    /**
     * Nearly invisible paint (alpha 12) used for players with the INVIS power while they are not
     * running.
     */
    private Paint invisPaint;

    private Typeface titleFontFace;
    private Paint titleFontPaint;


    /**
     * Animation row indices passed to the sprite's setAnim; updatePlayerAnim picks among them and
     * changeAnim stores them.
     */
    public static final int PLAYER_ANIM_STANDING = 0;
    public static final int PLAYER_ANIM_WALKING = 1;
    public static final int PLAYER_ANIM_RUNNING = 2;
    public static final int PLAYER_ANIM_SKIDDING = 3;
    public static final int PLAYER_ANIM_JUMPING = 4;
    public static final int PLAYER_ANIM_SKIPPING = 5;
    public static final int PLAYER_ANIM_STOMPING = 6;
    public static final int PLAYER_ANIM_WALLSLIDE = 7;
    public static final int PLAYER_ANIM_DUCKING = 8;
    public static final int PLAYER_ANIM_STUNNED = 9;
    public static final int PLAYER_ANIM_SPECIAL = 10;

    public static final int ABOVE = 0;
    public static final int BELOW = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;

    /**
     * A raised tile bumps objects in a box widened by 10 px on each side; BUMP_XVELOCITY is the
     * sideways push handed to stunbump with its sign taken from the contact side.
     */
    public static final int BUMP_X_EXTRA = 10;
    public static final int BUMP_XVELOCITY = 50;

    /**
     * Also used as the speed of the camera shake in shakeCamera.
     */
    public static final int BUMP_YVELOCITY = 300;

    /**
     * Friction below FRICTION_NORMAL counts as slippery: player acceleration on such ground is
     * scaled to 0.4 and the run animation is allowed while pushing.
     */
    public static final int FRICTION_NORMAL = 600;
    public static final int FRICTION_ICE = 200;
    /**
     * For example a speed of 1000 px/s over a 0.02 s step covers 20 px, which is split into
     * ceil(20/4) = 5 sub-steps.
     */
    public static final int MAX_VELOCITY_STEP = 4; // the max distance an object moves per collision sub-step

    /**
     * Sets up paints and the title font, sizes the draw area to the view, links the input object
     * back to this view and world, creates the script environment, clears props and map
     * containers, then builds the four player objects with the fallback prop.
     */
    public GameWorld(GameView view, wiiGameInput input) {

        npaint = new Paint();
        npaint.setStyle(Paint.Style.FILL);
        npaint.setARGB(255, 0, 0, 0);

        transPaint = new Paint();
        transPaint.setAlpha(127);

        invisPaint = new Paint();
        invisPaint.setAlpha(12);

        // The title font is loaded once from the app assets and reused by every title draw.
        titleFontFace = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/orangekid.ttf");

        titleFontPaint = new Paint();
        titleFontPaint.setARGB(255, 255, 0, 0);
        titleFontPaint.setShadowLayer(3, 0, 0, Color.BLACK);
        titleFontPaint.setAntiAlias(true);
        titleFontPaint.setTypeface(titleFontFace);
        titleFontPaint.setTextAlign(Paint.Align.CENTER);
        titleFontPaint.setTextSize(60);

        this.view = view;
        // The draw area is taken from the view's size at construction; setDrawArea must be called
        // again if the view is resized.
        this.setDrawArea(0, 0, view.getWidth(), view.getHeight());

        this.input = input;
        // The input object receives back-references so it can reach both the view and this world.
        input.view = view;
        input.world = this;

        lua = new LuaEnv(view, this);

        clearPlayerProps();

        clearMap();
        initPlayers();
    }

    // suspends the world model.. everything will freeze
    public void suspend() {
        suspended = true;
    }

    // unsuspends the world, all activity will start up again.
    public void resume() {
        suspended = false;
    }

    // whether or not the world model is suspended (default is false);
    public boolean suspended() {
        return suspended;
    }

    /**
     * Resets per-level timing and flags, empties every change slot, and replaces each container
     * with a fresh one; player and projectile prop lists keep their locked entries, while actor
     * classes, actor props and platform props are rebuilt empty. The player objects themselves and
     * the forces list are left alone, and drawPaused keeps its value.
     */
    public void clearMap() {

        lastTick = -1;
        dt_accumulator = 0;
        countDown = 0;
        resetArenaWhenReady = false;
        endLevelWhenReady = false;
        levelDone = false;
        goalsBusted = 0;
        bump_swap_prop = false;
        soloDefeatObj = null;

        for (int i=0;i<NUM_PLAYERS;i++) {
            changeObj[i] = null;
            changeProps[i][0] = null;
            changeProps[i][1] = null;
            changePos[i][0] = null;
            changePos[i][1] = null;
            changeVel[i][0] = null;
            changeVel[i][1] = null;
            changeAnim[i][0] = -1;
            changeAnim[i][1] = -1;
        }

        director = new HashMap<String, String>();
        timerfuncs = new ArrayList<TimerFunc>();

        fx = new ArrayList<GameFX>();
        warps = new ArrayList<WarpQueue>();
        defeated = new ArrayList<GameObject>();

        overlay = new HashMap<String, GameOverlay>();

        clearPlayerProps();
        actorclass = new ArrayList<ClassActor>();
        actorprops = new ArrayList<PropsActor>();
        clearProjProps();
        platprops = new ArrayList<GameBlock>();

        objectmap = new SparseArray<List<GameObject>>();
        projectiles = new ArrayList<GameProjectile>();

        gamesparks = new ArrayList<GameSpark>();

        wrapOn = false;
        wrapAt = -1;

        tilemap = new SparseArray<GameBlock>();

        drawBack = new Rect();
    }

    /**
     * Same reset as clearMap except that the player, actor, projectile and platform prop lists are
     * kept, so nextArena can load a new map that still uses the definitions from the init script.
     */
    public void clearMap_light() {

        lastTick = -1;
        dt_accumulator = 0;
        countDown = 0;
        resetArenaWhenReady = false;
        endLevelWhenReady = false;
        levelDone = false;
        goalsBusted = 0;
        bump_swap_prop = false;
        soloDefeatObj = null;

        for (int i=0;i<NUM_PLAYERS;i++) {
            changeObj[i] = null;
            changeProps[i][0] = null;
            changeProps[i][1] = null;
            changePos[i][0] = null;
            changePos[i][1] = null;
            changeVel[i][0] = null;
            changeVel[i][1] = null;
            changeAnim[i][0] = -1;
            changeAnim[i][1] = -1;
        }

        director = new HashMap<String, String>();
        timerfuncs = new ArrayList<TimerFunc>();

        fx = new ArrayList<GameFX>();
        warps = new ArrayList<WarpQueue>();
        defeated = new ArrayList<GameObject>();

        overlay = new HashMap<String, GameOverlay>();

        objectmap = new SparseArray<List<GameObject>>();
        projectiles = new ArrayList<GameProjectile>();

        gamesparks = new ArrayList<GameSpark>();

        wrapOn = false;
        wrapAt = -1;

        tilemap = new SparseArray<GameBlock>();

        drawBack = new Rect();
    }

    // no sounds are played on the title screen
    public int playSound(String snd) {
        if (onTitle)
            return 0;
        else
            return view.playSound(snd, lastTick);
    }

    public void stopSound(int sid) {
        view.stopSound(sid);
    }

    /**
     * Loads the rule scripts for a new game: stores the names, suspends, clears the map, resets
     * players, runs the init script and then the funcs script from the scripts/rules asset folder,
     * and resumes. A missing script prints its stack trace and loading carries on.
     */
    public void prepareWorld(String init_file, String funcs_file) {
        current_init_file = init_file;
        current_funcs_file = funcs_file;
        title = "";

        // Suspending first makes update return and draw show grey while the containers are
        // replaced.
        suspend();

        clearMap();
        resetPlayers();

        // initialize the arena events, if any
        try {
            lua.execute("scripts/rules/"+current_init_file, view.getResources().getAssets().open("scripts/rules/"+current_init_file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            lua.execute("scripts/rules/"+current_funcs_file, view.getResources().getAssets().open("scripts/rules/"+current_funcs_file));
        } catch (IOException e) {
            e.printStackTrace();
        }

        resume();
    }

    public void createDynamicMap(String maptype) {
        if (!wrapOn)
            mapWidth--;
        return;
    }

    public void addMapSegment(String mapfile) {
        return;
    }

    /**
     * Full reload of the current level: runs the init, map and funcs scripts in that order after a
     * clear and a player reset, then takes one tile off mapWidth when wrapping is off, which moves
     * draw's right camera limit one tile to the left.
     */
    public void playArena() {
        resetArenaWhenReady = false;
        endLevelWhenReady = false;
        levelDone = false;

        title = "";

        suspend();

        clearMap();
        resetPlayers();

        // initialize the arena events, if any
        try {
            lua.execute("scripts/rules/"+current_init_file, view.getResources().getAssets().open("scripts/rules/"+current_init_file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            lua.execute("maps/"+current_map_file, view.getResources().getAssets().open("maps/"+current_map_file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            lua.execute("scripts/rules/"+current_funcs_file, view.getResources().getAssets().open("scripts/rules/"+current_funcs_file));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // set the map width...
        if (!wrapOn)
            mapWidth--;
        resume();
    }

    /**
     * Advances to another map while keeping props: switches the view to GET_READY, raises
     * roundNum, snapshots both scores, does the light clear and runs only the map script. Players
     * are not reset here, so their props and flags carry over.
     */
    public void nextArena(String map_file) {
        view.changeGameState(GameView.State.GET_READY, false);

        roundNum++;
        restore_curScore = curScore;
        restore_maxScore = maxScore;
        current_map_file = map_file;
        resetArenaWhenReady = false;
        endLevelWhenReady = false;
        levelDone = false;
        suspend();
        clearMap_light();
        current_map_file = map_file;
        try {
            lua.execute("maps/"+current_map_file, view.getResources().getAssets().open("maps/"+current_map_file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // set the map width...
        if (!wrapOn)
            mapWidth--;
        resume();
    }

    /**
     * Records all three script names so later resets reuse them, then does a full playArena.
     */
    public void playArena(String init_file, String map_file, String funcs_file) {
        current_init_file = init_file;
        current_map_file = map_file;
        current_funcs_file = funcs_file;
        playArena();
    }

    /**
     * Only flags the reset; update calls playArena at its next pass once no pause is pending.
     */
    public void resetArena() {
        resetArenaWhenReady = true;
    }

    public void endLevel(String newstate) {
        endLevelWhenReady = true;
        endLevelState = newstate;
    }

    /**
     * Drops every unlocked projectile prop and keeps locked ones; walking from the end means a
     * removal never shifts an index still to be visited.
     */
    public void clearProjProps() {
        if (projprops == null)
            projprops = new ArrayList<GameProjectile>();
        else {
            for (int z=projprops.size();z>0;z--)
                if (!projprops.get(z-1).locked)
                    projprops.remove(z-1);
        }
    }

    public void clearPlayerProps() {
        if (playerprops == null)
            playerprops = new ArrayList<PropsPlayer>();
        else {
            for (int z=playerprops.size();z>0;z--)
                if (!playerprops.get(z-1).locked)
                    playerprops.remove(z-1);
        }
    }

    // set the camera coordinates
    public void setCamera(int cam_x, int cam_y, int cam_w, int cam_h) {
        this.cam_x = cam_x + MAP_ZERO*TILE_WIDTH;
        this.cam_y = cam_y + MAP_ZERO*TILE_HEIGHT;
        this.cam_w = cam_w;
        this.cam_h = cam_h;
    }

    public void setCamera(float x, float y) {
        this.cam_x = MAP_ZERO*TILE_WIDTH+x;
        this.cam_y = MAP_ZERO*TILE_HEIGHT+y;
    }

    public float getCameraY() {
        return cam_y;
    }

    /**
     * Takes a raw world coordinate, already including MAP_ZERO, unlike the public setters.
     */
    private void _setCameraX(float x) {
        this.cam_x = x;
    }

    public void moveCamera(float x, float y) {
        this.cam_x += x;
        this.cam_y += y;
    }

    // shake the camera on the y axis
    public void shakeCamera() {
        cam_yoff_dest = 20;
        cam_yoff_vel = BUMP_YVELOCITY;
    }

    // update the camera ;)
    public void updateCamera(float dt) {
        if (cam_yoff_dest != 0 || cam_yoff != 0) {
            if (cam_yoff > cam_yoff_dest) {
                cam_yoff -= cam_yoff_vel * dt;
                if (cam_yoff <= cam_yoff_dest) {
                    cam_yoff = cam_yoff_dest;
                    cam_yoff_dest = (float)(cam_yoff_dest * -0.5);
                }
            } else if (cam_yoff < cam_yoff_dest) {
                cam_yoff += cam_yoff_vel * dt;
                if (cam_yoff >= cam_yoff_dest) {
                    cam_yoff = cam_yoff_dest;
                    cam_yoff_dest = (float)(cam_yoff_dest * -0.5);
                }
            }
            if ((cam_yoff_dest <= 2 && cam_yoff_dest >= -2) && (cam_yoff <= 2 && cam_yoff >= -2)) {
                cam_yoff_dest = 0;
                cam_yoff = 0;
            }
        }
    }

    // set the drawing region of interest for viewport.
    public void setDrawArea(int draw_x, int draw_y, int draw_w, int draw_h) {
        this.draw_x = draw_x;
        this.draw_y = draw_y;
        this.draw_w = draw_w;
        this.draw_h = draw_h;
    }

    // change the zoom on the drawing
    public void changeZoom(int val) {
        cam_x -= val;
        cam_w += val*2;
        cam_y -= val;
        cam_h += val*2;
    }

    // load a new map
    public void loadMap(String mapfile, boolean quickLoad) {
        try {
            AssetManager assetManager = view.getResources().getAssets();
            InputStream stream = assetManager.open("maps/" + mapfile);
            tmxParser.parse(this, stream, quickLoad);
        } catch (IOException e) {
            Log.i("parsing map ", e.getMessage());
        } catch (XmlPullParserException e) {
            Log.i("parsing map ", e.getMessage());
        }
        // default add gravity!

        this.forces = new ArrayList<fPoint>();
        addForce(0, FORCE_GRAVITY);

    }

    // tell the game we've wrapped at this position
    public void wrapAt(int loc) {
        if (loc <= 0) {
            wrapOn = false;
            wrapAt = -1;
        } else {
            wrapOn = true;
            wrapAt = loc;
        }
    }

    // set the default player props
    public void setDefaultPlayerProp(PropsPlayer pp) {
        defaultPlayerProp = pp;
        for (int i=0;i<NUM_PLAYERS;i++) {
            if (player[i].props == null || ((PropsPlayer)player[i].props).label.equalsIgnoreCase("__sys_default"))
                player[i].updatePlayerProps(pp);
        }
    }

    // initialize the players
    public void initPlayers() {
        int[] num_frames = {1,2,2,1,1,2,1,1,1,1};
        int animFPS = 10;
        defaultPlayerProp = new PropsPlayer(lockprops, "__sys_default", new Sprite(view.loadBitmap("branboy_big.png"), new Rect(10, 16, 34, 54), num_frames, animFPS, true), 10, 16, 24, 38, null);
        defaultPlayerProp.canDuck = true;
        defaultPlayerProp.downJumpType = PropsPlayer.DownJump.NONE;
        defaultPlayerProp.specJumpType = PropsPlayer.SpecJump.NONE;
        defaultPlayerProp.bumpStrength = 1;
        defaultPlayerProp.stompStrength = 1;
        defaultPlayerProp.DuckHeight = 20;

        for (int i=0;i<NUM_PLAYERS;i++)
        {
            player[i] = new GameObject(this, "", GameObject.GameObjType.PLAYER, defaultPlayerProp, null, new fPoint(252, 180), 0, 0, defaultPlayerProp._s, defaultPlayerProp._x_off, defaultPlayerProp._y_off, defaultPlayerProp._w, defaultPlayerProp._h);
            player[i].controlby = i;
            player[i].clip_upwards = true;
        }
    }

    // adds a "force" to the model that will act on all gameobjects
    public fPoint addForce(float x, float y) {
        fPoint f = new fPoint(x,y);
        forces.add(f);
        return f;
    }

    // adds a "force" to the model that will act on all gameobjects
    public void addForce(fPoint f) {
        forces.add(f);
    }

    // pauses the game
    public void pauseGameFor(long interval) {
        pauseDuration = interval;
    }

    // pause all drawing of gameobjects
    public void pauseDraw() {
        drawPaused = true;
        lastTick = System.currentTimeMillis();
    }

    // restart all drawing of gameobjects
    public void unpauseDraw() {
        drawPaused = false;
        lastTick = System.currentTimeMillis();
    }

    // update the glitter!
    public void updateGlitter() {
        doGlitter = false;
        if (System.currentTimeMillis()-lastGlitter >= BLOCK_GLITTER_DELAY) {
            lastGlitter = System.currentTimeMillis();
            doGlitter = true;
        }
    }

    // causes only the given object to be defeated, put the rest of the world in pause
    public void soloDefeat(GameObject o) {
        pauseDraw();
        changeLastTick = System.currentTimeMillis();
        unlockThingFromMap(o);
        soloDefeatObj = o;
    }

    // causes only the given object's props to be changed. Put the rest of the world in pause
    public void soloChangeProps(GameObject o, Object newprops, long switchtime, long endtime, boolean makeinvul) {
        for (int i=0;i<NUM_PLAYERS;i++) {
            if (changeObj[i] == o)
                return;
        }

        pauseDraw();
        changeLastTick = System.currentTimeMillis();
        unlockThingFromMap(o);
        for (int i=0;i<NUM_PLAYERS;i++) {
            if (changeObj[i] == null) {
                changeObj[i] = o;
                changeProps[i][1] = newprops;
                changeProps[i][0] = o.props;
                break;
            }
        }
        changeStart = System.currentTimeMillis();
        changeEnd = changeStart + endtime;
        changeInterval = switchtime;
        changeMakeInvul = makeinvul;
    }

    // causes only the given object's pos/vel/anim to be changed. Put the rest of the world in pause
    public void soloChangePosVel(GameObject o, fPoint newpos, fPoint newvel, int newanim, long switchtime, long endtime, boolean makeinvul) {
        for (int i=0;i<NUM_PLAYERS;i++) {
            if (changeObj[i] == o)
                return;
        }

        pauseDraw();
        changeLastTick = System.currentTimeMillis();
        unlockThingFromMap(o);
        for (int i=0;i<NUM_PLAYERS;i++) {
            if (changeObj[i] == null) {
                changeObj[i] = o;
                changePos[i][1] = newpos;
                changePos[i][0] = o.position;
                changeVel[i][1] = newvel;
                changeVel[i][0] = o.velocity;
                changeAnim[i][1] = newanim;
                changeAnim[i][0] = o.s.ca;
                break;
            }
        }
        changeStart = System.currentTimeMillis();
        changeEnd = changeStart + endtime;
        changeInterval = switchtime;
        changeMakeInvul = makeinvul;
    }

    // update what is happening with a change ;)
    private void changeUpdates() {
        if (soloDefeatObj != null) {
            GameObject o = soloDefeatObj;

            // move it along
            float dt = (float)(-changeLastTick+(changeLastTick=System.currentTimeMillis()))/1000.f;

            // The defeated object keeps falling under forces while it overlaps the camera
            // horizontally, is not below its bottom, has a velocity and its timer has run out; a
            // running timer is updated instead, and any other case ends the solo defeat and
            // restarts drawing.
            if (o.position.x+o.w >= cam_x && o.position.x <= cam_x+cam_w && o.position.y <= cam_y+cam_h
                    && o.velocity != null && o.timer <= 0) {
                checkForces(o, dt);
                limitVerticalVelocity(o);
                applyVelocity(o, dt);
                lockThingtoMap(o);
            } else if (o.timer > 0) {
                o.update(dt);
            } else {
                soloDefeatObj = null;
                unpauseDraw();
            }

        } else if (changeObj[0] != null) {

            long ctime = System.currentTimeMillis();

            // Nothing happens until changeInterval has passed since the last flip; with the 75 ms
            // interval and 525 ms end used by doMysteryAction that gives six flips and then the
            // finish.
            if (ctime >= changeStart+changeInterval) {
                // At the end every slot gets its new value regardless of how many flips happened,
                // so the final state is always the new one.
                if (ctime >= changeEnd) {
                    // just finish
                    for (int i=0;i<NUM_PLAYERS && changeObj[i] != null;i++) {
                        if (changeProps[i][1] != null)
                            changeObj[i].updatePlayerProps(changeProps[i][1]);
                        if (changePos[i][1] != null) {
                            unlockThingFromMap(changeObj[i]);
                            changeObj[i].position = changePos[i][1];
                            lockThingtoMap(changeObj[i]);
                        }
                        if (changeVel[i][1] != null)
                            changeObj[i].velocity = changeVel[i][1];
                        if (changeAnim[i][1] != -1)
                            changeObj[i].s.setAnim(changeAnim[i][1], true);
                    }
                    // Objects changed with the invulnerability option get 3000 ms of
                    // invulnerability and the half-transparent paint.
                    if (changeMakeInvul) {
                        for (int i=0;i<NUM_PLAYERS && changeObj[i] != null;i++) {
                            changeObj[i].invulnerable = 3000;
                            changeObj[i].s.paint = transPaint;
                        }
                    }
                    // Clearing every slot and unpausing lets the next update run normal steps
                    // again.
                    for (int i=0;i<NUM_PLAYERS;i++) {
                        changeObj[i] = null;
                        changeProps[i][0] = null;
                        changeProps[i][1] = null;
                        changePos[i][0] = null;
                        changePos[i][1] = null;
                        changeVel[i][0] = null;
                        changeVel[i][1] = null;
                        changeAnim[i][0] = -1;
                        changeAnim[i][1] = -1;
                    }
                    unpauseDraw();
                } else {
                    // flip between the old and new state
                    for (int i=0;i<NUM_PLAYERS && changeObj[i] != null;i++) {
                        // Flips between original and new props by testing which one the object
                        // holds now.
                        if (changeProps[i][1] != null) {
                            if (changeObj[i].props.equals(changeProps[i][0]))
                                changeObj[i].updatePlayerProps(changeProps[i][1]);
                            else
                                changeObj[i].updatePlayerProps(changeProps[i][0]);
                        }
                        if (changePos[i][1] != null) {
                            if (changeObj[i].position.equals(changePos[i][0])) {
                                unlockThingFromMap(changeObj[i]);
                                changeObj[i].position = changePos[i][1];
                                lockThingtoMap(changeObj[i]);
                            } else {
                                unlockThingFromMap(changeObj[i]);
                                changeObj[i].position = changePos[i][0];
                                lockThingtoMap(changeObj[i]);
                            }
                        }
                        // The velocity choice is made by testing the position that was just
                        // written above.
                        if (changeVel[i][1] != null) {
                            if (changeObj[i].position.equals(changePos[i][0]))
                                changeObj[i].velocity = changeVel[i][1];
                            else
                                changeObj[i].velocity = changeVel[i][0];
                        }
                        if (changeAnim[i][1] != -1) {
                            if (changeObj[i].s.ca == changeAnim[i][0])
                                changeObj[i].s.setAnim(changeAnim[i][1], true);
                            else
                                changeObj[i].s.setAnim(changeAnim[i][0], true);
                        }
                    }
                }
                // Resetting the start makes the next flip wait another full interval.
                changeStart = ctime;
            }
        }
    }

    /**
     * Fisher–Yates shuffle in place: each index from the end down is swapped with a random index
     * at or below it, giving every order equal chance.
     */
    public static void shuffleArray(int[] ar)
    {
        Random rnd = new Random();
        for (int i = ar.length - 1; i >= 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            int temp = ar[index];
            ar[index] = ar[i];
            ar[i] = temp;
        }
    }

    /**
     * Builds a list of active player indices with -1 for defeated ones and shuffles it. Each
     * unpowered player (damageProp null) then trades props with a powered one, and the players
     * left over swap position, velocity and animation two at a time. Both changes use 75 ms flips
     * over 525 ms and run through the solo-change slots.
     */
    public void doMysteryAction() {
        int[] pnum = new int[numActivePlayers];
        for (int i=0;i<numActivePlayers;i++)
            if (player[i].isdefeated)
                pnum[i] = -1;
            else
                pnum[i] = i;
        shuffleArray(pnum);
        // swap player properties between an unpowered and a powered player
        for (int i=0;i<numActivePlayers;i++) {
            // Only unpowered players start a prop trade; -1 entries, players with no props and
            // powered players are skipped.
            if (pnum[i] == -1 || player[pnum[i]].props == null || ((PropsPlayer)player[pnum[i]].props).damageProp != null)
                continue;
            int j;
            for (j=0;j<numActivePlayers;j++)
                if (pnum[j] != -1 && i != j && player[pnum[j]].props != null && ((PropsPlayer)player[pnum[j]].props).damageProp != null)
                    break;
            // Once no powered partner is left, prop trading stops for everyone.
            if (j >= numActivePlayers)
                break;
            // soloChangeProps only records the change, so the second call still reads the first
            // player's original props and the two truly swap.
            soloChangeProps(player[pnum[i]], player[pnum[j]].props, 75, 525, false);
            soloChangeProps(player[pnum[j]], player[pnum[i]].props, 75, 525, false);
            // Marking both used keeps them out of the position-swap pass.
            pnum[i] = -1;
            pnum[j] = -1;
        }
        int first = -1;
        int second = -1;
        for (int i=0;i<numActivePlayers;i++) {
            if (pnum[i] != -1) {
                if (first == -1)
                    first = i;
                else if (second == -1) // switch positions!
                    second = i;
            }
            // Pairs are formed from the remaining entries in shuffled order; with three players
            // left, the third has no partner and keeps its place.
            if (first != -1 && second != -1) {
                soloChangePosVel(player[pnum[first]], player[pnum[second]].position, player[pnum[second]].velocity, player[pnum[second]].s.ca, 75, 525, false);
                soloChangePosVel(player[pnum[second]], player[pnum[first]].position, player[pnum[first]].velocity, player[pnum[first]].s.ca, 75, 525, false);
                pnum[first] = -1;
                pnum[second] = -1;
                first = -1;
                second = -1;
            }
        }

        playSound("Powerup_Mystery");

    }

    private void checkDebugControls() {
    }

    /**
     * Drops any time not yet simulated and restarts timing from now, so the next update runs no
     * catch-up steps.
     */
    public void reset_dt() {
        dt_accumulator = 0;
        lastTick = System.currentTimeMillis();
    }

    // run one extra fixed step if less than one step of time has passed
    public void update(boolean force) {
        if (force) {
            if (lastTick == -1)
                lastTick = System.currentTimeMillis();
            // If less than one step of time is pending, a whole step is added so that the update
            // runs exactly one step: with 5 ms elapsed and nothing pending, 0.02 is added, update
            // adds the real 0.005, and one step of 0.02 runs.
            if ((float)(-lastTick+System.currentTimeMillis())/1000.f + dt_accumulator < dtstep) {
                dt_accumulator += dtstep;
                update();
            }
        }
    }

    /**
     * Main per-frame entry. After handling falls off screen, solo changes, end-of-level payout,
     * first-call timing, pauses and pending resets, it runs up to ten fixed steps, moves the
     * camera after the players, counts down HUD highlights and ages the score sparks.
     */
    public void update() {
        if (suspended || isupdating)
            return;

        isupdating = true;
        checkDebugControls();

        // the player fell off the bottom of the screen
        if (player[0].isdefeated && player[0].position.y > cam_y + cam_h) {
            nLives--;
            if (nLives <= 0) {
                view.gameOverTitle = true;
                view.changeGameState(GameView.State.SCORE_SCREEN, false);
                isupdating = false;
            } else {
                // roundNum is lowered here because nextArena raises it again, so losing a life
                // replays the same round number; a negative round loads the first-level map
                // instead.
                roundNum--;
                resetPlayers();
                if (!easy) {
                    // Outside easy mode the score is lifted to a floor so the next attempt does
                    // not start almost out of time: 25 for rounds up to 2, 50 after that.
                    if (roundNum <= 2 && curScore < 25) {
                        curScore = 25;
                        if (maxScore < 25)
                            maxScore = 25;
                    } else if (curScore < 50) {
                        curScore = 50;
                        if (maxScore < 50)
                            maxScore = 50;
                    }
                }
                isupdating = false;
                if (roundNum < 0)
                    nextArena("bamquest_firstlevel.lua");
                else
                    nextArena("bamquest_mobile.lua");
            }
            return;
        }

        // While a solo defeat or solo change is active it replaces the whole step, and nothing
        // else in the world moves.
        if (soloDefeatObj != null || changeObj[0] != null) {
            changeUpdates();
            isupdating = false;
            return;
        }

        if (levelDone) {
            // lastTick still holds the previous call's time here, so the timer loses exactly the
            // wall time since then.
            levelDoneTimer -= System.currentTimeMillis() - lastTick;
            if (levelDoneTimer <= 0) {
                isupdating = false;
                nextArena("bamquest_mobile.lua");
                return;
            }
            // The payout happens once player 0 has run off the right camera edge; clearing
            // goalsBusted afterwards keeps it from paying twice. Twelve or more goals give an
            // extra life and a 4 s wait, fewer give 3 s.
            if (player[0].position.x > cam_x + cam_w && goalsBusted > 0) {
                if (goalsBusted >= 12) {
                    nLives++;
                    playSound("SFX_Victory_SMB");
                    levelDoneTimer = 4000;
                } else {
                    playSound("Player_Victory_Contra");
                    levelDoneTimer = 3000;
                }
                addScore(goalsBusted, cam_x + cam_w/2f, cam_y + cam_h/2f);
                goalsBusted = 0;
            }
        }

        // The first call after a reset only records the time; there is nothing to simulate yet.
        if (lastTick == -1) {
            lastTick = System.currentTimeMillis();
            isupdating = false;
            return;
        }

        if (pauseDuration > 0) {
            // Subtracts the elapsed time from the pause and moves lastTick forward, so paused time
            // is never added to dt_accumulator.
            pauseDuration -= -lastTick + (lastTick = System.currentTimeMillis());
            isupdating = false;
            return;
        }

        if (resetArenaWhenReady) {
            playArena();
            isupdating = false;
            return;
        }

        // Ending the level changes view state but this call still simulates the pending steps.
        if (endLevelWhenReady)
            view.changeGameState(GameView.State.SCORE_SCREEN, true);

        // The elapsed time is read and lastTick moved to now in one expression. updatetime is the
        // wall time at which the pending window began: with lastTick 10000 and 0.045 s pending it
        // is 9955, and the two steps that run are stamped 9955 and 9975.
        _dt = (float)(-lastTick + (lastTick = System.currentTimeMillis()))/1000.f;
        dt_accumulator += _dt;
        long updatetime = lastTick - (long)(dt_accumulator*1000);

        // fixed time steps, at most 10 per update
        for (int num_loops=0;dt_accumulator >= dtstep && num_loops < 10;num_loops++) {
            updateGlitter();
            if (!levelDone) {
                updateAutoScroll(dtstep);
                updateCountDown(dtstep);
            }
            updateCamera(dtstep);
            updateDirectorFuncs(dtstep);
            doPhysicsStep(dtstep, updatetime);
            updatetime += 20;
            dt_accumulator -= dtstep;
        }

        // camera follows the players
        if (!wrapOn && player[0] != null) {
            // On the title screen the camera follows the average centre of player slots 0 to 3 and
            // only ever moves right.
            if (onTitle) {
                float posx = (player[0].position.x+player[0].w/2 + player[1].position.x+player[1].w/2
                        + player[2].position.x+player[2].w/2 + player[3].position.x+player[3].w/2)/4f - cam_w*CAM_MAXX_PROP;
                if (posx > cam_x)
                    _setCameraX(posx);
            } else if (player[0].position.x+player[0].w/2 >= cam_x+cam_w*CAM_MAXX_PROP2) {
                _setCameraX((int)(player[0].position.x+player[0].w/2-cam_w*CAM_MAXX_PROP2));
            }
        }

        if (scoreEnlarge > 0)
            scoreEnlarge--;
        if (rankEnlarge > 0)
            rankEnlarge--;

        // Sparks age against lastTick and are removed when their update returns false; walking
        // backwards keeps removals from skipping entries.
        for (int z=gamesparks.size();z>0;z--) {
            GameSpark gs = gamesparks.get(z-1);
            if (!gs.update(lastTick))
                gamesparks.remove(z-1);
        }

        isupdating = false;
    }

    /**
     * Scrolls at one tile per second, 0.72 px per 20 ms step.
     */
    public void updateAutoScroll(float dt) {
        cam_x += TILE_WIDTH*dt;
    }

    /**
     * Taking the actor off the hash stops further collisions; doPhysicsStep then lets it fall off
     * screen before dropping it.
     */
    public void defeatActor(GameObject o) {
        unlockThingFromMap(o);
        defeated.add(o);
    }

    // move the position of the player
    public void movePlayer(int nplay, float x, float y, int dir) {
        if (nplay < 0 || nplay >= NUM_PLAYERS)
            return;
        player[nplay].position.x = MAP_ZERO*TILE_WIDTH+x;
        player[nplay].position.y = MAP_ZERO*TILE_HEIGHT+y;
        player[nplay].setFacing(dir);
    }

    // give the portal manager a chance to advance the queue
    // or spawn instances into the world.
    private void updateWarps(float dt) {
        for (WarpQueue w: warps) {
            if (w.objects.size() > 0) {
                for (int z=w.objects.size();z>0;z--) {
                    WarpQueueObj wqo = w.objects.get(z-1);
                    if (wqo.spawnIn <= 0) {
                        // With no destinations the object simply waits in the queue.
                        if (w.dests.size() > 0) {
                            // rotate through the destinations
                            GameObject d = w.dests.get(0);
                            w.dests.remove(0);
                            w.dests.add(d);

                            GameObject spawno;
                            if (wqo.clone) {
                                spawno = wqo.obj.clone();
                            } else {
                                spawno = wqo.obj;
                                w.objects.remove(z-1);
                            }
                            ((PropsWarpSpawn)d.props).spawning.add(spawno);

                            spawno.position = new fPoint(d.position.x+d.w/2-spawno.w/2, d.position.y+d.h/2-spawno.h/2);
                            notifyDirector("onSpawn", d, spawno);
                        }
                    } else {
                        wqo.spawnIn -= 1000*dt;
                    }
                }
            }

        }
    }


    // moves the objects leaving and entering a portal
    private void checkWarpControls(GameObject o, float dt) {

        // move the objects who are in transit
        if (((PropsWarpSpawn)o.props).spawning.size() > 0) {
            for (int z=((PropsWarpSpawn)o.props).spawning.size();z>0;z--) {
                GameObject so = ((PropsWarpSpawn)o.props).spawning.get(z-1);
                if (((PropsWarpSpawn)o.props).portalDir == PropsWarpSpawn.PortalDir.LEFT) {
                    // Side portals keep the traveller's feet level with the portal's base, raised
                    // by YOFFSET.
                    so.position.y = o.position.y+o.h-so.h-PropsWarpSpawn.YOFFSET;
                    so.position.x -= WARP_SPEEDX*dt;
                    so.xdir = -1;
                    so.draw_mirror = false;
                    if (so.position.x+so.w < o.position.x) {
                        lockThingtoMap(so);
                        so.isWarping = false;
                        ((PropsWarpSpawn)o.props).spawning.remove(z-1);
                    }
                } else if (((PropsWarpSpawn)o.props).portalDir == PropsWarpSpawn.PortalDir.RIGHT) {
                    so.position.y = o.position.y+o.h-so.h-PropsWarpSpawn.YOFFSET;
                    so.position.x += WARP_SPEEDX*dt;
                    so.xdir = 1;
                    so.draw_mirror = true;
                    if (so.position.x > o.position.x+o.w) {
                        lockThingtoMap(so);
                        so.isWarping = false;
                        ((PropsWarpSpawn)o.props).spawning.remove(z-1);
                    }
                } else if (((PropsWarpSpawn)o.props).portalDir == PropsWarpSpawn.PortalDir.TOP) {
                    so.position.x = o.position.x+o.w/2-so.w/2;
                    so.position.y -= WARP_SPEEDY*dt;
                    so.ydir = -1;
                    if (so.position.y+so.h < o.position.y) {
                        lockThingtoMap(so);
                        so.isWarping = false;
                        so.velocity.x = 0;
                        so.velocity.y = 0;
                        ((PropsWarpSpawn)o.props).spawning.remove(z-1);
                    }
                } else if (((PropsWarpSpawn)o.props).portalDir == PropsWarpSpawn.PortalDir.BOTTOM) {
                    so.position.x = o.position.x+o.w/2-so.w/2;
                    so.position.y += WARP_SPEEDY*dt;
                    so.ydir = 1;
                    if (so.position.y > o.position.y+o.h) {
                        lockThingtoMap(so);
                        so.isWarping = false;
                        so.velocity.x = 0;
                        // An object leaving through the bottom is made to fall, and one that was
                        // stomping or ground-paused comes out still stomping with its speed
                        // zeroed.
                        so.fall();
                        if (so.isStomping || so.groundPause) {
                            so.isStomping = true;
                            so.groundPause = false;
                            so.velocity.x = 0;
                            so.airPause = false;
                            so.velocity.y = 0;
                        }
                        ((PropsWarpSpawn)o.props).spawning.remove(z-1);
                    }
                }
            }
        }

        // move the objects entering the portal, queue them once they're inside
        if (((PropsWarpSpawn)o.props).warping.size() > 0) {
            for (int z=((PropsWarpSpawn)o.props).warping.size();z>0;z--) {
                    GameObject wo = ((PropsWarpSpawn)o.props).warping.get(z-1);
                      if (((PropsWarpSpawn)o.props).portalDir == PropsWarpSpawn.PortalDir.LEFT) {
                          wo.position.y = o.position.y+o.h-wo.h-PropsWarpSpawn.YOFFSET;
                          wo.position.x += WARP_SPEEDX*dt;
                          // Entering objects have doStompLanding cleared on every step of the
                          // slide.
                          wo.doStompLanding = false;
                          if (wo.position.x > o.position.x+o.w/2-wo.w/2) {
                              ((PropsWarpSpawn)o.props).warping.remove(z-1);
                              WarpQueueObj wqo = new WarpQueueObj(wo, ((PropsWarpSpawn)o.props).whenWarp, false);
                              ((PropsWarpSpawn)o.props).warpQueue.objects.add(wqo);

                              notifyDirector("onWarp", o, wo);
                          }
                      } else if (((PropsWarpSpawn)o.props).portalDir == PropsWarpSpawn.PortalDir.RIGHT) {
                          wo.position.y = o.position.y+o.h-wo.h-PropsWarpSpawn.YOFFSET;
                          wo.position.x -= WARP_SPEEDX*dt;
                          wo.doStompLanding = false;
                          if (wo.position.x < o.position.x+o.w/2-wo.w/2) {
                            ((PropsWarpSpawn)o.props).warping.remove(z-1);
                            WarpQueueObj wqo = new WarpQueueObj(wo, ((PropsWarpSpawn)o.props).whenWarp, false);
                            ((PropsWarpSpawn)o.props).warpQueue.objects.add(wqo);

                            notifyDirector("onWarp", o, wo);
                          }
                    } else if (((PropsWarpSpawn)o.props).portalDir == PropsWarpSpawn.PortalDir.TOP) {
                          wo.position.x = o.position.x+o.w/2-wo.w/2;
                          wo.position.y += WARP_SPEEDY*dt;
                          wo.doStompLanding = false;
                          if (wo.position.y > o.position.y+o.h/2-wo.h/2) {
                            ((PropsWarpSpawn)o.props).warping.remove(z-1);
                            WarpQueueObj wqo = new WarpQueueObj(wo, ((PropsWarpSpawn)o.props).whenWarp, false);
                            ((PropsWarpSpawn)o.props).warpQueue.objects.add(wqo);

                            notifyDirector("onWarp", o, wo);
                          }
                    } else if (((PropsWarpSpawn)o.props).portalDir == PropsWarpSpawn.PortalDir.BOTTOM) {
                          wo.position.x = o.position.x+o.w/2-wo.w/2;
                          wo.position.y -= WARP_SPEEDY*dt;
                          wo.doStompLanding = false;
                          if (wo.position.y < o.position.y+o.h/2-wo.h/2) {
                            ((PropsWarpSpawn)o.props).warping.remove(z-1);
                            WarpQueueObj wqo = new WarpQueueObj(wo, ((PropsWarpSpawn)o.props).whenWarp, false);
                            ((PropsWarpSpawn)o.props).warpQueue.objects.add(wqo);

                            notifyDirector("onWarp", o, wo);
                          }
                    }
            }
        }
    }

    /**
     * Splits a projectile's move into sub-steps of at most 4 px along the faster axis and checks
     * solids and objects before each advance, stopping early when it halts or finishes. For
     * example a velocity of (300, -600) over 0.02 s moves 12 px vertically, so three sub-steps
     * run. A final check runs after the loop at the end position.
     */
    private void moveGameProjectile(GameProjectile gp, float dt) {

        int nsteps;
        // split fast movement into several steps
        if (Math.abs(gp.velocity.x)*dt > MAX_VELOCITY_STEP || Math.abs(gp.velocity.y)*dt > MAX_VELOCITY_STEP) {
            float longer = 0;
            if (Math.abs(gp.velocity.y) > Math.abs(gp.velocity.x))
                longer = Math.abs(gp.velocity.y);
            else
                longer = Math.abs(gp.velocity.x);
            nsteps = (int)Math.ceil((longer*dt)/MAX_VELOCITY_STEP);
        } else {
            nsteps = 1;
        }

        for (int i=0;i<nsteps;i++) {
            if (gp.checkSolidCollisions) {
                if (!checkSolidCollisions(gp)) {
                    break;
                }
            }
            checkObjectCollisions(gp);
            gp.position.add(gp.velocity, dt/nsteps);
            checkWrap(gp.position, gp.w);
            // don't bother continuing if we're not moving...
            if ((gp.velocity.y == 0 && gp.velocity.x == 0) || gp.finished) {
                break;
            }
        }

        if (gp.checkSolidCollisions)
            checkSolidCollisions(gp);
        checkObjectCollisions(gp);
    }

    /**
     * Moves an object through sub-steps, but only objects that collide with anything are split;
     * others move in one step. The object is taken off the hash for the move so it cannot collide
     * with itself, and is hashed again afterwards unless it is inside a portal, where
     * checkWarpControls hashes it once it comes out.
     */
    private void moveGameObject(GameObject o, float dt) {
        if (o.velocity == null) return;

        int nsteps;

        if ((o.checkSolidCollisions || o.checkObjectCollisions) && (Math.abs(o.velocity.x)*dt > MAX_VELOCITY_STEP || Math.abs(o.velocity.y)*dt > MAX_VELOCITY_STEP)) {
            float longer = 0;
            if (Math.abs(o.velocity.y) > Math.abs(o.velocity.x))
                longer = Math.abs(o.velocity.y);
            else
                longer = Math.abs(o.velocity.x);
            nsteps = (int)Math.ceil((longer*dt)/MAX_VELOCITY_STEP);
        } else {
            nsteps = 1;
        }

        unlockThingFromMap(o);

        for (int i=0;i<nsteps;i++) {
            // Each sub-step first calls fall, then moves by a share of dt, wraps, and resolves
            // solids and objects at the new position.
            o.fall();
            applyVelocity(o, dt/nsteps);
            checkWrap(o.position, o.w);
            if (o.checkSolidCollisions) {
                // A false result, which only non-clipping actors produce, ends the sub-step loop.
                if (!checkSolidCollisions(o)) {
                    break;
                }
            }
            if (o.checkObjectCollisions) {
                checkObjectCollisions(o);
            }
            // don't bother continuing if we're not moving...
            if (o.velocity == null || (o.velocity.y == 0 && o.velocity.x == 0)) {
                break;
            }
        }
        if (!o.isWarping)
            lockThingtoMap(o);

        return;
    }

    /**
     * Lets a ducking object stand only if the space it would grow into is free. The rows checked
     * are the one at y-(_h-h), the top the object would have standing, and the row above it; a
     * bottom-solid tile or platform overlapping the current box there keeps it ducked.
     * Non-bumpable tiles are tested 12 px taller, matching the ceiling check. With y=200, _h=38
     * and h=20 that top is 182, so rows 5 and 6 are checked.
     */
    public void unduck(GameObject o) {
        if (o.isDucking) {

            // check standing room...
            int c1 = (int)(o.position.x/TILE_WIDTH);
            int c2 = (int)((o.position.x+o.w)/TILE_WIDTH);

            int cj1 = (int)((o.position.y-(o._h-o.h))/TILE_HEIGHT)-1;
            int cj2 = (int)((o.position.y-(o._h-o.h))/TILE_HEIGHT);

            List<GameObject> li;

            for (int i=c1;i<=c2;i++) {
                for (int j=cj1;j<=cj2;j++) {
                    GameBlock blk = tilemap.get(iCoord(new Coordinate(i,j)));

                    if (blk != null && blk.bottomSolid) {
                        Rect r = new Rect((int)(o.position.x+1), (int)o.position.y, (int)(o.position.x+o.w-1), (int)(o.position.y+o.h));
                        int block_extra;
                        if (blk.Bumpable)
                            block_extra = 0;
                        else
                            block_extra = 12;

                        if (r.intersects(i*TILE_WIDTH, (j)*TILE_HEIGHT, (i+1)*TILE_WIDTH, (j+1)*TILE_HEIGHT+block_extra)) {
                            return;
                        }
                    }
                }
            }

            for (int i=c1;i<=c2;i++) {
                for (int j=cj1;j<=cj2;j++) {
                    li = objectmap.get(iCoord(new Coordinate(i,j)));

                    if (li != null) {
                        for (GameObject fo: li) {
                            if (fo.block != null && fo.block.bottomSolid) {
                                // Only platforms not moving up relative to the player are treated
                                // as blocking.
                                if (fo.velocity.y - o.velocity.y >= 0) {
                                    Rect r = new Rect((int)(o.position.x+1), (int)o.position.y, (int)(o.position.x+o.w-1), (int)(o.position.y+o.h));
                                    int block_extra;
                                    if (fo.block.Bumpable)
                                        block_extra = 0;
                                     else
                                        block_extra = 12;

                                    if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h+block_extra))) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            o._unduck();
        }
    }

    // update the physics for the gameObject given.
    private boolean checkSolidCollisions(GameObject o) {

        // non-clipping actors pass through everything
        if (o.type == GameObject.GameObjType.ACTOR && o.props != null && !((PropsActor)o.props).clipping) {
            return false;
        }

        boolean didmove = false;
        int fpos = 0;

        int c1, c2;
        int j;

        if (o.clip_downwards) {
            _fblocks.clear();
            _fb_x.clear();
            _fb_y.clear();
            _fobjs.clear();

            // The columns spanned by the object and the row holding its bottom edge; fpos starts
            // at the top of the row below, the lowest floor this pass could report.
            c1 = (int)(o.position.x/TILE_WIDTH);
            c2 = (int)((o.position.x+o.w)/TILE_WIDTH);

            j = (int)((o.position.y+o.h)/TILE_HEIGHT);
            fpos = (j+1)*TILE_HEIGHT;

            if (o.velocity.y >= 0) {  //check blocks below
                for (int i=c1;i<=c2;i++) {
                    _blk = tilemap.get(iCoord(new Coordinate(i,j)));

                    // Tiles marked TOPHURTPLAY are candidates for players even when they are not
                    // top-solid, so the player can be hurt by them.
                    if (_blk != null && (_blk.topSolid || (_blk.special == GameBlock.GameBlockSpecial.TOPHURTPLAY && o.type == GameObject.GameObjType.PLAYER))) {
                        // A reviving block only counts while changeTimer equals changeTime, the
                        // same test draw uses to decide whether it is shown.
                        if (!_blk.revives || (_blk.revives == true && _blk.changeTimer == _blk.changeTime)) {
                            // The test box is pulled in 2 px on the left and 1 px on the right so
                            // a player brushing a wall edge is not treated as standing on it.
                            Rect r = new Rect((int)(o.position.x+1+1), (int)o.position.y, (int)(o.position.x+o.w-1), (int)(o.position.y+o.h));

                            if (r.intersect(i*TILE_WIDTH, j*TILE_HEIGHT, (i+1)*TILE_WIDTH, (j+1)*TILE_HEIGHT)) {
                                // only add if its WIDER
                                if (r.right-r.left-(r.bottom-r.top) >= 0 && (_blk.sideSolid || o.position.y+o.h-(o.h/4) <= j*TILE_HEIGHT+7)) {
                                    _fblocks.add(_blk);
                                    Float x = new Float(i*TILE_WIDTH);
                                    Float y = new Float(j*TILE_HEIGHT);
                                    _fb_x.add(x);
                                    _fb_y.add(y);
                                    fpos = j*TILE_HEIGHT;
                                }
                            }
                        }
                    }
                }
            }

            // check objects below ...
            for (int i=c1;i<=c2;i++) {
                _li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (_li != null) {
                    for (GameObject fo: _li) {
                        // A platform counts only if its top is at or above the current floor and
                        // it is not moving down relative to the object, so an object keeps up with
                        // platforms that rise under it.
                        if (fo.block != null && (fo.block.topSolid || (fo.block.special == GameBlock.GameBlockSpecial.TOPHURTPLAY && o.type == GameObject.GameObjType.PLAYER)) && fo.position.y <= fpos && fo.velocity.y-o.velocity.y <= 0 && !_fobjs.contains(fo)) {
                            Rect r = new Rect((int)(o.position.x+1+1), (int)o.position.y, (int)(o.position.x+o.w-1), (int)(o.position.y+o.h));
                            if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
                                // only add if its WIDER
                                if (r.right-r.left-(r.bottom-r.top) >= 0 && (fo.block.sideSolid || o.position.y+o.h-(o.h/4) <= fo.position.y+(fo.h/4))) {
                                    // A platform whose top is strictly higher than the floor found
                                    // so far replaces every earlier candidate, tiles included;
                                    // platforms at the same height are added alongside.
                                    if (fo.position.y < fpos) {
                                        _fblocks.clear();
                                        _fb_x.clear();
                                        _fb_y.clear();
                                        _fobjs.clear();
                                        fpos = (int)fo.position.y;
                                    }
                                    _fobjs.add(fo);
                                }
                            }
                        }
                    }
                }
            }

            // Hurt tiles damage the object, and top-solid ones are told they were landed on;
            // hurt-only tiles are removed so they do not count as ground.
            if (_fblocks.size() > 0) {
                for (int z=_fblocks.size()-1;z>=0;z--) {
                    if (_fblocks.get(z).special == GameBlock.GameBlockSpecial.TOPHURTPLAY)
                        o.damagePlayer(null);
                    if (_fblocks.get(z).topSolid)
                        _fblocks.get(z).getLandedOn(o, _fb_x.get(z), _fb_y.get(z), TILE_WIDTH, TILE_HEIGHT);
                    else {
                        _fblocks.remove(z);
                        _fb_x.remove(z);
                        _fb_y.remove(z);
                    }
                }
            }
            if (_fobjs.size() > 0) {
                // iterate over a copy, entries get removed from the list
                for (GameObject f : new ArrayList<GameObject>(_fobjs)) {
                    if (f.block.special == GameBlock.GameBlockSpecial.TOPHURTPLAY) {
                        o.damagePlayer(null);
                        _fobjs.remove(f);
                    }
                    if (f.block.topSolid) {
                        f.getLandedOn(o);
                    } else
                        _fobjs.remove(f);
                }
            }
            // The object is snapped onto fpos only while moving down or still; didmove records the
            // floor contact for the ceiling pass.
            if ((_fblocks.size() > 0 || _fobjs.size() > 0) && o.velocity.y >= 0) {
                o.solidCollisionBelow(fpos);
                didmove = true;
            }
        }

        if (o.clip_upwards) {
            _fblocks.clear();
            _fb_x.clear();
            _fb_y.clear();
            _fobjs.clear();

            c1 = (int)(o.position.x/TILE_WIDTH);
            c2 = (int)((o.position.x+o.w)/TILE_WIDTH);

            // The rows checked are the one above the head and the head row; fdist starts at one
            // tile width so only a tile whose centre is within 36 px of the object's centre can be
            // chosen.
            j = (int)(o.position.y/TILE_HEIGHT)-1;
            int cj1 = j;
            int cj2 = (int)(o.position.y/TILE_HEIGHT);
            fpos = (j-1)*TILE_HEIGHT;
            int _fpos = fpos;

            float fdist = TILE_WIDTH;
            Rect r;

            if (o.velocity.y <= 0) {  //check blocks above
                for (int i=c1;i<=c2;i++)
                    for (j=cj1;j<=cj2;j++) {
                        _blk = tilemap.get(iCoord(new Coordinate(i,j)));

                        if (_blk != null && _blk.bottomSolid) {
                            if (!_blk.revives || (_blk.revives == true && _blk.changeTimer == _blk.changeTime)) {
                                r = new Rect((int)(o.position.x+1+1), (int)o.position.y, (int)(o.position.x+o.w-1), (int)(o.position.y+o.h));
                                int block_extra;
                                // Non-bumpable tiles reach 12 px below their cell for head
                                // contact; bumpable ones use their exact cell.
                                if (_blk.Bumpable)
                                    block_extra = 0;
                                else
                                    block_extra = 12;

                                if (r.intersect(i*TILE_WIDTH, j*TILE_HEIGHT, (i+1)*TILE_WIDTH, (j+1)*TILE_HEIGHT+block_extra)) {
                                    // only add if its WIDER, keep the block closest to the middle
                                    if (r.right - r.left - (r.bottom - r.top) >= 0 && (_blk.sideSolid || o.position.y + o.h / 4 >= (j + 1) * TILE_HEIGHT + block_extra - 7) && Math.abs((o.position.x + o.w / 2) - (i * TILE_WIDTH + (TILE_WIDTH / 2))) < fdist) {
                                        _fblocks.clear();
                                        _fb_x.clear();
                                        _fb_y.clear();
                                        _fblocks.add(_blk);
                                        Float x = new Float(i * TILE_WIDTH);
                                        Float y = new Float(j * TILE_HEIGHT+block_extra);
                                        _fb_x.add(x);
                                        _fb_y.add(y);
                                        // fpos includes the 12 px extension and is where the
                                        // object is pushed to; _fpos is the bare cell bottom used
                                        // for the squeeze test.
                                        fpos = ((j+1)*TILE_HEIGHT+block_extra);
                                        _fpos = ((j+1)*TILE_HEIGHT);

                                        fdist = Math.abs((o.position.x + o.w / 2) - (i * TILE_WIDTH + (TILE_WIDTH / 2)));
                                    }
                                }
                            }
                        }
                    }
            }

            // check objects above
            for (int i=c1;i<=c2;i++) {
                for (j=cj1;j<=cj2;j++) {
                    _li = objectmap.get(iCoord(new Coordinate(i,j)));
                    if (_li != null) {
                        for (GameObject fo: _li) {
                            // A platform is a ceiling candidate when its bottom is at or below the
                            // current ceiling and the object is rising into it faster than it
                            // rises.
                            if (fo.block != null && fo.block.bottomSolid && fo.position.y+fo.h >= fpos && fo.velocity.y-o.velocity.y >= 0 && !_fobjs.contains(fo)) {
                                r = new Rect((int)(o.position.x+1+1), (int)o.position.y, (int)(o.position.x+o.w-1), (int)(o.position.y+o.h));
                                int block_extra;
                                if (fo.block.Bumpable)
                                    block_extra = 0;
                                else
                                    block_extra = 12;

                                if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h+block_extra))) {
                                    // only add if its WIDER
                                    if (r.right-r.left-(r.bottom-r.top) >= 0 && (fo.block.sideSolid || o.position.y+o.h/4 >= fo.position.y+fo.h+block_extra-(fo.h/4)) && (fo.position.y+fo.h > fpos || Math.abs((o.position.x+o.w/2)-(i*TILE_WIDTH+(TILE_WIDTH/2))) < fdist)) {
                                        _fblocks.clear();
                                        _fobjs.clear();
                                        _fobjs.add(fo);
                                        fpos = (int) (fo.position.y + fo.h+block_extra);
                                        _fpos = ((j+1)*TILE_HEIGHT);

                                        fdist = Math.abs((o.position.x + o.w / 2) - (i * TILE_WIDTH + (TILE_WIDTH / 2)));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (_fblocks.size() > 0 || _fobjs.size() > 0) {
                // squeezed between floor and ceiling: duck if we can
                if (didmove == true && o.position.y - _fpos < o.h) {
                    if (o.type == GameObject.GameObjType.PLAYER && !o.isDucking && ((PropsPlayer)o.props).canDuck && ((PropsPlayer)o.props).DuckHeight <= (o.position.y+o.h)-_fpos) {
                        o.duck();
                    }
                } else {
                    // A normal head hit tells each chosen tile or platform it was bumped and
                    // pushes the object down to fpos.
                    if (_fblocks.size() > 0) {
                        for (int z = 0; z < _fblocks.size(); z++) {
                            _fblocks.get(z).getBumped(o, _fb_x.get(z), _fb_y.get(z), TILE_WIDTH, TILE_HEIGHT);
                        }
                    }
                    if (_fobjs.size() > 0) {
                        for (GameObject f : _fobjs)
                            f.getBumped(o);
                    }
                    o.solidCollisionAbove(fpos);
                }
            }
        }

        if (o.clip_sideways) {
            _fblocks.clear();
            _fobjs.clear();

            // left side
            int i = (int)(o.position.x/TILE_WIDTH);
            // The left pass scans the column holding the object's left edge over every row it
            // spans; fpos ends as the wall's right edge and fposy as the highest contacting top,
            // and both go to solidCollisionSide.
            c1 = (int)(o.position.y/TILE_HEIGHT);
            c2 = (int)((o.position.y+o.h)/TILE_HEIGHT);
            fpos = (i-1)*TILE_WIDTH;
            int fposy = (c2+1)*TILE_HEIGHT;

            if (o.velocity.x <= 0) {
                for (j=c1;j<=c2;j++) {
                    _blk = tilemap.get(iCoord(new Coordinate(i,j)));

                    if (_blk != null && _blk.sideSolid) {
                        if (!_blk.revives || (_blk.revives == true && _blk.changeTimer == _blk.changeTime)) {
                            // The box drops its last pixel row so a floor tile under the object is
                            // not mistaken for a wall.
                            Rect r = new Rect((int)o.position.x, (int)o.position.y, (int)(o.position.x+o.w), (int)(o.position.y+o.h-1));
                            int block_extra;
                            if (_blk.Bumpable)
                                block_extra = 0;
                            else
                                block_extra = 12;

                            if (r.intersect(i*TILE_WIDTH, j*TILE_HEIGHT, (i+1)*TILE_WIDTH, (j+1)*TILE_HEIGHT+block_extra)) {
                                // only add if its TALLER
                                if (r.right-r.left-(r.bottom-r.top) < 0) {
                                    _fblocks.add(_blk);
                                    fpos = (i+1)*TILE_WIDTH;
                                    if (j*TILE_HEIGHT < fposy)
                                        fposy = j*TILE_HEIGHT;
                                }
                            }
                        }
                    }
                }
            }



            for (j=c1;j<=c2;j++) {
                _li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (_li != null) {
                    for (GameObject fo: _li) {
                        // A side-solid platform counts when it lies left of the object's centre,
                        // reaches past the current wall edge, and is not moving left relative to
                        // the object.
                        if (fo.block != null && fo.block.sideSolid && fo.position.x < o.position.x+o.w/2 && fo.position.x+fo.w >= fpos && fo.velocity.x-o.velocity.x >= 0 && !_fobjs.contains(fo)) {
                            Rect r = new Rect((int)o.position.x, (int)o.position.y, (int)(o.position.x+o.w), (int)(o.position.y+o.h-1));
                            int block_extra;
                            if (fo.block.Bumpable)
                                block_extra = 0;
                            else
                                block_extra = 12;
                            if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h+block_extra))) {
                                if (r.right-r.left-(r.bottom-r.top) < 0) {
                                    // A platform whose right edge reaches further right than the
                                    // current wall replaces all earlier candidates; those at the
                                    // same edge are kept together and fposy tracks the highest
                                    // top.
                                    if (fo.position.x+fo.w > fpos) {
                                        _fblocks.clear();
                                        _fobjs.clear();
                                        fpos = (int)(fo.position.x+fo.w);
                                        fposy = (int)fo.position.y;
                                    }
                                    if (fo.position.y < fposy)
                                        fposy = (int)fo.position.y;
                                    _fobjs.add(fo);
                                }
                            }
                        }
                    }
                }
            }

            if (_fblocks.size() > 0) {
                for (GameBlock f : _fblocks)
                    f.sidebump(o);
            }
            if (_fobjs.size() > 0) {
                for (GameObject f : _fobjs)
                    f.sidebump(o);
            }
            if (_fblocks.size() > 0 || _fobjs.size() > 0) {
                // The last argument is -1 for the left side and 1 for the right; didmove now
                // records whether the left side pushed the object.
                o.solidCollisionSide(fpos, fposy, 1, -1);
                didmove = true;
            } else
                didmove = false;

            _fblocks.clear();
            _fobjs.clear();

            // right side
            i = (int)((o.position.x+o.w)/TILE_WIDTH);
            c1 = (int)(o.position.y/TILE_HEIGHT);
            c2 = (int)((o.position.y+o.h)/TILE_HEIGHT);

            fpos = (i+1)*TILE_WIDTH;
            fposy = (c2+1)*TILE_HEIGHT;

            if (o.velocity.x >= 0) {
                for (j=c1;j<=c2;j++) {
                    _blk = tilemap.get(iCoord(new Coordinate(i,j)));

                    if (_blk != null && _blk.sideSolid) {
                        if (!_blk.revives || (_blk.revives == true && _blk.changeTimer == _blk.changeTime)) {
                            Rect r = new Rect((int)o.position.x, (int)o.position.y, (int)(o.position.x+o.w), (int)(o.position.y+o.h-1));
                            int block_extra;
                            if (_blk.Bumpable)
                                block_extra = 0;
                            else
                                block_extra = 12;

                            if (r.intersect(i*TILE_WIDTH, j*TILE_HEIGHT, (i+1)*TILE_WIDTH, (j+1)*TILE_HEIGHT+block_extra)) {
                                // only add if its TALLER
                                if (r.right-r.left-(r.bottom-r.top) < 0) {
                                    _fblocks.add(_blk);
                                    fpos = i*TILE_WIDTH;
                                    if (j*TILE_HEIGHT < fposy)
                                        fposy = j*TILE_HEIGHT;
                                }
                            }
                        }
                    }
                }
            }


            for (j=c1;j<=c2;j++) {
                _li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (_li != null) {
                    for (GameObject fo: _li) {
                        if (fo.block != null && fo.block.sideSolid && fo.position.x > o.position.x+o.w/2 && fo.position.x <= fpos && fo.velocity.x-o.velocity.x <= 0 && !_fobjs.contains(fo)) {
                            Rect r = new Rect((int)o.position.x, (int)o.position.y, (int)(o.position.x+o.w), (int)(o.position.y+o.h-1));

                            int block_extra;
                            if (fo.block.Bumpable)
                                block_extra = 0;
                            else
                                block_extra = 12;
                            if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h+block_extra))) {
                                if (r.right-r.left-(r.bottom-r.top) < 0) {
                                    if (fo.position.x < fpos) {
                                        _fblocks.clear();
                                        _fobjs.clear();
                                        fpos = (int)fo.position.x;
                                        fposy = (int)fo.position.y;
                                    }
                                    if (fo.position.y < fposy)
                                        fposy = (int)fo.position.y;
                                    _fobjs.add(fo);
                                }
                            }
                        }
                    }
                }
            }


            if(_fblocks.size() > 0) {
                for (GameBlock f : _fblocks)
                    f.sidebump(o);
            }
            if (_fobjs.size() > 0) {
                for (GameObject f : _fobjs)
                    f.sidebump(o);
            }
            // When both sides touch a wall, the right-side response is skipped because position.x
            // - fpos is then below the width, so a pinched object gets only the left push.
            if ((_fblocks.size() > 0 || _fobjs.size() > 0) && (didmove == false || (didmove == true && o.position.x-fpos >= o.w))) {
                o.solidCollisionSide(fpos, fposy, 1, 1);
                // crushed against the left edge of the camera
                if (!wrapOn && o.type == GameObject.GameObjType.PLAYER && o.position.x < cam_x-18) {
                    o.defeatPlayer(null);
                }
            }

        }


        // do bumps from blocks below if needed
        if (o.type != GameObject.GameObjType.PLATFORM || o.block == null || !o.block.forcesImmune) {
            c1 = (int) (o.position.x / TILE_WIDTH);
            c2 = (int) ((o.position.x + o.w) / TILE_WIDTH);
            j = (int) ((o.position.y + o.h) / TILE_HEIGHT);
            int fpos1 = (j + 1) * TILE_HEIGHT;

            for (int i=c1;i<=c2;i++) {
                _blk = tilemap.get(iCoord(new Coordinate(i,j)));
                if (_blk != null && _blk.topSolid && _blk.Bumped < 0) {
                    if (!_blk.revives || (_blk.revives == true && _blk.changeTimer == _blk.changeTime)) {
                    Rect r = new Rect((int)o.position.x, (int)o.position.y, (int)(o.position.x+o.w)-1, (int)(o.position.y+o.h));
                    if (r.intersect((i * TILE_WIDTH) - BUMP_X_EXTRA, j * TILE_HEIGHT + (int)_blk.Bumped, ((i + 1) * TILE_WIDTH) - 1 + BUMP_X_EXTRA, (j + 1) * TILE_HEIGHT + (int)_blk.Bumped)) {
                        // check which side we contact on...
                        if (o.position.x + (o.w) / 2 >= (i * TILE_WIDTH) + (TILE_WIDTH / 2)) {
                            o.stunbump(_blk, BUMP_XVELOCITY, i * TILE_WIDTH, TILE_WIDTH);
                        } else {
                            o.stunbump(_blk, -BUMP_XVELOCITY, i * TILE_WIDTH, TILE_WIDTH);
                        }
                    }
                    }
                }
            }


            // The same bump test for platform objects whose block is raised.
            for (int i=c1;i<=c2;i++) {
                _li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (_li != null) {
                    for (GameObject fo: _li) {
                        if (fo.block != null && fo.block.topSolid && fo.block.Bumped < 0 && fo.position.y <= fpos1 && !_fobjs.contains(fo)) {
                            Rect r = new Rect((int) o.position.x, (int) o.position.y, (int) (o.position.x + o.w) - 1, (int) (o.position.y + o.h));
                            if (r.intersect((int) fo.position.x, (int) (fo.position.y + fo.block.Bumped), (int) (fo.position.x + fo.w - 1), (int) (fo.position.y + fo.h + fo.block.Bumped))) {
                                if (o.position.x + (o.w) / 2 >= (int) fo.position.x + fo.w / 2) {
                                    o.stunbump(fo.block, BUMP_XVELOCITY, fo.position.x, fo.w);
                                } else {
                                    o.stunbump(fo.block, -BUMP_XVELOCITY, fo.position.x, fo.w);
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The wrapped world runs from MAP_ZERO*36 to (wrapAt+MAP_ZERO)*36 px; once an object's centre
     * comes within a quarter tile (9 px) of either end it is moved by wrapAt tiles to the other
     * end. For example with wrapAt 20 the right limit is 936, so a centre at 927 or more is moved
     * 720 px left.
     */
    private void checkWrap(fPoint position, int w) {
        if (wrapOn) {
            if (position.x+w/2 >= ((wrapAt+MAP_ZERO)*TILE_WIDTH)-(TILE_WIDTH/4)) {
                position.x -= wrapAt*TILE_WIDTH;
            } else if (position.x+w/2 < (MAP_ZERO*TILE_WIDTH)+(TILE_WIDTH/4)) {
                position.x += wrapAt*TILE_WIDTH;
            }
        }
    }

    /**
     * Gathers every distinct object in the cells the box covers and tests each once. The object's
     * own collIgnore partner is skipped, and that link is dropped as soon as their boxes no longer
     * overlap. moveGameObject has already taken o off the hash, so o never finds itself.
     */
    private void checkObjectCollisions(GameObject o) {
        List<GameObject> fobjs = new ArrayList<GameObject>();
        fobjs.clear();

        int cx1 = (int)(o.position.x/TILE_WIDTH);
        int cx2 = (int)((o.position.x+o.w)/TILE_WIDTH);
        int cy1 = (int)(o.position.y/TILE_HEIGHT) ;
        int cy2 = (int)((o.position.y+o.h)/TILE_HEIGHT);

        for (int i=cx1;i<=cx2;i++)
            for (int j=cy1;j<=cy2;j++) {
                List<GameObject> li = objectmap.get(iCoord(new Coordinate(i,j)));

                if (li != null) {
                    for (GameObject fo: li) {
                        if (o.collIgnore != fo) {
                            if (!fobjs.contains(fo))
                                fobjs.add(fo);
                        } else {
                            // remove from collIgnore obj if its no longer colliding
                            Rect r = new Rect((int)o.position.x, (int)o.position.y, (int)(o.position.x+o.w), (int)(o.position.y+o.h));
                            if (!r.intersects((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h)))
                                o.collIgnore = null;
                        }
                    }
                }
            }

        if (fobjs.size() > 0) {
            for (GameObject fo: fobjs) {
                // When nothing was hit and wrapping is on, an object within a tile of either end
                // is shifted by the wrap span, tested against its copy on the other side, and
                // moved back whatever the result.
                if (!doObjectCollisionCheck(o, fo) && wrapOn) {
                    // check again on the other side of the wrap
                    if (o.position.x+o.w >= ((wrapAt-1+MAP_ZERO)*TILE_WIDTH)) {
                        o.position.x -= wrapAt*TILE_WIDTH;
                        if (doObjectCollisionCheck(o, fo)) {
                            o.position.x += wrapAt*TILE_WIDTH;
                        } else {
                            o.position.x += wrapAt*TILE_WIDTH;
                        }
                    } else if (o.position.x <= (MAP_ZERO+1)*TILE_WIDTH) {
                        o.position.x += wrapAt*TILE_WIDTH;
                        if (doObjectCollisionCheck(o, fo)) {
                            o.position.x -= wrapAt*TILE_WIDTH;
                        } else {
                            o.position.x -= wrapAt*TILE_WIDTH;
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides how two moving objects touch, trying below, above, left and right in that order and
     * then the all_collision fallback; the first that fires calls o's touch handler and returns
     * true. Each case needs fo on that side by centre, a relative velocity closing the gap, and an
     * overlap shape matching the side: wider than tall for above and below, taller than wide for
     * the sides. Objects with no velocity never touch.
     */
    private boolean doObjectCollisionCheck(GameObject o, GameObject fo) {

        if (o.velocity != null && fo.velocity != null) {
            // check the down case
            if (fo.position.y+fo.h/2 > o.position.y+o.h/2 && fo.velocity.y-o.velocity.y < 0) {
                Rect r = new Rect((int)o.position.x, (int)o.position.y, (int)(o.position.x+o.w), (int)(o.position.y+o.h));
                if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
                    // only if its WIDER
                    int ratio = r.right-r.left-(r.bottom-r.top);
                    if (ratio >= 0) {
                        o.touchObjectBelow(fo);
                        return true;
                    }
                }
            }

            // check the up case
            if (fo.position.y+fo.h/2 < o.position.y+o.h/2 && fo.velocity.y-o.velocity.y > 0) {
                Rect r = new Rect((int)(o.position.x+1), (int)o.position.y, (int)(o.position.x+o.w-1), (int)(o.position.y+o.h));
                if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
                    // only if its WIDER
                    int ratio = r.right-r.left-(r.bottom-r.top);
                    if (ratio >= 0) {
                        o.touchObjectAbove(fo);
                        return true;
                    }
                }
            }

            // check the left case
            if (fo.position.x+fo.w/2 < o.position.x+o.w/2 && fo.velocity.x-o.velocity.x > 0) {
                Rect r = new Rect((int)o.position.x, (int)o.position.y, (int)(o.position.x+o.w), (int)(o.position.y+o.h-1));
                if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
                    int ratio = r.right-r.left-(r.bottom-r.top);
                    if (ratio < 0) {
                        o.touchObjectSide(fo, -1);
                        return true;
                    }
                }
            }

            // check the right case
            if (fo.position.x+fo.w/2 > o.position.x+o.w/2 && fo.velocity.x - o.velocity.x <= 0) {
                Rect r = new Rect((int)o.position.x, (int)o.position.y, (int)(o.position.x+o.w), (int)(o.position.y+o.h-1));
                if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
                    int ratio = r.right-r.left-(r.bottom-r.top);
                    if (ratio < 0) {
                        o.touchObjectSide(fo, 1);
                        return true;
                    }
                }
            }

            // With all_collision on either object any overlap counts, reported as a side touch on
            // the side of fo's centre.
            if (o.all_collision || fo.all_collision) {
                Rect r = new Rect((int)o.position.x, (int)o.position.y, (int)(o.position.x+o.w), (int)(o.position.y+o.h));
                // check the left or right case?
                if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
                    if (fo.position.x+fo.w/2 > o.position.x+o.w/2) {
                        o.touchObjectSide(fo, 1);
                    } else {
                        o.touchObjectSide(fo, -1);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Projectiles use a plain box overlap with no side or velocity rules; Rect.intersects leaves r
     * unchanged.
     */
    private boolean doObjectCollisionCheck(GameProjectile gp, GameObject fo) {
        Rect r = new Rect((int)gp.position.x, (int)gp.position.y, (int)(gp.position.x+gp.w), (int)(gp.position.y+gp.h));
        if (r.intersects((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
            gp.touchObject(fo);

            return true;
        }

        return false;
    }

    /**
     * Same gathering as the object version, without the collIgnore link, and with the same
     * wrap-edge retry.
     */
    private void checkObjectCollisions(GameProjectile gp) {
        List<GameObject> fobjs = new ArrayList<GameObject>();
        fobjs.clear();


        int cx1 = (int)(gp.position.x/TILE_WIDTH);
        int cx2 = (int)((gp.position.x+gp.w)/TILE_WIDTH);
        int cy1 = (int)(gp.position.y/TILE_HEIGHT);
        int cy2 = (int)((gp.position.y+gp.h)/TILE_HEIGHT);

        for (int i=cx1;i<=cx2;i++)
            for (int j=cy1;j<=cy2;j++) {
                List<GameObject> li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (li != null) {
                    for (GameObject fo: li) {
                        if (!fobjs.contains(fo))
                            fobjs.add(fo);
                    }
                }
            }

        if (fobjs.size() > 0) {
            for (GameObject fo: fobjs) {
                if (!doObjectCollisionCheck(gp, fo) && wrapOn) {
                    // check again on the other side of the wrap
                    if (gp.position.x+gp.w >= ((wrapAt-1+MAP_ZERO)*TILE_WIDTH)) {
                        gp.position.x -= wrapAt*TILE_WIDTH;
                        if (doObjectCollisionCheck(gp, fo)) {
                            gp.position.x += wrapAt*TILE_WIDTH;
                        } else {
                            gp.position.x += wrapAt*TILE_WIDTH;
                        }
                    } else if (gp.position.x <= (MAP_ZERO+1)*TILE_WIDTH) {
                        gp.position.x += wrapAt*TILE_WIDTH;
                        if (doObjectCollisionCheck(gp, fo)) {
                            gp.position.x -= wrapAt*TILE_WIDTH;
                        } else {
                            gp.position.x -= wrapAt*TILE_WIDTH;
                        }
                    }
                }
            }
        }
    }

    public void setTitle(String new_title, int pos) {
        title = new_title;
        title_pos = pos;
    }
    public void clearTitle() {
        title = "";
    }

    /**
     * Advances every timer by dt and runs the Lua command of each that fires, with current_timer
     * pointing at it during the run. A one-shot timer is removed and the loop stops at once, since
     * carrying on through an ArrayList after removing from it would throw; other timers due in
     * that step fire on the next one.
     */
    private void updateDirectorFuncs(float dt) {
        for (TimerFunc t: timerfuncs) {
            if (t.update(dt)) {
                current_timer = t;
                lua.execute("__timerFunc: "+t.command, t.command);

                if (!t.loop) {
                    timerfuncs.remove(t);
                    current_timer = null;
                    break;
                } else {
                    current_timer = null;
                }
            }
        }
    }

    /**
     * Projectile version of the solid check with its own local lists: it uses exact cell bounds
     * without the 12 px extension, no hurt tiles, no reviving test and no ducking or
     * bump-from-below pass, and requires an overlap strictly wider than tall for floors and
     * ceilings. Only the head row is scanned for ceilings. It always returns true.
     */
    private boolean checkSolidCollisions(GameProjectile gp) {
        List<GameBlock> fblocks = new ArrayList<GameBlock>();
        List<Float> fb_x = new ArrayList<Float>();
        List<Float> fb_y = new ArrayList<Float>();
        List<GameObject> fobjs = new ArrayList<GameObject>();

        fblocks.clear();
        fb_x.clear();
        fb_y.clear();
        fobjs.clear();
        GameBlock blk;

        int c1 = (int)(gp.position.x/TILE_WIDTH);
        int c2 = (int)((gp.position.x+gp.w)/TILE_WIDTH);

        int j = (int)((gp.position.y+gp.h)/TILE_HEIGHT);
        int fpos = (j+1)*TILE_HEIGHT;

        if (gp.velocity.y >= 0) {  //check blocks below
            for (int i=c1;i<=c2;i++) {
                blk = tilemap.get(iCoord(new Coordinate(i,j)));

                if (blk != null && blk.topSolid) {
                    Rect r = new Rect((int)(gp.position.x+1), (int)gp.position.y, (int)(gp.position.x+gp.w-1), (int)(gp.position.y+gp.h));

                    if (r.intersect(i*TILE_WIDTH, j*TILE_HEIGHT, (i+1)*TILE_WIDTH, (j+1)*TILE_HEIGHT)) {
                        // only add if its WIDER
                        if (r.right-r.left-(r.bottom-r.top) > 0 && (blk.sideSolid || gp.position.y+gp.h-(gp.h/4) <= j*TILE_HEIGHT+7)) {
                            fblocks.add(blk);
                            Float x = new Float(i*TILE_WIDTH);
                            Float y = new Float(j*TILE_HEIGHT);
                            fb_x.add(x);
                            fb_y.add(y);
                            fpos = j*TILE_HEIGHT;
                        }
                    }
                }
            }
        }

        // check objects below ...
        for (int i=c1;i<=c2;i++) {
            List<GameObject> li = objectmap.get(iCoord(new Coordinate(i,j)));
            if (li != null) {
                for (GameObject fo: li) {
                    if (fo.block != null && fo.block.topSolid && fo.position.y <= fpos && fo.velocity.y-gp.velocity.y <= 0 && !fobjs.contains(fo)) {
                        Rect r = new Rect((int)(gp.position.x+1), (int)gp.position.y, (int)(gp.position.x+gp.w-1), (int)(gp.position.y+gp.h));

                        if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
                            // only add if its WIDER
                            if (r.right-r.left-(r.bottom-r.top) > 0 && (fo.block.sideSolid || gp.position.y+gp.h-(gp.h/4) <= fo.position.y+(fo.h/4))) {
                                if (fo.position.y < fpos) {
                                    fblocks.clear();
                                    fb_x.clear();
                                    fb_y.clear();
                                    fobjs.clear();
                                    fpos = (int)fo.position.y;
                                }
                                fobjs.add(fo);
                            }
                        }
                    }
                }
            }
        }

        boolean didmove = false;

        // Landing is applied only while moving down or still, and didmove records it for the
        // ceiling test.
        if (fblocks.size() > 0 || fobjs.size() > 0) {
            if (gp.velocity.y >= 0) {
                gp.solidCollisionBelow(fpos);
                didmove = true;
            }
        }


        // the top case

        fblocks.clear();
        fb_x.clear();
        fb_y.clear();
        fobjs.clear();

        c1 = (int)(gp.position.x/TILE_WIDTH);
        c2 = (int)((gp.position.x+gp.w)/TILE_WIDTH);

        j = (int)(gp.position.y/TILE_HEIGHT);
        fpos = (j-1)*TILE_HEIGHT;

        float fdist = TILE_WIDTH;

        if (gp.velocity.y <= 0) {  //check blocks above
            for (int i=c1;i<=c2;i++) {
                blk = tilemap.get(iCoord(new Coordinate(i,j)));
                if (blk != null && blk.bottomSolid) {
                    Rect r = new Rect((int)(gp.position.x+1), (int)gp.position.y, (int)(gp.position.x+gp.w-1), (int)(gp.position.y+gp.h));

                    if (r.intersect(i*TILE_WIDTH, j*TILE_HEIGHT, (i+1)*TILE_WIDTH, (j+1)*TILE_HEIGHT)) {
                        // only add if its WIDER, keep the block closest to the middle
                        if (r.right-r.left-(r.bottom-r.top) > 0 && (blk.sideSolid || gp.position.y+gp.h/4 >= (j+1)*TILE_HEIGHT-7) && Math.abs((gp.position.x+gp.w/2)-(i*TILE_WIDTH+(TILE_WIDTH/2))) < fdist) {
                            fblocks.clear();
                            fb_x.clear();
                            fb_y.clear();
                            fblocks.add(blk);
                            Float x = new Float(i*TILE_WIDTH);
                            Float y = new Float(j*TILE_HEIGHT);
                            fb_x.add(x);
                            fb_y.add(y);
                            fpos = ((j+1)*TILE_HEIGHT);

                            fdist = Math.abs((gp.position.x+gp.w/2)-(i*TILE_WIDTH+(TILE_WIDTH/2)));
                        }
                    }
                }
            }
        }

            for (int i=c1;i<=c2;i++) {
                List<GameObject> li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (li != null) {
                    for (GameObject fo: li) {
                        if (fo.block != null && fo.block.bottomSolid && fo.position.y+fo.h >= fpos && fo.velocity.y-gp.velocity.y >= 0 && !fobjs.contains(fo)) {

                            Rect r = new Rect((int)(gp.position.x+1), (int)gp.position.y, (int)(gp.position.x+gp.w-1), (int)(gp.position.y+gp.h));

                            if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
                                // only add if its WIDER
                                if (r.right-r.left-(r.bottom-r.top) > 0 && (fo.block.sideSolid || gp.position.y+gp.h/4 >= fo.position.y+fo.h-(fo.h/4)) && (fo.position.y+fo.h > fpos || Math.abs((gp.position.x+gp.w/2)-(i*TILE_WIDTH+(TILE_WIDTH/2))) < fdist)) {
                                    fblocks.clear();
                                    fobjs.clear();
                                    fobjs.add(fo);
                                    fpos = (int)(fo.position.y+fo.h);
                                    fdist = Math.abs((gp.position.x+gp.w/2)-(i*TILE_WIDTH+(TILE_WIDTH/2)));
                                }
                            }
                        }
                    }
                }
            }

        if (fblocks.size() > 0 || fobjs.size() > 0) {
            // A ceiling hit is applied unless the projectile also landed and its top is less than
            // its height below the ceiling.
            if (didmove == false || (didmove == true && gp.position.y-fpos >= gp.h)) {
                gp.solidCollisionAbove(fpos);
            }
        }

        // the sides

        fblocks.clear();
        fobjs.clear();

        int i = (int)(gp.position.x/TILE_WIDTH);
        c1 = (int)(gp.position.y/TILE_HEIGHT);
        c2 = (int)((gp.position.y+gp.h)/TILE_HEIGHT);

        fpos = (i-1)*TILE_WIDTH;
        int fposy = (c2+1)*TILE_HEIGHT;

        if (gp.velocity.x <= 0) {
            for (j=c1;j<=c2;j++) {
                blk = tilemap.get(iCoord(new Coordinate(i,j)));

                if (blk != null && blk.sideSolid) {
                    Rect r = new Rect((int)gp.position.x, (int)gp.position.y, (int)(gp.position.x+gp.w), (int)(gp.position.y+gp.h-1));

                    if (r.intersect(i*TILE_WIDTH, j*TILE_HEIGHT, (i+1)*TILE_WIDTH, (j+1)*TILE_HEIGHT)) {
                        // only add if its TALLER
                        if (r.right-r.left-(r.bottom-r.top) <= 0) {
                            fblocks.add(blk);
                            fpos = (i+1)*TILE_WIDTH;
                            if (j*TILE_HEIGHT < fposy)
                                fposy = j*TILE_HEIGHT;
                        }
                    }
                }
            }
        }


        for (j=c1;j<=c2;j++) {
            List<GameObject> li = objectmap.get(iCoord(new Coordinate(i,j)));
            if (li != null) {
                for (GameObject fo: li) {
                    if (fo.block != null && fo.block.sideSolid && fo.position.x < gp.position.x+gp.w/2 && fo.position.x+fo.w >= fpos && fo.velocity.x-gp.velocity.x >= 0 && !fobjs.contains(fo)) {
                        Rect r = new Rect((int)gp.position.x, (int)gp.position.y, (int)(gp.position.x+gp.w), (int)(gp.position.y+gp.h-1));

                        if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
                            // only add if its TALLER
                            if (r.right-r.left-(r.bottom-r.top) <= 0) {
                                if (fo.position.x+fo.w > fpos) {
                                    fblocks.clear();
                                    fobjs.clear();
                                    fpos = (int)(fo.position.x+fo.w);
                                    fposy = (int)fo.position.y;
                                }
                                if (fo.position.y < fposy)
                                    fposy = (int)fo.position.y;
                                fobjs.add(fo);
                            }
                        }
                    }
                }
            }
        }

        if (fblocks.size() > 0 || fobjs.size() > 0) {
            gp.solidCollisionSide(fpos, fposy, 1, -1);
            didmove = true;
        } else
            didmove = false;

        fblocks.clear();
        fobjs.clear();

        i = (int)((gp.position.x+gp.w)/TILE_WIDTH);
        c1 = (int)(gp.position.y/TILE_HEIGHT);
        c2 = (int)((gp.position.y+gp.h)/TILE_HEIGHT);

        fpos = (i+1)*TILE_WIDTH;
        fposy = (c2+1)*TILE_HEIGHT;

        if (gp.velocity.x >= 0) {
            for (j=c1;j<=c2;j++) {
                blk = tilemap.get(iCoord(new Coordinate(i,j)));

                if (blk != null && blk.sideSolid) {
                    Rect r = new Rect((int)gp.position.x, (int)gp.position.y, (int)(gp.position.x+gp.w), (int)(gp.position.y+gp.h-1));

                    if (r.intersect(i*TILE_WIDTH, j*TILE_HEIGHT, (i+1)*TILE_WIDTH, (j+1)*TILE_HEIGHT)) {
                        // only add if its TALLER
                        if (r.right-r.left-(r.bottom-r.top) <= 0) {
                            fblocks.add(blk);
                            fpos = i*TILE_WIDTH;
                            if (j*TILE_HEIGHT < fposy)
                                fposy = j*TILE_HEIGHT;
                        }
                    }
                }
            }
        }

        for (j=c1;j<=c2;j++) {
            List<GameObject> li = objectmap.get(iCoord(new Coordinate(i,j)));
            if (li != null) {
                for (GameObject fo: li) {
                    if (fo.block != null && fo.block.sideSolid && fo.position.x > gp.position.x+gp.w/2 && fo.position.x <= fpos && fo.velocity.x-gp.velocity.x <= 0 && !fobjs.contains(fo)) {
                        Rect r = new Rect((int)gp.position.x, (int)gp.position.y, (int)(gp.position.x+gp.w), (int)(gp.position.y+gp.h-1));

                        if (r.intersect((int)fo.position.x, (int)fo.position.y, (int)(fo.position.x+fo.w), (int)(fo.position.y+fo.h))) {
                            // only add if its TALLER
                            if (r.right-r.left-(r.bottom-r.top) <= 0) {
                                if (fo.position.x < fpos) {
                                    fblocks.clear();
                                    fobjs.clear();
                                    fpos = (int)fo.position.x;
                                    fposy = (int)fo.position.y;
                                }
                                if (fo.position.y < fposy)
                                    fposy = (int)fo.position.y;
                                fobjs.add(fo);
                            }
                        }
                    }
                }
            }
        }

        // As with objects, a projectile touching walls on both sides gets only the left push.
        if ((fblocks.size() > 0 || fobjs.size() > 0) && (didmove == false || (didmove == true && gp.position.x-fpos >= gp.w))) {
            gp.solidCollisionSide(fpos, fposy, 1, 1);
        }

        return true;
    }

    /**
     * One fixed step of the world. Order: title-screen column recycling, visible blocks, effects,
     * portal queues, defeated objects, players, projectiles, then every hashed object in a margin
     * around the camera. Players move before the other objects, so objects react to the players'
     * new positions in the same step.
     */
    private void doPhysicsStep(float dt, long updatetime) {
        // on the title screen, move the column left of the camera to the end of the map
        if (onTitle) {
            boolean movedObjects = false;
            int i = (int)(cam_x/TILE_WIDTH)-1;
            for (int j = (int)(cam_y/TILE_HEIGHT); j < (int)((cam_y+cam_h)/TILE_HEIGHT)+1; j++) {
                GameBlock b = tilemap.get(iCoord(new Coordinate(i,j)));
                if (b != null) {
                    tilemap.put(iCoord(new Coordinate(i,j)), null);
                    tilemap.put(iCoord(new Coordinate(mapWidth+MAP_ZERO,j)), b);
                    movedObjects = true;
                }
            }
            if (movedObjects)
                mapWidth++;
        }

        // update the visible blocks, break apart broken ones
        for (int i = (int)(cam_x/TILE_WIDTH); i < (int)((cam_x+cam_w)/TILE_WIDTH)+1; i++) {
            for (int j = (int)(cam_y/TILE_HEIGHT); j < (int)((cam_y+cam_h)/TILE_HEIGHT)+1; j++) {
                GameBlock b = tilemap.get(iCoord(new Coordinate(i,j)));
                if (b != null) {
                    if (b.broken) {
                        if (!b.revives || (b.revives == true && b.changeTimer == b.changeTime)) {
                            fx.add(new GameFX(new Sprite(b.s.bmp, new Rect(b.s.size.left, b.s.size.top + 30, b.s.size.right, b.s.size.bottom + 30)), 0, 0, TILE_WIDTH, TILE_HEIGHT, new fPoint(i * TILE_WIDTH, j * TILE_HEIGHT), new fPoint(-100, -350), false, -1));
                            fx.add(new GameFX(new Sprite(b.s.bmp, new Rect(b.s.size.left, b.s.size.top + 30, b.s.size.right, b.s.size.bottom + 30)), 0, 0, TILE_WIDTH, TILE_HEIGHT, new fPoint(i * TILE_WIDTH, j * TILE_HEIGHT), new fPoint(100, -350), false, -1));
                            fx.add(new GameFX(new Sprite(b.s.bmp, new Rect(b.s.size.left, b.s.size.top + 30, b.s.size.right, b.s.size.bottom + 30)), 0, 0, TILE_WIDTH, TILE_HEIGHT, new fPoint(i * TILE_WIDTH, j * TILE_HEIGHT), new fPoint(-150, -150), false, -1));
                            fx.add(new GameFX(new Sprite(b.s.bmp, new Rect(b.s.size.left, b.s.size.top + 30, b.s.size.right, b.s.size.bottom + 30)), 0, 0, TILE_WIDTH, TILE_HEIGHT, new fPoint(i * TILE_WIDTH, j * TILE_HEIGHT), new fPoint(150, -150), false, -1));
                        }
                        if (!b.revives)
                            tilemap.put(iCoord(new Coordinate(i,j)), null);
                        else
                            b.update(dt);
                    } else {
                        b.update(dt);
                    }
                }
            }
        }

        // effects
        for (int z=fx.size();z>0;z--) {
            GameFX o = fx.get(z-1);
            if (!o.update(dt)) {
                fx.remove(z-1);
            } else {
                if (o.velocity != null) {
                    for (fPoint f : forces) {
                        o.velocity.add(f, dt);
                    }
                    if (o.velocity.y < MAX_VELOCITY_Y_NEG)
                        o.velocity.y = MAX_VELOCITY_Y_NEG;
                    else if (o.velocity.y > MAX_VELOCITY_Y_POS)
                        o.velocity.y = MAX_VELOCITY_Y_POS;
                    o.position.add(o.velocity, dt);
                }
                if (o.position.x + o.w < cam_x || o.position.x > cam_x + cam_w || o.position.y > cam_y + cam_h)
                    fx.remove(z-1);
            }
        }

        updateWarps(dt);

        // defeated objects fall off the screen
        for (int z=defeated.size();z>0;z--) {
            GameObject o = defeated.get(z-1);
            unlockThingFromMap(o);
            if (o.velocity != null && (((PropsActor)o.props).type != PropsActor.ActorType.DEFEATTIMER
                    || (((PropsActor)o.props).type != PropsActor.ActorType.DEFEATTIMER && o.timer <= 0))) {
                if (o.position.x + o.w >= cam_x && o.position.x <= cam_x + cam_w && o.position.y + o.h >= cam_y
                        && o.position.y <= cam_y + cam_h) {
                    checkForces(o, dt);
                    limitVerticalVelocity(o);
                    applyVelocity(o, dt);
                } else {
                    o.velocity = null;
                }
            } else if ((((PropsActor)o.props).type != PropsActor.ActorType.DEFEATTIMER && o.velocity != null)
                    || (((PropsActor)o.props).type == PropsActor.ActorType.DEFEATTIMER && o.timer > 0)) {
                o.update(dt);
            } else {
                defeated.remove(z-1);
            }
        }

        // players
        for (int i=0;i<numActivePlayers;i++) {
            GameObject o = player[i];
            if (!o.isdefeated && !o.isWarping) {
                o.update(dt);
                checkPlayerControls(i, dt);
                checkForces(o, dt);
                o.checkFriction(dt);
                limitVerticalVelocity(o);
                moveGameObject(o, dt);
                // keep the player from leaving the left edge of the camera
                if (o.position.x < cam_x - MIN_X_POSITION) {
                    o.position.x = cam_x - MIN_X_POSITION;
                    if (o.velocity.x < 0)
                        o.velocity.x = PLAYER_MAX_VELOCITY_XWALK;
                }
                updatePlayerAnim(i);
            }
        }

        // projectiles
        for (int z=projectiles.size();z>0;z--) {
            GameProjectile gp = projectiles.get(z-1);
            // A bouncevel of -1 marks projectiles that ignore gravity and keep a straight path.
            if (gp.bouncevel != -1) {
                for (fPoint f : forces) {
                    gp.velocity.add(f, dt);
                }
                if (gp.velocity.y < MAX_VELOCITY_Y_NEG)
                    gp.velocity.y = MAX_VELOCITY_Y_NEG;
                else if (gp.velocity.y > MAX_VELOCITY_Y_POS)
                    gp.velocity.y = MAX_VELOCITY_Y_POS;
            }
            moveGameProjectile(gp, dt);
            if (gp.finished) {
                int[] nf = {5};
                // A finished projectile leaves a 36 by 30 puff centred on it (offset by -18, -15)
                // before it is removed.
                fx.add(new GameFX(new Sprite(view.loadBitmap("puff_big.png"), new Rect(0, 0, 36, 30), nf, 15, true), 0, 0, TILE_WIDTH, TILE_HEIGHT, new fPoint(gp.position.x + gp.w/2 - 18, gp.position.y + gp.h/2 - 15), null, true, -1));
                projectiles.remove(z-1);
            }
        }

        // objects around the camera
        for (int i = (int)(cam_x/TILE_WIDTH)-10; i <= (int)((cam_x+cam_w)/TILE_WIDTH)+4; i++) {
            for (int j = (int)(cam_y/TILE_HEIGHT)-4; j <= (int)((cam_y+cam_h)/TILE_HEIGHT)+2; j++) {
                List<GameObject> li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (li != null) {
                    for (int z=li.size();z>0;z--) {
                        // the list can shrink while objects move
                        if (z-1 < li.size()) {
                            GameObject o = li.get(z-1);
                            // objects spanning several cells are updated once per step
                            if (o.lastupdate < updatetime) {
                                o.lastupdate = updatetime;
                                // Players are excluded because they were moved above; an object
                                // whose update returns false gets no controls or movement this
                                // step.
                                if (o.type != GameObject.GameObjType.PLAYER && !o.isWarping && o.update(dt)) {
                                    switch (o.type) {
                                        case ACTOR:
                                            checkActorControls(o, dt);
                                            break;
                                        case WARPSPAWN:
                                            checkWarpControls(o, dt);
                                            break;
                                        default:
                                            break;
                                    }
                                    switch (o.type) {
                                        case ACTOR:
                                            // Actors marked nomove have their velocity zeroed
                                            // every step, so forces never build up on them.
                                            if (o.props != null && ((PropsActor)o.props).nomove) {
                                                if (o.velocity != null) {
                                                    o.velocity.x = 0;
                                                    o.velocity.y = 0;
                                                }
                                            } else {
                                                // Floaters and on-screen bouncers set their own
                                                // vertical motion, so gravity and friction are
                                                // skipped for them.
                                                if (o.props == null || (((PropsActor)o.props).type != PropsActor.ActorType.TIMEDFLOATER
                                                        && ((PropsActor)o.props).type != PropsActor.ActorType.ONSCREENBOUNCER)) {
                                                    checkForces(o, dt);
                                                    o.checkFriction(dt);
                                                }
                                                limitVerticalVelocity(o);
                                                moveGameObject(o, dt);
                                            }
                                            updateObjectAnim(o);
                                            break;
                                        case PROJECTILE:
                                        case PLATFORM:
                                        case THING:
                                            checkForces(o, dt);
                                            o.checkFriction(dt);
                                            limitVerticalVelocity(o);
                                            moveGameObject(o, dt);
                                            updateObjectAnim(o);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints one frame in back-to-front order: camera clamp, background, portals and their
     * travellers, blocks, other objects, defeated objects, players, effects, projectiles, black
     * bars beyond the map, title text, overlays, score sparks and the HUD.
     */
    public void draw(Canvas c) {
        if (suspended) { c.drawColor(Color.DKGRAY); return; }

        long drawtime = System.currentTimeMillis();

        List<GameObject> li;

        // keep the camera inside the map
        if (!wrapOn) {
            // The camera is kept inside the map here, not in update, so between frames update can
            // see a cam_x beyond the limits, such as after auto-scroll.
            if (cam_x < MAP_ZERO*TILE_WIDTH)
                this._setCameraX(MAP_ZERO*TILE_WIDTH);
            else if (cam_x + cam_w >= (mapWidth + MAP_ZERO) * TILE_WIDTH)
                this._setCameraX(((mapWidth + MAP_ZERO) * TILE_WIDTH) - cam_w);
        }

        // The background ignores the camera and is stretched to two view-sized copies side by
        // side.
        if (backBmp != null) {
            drawBack.top = 0;
            drawBack.bottom = view.getHeight();
            for (int z=0;z<2;z++) {
                drawBack.left = view.getWidth() * z;
                drawBack.right = view.getWidth() * z + view.getWidth();
                c.drawBitmap(backBmp, backRect, drawBack, null);
            }
        }

        // warp portals and the objects travelling through them
        for (int i = (int) (cam_x / TILE_WIDTH); i <= (int) ((cam_x+cam_w) / TILE_WIDTH); i++) {
            for (int j = (int) (cam_y / TILE_HEIGHT); j <= (int) ((cam_y+cam_h)/ TILE_HEIGHT); j++) {
                li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (li != null) {
                    for (GameObject o : li) {
                        // The lastdraw stamp stops an object that spans several cells from being
                        // drawn once per cell.
                        if (o.type == GameObject.GameObjType.WARPSPAWN && o.lastdraw < drawtime) {
                            o.lastdraw = drawtime;

                            if (((PropsWarpSpawn)o.props).spawning.size() > 0) {
                                for (GameObject wo : ((PropsWarpSpawn)o.props).spawning) {
                                    wo.draw(c, screenRect(wo.position.x-wo.x_off, wo.position.y-wo.y_off-wo.y_extra_off, wo.position.x+wo.x_off+wo.w, wo.position.y-wo.y_extra_off+wo._h), wo.draw_mirror, !drawPaused, drawtime);
                                }
                            }
                            if (((PropsWarpSpawn)o.props).warping.size() > 0) {
                                for (GameObject wo : ((PropsWarpSpawn)o.props).warping) {
                                    wo.draw(c, screenRect(wo.position.x-wo.x_off, wo.position.y-wo.y_off-wo.y_extra_off, wo.position.x+wo.x_off+wo.w, wo.position.y-wo.y_extra_off+wo._h), wo.draw_mirror, !drawPaused, drawtime);
                                }
                            }

                            int bump_off = 0;
                            if (o.block != null)
                                bump_off = (int)o.block.Bumped;

                            // Near a wrap edge the object is drawn twice; only the shifted copy
                            // advances the animation, so it moves on once per frame.
                            if (wrapOn) {
                                // near a wrap edge, also draw the copy on the other side
                                if (o.position.x+o.w/2 >= ((wrapAt+MAP_ZERO)*TILE_WIDTH)-TILE_WIDTH/2) {
                                    o.draw(c, screenRect(o.position.x-o.x_off-(wrapAt*TILE_WIDTH), o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off-(wrapAt*TILE_WIDTH)+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, !drawPaused, drawtime);
                                    o.draw(c, screenRect(o.position.x-o.x_off, o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, false, drawtime);
                                } else if (o.position.x+o.w/2 <= (MAP_ZERO*TILE_WIDTH)+(TILE_WIDTH/2)) {
                                    o.draw(c, screenRect(o.position.x-o.x_off+(wrapAt*TILE_WIDTH), o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off+(wrapAt*TILE_WIDTH)+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, !drawPaused, drawtime);
                                    o.draw(c, screenRect(o.position.x-o.x_off, o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, false, drawtime);
                                } else {
                                    o.draw(c, screenRect(o.position.x-o.x_off, o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, !drawPaused, drawtime);
                                }
                            } else {
                                o.draw(c, screenRect(o.position.x-o.x_off, o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, !drawPaused, drawtime);
                            }
                        }
                    }
                }
            }
        }


        // blocks
        for (int i = (int) (cam_x / TILE_WIDTH); i < (int) ((cam_x+cam_w)/ TILE_WIDTH)+1; i++) {
            for (int j = (int) (cam_y / TILE_HEIGHT); j < (int) ((cam_y+cam_h)/ TILE_HEIGHT)+1; j++) {
                GameBlock b = tilemap.get(iCoord(new Coordinate(i,j)));

                // A block is drawn moved by its Bumped offset, and a reviving block stays hidden
                // until its timer is full.
                if (b != null && (!b.revives || (b.revives == true && b.changeTimer == b.changeTime)))
                    b.draw(c, screenRect(i * TILE_WIDTH, j * TILE_HEIGHT+(int)b.Bumped, (i + 1) * TILE_WIDTH, (j + 1) * TILE_HEIGHT+(int)b.Bumped), drawtime);
            }
        }

        // all other non-player objects
        for (int i = (int) (cam_x / TILE_WIDTH); i <= (int) ((cam_x+cam_w)/ TILE_WIDTH); i++) {
            for (int j = (int) (cam_y / TILE_HEIGHT); j <= (int) ((cam_y+cam_h)/ TILE_HEIGHT); j++) {
                li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (li != null) {
                    for (GameObject o : li) {
                        // Portals drawn in the first pass already carry this frame's stamp, so
                        // they are not drawn again here.
                        if (o.lastdraw < drawtime && o.type != GameObject.GameObjType.PLAYER) {
                            o.lastdraw = drawtime;

                            int bump_off = 0;
                            if (o.block != null)
                                bump_off = (int)o.block.Bumped;

                            if (wrapOn) {
                                if (o.position.x+o.w/2 >= ((wrapAt+MAP_ZERO)*TILE_WIDTH)-TILE_WIDTH/2) {
                                    o.draw(c, screenRect(o.position.x-o.x_off-(wrapAt*TILE_WIDTH), o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off-(wrapAt*TILE_WIDTH)+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, !drawPaused, drawtime);
                                    o.draw(c, screenRect(o.position.x-o.x_off, o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, false, drawtime);
                                } else if (o.position.x+o.w/2 <= (MAP_ZERO*TILE_WIDTH)+(TILE_WIDTH/2)) {
                                    o.draw(c, screenRect(o.position.x-o.x_off+(wrapAt*TILE_WIDTH), o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off+(wrapAt*TILE_WIDTH)+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, !drawPaused, drawtime);
                                    o.draw(c, screenRect(o.position.x-o.x_off, o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, false, drawtime);
                                } else {
                                    o.draw(c, screenRect(o.position.x-o.x_off, o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, !drawPaused, drawtime);
                                }
                            } else {
                                o.draw(c, screenRect(o.position.x-o.x_off, o.position.y-o.y_off-o.y_extra_off+bump_off, o.position.x+o.x_off+o.w, o.position.y-o.y_extra_off+o._h+bump_off), o.draw_mirror, !drawPaused, drawtime);
                            }
                        }
                    }
                }
            }
        }


        // Defeated objects are drawn without the bump offset or wrap copies.
        for (GameObject o : defeated) {
            o.draw(c, screenRect(o.position.x-o.x_off, o.position.y-o.y_off-o.y_extra_off, o.position.x+o.x_off+o.w, o.position.y-o.y_extra_off+o._h), o.draw_mirror, !drawPaused, drawtime);
        }

            for (int i = 0; i < numActivePlayers; i++) {
                GameObject p = player[i];

                // Defeated players are hidden except the one in a solo defeat, which is shown
                // falling.
                if ((!p.isdefeated || p == soloDefeatObj) && !p.isWarping) {

                    if (wrapOn) {
                        if (p.position.x+p.w/2 >= ((wrapAt+MAP_ZERO)*TILE_WIDTH)-TILE_WIDTH/2) {
                            p.draw(c, screenRect(p.position.x-p.x_off-(wrapAt*TILE_WIDTH), p.position.y-p.y_off-p.y_extra_off, p.position.x+p.x_off-(wrapAt*TILE_WIDTH)+p.w, p.position.y-p.y_extra_off+p._h), p.draw_mirror, !drawPaused, drawtime);
                            p.draw(c, screenRect(p.position.x-p.x_off, p.position.y-p.y_off-p.y_extra_off, p.position.x+p.x_off+p.w, p.position.y-p.y_extra_off+p._h), p.draw_mirror, false, drawtime);
                        } else if (p.position.x+p.w/2 <= (MAP_ZERO*TILE_WIDTH)+(TILE_WIDTH/2)) {
                            p.draw(c, screenRect(p.position.x-p.x_off+(wrapAt*TILE_WIDTH), p.position.y-p.y_off-p.y_extra_off, p.position.x+p.x_off+(wrapAt*TILE_WIDTH)+p.w, p.position.y-p.y_extra_off+p._h), p.draw_mirror, !drawPaused, drawtime);
                            p.draw(c, screenRect(p.position.x-p.x_off, p.position.y-p.y_off-p.y_extra_off, p.position.x+p.x_off+p.w, p.position.y-p.y_extra_off+p._h), p.draw_mirror, false, drawtime);
                        } else {
                            p.draw(c, screenRect(p.position.x-p.x_off, p.position.y-p.y_off-p.y_extra_off, p.position.x+p.x_off+p.w, p.position.y-p.y_extra_off+p._h), p.draw_mirror, !drawPaused, drawtime);
                        }
                    } else {
                        p.draw(c, screenRect(p.position.x-p.x_off, p.position.y-p.y_off-p.y_extra_off, p.position.x+p.x_off+p.w, p.position.y-p.y_extra_off+p._h), p.draw_mirror, !drawPaused, drawtime);
                    }
                }
            }

        // Effects whose draw returns false are removed during drawing.
        for (int z=fx.size();z>0;z--) {
            GameFX o = fx.get(z-1);
            if (!o.draw(c, screenRect(o.position.x - o.x_off, o.position.y - o.y_off, o.position.x + o.x_off + o.w, o.position.y + o.h), o.draw_mirror, drawtime))
                  fx.remove(z-1);
        }

        for (GameProjectile gp : projectiles) {
            gp.draw(c, screenRect(gp.position.x-gp.x_off, gp.position.y-gp.y_off, gp.position.x+gp.x_off+gp.w, gp.position.y+gp.h), gp.draw_mirror, drawtime);
        }

        // fill blank screen...
        if (cam_x < MAP_ZERO*TILE_WIDTH)
            c.drawRect(truescreenRect(cam_x, cam_y, MAP_ZERO*TILE_WIDTH, cam_y + cam_h), npaint);
        if (cam_x + cam_w >= (mapWidth+MAP_ZERO)*TILE_WIDTH)
            c.drawRect(truescreenRect((mapWidth+MAP_ZERO)*TILE_WIDTH, cam_y, cam_x + cam_w, cam_y + cam_h), npaint);

        // The text's vertical centre is placed at the chosen height by subtracting half of descent
        // plus ascent; ascent is negative, so this moves the baseline down. Each newline starts a
        // new line one font height (descent minus ascent) lower.
        if (title.length() > 0) {
            int y;
            if (title_pos == -1) {
                y = (int)(c.getHeight() / 8*1 - (titleFontPaint.descent() + titleFontPaint.ascent()) / 2);
            } else if (title_pos == 1) {
                y = (int)(c.getHeight()/8*7 - (titleFontPaint.descent() + titleFontPaint.ascent()) / 2);
            } else {
                y = (int)(c.getHeight()/2 - (titleFontPaint.descent() + titleFontPaint.ascent()) / 2);
            }

            String[] pieces = title.split("\n");
            for (String s: pieces) {
                c.drawText(s, c.getWidth()/2, y, titleFontPaint);
                y = (int)(y + (titleFontPaint.descent() - titleFontPaint.ascent()));
            }
        }


        // Overlays use their sprite's natural size when either posw or posh is -1; HashMap order
        // decides which overlay is drawn on top.
        for (String key : overlay.keySet()) {
            GameOverlay go = overlay.get(key);
            if (go.posw == -1 || go.posh == -1)
                go.s.draw(c, 0, 0, screenRect((int)go.xpos, (int)go.ypos, (int)(go.xpos+go.s.size.right), (int)(go.ypos+go.s.size.bottom)), false, !drawPaused, drawtime);
            else
                go.s.draw(c, 0, 0, screenRect((int)go.xpos, (int)go.ypos, (int)(go.xpos+go.posw), (int)(go.ypos+go.posh)), false, !drawPaused, drawtime);
        }

        // Each spark draws frame cframe from a horizontal strip, and its box grows with enlarge: 2
        // units further left, 4 further right, 1 up and 2 down.
        for (GameSpark gs : gamesparks) {
            Rect src = new Rect(gs.sx+gs.sw*gs.cframe,gs.sy,gs.sx+gs.sw*(gs.cframe+1),gs.sy+gs.sh);
            Rect dst = screenRect((int)(gs.position.x - (gs.enlarge*2)), (int)(gs.position.y - gs.enlarge), (int)(gs.position.x + gs.w + (gs.enlarge*4)), (int)(gs.position.y + gs.h + (gs.enlarge*2)));
            c.drawBitmap(gs.s, src, dst, gs.p);
        }

        // The current score is drawn top centre except in easy mode; the high score and lives are
        // drawn top left.
        if (drawScore) {
            if (!easy)
                view.drawNumber(c, curScore, view.getWidth()/2, view.tileHeight/4, scoreEnlarge);
            view.drawSmallWord(c, "HIGH", view.tileWidth, view.tileHeight/4, 0);
            view.drawNumber(c, maxScore, view.tileWidth, view.tileHeight*3/2, 0);

            view.drawSmallWord(c, "LIVES", view.tileWidth*6, view.tileHeight/4, 0);
            view.drawNumber(c, nLives, view.tileWidth*7, view.tileHeight*3/2, 0);
        }
    }

    // world coordinates to screen coordinates, including the camera shake
    private Rect screenRect(float x1, float y1, float x2, float y2) {
        return new Rect((int)((x1-cam_x)*(draw_w/cam_w))+draw_x, (int)((y1-cam_y)*(draw_h/cam_h))+draw_y+(int)(cam_yoff), (int)((x2-cam_x)*(draw_w/cam_w))+draw_x, (int)((y2-cam_y)*(draw_h/cam_h))+draw_y+(int)(cam_yoff));
    }

    private Rect truescreenRect(float x1, float y1, float x2, float y2) {
        return new Rect((int)((x1-cam_x)*(draw_w/cam_w))+draw_x, (int)((y1-cam_y)*(draw_h/cam_h))+draw_y, (int)((x2-cam_x)*(draw_w/cam_w))+draw_x, (int)((y2-cam_y)*(draw_h/cam_h))+draw_y);
    }

    /**
     * Moves an object by velocity times dt with these exceptions: force-immune objects never move;
     * a ground pause ends, along with the stomp, as soon as the speed turns downward, zeroing it
     * and nudging the object 2 px down; tempPause counts down in milliseconds while the object
     * stands still.
     */
    private void applyVelocity(GameObject o, float dt) {
        if (o.forcesImmune)
            return;

        if (o.groundPause && o.velocity.y > 0) {
            o.isStomping = false;
            o.groundPause = false;
            o.velocity.y = 0;
            o.position.y += 2;
        }

        if (o.tempPause > 0) {
            o.tempPause -= 1000*dt;
            return;
        }

        // paused vertically: only move along x
        if (o.groundPause || (o.airPause && o.velocity.y <= 0)) {
            float f = o.velocity.y;
            o.velocity.y = 0;
            o.position.add(o.velocity, dt);
            o.velocity.y = f;
            return;
        }

        o.position.add(o.velocity, dt);
    }

    /**
     * Adds every force times dt to the velocity unless there are no forces, the object or its
     * block is force-immune, or it is temporarily paused.
     */
    private void checkForces(GameObject o, float dt) {
        if (forces == null) return;
        if (o.forcesImmune) return;

        if (o.block != null && o.block.forcesImmune) return;

        if (o.tempPause > 0) return;

        if (o.velocity != null) {
            for (fPoint f : forces) {
                o.velocity.add(f, dt);
            }

            // stomp!!!!
            if (o.props != null && o.type == GameObject.GameObjType.PLAYER && o.isStomping) {
                if (o.velocity.y > 0) // speed up!
                    o.velocity.y = PLAYER_STOMPING_VELOCITY;
            }
        }
    }

    // go "BAM!"
    public void doBAM() {
        shakeCamera();
        for (int i = (int) (cam_x / TILE_WIDTH); i <= (int) ((cam_x+cam_w)/ TILE_WIDTH); i++) {
            for (int j = (int) (cam_y / TILE_HEIGHT); j <= (int) ((cam_y+cam_h)/ TILE_HEIGHT); j++) {
                List<GameObject> li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (li != null) {
                    for (int z=li.size();z>0;z--) {
                        GameObject o = li.get(z-1);
                        if (o.onPlatform && (o.type == GameObject.GameObjType.ACTOR || o.type == GameObject.GameObjType.PLAYER)) {

                            if (o.velocity.x > 0) {
                                o.stunbump(null, BUMP_XVELOCITY, o.position.x, o.w);
                            } else if (o.velocity.x < 0) {
                                o.stunbump(null, -BUMP_XVELOCITY, o.position.x, o.w);
                            } else {
                                if ((z+i+j)%2 == 0)
                                    o.stunbump(null, BUMP_XVELOCITY, o.position.x, o.w);
                                else
                                    o.stunbump(null, -BUMP_XVELOCITY, o.position.x, o.w);
                            }
                        }
                    }
                }
            }
        }
        playSound("SFX_BAM");
    }

    // check if there's an item on the hash...
    public boolean thereIs(String label) {
        boolean ret = false;
        for (int i = (int) (cam_x / TILE_WIDTH); i <= (int) ((cam_x+cam_w)/ TILE_WIDTH); i++) {
            for (int j = (int) (cam_y / TILE_HEIGHT); j <= (int) ((cam_y+cam_h)/ TILE_HEIGHT); j++) {
                List<GameObject> li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (li != null) {
                    for (GameObject o : li) {
                        if (o.label.equalsIgnoreCase(label))
                            return true;
                    }
                }
            }
        }
        return ret;
    }

    private void updateObjectAnim(GameObject o) {
        o.s.setAnim(o.anim, o.animloop);
    }

    /**
     * Picks the player's animation. In the air: stomp, rising skip, wall slide, otherwise jump. On
     * the ground: skid with dust when pressing against the motion, run when faster than walking or
     * pushing with run held on slippery ground, walk, or stand. Ducking shows the dash move on the
     * ground or the jump frame in the air, otherwise the duck, with dust while sliding. A second
     * jump and a stun override the result, and facing follows velocity or the held direction.
     */
    private void updatePlayerAnim(int nplay) {
        GameObject p = player[nplay];

        if (p.isdefeated)
            return;

        if (!p.isDucking) {
            if (!p.onPlatform) {
                if (p.isStomping) {
                    p.s.setAnim(PLAYER_ANIM_STOMPING, false);
                } else if (p.isAirSkipping && p.velocity.y < 0) {
                    p.s.setAnim(PLAYER_ANIM_SKIPPING, false);
                } else if (p.onWall != 0) {
                    p.s.setAnim(PLAYER_ANIM_WALLSLIDE, true);
                } else {
                    p.s.setAnim(PLAYER_ANIM_JUMPING, true);
                }
            } else {
                // Reading the keys here uses whatever the autopilot wrote this step, so title and
                // level-end runs animate like real input.
                if ((input.keyPressed(GameInput.KEY_LEFT, nplay) && p.velocity.x > 0) || (input.keyPressed(GameInput.KEY_RIGHT, nplay) && p.velocity.x < 0)) {
                    p.s.setAnim(PLAYER_ANIM_SKIDDING, true);
                    p.dustSkid();
                } else if (!controlsPaused && (Math.abs(p.velocity.x) > PLAYER_MAX_VELOCITY_XWALK || (p.friction < FRICTION_NORMAL && input.keyPressed(GameInput.KEY_ACTN, nplay) && (input.keyPressed(GameInput.KEY_LEFT, nplay) || input.keyPressed(GameInput.KEY_RIGHT, nplay))))) {
                    p.s.setAnim(PLAYER_ANIM_RUNNING, true);
                } else if (p.velocity.x != 0) {
                    p.s.setAnim(PLAYER_ANIM_WALKING, true);
                } else {
                    p.s.setAnim(PLAYER_ANIM_STANDING, true);
                }
            }
        } else {
            if (p.isDashing) {
                // dash
                if (p.jumpNumber == 0) {
                    p.s.setAnim(PLAYER_ANIM_SPECIAL, false);
                    p.dustSkid();
                } else {
                    p.s.setAnim(PLAYER_ANIM_JUMPING, false);
                }
            } else {
                p.s.setAnim(PLAYER_ANIM_DUCKING, true);

                if (p.velocity.x != 0 && p.onPlatform) {
                    p.dustSkid();
                }
            }
        }

        if (p.jumpNumber >= 2 && !p.isStomping)
            p.s.setAnim(PLAYER_ANIM_SPECIAL, false);

        if (p.stunned && !p.isDucking)
            p.s.setAnim(PLAYER_ANIM_STUNNED, true);

        // draw_mirror true means facing right; while still and not on a wall, the held direction
        // key decides the facing.
        if (p.velocity.x > 0 || (p.onWall == 0 && p.velocity.x == 0 && input.keyPressed(GameInput.KEY_RIGHT, nplay))) {
            p.draw_mirror = true;
        } else if (p.velocity.x < 0 || (p.onWall == 0 && p.velocity.x == 0 && input.keyPressed(GameInput.KEY_LEFT, nplay))) {
            p.draw_mirror = false;
        }
    }

    /**
     * Per-type movement rules for actors. Walkers and powerups move at a constant speed in their
     * facing. Hoppers stand still on the ground, drift and get extra vertical acceleration in the
     * air, and hop again with vel_constant.y each time their timer runs out. Floaters and
     * on-screen bouncers set their own vertical motion.
     */
    private void checkActorControls(GameObject o, float dt) {
        if (o.type != GameObject.GameObjType.ACTOR || o.props == null || ((PropsActor)o.props).nomove)
            return;

        if (o.stunned) {
            // no new motion while stunned
        }
        else {
            if (((PropsActor)o.props).type == PropsActor.ActorType.BASICWALKER || ((PropsActor)o.props).type == PropsActor.ActorType.POWERUP) {
                if (((PropsActor)o.props).vel_constant != null) {
                    o.velocity.x = ((PropsActor)o.props).vel_constant.x*o.xdir;
                }
            } else if (((PropsActor)o.props).type == PropsActor.ActorType.BASICHOPPER) {
                if (o.onPlatform) {
                    o.velocity.x = 0;
                } else {
                    if (((PropsActor)o.props).vel_constant != null) {
                        o.velocity.x = ((PropsActor)o.props).vel_constant.x*o.xdir;
                        o.velocity.y += ((PropsActor)o.props).vel_constant.y*dt;
                    }
                }
                // hop again when the timer runs out
                if (o.timer <= 0) {
                    if (((PropsActor)o.props).vel_constant != null && o.onPlatform)
                        o.velocity.y = ((PropsActor)o.props).vel_constant.y;
                    o.timer = ((PropsActor)o.props)._timer;
                }
            } else if (((PropsActor)o.props).type == PropsActor.ActorType.TIMEDFLOATER) {
                // bob up and down
                if (((PropsActor)o.props).vel_constant != null) {
                    // The floater swings its vertical speed between vel_constant.y and its
                    // negative at 400 px/s², turning back at each end; with vel_constant.y -100 it
                    // takes 0.5 s to go from rising at 100 to sinking at 100. When its timer runs
                    // out, damageActor is called with its bumpDamageProp.
                    if (o.ydir == 0) {
                        o.ydir = -1;
                        o.velocity.y = ((PropsActor)o.props).vel_constant.y;
                    } else if (o.ydir < 0) {
                        o.velocity.y += 400*dt;
                        if (o.velocity.y >= -((PropsActor)o.props).vel_constant.y)
                            o.ydir = 1;
                    } else if (o.ydir > 0) {
                        o.velocity.y -= 400*dt;
                        if (o.velocity.y <= ((PropsActor)o.props).vel_constant.y)
                            o.ydir = -1;
                    }
                    o.velocity.x = ((PropsActor)o.props).vel_constant.x*o.xdir;
                    if (o.timer <= 0)
                        o.damageActor(((PropsActor)o.props).bumpDamageProp, 0, 0, null);
                }
            }  else if (((PropsActor)o.props).type == PropsActor.ActorType.ONSCREENBOUNCER) {
                // bounce between the top and bottom of the camera
                o.airPause = false;
                if (((PropsActor)o.props).vel_constant != null) {
                    if (o.ydir == 0) {
                        o.ydir = -1;
                        o.velocity.y = ((PropsActor)o.props).vel_constant.y;
                    } else if (o.ydir == -1 && o.velocity.y != ((PropsActor)o.props).vel_constant.y) {
                        o.ydir = 1;
                        o.velocity.y = -((PropsActor)o.props).vel_constant.y;
                    } else if (o.ydir == 1 && o.velocity.y != -((PropsActor)o.props).vel_constant.y) {
                        o.ydir = -1;
                        o.velocity.y = ((PropsActor)o.props).vel_constant.y;
                    }

                    if (o.position.y < cam_y && o.velocity.y < 0) {
                        o.ydir = 1;
                        o.velocity.y = -((PropsActor)o.props).vel_constant.y;
                    } else if (o.position.y > cam_y + cam_h && o.velocity.y > 0) {
                        o.ydir = -1;
                        o.velocity.y = ((PropsActor)o.props).vel_constant.y;
                    }
                    o.velocity.x = ((PropsActor)o.props).vel_constant.x*o.xdir;
                }
            }
        }

        // xdir and facing follow the sign of the horizontal speed and are left unchanged when it
        // is zero.
        if (o.velocity != null) {
            if (o.velocity.x != 0)
                o.xdir = (int)Math.signum(o.velocity.x);
            if (o.velocity.x > 0)
                o.draw_mirror = true;
            else if (o.velocity.x < 0)
                o.draw_mirror = false;
        }

    }

    // give a player and a powerup name, change it!
    public void powerupPlayer(GameObject p, String powername, GameObject o) {
        for (PropsPlayer pwr: playerprops) {
            if (pwr.label.equalsIgnoreCase(powername)) {
                if (((PropsPlayer)p.props).label == pwr.label || ((PropsPlayer)p.props).damageProp == pwr) {
                    playSound("Player_1Up_J&M");
                    addScore(5, o.position.x+o.w/2, o.position.y+o.h/2);
                } else {
                    soloChangeProps(p, pwr, 125, 750, false);
                    p.invulnerable = -1;

                    playSound("Player_Powerup_SMB3");
                    addScore(5, o.position.x+o.w/2, o.position.y+o.h/2);
                }
                return;
            }
        }
        if (o != null && o.props != null) {
            if (!((PropsActor)o.props).onPickup.equals("")) {
                lua.execute("__onPickup", ((PropsActor)o.props).onPickup);
            } else {
                playSound("SFX_Coin_J&M");
                addScore(1, o.position.x+o.w/2, o.position.y+o.h/2);
            }
        } else {
            GameObject at = (o != null) ? o : p;
            playSound("SFX_Coin_J&M");
            addScore(1, at.position.x+at.w/2, at.position.y+at.h/2);
        }


        notifyDirector("onPowerup", p, o);
    }

    /**
     * A new game starts with 25 points, which is also about 25 seconds of time, as the starting
     * high score and the restore snapshot.
     */
    public void resetScore() {
        curScore = 25;
        maxScore = curScore;
        curRank = 0;
        restore_curScore = curScore;
        restore_maxScore = maxScore;
    }

    // the score counts down once a second, at zero the player is defeated
    public void updateCountDown(float dt) {
        if (onTitle)
            return;

        countDown += 1000*dt;
            if (countDown > 1000) {
                if (!easy)
                    curScore--;
                if (curScore < 0) {
                    curScore = 0;
                    player[0].defeatPlayer(null);
                }
                countDown -= 1000;
                if (curScore <= 5) {
                    if (warningSound > curScore) {
                        warningSound = curScore;
                        scoreEnlarge = (int) (view.tileWidth*0.4);
                        switch (curScore) {
                            case 0: playSound("Player_TimeOut_6of6sec_Sonic"); break;
                            case 1: playSound("Player_TimeOut_5of6sec_Sonic"); break;
                            case 2: playSound("Player_TimeOut_4of6sec_Sonic"); break;
                            case 3: playSound("Player_TimeOut_3of6sec_Sonic"); break;
                            case 4: playSound("Player_TimeOut_2of6sec_Sonic"); break;
                            case 5: playSound("Player_TimeOut_1of6sec_Sonic"); break;
                            default: break;
                        }


                    }
                } else
                    warningSound = 99;
            }
    }

    /**
     * Enlarges the score display, adds s, re-enables the warnings, and raises the high score if
     * passed. A floating number spark is centred on (x, y) in a 36 by 30 box; its source row in
     * the score sheet is s*10 px for values below 12 and row 170 for larger ones, and it is 15 px
     * wide for single digits and 20 otherwise.
     */
    public void addScore(int s, float x, float y) {
        scoreEnlarge = (int)(view.tileWidth*0.4);
        curScore += s;
        warningSound = 99;
        if (curScore > maxScore)
            maxScore = curScore;

        int w = 15;

        if (s < 10)
            gamesparks.add(new GameSpark(view.bmpScore, x-18, y-15, 36, 30, 0, s*10, w, 10, 0, 20, 1, 20));
        else {
            w = 20;
            if (s < 12)
                gamesparks.add(new GameSpark(view.bmpScore, x-18, y-15, 36, 30, 0, s*10, w, 10, 0, 20, 1, 20));
            else
                gamesparks.add(new GameSpark(view.bmpScore, x-18, y-15, 36, 30, 0, 17*10, w, 10, 0, 20, 1, 20));
        }
    }

    public void rankUp() {
        rankEnlarge = 14;
        curRank++;
        playSound("Player_1Up_J&M");
    }

    /**
     * Restores the default prop and clears the player state flags, timer and velocity for every
     * slot, and sets each slot's defeated flag from numActivePlayers. Positions are not reset
     * here.
     */
    public void resetPlayers() {
        for (int i=0;i<NUM_PLAYERS;i++) {
            if (i > numActivePlayers) {
                player[i].isdefeated = true;
            } else
                player[i].isdefeated = false;
            player[i].invulnerable = -1;
            player[i].timer = 0;
            player[i].isAirSkipping = false;
            player[i].isDashing = false;
            player[i].isDucking = false;
            player[i].isStomping = false;
            player[i].isWarping = false;
            player[i].velocity.x = 0;
            player[i].velocity.y = 0;

            player[i].updatePlayerProps(defaultPlayerProp);
        }
    }

    /**
     * Writes simulated key states into the input object for player nplay, which
     * checkPlayerControls then reads like real input. On the title screen players run right,
     * holding run while left of the camera's middle, and about every second (plus or minus half a
     * second, timed with the player's timer field) jump with a one-in-four chance. When the level
     * is done they run right; with the automatic controller on they run in its direction and jump
     * as it says.
     */
    private void updateAutoControls(int nplay) {

        if (onTitle) {
                // players run right and jump at random on the title screen
                Random r = new Random();
                PLAYER_JUMP_VELOCITY = PLAYER_JUMP_VELOCITY_ORIG+120;
                input.keyPressed(GameInput.KEY_LEFT, nplay, false);
                input.keyPressed(GameInput.KEY_RIGHT, nplay, true);
                if (player[nplay].position.x < cam_x+cam_w/2f)
                    input.keyPressed(GameInput.KEY_ACTN, nplay, true);
                else
                    input.keyPressed(GameInput.KEY_ACTN, nplay, false);

                if (lastTick > player[nplay].timer + TITLE_CHECK_TIME + r.nextInt(1000)-500) {

                    if (r.nextInt(4) == 0)
                        input.keyPressed(GameInput.KEY_JUMP, nplay, true);
                    else
                        input.keyPressed(GameInput.KEY_JUMP, nplay, false);

                    player[nplay].timer = lastTick;
                }

        } else if (levelDone) {
            input.keyPressed(GameInput.KEY_ACTN, nplay, true);
            input.keyPressed(GameInput.KEY_LEFT, nplay, false);
            input.keyPressed(GameInput.KEY_RIGHT, nplay, true);
        } else if (auto_con.on) {

            input.keyPressed(GameInput.KEY_ACTN, nplay, true);

            // Just after a wall jump the direction keys are left alone.
            if (!player[nplay].didWallJump) {
                if (auto_con.dir[nplay] == GameAutoController.LEFT) {
                    input.keyPressed(GameInput.KEY_LEFT, nplay, true);
                    input.keyPressed(GameInput.KEY_RIGHT, nplay, false);
                } else {
                    input.keyPressed(GameInput.KEY_LEFT, nplay, false);
                    input.keyPressed(GameInput.KEY_RIGHT, nplay, true);
                }
            }

            if (auto_con.jump[nplay])
                input.keyPressed(GameInput.KEY_JUMP, nplay, true);
            else
                input.keyPressed(GameInput.KEY_JUMP, nplay, false);
        }
    }

    /**
     * Reads input for one player and turns it into motion. Stunned, warping or control-paused
     * players are skipped. It handles facing, the invisibility power, shooting on each fresh press
     * of the run key, horizontal acceleration, jumping and jump cut-off, ducking and stomping.
     */
    private void checkPlayerControls(int nplay, float dt) {
        GameObject p = player[nplay];
        if (p.isWarping || p.stunned)
            return;

        if (controlsPaused)
            return;

          updateAutoControls(nplay);

          if (p.velocity.x == 0 && p.onWall == 0 && p.s.ca == PLAYER_ANIM_STANDING) {
              if (input.keyPressed(GameInput.KEY_LEFT, nplay))
                  p.draw_mirror = false;
              else if (input.keyPressed(GameInput.KEY_RIGHT, nplay))
                  p.draw_mirror = true;
          }

          // invisibility power: visible while running
          if (p.props != null && ((PropsPlayer)p.props).specPowerType == PropsPlayer.SpecPower.INVIS) {
              if (input.keyPressed(GameInput.KEY_ACTN, nplay)) {
                  if (p.s.paint != null) {
                      playSound("Player_Poof");
                      p.s.paint = null;
                  }
              } else {
                  if (p.s.paint != invisPaint) {
                      playSound("Player_Poof");
                      p.s.paint = invisPaint;
                  }
              }
          }

          // Shooting is edge-triggered: releasing the run key arms readyShoot, and the next press
          // fires once.
          if (!input.keyPressed(GameInput.KEY_ACTN, nplay))
              p.readyShoot = true;
          else if (p.readyShoot && p.props != null && ((PropsPlayer)p.props).canShoot) {
              p.shoot();
              p.readyShoot = false;
          }

          // Horizontal input applies only when not stomping, not on a wall, and not ducking on the
          // ground. Holding run (KEY_ACTN) accelerates at PLAYER_ACCEL_XRUN up to 250 px/s. Just
          // after a wall jump it is 450 px/s² up to 125. Otherwise it is 800 px/s² up to 125.
          if (!p.isStomping && p.onWall == 0 && (!p.isDucking || !p.onPlatform)) {
                    if (input.keyPressed(GameInput.KEY_LEFT, nplay) && p.velocity.x > -PLAYER_MAX_VELOCITY_XRUN)
                    {
                        if (input.keyPressed(GameInput.KEY_ACTN, nplay)) {
                            // Pressing against the current motion only brakes while airborne; on
                            // the ground friction does the slowing. On slippery ground running
                            // builds up at 0.4 of the normal rate, 400 px/s² instead of 1000.
                            if (p.velocity.x > 0) {
                                if (!p.onPlatform)
                                    p.velocity.x -= PLAYER_ACCEL_XRUN*dt;
                            } else {
                                float slip_rate;
                                if (p.friction < FRICTION_NORMAL)
                                    slip_rate = 0.4f;
                                else
                                    slip_rate = 1;
                                p.velocity.x -= PLAYER_ACCEL_XRUN*slip_rate*dt;
                            }
                            if (p.velocity.x < -PLAYER_MAX_VELOCITY_XRUN)
                                p.velocity.x = -PLAYER_MAX_VELOCITY_XRUN;
                        } else if (p.didWallJump)
                        {
                            if (p.velocity.x > -PLAYER_MAX_VELOCITY_XWALLJUMP) {
                                if (p.velocity.x > 0) {
                                    if (!p.onPlatform)
                                        p.velocity.x -= PLAYER_ACCEL_XWALLJUMP*dt;
                                } else
                                    p.velocity.x -= PLAYER_ACCEL_XWALLJUMP*dt;
                                if (p.velocity.x < -PLAYER_MAX_VELOCITY_XWALLJUMP)
                                    p.velocity.x = -PLAYER_MAX_VELOCITY_XWALLJUMP;
                            }
                        } else
                        {
                            if (p.velocity.x > -PLAYER_MAX_VELOCITY_XWALK)
                            {
                                if (p.velocity.x > 0) {
                                    if (!p.onPlatform)
                                        p.velocity.x -= PLAYER_ACCEL_XWALK*dt;
                                } else if (p.onPlatform) {
                                    float slip_rate;
                                    if (p.friction < FRICTION_NORMAL)
                                        slip_rate = 0.4f;
                                    else
                                        slip_rate = 1;
                                    p.velocity.x -= PLAYER_ACCEL_XWALK*slip_rate*dt;
                                } else
                                    p.velocity.x -= PLAYER_ACCEL_XWALK*dt;
                                if (p.velocity.x < -PLAYER_MAX_VELOCITY_XWALK)
                                    p.velocity.x = -PLAYER_MAX_VELOCITY_XWALK;
                            }
                        }
                    } else if (input.keyPressed(GameInput.KEY_RIGHT, nplay) && p.velocity.x < PLAYER_MAX_VELOCITY_XRUN) {
                        if (input.keyPressed(GameInput.KEY_ACTN, nplay)) {
                            if (p.velocity.x < 0) {
                                if (!p.onPlatform)
                                    p.velocity.x += PLAYER_ACCEL_XRUN*dt;
                            } else {
                                float slip_rate;
                                if (p.friction < FRICTION_NORMAL)
                                    slip_rate = 0.4f;
                                else
                                    slip_rate = 1;
                                p.velocity.x += PLAYER_ACCEL_XRUN*slip_rate*dt;
                            }
                            if (p.velocity.x > PLAYER_MAX_VELOCITY_XRUN)
                                p.velocity.x = PLAYER_MAX_VELOCITY_XRUN;
                        } else if (p.didWallJump) {
                            if (p.velocity.x < PLAYER_MAX_VELOCITY_XWALLJUMP) {
                                if (p.velocity.x < 0) {
                                    if (!p.onPlatform)
                                        p.velocity.x += PLAYER_ACCEL_XWALLJUMP*dt;
                                } else
                                    p.velocity.x += PLAYER_ACCEL_XWALLJUMP*dt;
                                if (p.velocity.x > PLAYER_MAX_VELOCITY_XWALLJUMP)
                                    p.velocity.x = PLAYER_MAX_VELOCITY_XWALLJUMP;
                            }
                        } else {
                            if (p.velocity.x < PLAYER_MAX_VELOCITY_XWALK) {
                                if (p.velocity.x < 0) {
                                    if (!p.onPlatform)
                                        p.velocity.x += PLAYER_ACCEL_XWALK*dt;
                                } else if (p.onPlatform) {
                                    float slip_rate;
                                    if (p.friction < FRICTION_NORMAL)
                                        slip_rate = 0.4f;
                                    else
                                        slip_rate = 1;
                                    p.velocity.x += PLAYER_ACCEL_XWALK*slip_rate*dt;
                                } else
                                    p.velocity.x += PLAYER_ACCEL_XWALK*dt;
                                if (p.velocity.x > PLAYER_MAX_VELOCITY_XWALK)
                                    p.velocity.x = PLAYER_MAX_VELOCITY_XWALK;
                            }
                        }
                    }
          }

        if (input.keyPressed(GameInput.KEY_JUMP, nplay) && !p.isStomping)
        {
            // Jumping while crouched on the ground does the prop's down-jump: DROP drops through
            // the floor, and DASH dashes only if no direction is held and no dash is active;
            // otherwise it is a normal jump.
            if (p.isDucking && p.onPlatform) {
                if (((PropsPlayer)p.props).downJumpType == PropsPlayer.DownJump.DROP) {
                    input.clearKeyPressed(GameInput.KEY_JUMP, nplay);
                    p.dropdown();
                }
                else if (((PropsPlayer)p.props).downJumpType == PropsPlayer.DownJump.DASH && !p.isDashing && !input.keyPressed(GameInput.KEY_LEFT, nplay) && !input.keyPressed(GameInput.KEY_RIGHT, nplay)) {
                    input.clearKeyPressed(GameInput.KEY_JUMP, nplay);
                    p.dashslide();
                }
                else {
                    if (p.velocity.y > 0)
                        input.clearKeyPressed(GameInput.KEY_JUMP, nplay);
                    if (!p.isDucking) {
                        input.clearKeyPressed(GameInput.KEY_DOWN, nplay);
                    }

                    if (p.jump()) {
                        playSound("Player_Jump_Joe&Mac");
                    }
                }
            }
            else
            {
                // The held jump key is cleared once the player is falling.
                if (p.velocity.y > 0)
                    input.clearKeyPressed(GameInput.KEY_JUMP, nplay);

                if (p.jump()) {
                    playSound("Player_Jump_Joe&Mac");
                }
            }
        } else if (!p.airPause && (p.props == null || ((PropsPlayer)p.props).specJumpType != PropsPlayer.SpecJump.DOUBLE || (((PropsPlayer)p.props).specJumpType == PropsPlayer.SpecJump.DOUBLE && p.canJumpAgain)))
        {
                // jump released: cut the jump short
                if (!p.onPlatform)
                    p.readySkip = true;
                input.clearKeyPressed(GameInput.KEY_JUMP, nplay);
                if (p.velocity.y < PLAYER_JUMP_CUTOFF)
                    p.velocity.y = PLAYER_JUMP_CUTOFF;
        }

        if (!input.keyPressed(GameInput.KEY_JUMP, nplay)) {
            // Releasing the key after the first jump of a double-jump prop, or during a grounded
            // dash, allows another jump.
            if (p.props != null && ((((PropsPlayer)p.props).specJumpType == PropsPlayer.SpecJump.DOUBLE && p.jumpNumber == 1) || (p.isDashing && p.jumpNumber == 0)))
                p.canJumpAgain = true;

        }




        // Down ducks on the ground; letting go tries to stand, which unduck refuses when there is
        // no headroom.
        if (input.keyPressed(GameInput.KEY_DOWN, nplay)) {
            if (p.onPlatform)
                p.duck();
        } else {
            if (p.onPlatform)
                unduck(p);
        }

        // A stomp can only start in the air, without an air skip, when the prop allows it and the
        // player is neither stomping nor ducking; the key is cleared so holding it does not
        // restart the stomp.
        if (input.keyPressed(GameInput.KEY_STOMP, nplay)) {
            if (!p.onPlatform && !p.isAirSkipping && ((PropsPlayer)p.props).stompJumpOn && !p.isStomping && !p.isDucking) {
                input.clearKeyPressed(GameInput.KEY_STOMP, nplay);
                p.isStomping = true;
                p.groundPause = false;
                p.velocity.x = 0;
                p.airPause = true;
                p.velocity.y = PLAYER_STOMP_CUTOFF;
                playSound("Player_StompStart_nsmbwii");
            }
        }
    }

    /**
     * Clamps vertical speed to the world limits; air-paused objects may rise faster than the
     * upward cap.
     */
    private void limitVerticalVelocity(GameObject o) {
        if (o.velocity == null) return;

        if (o.velocity.y < MAX_VELOCITY_Y_NEG && !o.airPause)
            o.velocity.y = MAX_VELOCITY_Y_NEG;
        else if (o.velocity.y > MAX_VELOCITY_Y_POS)
            o.velocity.y = GameWorld.MAX_VELOCITY_Y_POS;
    }

    // place a thing onto the map hash so it can collide efficiently
    public void lockThingtoMap(GameObject o) {
        if (o.onHash && !unlockThingFromMap(o))
            return;

        if (o.isdefeated) return;

        int cx1 = (int)(o.position.x/TILE_WIDTH), cx2 = (int)((o.position.x+o.w)/TILE_WIDTH);
        int cy1 = (int)(o.position.y/TILE_HEIGHT), cy2 = (int)((o.position.y+o.h)/TILE_HEIGHT);
        List<GameObject> li;

        for (int i=cx1;i<=cx2;i++)
            for (int j=cy1;j<=cy2;j++) {
                li = objectmap.get(iCoord(new Coordinate(i,j)));
                if (li == null) {
                    li = new ArrayList<GameObject>();
                    objectmap.put(iCoord(new Coordinate(i,j)), li);
                }
                li.add(o);
            }

        o.hashX1 = cx1;
        o.hashX2 = cx2;
        o.hashY1 = cy1;
        o.hashY2 = cy2;
        o.onHash = true;
    }

    // remove a thing from the map hash
    public boolean unlockThingFromMap(GameObject o) {

        if (o.onHash) {
            for (int i=o.hashX1;i<=o.hashX2;i++)
                for (int j=o.hashY1;j<=o.hashY2;j++) {
                    List<GameObject> li = objectmap.get(iCoord(new Coordinate(i,j)));
                    if (li != null) {
                        li.remove(o);
                        if (li.size() <= 0)
                            objectmap.remove(iCoord(new Coordinate(i,j)));
                    }
                }
            o.onHash = false;
        }

        return true;
    }

    /**
     * Looks up the script bound to an event name such as onSpawn, onWarp or onPowerup and, if one
     * exists, runs it with actioner and actionee set, clearing them afterwards.
     */
    public void notifyDirector(String condition, GameObject er, GameObject ee) {
        String command = director.get(condition);
        if (command != null) {
            actioner = er;
            actionee = ee;
            lua.execute("__directorFunc: "+command, command);
            actioner = null;
            actionee = null;
        }
    }

    public float debug() {
        return cam_x;
    }

    /**
     * Releasing clears the automatic jump and stomp flags; a press sets jump only if the previous
     * press was released, so holding the button gives one jump. Either way the change goes to the
     * input object at once, which only happens on the title screen, after the level ends, or with
     * the automatic controller on.
     */
    public void jumpControl(int nplay, boolean val) {
        if (!val)  {
            auto_con.stomp[nplay] = false;
            auto_con.jump[nplay] = false;
            auto_con.pressing_jump[nplay] = false;
            updateAutoControls(nplay);
        } else {
            if (!auto_con.pressing_jump[nplay]) {
                auto_con.jump[nplay] = true;
                auto_con.pressing_jump[nplay] = true;
                updateAutoControls(nplay);
            }
        }
    }

    public void dirControl(int nplay, int dir) {
        auto_con.dir[nplay] = dir;
        updateAutoControls(nplay);
    }

    /**
     * Each goal adds 2 to goalsBusted until the payout, and later goals are ignored once it is
     * paid; six goals before payout reach 12 and earn an extra life. The first goal ends the
     * level: player 0 is set to run speed and the 2 s timer starts, after which the autopilot runs
     * it right.
     */
    public void goalReached() {
        GameObject o = player[0];

        if (!levelDone || goalsBusted > 0)
            goalsBusted += 2;

        if (!levelDone && o.type == GameObject.GameObjType.PLAYER && o.controlby != -1) {

            o.velocity.x = PLAYER_MAX_VELOCITY_XRUN;
            levelDone = true;
            levelDoneTimer = 2000;
        }
    }

    // hash key of a map cell
    public int iCoord(Coordinate c) {
        return c.x + c.y * 1024;
    }

}
