package unnamed;

import com.ea.nfs10.MonkeyApp;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Held as a singleton: create builds the one instance and getInstance returns it, while progress,
 * settings and several scratch buffers are static, so static helpers such as getMoney and
 * convertDistance can read them without the instance.
 */
public final class GameCanvas extends Canvas implements CanvasConstants, SoundIds, CarTables, TextIds, ScreenIds, KeyCodes, ModelTables
{
    private MonkeyApp app;
    /**
     * Set by startTimer and cleared by shutdown and stopTimer; paint draws the screen only while
     * it is true, and the package accessor isRunning exposes it.
     */
    private boolean running;
    /**
     * The active screen. It is assigned only in runFrame when a pending screen id is consumed, and
     * the old one is destroyed there before the next is built.
     */
    private Screen screen;
    private boolean paused;
    /**
     * False until start finishes; until then paint clears the back buffer with colour 57 before
     * anything else is drawn.
     */
    private boolean started;
    /**
     * Indexed [tier][place] with 5 tiers and 3 places; cleared by resetProgress and stored in the
     * progress record in this row order.
     */
    public static boolean[][] trophies;
    /**
     * Parallel to DESCRIPTION_TEXT_IDS. paint indexes it with the bit position of a challenge
     * value, so its 26 entries cover challenges from 1 << 0 up to 1 << 25.
     */
    private static final int[] TITLE_TEXT_IDS;
    private static final int[] DESCRIPTION_TEXT_IDS;
    /**
     * Built by createMoreGames, set to null whenever runFrame swaps screens, and rebuilt there
     * only for screen 0.
     */
    private MoreGamesPanel moreGames = null;
    /**
     * While true, runFrame gives frames to the panel instead of the screen, paint draws only the
     * panel and keyPressed forwards keys to it.
     */
    private boolean moreGamesVisible = false;
    private GameServices services = GameServices.getInstance();
    private ResourceManager resources = null;
    private AssetLoader assetLoader = null;
    /**
     * Id of the music last asked for through playMusic, or -1 for none; cycleMusicMode chooses
     * between restarting it and playing a jingle by this value.
     */
    private int currentMusic;
    private Sound sound;
    private Random random;
    private TextSource texts;
    private ScreenFlow flow;
    private SpriteManager sprites;
    /**
     * Sixteen-int scratch matrix filled by lookAt; being static, its content is valid only until
     * the next lookAt call.
     */
    private static int[] matrixBuffer;
    /**
     * Set by requestGc(false) and served at the end of the next runFrame, so a collection asked
     * for mid-frame runs after the screen update.
     */
    private boolean gcRequested;
    private static GameCanvas instance;
    public int raceMapIndex = 0;
    /**
     * One scheduler shared by the class; startTimer cancels any previous one before scheduling a
     * new one, so a single frame task runs.
     */
    private static Timer timer;
    /**
     * Cleared by paint and set by markRepaintPending, which lets other package code see whether a
     * requested repaint has been drawn yet.
     */
    private static boolean repaintPending;
    /**
     * Off-screen image matching the canvas size; paint recreates it and backGraphics whenever the
     * width or height changes.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Bit set of held keys using the masks from mapKey; updated from keyEvents at the start of
     * each runFrame and passed to the screen as inputState[1].
     */
    private int keyStates;
    /**
     * Gets 1 on a press of the 131072 mask and 2 on a press of the 262144 mask, outside flow
     * states 52 and 6; any release of 131072, 262144 or 524288 clears it to 0.
     */
    private int softKeyStates;
    /**
     * Up to eight events queued since the last frame: a positive entry is the mask of a press, a
     * negative one the negated mask of a release. The key callbacks drop events beyond eight.
     */
    private int[] keyEvents;
    /**
     * Reused each frame: slot 0 carries softKeyStates and slot 1 keyStates into
     * screen.handleInput.
     */
    private int[] inputState = new int[2];
    /**
     * Static count of entries in keyEvents; reset to 0 by runFrame, resume and the constructor.
     */
    private static int keyEventCount;
    /**
     * Glyph buffers for appendBits and appendBitsLow: one pair for bits 0 to 2 and one pair for
     * bits 3 and 4.
     */
    private static final TextBuffer BIT_OFF;
    private static final TextBuffer BIT_ON;
    private static final TextBuffer HIGH_BIT_OFF;
    private static final TextBuffer HIGH_BIT_ON;
    /**
     * Per-slot glyphs for the four-slot bar that buildBar draws: barFull, barHalf and barEmpty.
     */
    private final TextBuffer barEmpty = new TextBuffer("{");
    private final TextBuffer barHalf = new TextBuffer("|");
    private final TextBuffer barFull = new TextBuffer("}");
    /**
     * Shared by dimScreen, fadeScreen and fillOverlay; each call resets size, alpha and colour
     * before painting, so no setting carries over between callers.
     */
    private static Overlay overlay;
    /**
     * Made once by createTextureOverlay and dropped when runFrame swaps screens.
     */
    private Overlay textureOverlay;
    /**
     * One-shot request set by requestDim and cleared by the paint that honours it.
     */
    private boolean dimRequested;
    /**
     * Screen id waiting for runFrame, or -1 when none; pendingScreenArg goes to flow.start with
     * it. Both are static so setPendingScreen can be called without the instance.
     */
    private static int pendingScreen;
    private static int pendingScreenArg;
    /**
     * Each row keeps its match position in slot 0 followed by a sequence of mapKey masks;
     * keyPressed advances the position on each matching press and resets it on a mismatch or when
     * the row completes.
     */
    private static final int[][] KEY_SEQUENCES;
    /**
     * Six flags raised by completed CHEAT_CODES rows. Flag 0 makes isRaceUnlocked return true for
     * every race and flag 2 makes isCarOwned return true for every car; isCheatActive and
     * clearCheat let other code read and drop them.
     */
    private boolean[] cheatFlags;
    /**
     * Like KEY_SEQUENCES, slot 0 is the match position, but the other entries are raw key codes
     * compared with the keyCode that keyPressed receives, not mapKey masks.
     */
    private static final int[][] CHEAT_CODES;
    /**
     * Gate for playJingle; while it is true, playMusic also returns before starting anything.
     * cycleMusicMode is the only method here that sets it.
     */
    private boolean jingleAllowed = false;
    /**
     * Music setting in 0..2, stepped by cycleMusicMode; field 1 of getFieldText picks its label
     * from it.
     */
    private int musicMode = 0;
    /**
     * Milliseconds of elapsed frame time, reset to 0 whenever playJingle starts a sound.
     */
    private int musicTicks;
    private boolean musicPlaying = false;
    /**
     * Pairs of sprite group id and usage mask, ended by -1; loadSprites and unloadSprites act on
     * every group whose mask shares a bit with theirs.
     */
    private static short[] spriteGroups;
    /**
     * Number of (group, mask) pairs in IMAGE_GROUPS before its -1 end marker, counted by the
     * constructor.
     */
    public final short imageGroupCount;
    /**
     * Pairs of image group id and usage mask stored as longs, ended by -1L at an even index.
     */
    public static final long[] IMAGE_GROUPS;
    /**
     * musicEnabled, soundOn, hintsOn, metricUnits, difficulty and lastSavedOption make up the
     * settings record, written and read in that order.
     */
    private static boolean musicEnabled;
    private static boolean soundOn;
    private static boolean hintsOn;
    private static boolean metricUnits;
    private static boolean gameCompleted;
    private int lastSavedOption;
    private static byte difficulty;
    /**
     * Indexed [upgrade][level - 1]; each row's length is the highest level that upgrade can reach,
     * and costs are scaled per car by its cost factor.
     */
    private static int[][] upgradeCosts;
    private static int[][] upgradeFactors;
    /**
     * Total points cost of the shop options picked but not yet applied; canAfford adds it to the
     * cost being checked.
     */
    private int pendingCost;
    /**
     * Two shop slots: selectedFirst and selectedSecond hold the option shown as picked,
     * purchasedFirst and purchasedSecond the option whose cost was added to pendingCost; -1 means
     * empty.
     */
    private int purchasedFirst;
    private int purchasedSecond;
    /**
     * Which of the two shop slots is being edited; selectShopItem, isShopItemSelected and
     * cancelShopSelection act on the active one, the first slot taking precedence.
     */
    public static boolean firstSlotActive;
    public static boolean secondSlotActive;
    private int selectedFirst;
    private int selectedSecond;
    private static boolean introShown;
    private static byte lastCar;
    /**
     * Career money, stored in the progress record; the money cheat caps it at 99999999.
     */
    private static int money;
    /**
     * Owned car ids packed from index 0 with -1 in empty slots; its length equals the car count.
     */
    private static byte[] ownedCars;
    /**
     * Number of non -1 entries in ownedCars, counted again when progress is loaded.
     */
    private static byte ownedCarCount;
    /**
     * Ids of cars not yet owned, packed from index 0 with a -1 tail; resetProgress starts it as 0,
     * 1, 2 and so on, and removeCar shifts entries down as cars become owned.
     */
    private static byte[] availableCars;
    /**
     * Upgrade levels per car, five slots each; 0 means not bought and n means the n-th level,
     * which indexes the cost and factor tables at n - 1.
     */
    private static byte[][] carUpgrades;
    /**
     * Per-race bests, each 0 until set. Lap and race times keep the lowest value, scores and
     * counts the highest.
     */
    private static int[] bestLapTimes;
    private static int[] bestRaceTimes;
    /**
     * Best medal per race: 0 means none stored, -1 can be stored by a first submitMedal, and 1 to
     * 3 rank upwards.
     */
    private static byte[] raceMedals;
    private static int[] bestScores;
    private static int[] bestCounts;
    /**
     * Ten unlock flags indexed by car id; 1 marks a car released and only car 0 starts at 1.
     */
    private static byte[] carUnlockFlags;
    private int lastRaceTime;
    private byte finishPlace;
    /**
     * Bit flags per race, OR'ed in by setRaceFlag and shown as glyphs by field 73.
     */
    private static byte[] raceFlags;
    /**
     * The five newest results, newest first: recentResults packs two 16-bit counts compared by
     * recomputeStats, and recentPlaces holds the matching finish place.
     */
    private static int[] recentResults;
    private static byte[] recentPlaces;
    private static int careerCounter;
    /**
     * Bit set of hints already shown, one bit per hint index.
     */
    private static byte hintFlags;
    /**
     * Per-tier summaries rebuilt by updateTierProgress for five tiers of four races: tierProgress
     * counts medalled races and tierUnlocked flags a playable race without a medal.
     */
    public static int[] tierProgress;
    public static boolean[] tierUnlocked;
    /**
     * Race time and medal held before the latest submitRaceTime and submitMedal, kept for
     * comparison after a race.
     */
    public int previousBestTime;
    public int previousMedal;
    /**
     * Stack of up to four newly owned cars waiting to be announced by nextMessage; newCarCount is
     * its size.
     */
    private byte[] newCarQueue = new byte[4];
    private int newCarCount = 0;
    /**
     * Lap count and track of the race chosen by prepareRace.
     */
    private byte currentLaps;
    private int currentTrack;
    private byte trackCount;
    private short[] trackNameIds;
    private short[] trackImageIds;
    private byte[] trackTypes;
    private short[] trackMusicIds;
    private byte[] trackWeathers;
    /**
     * Grip value that setupRace looks up in CarTables.TIRE_GRIP by the current car's level of
     * upgrade 3.
     */
    private int tireGrip;
    /**
     * Mode passed to setupRace; 3 makes isCareerRace true and 1 makes isQuickRace true.
     */
    private int raceMode;
    public byte currentRace;
    /**
     * Stats of the player's car for the race being set up: setupRace copies them from the per-car
     * tables and applies upgrade factors, and applyShopItem scales some of them further.
     */
    private int topSpeed;
    private int acceleration;
    private int handling;
    private int braking;
    private int grip;
    private int mass;
    private int nitro;
    /**
     * gearRatios and gearSpeeds are copies owned by the current race; gearMinSpeeds refers to the
     * per-car table itself.
     */
    private int[] gearRatios;
    private int[] gearSpeeds;
    private int[] gearMinSpeeds;
    /**
     * Boost factor of the current race; 65536 is the value used when no upgrade applies.
     */
    private int boost;
    /**
     * Glyphs for buildProgressBar.
     */
    private static final TextBuffer BAR_EMPTY;
    private static final TextBuffer BAR_FILLED;
    /**
     * Four ints per path header and four ints per path point, read by loadPaths.
     */
    private int[][] pathHeaders;
    private int[][][] pathPoints;
    /**
     * Identity list 0..count-1 of car ids, walked by findCarUnlockedBy.
     */
    private byte[] carIndices;
    private short[] carNameIds;
    private short[] carModelIds;
    private short[] carImageIds;
    private short[] carLogoIds;
    private short[] carSoundIds;
    private short[] carMeshIds;
    private short[] carAltMeshIds;
    private int[] carPrices;
    private int[] carCostFactors;
    private int[] carFlags;
    /**
     * Four ints per car read from the car table; carWidths holds [2] - [0] and carDepths [3] - [1]
     * of the same box.
     */
    private int[][] carBounds;
    private int[] carWidths;
    private int[] carDepths;
    /**
     * Vertical offset given to a car model's body and wheel groups by buildCarModel.
     */
    private int[] carBodyOffsets;
    /**
     * Per-car mount points read from the car table; buildCarModel places each part at (x, y, z)
     * and its mirror copy at (-x, y, z).
     */
    private int[] frontWheelX;
    private int[] frontWheelY;
    private int[] frontWheelZ;
    private int[] rearWheelX;
    private int[] rearWheelY;
    private int[] rearWheelZ;
    private int[] headLightX;
    private int[] headLightY;
    private int[] headLightZ;
    private int[] brakeLightX;
    private int[] brakeLightY;
    private int[] brakeLightZ;
    private int[] spoilerX;
    private int[] spoilerY;
    private int[] spoilerZ;
    private int[] exhaustX;
    private int[] exhaustY;
    private int[] exhaustZ;
    private int[] carTopSpeeds;
    private int[] carAccelerations;
    private int[] carHandlings;
    private int[] carBrakings;
    private int[] carGrips;
    private int[] carMasses;
    private int[] carNitros;
    /**
     * Race id whose unlocking releases each car, or -1 when the car needs no race.
     */
    private short[] carUnlockRaces;
    /**
     * Per-car special flag; specialCarCount counts the cars where it is non-zero.
     */
    private byte[] carSpecialFlags;
    private int specialCarCount = 0;
    private int[] carPreviewX;
    private int[] carPreviewY;
    /**
     * Per-car gear tables: speeds are stored shifted left by 12 after reading, and each minimum
     * speed derives from the previous gear's speed, with 0 for the first gear.
     */
    private byte[] carGearCounts;
    private int[][] carGearRatios;
    private int[][] carGearSpeeds;
    private int[][] carGearMinSpeeds;
    /**
     * Per-car shop options, each with a points cost and a factor that applyShopItem applies.
     */
    private byte[] carUpgradeOptionCounts;
    private int[][] carUpgradeOptionCosts;
    private int[][] carUpgradeOptionFactors;
    /**
     * Item table from resource 72; names, images, levels and prices have getters.
     */
    private short[] itemIds;
    private short[] itemNameIds;
    private short[] itemImageIds;
    private short[] itemLevels;
    private short[] itemDescriptionIds;
    private int[] itemPrices;
    /**
     * Car used by setupRace, the shop methods and the gear getters that take no car argument; set
     * with setCurrentCar.
     */
    private int currentCar;
    /**
     * Makes pickRandomRace choose special races (modes 6 and 7) and switches traffic, cops and
     * opponents to their bonus variants.
     */
    private boolean bonusMode;
    /**
     * Number of races, from the first byte of resource 45; every per-race array has this length,
     * and saveProgress stores it so a record built for another count is rejected.
     */
    private byte raceCount;
    private byte[] raceGroups;
    private byte[] raceSubGroups;
    private byte[] raceOrders;
    private byte[] raceModes;
    private byte[] raceTrackIndices;
    private short[] raceNameIds;
    private byte[] raceIconIds;
    private byte[] raceOpponentCounts;
    private byte[] raceTrackVariants;
    private byte[] raceDirections;
    private byte[] raceTimesOfDay;
    private byte[] raceLapCounts;
    private int[] raceDistances;
    private int[] raceRewardsThird;
    private int[] raceRewardsSecond;
    private int[] raceRewardsFirst;
    private int[] raceOpponentSkills;
    private int[] raceOpponentSpeeds;
    private int[] raceCatchUps;
    private byte[] raceCategories;
    private byte[] raceStartGrids;
    private byte[] raceTrafficLevels;
    private byte[] raceCopLevels;
    private byte[] raceDamageLevels;
    private byte[] raceWeathers;
    /**
     * Three targets per race, indexed by medal - 1: medal 1 uses [0] and medal 3 uses [2].
     */
    private int[][] raceTargets;
    private int[] raceStartPositions;
    private int[] raceStartHeadings;
    private int[] raceTimeLimits;
    private int[] raceFirstCheckpoints;
    private int[] raceLastCheckpoints;
    private int[] raceCheckpointCounts;
    private int[] raceSegmentCounts;
    private int[] raceTrafficDensities;
    private int[] raceCopDensities;
    private int[] raceMusicIds;
    /**
     * Opponent car ids per race; currentOpponents is the copy made by prepareOpponents for the
     * current race.
     */
    private int[][] raceOpponents;
    private int[] currentOpponents;
    /**
     * Race unlocking data: two prerequisite race ids (-1 for none) and a points cost, all checked
     * by isRaceUnlocked.
     */
    private int[] racePrerequisites;
    private int[] raceSecondPrerequisites;
    private int[] raceUnlockCosts;
    private int[] raceBonuses;
    private int[][] raceExtraData;
    /**
     * Five empty slots per race, allocated by loadRaces.
     */
    private short[][][][] raceShapeData;
    /**
     * Static scratch objects reused by getRelativeTransform, computeViewProjection and project.
     */
    private static final Transform TEMP_TRANSFORM;
    private static final Transform TEMP_TRANSFORM_2;
    private static final float[] TEMP_VECTOR;
    private Scene3D scene;
    /**
     * Career points: spent on shop options and compared with each race's unlock cost.
     */
    private int points;
    /**
     * Bit set with one bit per race index, so only races 0 to 31 can be told apart.
     */
    private int completedRaces;
    /**
     * Progress counters for the challenges that track one; getChallengeSlot maps each such
     * challenge to one of the 11 slots.
     */
    private int[] challengeProgress = new int[11];
    /**
     * Bit set of achieved challenge values; each challenge value is itself a single bit.
     */
    private int achievedChallenges;
    /**
     * Challenge values waiting to be shown, oldest at index 0; notificationHead is the index of
     * the newest entry and -1 when empty.
     */
    private int[] notificationQueue = new int[5];
    private int notificationHead;
    /**
     * Milliseconds left in the current notification window; negative means idle, as runFrame
     * describes.
     */
    private int notificationTimer;
    private boolean notificationsEnabled;
    /**
     * Snapshot of isRaceUnlocked per race, used by completeRace to find races that became unlocked
     * since the snapshot was taken.
     */
    private boolean[] raceUnlockedFlags;
    /**
     * Races found unlocked by the latest completeRace that found any, kept until
     * clearNewlyUnlockedRaces.
     */
    private int[] newlyUnlockedRaces = null;
    private boolean hasNewUnlocks = false;
    /**
     * Set by completeRace when the incomplete race count drops from two to one; consumed by
     * nextMessage.
     */
    private boolean oneRaceLeft = false;
    private int previousRemaining = 0;
    /**
     * Reused by every nextMessage call, so its text changes on the next call.
     */
    private final TextBuffer messageBuffer = new TextBuffer(256);
    /**
     * Summary of the five recent results computed by recomputeStats and drawn by drawStatsChart.
     */
    private int statWins;
    private int statLosses;
    private int statPlaceSum;
    private int statRetired;
    /**
     * Sum of the capped frame steps that reached the screen update.
     */
    private int totalTime;
    /**
     * Stored selection value, -1 until setMenuSelection is called.
     */
    private int menuSelection = -1;
    
    /**
     * Reads the trophy grid; tier must be 0..4 and place 0..2.
     */
    public static boolean hasTrophy(int tier, int place) {
        return trophies[tier][place];
    }
    
    /**
     * Maps an index 0..25 to its title text; paint passes the bit position of a challenge value.
     */
    public final TextBuffer getTitleText(int index) {
        return texts.getString(TITLE_TEXT_IDS[index]);
    }
    
    public final TextBuffer getDescriptionText(int index) {
        return texts.getString(DESCRIPTION_TEXT_IDS[index]);
    }
    
    public final String getVersion() {
        return app.getAppProperty("MIDlet-Version");
    }
    
    /**
     * False both when the panel has not been built and when it reports nothing to show.
     */
    public final boolean isMoreGamesAvailable() {
        if (moreGames != null && moreGames.isAvailable()) {
            return true;
        }
        return false;
    }
    
    /**
     * Builds the more-games panel once at canvas size and hands it five fonts from the text source
     * (entries 3, 3, 4, 3 and 1) and the bytes of the /moregames resource; later calls return at
     * once while the panel exists.
     */
    private void createMoreGames() {
        if (moreGames != null) {
            return;
        }
        moreGames = new MoreGamesPanel(getWidth(), getHeight());
        Object[] all = texts.getFonts();
        Object[] selected = new Object[5];
        selected[0] = all[3];
        selected[1] = all[3];
        selected[2] = all[4];
        selected[3] = all[3];
        selected[4] = all[1];
        moreGames.setResources(selected);
        // readResource returns null when the resource is missing or empty, and that value is
        // passed on as it is.
        moreGames.setData(readResource("/moregames"));
        moreGames.setResources(selected);
        collectGarbage();
    }
    
    /**
     * Reads a resource into an array sized to what one read call returned. The lookup goes through
     * TextBuffer's class, so names without a leading slash resolve relative to that class's
     * package. A missing or empty resource, or an IO error before the copy, gives null.
     */
    private static byte[] readResource(String name) {
        byte[] data = null;
        // One read of at most 10000 bytes is made, so the result holds only what that single call
        // delivered.
        byte[] buffer = new byte[10000];
        TextBuffer anchor = new TextBuffer("");
        try {
            InputStream in;
            int read;
            if ((in = anchor.getClass().getResourceAsStream(name)) != null
                    && (read = in.read(buffer)) != -1) {
                data = new byte[read];
                System.arraycopy(buffer, 0, data, 0, read);
            }
            if (in != null) {
                in.close();
            }
        }
        catch (IOException ex) {}
        return data;
    }
    
    /**
     * Showing releases sprite groups of mask 2 and loads image groups of mask 16 before starting
     * the panel; hiding releases those image groups and loads the sprites again. moreGamesVisible
     * stays false when the panel has nothing to show, though the loading and start still run.
     */
    public final void showMoreGames(boolean show) {
        moreGamesVisible = show && moreGames.isAvailable();
        if (show) {
            unloadSprites(2);
            collectGarbage();
            loadImageGroups(16L);
            moreGames.setSize(getWidth(), getHeight());
            moreGames.start("mnu");
            return;
        }
        releaseImageGroups(16L, 0);
        collectGarbage();
        loadSprites(2);
    }
    
    public final GameServices getServices() {
        return services;
    }
    
    public final ResourceManager getResources() {
        return resources;
    }
    
    public final AssetLoader getAssetLoader() {
        return assetLoader;
    }
    
    public final Sound getSound() {
        return sound;
    }
    
    /**
     * Must be called once before getInstance returns anything but null; it runs the whole loading
     * constructor.
     */
    public static void create(MonkeyApp app) {
        instance = new GameCanvas(app);
    }
    
    public static GameCanvas getInstance() {
        return instance;
    }
    
    /**
     * Loads everything up front in a fixed order: the data tables are read before resetProgress
     * and loadProgress, which size and index their arrays from carNameIds, carPrices, upgradeCosts
     * and raceCount, and the sprite manager exists before loadSprites and ScreenFlow use it.
     */
    private GameCanvas(MonkeyApp app) {
        DeviceUtil.init(app);
        this.app = app;
        this.running = false;
        keyEvents = new int[8];
        keyEventCount = 0;
        gcRequested = false;
        this.resources = new ResourceManager();
        texts = new TextManager();
        sound = Sound.getInstance();
        // Music starts switched off; reading the settings record below also replaces the saved
        // music flag with false.
        sound.setMusicEnabled(false);
        sound.setMode(0);
        sound.setResources(this.resources);
        currentMusic = -1;
        lastSavedOption = -1;
        random = new Random();
        started = false;
        // Clears challenge progress and the notification queue; challengeProgress and
        // notificationQueue are already allocated by their field initialisers.
        resetRaceState();
        short count;
        // Counts (group, mask) pairs by stepping two slots at a time until the -1 marker; the
        // current table gives six.
        for (count = 0; IMAGE_GROUPS[count << 1] != -1L; count++) {}
        imageGroupCount = count;
        GameResources.loadColors(this.resources);
        GameResources.loadFonts(this.resources);
        GameResources.loadImages(this.resources);
        if (assetLoader == null) {
            assetLoader = new AssetLoader();
            assetLoader.init(this.resources);
        }
        // Each loader reads its own resource stream and swallows its errors, leaving its fields
        // unset on failure.
        loadTracks();
        loadPaths();
        loadCars();
        loadItems();
        loadUpgradeTables();
        loadRaces();
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream input = null;
        try {
            // Settings record layout: an int marker that must be 173, four booleans (music, sound,
            // hints, metric) and two bytes (difficulty, last saved option).
            byte[] record = (store = RecordStore.openRecordStore("nfs10set", false)).getRecord(1);
            stream = new ByteArrayInputStream(record);
            if ((input = new DataInputStream(stream)).readInt() == 173) {
                musicEnabled = input.readBoolean();
                // The stored music flag is read to keep the stream position and then replaced with
                // false.
                musicEnabled = false;
                soundOn = input.readBoolean();
                hintsOn = input.readBoolean();
                metricUnits = input.readBoolean();
                difficulty = input.readByte();
                lastSavedOption = input.readByte();
            }
            else {
                // A record with another marker is reset to defaults and overwritten.
                resetSettings();
                saveSettings();
            }
        }
        catch (RecordStoreNotFoundException ex) {
            // A missing store gets defaults here; nothing is written until saveSettings is next
            // called.
            resetSettings();
        }
        catch (Exception ex) {}
        // Each object is closed in its own try; a null stream left by an early failure throws
        // inside that try and is ignored.
        try {
            input.close();
        }
        catch (Exception ex) {}
        try {
            stream.close();
        }
        catch (Exception ex) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        // Progress starts from defaults so that a missing, mismatched or partly read record still
        // leaves every array allocated and filled.
        resetProgress();
        loadProgress();
        // Mask 1 selects every entry of the current IMAGE_GROUPS table.
        loadImageGroups(1L);
        texts.init();
        ResourceManager manager = this.resources;
        manager.setTextureLimit(2, 8);
        manager.setTextureLimit(1, 2);
        manager.setTextureLimit(3, 1);
        manager.setTextureLimit(4, 1);
        manager.setTextureLimit(5, -1);
        // The sprite manager reads its definitions from stream 53 and the screen flow from stream
        // 46; sprite groups of mask 41 are loaded before ScreenFlow is built on top of the sprite
        // manager.
        sprites = new SpriteManager(new DataInputStream(this.resources.openStream(53)), texts);
        loadSprites(41);
        flow = new ScreenFlow(new DataInputStream(this.resources.openStream(46)), sprites);
    }
    
    /**
     * Synchronized with paint, so a frame is not drawn partway through startup. It queues screen 0
     * with argument 1, or 0 when DeviceUtil.lookupOption gives -1 for the saved option, and the
     * first runFrame with elapsed time builds that screen. started is set last, which ends paint's
     * plain background fill.
     */
    public final synchronized void start() {
        Icon.set(DeviceUtil.lookupOption(lastSavedOption));
        texts.reload();
        int option = 1;
        if (DeviceUtil.lookupOption(lastSavedOption) == -1) {
            option = 0;
        }
        setPendingScreen(0, option);
        createMoreGames();
        moreGames.setSize(getWidth(), getHeight());
        new GameScreen(this, texts, flow, sprites);
        collectGarbage();
        paused = false;
        started = true;
    }
    
    /**
     * running is cleared first so paint stops drawing the screen; then the screen is destroyed
     * before settings and progress are written, memory is collected and all sound stopped.
     */
    public final void shutdown() {
        running = false;
        if (screen != null) {
            screen.destroy();
        }
        saveSettings();
        saveProgress();
        requestGc(true);
        sound.stopAll();
    }
    
    /**
     * Only a canvas paused by hideNotify restarts its timer here; a first show does not start one.
     */
    public final void showNotify() {
        if (paused) {
            resume();
            startTimer();
        }
        collectGarbage();
    }
    
    public final void hideNotify() {
        pause();
    }
    
    /**
     * Runs the frame task at once and then every 15 ms. Cancelling the previous Timer first keeps
     * two frame tasks from running together after repeated calls.
     */
    public final void startTimer() {
        running = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
            collectGarbage();
        }
        (timer = new Timer()).schedule(new GameTimerTask(this), 0L, 15L);
    }
    
    /**
     * One frame: fold queued key events into keyStates, then, if time passed and the more-games
     * panel does not take the frame, swap in a pending screen, pass input to the screen, update it
     * in three slices and tick the notification window. Keys released during the frame are cleared
     * at the end, after the screen has seen them held, so a press and release arriving together
     * still register for one frame.
     */
    public final void runFrame(int elapsed) {
        int[] events = this.keyEvents;
        // Releases are applied before presses, so a key both pressed and released since the last
        // frame has its bit set for this frame.
        for (int i = keyEventCount - 1; i >= 0; i--) {
            if (events[i] < 0) {
                keyStates &= ~-events[i];
                // Releasing any of the masks 131072, 262144 or 524288 drops both soft flags.
                if (-events[i] == 131072 || -events[i] == 262144 || -events[i] == 524288) {
                    softKeyStates = 0;
                }
            }
        }
        for (int i = keyEventCount - 1; i >= 0; i--) {
            if (events[i] > 0) {
                keyStates |= events[i];
                if (events[i] == 262144) {
                    // Soft presses are not latched in flow states 52 and 6; the key bit itself is
                    // still set.
                    if (flow.getState() != 52 && flow.getState() != 6) {
                        softKeyStates |= 2;
                    }
                }
                else if (events[i] == 131072 && flow.getState() != 52 && flow.getState() != 6) {
                    softKeyStates |= 1;
                }
            }
        }
        int released = 0;
        // Each event is zeroed as it is read in the first pass (bit 1), so later passes see only
        // zeros. After that pass, released is the OR of all release masks, with a press mask
        // removed only while released equals 1 << 1 at that point.
        for (int bit = 1; bit <= 18; bit++) {
            for (int i = 0; i < keyEventCount; i++) {
                if (events[i] < 0) {
                    released |= -events[i];
                }
                else if (released == 1 << bit && events[i] > 0) {
                    released &= ~events[i];
                }
                events[i] = 0;
            }
        }
        // The queue is empty again and the callbacks refill it from slot 0.
        keyEventCount = 0;
        // With no elapsed time nothing updates, but keys released in this frame are still cleared
        // below.
        if (elapsed > 0) {
            int step = elapsed;
            musicTicks += elapsed;
            boolean handled;
            // While the panel is active it consumes the frame and the screen is not updated; once
            // it reports inactive it is hidden and this frame goes on normally.
            if (moreGamesVisible) {
                moreGames.update();
                if (moreGames.isActive()) {
                    handled = true;
                }
                else {
                    showMoreGames(false);
                    handled = false;
                }
            }
            else {
                handled = false;
            }
            if (!handled) {
                // Steps longer than 200 ms are capped to 200, so one frame cannot advance the game
                // further than that.
                if (elapsed > 200) {
                    step = 200;
                }
                // Screen swap: the old screen's sprite groups (mask 14), the more-games panel and
                // the texture overlay are dropped before it is destroyed, and the new screen is
                // attached to the sprite manager and the flow before its init runs. Id 0 builds a
                // GarageScreen with the flow in menu mode and rebuilds the panel; id 1 builds a
                // GameScreen.
                if (pendingScreen != -1) {
                    int screenId = pendingScreen;
                    int screenArg = pendingScreenArg;
                    if (screen != null) {
                        unloadSprites(14);
                        moreGamesVisible = false;
                        moreGames = null;
                        collectGarbage();
                        textureOverlay = null;
                        screen.destroy();
                        screen = null;
                        sprites.setScreen(null);
                        flow.reset();
                    }
                    requestGc(true);
                    switch (screenId) {
                        case 0:
                            screen = new GarageScreen(this, texts, flow, sprites);
                            flow.setMenuMode(true);
                            createMoreGames();
                            break;
                        case 1:
                            screen = new GameScreen(this, texts, flow, sprites);
                            flow.setMenuMode(false);
                            break;
                        default:
                            break;
                    }
                    sprites.setScreen(screen);
                    flow.start(screen, screenArg);
                    screen.init();
                    // Input held across the swap is dropped so the new screen does not see a key
                    // pressed on the old one.
                    keyStates = 0;
                    resetSoftKeys();
                    repaint();
                    // Cleared only after init, so a setPendingScreen call made inside init is
                    // discarded here.
                    pendingScreen = -1;
                    pendingScreenArg = -1;
                }
                if (screen != null) {
                    inputState[1] = keyStates;
                    inputState[0] = softKeyStates;
                    screen.handleInput(0, inputState);
                    // Three updates of step / 3 ms each; the remainder is dropped, e.g. a step of
                    // 100 runs three updates of 33 ms.
                    int slice = step / 3;
                    for (int i = 0; i < 3; i++) {
                        screen.update(slice);
                    }
                }
                totalTime += step;
                // notificationTimer counts down in milliseconds. Below zero it is idle. The
                // notification whose window ends leaves the queue.
                if (notificationTimer >= 0) {
                    // A window that was running and has just expired pops the oldest entry by
                    // shifting the queue left; with notificationHead 0 nothing is copied and the
                    // head drops to -1, which marks the queue empty.
                    boolean shown = notificationTimer > 0;
                    notificationTimer -= step;
                    if (shown && notificationTimer <= 0 && !isNotificationQueueEmpty()) {
                        System.arraycopy(notificationQueue, 1, notificationQueue, 0, notificationHead);
                        notificationHead--;
                    }
                }
                // A new 3000 ms window starts only from an idle timer. checkChallenge sets an idle
                // timer to 0, so the first window opens on the following frame, once the countdown
                // above has taken it below zero.
                if (notificationsEnabled && !isNotificationQueueEmpty() && notificationTimer < 0) {
                    notificationTimer = 3000;
                }
                try {
                    // Yields and sleeps 5 ms after each updated frame, leaving time to other
                    // threads.
                    Thread.yield();
                    Thread.sleep(5L);
                }
                catch (Exception ex) {}
            }
        }
        // Keys released during this frame are cleared even when nothing was updated.
        clearKeys(released);
        // A deferred collection runs only now, after the frame's work.
        if (gcRequested) {
            collectGarbage();
            gcRequested = false;
        }
    }
    
    /**
     * Stops sound and marks the canvas not running; the scheduled Timer stays in place until
     * startTimer cancels it.
     */
    public final void stopTimer() {
        sound.stopAll();
        running = false;
    }
    
    /**
     * Ignored when already paused. Key state is dropped so no key reads as held after the pause.
     */
    public final void pause() {
        if (paused) {
            return;
        }
        resetSoftKeys();
        keyStates = 0;
        if (screen != null) {
            screen.pause();
        }
        sound.stopAll();
        paused = true;
    }
    
    /**
     * Also throws away queued key events, so input that arrived while paused is not replayed.
     */
    public final void resume() {
        if (screen != null) {
            screen.resume();
        }
        resetSoftKeys();
        keyStates = 0;
        keyEventCount = 0;
        paused = false;
    }
    
    public final boolean isPaused() {
        return paused;
    }
    
    public final int getCanvasWidth() {
        return getWidth();
    }
    
    public final int getCanvasHeight() {
        return getHeight();
    }
    
    /**
     * Synchronized with start. When the more-games panel is shown it paints straight onto the
     * canvas and the back buffer is skipped; otherwise the frame is built in the back buffer and
     * copied to the canvas with one drawImage.
     */
    public final synchronized void paint(Graphics graphics) {
        boolean handled;
        if (moreGamesVisible) {
            moreGames.paint(graphics);
            repaintPending = false;
            handled = true;
        }
        else {
            handled = false;
        }
        if (handled) {
            return;
        }
        if (backBuffer == null || backBuffer.getWidth() != getWidth()
                || backBuffer.getHeight() != getHeight()) {
            backGraphics = (backBuffer = Image.createImage(getWidth(), getHeight()))
                    .getGraphics();
        }
        Graphics target = backGraphics;
        DeviceUtil.prepare(target);
        // Before start completes, the buffer is filled with colour 57 so nothing stale shows.
        if (!started) {
            GameResources.setColor(target, 57);
            target.fillRect(0, 0, getWidth(), getHeight());
        }
        if (screen != null && running) {
            // The dim overlay is honoured once, painted into the buffer before the screen draws.
            if (dimRequested) {
                dimScreen(target, true);
                dimRequested = false;
            }
            screen.paint(target);
            // While its window runs, the oldest challenge met is named over the screen.
            if (notificationsEnabled && notificationTimer > 0 && !isNotificationQueueEmpty()) {
                // Finds the bit position of the oldest queued challenge, e.g. 4096 gives index 12
                // and title id 184. The loop needs notificationQueue[0] to be a single set bit.
                int index = 0;
                while (1 << index != notificationQueue[0]) {
                    index++;
                }
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                int width = getWidth();
                // Box 8 px in from each side at y 64, one font line plus 8 px tall; the title is
                // centred horizontally at y 68.
                ScreenFlow.drawBox(target, 8, 64, width - 16, font.getHeight() + 8);
                target.setColor(ScreenFlow.COLOR_ITEM);
                target.setFont(font);
                target.drawString(getTitleText(index).toString(), width / 2, 68, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // MIDP treats anchor 0 as TOP | LEFT, so the buffer lands at the canvas origin.
        graphics.drawImage(backBuffer, 0, 0, 0);
        repaintPending = false;
    }
    
    /**
     * Turns a key code into a single-bit mask: digits 0..9 give 1..512, pound 1024, star 2048,
     * codes -6 and -7 give 131072 and 262144, and the game actions fire, up, down, left and right
     * give 4096, 8192, 16384, 32768 and 65536. Digit keys are matched before getGameAction, so a
     * digit that the device also maps to a game action reports its digit mask. Unmapped keys give
     * 0.
     */
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case Canvas.KEY_POUND:
                return 1024;
            case Canvas.KEY_STAR:
                return 2048;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        return 8192;
                    case Canvas.LEFT:
                        return 32768;
                    case Canvas.RIGHT:
                        return 65536;
                    case Canvas.DOWN:
                        return 16384;
                    case Canvas.FIRE:
                        return 4096;
                    default:
                        return 0;
                }
        }
    }
    
    /**
     * Presses are ignored in flow states 2 to 6 and while the flow is busy. With the more-games
     * panel shown, keys go to the panel instead, except codes -8 and -11, which are dropped. A
     * mapped press is queued for runFrame and fed to both code matchers; presses that map to 0 or
     * find the queue full reach neither.
     */
    public final void keyPressed(int keyCode) {
        boolean blocked;
        switch (flow.getState()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                blocked = true;
                break;
            default:
                blocked = false;
                break;
        }
        if (blocked) {
            return;
        }
        if (moreGamesVisible) {
            if (keyCode != -8 && keyCode != -11) {
                moreGames.keyPressed(keyCode);
            }
            return;
        }
        if (flow.isBusy()) {
            return;
        }
        int mask;
        if ((mask = mapKey(keyCode)) != 0 && keyEventCount < keyEvents.length) {
            keyEvents[keyEventCount++] = mask;
            // cheat codes: slot 0 holds the matched position, the rest the key sequence
            for (byte code = 0; code < CHEAT_CODES.length; code++) {
                int[] sequence = CHEAT_CODES[code];
                int last = sequence.length - 1;
                int position = sequence[0];
                // A matching key advances the row; on a mismatch the row restarts at 0 without
                // trying that key as the row's first entry.
                if (sequence[position + 1] == keyCode) {
                    // The row is done when the position reaches its last index; in a row of six
                    // ints, the fifth matching key completes it.
                    if (++position == last) {
                        boolean activated = false;
                        sequence[0] = 0;
                        switch (code) {
                            case 0:
                            case 1:
                            case 2:
                                // Codes 0 to 2 take effect only on the garage screen and codes 4
                                // and 5 only on the game screen; a completed row elsewhere just
                                // restarts.
                                if (screen instanceof GarageScreen) {
                                    if (code == 0) {
                                        activated = true;
                                        break;
                                    }
                                    if (code == 1) {
                                        activated = true;
                                        addPoints(1000000);
                                        // The money cheat adds 1000000 to both points and money;
                                        // only money is capped, at 99999999.
                                        if ((money += 1000000) > 99999999) {
                                            money = 99999999;
                                        }
                                        break;
                                    }
                                    if (code == 2) {
                                        activated = true;
                                    }
                                }
                                break;
                            case 3:
                                {
                                    // Code 3 marks the lowest-numbered incomplete race completed,
                                    // ORs race flag 7 into it and saves; it raises no cheat flag
                                    // and does not vibrate.
                                    int race = -1;
                                    for (int r = 0; r < raceCount; r++) {
                                        if (!isRaceCompleted(r)) {
                                            race = r;
                                            break;
                                        }
                                    }
                                    if (race != -1) {
                                        completeRace(race);
                                        setRaceFlag(race, (byte) 7);
                                    }
                                    break;
                                }
                            case 4:
                            case 5:
                                if (screen instanceof GameScreen) {
                                    if (code == 4) {
                                        activated = true;
                                        break;
                                    }
                                    if (code == 5) {
                                        activated = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // A raised flag is reported with a vibration, which vibrate skips while
                        // sound is off.
                        if (activated) {
                            cheatFlags[code] = true;
                            vibrate();
                        }
                    }
                    else {
                        sequence[0] = position;
                    }
                }
                else {
                    sequence[0] = 0;
                }
            }
            // Each row advances on a matching mask and restarts on a mismatch or on completion;
            // completing a row has no other effect here.
            for (int i = 0; i < KEY_SEQUENCES.length; i++) {
                int[] sequence = KEY_SEQUENCES[i];
                int last = sequence.length - 1;
                int position = sequence[0];
                if (sequence[position + 1] != mask || ++position == last) {
                    position = 0;
                }
                sequence[0] = position;
            }
        }
    }
    
    /**
     * Releases are queued without the flow and panel checks that presses get, so a release whose
     * press was dropped still arrives; clearing a bit that is not set changes nothing.
     */
    public final void keyReleased(int keyCode) {
        int mask;
        if ((mask = mapKey(keyCode)) != 0 && keyEventCount < keyEvents.length) {
            keyEvents[keyEventCount++] = -mask;
        }
    }
    
    public final void clearKeys(int mask) {
        keyStates &= ~mask;
    }
    
    /**
     * Drops both soft flags and the 524288 key bit.
     */
    public final void resetSoftKeys() {
        softKeyStates = 0;
        clearKeys(524288);
    }
    
    /**
     * Writes value in decimal into buf from index 0, with the separator text 3 after the millions
     * and thousands groups when grouped is set. Leading zeros of the scan from divisor 1000000000
     * are skipped; e.g. 1234567 grouped gives 1, separator, 234, separator, 567. A minus sign goes
     * before the first digit of a negative value, and 0 gives a single '0'.
     */
    public final void formatNumber(int value, boolean grouped, TextBuffer buf) {
        TextBuffer separator = texts.getString(3);
        boolean negative;
        if (negative = value < 0) {
            value = -value;
        }
        int length = 0;
        if (value == 0) {
            buf.setCharAt(0, '0');
            length = 1;
        }
        else {
            boolean started = false;
            for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit;
                if ((digit = value / divisor) != 0 || started) {
                    if (negative && !started) {
                        buf.setCharAt(0, '-');
                        length++;
                    }
                    started = true;
                    buf.setCharAt(length, (char) (digit + 48));
                    length++;
                    // The separator follows the digit at divisors 10^9, 10^6 and 10^3, the last
                    // digit before each three-digit group.
                    if (grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
                        buf.setLength(length);
                        buf.append(separator);
                        length = buf.length();
                    }
                }
                // Removes the digit just written so the next divisor sees only the remaining
                // digits.
                value -= digit * divisor;
            }
        }
        buf.setLength(length);
    }
    
    /**
     * Builds [-][hh:]mm, text 2, ss and, when decimals is above 0, text 4 plus the fraction into
     * buf: hours appear only when non-zero, each field is zero-padded to two digits and decimals
     * is clamped to 3. Example: 83456 ms with 1 decimal gives minutes 01, seconds 23 and fraction
     * 4 (456 / 100).
     */
    public final void formatTime(int millis, int decimals, TextBuffer buf) {
        boolean negative = false;
        if (millis < 0) {
            millis = -millis;
            negative = true;
        }
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int fraction = millis % 1000;
        int secondPart = seconds % 60;
        int minutePart = minutes % 60;
        // divisor becomes 1000 / 10^digits: 1000 for no decimals, 100 for 1, 10 for 2 and 1 for 3.
        int digits = decimals <= 3 ? decimals : 3;
        int divisor = 1000;
        for (int i = 0; i < digits; i++) {
            divisor /= 10;
        }
        int fractionPart = fraction / divisor;
        // Pieces are formatted in the text source's temp buffer, so buf must not be that buffer.
        TextBuffer temp = texts.getTempBuffer();
        buf.setLength(0);
        if (negative) {
            buf.setCharAt(0, '-');
            buf.setLength(1);
        }
        if (hours > 0) {
            formatNumber(hours, false, temp);
            if (temp.length() == 1) {
                buf.setCharAt(buf.length(), '0');
                buf.setLength(buf.length() + 1);
            }
            buf.append(temp);
            buf.setCharAt(buf.length(), ':');
            buf.setLength(buf.length() + 1);
        }
        formatNumber(minutePart, false, temp);
        if (temp.length() == 1) {
            buf.setCharAt(buf.length(), '0');
            buf.setLength(buf.length() + 1);
        }
        buf.append(temp);
        buf.append(texts.getString(2));
        formatNumber(secondPart, false, temp);
        if (temp.length() == 1) {
            buf.setCharAt(buf.length(), '0');
            buf.setLength(buf.length() + 1);
        }
        buf.append(temp);
        if (digits > 0) {
            formatNumber(fractionPart, false, temp);
            buf.append(texts.getString(4));
            int tempLength;
            // The fraction is left-padded to the requested width, e.g. 45 ms at 3 decimals becomes
            // 045.
            if ((tempLength = temp.length()) < digits) {
                int pad;
                for (pad = 0; pad + tempLength < digits; pad++) {
                    buf.setCharAt(buf.length() + pad, '0');
                }
                buf.setLength(buf.length() + pad);
            }
            buf.append(temp);
        }
    }
    
    /**
     * For -1, text 6 is prepared through the text source and buf is not written; other values are
     * formatted with one decimal.
     */
    public final void formatRaceTime(int millis, TextBuffer buf) {
        if (millis == -1) {
            texts.prepareString(6);
            return;
        }
        formatTime(millis, 1, buf);
    }
    
    /**
     * Keeps the integer part of a 16.16 seconds value and converts it to ms; e.g. 30.5 s (1998848)
     * gives 30000, the half second being dropped.
     */
    private static int fixedSecondsToMillis(int value) {
        return (value >> 16) * 1000;
    }
    
    /**
     * Formats the grouped number, strips its minus sign, fills template text 5 with the digits and
     * then puts the sign in front of the whole result. E.g. -1500 is formatted as 1, separator,
     * 500 inside the template, preceded by '-'.
     */
    public final void formatMoney(int value, TextBuffer buf) {
        formatNumber(value, true, buf);
        boolean negative;
        if (negative = value < 0) {
            int length = buf.length();
            for (int i = 0; i < length - 1; i++) {
                buf.setCharAt(i, buf.charAt(i + 1));
            }
            buf.setLength(length - 1);
        }
        TextBuffer formatted = texts.getString(5).format(buf);
        buf.setLength(0);
        if (negative) {
            buf.setCharAt(0, '-');
            buf.setLength(1);
        }
        buf.append(formatted);
    }
    
    /**
     * Appends five glyphs for bits 0 to 4 of value, low bit first: bits 0..2 use BIT_ON/BIT_OFF
     * and bits 3 and 4 the high pair. E.g. 5 gives on, off, on, high off, high off.
     */
    public static void appendBits(byte value, TextBuffer buf) {
        appendBitsLow(value, buf);
        for (int bit = 8; bit < 32; bit <<= 1) {
            if ((bit & value) != 0) {
                buf.append(HIGH_BIT_ON);
            }
            else {
                buf.append(HIGH_BIT_OFF);
            }
        }
    }
    
    /**
     * Appends one glyph each for the bits 1, 2 and 4 of value.
     */
    public static void appendBitsLow(byte value, TextBuffer buf) {
        for (int bit = 1; bit < 8; bit <<= 1) {
            if ((bit & value) != 0) {
                buf.append(BIT_ON);
            }
            else {
                buf.append(BIT_OFF);
            }
        }
    }
    
    /**
     * Clears buf and draws a four-slot bar: filled full glyphs, then one half glyph when half is
     * set and room remains, then empty glyphs up to four. E.g. filled 2 with half gives full,
     * full, half, empty; filled above 4 gives that many full glyphs and nothing else.
     */
    public final void buildBar(int filled, int unused, boolean half, TextBuffer buf) {
        buf.setLength(0);
        for (int i = 0; i < filled; i++) {
            buf.append(barFull);
        }
        if (half && filled < 4) {
            buf.append(barHalf);
            filled++;
        }
        for (int i = filled; i < 4; i++) {
            buf.append(barEmpty);
        }
    }
    
    /**
     * Paints the shared overlay over the whole canvas at alpha 96 in grey 0x444444.
     */
    public final void dimScreen(Graphics graphics, boolean unused) {
        overlay.setSize(getWidth(), getHeight());
        overlay.setAlpha(96);
        overlay.setColor(4473924);
        overlay.paint(graphics);
    }
    
    /**
     * Repeats level in the red, green and blue bytes, e.g. 128 gives 0x808080; level must stay
     * within 0..255 or it spills into the other channels.
     */
    public final void fadeScreen(Graphics graphics, int level) {
        int color = level | level << 8 | level << 16;
        overlay.setSize(getWidth(), getHeight());
        overlay.setAlpha(96);
        overlay.setColor(color);
        overlay.paint(graphics);
    }
    
    /**
     * Static variant at alpha 64 for any size; it shares the overlay used by dimScreen and
     * fadeScreen.
     */
    public static void fillOverlay(Graphics graphics, int color, int width, int height) {
        overlay.setAlpha(64);
        overlay.setSize(width, height);
        overlay.setColor(color);
        overlay.paint(graphics);
    }
    
    /**
     * Builds the overlay once from image resource 6 at alpha 32, with the image size mapped onto
     * the canvas size. If loading fails, the overlay is still built with a null texture and a 0 by
     * 0 texture size.
     */
    public final void createTextureOverlay() {
        if (textureOverlay == null) {
            Texture texture = null;
            int textureWidth = 0;
            int textureHeight = 0;
            try {
                ImageData image = new ImageData(resources.openStream(6));
                textureWidth = image.width;
                textureHeight = image.height;
                texture = new Texture(image.getBytes(), true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            Overlay created = new Overlay(texture);
            created.setSize(getWidth(), getHeight());
            created.setTextureSize(getWidth(), getHeight(), textureWidth, textureHeight);
            created.setAlpha(32);
            textureOverlay = created;
        }
    }
    
    public final void requestDim() {
        dimRequested = true;
    }
    
    /**
     * Besides the collection, it blocks the caller for about 15 ms, so each call costs that much
     * frame time.
     */
    public static final void collectGarbage() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(15L);
        }
        catch (InterruptedException ex) {}
    }
    
    /**
     * true collects now and cancels any deferred request; false defers it to the end of the next
     * runFrame.
     */
    public final void requestGc(boolean immediate) {
        if (immediate) {
            collectGarbage();
            gcRequested = false;
            return;
        }
        gcRequested = true;
    }
    
    public final Screen getScreen() {
        return screen;
    }
    
    /**
     * The one 3D renderer the menu screens share, made on first use.
     */
    public final Scene3D getScene() {
        if (scene == null) {
            scene = new Scene3D();
        }
        return scene;
    }
    
    /**
     * Takes effect at the next runFrame that has elapsed time and is not taken by the more-games
     * panel; a second call before then replaces the first.
     */
    public static void setPendingScreen(int screenId, int screenArg) {
        pendingScreen = screenId;
        pendingScreenArg = screenArg;
    }
    
    /**
     * Inclusive on both ends, e.g. (0, 99) draws from nextInt(100). max must be at least min,
     * since nextInt rejects a bound of 0 or less.
     */
    public final int randomBetween(int min, int max) {
        return min + random.nextInt(max + 1 - min);
    }
    
    public final int randomPercent() {
        return randomBetween(0, 99);
    }
    
    /**
     * Vibration follows the sound setting.
     */
    public final void vibrate() {
        if (soundOn) {
            sound.vibrate();
        }
    }
    
    public static boolean isSoundOn() {
        return soundOn;
    }
    
    /**
     * Sets the sound flag, which also gates vibrate(). The feedback vibration runs after the flag
     * is set, so it happens only when sound is turned on; turning it off stops the music. Settings
     * are saved.
     */
    public final void setSoundOn(boolean on) {
        soundOn = on;
        if (on) {
            vibrate();
        }
        else {
            stopMusic(true);
        }
        saveSettings();
    }
    
    /**
     * Flags are raised only by completed cheat codes in keyPressed.
     */
    public final boolean isCheatActive(int index) {
        return cheatFlags[index];
    }
    
    public final void clearCheat(int index) {
        cheatFlags[index] = false;
    }
    
    /**
     * Steps the music setting through 0, 1, 2: backwards from 0 goes to -1, then +3, to 2, and
     * forwards from 2 reaches 3 and wraps by % 3 to 0. Mode 0 turns music off, mode 1 turns it on
     * and either plays jingle 4 or restarts the current track, and mode 2 turns music on and keeps
     * jingles allowed. Every branch saves the settings.
     */
    public final void cycleMusicMode(boolean forward) {
        int step = forward ? 1 : -1;
        musicMode += step;
        if (musicMode < 0) {
            musicMode += 3;
        }
        musicMode %= 3;
        switch (musicMode) {
            case 0:
                musicEnabled = false;
                sound.setMusicEnabled(musicEnabled);
                jingleAllowed = false;
                musicPlaying = false;
                musicMode = 0;
                saveSettings();
                return;
            case 1:
                musicEnabled = true;
                sound.setMusicEnabled(musicEnabled);
                // With no current track, jingles are allowed just long enough for playJingle to
                // pass its gate.
                if (currentMusic == -1) {
                    jingleAllowed = true;
                    playJingle(4, true);
                    jingleAllowed = false;
                }
                else {
                    jingleAllowed = false;
                    // musicPlaying is cleared so playMusic does not skip the unchanged track id.
                    musicPlaying = false;
                    playMusic(currentMusic);
                }
                musicMode = 1;
                saveSettings();
                return;
            case 2:
                musicEnabled = true;
                sound.setMusicEnabled(musicEnabled);
                // jingleAllowed stays true in this mode, which also makes playMusic return before
                // starting music.
                jingleAllowed = true;
                musicPlaying = false;
                playJingle(4, true);
                musicMode = 2;
                saveSettings();
                break;
            default:
                break;
        }
    }
    
    /**
     * Ids whose resource entry is -1 have no sound and are skipped; unloadSound applies the same
     * rule.
     */
    public final void loadSound(int id) {
        if (SoundIds.SOUND_RESOURCE_IDS[id] != -1) {
            sound.load(id);
        }
    }
    
    public final void unloadSound(int id) {
        if (SoundIds.SOUND_RESOURCE_IDS[id] != -1) {
            sound.unload(id);
        }
    }
    
    public final void playJingle(int id) {
        playJingle(id, false);
    }
    
    /**
     * Plays id once only when it has a resource entry of at least 0 and jingles are allowed;
     * primary picks sound mode 0, otherwise mode 1. Memory is collected first and musicTicks
     * restarts from 0.
     */
    public final void playJingle(int id, boolean primary) {
        if (SoundIds.SOUND_RESOURCE_IDS.length > id && SoundIds.SOUND_RESOURCE_IDS[id] >= 0 && jingleAllowed) {
            collectGarbage();
            sound.setLoopCount(1);
            sound.setMode(primary ? 0 : 1);
            sound.play(id);
            musicTicks = 0;
        }
    }
    
    /**
     * Records music as current before any check, so a later cycleMusicMode can restart it even
     * when this call plays nothing. Returns early when the same track is already playing or
     * jingles are allowed; otherwise it stops a different previous track and starts music looping
     * (loop count -1) in mode 0 when its resource entry is at least 0 and both music and sound are
     * on.
     */
    public final void playMusic(int music) {
        int previous = this.currentMusic;
        this.currentMusic = music;
        if (musicPlaying && music == previous || jingleAllowed) {
            return;
        }
        if (previous != music && previous != -1) {
            sound.stop(previous);
        }
        // -1 only stops the previous track and sets the loop count back to 1.
        if (music == -1) {
            sound.setLoopCount(1);
            return;
        }
        if (SoundIds.SOUND_RESOURCE_IDS.length <= music || SoundIds.SOUND_RESOURCE_IDS[music] >= 0 && musicEnabled && soundOn) {
            collectGarbage();
            sound.setLoopCount(-1);
            sound.setMode(0);
            sound.play(music);
            musicPlaying = true;
        }
    }
    
    public final void stopMusic() {
        stopMusic(false);
    }
    
    /**
     * Without force it acts only while music is marked playing; force stops the current track
     * regardless. When it acts on a track, currentMusic becomes -1, so cycleMusicMode will play a
     * jingle rather than resume a track.
     */
    public final void stopMusic(boolean force) {
        if (!force && !musicPlaying) {
            return;
        }
        musicPlaying = false;
        if (currentMusic != -1) {
            sound.stop(currentMusic);
            currentMusic = -1;
            collectGarbage();
        }
    }
    
    /**
     * Loads every image group whose mask shares a bit with mask, retrying each until GameResources
     * reports success and collecting memory every 16 ms in between; it does not give up, so a
     * group that can never load blocks the caller.
     */
    private void loadImageGroups(long mask) {
        ResourceManager manager = this.resources;
        for (int i = 0; IMAGE_GROUPS[i << 1] != -1L; i++) {
            if ((IMAGE_GROUPS[(i << 1) + 1] & mask) != 0L) {
                int group = (int) IMAGE_GROUPS[i << 1];
                for (boolean loaded = GameResources.loadImageGroup(manager, group); !loaded; loaded = GameResources.loadImageGroup(manager, group)) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    }
                    catch (InterruptedException ex) {}
                }
            }
        }
    }
    
    /**
     * Releases the image groups selected by mask; the second argument is not used.
     */
    public static void releaseImageGroups(long mask, int unused) {
        for (int i = 0; IMAGE_GROUPS[i << 1] != -1L; i++) {
            if ((IMAGE_GROUPS[(i << 1) + 1] & mask) != 0L) {
                GameResources.releaseImageGroup((int) IMAGE_GROUPS[i << 1], 0);
            }
        }
    }
    
    /**
     * Loads every sprite group whose mask shares a bit with mask, collecting memory before each
     * load. E.g. mask 41 (32 | 8 | 1) matches group 78 (mask 32) and group 4 (mask 8).
     */
    public final void loadSprites(int mask) {
        collectGarbage();
        for (int i = 0; spriteGroups[i] != -1; i += 2) {
            if ((spriteGroups[i + 1] & mask) != 0) {
                collectGarbage();
                sprites.load(spriteGroups[i]);
            }
        }
    }
    
    /**
     * Unloads the selected sprite groups except group 55, which stays loaded whatever the mask,
     * then collects memory.
     */
    public final void unloadSprites(int mask) {
        for (int i = 0; spriteGroups[i] != -1; i += 2) {
            if ((spriteGroups[i + 1] & mask) != 0 && spriteGroups[i] != 55) {
                sprites.unload(spriteGroups[i]);
            }
        }
        collectGarbage();
    }
    
    /**
     * Only the byte overload uses its value argument: the boolean, short and int overloads always
     * write false, -1 and 0 respectively.
     */
    public static final void fill(boolean[] array, boolean unused) {
        for (int i = 0; i < array.length; i++) {
            array[i] = false;
        }
    }
    
    public static final void fill(byte[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = (byte) value;
        }
    }
    
    /**
     * Writes -1 into every slot whatever the second argument is.
     */
    public static final void fill(short[] array, int unused) {
        for (int i = 0; i < array.length; i++) {
            array[i] = -1;
        }
    }
    
    /**
     * Writes 0 into every slot whatever the second argument is.
     */
    public static final void fill(int[] array, int unused) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }
    
    public static final int indexOf(int value, short[] array) {
        return indexOf(value, array, 0);
    }
    
    public static final int indexOf(int value, byte[] array) {
        return indexOf(value, array, 0);
    }
    
    /**
     * Linear search from index from; -1 when absent or when from is past the end.
     */
    public static final int indexOf(int value, short[] array, int from) {
        for (; from < array.length; from++) {
            if (array[from] == value) {
                return from;
            }
        }
        return -1;
    }
    
    public static final int indexOf(int value, byte[] array, int from) {
        for (; from < array.length; from++) {
            if (array[from] == value) {
                return from;
            }
        }
        return -1;
    }
    
    public static final int count(int value, byte[] array) {
        int total = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                total++;
            }
        }
        return total;
    }
    
    /**
     * Returns a new array with the same contents, or null for null, so callers can change the copy
     * without touching the shared table.
     */
    private static int[] copy(int[] array) {
        if (array == null) {
            return null;
        }
        int[] result = new int[array.length];
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }
    
    public static void setGameCompleted() {
        gameCompleted = true;
    }
    
    public static boolean isGameCompleted() {
        return gameCompleted;
    }
    
    /**
     * Defaults only; callers decide whether to save them.
     */
    private void resetSettings() {
        musicEnabled = false;
        soundOn = true;
        hintsOn = true;
        metricUnits = true;
        difficulty = 0;
        lastSavedOption = -1;
    }
    
    /**
     * Starts a new career in the static progress fields. Arrays are allocated the first time and
     * reused afterwards, sized from carNameIds and raceCount, so the tables must be loaded first.
     * Starting money is car 0's price plus car 0's level 1 cost of upgrade 3 plus 5000.
     */
    public final void resetProgress() {
        int length = carNameIds.length;
        // Cheat flags are cleared with the career.
        if (cheatFlags == null) {
            cheatFlags = new boolean[6];
        }
        for (byte i = 0; i < 6; i++) {
            cheatFlags[i] = false;
        }
        introShown = false;
        hintFlags = 0;
        lastCar = 0;
        money = carPrices[0] + getUpgradeCost(0, 3, 1) + 5000;
        if (bestLapTimes == null) {
            bestLapTimes = new int[raceCount];
        }
        fill(bestLapTimes, 0);
        if (bestRaceTimes == null) {
            bestRaceTimes = new int[raceCount];
        }
        fill(bestRaceTimes, 0);
        if (raceMedals == null) {
            raceMedals = new byte[raceCount];
        }
        fill(raceMedals, 0);
        if (bestScores == null) {
            bestScores = new int[raceCount];
        }
        fill(bestScores, 0);
        if (bestCounts == null) {
            bestCounts = new int[raceCount];
        }
        fill(bestCounts, 0);
        completedRaces = 0;
        points = 0;
        if (raceFlags == null) {
            raceFlags = new byte[raceCount];
        }
        fill(raceFlags, 0);
        if (recentResults == null) {
            recentResults = new int[5];
        }
        fill(recentResults, 0);
        if (recentPlaces == null) {
            recentPlaces = new byte[5];
        }
        fill(recentPlaces, 0);
        careerCounter = 0;
        if (ownedCars == null) {
            ownedCars = new byte[length];
        }
        if (carUnlockFlags == null) {
            carUnlockFlags = new byte[10];
        }
        if (availableCars == null) {
            availableCars = new byte[length];
        }
        // No car is owned and every car id is available in order before car 0 is granted below.
        for (byte i = 0; i < length; i++) {
            ownedCars[i] = -1;
            availableCars[i] = i;
        }
        for (byte i = 0; i < 10; i++) {
            if (i == 0) {
                carUnlockFlags[i] = 1;
            }
            else {
                carUnlockFlags[i] = 0;
            }
        }
        ownedCarCount = 0;
        for (int tier = 0; tier < 5; tier++) {
            for (int place = 0; place < 3; place++) {
                trophies[tier][place] = false;
            }
        }
        if (carUpgrades == null) {
            carUpgrades = new byte[length][5];
        }
        for (int i = 0; i < length; i++) {
            fill(carUpgrades[i], 0);
        }
        gameCompleted = false;
        recomputeStats();
        rebuildUnlockedFlags();
        resetRaceState();
        // Car 0 becomes the first owned car; this also checks the car-count challenges and queues
        // the car for announcement, which the newCarCount reset below then discards.
        addOwnedCar((byte) 0);
        // Needs at least 20 races, since updateTierProgress reads raceMedals 0..19.
        updateTierProgress();
        newCarCount = 0;
        raceMapIndex = 0;
    }
    
    /**
     * Reads the progress record in exactly the order saveProgress writes it. It assumes
     * resetProgress ran first: the arrays must be allocated and availableCars must hold the
     * unowned cars, because each owned car read here is removed from that list.
     */
    private void loadProgress() {
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream input = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("nfs10dat", false)).getRecord(1);
            stream = new ByteArrayInputStream(record);
            int version = (input = new DataInputStream(stream)).readInt();
            byte storedRaceCount = input.readByte();
            // A record is accepted only with marker 173 and the same race count as the loaded race
            // table; otherwise the career is reset and written back.
            if (version == 173 && storedRaceCount == raceCount) {
                introShown = input.readBoolean();
                hintFlags = input.readByte();
                gameCompleted = input.readBoolean();
                lastCar = input.readByte();
                int length = carNameIds.length;
                ownedCarCount = 0;
                for (byte i = 0; i < length; i++) {
                    ownedCars[i] = input.readByte();
                    if (ownedCars[i] != -1) {
                        ownedCarCount++;
                        // Keeps availableCars in step with the owned list, e.g. reading car 2
                        // turns [1, 2, 3, -1] into [1, 3, -1, -1]; a car already absent leaves the
                        // list unchanged.
                        removeCar(availableCars, ownedCars[i]);
                    }
                }
                for (byte i = 0; i < 10; i++) {
                    carUnlockFlags[i] = input.readByte();
                }
                for (int tier = 0; tier < 5; tier++) {
                    for (int place = 0; place < 3; place++) {
                        trophies[tier][place] = input.readBoolean();
                    }
                }
                money = input.readInt();
                for (int i = 0; i < length; i++) {
                    for (int j = 0; j < 5; j++) {
                        carUpgrades[i][j] = input.readByte();
                    }
                }
                completedRaces = input.readInt();
                for (int i = 0; i < raceCount; i++) {
                    raceFlags[i] = input.readByte();
                }
                for (int i = 0; i < 5; i++) {
                    recentResults[i] = input.readInt();
                }
                for (int i = 0; i < 5; i++) {
                    recentPlaces[i] = input.readByte();
                }
                careerCounter = input.readInt();
                for (int i = 0; i < raceCount; i++) {
                    bestLapTimes[i] = input.readInt();
                    bestRaceTimes[i] = input.readInt();
                    raceMedals[i] = input.readByte();
                    bestScores[i] = input.readInt();
                    bestCounts[i] = input.readInt();
                }
                points = input.readInt();
                achievedChallenges = input.readInt();
                for (int i = 0; i < 11; i++) {
                    challengeProgress[i] = input.readInt();
                }
                // Derived data is rebuilt from what was read: the result summary and the unlock
                // snapshot used by completeRace.
                recomputeStats();
                rebuildUnlockedFlags();
            }
            else {
                resetProgress();
                saveProgress();
            }
        }
        catch (RecordStoreNotFoundException ex) {
            resetProgress();
        }
        catch (Exception ex) {}
        try {
            input.close();
        }
        catch (Exception ex) {}
        try {
            stream.close();
        }
        catch (Exception ex) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Writes the settings record: marker 173, the music, sound, hints and metric flags, then
     * difficulty and lastSavedOption as bytes. Record 1 is added when the store is empty and
     * overwritten otherwise. Returns true only when writing and every close succeeded.
     */
    public final boolean saveSettings() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeInt(173);
            output.writeBoolean(musicEnabled);
            output.writeBoolean(soundOn);
            output.writeBoolean(hintsOn);
            output.writeBoolean(metricUnits);
            output.writeByte(difficulty);
            // Only the low eight bits are stored, so lastSavedOption reads back as a value in
            // -128..127.
            output.writeByte(lastSavedOption);
            byte[] data = stream.toByteArray();
            if ((store = RecordStore.openRecordStore("nfs10set", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception ex) {
            failed = true;
        }
        try {
            output.close();
        }
        catch (Exception ex) {
            failed = true;
        }
        try {
            stream.close();
        }
        catch (Exception ex) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {
                failed = true;
            }
        }
        return !failed;
    }
    
    /**
     * Writes the progress record field by field; loadProgress reads the same order, so a field
     * added here must be added there at the same position. The race count follows the marker so a
     * record made for a different race table is rejected on load.
     */
    public final boolean saveProgress() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            int length = carNameIds.length;
            output.writeInt(173);
            // raceCount is a byte, so it fits the single stored byte.
            output.writeByte(raceCount);
            output.writeBoolean(introShown);
            output.writeByte(hintFlags);
            output.writeBoolean(gameCompleted);
            output.writeByte(lastCar);
            for (int i = 0; i < length; i++) {
                output.writeByte(ownedCars[i]);
            }
            for (int i = 0; i < 10; i++) {
                output.writeByte(carUnlockFlags[i]);
            }
            for (int tier = 0; tier < 5; tier++) {
                for (int place = 0; place < 3; place++) {
                    output.writeBoolean(trophies[tier][place]);
                }
            }
            output.writeInt(money);
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 5; j++) {
                    output.writeByte(carUpgrades[i][j]);
                }
            }
            output.writeInt(completedRaces);
            for (int i = 0; i < raceCount; i++) {
                output.writeByte(raceFlags[i]);
            }
            for (int i = 0; i < 5; i++) {
                output.writeInt(recentResults[i]);
            }
            for (int i = 0; i < 5; i++) {
                output.writeByte(recentPlaces[i]);
            }
            output.writeInt(careerCounter);
            for (int i = 0; i < raceCount; i++) {
                output.writeInt(bestLapTimes[i]);
                output.writeInt(bestRaceTimes[i]);
                output.writeByte(raceMedals[i]);
                output.writeInt(bestScores[i]);
                output.writeInt(bestCounts[i]);
            }
            output.writeInt(points);
            output.writeInt(achievedChallenges);
            for (int i = 0; i < 11; i++) {
                output.writeInt(challengeProgress[i]);
            }
            byte[] data = stream.toByteArray();
            if ((store = RecordStore.openRecordStore("nfs10dat", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception ex) {
            failed = true;
        }
        try {
            output.close();
        }
        catch (Exception ex) {
            failed = true;
        }
        try {
            stream.close();
        }
        catch (Exception ex) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {
                failed = true;
            }
        }
        return !failed;
    }
    
    public final int getLastSavedOption() {
        return lastSavedOption;
    }
    
    public final void setLastSavedOption(int option) {
        this.lastSavedOption = option;
        saveProgress();
    }
    
    /**
     * Opens resource 94 twice: the first pass reads only the entry count to size the arrays, the
     * second reads the entries. Each entry is a short id, a byte level count and that many pairs
     * of int cost and int factor. On failure the tables keep their earlier values, null at
     * startup.
     */
    private void loadUpgradeTables() {
        try {
            InputStream stream = resources.openStream(94);
            DataInputStream input = new DataInputStream(stream);
            byte count = input.readByte();
            input.close();
            System.gc();
            short[] ids = new short[count];
            int[][] costs = new int[count][];
            int[][] factors = new int[count][];
            InputStream stream2 = resources.openStream(94);
            DataInputStream input2 = new DataInputStream(stream2);
            byte count2 = input2.readByte();
            for (int i = 0; i < count2; i++) {
                ids[i] = input2.readShort();
                byte levels = input2.readByte();
                costs[i] = new int[levels];
                factors[i] = new int[levels];
                for (int j = 0; j < levels; j++) {
                    costs[i][j] = input2.readInt();
                    factors[i][j] = input2.readInt();
                }
            }
            input2.close();
            upgradeCosts = costs;
            upgradeFactors = factors;
        }
        catch (Exception ex) {}
    }
    
    public static byte getUpgradeLevel(int car, int upgrade) {
        return carUpgrades[car][upgrade];
    }
    
    /**
     * Buys the next level when the upgrade has one, e.g. going from level 2 to 3 needs three cost
     * entries for that upgrade; money drops by getUpgradeCost for the new level, and progress is
     * saved either way.
     */
    public final void buyUpgrade(int car, int upgrade) {
        byte level;
        if ((level = (byte) (carUpgrades[car][upgrade] + 1)) <= upgradeCosts[upgrade].length) {
            money -= getUpgradeCost(car, upgrade, level);
            carUpgrades[car][upgrade] = level;
        }
        saveProgress();
    }
    
    /**
     * Cost of reaching a 1-based level of an upgrade for a car: the table cost for that level
     * scaled by the car's cost factor through FixedMath.mul.
     */
    public final int getUpgradeCost(int car, int upgrade, int level) {
        return FixedMath.mul(upgradeCosts[upgrade][level - 1], carCostFactors[car]);
    }
    
    /**
     * Clears both slots, both selections and the pending cost.
     */
    public final void resetShopSelection() {
        firstSlotActive = false;
        secondSlotActive = false;
        pendingCost = 0;
        purchasedFirst = -1;
        purchasedSecond = -1;
        selectedFirst = -1;
        selectedSecond = -1;
    }
    
    /**
     * Compares points with this option's cost plus what is already pending.
     */
    public final boolean canAfford(int option) {
        if (points >= getUpgradeOptionCost(option) + pendingCost) {
            return true;
        }
        return false;
    }
    
    /**
     * Picks option for the active slot unless the other slot already holds it, and adds its cost
     * to pendingCost. The first slot is used when both flags are set.
     */
    public final void selectShopItem(int option) {
        if (firstSlotActive) {
            if (selectedSecond != option) {
                selectedFirst = option;
                purchasedFirst = option;
                addPendingCost(selectedFirst != -1 ? getUpgradeOptionCost(selectedFirst) : 0);
                return;
            }
        }
        else if (secondSlotActive && selectedFirst != option) {
            selectedSecond = option;
            purchasedSecond = option;
            addPendingCost(selectedSecond != -1 ? getUpgradeOptionCost(selectedSecond) : 0);
        }
    }
    
    /**
     * Reports whether option is held by the other slot: with the first slot active it checks the
     * second selection, otherwise the first.
     */
    public final boolean isShopItemSelected(int option) {
        if (firstSlotActive) {
            if (selectedSecond == option) {
                return true;
            }
            return false;
        }
        if (selectedFirst == option) {
            return true;
        }
        return false;
    }
    
    public final int getFirstSelection() {
        return selectedFirst;
    }
    
    public final int getSecondSelection() {
        return selectedSecond;
    }
    
    public final int getPendingCost() {
        return pendingCost;
    }
    
    private void addPendingCost(int amount) {
        pendingCost += amount;
    }
    
    /**
     * Takes the active slot's purchase cost back out of pendingCost and empties that slot.
     */
    public final void cancelShopSelection() {
        if (firstSlotActive) {
            addPendingCost(purchasedFirst != -1 ? -getUpgradeOptionCost(purchasedFirst) : 0);
            purchasedFirst = -1;
            selectedFirst = -1;
            return;
        }
        if (secondSlotActive) {
            addPendingCost(purchasedSecond != -1 ? -getUpgradeOptionCost(purchasedSecond) : 0);
            purchasedSecond = -1;
            selectedSecond = -1;
        }
    }
    
    /**
     * Applies each selected option that is below the current car's option count; applyShopItem
     * deducts its points.
     */
    public final void applyShopSelection() {
        if (selectedFirst != -1 && selectedFirst < getUpgradeOptionCount()) {
            applyShopItem(selectedFirst);
        }
        if (selectedSecond != -1 && selectedSecond < getUpgradeOptionCount()) {
            applyShopItem(selectedSecond);
        }
    }
    
    /**
     * Deducts the option's points and scales the current race's stats by the car's factor for that
     * option: 0 scales gear top speeds, 1 the boost, 2 top speed and acceleration, 3 gear ratios;
     * other options only cost points. It works on the values setupRace prepared, so setupRace must
     * run first, and the per-car tables are not touched.
     */
    private void applyShopItem(int option) {
        points -= getUpgradeOptionCost(option);
        int factor = carUpgradeOptionFactors[currentCar][option];
        switch (option) {
            case 0:
                for (int i = 0; i < getGearCount(); i++) {
                    gearSpeeds[i] = FixedMath.mul(gearSpeeds[i], factor);
                }
                return;
            case 1:
                boost = FixedMath.mul(boost, factor);
                return;
            case 2:
                topSpeed = FixedMath.mul(topSpeed, factor);
                acceleration = FixedMath.mul(acceleration, factor);
                return;
            case 3:
                for (int i = 0; i < getGearCount(); i++) {
                    gearRatios[i] = FixedMath.mul(gearRatios[i], factor);
                }
                break;
            default:
                break;
        }
    }
    
    public static boolean isHintsOn() {
        return hintsOn;
    }
    
    public static boolean isMetric() {
        return metricUnits;
    }
    
    public final void setHintsOn(boolean on) {
        hintsOn = on;
        saveSettings();
    }
    
    public final void setMetric(boolean metric) {
        metricUnits = metric;
        saveSettings();
    }
    
    public static boolean isIntroShown() {
        return introShown;
    }
    
    public final void setIntroShown() {
        introShown = true;
        saveProgress();
    }
    
    /**
     * hintFlags is a byte, so hint bits 0..7 can be stored.
     */
    public static boolean isHintFlagSet(int bit) {
        if ((hintFlags & 1 << bit) != 0) {
            return true;
        }
        return false;
    }
    
    public final void setHintFlag(int bit) {
        hintFlags |= 1 << bit;
        saveProgress();
    }
    
    public static byte getLastCar() {
        return lastCar;
    }
    
    public static void setLastCar(byte car) {
        lastCar = car;
    }
    
    public static int getMoney() {
        return money;
    }
    
    public static int getBestRaceTime(int race) {
        return bestRaceTimes[race];
    }
    
    /**
     * Scans races from last to first for one of the given mode that has a stored best time.
     */
    public final boolean hasRaceTimeForMode(int mode) {
        int race = this.raceCount;
        while (--race >= 0) {
            if (raceModes[race] == mode && bestRaceTimes[race] != 0) {
                return true;
            }
        }
        return false;
    }
    
    public static byte getRaceMedal(int race) {
        return raceMedals[race];
    }
    
    /**
     * Maps medal 1, 2, 3 to 0, 1, 2; any other value, including 0 and -1, gives 3.
     */
    public static byte medalToTier(int medal) {
        switch (medal) {
            case -1:
                return 3;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 3;
        }
    }
    
    /**
     * Summarises races 0..19 as five tiers of four (tier = race / 4). tierProgress counts races
     * with medal 1..3. tierUnlocked follows the races in order: a medal-less unlocked race sets it
     * and a later medalled race clears it. E.g. tier 0 with medals 0, 3, 0, 0 where only race 0 is
     * unlocked ends false, while medals 3, 0, 0, 0 with race 1 unlocked ends true.
     */
    public final void updateTierProgress() {
        for (int i = 0; i < 5; i++) {
            tierProgress[i] = 0;
            tierUnlocked[i] = false;
        }
        for (int i = 0; i < 20; i++) {
            byte tier = medalToTier(raceMedals[i]);
            if (i < 4) {
                if (tier != 3 && tier != -1) {
                    tierProgress[0]++;
                    tierUnlocked[0] = false;
                }
                else if (tier == 3 && isRaceUnlocked(i)) {
                    tierUnlocked[0] = true;
                }
                else if (tier == -1) {
                    tierUnlocked[0] = false;
                }
            }
            else if (i > 3 && i < 8) {
                if (tier != 3 && tier != -1) {
                    tierProgress[1]++;
                    tierUnlocked[1] = false;
                }
                else if (tier == 3 && isRaceUnlocked(i)) {
                    tierUnlocked[1] = true;
                }
                else if (tier == -1) {
                    tierUnlocked[1] = false;
                }
            }
            else if (i > 7 && i < 12) {
                if (tier != 3 && tier != -1) {
                    tierProgress[2]++;
                    tierUnlocked[2] = false;
                }
                else if (tier == 3 && isRaceUnlocked(i)) {
                    tierUnlocked[2] = true;
                }
                else if (tier == -1) {
                    tierUnlocked[2] = false;
                }
            }
            else if (i > 11 && i < 16) {
                if (tier != 3 && tier != -1) {
                    tierProgress[3]++;
                    tierUnlocked[3] = false;
                }
                else if (tier == 3 && isRaceUnlocked(i)) {
                    tierUnlocked[3] = true;
                }
                else if (tier == -1) {
                    tierUnlocked[3] = false;
                }
            }
            else if (i > 15 && i < 20) {
                if (tier != 3 && tier != -1) {
                    tierProgress[4]++;
                    tierUnlocked[4] = false;
                }
                else if (tier == 3 && isRaceUnlocked(i)) {
                    tierUnlocked[4] = true;
                }
                else if (tier == -1) {
                    tierUnlocked[4] = false;
                }
            }
        }
    }
    
    /**
     * Highest medal over all races, starting from 0 so -1 entries never win.
     */
    public static int getBestMedal() {
        byte[] medals = raceMedals;
        byte best = 0;
        for (int i = raceMedals.length - 1; i >= 0; i--) {
            if (medals[i] > best) {
                best = medals[i];
            }
        }
        return best;
    }
    
    /**
     * Shifts both history arrays one place right, dropping the oldest at index 4, and puts place
     * at the front with a result of 0, which counts as neither win nor loss.
     */
    public final void addRecentResult(byte place) {
        System.arraycopy(recentResults, 0, recentResults, 1, 4);
        System.arraycopy(recentPlaces, 0, recentPlaces, 1, 4);
        recentResults[0] = 0;
        recentPlaces[0] = place;
        recomputeStats();
    }
    
    /**
     * Flags only accumulate here; the progress record is saved on each call.
     */
    public final void setRaceFlag(int race, byte flag) {
        raceFlags[race] |= flag;
        saveProgress();
    }
    
    public static byte getRaceFlags(int race) {
        return raceFlags[race];
    }
    
    /**
     * A stored value of 0 or less counts as no time, so the first lap always becomes the best.
     * Nothing is saved here.
     */
    public final void submitLapTime(int time) {
        int best;
        if ((best = bestLapTimes[currentRace]) <= 0 || time < best) {
            bestLapTimes[currentRace] = time;
        }
    }
    
    /**
     * previousBestTime keeps the old best, 0 when there was none. Beating an existing best checks
     * challenge 65536, except in mode 2; submitMedal checks the same challenge for mode 2 races.
     */
    public final void submitRaceTime(int time) {
        int best = bestRaceTimes[this.currentRace];
        previousBestTime = bestRaceTimes[this.currentRace];
        if (best == 0 || time < best) {
            bestRaceTimes[this.currentRace] = time;
            if (time < best && best != 0) {
                if (raceModes[currentRace] != 2) {
                    checkChallenge(65536, -1);
                }
            }
        }
    }
    
    /**
     * Keeps the higher score; submitCount does the same for counts.
     */
    public final void submitScore(int score) {
        if (bestScores[currentRace] < score) {
            bestScores[currentRace] = score;
        }
    }
    
    public final void submitCount(int value) {
        if (bestCounts[currentRace] < value) {
            bestCounts[currentRace] = value;
        }
    }
    
    public final void setLastRaceTime(int time) {
        this.lastRaceTime = time;
    }
    
    /**
     * Stores medal when none was stored or when it beats the old one, so a first medal of -1 is
     * stored too. Medal 3 checks challenge 1 and then 4194304 and 524288 in bonus mode or 4096 and
     * 2048 otherwise; any medal other than -1 checks challenge 2, and in mode 2 replacing an
     * earlier medal checks 65536.
     */
    public final void submitMedal(byte medal) {
        byte previous = raceMedals[this.currentRace];
        previousMedal = raceMedals[this.currentRace];
        if (previous == 0 || medal > previous) {
            raceMedals[this.currentRace] = medal;
            if (medal == 3) {
                checkChallenge(1, -1);
                if (bonusMode) {
                    checkChallenge(4194304, -1);
                    checkChallenge(524288, -1);
                }
                else {
                    checkChallenge(4096, -1);
                    checkChallenge(2048, -1);
                }
            }
            if (medal != -1) {
                checkChallenge(2, -1);
                if (raceModes[currentRace] == 2 && previous != 0) {
                    checkChallenge(65536, -1);
                }
            }
        }
    }
    
    public final void setFinishPlace(byte place) {
        this.finishPlace = place;
    }
    
    /**
     * Puts car in the first empty owned slot, removes it from the available list and pushes it on
     * the four-entry announcement stack; then checks the car-count challenges 256 and 32.
     */
    public final void addOwnedCar(byte car) {
        byte[] owned = ownedCars;
        int slot;
        for (slot = 0; owned[slot] != -1 && slot < owned.length; slot++) {}
        owned[slot] = car;
        removeCar(availableCars, car);
        ownedCarCount++;
        newCarQueue[newCarCount] = car;
        newCarCount++;
        checkChallenge(256, -1);
        checkChallenge(32, -1);
    }
    
    /**
     * Half of the purchase price plus the current-level cost of upgrades 0..3; upgrade 4 is not
     * counted. E.g. price 20000 with upgrade 0 at a level costing 3000 for this car gives (20000 +
     * 3000) >> 1 = 11500.
     */
    public final int getCarResaleValue(byte car) {
        int factor = carCostFactors[car];
        int value = carPrices[car];
        for (int i = 0; i < 4; i++) {
            byte level;
            if ((level = carUpgrades[car][i]) > 0) {
                value += FixedMath.mul(upgradeCosts[i][level - 1], factor);
            }
        }
        return value >> 1;
    }
    
    /**
     * First car, in id order, whose unlock race is race; -1 when none.
     */
    public final byte findCarUnlockedBy(int race) {
        for (int i = 0; i < carIndices.length; i++) {
            short car = carIndices[i];
            if (carUnlockRaces[car] == race) {
                return carIndices[i];
            }
        }
        return -1;
    }
    
    /**
     * A car with no unlock race is always available; otherwise its race must be unlocked and its
     * unlock flag set. carUnlockFlags has ten entries, so only car ids 0..9 can carry an unlock
     * race.
     */
    public final boolean isCarUnlocked(byte car) {
        short race;
        if ((race = carUnlockRaces[car]) == -1) {
            return true;
        }
        if (isRaceUnlocked(race)) {
            if (carUnlockFlags[car] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Cheat flag 2 makes every car count as owned.
     */
    public final boolean isCarOwned(byte car) {
        if (cheatFlags[2]) {
            return true;
        }
        for (int i = 0; i < ownedCars.length; i++) {
            if (ownedCars[i] == car) {
                return true;
            }
        }
        return false;
    }
    
    public static byte getFirstOwnedCar() {
        return ownedCars[0];
    }
    
    public final byte[] getCarIndices() {
        return carIndices;
    }
    
    /**
     * Removes the first occurrence of car from a packed list by shifting the rest down and writing
     * -1 in the last slot, e.g. [1, 2, 3, -1] without 2 becomes [1, 3, -1, -1]. Absent cars leave
     * the list unchanged.
     */
    private void removeCar(byte[] list, byte car) {
        int length = carNameIds.length;
        int found = -1;
        for (int i = 0; i < length; i++) {
            if (list[i] == car) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            for (int i = found; i < ownedCars.length - 1; i++) {
                list[i] = list[i + 1];
            }
            list[length - 1] = -1;
        }
    }
    
    public final byte getCurrentLaps() {
        return currentLaps;
    }
    
    /**
     * Opens resource 93 twice, first for the count and then for the entries. Each entry is a type
     * byte, name short, image short, an int, music short, weather byte and another int; the two
     * ints are read only to keep the stream aligned. The fields stay unset if reading fails.
     */
    private void loadTracks() {
        try {
            InputStream stream = resources.openStream(93);
            DataInputStream input = new DataInputStream(stream);
            this.trackCount = input.readByte();
            input.close();
            System.gc();
            byte count = this.trackCount;
            byte[] types = new byte[count];
            short[] nameIds = new short[count];
            short[] imageIds = new short[count];
            int[] firstValues = new int[count];
            short[] musicIds = new short[count];
            byte[] weathers = new byte[count];
            int[] secondValues = new int[count];
            InputStream stream2 = resources.openStream(93);
            DataInputStream input2 = new DataInputStream(stream2);
            input2.readByte();
            for (int i = 0; i < count; i++) {
                types[i] = input2.readByte();
                nameIds[i] = input2.readShort();
                imageIds[i] = input2.readShort();
                firstValues[i] = input2.readInt();
                musicIds[i] = input2.readShort();
                weathers[i] = input2.readByte();
                secondValues[i] = input2.readInt();
            }
            input2.close();
            trackNameIds = nameIds;
            trackImageIds = imageIds;
            trackTypes = types;
            trackMusicIds = musicIds;
            trackWeathers = weathers;
        }
        catch (IOException ex) {}
    }
    
    public final int getCurrentTrack() {
        return currentTrack;
    }
    
    public final int getTrackNameId() {
        return trackNameIds[currentTrack];
    }
    
    public final int getTrackImageId() {
        return trackImageIds[currentTrack];
    }
    
    public final short getTrackMusicId() {
        return trackMusicIds[currentTrack];
    }
    
    public final byte getTrackWeather(int track) {
        return trackWeathers[track];
    }
    
    /**
     * Appends 17 glyphs to buf without clearing it: percent * 17 / 100 filled, the rest empty.
     * E.g. 50 gives 8 filled and 9 empty; 100 gives all 17 filled.
     */
    public static TextBuffer buildProgressBar(int percent, TextBuffer buf) {
        int filled = percent * 17 / 100;
        for (int i = 0; i < filled; i++) {
            buf.append(BAR_FILLED);
        }
        for (int i = filled; i < 17; i++) {
            buf.append(BAR_EMPTY);
        }
        return buf;
    }
    
    /**
     * Reads resource 80 in one pass: a count byte, then per path four header ints and a point
     * count byte followed by points of three ints and a byte. The fields are assigned only after a
     * full read.
     */
    private void loadPaths() {
        try {
            InputStream stream = resources.openStream(80);
            DataInputStream input = new DataInputStream(stream);
            byte count = input.readByte();
            int[][] headers = new int[count][4];
            int[][][] allPoints = new int[count][][];
            for (byte i = 0; i < count; i++) {
                headers[i][0] = input.readInt();
                headers[i][1] = input.readInt();
                headers[i][2] = input.readInt();
                headers[i][3] = input.readInt();
                byte pointCount = input.readByte();
                allPoints[i] = new int[pointCount][4];
                for (byte j = 0; j < pointCount; j++) {
                    allPoints[i][j][0] = input.readInt();
                    allPoints[i][j][1] = input.readInt();
                    allPoints[i][j][2] = input.readInt();
                    allPoints[i][j][3] = input.readByte();
                }
            }
            input.close();
            pathHeaders = headers;
            pathPoints = allPoints;
        }
        catch (IOException ex) {}
    }
    
    public final int[] getPathHeader(int path) {
        return pathHeaders[path];
    }
    
    public final int[][] getPathPoints(int path) {
        return pathPoints[path];
    }
    
    /**
     * Reads resource 8 in one pass after a count byte read as 0..255. The car fields are assigned
     * only after the whole table has been read, except carPreviewX and carPreviewY, which are
     * assigned first; a read failure therefore leaves the other car tables null.
     */
    private void loadCars() {
        try {
            InputStream stream = resources.openStream(8);
            DataInputStream input = new DataInputStream(stream);
            int count = input.readUnsignedByte();
            System.gc();
            byte[] indices = new byte[count];
            short[] ids = new short[count];
            short[] nameIds = new short[count];
            short[] modelIds = new short[count];
            short[] imageIds = new short[count];
            short[] logoIds = new short[count];
            short[] soundIds = new short[count];
            short[] meshIds = new short[count];
            short[] altMeshIds = new short[count];
            int[] prices = new int[count];
            int[] costFactors = new int[count];
            int[] flags = new int[count];
            int[][] bounds = new int[count][];
            int[] depths = new int[count];
            int[] widths = new int[count];
            int[] bodyOffsets = new int[count];
            int[] frontX = new int[count];
            int[] frontY = new int[count];
            int[] frontZ = new int[count];
            int[] rearX = new int[count];
            int[] rearY = new int[count];
            int[] rearZ = new int[count];
            int[] headX = new int[count];
            int[] headY = new int[count];
            int[] headZ = new int[count];
            int[] brakeX = new int[count];
            int[] brakeY = new int[count];
            int[] brakeZ = new int[count];
            int[] spoilX = new int[count];
            int[] spoilY = new int[count];
            int[] spoilZ = new int[count];
            int[] exhX = new int[count];
            int[] exhY = new int[count];
            int[] exhZ = new int[count];
            int[] topSpeeds = new int[count];
            int[] accelerations = new int[count];
            int[] handlings = new int[count];
            int[] brakings = new int[count];
            int[] grips = new int[count];
            int[] masses = new int[count];
            int[] nitros = new int[count];
            short[] unlockRaces = new short[count];
            byte[] specialFlags = new byte[count];
            carPreviewX = new int[count];
            carPreviewY = new int[count];
            byte[] gearCounts = new byte[count];
            int[][] ratios = new int[count][];
            int[][] minSpeeds = new int[count][];
            int[][] speeds = new int[count][];
            byte[] optionCounts = new byte[count];
            int[][] optionCosts = new int[count][];
            int[][] optionFactors = new int[count][];
            for (int i = 0; i < count; i++) {
                indices[i] = (byte) i;
                ids[i] = input.readShort();
                nameIds[i] = input.readShort();
                modelIds[i] = input.readShort();
                imageIds[i] = input.readShort();
                logoIds[i] = input.readShort();
                soundIds[i] = input.readShort();
                meshIds[i] = input.readShort();
                altMeshIds[i] = input.readShort();
                prices[i] = input.readInt();
                costFactors[i] = input.readInt();
                flags[i] = input.readInt();
                int[] box = new int[4];
                for (int j = 0; j < 4; j++) {
                    box[j] = input.readInt();
                }
                bounds[i] = box;
                depths[i] = box[3] - box[1];
                widths[i] = box[2] - box[0];
                bodyOffsets[i] = input.readInt();
                frontX[i] = input.readInt();
                frontY[i] = input.readInt();
                frontZ[i] = input.readInt();
                rearX[i] = input.readInt();
                rearY[i] = input.readInt();
                rearZ[i] = input.readInt();
                headX[i] = input.readInt();
                headY[i] = input.readInt();
                headZ[i] = input.readInt();
                brakeX[i] = input.readInt();
                brakeY[i] = input.readInt();
                brakeZ[i] = input.readInt();
                spoilX[i] = input.readInt();
                spoilY[i] = input.readInt();
                spoilZ[i] = input.readInt();
                exhX[i] = input.readInt();
                exhY[i] = input.readInt();
                exhZ[i] = input.readInt();
                topSpeeds[i] = input.readInt();
                accelerations[i] = input.readInt();
                handlings[i] = input.readInt();
                brakings[i] = input.readInt();
                grips[i] = input.readInt();
                masses[i] = input.readInt();
                nitros[i] = input.readInt();
                unlockRaces[i] = input.readShort();
                specialFlags[i] = input.readByte();
                if (specialFlags[i] != 0) {
                    specialCarCount++;
                }
                carPreviewX[i] = input.readShort();
                carPreviewY[i] = input.readShort();
                byte gears = input.readByte();
                gearCounts[i] = gears;
                ratios[i] = new int[gears];
                minSpeeds[i] = new int[gears];
                speeds[i] = new int[gears];
                for (int j = 0; j < gears; j++) {
                    ratios[i][j] = input.readInt();
                    // Gear top speeds are stored shifted left by 12 after reading.
                    speeds[i][j] = input.readInt() << 12;
                    if (j == 0) {
                        minSpeeds[i][j] = 0;
                    }
                    else {
                        // Each gear's minimum speed is the previous gear's top speed scaled by
                        // 54613 through FixedMath.mul; first gear starts at 0.
                        minSpeeds[i][j] = FixedMath.mul(speeds[i][j - 1], 54613);
                    }
                }
                byte options = input.readByte();
                optionCounts[i] = options;
                optionCosts[i] = new int[options];
                optionFactors[i] = new int[options];
                for (int j = 0; j < options; j++) {
                    optionCosts[i][j] = input.readInt();
                    optionFactors[i][j] = input.readInt();
                }
            }
            input.close();
            carIndices = indices;
            carNameIds = nameIds;
            carModelIds = modelIds;
            carImageIds = imageIds;
            carLogoIds = logoIds;
            carSoundIds = soundIds;
            carMeshIds = meshIds;
            carAltMeshIds = altMeshIds;
            carPrices = prices;
            carCostFactors = costFactors;
            carFlags = flags;
            carBounds = bounds;
            carDepths = depths;
            carWidths = widths;
            carBodyOffsets = bodyOffsets;
            frontWheelX = frontX;
            frontWheelY = frontY;
            frontWheelZ = frontZ;
            rearWheelX = rearX;
            rearWheelY = rearY;
            rearWheelZ = rearZ;
            headLightX = headX;
            headLightY = headY;
            headLightZ = headZ;
            brakeLightX = brakeX;
            brakeLightY = brakeY;
            brakeLightZ = brakeZ;
            spoilerX = spoilX;
            spoilerY = spoilY;
            spoilerZ = spoilZ;
            exhaustX = exhX;
            exhaustY = exhY;
            exhaustZ = exhZ;
            carTopSpeeds = topSpeeds;
            carAccelerations = accelerations;
            carHandlings = handlings;
            carBrakings = brakings;
            carGrips = grips;
            carMasses = masses;
            carNitros = nitros;
            carUnlockRaces = unlockRaces;
            carSpecialFlags = specialFlags;
            carGearCounts = gearCounts;
            carGearRatios = ratios;
            carGearMinSpeeds = minSpeeds;
            carGearSpeeds = speeds;
            carUpgradeOptionCounts = optionCounts;
            carUpgradeOptionCosts = optionCosts;
            carUpgradeOptionFactors = optionFactors;
        }
        catch (Exception ex) {}
    }
    
    public final int getCarCount() {
        return carNameIds.length;
    }
    
    public final short getCarNameId(int car) {
        return carNameIds[car];
    }
    
    /**
     * Draws remaining in 0..raceCount and walks forward from race 1, wrapping to 0 after the last,
     * counting only races that are not mode 8 and are special exactly when bonusMode is set; it
     * returns the race at which remaining drops below 0. E.g. with 5 races, eligible races 1 and 3
     * and remaining 2: race 1 gives 1, race 3 gives 0, race 1 again gives -1, so race 1 is
     * returned. At least one eligible race must exist or the loop does not end.
     */
    public final int pickRandomRace() {
        int remaining = randomBetween(0, raceCount);
        int race = 0;
        while (remaining >= 0) {
            race++;
            if (race >= raceCount) {
                race = 0;
            }
            if (raceModes[race] != 8 && (bonusMode && isSpecialRace(race) || !bonusMode && !isSpecialRace(race))) {
                remaining--;
            }
        }
        return race;
    }
    
    public final int getCarPrice(int car) {
        return carPrices[car];
    }
    
    public final int countFlaggedCars() {
        int total = 0;
        for (int i = 0; i < carFlags.length; i++) {
            if (isCarFlagged(i)) {
                total++;
            }
        }
        return total;
    }
    
    /**
     * Bit 0 of the car's flag word.
     */
    public final boolean isCarFlagged(int car) {
        if ((carFlags[car] & 1) != 0) {
            return true;
        }
        return false;
    }
    
    public final short getCarModelId(int car) {
        return carModelIds[car];
    }
    
    public final short getCarImageId(int car) {
        return carImageIds[car];
    }
    
    public final short getCarLogoId(int car) {
        return carLogoIds[car];
    }
    
    public final short getCarSoundId(int car) {
        return carSoundIds[car];
    }
    
    public final short getCarMeshId(int car) {
        return getCarMeshId(car, false);
    }
    
    public final short getCarMeshId(int car, boolean alternate) {
        if (alternate) {
            return carAltMeshIds[car];
        }
        return carMeshIds[car];
    }
    
    public final int countCarsWithMesh(int mesh) {
        int total = 0;
        for (int i = 0; i < carMeshIds.length; i++) {
            if (carMeshIds[i] == mesh) {
                total++;
            }
        }
        return total;
    }
    
    /**
     * Index of the nth car (0-based) using mesh, not counting car exclude; -1 when there are fewer
     * matches. E.g. meshes [4, 7, 4, 4] with exclude 0 and nth 1 give car 3.
     */
    public final int findCarWithMesh(int mesh, int nth, int exclude) {
        int found = 0;
        for (int i = 0; i < carMeshIds.length; i++) {
            if (carMeshIds[i] == mesh && exclude != i && found++ == nth) {
                return i;
            }
        }
        return -1;
    }
    
    public final int[] getCarBounds(int car) {
        return carBounds[car];
    }
    
    public final int getCarWidth(int car) {
        return carWidths[car];
    }
    
    public final int getCarDepth(int car) {
        return carDepths[car];
    }
    
    public final int getCarBodyOffset(int car) {
        return carBodyOffsets[car];
    }
    
    public final int getRearWheelX(int car) {
        return rearWheelX[car];
    }
    
    public final int getRearWheelZ(int car) {
        return rearWheelZ[car];
    }
    
    public final int getCarTopSpeed(int car) {
        return carTopSpeeds[car];
    }
    
    public final int getCarGrip(int car) {
        return carGrips[car];
    }
    
    public final int getCarMass(int car) {
        return carMasses[car];
    }
    
    public final int getCarNitro(int car) {
        return carNitros[car];
    }
    
    public final byte getCarSpecialFlag(short car) {
        return carSpecialFlags[car];
    }
    
    public final int getCarPreviewY(short car) {
        return carPreviewY[car];
    }
    
    public final int getCarPreviewX(short car) {
        return carPreviewX[car];
    }
    
    public final int getSpecialCarCount() {
        return specialCarCount;
    }
    
    private int getUpgradeOptionCount() {
        return carUpgradeOptionCounts[currentCar];
    }
    
    /**
     * Option tables of the current car; option must be below its option count.
     */
    public final int getUpgradeOptionCost(int option) {
        return carUpgradeOptionCosts[currentCar][option];
    }
    
    public final byte getGearCount() {
        return carGearCounts[currentCar];
    }
    
    public final byte getGearCount(int car) {
        return carGearCounts[car];
    }
    
    public final int[] getGearRatios(int car) {
        return carGearRatios[car];
    }
    
    public final int[] getGearMinSpeeds(int car) {
        return carGearMinSpeeds[car];
    }
    
    public final int[] getGearSpeeds(int car) {
        return carGearSpeeds[car];
    }
    
    public final int getGearSpeed(int car, byte gear) {
        return carGearSpeeds[car][gear];
    }
    
    /**
     * Opens resource 72 twice, first for the count and then for the entries: id short, name short,
     * image short, a level byte, description short and an int price. The arrays are assigned
     * before reading, so a failure leaves them partly filled.
     */
    private void loadItems() {
        try {
            InputStream stream = resources.openStream(72);
            DataInputStream input = new DataInputStream(stream);
            byte count = input.readByte();
            input.close();
            System.gc();
            itemIds = new short[count];
            itemNameIds = new short[count];
            itemImageIds = new short[count];
            itemLevels = new short[count];
            itemDescriptionIds = new short[count];
            itemPrices = new int[count];
            InputStream stream2 = resources.openStream(72);
            DataInputStream input2 = new DataInputStream(stream2);
            byte count2 = input2.readByte();
            for (int i = 0; i < count2; i++) {
                itemIds[i] = input2.readShort();
                itemNameIds[i] = input2.readShort();
                itemImageIds[i] = input2.readShort();
                itemLevels[i] = input2.readByte();
                itemDescriptionIds[i] = input2.readShort();
                itemPrices[i] = input2.readInt();
            }
            input2.close();
        }
        catch (Exception ex) {}
    }
    
    public final int getItemNameId(int item) {
        return itemNameIds[item];
    }
    
    public final int getItemImageId(int item) {
        return itemImageIds[item];
    }
    
    public final int getItemLevel(int item) {
        return itemLevels[item];
    }
    
    public final int getItemPrice(int item) {
        return itemPrices[item];
    }
    
    public final int getCurrentCarIndex() {
        return currentCar;
    }
    
    public final void setCurrentCar(int car) {
        currentCar = car;
    }
    
    public final boolean isBonusMode() {
        return bonusMode;
    }
    
    public final void setBonusMode(boolean bonusMode) {
        this.bonusMode = bonusMode;
    }
    
    /**
     * Assembles a car from template nodes and returns its parts in a 27-slot array with fixed
     * meanings: 0 root, 1 pivot, 3 chassis, 4 body group, 7 wheel group, 2, 5 and 6 the low-detail
     * body, body and body overlay, 8..11 wheels and 20..23 their mounts, 12 shadow, 13..15 exhaust
     * group and pair, 16..19 brake and head light pairs, 24 and 25 the spoiler-mounted parts and
     * 26 the rig. Slots stay null for missing inputs; body and shadow are required, since the
     * shadow is duplicated unconditionally and setDetailLevel reads the body.
     */
    public final Node[] buildCarModel(int car, Node body, Node wheel, Node bodyOverlay, Node lowDetailBody, Node brakeLights,
            Node headLights, Node exhaust, Node shadow, Node detailPart, Node extraPart, boolean customized) {
        Node[] parts = new Node[27];
        int height = carBodyOffsets[car];
        Group root = new Group();
        parts[0] = root;
        Group pivot = new Group();
        parts[1] = pivot;
        root.addChild(pivot);
        Group chassis = new Group();
        parts[3] = chassis;
        Group shadowParent = null;
        // A customized car hangs its chassis under node 12 of model 3, with the rig scaled by 6704
        // and the chassis by 640000, and lowers the body offset by 42598; the shadow then goes
        // under node 13.
        if (customized) {
            Node rig = resources.loadModel(3);
            parts[26] = rig;
            rig.setScale(6704, 6704, 6704);
            Group bodyBone = (Group) rig.find(12);
            shadowParent = (Group) rig.find(13);
            pivot.addChild(rig);
            bodyBone.addChild(chassis);
            chassis.setScale(640000, 640000, 640000);
            height -= 42598;
        }
        else {
            pivot.addChild(chassis);
        }
        Group bodyGroup = new Group();
        chassis.addChild(bodyGroup);
        parts[4] = bodyGroup;
        // Body and wheel groups both sit at the car's body offset, so changing one without the
        // other separates wheels from body.
        bodyGroup.setTranslation(0, height, 0);
        if (body != null) {
            Node copy = body.duplicate();
            bodyGroup.addChild(copy);
            parts[5] = copy;
        }
        if (bodyOverlay != null) {
            Node copy = bodyOverlay.duplicate();
            bodyGroup.addChild(copy);
            parts[6] = copy;
        }
        if (lowDetailBody != null) {
            Node copy = lowDetailBody.duplicate();
            bodyGroup.addChild(copy);
            parts[2] = copy;
        }
        if (brakeLights != null) {
            // Paired parts: the first copy goes at the car's (x, y, z) and a duplicate of it at
            // (-x, y, z).
            int x = brakeLightX[car];
            int y = brakeLightY[car];
            int z = brakeLightZ[car];
            Group parent = (Group) parts[4];
            Node left = brakeLights.duplicate();
            parts[16] = left;
            parent.addChild(left);
            left.setTranslation(x, y, z);
            Node right = left.duplicate();
            parts[17] = right;
            parent.addChild(right);
            right.setTranslation(-x, y, z);
        }
        if (headLights != null) {
            int x = headLightX[car];
            int y = headLightY[car];
            int z = headLightZ[car];
            Group parent = (Group) parts[4];
            Node left = headLights.duplicate();
            parts[18] = left;
            parent.addChild(left);
            left.setTranslation(x, y, z);
            Node right = left.duplicate();
            parts[19] = right;
            parent.addChild(right);
            right.setTranslation(-x, y, z);
        }
        // Both spoiler-slot parts share the spoiler mount point; the extra part is forced visible.
        if (detailPart != null || extraPart != null) {
            int x = spoilerX[car];
            int y = spoilerY[car];
            int z = spoilerZ[car];
            Group parent = (Group) parts[4];
            if (detailPart != null) {
                Node copy = detailPart.duplicate();
                parts[24] = copy;
                parent.addChild(copy);
                copy.setTranslation(x, y, z);
            }
            if (extraPart != null) {
                Node copy = extraPart.duplicate();
                parts[25] = copy;
                parent.addChild(copy);
                copy.setTranslation(x, y, z);
                copy.visible = true;
            }
        }
        if (exhaust != null) {
            Group exhaustGroup = new Group();
            ((Group) parts[4]).addChild(exhaustGroup);
            parts[13] = exhaustGroup;
            int x = exhaustX[car];
            int y = exhaustY[car];
            int z = exhaustZ[car];
            Node left = exhaust.duplicate();
            exhaustGroup.addChild(left);
            parts[14] = left;
            left.setTranslation(x, y, z);
            Node right = left.duplicate();
            exhaustGroup.addChild(right);
            parts[15] = right;
            right.setTranslation(-x, y, z);
        }
        Group wheelGroup = new Group();
        chassis.addChild(wheelGroup);
        parts[7] = wheelGroup;
        wheelGroup.setTranslation(0, height, 0);
        int frontX = frontWheelX[car];
        int frontY = frontWheelY[car];
        int frontZ = frontWheelZ[car];
        int rearX = rearWheelX[car];
        int rearY = rearWheelY[car];
        int rearZ = rearWheelZ[car];
        if (wheel != null) {
            Node frontLeft = wheel.duplicate();
            parts[10] = frontLeft;
            Group frontLeftMount = new Group();
            // Mounts in slots 23 and 21 are turned by 11796480 (180 << 16) about axis (0, 65536,
            // 0) while those in 22 and 20 keep angle 0; steerWheels and spinWheels depend on this
            // split.
            setOrientation(frontLeftMount, 11796480, 0, 65536);
            frontLeftMount.setTranslation(frontX, frontY, frontZ);
            parts[23] = frontLeftMount;
            frontLeftMount.addChild(frontLeft);
            wheelGroup.addChild(frontLeftMount);
            Node frontRight = wheel.duplicate();
            parts[11] = frontRight;
            Group frontRightMount = new Group();
            frontRightMount.setTranslation(-frontX, frontY, frontZ);
            setOrientation(frontRightMount, 0, 0, 65536);
            parts[22] = frontRightMount;
            frontRightMount.addChild(frontRight);
            wheelGroup.addChild(frontRightMount);
            Node rearLeft = wheel.duplicate();
            parts[9] = rearLeft;
            Group rearLeftMount = new Group();
            rearLeftMount.setTranslation(rearX, rearY, rearZ);
            setOrientation(rearLeftMount, 11796480, 0, 65536);
            parts[21] = rearLeftMount;
            rearLeftMount.addChild(rearLeft);
            wheelGroup.addChild(rearLeftMount);
            Node rearRight = wheel.duplicate();
            parts[8] = rearRight;
            Group rearRightMount = new Group();
            rearRightMount.setTranslation(-rearX, rearY, rearZ);
            setOrientation(rearRightMount, 0, 0, 65536);
            parts[20] = rearRightMount;
            rearRightMount.addChild(rearRight);
            wheelGroup.addChild(rearRightMount);
        }
        Node shadowCopy = shadow.duplicate();
        parts[12] = shadowCopy;
        if (customized) {
            shadowParent.addChild(shadowCopy);
            shadowCopy.setScale(640000, 640000, 640000);
        }
        else {
            pivot.addChild(shadowCopy);
        }
        // Every model starts at detail level 0.
        setDetailLevel(0, parts);
        return parts;
    }
    
    /**
     * Turns only the front mounts; the mount in slot 23 keeps its 180 << 16 base turn added to
     * angle.
     */
    public static final void steerWheels(int angle, Node[] parts) {
        setOrientation(parts[22], angle, 0, 65536);
        setOrientation(parts[23], angle + 11796480, 0, 65536);
    }
    
    /**
     * Rotates each wheel about axis (65536, 0, 0); wheels 10 and 9, which sit on the turned
     * mounts, get the negated angle.
     */
    public static final void spinWheels(int angle, Node[] parts) {
        setOrientation(parts[11], angle, 65536, 0);
        setOrientation(parts[10], -angle, 65536, 0);
        setOrientation(parts[8], angle, 65536, 0);
        setOrientation(parts[9], -angle, 65536, 0);
    }
    
    /**
     * Scales each lamp pair uniformly; the second lamp of a pair is scaled only when the first
     * exists.
     */
    public static final void scaleLights(int headScale, int brakeScale, Node[] parts) {
        Transformable left;
        if ((left = parts[18]) != null) {
            left.setScale(headScale, headScale, headScale);
            Transformable right;
            if ((right = parts[19]) != null) {
                right.setScale(headScale, headScale, headScale);
            }
        }
        Transformable brakeLeft;
        if ((brakeLeft = parts[16]) != null) {
            brakeLeft.setScale(brakeScale, brakeScale, brakeScale);
            Transformable brakeRight;
            if ((brakeRight = parts[17]) != null) {
                brakeRight.setScale(brakeScale, brakeScale, brakeScale);
            }
        }
    }
    
    /**
     * Level 0 shows body, shadow, wheels and spoiler part; level 1 hides the spoiler part; level 2
     * shows only the low-detail body and the wheels; level 3 hides all of them. Other levels
     * change nothing. The body overlay then copies the body's visibility. Slots 5, 7 and 12 must
     * be non-null.
     */
    public static final void setDetailLevel(int level, Node[] parts) {
        Node body = parts[5];
        Node bodyOverlay = parts[6];
        Node shadow = parts[12];
        Node wheels = parts[7];
        Node lowDetailBody = parts[2];
        Node detailPart = parts[24];
        switch (level) {
            case 0:
                body.visible = true;
                shadow.visible = true;
                wheels.visible = true;
                if (detailPart != null) {
                    detailPart.visible = true;
                }
                if (lowDetailBody != null) {
                    lowDetailBody.visible = false;
                }
                break;
            case 1:
                body.visible = true;
                shadow.visible = true;
                wheels.visible = true;
                if (detailPart != null) {
                    detailPart.visible = false;
                }
                if (lowDetailBody != null) {
                    lowDetailBody.visible = false;
                }
                break;
            case 2:
                body.visible = false;
                shadow.visible = false;
                wheels.visible = true;
                if (detailPart != null) {
                    detailPart.visible = false;
                }
                if (lowDetailBody != null) {
                    lowDetailBody.visible = true;
                }
                break;
            case 3:
                body.visible = false;
                shadow.visible = false;
                wheels.visible = false;
                if (detailPart != null) {
                    detailPart.visible = false;
                }
                if (lowDetailBody != null) {
                    lowDetailBody.visible = false;
                }
                break;
            default:
                break;
        }
        if (bodyOverlay != null) {
            bodyOverlay.visible = body.visible;
        }
    }
    
    /**
     * Opens resource 45 twice, first for the race count, then for the entries. Each entry's field
     * order must match this loop exactly: cop level is read before traffic level, the track index
     * is a short cast to byte, and one byte is skipped after the bonus. raceCount is set before
     * the arrays are filled, so a failed read leaves a count the arrays may not fully match.
     */
    private void loadRaces() {
        try {
            InputStream stream = resources.openStream(45);
            DataInputStream input = new DataInputStream(stream);
            byte count = input.readByte();
            raceCount = count;
            input.close();
            System.gc();
            raceGroups = new byte[count];
            raceSubGroups = new byte[count];
            raceOrders = new byte[count];
            raceModes = new byte[count];
            raceTrackIndices = new byte[count];
            raceTrackVariants = new byte[count];
            raceDirections = new byte[count];
            raceTimesOfDay = new byte[count];
            raceNameIds = new short[count];
            raceIconIds = new byte[count];
            raceOpponentCounts = new byte[count];
            raceLapCounts = new byte[count];
            raceDistances = new int[count];
            raceRewardsThird = new int[count];
            raceRewardsSecond = new int[count];
            raceRewardsFirst = new int[count];
            raceOpponentSkills = new int[count];
            raceOpponentSpeeds = new int[count];
            raceCatchUps = new int[count];
            raceCategories = new byte[count];
            raceStartGrids = new byte[count];
            raceTrafficLevels = new byte[count];
            raceCopLevels = new byte[count];
            raceDamageLevels = new byte[count];
            raceWeathers = new byte[count];
            raceOpponents = new int[count][];
            raceExtraData = new int[count][];
            raceTargets = new int[count][3];
            raceStartPositions = new int[count];
            raceStartHeadings = new int[count];
            raceTimeLimits = new int[count];
            raceFirstCheckpoints = new int[count];
            raceLastCheckpoints = new int[count];
            raceCheckpointCounts = new int[count];
            raceSegmentCounts = new int[count];
            raceTrafficDensities = new int[count];
            raceCopDensities = new int[count];
            raceMusicIds = new int[count];
            racePrerequisites = new int[count];
            raceSecondPrerequisites = new int[count];
            raceUnlockCosts = new int[count];
            raceBonuses = new int[count];
            raceShapeData = new short[count][][][];
            InputStream stream2 = resources.openStream(45);
            DataInputStream input2 = new DataInputStream(stream2);
            input2.readByte();
            for (int i = 0; i < count; i++) {
                raceGroups[i] = input2.readByte();
                raceSubGroups[i] = input2.readByte();
                raceOrders[i] = input2.readByte();
                raceModes[i] = input2.readByte();
                raceTrackIndices[i] = (byte) input2.readShort();
                raceNameIds[i] = input2.readShort();
                raceIconIds[i] = input2.readByte();
                raceOpponentCounts[i] = input2.readByte();
                raceTrackVariants[i] = input2.readByte();
                raceDirections[i] = input2.readByte();
                raceTimesOfDay[i] = input2.readByte();
                raceLapCounts[i] = input2.readByte();
                raceDistances[i] = input2.readInt();
                raceRewardsThird[i] = input2.readInt();
                raceRewardsSecond[i] = input2.readInt();
                raceRewardsFirst[i] = input2.readInt();
                raceOpponentSkills[i] = input2.readInt();
                raceOpponentSpeeds[i] = input2.readInt();
                raceCatchUps[i] = input2.readInt();
                raceCategories[i] = input2.readByte();
                raceStartGrids[i] = input2.readByte();
                raceCopLevels[i] = input2.readByte();
                raceTrafficLevels[i] = input2.readByte();
                raceDamageLevels[i] = input2.readByte();
                raceWeathers[i] = input2.readByte();
                for (int j = 0; j < 3; j++) {
                    raceTargets[i][j] = input2.readInt();
                }
                raceStartPositions[i] = input2.readInt();
                raceStartHeadings[i] = input2.readInt();
                raceTimeLimits[i] = input2.readInt();
                raceTrafficDensities[i] = input2.readInt();
                raceCopDensities[i] = input2.readInt();
                raceFirstCheckpoints[i] = input2.readInt();
                raceLastCheckpoints[i] = input2.readInt();
                raceCheckpointCounts[i] = input2.readInt();
                raceSegmentCounts[i] = input2.readInt();
                raceMusicIds[i] = input2.readShort();
                racePrerequisites[i] = input2.readShort();
                raceSecondPrerequisites[i] = input2.readShort();
                raceUnlockCosts[i] = input2.readInt();
                raceBonuses[i] = input2.readInt();
                raceShapeData[i] = new short[5][][];
                input2.readByte();
                byte opponentCount = input2.readByte();
                raceOpponents[i] = new int[opponentCount];
                for (int j = 0; j < opponentCount; j++) {
                    raceOpponents[i][j] = input2.readShort();
                }
                byte extraCount = input2.readByte();
                raceExtraData[i] = new int[extraCount];
                for (int j = 0; j < extraCount; j++) {
                    raceExtraData[i][j] = input2.readInt();
                }
            }
            input2.close();
        }
        catch (Exception ex) {}
    }
    
    public final short getRaceNameId(int race) {
        return raceNameIds[race];
    }
    
    /**
     * 1 is night.
     */
    public final byte getRaceTimeOfDay(int race) {
        return raceTimesOfDay[race];
    }
    
    public final byte getOpponentCount() {
        return raceOpponentCounts[currentRace];
    }
    
    public final byte getRaceIcon(int race) {
        return raceIconIds[race];
    }
    
    public final byte getRaceMode(int race) {
        return raceModes[race];
    }
    
    /**
     * Text id of a race mode's name, 26 for any mode outside 0..7; field 69 of getFieldText
     * repeats the same table.
     */
    public static short getModeNameId(int mode) {
        switch (mode) {
            case 0:
                return 148;
            case 1:
                return 149;
            case 2:
                return 152;
            case 3:
                return 151;
            case 4:
                return 153;
            case 5:
                return 154;
            case 6:
                return 155;
            case 7:
                return 156;
            default:
                return 26;
        }
    }
    
    public final byte getRaceTrackVariant(int race) {
        return raceTrackVariants[race];
    }
    
    public final byte getRaceDirection(int race) {
        return raceDirections[race];
    }
    
    public final byte getRaceLapCount(int race) {
        return raceLapCounts[race];
    }
    
    /**
     * Metric values pass through unchanged. Otherwise they are scaled by 40722/65536, about
     * 0.621 (kilometres to miles).
     */
    public static int convertDistance(int value) {
        if (metricUnits) {
            return value;
        }
        return FixedMath.mul(value, 40722);
    }
    
    private int getRaceDistance(int race) {
        return convertDistance(raceDistances[race]);
    }
    
    /**
     * Rewards are stored third, second, first in the file but selected here by place 1..3; any
     * other place earns 0.
     */
    public final int getRaceReward(int race, int place) {
        switch (place) {
            case 1:
                return raceRewardsFirst[race];
            case 2:
                return raceRewardsSecond[race];
            case 3:
                return raceRewardsThird[race];
            default:
                return 0;
        }
    }
    
    public final int[] getRaceTargets(int race) {
        return raceTargets[race];
    }
    
    public final int getRaceStartPosition(int race) {
        return raceStartPositions[race];
    }
    
    public final int getRaceStartHeading(int race) {
        return raceStartHeadings[race];
    }
    
    public final int getRaceTimeLimit(int race) {
        return raceTimeLimits[race];
    }
    
    /**
     * Checkpoint numbers are stored 1-based and returned 0-based, e.g. 1 gives 0.
     */
    public final int getFirstCheckpoint(int race) {
        return raceFirstCheckpoints[race] - 1;
    }
    
    public final int getLastCheckpoint(int race) {
        return raceLastCheckpoints[race] - 1;
    }
    
    public final int getTrafficDensity(int race) {
        return raceTrafficDensities[race];
    }
    
    public final int getCopDensity(int race) {
        return raceCopDensities[race];
    }
    
    public final int getRaceBonus(int race) {
        return raceBonuses[race];
    }
    
    public final byte getCurrentRaceMode() {
        return raceModes[this.currentRace];
    }
    
    /**
     * Modes 6 and 7 are the special races used in bonus mode.
     */
    public final boolean isSpecialRace(int race) {
        byte mode;
        if ((mode = raceModes[race]) != 6 && mode != 7) {
            return false;
        }
        return true;
    }
    
    /**
     * In bonus mode the value goes through FixedMath.mul with factor 0 instead of being returned
     * directly; getOpponentSpeed does the same.
     */
    public final int getOpponentSkill() {
        if (bonusMode) {
            return FixedMath.mul(raceOpponentSkills[currentRace], 0);
        }
        return raceOpponentSkills[currentRace];
    }
    
    public final int getOpponentSpeed() {
        if (bonusMode) {
            return FixedMath.mul(raceOpponentSpeeds[currentRace], 0);
        }
        return raceOpponentSpeeds[currentRace];
    }
    
    public final int getCatchUp() {
        return raceCatchUps[currentRace];
    }
    
    public final int getStartGrid() {
        return raceStartGrids[currentRace];
    }
    
    /**
     * Bonus races report traffic level 0; getCopLevel does the same for cops.
     */
    public final int getTrafficLevel() {
        if (bonusMode) {
            return 0;
        }
        return raceTrafficLevels[currentRace];
    }
    
    public final int getCopLevel() {
        if (bonusMode) {
            return 0;
        }
        return raceCopLevels[currentRace];
    }
    
    public final int getDamageLevel() {
        return raceDamageLevels[currentRace];
    }
    
    public final int getWeather() {
        return raceWeathers[currentRace];
    }
    
    /**
     * In bonus mode this returns the list made by prepareOpponents, so that must run for the
     * current race first.
     */
    public final int[] getOpponents() {
        if (bonusMode) {
            return currentOpponents;
        }
        return raceOpponents[currentRace];
    }
    
    /**
     * Copies the current race's opponent list. Outside bonus mode the copy is kept as it is; in
     * bonus mode each entry equal to the player's car is replaced by a random other opponent from
     * the same list. E.g. [2, 5, 2, 7] with car 2 gives others [7, 5], and each 2 becomes 7 or 5,
     * chosen independently.
     */
    public final void prepareOpponents() {
        currentOpponents = copy(raceOpponents[currentRace]);
        if (!bonusMode) {
            return;
        }
        int length = currentOpponents.length;
        for (int i = 0; i < currentOpponents.length; i++) {
            if (currentOpponents[i] == currentCar) {
                length--;
            }
        }
        // others is filled from the end. At least one opponent must differ from the player's car,
        // or randomBetween(0, -1) throws.
        int[] others = new int[length];
        for (int i = 0; i < currentOpponents.length; i++) {
            if (currentOpponents[i] != currentCar) {
                length--;
                others[length] = currentOpponents[i];
            }
        }
        // the player's own car is replaced by a random other opponent
        for (int i = 0; i < currentOpponents.length; i++) {
            if (currentOpponents[i] == currentCar) {
                currentOpponents[i] = others[randomBetween(0, others.length - 1)];
            }
        }
    }
    
    public final int[] getRaceExtraData() {
        return raceExtraData[currentRace];
    }
    
    /**
     * Sets up the player's car for a race from the current car's base stats and gear tables, then
     * applies upgrades. Career races (mode 3) scale top speed and acceleration by upgrade 2, gear
     * ratios by upgrade 1 and gear speeds by upgrade 0, and take boost from upgrade 3. Other modes
     * skip those and set boost to upgrade 3's level 1 factor; every mode takes tire grip from the
     * level of upgrade 3. setCurrentCar must be called first.
     */
    public final void setupRace(int mode, int race) {
        this.raceMode = mode;
        currentRace = (byte) race;
        topSpeed = carTopSpeeds[currentCar];
        acceleration = carAccelerations[currentCar];
        handling = carHandlings[currentCar];
        braking = carBrakings[currentCar];
        grip = carGrips[currentCar];
        mass = carMasses[currentCar];
        nitro = carNitros[currentCar];
        gearRatios = copy(carGearRatios[currentCar]);
        // Minimum speeds are shared with the car table, not copied, so they must not be changed
        // through getCurrentGearMinSpeeds.
        gearMinSpeeds = carGearMinSpeeds[currentCar];
        gearSpeeds = copy(carGearSpeeds[currentCar]);
        boost = 65536;
        if (isCareerRace()) {
            topSpeed = FixedMath.mul(topSpeed, getUpgradeFactor(2));
            acceleration = FixedMath.mul(acceleration, getUpgradeFactor(2));
            int ratioFactor = getUpgradeFactor(1);
            int speedFactor = getUpgradeFactor(0);
            // TIRE_GRIP needs an entry for every level upgrade 3 can reach, starting at index 0.
            tireGrip = CarTables.TIRE_GRIP[getTireUpgradeLevel(3)];
            byte gears = getGearCount();
            for (int i = 0; i < gears; i++) {
                gearRatios[i] = FixedMath.mul(gearRatios[i], ratioFactor);
                gearSpeeds[i] = FixedMath.mul(gearSpeeds[i], speedFactor);
            }
            boost = getUpgradeFactor(3);
            return;
        }
        tireGrip = CarTables.TIRE_GRIP[getTireUpgradeLevel(3)];
        boost = lookupUpgradeFactor(3, 1);
    }
    
    public final int getTopSpeed() {
        return topSpeed;
    }
    
    public final int getAcceleration() {
        return acceleration;
    }
    
    public final int getHandling() {
        return handling;
    }
    
    public final int getBraking() {
        return braking;
    }
    
    public final int getGrip() {
        return grip;
    }
    
    public final int getMass() {
        return mass;
    }
    
    public final int getNitro() {
        return nitro;
    }
    
    public final int getBoost() {
        return boost;
    }
    
    public final int[] getCurrentGearRatios() {
        return gearRatios;
    }
    
    public final int[] getCurrentGearMinSpeeds() {
        return gearMinSpeeds;
    }
    
    public final int[] getCurrentGearSpeeds() {
        return gearSpeeds;
    }
    
    public final int getTireGrip() {
        return tireGrip;
    }
    
    /**
     * Factor for the current car's level of an upgrade; 65536 when the upgrade is not bought.
     */
    private int getUpgradeFactor(int upgrade) {
        return lookupUpgradeFactor(upgrade, carUpgrades[currentCar][upgrade]);
    }
    
    /**
     * Always reads upgrade slot 3 of the current car; the argument is ignored.
     */
    private int getTireUpgradeLevel(int unused) {
        return carUpgrades[currentCar][3];
    }
    
    /**
     * Level 0 gives 65536, the unscaled value; level n gives table entry n - 1.
     */
    private static int lookupUpgradeFactor(int upgrade, int level) {
        if (level > 0) {
            return upgradeFactors[upgrade][level - 1];
        }
        return 65536;
    }
    
    public final boolean isCareerRace() {
        if (raceMode == 3) {
            return true;
        }
        return false;
    }
    
    public final boolean isQuickRace() {
        if (raceMode == 1) {
            return true;
        }
        return false;
    }
    
    public final byte getCurrentRace() {
        return currentRace;
    }
    
    /**
     * Loads the race's track and lap count, stops music that is playing and moves the flow to
     * state 52.
     */
    public final void prepareRace(int race) {
        currentTrack = raceTrackIndices[race];
        currentLaps = raceLapCounts[race];
        stopMusic(false);
        flow.changeState(1, 52);
    }
    
    public static void postRotate(Transform transform, int angle, int x, int y, int z) {
        transform.postRotate(angle, x, y, z);
    }
    
    public static void postTranslate(Transform transform, int x, int y, int z) {
        transform.postTranslate(x, y, z);
    }
    
    public static void postScale(Transform transform, int x, int y, int z) {
        transform.postScale(x, y, z);
    }
    
    public static void getMatrix(Transform transform, int[] matrix) {
        transform.get(matrix);
    }
    
    public static void setUniformScale(Transformable target, int scale) {
        target.setScale(scale, scale, scale);
    }
    
    public static void setOrientation(Transformable target, int angle, int x, int y) {
        target.setOrientation(angle, x, y, 0);
    }
    
    public static void setTranslation(Transformable target, int x, int y, int z) {
        target.setTranslation(x, y, z);
    }
    
    /**
     * Converts 16.16 arguments to floats (1.5258789e-05 is 1 / 65536), e.g. fovy 3932160 becomes
     * 60.0, and checks 0 < fovy < 180 and positive aspect, near and far; near and far are not
     * compared with each other. The camera switches to projection type 50 and is marked invalid so
     * computeViewProjection rebuilds its matrix, which is allocated here once.
     */
    public static void setPerspective(Camera camera, int fovy, int aspectRatio, int near, int far) {
        float farValue = far * 1.5258789e-05F;
        float nearValue = near * 1.5258789e-05F;
        float aspectValue = aspectRatio * 1.5258789e-05F;
        float fovyValue = fovy * 1.5258789e-05F;
        if (fovyValue <= 0.0F) {
            throw new IllegalArgumentException("fovy <= 0");
        }
        if (fovyValue >= 180.0F) {
            throw new IllegalArgumentException("fovy >= 180");
        }
        if (aspectValue <= 0.0F) {
            throw new IllegalArgumentException("aspectRatio <= 0");
        }
        if (nearValue <= 0.0F) {
            throw new IllegalArgumentException("near <= 0");
        }
        if (farValue <= 0.0F) {
            throw new IllegalArgumentException("far <= 0");
        }
        camera.fovy = fovyValue;
        camera.aspectRatio = aspectValue;
        camera.near = nearValue;
        camera.far = farValue;
        camera.projectionType = 50;
        camera.transformValid = false;
        if (camera.projectionMatrix == null) {
            camera.projectionMatrix = new int[16];
        }
    }
    
    /**
     * Writes node's transform relative to target into matrix through a static scratch transform.
     */
    public static void getRelativeTransform(Node node, Node target, int[] matrix) {
        Transform temp = TEMP_TRANSFORM;
        node.getTransformTo(target, temp);
        temp.get(matrix);
    }
    
    /**
     * Sets or clears image on every mesh under node, recursing through groups. A mesh without
     * appearance 0 gets one only when an image is given; a missing texture is created for a
     * non-null image, an existing one receives the new image, and a null image removes the
     * texture. Other node types are ignored.
     */
    public static void applyImage(Node node, ImageSource image) {
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            Appearance appearance = mesh.getAppearance(0);
            if (appearance == null && image != null) {
                appearance = new Appearance();
                mesh.setAppearance(0, appearance);
            }
            if (appearance != null) {
                ImageTexture texture;
                if ((texture = appearance.texture) == null) {
                    if (image != null) {
                        ImageTexture created = new ImageTexture(image);
                        // The default filter is set after this texture is made, through
                        // ImageTexture's static setter.
                        ImageTexture.setDefaultFilter(228);
                        appearance.texture = created;
                        return;
                    }
                }
                else {
                    if (image == null) {
                        appearance.texture = null;
                        return;
                    }
                    texture.setImage(image);
                }
            }
            return;
        }
        if (node instanceof Group) {
            Group group = (Group) node;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                applyImage(group.getChild(i), image);
            }
        }
    }
    
    /**
     * Removes node from its parent, which must be a Group, and returns it; null and parentless
     * nodes come back unchanged.
     */
    public static Node detach(Node node) {
        if (node != null && node.parent != null) {
            ((Group) node.parent).removeChild(node);
        }
        return node;
    }
    
    /**
     * Builds a view matrix placing the eye at the origin looking at the target. forward is the
     * normalised eye-to-target vector; side is (-forward.z, 0, forward.x) normalised, so it stays
     * horizontal; up is side x forward. The rows are side, up and -forward, then the eye is
     * translated away. An eye equal to the target, or a target straight above or below it, makes a
     * length zero and gives non-finite values.
     */
    public static void lookAt(Transform transform, int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ) {
        if (transform == null) {
            return;
        }
        float ex = eyeX * 1.5258789e-05F;
        float ey = eyeY * 1.5258789e-05F;
        float ez = eyeZ * 1.5258789e-05F;
        float dx = (targetX - eyeX) * 1.5258789e-05F;
        float dy = (targetY - eyeY) * 1.5258789e-05F;
        float dz = (targetZ - eyeZ) * 1.5258789e-05F;
        float inverseLength = 1.0F / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float forwardX = dx * inverseLength;
        float forwardY = dy * inverseLength;
        float forwardZ = dz * inverseLength;
        float negZ = -forwardZ;
        float inverseSide = 1.0F / (float) Math.sqrt(negZ * negZ + forwardX * forwardX);
        float sideX = negZ * inverseSide;
        float sideZ = forwardX * inverseSide;
        float upX = -(sideZ * forwardY);
        float upY = sideZ * forwardX - sideX * forwardZ;
        float upZ = sideX * forwardY;
        // The matrix is filled row by row with a zero translation column; postTranslate adds the
        // eye offset afterwards.
        int[] matrix = matrixBuffer;
        matrix[0] = FixedMath.fromFloat(sideX);
        matrix[1] = 0;
        matrix[2] = FixedMath.fromFloat(sideZ);
        matrix[3] = 0;
        matrix[4] = FixedMath.fromFloat(upX);
        matrix[5] = FixedMath.fromFloat(upY);
        matrix[6] = FixedMath.fromFloat(upZ);
        matrix[7] = 0;
        matrix[8] = FixedMath.fromFloat(-forwardX);
        matrix[9] = FixedMath.fromFloat(-forwardY);
        matrix[10] = FixedMath.fromFloat(-forwardZ);
        matrix[11] = 0;
        matrix[12] = 0;
        matrix[13] = 0;
        matrix[14] = 0;
        matrix[15] = 65536;
        transform.set(matrix);
        transform.postTranslate(FixedMath.fromFloat(-ex), FixedMath.fromFloat(-ey), FixedMath.fromFloat(-ez));
    }
    
    /**
     * Fills result with projection x inverse(view). Projection type 48 needs an already valid
     * transform, 49 builds a parallel matrix using fovy as the height and aspect x fovy as the
     * width, and 50 builds a perspective one from tan(fovy x pi / 360), the tangent of half of
     * fovy taken in degrees. Any other type throws.
     */
    public static void computeViewProjection(Camera camera, Transform view, Transform result) {
        if (result != null) {
            switch (camera.projectionType) {
                case 48:
                    if (!camera.transformValid) {
                        throw new IllegalStateException("the generic transform is not valid");
                    }
                    break;
                case 49:
                    {
                        float h = camera.fovy;
                        float w = camera.aspectRatio * h;
                        float depth = camera.far - camera.near;
                        if (camera.near == camera.far) {
                            throw new ArithmeticException("near == far");
                        }
                        if (camera.aspectRatio == 0.0F) {
                            throw new ArithmeticException("aspectRatio == 0");
                        }
                        if (h == 0.0F) {
                            throw new ArithmeticException("h == 0");
                        }
                        if (w == 0.0F) {
                            throw new ArithmeticException("w == 0");
                        }
                        float[] matrix = new float[16];
                        for (int i = 15; i >= 0; i--) {
                            matrix[i] = 0.0F;
                        }
                        matrix[0] = 2.0F / w;
                        matrix[5] = 2.0F / h;
                        matrix[10] = -2.0F / depth;
                        matrix[11] = -(camera.near + camera.far) / depth;
                        matrix[15] = 1.0F;
                        camera.projectionTransform.set(matrix);
                        break;
                    }
                case 50:
                    {
                        // 0.008726646 is pi / 360. E.g. fovy 90 gives h of about 1 and aspect 1.5
                        // gives w 1.5, so scaleY is about 65536 and scaleX 43690.
                        float h = (float) Math.tan(camera.fovy * 0.008726646F);
                        float w = camera.aspectRatio * h;
                        float depth = camera.far - camera.near;
                        if (camera.near == camera.far) {
                            throw new ArithmeticException("near == far");
                        }
                        if (camera.aspectRatio == 0.0F) {
                            throw new ArithmeticException("aspectRatio == 0");
                        }
                        if (h == 0.0F) {
                            throw new ArithmeticException("h == 0");
                        }
                        if (w == 0.0F) {
                            throw new ArithmeticException("w == 0");
                        }
                        // Entries are 16.16 ints; entry 14 holds -65536, i.e. -1, which makes the
                        // output w equal to -z.
                        int scaleX = (int) (65536.0F / w);
                        int scaleY = (int) (65536.0F / h);
                        int scaleZ = -(int) (65536.0F * (camera.near + camera.far) / depth);
                        int offsetZ = -(int) (65536.0F * (2.0F * camera.near * camera.far) / depth);
                        int[] matrix = camera.projectionMatrix;
                        for (int i = 15; i >= 0; i--) {
                            matrix[i] = 0;
                        }
                        matrix[0] = scaleX;
                        matrix[5] = scaleY;
                        matrix[10] = scaleZ;
                        matrix[11] = offsetZ;
                        matrix[14] = -65536;
                        camera.projectionTransform.set(matrix);
                        break;
                    }
                default:
                    throw new IllegalStateException("Unknown projection mode");
            }
            // Marked valid, which a later type 48 call requires.
            camera.transformValid = true;
            result.set(camera.projectionTransform);
        }
        // The view transform is copied into a static scratch, inverted and multiplied on the
        // right.
        Transform inverse = TEMP_TRANSFORM_2;
        inverse.set(view);
        inverse.invert();
        result.postMultiply(inverse);
    }
    
    /**
     * Projects a 16.16 world point through transform to pixels: x and y are divided by w = -1.5 x
     * vector[3], scaled by 0.6 and by the screen size, and offset to the centre. E.g. width 240
     * and x / w = 0.5 give 0.3 x 240 + 120 = 192. A point with w of 0 or less gets
     * Integer.MAX_VALUE in both coordinates as a marker.
     */
    public static void project(int[] screenPos, int[] worldPos, int width, int height, Transform transform) {
        float[] vector = TEMP_VECTOR;
        vector[0] = worldPos[0] * 1.5258789e-05F;
        vector[1] = worldPos[1] * 1.5258789e-05F;
        vector[2] = worldPos[2] * 1.5258789e-05F;
        vector[3] = 1.0F;
        transform.transform(vector);
        float w;
        if ((w = -(vector[3] * 1.5F)) > 0.0F) {
            float inverseW = 1.0F / w;
            float x = vector[0] * inverseW;
            float y = vector[1] * inverseW;
            float scaledX = x * 0.6F;
            float scaledY = y * 0.6F;
            screenPos[0] = (int) (scaledX * width + (width >> 1));
            screenPos[1] = (int) (scaledY * height + (height >> 1));
            return;
        }
        screenPos[0] = Integer.MAX_VALUE;
        screenPos[1] = Integer.MAX_VALUE;
    }
    
    /**
     * Classifies a model id: 83 gives 16, a car mesh id gives 1, an id found in
     * ModelTables.MODEL_KEYS at the high byte of some car's model id gives 2, anything else 5.
     * E.g. a car model id 0x0305 points at key 3.
     */
    public final int getModelCategory(int model) {
        if (model == 83) {
            return 16;
        }
        if (indexOf(model, carMeshIds, 0) != -1) {
            return 1;
        }
        for (int i = 0; i < carModelIds.length; i++) {
            short modelId = carModelIds[i];
            if (ModelTables.MODEL_KEYS[modelId >> 8 & 0xff] == model) {
                return 2;
            }
        }
        return 5;
    }
    
    public final int getPoints() {
        return points;
    }
    
    /**
     * Sets the car's flag read by isCarUnlocked; car must be 0..9.
     */
    public static void unlockCar(int car) {
        carUnlockFlags[car] = 1;
    }
    
    public final void addPoints(int amount) {
        points += amount;
    }
    
    /**
     * Marks race completed and records which races became unlocked by comparing isRaceUnlocked
     * with the snapshot in raceUnlockedFlags, updating the snapshot as it goes. It sets
     * oneRaceLeft when this call brought the incomplete count from two to one; completing an
     * already completed race leaves the count unchanged and so does not. Negative race ids do
     * nothing, and nothing is saved here.
     */
    public final void completeRace(int race) {
        if (race >= 0) {
            previousRemaining = countIncompleteRaces();
            completedRaces |= 1 << race;
            hasNewUnlocks = false;
            int unlocked = 0;
            for (int i = 0; i < raceCount; i++) {
                if (!raceUnlockedFlags[i] && isRaceUnlocked(i)) {
                    unlocked++;
                }
            }
            // newlyUnlockedRaces is replaced only when this call found new races; otherwise the
            // previous list stays until cleared.
            if (unlocked > 0) {
                newlyUnlockedRaces = new int[unlocked];
                int index = 0;
                for (int i = 0; i < raceCount; i++) {
                    if (!raceUnlockedFlags[i] && isRaceUnlocked(i)) {
                        raceUnlockedFlags[i] = true;
                        newlyUnlockedRaces[index++] = i;
                    }
                }
                hasNewUnlocks = true;
            }
            oneRaceLeft = false;
            int remaining;
            if ((remaining = countIncompleteRaces()) == 1 && previousRemaining == remaining + 1) {
                oneRaceLeft = true;
            }
        }
    }
    
    public final boolean isRaceCompleted(int race) {
        if ((completedRaces & 1 << race) != 0) {
            return true;
        }
        return false;
    }
    
    public final boolean checkChallenge(int challenge) {
        return checkChallenge(challenge, -1);
    }
    
    /**
     * Evaluates one challenge, given as its single-bit value. An already achieved challenge
     * returns false at once. Challenges with a progress slot first update it: 1048576 ORs in bit
     * value (plus the flagged car count in bonus mode), the others add value. The switch then
     * decides whether it is met; a met challenge is marked achieved, queued for notification if
     * the five-entry queue has room, and true is returned even when the queue is full.
     */
    public final boolean checkChallenge(int challenge, int value) {
        if (isChallengeActive(challenge) && !isChallengeAchieved(challenge)) {
            if (hasChallengeProgress(challenge)) {
                int progress = getChallengeProgress(challenge);
                int updated;
                if (challenge == 1048576) {
                    int flagged = countFlaggedCars();
                    // E.g. value 2 with three flagged cars sets bit 5 in bonus mode and bit 2
                    // otherwise.
                    updated = progress | 1 << value + (bonusMode ? flagged : 0);
                }
                else {
                    updated = progress + value;
                }
                int slot;
                if ((slot = getChallengeSlot(challenge)) >= 0 && slot < challengeProgress.length) {
                    challengeProgress[slot] = updated;
                }
            }
            boolean met;
            if (!isChallengeActive(challenge)) {
                met = false;
            }
            else {
                met = false;
                switch (challenge) {
                    case 1:
                        met = true;
                        // raceCount - 1 leaves the last race out of challenges 1, 2 and 2048;
                        // 4194304 below covers every race.
                        for (int i = 0; i < raceCount - 1; i++) {
                            if (!isRaceCompleted(i) || raceMedals[i] != 3) {
                                met = false;
                                break;
                            }
                        }
                        break;
                    case 2:
                        met = true;
                        for (int i = 0; i < raceCount - 1; i++) {
                            if (!isRaceCompleted(i) || raceMedals[i] == -1) {
                                met = false;
                                break;
                            }
                        }
                        break;
                    case 4:
                        if (hasChallengeProgress(challenge)) {
                            met = getChallengeProgress(challenge) >= 100;
                        }
                        break;
                    case 8:
                        met = true;
                        break;
                    case 16:
                        met = true;
                        break;
                    case 32:
                        // Met only while exactly two cars are owned.
                        met = ownedCarCount == 2;
                        break;
                    case 64:
                        met = value < 250;
                        break;
                    case 128:
                        if (hasChallengeProgress(challenge)) {
                            // 13107200 is 200 << 16, and 6553600 below is 100 << 16, so these
                            // progress slots hold 16.16 sums.
                            met = getChallengeProgress(challenge) >= 13107200;
                        }
                        break;
                    case 256:
                        // True once at most length - flagged cars remain available. E.g. with 10
                        // cars of which 3 are flagged, entry 7 must be -1, so at most seven are
                        // available and three or more are owned. At least one car must be flagged,
                        // or the index is past the end.
                        met = availableCars[availableCars.length - countFlaggedCars()] == -1;
                        break;
                    case 512:
                        if (hasChallengeProgress(challenge)) {
                            met = getChallengeProgress(challenge) >= 50;
                        }
                        break;
                    case 1024:
                        if (hasChallengeProgress(challenge)) {
                            met = getChallengeProgress(challenge) >= 30;
                        }
                        break;
                    case 2048:
                        met = true;
                        for (int i = 0; i < raceCount - 1; i++) {
                            if (!isSpecialRace(i) && (!isRaceCompleted(i) || raceMedals[i] != 3)) {
                                met = false;
                                break;
                            }
                        }
                        break;
                    case 4096:
                        {
                            int golds = 0;
                            // Stops counting at two golds, so met means exactly one non-special
                            // race has medal 3.
                            for (int i = 0; i < raceCount && golds < 2; i++) {
                                if (!isSpecialRace(i) && isRaceCompleted(i) && raceMedals[i] == 3) {
                                    golds++;
                                }
                            }
                            met = golds == 1;
                            break;
                        }
                    case 8192:
                        met = true;
                        break;
                    case 16384:
                        met = true;
                        break;
                    case 32768:
                        met = value > 250;
                        break;
                    case 65536:
                        met = true;
                        break;
                    case 131072:
                        if (hasChallengeProgress(challenge)) {
                            met = getChallengeProgress(challenge) >= 100;
                        }
                        break;
                    case 262144:
                        if (hasChallengeProgress(challenge)) {
                            met = getChallengeProgress(challenge) >= 6553600;
                        }
                        break;
                    case 524288:
                        met = true;
                        break;
                    case 1048576:
                        {
                            // Met when bits 0 to 2 x flagged - 1 of the progress are all set, e.g.
                            // bits 0..5 with three flagged cars.
                            int bits = countFlaggedCars() << 1;
                            int progress = getChallengeProgress(challenge);
                            met = true;
                            for (int i = 0; i < bits && met; i++) {
                                if ((progress & 1 << i) == 0) {
                                    met = false;
                                }
                            }
                            break;
                        }
                    case 2097152:
                        if (hasChallengeProgress(challenge)) {
                            met = getChallengeProgress(challenge) >= 10;
                        }
                        break;
                    case 4194304:
                        met = true;
                        for (int i = 0; i < raceCount; i++) {
                            if (isSpecialRace(i) && (!isRaceCompleted(i) || raceMedals[i] != 3)) {
                                met = false;
                                break;
                            }
                        }
                        break;
                    case 8388608:
                        if (hasChallengeProgress(challenge)) {
                            met = getChallengeProgress(challenge) >= 500;
                        }
                        break;
                    case 16777216:
                        if (hasChallengeProgress(challenge)) {
                            met = getChallengeProgress(challenge) >= 10;
                        }
                        break;
                    case 33554432:
                        if (hasChallengeProgress(challenge)) {
                            met = getChallengeProgress(challenge) >= 10;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (met) {
                if (isChallengeActive(challenge) && !isChallengeAchieved(challenge)) {
                    achievedChallenges |= challenge;
                }
                // Full means notificationHead is 4, i.e. five entries; since a full queue is never
                // extended, the head does not wrap.
                boolean queueFull = !isNotificationQueueEmpty() && (notificationHead + 1) % notificationQueue.length == 0;
                if (!queueFull) {
                    if (isNotificationQueueEmpty()) {
                        notificationQueue[0] = challenge;
                        notificationHead = 0;
                        // An idle timer is set to 0 so runFrame opens a window shortly after.
                        if (notificationTimer < 0) {
                            notificationTimer = 0;
                        }
                    }
                    else {
                        notificationHead = (notificationHead + 1) % notificationQueue.length;
                        notificationQueue[notificationHead] = challenge;
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tests the challenge's bit in achievedChallenges.
     */
    public final boolean isChallengeAchieved(int challenge) {
        if (isChallengeActive(challenge) && (achievedChallenges & challenge) != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Clears achievements, progress counters and the notification queue and enables notifications;
     * resetProgress calls it as part of a new career.
     */
    private void resetRaceState() {
        achievedChallenges = 0;
        for (int i = 0; i < challengeProgress.length; i++) {
            challengeProgress[i] = 0;
        }
        notificationHead = -1;
        notificationTimer = 0;
        notificationsEnabled = true;
    }
    
    /**
     * Slot of each challenge that keeps a progress counter, 0..10 each used once; -1 for
     * challenges without one.
     */
    private static int getChallengeSlot(int challenge) {
        switch (challenge) {
            case 4:
                return 0;
            case 128:
                return 2;
            case 512:
                return 3;
            case 1024:
                return 4;
            case 131072:
                return 7;
            case 262144:
                return 8;
            case 1048576:
                return 9;
            case 2097152:
                return 10;
            case 8388608:
                return 1;
            case 16777216:
                return 5;
            case 33554432:
                return 6;
            default:
                return -1;
        }
    }
    
    private boolean hasChallengeProgress(int challenge) {
        if (isChallengeActive(challenge)) {
            int slot;
            if ((slot = getChallengeSlot(challenge)) >= 0 && slot < challengeProgress.length) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * -1 for challenges without a slot.
     */
    private int getChallengeProgress(int challenge) {
        if (isChallengeActive(challenge) && hasChallengeProgress(challenge)) {
            int slot = getChallengeSlot(challenge);
            return challengeProgress[slot];
        }
        return -1;
    }
    
    /**
     * The mask is 0, so 0 & challenge is 0 and every challenge counts as active.
     */
    public static boolean isChallengeActive(int challenge) {
        if ((0 & challenge) == 0) {
            return true;
        }
        return false;
    }
    
    private boolean isNotificationQueueEmpty() {
        if (notificationHead == -1) {
            return true;
        }
        return false;
    }
    
    /**
     * Turning notifications back on resets the timer to 0, so a waiting entry gets a fresh window
     * soon after; runFrame opens windows only while they are enabled.
     */
    public final void setNotificationsEnabled(boolean enabled) {
        if (this.notificationsEnabled != enabled) {
            if (!this.notificationsEnabled) {
                notificationTimer = 0;
            }
            this.notificationsEnabled = enabled;
        }
    }
    
    /**
     * Cheat flag 0 unlocks every race. Otherwise both prerequisites, where set, must be completed
     * and the unlock cost must not exceed current points; the check reads live points, so spending
     * points can change the answer.
     */
    public final boolean isRaceUnlocked(int race) {
        if (cheatFlags[0]) {
            return true;
        }
        int first = racePrerequisites[race];
        int second = raceSecondPrerequisites[race];
        int cost = raceUnlockCosts[race];
        boolean firstDone = first == -1 || isRaceCompleted(first);
        boolean secondDone = second == -1 || isRaceCompleted(second);
        boolean affordable = cost <= points;
        if (firstDone && secondDone && affordable) {
            return true;
        }
        return false;
    }
    
    /**
     * Takes a fresh baseline for completeRace, allocating a new array each time.
     */
    private void rebuildUnlockedFlags() {
        raceUnlockedFlags = new boolean[raceCount];
        for (int i = 0; i < raceCount; i++) {
            raceUnlockedFlags[i] = isRaceUnlocked(i);
        }
    }
    
    /**
     * Counts races whose completion bit is clear; completeRace compares it before and after a
     * completion.
     */
    private int countIncompleteRaces() {
        int total = 0;
        for (int i = 0; i < raceCount; i++) {
            if (!isRaceCompleted(i)) {
                total++;
            }
        }
        return total;
    }
    
    public final int[] getNewlyUnlockedRaces() {
        return newlyUnlockedRaces;
    }
    
    public final void clearNewlyUnlockedRaces() {
        newlyUnlockedRaces = null;
    }
    
    /**
     * Returns one pending message per call in priority order: the one-race-left notice (text 252),
     * then the most recently owned car still queued (template 251 filled with its name), then the
     * new-races notice (text 250); null when nothing is pending. The same buffer is returned every
     * time.
     */
    public final TextBuffer nextMessage() {
        TextSource source = this.texts;
        if (oneRaceLeft) {
            oneRaceLeft = false;
            messageBuffer.setLength(0);
            messageBuffer.append(source.getString(252));
            return messageBuffer;
        }
        if (newCarCount > 0) {
            newCarCount--;
            byte car = newCarQueue[newCarCount];
            short nameId = carNameIds[car];
            TextBuffer message = source.getString(251).format(this.texts.getString(nameId));
            messageBuffer.setLength(0);
            messageBuffer.append(message);
            return messageBuffer;
        }
        if (hasNewUnlocks) {
            hasNewUnlocks = false;
            messageBuffer.setLength(0);
            messageBuffer.append(source.getString(250));
            return messageBuffer;
        }
        return null;
    }
    
    /**
     * Counts over the five recent entries: a low half greater than the high half is a win, high
     * greater than low a loss, a negative place a retirement, and placeSum adds every place,
     * negative ones included. E.g. 0x00030005 has high 3 and low 5, a win.
     */
    private void recomputeStats() {
        int wins = 0;
        int losses = 0;
        int placeSum = 0;
        int retired = 0;
        for (int i = 0; i < 5; i++) {
            int high = recentResults[i] >> 16;
            int low = recentResults[i] & 0xffff;
            byte place = recentPlaces[i];
            if (high > low) {
                losses++;
            }
            if (low > high) {
                wins++;
            }
            if (place < 0) {
                retired++;
            }
            placeSum += place;
        }
        statWins = wins;
        statLosses = losses;
        statPlaceSum = placeSum;
        statRetired = retired;
    }
    
    /**
     * Draws the stats as a filled diamond of two triangles sharing a horizontal axis: wins stretch
     * it left, losses right, placeSum / 15 up and retirements down, each measured in fifths of
     * half the box. A side of zero length gets 5 px so the shape stays visible. E.g. box 0..100 by
     * 0..80 with 2 wins, 0 losses, placeSum 9 and 1 retirement gives centre (51, 41), left 31,
     * right 56, top 17 and bottom 49.
     */
    public final void drawStatsChart(Graphics graphics, int left, int top, int right, int bottom) {
        int centerX = (left + right) / 2 + 1;
        int centerY = (top + bottom) / 2 + 1;
        int halfWidth = (right - left) / 2;
        int halfHeight = (bottom - top) / 2;
        int leftX = centerX - halfWidth * statWins / 5;
        int rightX = centerX + halfWidth * statLosses / 5;
        int topY = centerY - Math.max(0, halfHeight * statPlaceSum / 5 / 3);
        int bottomY = centerY + halfHeight * statRetired / 5;
        if (leftX == centerX) {
            leftX -= 5;
        }
        if (rightX == centerX) {
            rightX += 5;
        }
        if (topY == centerY) {
            topY -= 5;
        }
        if (bottomY == centerY) {
            bottomY += 5;
        }
        GameResources.setColor(graphics, 60);
        graphics.fillTriangle(leftX, centerY, centerX, topY, rightX, centerY);
        graphics.fillTriangle(leftX, centerY, centerX, bottomY, rightX, centerY);
    }
    
    public static int getCareerCounter() {
        return careerCounter;
    }
    
    /**
     * Maps label ids within 25..38 onto shared texts; any other id gets a new TextBuffer holding
     * XXX.
     */
    public final TextBuffer getLabel(int id) {
        TextSource source = this.texts;
        switch (id) {
            case 25:
            case 26:
            case 31:
                return source.getString(74);
            case 27:
            case 30:
                return source.getString(147);
            case 32:
                return source.getString(73);
            case 33:
                return source.getString(76);
            case 34:
                return source.getString(77);
            case 35:
            case 37:
                return source.getString(39);
            case 36:
            case 38:
                return source.getString(38);
            default:
                return new TextBuffer("XXX");
        }
    }
    
    /**
     * Describes the target for medal 3, 2 or 1 (targets [2], [1] or [0]) by race mode: modes 0..3
     * use fixed texts 218..220, mode 4 a converted distance with its unit label, modes 5 and 6 a
     * time with two decimals, and mode 7 template 221 filled with the target's integer part. Modes
     * 0..3 return buf unchanged for other medals.
     */
    private TextBuffer getTargetText(byte medal, TextBuffer buf) {
        byte mode = raceModes[currentRace];
        TextSource source = this.texts;
        int[] targets = raceTargets[currentRace];
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (medal == 3) {
                    return source.getString(218);
                }
                if (medal == 2) {
                    return source.getString(219);
                }
                if (medal == 1) {
                    return source.getString(220);
                }
                return buf;
            case 4:
                {
                    int value = 0;
                    if (medal == 3) {
                        value = convertDistance(raceTargets[currentRace][2]);
                    }
                    else if (medal == 2) {
                        value = convertDistance(raceTargets[currentRace][1]);
                    }
                    else if (medal == 1) {
                        value = convertDistance(raceTargets[currentRace][0]);
                    }
                    // Distance targets are 16.16 values; only the integer part is printed.
                    formatNumber(value >> 16, false, buf);
                    buf.append(" ");
                    buf.append(getFieldText(135, buf));
                    return buf;
                }
            case 5:
            case 6:
                if (medal == 3) {
                    // E.g. a target of 45.75 s (2998272) becomes 45000 ms, so the fraction shows
                    // as 00.
                    formatTime(fixedSecondsToMillis(targets[2]), 2, buf);
                }
                else if (medal == 2) {
                    formatTime(fixedSecondsToMillis(targets[1]), 2, buf);
                }
                else if (medal == 1) {
                    formatTime(fixedSecondsToMillis(targets[0]), 2, buf);
                }
                return buf;
            case 7:
                {
                    // The pooled array is released right after formatting, as every obtain here
                    // must be.
                    int[] args = IntArrayPool.getInstance().obtain(1);
                    if (medal == 3) {
                        args[0] = targets[2] >> 16;
                    }
                    else if (medal == 2) {
                        args[0] = targets[1] >> 16;
                    }
                    else if (medal == 1) {
                        args[0] = targets[0] >> 16;
                    }
                    TextBuffer template = this.texts.getString(221);
                    this.texts.format(buf, template, args);
                    IntArrayPool.getInstance().release();
                    return buf;
                }
            default:
                return source.getString(26);
        }
    }
    
    /**
     * Returns the text for one numbered UI field of the current race, either a shared text from
     * the source or buf. Cases that write append to buf without clearing it, so callers pass an
     * empty buffer and must use the returned reference, which is often not buf. Fields 177..185
     * lay out mode-specific summary lines and return XXX for modes outside 0..7, as unknown fields
     * do.
     */
    public final TextBuffer getFieldText(int field, TextBuffer buf) {
        switch (field) {
            case 1:
                switch (musicMode) {
                    case 0:
                        return texts.getString(10);
                    case 1:
                        return texts.getString(15);
                    case 2:
                        return texts.getString(16);
                    default:
                        return texts.getString(10);
                }
            case 2:
                if (soundOn) {
                    return texts.getString(11);
                }
                return texts.getString(10);
            case 3:
                if (hintsOn) {
                    return texts.getString(11);
                }
                return texts.getString(10);
            case 69:
                {
                    int textId;
                    switch (raceModes[currentRace]) {
                        case 0:
                            textId = 148;
                            break;
                        case 1:
                            textId = 149;
                            break;
                        case 2:
                            textId = 152;
                            break;
                        case 3:
                            textId = 151;
                            break;
                        case 4:
                            textId = 153;
                            break;
                        case 5:
                            textId = 154;
                            break;
                        case 6:
                            textId = 155;
                            break;
                        case 7:
                            textId = 156;
                            break;
                        default:
                            textId = 26;
                            break;
                    }
                    return texts.getString(textId);
                }
            case 71:
                {
                    int textId;
                    // Track types 2 and 3 share text 249.
                    switch (trackTypes[raceTrackIndices[currentRace]]) {
                        case 0:
                            textId = 248;
                            break;
                        case 1:
                            textId = 247;
                            break;
                        case 2:
                            textId = 249;
                            break;
                        case 3:
                            textId = 249;
                            break;
                        default:
                            textId = -1;
                            break;
                    }
                    return texts.getString(textId);
                }
            case 72:
                return texts.getString(getModeNameId(raceModes[currentRace]));
            case 73:
                // Flag glyphs appear only for career races; otherwise buf comes back as passed.
                if (isCareerRace()) {
                    appendBits(raceFlags[currentRace], buf);
                }
                return buf;
            case 75:
                return getTargetText((byte) 3, buf);
            case 76:
                return getTargetText((byte) 2, buf);
            case 77:
                return getTargetText((byte) 1, buf);
            case 88:
                formatRaceTime(lastRaceTime, buf);
                return buf;
            case 95:
                // Reward for the place given to setFinishPlace; places outside 1..3 give 0.
                formatMoney(getRaceReward(this.currentRace, finishPlace), buf);
                return buf;
            case 125:
                return buf;
            case 133:
                return texts.getString(raceNameIds[currentRace]);
            case 134:
                // Time of day 1 gives text 263, anything else 262.
                if (raceTimesOfDay[currentRace] == 1) {
                    return texts.getString(263);
                }
                return texts.getString(262);
            case 135:
                if (metricUnits) {
                    return texts.getString(259);
                }
                return texts.getString(260);
            case 136:
                if (isRaceUnlocked(this.currentRace)) {
                    // Medal text: 3 gives 160, 2 gives 159, 1 gives 158 and no medal text 6; the
                    // same block repeats in fields 183, 184 and 185.
                    if (raceMedals[currentRace] == 3) {
                        return texts.getString(160);
                    }
                    if (raceMedals[currentRace] == 2) {
                        return texts.getString(159);
                    }
                    if (raceMedals[currentRace] == 1) {
                        return texts.getString(158);
                    }
                    return texts.getString(6);
                }
                return buf.append("");
            case 137:
                if (isRaceUnlocked(this.currentRace)) {
                    formatRaceTime(bestRaceTimes[currentRace], buf);
                }
                else {
                    buf.append("");
                }
                return buf;
            case 138:
                return buf.append(raceLapCounts[currentRace]);
            case 139:
                {
                    // Race distance converted to the current units and printed by
                    // FixedMath.toText, followed by the unit label 257 or 258.
                    buf.append(FixedMath.toText(getRaceDistance(this.currentRace)));
                    buf.append(" ");
                    if (metricUnits) {
                        buf.append(texts.getString(257));
                    }
                    else {
                        buf.append(texts.getString(258));
                    }
                    return buf;
                }
            case 140:
                formatMoney(getRaceReward(this.currentRace, 1), buf);
                return buf;
            case 141:
                formatMoney(getRaceReward(this.currentRace, 2), buf);
                return buf;
            case 142:
                formatMoney(getRaceReward(this.currentRace, 3), buf);
                return buf;
            case 159:
                if (isRaceUnlocked(this.currentRace)) {
                    return buf.append("");
                }
                return texts.getString(157);
            case 168:
                return texts.getString(0);
            case 177:
                switch (raceModes[currentRace]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        return buf.append(texts.getString(59));
                    case 4:
                        if (isRaceUnlocked(this.currentRace)) {
                            return buf.append(texts.getString(65));
                        }
                        return buf.append("");
                    case 6:
                        if (isRaceUnlocked(this.currentRace)) {
                            return buf.append(texts.getString(217));
                        }
                        return buf.append("");
                    case 7:
                        return buf.append(texts.getString(64));
                    default:
                        break;
                }
                break;
            case 178:
                switch (raceModes[currentRace]) {
                    case 0:
                    case 5:
                        if (isRaceUnlocked(this.currentRace)) {
                            return buf.append(texts.getString(217));
                        }
                        return buf.append("");
                    case 1:
                    case 2:
                        return buf.append(texts.getString(60));
                    case 3:
                    case 4:
                    case 6:
                        if (isRaceUnlocked(this.currentRace)) {
                            return buf.append(texts.getString(227));
                        }
                        return buf.append("");
                    case 7:
                        if (isRaceUnlocked(this.currentRace)) {
                            return buf.append(texts.getString(66));
                        }
                        return buf.append("");
                    default:
                        break;
                }
                break;
            case 179:
                switch (raceModes[currentRace]) {
                    case 0:
                    case 2:
                    case 3:
                    case 5:
                    case 7:
                        if (isRaceUnlocked(this.currentRace)) {
                            return buf.append(texts.getString(227));
                        }
                        return buf.append("");
                    case 1:
                        if (isRaceUnlocked(this.currentRace)) {
                            return buf.append(texts.getString(217));
                        }
                        return buf.append("");
                    case 4:
                    case 6:
                        return buf.append("");
                    default:
                        break;
                }
                break;
            case 180:
                switch (raceModes[currentRace]) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return buf.append("");
                    case 1:
                        if (isRaceUnlocked(this.currentRace)) {
                            return buf.append(texts.getString(227));
                        }
                        return buf.append("");
                    default:
                        break;
                }
                break;
            case 182:
                switch (raceModes[currentRace]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        buf.append(FixedMath.toText(getRaceDistance(this.currentRace)));
                        buf.append(" ");
                        if (metricUnits) {
                            buf.append(texts.getString(257));
                        }
                        else {
                            buf.append(texts.getString(258));
                        }
                        return buf;
                    case 4:
                        if (isRaceUnlocked(this.currentRace)) {
                            // Best distance score converted to the current units and appended as a
                            // plain number with unit label 259 or 260.
                            buf.append(convertDistance(bestScores[currentRace]));
                            buf.append(" ");
                            if (metricUnits) {
                                buf.append(texts.getString(259));
                            }
                            else {
                                buf.append(texts.getString(260));
                            }
                            return buf;
                        }
                        return buf.append("");
                    case 6:
                        if (isRaceUnlocked(this.currentRace)) {
                            formatRaceTime(bestRaceTimes[currentRace], buf);
                            return buf;
                        }
                        return buf.append("");
                    case 7:
                        {
                            int limit;
                            // A time limit of 0 is shown as 240000; limits are in ms.
                            if ((limit = raceTimeLimits[currentRace]) == 0) {
                                limit = 240000;
                            }
                            formatRaceTime(limit, buf);
                            return buf;
                        }
                    default:
                        break;
                }
                break;
            case 183:
                switch (raceModes[currentRace]) {
                    case 0:
                    case 3:
                    case 5:
                        if (isRaceUnlocked(this.currentRace)) {
                            formatRaceTime(bestRaceTimes[currentRace], buf);
                            return buf;
                        }
                        return buf.append("");
                    case 1:
                    case 2:
                        return buf.append(raceLapCounts[currentRace]);
                    case 4:
                    case 6:
                        if (isRaceUnlocked(this.currentRace)) {
                            if (raceMedals[currentRace] == 3) {
                                return texts.getString(160);
                            }
                            if (raceMedals[currentRace] == 2) {
                                return texts.getString(159);
                            }
                            if (raceMedals[currentRace] == 1) {
                                return texts.getString(158);
                            }
                            return texts.getString(6);
                        }
                        return buf.append("");
                    case 7:
                        if (isRaceUnlocked(this.currentRace)) {
                            return buf.append(bestCounts[currentRace]);
                        }
                        return buf.append("");
                    default:
                        break;
                }
                break;
            case 184:
                switch (raceModes[currentRace]) {
                    case 0:
                    case 2:
                    case 3:
                    case 5:
                    case 7:
                        if (isRaceUnlocked(this.currentRace)) {
                            if (raceMedals[currentRace] == 3) {
                                return texts.getString(160);
                            }
                            if (raceMedals[currentRace] == 2) {
                                return texts.getString(159);
                            }
                            if (raceMedals[currentRace] == 1) {
                                return texts.getString(158);
                            }
                            return texts.getString(6);
                        }
                        return buf.append("");
                    case 1:
                        if (isRaceUnlocked(this.currentRace)) {
                            formatRaceTime(bestRaceTimes[currentRace], buf);
                            return buf;
                        }
                        return buf.append("");
                    case 4:
                    case 6:
                        return buf.append("");
                    default:
                        break;
                }
                break;
            case 185:
                switch (raceModes[currentRace]) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return buf.append("");
                    case 1:
                        if (isRaceUnlocked(this.currentRace)) {
                            if (raceMedals[currentRace] == 3) {
                                return texts.getString(160);
                            }
                            if (raceMedals[currentRace] == 2) {
                                return texts.getString(159);
                            }
                            if (raceMedals[currentRace] == 1) {
                                return texts.getString(158);
                            }
                            return texts.getString(6);
                        }
                        return buf.append("");
                    default:
                        break;
                }
                break;
            case 190:
                buf.append("");
                return buf;
            case 191:
                buf.append("");
                return buf;
            default:
                break;
        }
        return new TextBuffer("XXX");
    }
    
    public final int getMenuSelection() {
        return menuSelection;
    }
    
    public final void setMenuSelection(int selection) {
        menuSelection = selection;
    }
    
    /**
     * Package-level static accessors that let other classes of this package read private state of
     * the canvas.
     */
    static boolean isRunning(GameCanvas canvas) {
        return canvas.running;
    }
    
    static MonkeyApp getApp(GameCanvas canvas) {
        return canvas.app;
    }
    
    static boolean isPaused(GameCanvas canvas) {
        return canvas.paused;
    }
    
    static boolean isRepaintPending() {
        return repaintPending;
    }
    
    /**
     * Marks a repaint as requested and returns true.
     */
    static boolean markRepaintPending() {
        repaintPending = true;
        return true;
    }
    
    static {
        // Static tables and scratch objects, created once per class load and shared by every
        // instance.
        trophies = new boolean[5][3];
        // Both id lists have 26 entries, one per challenge bit from 1 << 0 to 1 << 25.
        TITLE_TEXT_IDS = new int[] { 214, 161, 163, 165, 167, 169, 171, 173, 176, 178, 180, 182, 184, 186, 188, 190, 193, 195, 197, 200, 202, 204, 206, 208, 210, 212 };
        DESCRIPTION_TEXT_IDS = new int[] { 215, 162, 164, 166, 168, 170, 172, 174, 177, 179, 181, 183, 185, 187, 189, 191, 194, 196, 198, 201, 203, 205, 207, 209, 211, 213 };
        matrixBuffer = new int[16];
        instance = null;
        timer = null;
        repaintPending = false;
        backBuffer = null;
        backGraphics = null;
        BIT_OFF = new TextBuffer("+");
        BIT_ON = new TextBuffer("*");
        HIGH_BIT_OFF = new TextBuffer("^");
        HIGH_BIT_ON = new TextBuffer("_");
        new TextBuffer("[");
        new TextBuffer("\\");
        new TextBuffer("]");
        new TextBuffer("~");
        overlay = new Overlay();
        // Thirty rows, each a match position followed by mapKey masks.
        KEY_SEQUENCES = new int[][] { { 0, 2048, 2048, 16, 64, 8, 128, 128 }, { 0, 2048, 2048, 16, 64, 256, 128, 8 }, { 0, 2048, 2048, 16, 64, 64, 8, 64 }, { 0, 2048, 2048, 16, 64, 128, 16, 512 }, { 0, 2048, 2048, 1024, 1024 }, { 0, 2048, 2048, 16, 64, 128, 64, 64 }, { 0, 2048, 2048, 16, 64, 8, 128, 256 }, { 0, 2048, 2048, 16, 64, 256, 64, 128 }, { 0, 2048, 2048, 16, 64, 4, 16, 256, 1 }, { 0, 2048, 2048, 16, 64, 4, 16, 256, 2 }, { 0, 2048, 2048, 16, 64, 4, 16, 256, 4 }, { 0, 2048, 2048, 16, 64, 4, 16, 256, 8 }, { 0, 2048, 2048, 16, 64, 4, 16, 256, 16 }, { 0, 2048, 2048, 16, 64, 4, 16, 256, 32 }, { 0, 2048, 2048, 16, 64, 4, 16, 256, 64 }, { 0, 2048, 2048, 16, 64, 4, 16, 256, 128 }, { 0, 2048, 2048, 16, 64, 4, 16, 256, 256 }, { 0, 2048, 2048, 16, 64, 4, 16, 256, 512 }, { 0, 2048, 2048, 8, 4 }, { 0, 2048, 2048, 4, 1 }, { 0, 2048, 2048, 4, 2 }, { 0, 2048, 2048, 4, 4 }, { 0, 2048, 2048, 4, 8 }, { 0, 2048, 2048, 4, 16 }, { 0, 2048, 2048, 4, 32 }, { 0, 2048, 2048, 4, 64 }, { 0, 2048, 2048, 4, 128 }, { 0, 2048, 2048, 4, 256 }, { 0, 2048, 2048, 4, 512 }, { 0, 2048, 2048, 4, 2048 } };
        // Six rows, one per cheat flag index.
        CHEAT_CODES = new int[][] { { 0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35 }, { 0, 42, 42, 50, 54, 56, 54, 56, 57, 35, 35 }, { 0, 42, 42, 50, 50, 55, 55, 35, 35 }, { 0, 42, 42, 48, 48, 42, 48, 48, 35, 35 }, { 0, 42, 42, 57, 52, 54 }, { 0, 42, 42, 53, 54, 55, 51 } };
        // Pairs of sprite group and mask, ended by -1.
        spriteGroups = new short[] { 78, 32, 51, 32, 59, 38, 60, 2, 61, 6, 62, 2, 63, 2, 64, 2, 65, 2, 77, 2, 48, 2, 4, 8, 5, 34, 7, 2, 55, 6, 54, 4, 44, 8, 58, 34, 56, 2, 82, 2, 74, 2, 75, 2, 76, 2, 43, 6, -1 };
        // Six pairs of image group and mask, every mask 1, ended by -1L.
        IMAGE_GROUPS = new long[] { 49L, 1L, 48L, 1L, 81L, 1L, 57L, 1L, 42L, 1L, 66L, 1L, -1L };
        firstSlotActive = false;
        secondSlotActive = false;
        // One entry per tier of four races.
        tierProgress = new int[] { 0, 0, 0, 0, 0 };
        tierUnlocked = new boolean[] { false, false, false, false, false };
        BAR_EMPTY = new TextBuffer("{");
        BAR_FILLED = new TextBuffer("|");
        TEMP_TRANSFORM = new Transform();
        TEMP_TRANSFORM_2 = new Transform();
        TEMP_VECTOR = new float[4];
    }
}
