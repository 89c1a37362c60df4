/*
 * Runs a garage and race-map menu screen: it loads its assets in stages, shows a rotating 3D view
 * of the selected car, and scrolls a race map that can step through newly unlocked slots. In
 * states 4 and 6, update advances the loader one stage per call: images, then flagged image
 * groups, then one model build step per call, then sounds, and finally the camera setup and a jump
 * to the next screen. Later states blend or swing the camera around activeSprites, or move the map
 * scroll. The controller calls handleCommand, handleAction, buildLabel, getItemState, paintSlot
 * and paintHud by numeric id. Those callbacks read and change the shared static choices
 * selectedCar, chosenIndex and selectedSlotIdx. loadCar reads the per-car arrays that the loader
 * creates, so it must not run before loading has reached them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GarageScreen extends Screen {
    /**
     * Race slot under the map cursor. selectSlot, the scroll targets and the unlock checks in
     * getItemState and update all read it. Command 44 reloads it from world.raceMapIndex.
     */
    private int menuIndex = 0;
    /**
     * Car index chosen in the state-10 carousel. Actions 46 and 47 copy it from pendingSlot.
     * Actions 66 to 68 use it to index five-entry race tables, so it must be 0 to 4 when they run.
     */
    public static int chosenIndex = 0;
    /**
     * Cursor over eight car slots, used only in state 17. Action 46 moves it forward and action 47
     * back, and both wrap modulo 8.
     */
    private static int slotCursor = 0;
    /**
     * The four images below are loaded in the first loading stage and set to null in destroy.
     * paintSlot draws them, so painting slot 3 or 4 before loading has run would pass a null
     * image.
     */
    private Image mapImage;
    private Image raceImage61;
    private Image raceImage62;
    private Image defaultRaceImage;
    /**
     * Index of the next IMAGE_GROUPS pair to try in the group-loading stage. It stays on a flagged
     * group until that group loads.
     */
    private int groupIndex;
    /**
     * groupsLoaded counts the flagged groups loaded so far and groupsToLoad is their total. Their
     * ratio drives loadStep from 10 to 60.
     */
    private int groupsLoaded;
    /**
     * Loading progress in percent. It moves through the bands below 10, 10 to 60, 60 to 95, 95 to
     * 100, and 100. Label 68 turns it into a progress bar.
     */
    private int loadStep;
    private int groupsToLoad;
    /**
     * stepTotal is eight fixed build steps plus one step per car. buildStep counts the steps done
     * and starts at the int default of 0.
     */
    private int stepTotal;
    private int buildStep;
    /**
     * Delay before the next group attempt; the group stage returns early while it is positive.
     */
    private int waitTicks = 0;
    /**
     * Car whose sprites are active. It stays -1 until loadCar first stores an index. Price,
     * upgrade, ownership and digit lookups all key on it.
     */
    private static byte selectedCar = -1;
    /**
     * Upgrade tab in focus, or -1 for none. Action 54 sets it and command 43 resets it. Labels 80
     * to 84 read it.
     */
    private byte selectedTab = -1;
    /**
     * Becomes true two car-view updates after a car is active, and paintHud draws the car only
     * then. It is never cleared here.
     */
    private boolean finished = false;
    /**
     * Created in the last loading stage. paintHud case 8 sets this camera and viewTransform on the
     * scene for every paint.
     */
    private Camera camera;
    private Transform viewTransform;
    /**
     * Node array of the car being shown, taken from carSprites. The car-view states do nothing
     * while it is null.
     */
    private Node[] activeSprites;
    /**
     * Built in build step 7. paintHud applies arrowTarget to node 24 and then clears it again.
     */
    private Transform arrowTransform;
    private Transform arrowTarget;
    /**
     * Angle of the idle swing around the car. It grows with dt and is wrapped by
     * FixedMath.wrapAngle, and it resets to 0 whenever a new pose target is set.
     */
    private int animPhase;
    /**
     * Current, start and target camera values, six each: eye x, y, z and target x, y, z. This is
     * the same layout as the cameraPoses rows.
     */
    private int[] cameraPose;
    private int[] fromPose;
    private int[] toPose;
    /**
     * True while cameraPose blends from fromPose to toPose. While false, update swings the eye
     * around the default pose instead.
     */
    private boolean animating;
    /**
     * Pose row used last. A non-immediate request for the same row does not restart the blend.
     */
    private int lastTab;
    /**
     * Static copies of the view size and the projection scale. They are set when loading ends and
     * read again by paintHud for every 3D paint.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int scaleFactor;
    /**
     * View size read from the canvas once at construction. It is used for the full-screen paint
     * and the clip reset.
     */
    private final int viewWidth;
    private final int viewHeight;
    /**
     * Current map offset. paintSlot subtracts it from the slot centre, so a larger scrollX moves
     * the map left.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Length of the current scroll in dt units: 400 for a move and 800 for the pause on an
     * unlocked slot.
     */
    private int scrollDuration;
    /**
     * Start and end of the current map scroll. beginScrollTo fills them from the current position
     * and a slot's start position and heading.
     */
    private int scrollFromX;
    private int scrollFromY;
    private int scrollToX;
    private int scrollToY;
    /**
     * Time spent in the current scroll. It is clamped to scrollDuration once it passes it.
     */
    private int scrollTime;
    /**
     * True while the map walks through pathSlots. pathReturning marks the pause phase on a slot,
     * and pathIndex is the slot being visited.
     */
    private boolean pathActive;
    private boolean pathReturning;
    private int pathIndex;
    private int[] pathSlots;
    /**
     * Half-size of the blinking map cursor. It shrinks by one each map paint through 6, 5, 4, 3
     * and then restarts at 7.
     */
    private int blinkPhase;
    /**
     * Track argument for playMusic. It is -1 until command 7, 8 or 44 sets it to 1, and resume
     * replays it.
     */
    private int pendingAction;
    /**
     * Shadow and detail models, textured in build step 6 and passed to buildCarModel for every
     * flagged car.
     */
    private Node shadowModel;
    private Node detailModel;
    /**
     * Per-car node arrays, the flag that marks a car's texture for a swap, and the bonus mode each
     * texture was built for. All three are sized by getCarCount in the first loading stage.
     */
    private Node[][] carSprites;
    private boolean[] carSpriteReady;
    private boolean[] carSpriteBonusMode;
    private static final int[][] cameraPoses;
    /**
     * Set on the first car-view update and turned into finished on the next one.
     */
    private boolean posedOnce;
    /**
     * Elapsed blend time. The pose blend ends once it reaches 400.
     */
    private int fadeTime;
    private static final int[] scratch;
    /**
     * Index 0 to 25 of the challenge being shown. Its bit 1 << letterIndex is tested with
     * isChallengeActive and isChallengeAchieved.
     */
    private int letterIndex;
    /**
     * Holds pending message or hint text. Labels 99 and 100 return this same buffer.
     */
    private TextBuffer textBuffer;
    /**
     * True while message screen 49 is open, so the next message replaces it instead of stacking
     * another copy.
     */
    private boolean textOpened;
    /**
     * Remaining notice time. Each update subtracts dt; startNotice sets 600.
     */
    private int noticeTime;
    private boolean noticeVisible;
    /**
     * Ten rows of three frame numbers. paintHud cases 9 to 11 draw them from sprite set 13,
     * choosing the row by selectedSlotIdx or selectedCar, so both must stay 0 to 9 there.
     */
    private int[][] slotDigits;
    /**
     * Slot chosen by actions 26 to 35, each storing its own index 0 to 9.
     */
    private static int selectedSlotIdx;
    /**
     * Car to load when the current slide ends, or -1 for none. pendingDirection keeps the sign of
     * the step that chose it.
     */
    private int pendingSlot;
    private int pendingDirection;
    /**
     * Flags for the last garage outcome. Actions 65, 69 and 70 set them, and resetFlags clears all
     * four.
     */
    public static boolean hasBoughtCar;
    public static boolean hasSoldCar;
    public static boolean hasBountyDone;
    public static boolean hasPaidFine;

    /**
     * Stores the view size and fixes the starting state of the blink, the notice, the letter index
     * and the slot digit table. It then moves letterIndex off challenge 0 if that challenge is not
     * active.
     */
    public GarageScreen(final GameCanvas world, final TextSource display, final ScreenFlow controller, final SpriteManager timer) {
        super(world, display, controller, timer);
        this.viewWidth = this.world.getCanvasWidth();
        this.viewHeight = this.world.getCanvasHeight();
        this.blinkPhase = 6;
        this.pendingAction = -1;
        this.letterIndex = 0;
        this.textBuffer = new TextBuffer(256);
        // Frame numbers, three per slot. Rows 0 to 9 line up with actions 26 to 35 and with the
        // ten cars tested in getItemState.
        this.slotDigits = new int[][] {
            { 2, 3, 2 }, { 3, 3, 4 }, { 0, 1, 1 }, { 2, 1, 3 }, { 0, 1, 1 },
            { 3, 4, 0 }, { 3, 2, 2 }, { 4, 4, 4 }, { 1, 0, 2 }, { 1, 0, 3 }
        };
        this.pendingSlot = -1;
        this.pendingDirection = 0;
        // When bit 0 is inactive, this steps forward to the first active challenge. If no other
        // challenge is active, advanceLetterIndex comes back to 0.
        if (!GameCanvas.isChallengeActive(1 << this.letterIndex)) {
            this.letterIndex = advanceLetterIndex(0, 1);
        }
        this.world.updateTierProgress();
    }

    /**
     * Resets internal loading progress.
     */
    public final void init() {
        // The next update in state 4 or 6 sees a value below 10 and runs the first loading stage
        // again.
        this.loadStep = 0;
    }

    /**
     * Refreshes pending input keys.
     */
    public final void pause() {
        // Stops music while paused; resume restarts it with pendingAction.
        this.world.stopMusic();
    }

    /**
     * Sleeps briefly and applies pending state transitions.
     */
    public final void resume() {
        // Blocks the calling thread for half a second before music restarts. Any exception is
        // swallowed, so playMusic always runs.
        try {
            Thread.sleep(500L);
        }
        catch (Exception ex) {}
        this.world.playMusic(this.pendingAction);
    }

    /**
     * Releases in-screen assets and transient visuals.
     */
    public final void destroy() {
        // Releases the resource groups and the image group used by this screen. It also drops the
        // four images and unloads sounds 4, 5, 6 and 1, the same four that the last loading stage
        // loaded.
        final ResourceManager resources = this.world.getResources();
        resources.release(2);
        resources.release(1);
        resources.release(5);
        GameCanvas.releaseImageGroups(2L, 0);
        this.mapImage = null;
        this.raceImage61 = null;
        this.raceImage62 = null;
        this.defaultRaceImage = null;
        this.world.unloadSound(4);
        this.world.unloadSound(5);
        this.world.unloadSound(6);
        this.world.unloadSound(1);
        // Asks the world for a collection once the references above are gone.
        this.world.requestGc(false);
    }

    /**
     * Updates the controller and the notice timer first, then runs the work for the controller's
     * state: staged loading, the car camera, the map scroll, or enabling the timer.
     */
    public final void update(int dt) {
        this.controller.update(dt);
        // Counts the notice down; e.g. 600 with dt 50 ends after 12 updates. endNotice is called
        // only for a visible notice, so one started by handleNavigation just expires.
        if (this.noticeTime > 0) {
            this.noticeTime -= dt;
            if (this.noticeTime <= 0 && this.noticeVisible) {
                this.controller.endNotice();
                this.noticeVisible = false;
            }
        }
        switch (this.controller.getState()) {
            case 4:
            case 6: {
                // Each pass through this state runs one loading stage and returns. The short sleep
                // and the yield give other threads time between stages, so loading spreads over
                // many frames.
                final ResourceManager resources = this.world.getResources();
                try {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex) {}
                Thread.yield();
                // loading runs in stages; loadStep is the progress in percent
                if (this.loadStep < 10) {
                    // First stage: loads the sprites and the four images kept in fields. Image 82
                    // is loaded without keeping the result.
                    this.world.loadSprites(2);
                    this.mapImage = ResourceManager.loadImage(56);
                    ResourceManager.loadImage(82);
                    this.raceImage61 = ResourceManager.loadImage(74);
                    this.raceImage62 = ResourceManager.loadImage(75);
                    this.defaultRaceImage = ResourceManager.loadImage(76);
                    // Resets the group counters so the next stage starts at the first pair of
                    // IMAGE_GROUPS.
                    this.groupsLoaded = 0;
                    this.groupsToLoad = 0;
                    this.groupIndex = 0;
                    for (int ci = 0; ci < this.world.imageGroupCount; ++ci) {
                        // IMAGE_GROUPS holds two entries per group, the id at an even index and its flag
                        // bits right after it; only groups with the 2 bit set are counted and later
                        // waited for.
                        if ((GameCanvas.IMAGE_GROUPS[(ci << 1) + 1] & 2L) != 0x0L) {
                            ++this.groupsToLoad;
                        }
                    }
                    // All three per-car arrays share the same length, which loadCar relies on when
                    // it indexes them by one car index.
                    final int ts = this.world.getCarCount();
                    this.carSprites = new Node[ts][];
                    this.carSpriteBonusMode = new boolean[ts];
                    this.carSpriteReady = new boolean[ts];
                    // Build steps 0 to 7 set up shared textures, models and arrow transforms, and
                    // each step from 8 on builds one car, so buildStep - 8 covers exactly the
                    // indices of carSprites.
                    this.stepTotal = ts + 8;
                    // Moves into the 10 to 60 band, so the next update starts waiting for image
                    // groups.
                    this.loadStep = 10;
                    return;
                }
                if (this.loadStep < 60) {
                    // Waits out any delay before trying the next group.
                    if (this.waitTicks > 0) {
                        this.waitTicks -= dt;
                        return;
                    }
                    int loaded = 0;
                    // a group that is not available yet is retried until it is
                    while (loaded <= 0 && this.groupIndex < this.world.imageGroupCount) {
                        // Reads the pair for groupIndex: the id at the even index and its flag
                        // bits right after it.
                        final int idx = this.groupIndex << 1;
                        final int group = (int)GameCanvas.IMAGE_GROUPS[idx];
                        final long flags = GameCanvas.IMAGE_GROUPS[idx + 1];
                        boolean pending = false;
                        if ((flags & 0x2L) != 0x0L) {
                            // A flagged group counts toward progress only once loadImageGroup
                            // returns true. Unflagged groups are passed over without a load
                            // attempt.
                            if (GameResources.loadImageGroup(resources, group)) {
                                ++loaded;
                                ++this.groupsLoaded;
                            }
                            else {
                                pending = true;
                            }
                        }
                        // A flagged group that is not yet available keeps groupIndex where it is and
                        // ends this pass, so the same group is checked again on the next update.
                        if (!pending) {
                            // Moving on clears any wait, so the next flagged group is tried at
                            // once.
                            ++this.groupIndex;
                            this.waitTicks = 0;
                        }
                        else {
                            break;
                        }
                    }
                    if (this.groupsToLoad > 0) {
                        // Maps the groups loaded so far onto the 10 to 60 band; with 3 of 6 counted
                        // it gives 10 + 50 * 3 / 6 = 35, and the multiply comes first so small
                        // counts still show progress.
                        this.loadStep = 10 + 50 * this.groupsLoaded / this.groupsToLoad;
                        return;
                    }
                    // With no flagged groups there is nothing to wait for, so the stage jumps
                    // straight to 60.
                    this.loadStep = 60;
                    return;
                }
                if (this.loadStep < 95) {
                    // Runs one build step per update; steps 1 to 5 do nothing but still count
                    // toward stepTotal, so the bar keeps moving.
                    switch (this.buildStep) {
                        case 0: {
                            // Loads texture 83 ahead of step 6, which loads it again and applies
                            // it.
                            resources.loadTexture(83);
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            break;
                        case 6: {
                            // Both shared models get texture 83 and are kept for every car built
                            // later.
                            final ImageSource tex = resources.loadTexture(83);
                            final Node shadow = resources.loadModel(1037);
                            final Node detail = resources.loadModel(1026);
                            GameCanvas.applyImage(shadow, tex);
                            this.shadowModel = shadow;
                            GameCanvas.applyImage(detail, tex);
                            this.detailModel = detail;
                            break;
                        }
                        case 7: {
                            (this.arrowTransform = new Transform()).set(-1.0f, -1.0f);
                            (this.arrowTarget = new Transform()).setAngle(180.0f, 0.0f);
                            break;
                        }
                        default: {
                            // Valid only because stepTotal is the slot count plus the eight fixed
                            // steps, which keeps carIndex inside 0 to ts - 1.
                            final int carIndex = this.buildStep - 8;
                            Node[] sprites = null;
                            // Only flagged cars get models; any other car index keeps a null node
                            // array.
                            if (this.world.isCarFlagged(carIndex)) {
                                // Body and wheel share the mode-dependent body texture. The
                                // overlay, when present, gets texture 83 instead.
                                final ImageSource bodyTex = resources.loadTexture(this.world.getCarMeshId(carIndex, this.world.isBonusMode()));
                                final Node body = resources.loadModel(this.world.getCarModelId(carIndex));
                                final Node wheel = resources.loadModel(this.world.getCarImageId(carIndex));
                                final Node overlay = resources.loadModel(this.world.getCarLogoId(carIndex));
                                GameCanvas.applyImage(body, bodyTex);
                                GameCanvas.applyImage(wheel, bodyTex);
                                if (overlay != null) {
                                    GameCanvas.applyImage(overlay, resources.loadTexture(83));
                                }
                                sprites = this.world.buildCarModel(carIndex, body, wheel, overlay, null, null, null, null, this.shadowModel, this.detailModel, null, false);
                            }
                            this.carSprites[carIndex] = sprites;
                            // Records the bonus mode the texture was built for, so loadCar can
                            // tell whether the current mode needs a different texture.
                            this.carSpriteReady[carIndex] = false;
                            this.carSpriteBonusMode[carIndex] = this.world.isBonusMode();
                            break;
                        }
                    }
                    // Counted before progress is computed, so after the last step buildStep equals
                    // stepTotal and the band ends at 95.
                    ++this.buildStep;
                    // The quotient 35 / stepTotal is taken before the multiply, so progress moves
                    // in whole steps; with stepTotal 13 it is 2 per step, giving 60 + 2 * 5 = 70
                    // after five steps, and with more than 35 steps it stays at 60 until the last
                    // step sets 95.
                    this.loadStep = 60 + 35 / this.stepTotal * this.buildStep;
                    // Makes the band end exactly at 95 even when integer division left the value
                    // lower.
                    if (this.buildStep == this.stepTotal) {
                        this.loadStep = 95;
                    }
                    return;
                }
                if (this.loadStep < 100) {
                    // Loads the four sounds that destroy unloads, then marks loading complete.
                    this.world.loadSound(4);
                    this.world.loadSound(5);
                    this.world.loadSound(6);
                    this.world.loadSound(1);
                    this.loadStep = 100;
                    return;
                }
                if (this.loadStep >= 100) {
                    // Caches the view size statically for paintHud. The scale is computed from the
                    // size as 16.16 values.
                    final int vw = this.viewWidth;
                    final int vh = this.viewHeight;
                    GarageScreen.screenWidth = vw;
                    GarageScreen.screenHeight = vh;
                    scaleFactor = FixedMath.computeScale(vw << 16, vh << 16);
                    this.camera = new Camera();
                    // The same perspective arguments are applied again in paintHud before every 3D
                    // draw.
                    GameCanvas.setPerspective(this.camera, 3276800, GarageScreen.scaleFactor, 40000, 44000);
                    this.animPhase = 0;
                    this.viewTransform = new Transform();
                    // Starts the camera at the default pose, row 4, with no blend running.
                    this.cameraPose = new int[6];
                    this.animating = false;
                    System.arraycopy(GarageScreen.cameraPoses[4], 0, this.cameraPose, 0, this.cameraPose.length);
                    this.fromPose = new int[6];
                    this.toPose = new int[6];
                    this.fadeTime = 0;
                    // After this final setup the screen leaves the loading state, so this block
                    // runs once per load.
                    this.world.createTextureOverlay();
                    this.controller.setRootScreen(this.controller.indexOf(9));
                    // Career and quick races return to the stored menu selection, or to screen 42
                    // when none is stored (-1). Every other mode goes to screen 7.
                    if (this.world.isCareerRace() || this.world.isQuickRace()) {
                        final int dest;
                        this.controller.setScreen((dest = this.world.getMenuSelection()) != -1 ? dest : 42);
                        return;
                    }
                    this.controller.setScreen(7);
                }
                return;
            }
            case 10:
            case 14:
            case 17:
            case 43:
            case 51: {
                // The timer is enabled only while the selected car is owned.
                this.timer.setEnabled(this.world.isCarOwned(GarageScreen.selectedCar));
                if (this.activeSprites == null) {
                    break;
                }
                // Blends each pose value by the eased fraction of 400 dt units. At the halfway
                // weight each value sits midway between fromPose and toPose.
                if (this.animating) {
                    this.fadeTime += dt;
                    final int blend = FixedMath.ease(0, 400, this.fadeTime);
                    // blend and inv always add up to 65536, so every value is a weighted mix of
                    // the target and the previous pose that moves fully to the target once
                    // fadeTime reaches 400.
                    final int inv = 65536 - blend;
                    for (int i = 0, len = this.cameraPose.length; i < len; ++i) {
                        this.cameraPose[i] = FixedMath.mul(this.toPose[i], blend) + FixedMath.mul(this.fromPose[i], inv);
                    }
                    if (this.fadeTime >= 400) {
                        this.animating = false;
                    }
                }
                else {
                    // The idle swing angle grows in proportion to dt and wraps, so the eye circles
                    // the default pose at a steady rate whatever the frame time.
                    this.animPhase = FixedMath.wrapAngle(this.animPhase + FixedMath.mul(19660, dt << 6));
                    final int[] pose = GarageScreen.cameraPoses[4];
                    // scratch is a shared two-value buffer; its two results become eye x and z,
                    // while eye y comes straight from the preset.
                    FixedMath.rotate(pose[0], pose[2], GarageScreen.scratch, this.animPhase);
                    this.cameraPose[0] = GarageScreen.scratch[0];
                    this.cameraPose[1] = pose[1];
                    this.cameraPose[2] = GarageScreen.scratch[1];
                }
                // All six values are shifted left by three before they reach the transform, so the
                // presets and blends are kept at eight times coarser scale.
                GameCanvas.lookAt(this.viewTransform, this.cameraPose[0] << 3, this.cameraPose[1] << 3, this.cameraPose[2] << 3, this.cameraPose[3] << 3, this.cameraPose[4] << 3, this.cameraPose[5] << 3);
                // finished turns true only on the second update after a car is active: the first
                // pass sets posedOnce and the next one converts it; nothing here sets finished
                // back to false.
                if (this.posedOnce) {
                    this.finished = true;
                    this.posedOnce = false;
                    return;
                }
                if (!this.finished) {
                    this.posedOnce = true;
                }
                return;
            }
            case 40: {
                // Stops the timer again on every update while this state is active.
                this.world.stopTimer();
                return;
            }
            case 44: {
                // Moves the map from the start offset toward the end offset by the eased fraction
                // of scrollDuration. At the halfway weight the offset sits midway between the two.
                this.scrollTime += dt;
                final int progress = FixedMath.ease(0, this.scrollDuration, this.scrollTime);
                this.scrollX = this.scrollFromX + FixedMath.mul(progress, this.scrollToX - this.scrollFromX);
                this.scrollY = this.scrollFromY + FixedMath.mul(progress, this.scrollToY - this.scrollFromY);
                // Once a scroll passes its duration the time is clamped. During a path walk the
                // map then alternates a move to the next slot with an 800-unit pause in place,
                // where start equals end.
                if (this.scrollTime > this.scrollDuration) {
                    this.scrollTime = this.scrollDuration;
                    if (this.pathActive) {
                        if (this.pathReturning) {
                            this.pathReturning = false;
                            // After the pause, the walk moves to the next slot. Past the last one
                            // it returns to menuIndex; e.g. pathSlots {5, 9} visits 5, pauses,
                            // visits 9, pauses, then scrolls back.
                            ++this.pathIndex;
                            if (this.pathIndex == this.pathSlots.length) {
                                this.pathActive = false;
                                this.beginScrollTo(this.menuIndex);
                            }
                            else {
                                this.beginScrollTo(this.pathSlots[this.pathIndex]);
                            }
                        }
                        else {
                            this.pathReturning = true;
                            this.scrollFromX = this.scrollToX;
                            this.scrollFromY = this.scrollToY;
                            this.scrollDuration = 800;
                            this.scrollTime = 0;
                        }
                    }
                }
                // The timer follows the unlock state of the slot under the cursor.
                this.timer.setEnabled(this.world.isRaceUnlocked(this.menuIndex));
                return;
            }
            default: {
                // Any other state keeps the timer enabled.
                this.timer.setEnabled(true);
                break;
            }
        }
    }

    public final void paint(final Graphics g) {
        // The controller paints the whole view, and it calls back into paintSlot and paintHud for
        // the custom areas.
        this.controller.paint(g, 0, 0, this.viewWidth, this.viewHeight);
    }

    /**
     * Starts a 400-unit scroll from wherever the map is now, so a scroll that is cut short goes on
     * smoothly from its current spot. The slot's start position and heading serve as the map x and
     * y targets.
     */
    private void beginScrollTo(final int index) {
        this.scrollFromX = this.scrollX;
        this.scrollFromY = this.scrollY;
        this.scrollToX = this.world.getRaceStartPosition(index);
        this.scrollToY = this.world.getRaceStartHeading(index);
        this.scrollDuration = 400;
        this.scrollTime = 0;
    }

    /**
     * Sets up screen-specific state for the given screen id: music, car choice, camera pose or the
     * map start.
     */
    public final void handleCommand(int screenId) {
        switch (screenId) {
            case 4: {
                this.world.unloadSprites(8);
                return;
            }
            case 6: {
                this.world.requestDim();
                return;
            }
            case 7:
            case 8: {
                // Flushes the display and starts music track 1, which resume will also replay
                // later.
                this.display.flush();
                this.pendingAction = 1;
                this.world.playMusic(this.pendingAction);
                return;
            }
            case 10: {
                // Clears the four outcome flags, shows the car chosenIndex and snaps the camera to
                // the default pose.
                resetFlags();
                this.loadCar(GarageScreen.chosenIndex);
                this.setAnimationTarget(4, true);
                return;
            }
            case 11: {
                return;
            }
            case 14: {
                this.setAnimationTarget(5, true);
                return;
            }
            case 43: {
                // Snaps to the default pose and clears the upgrade tab, so no upgrade bar is
                // highlighted.
                this.setAnimationTarget(4, true);
                this.selectedTab = -1;
                return;
            }
            case 44: {
                this.pendingAction = 1;
                this.world.playMusic(this.pendingAction);
                this.menuIndex = this.world.getCurrentRace();
                // Race 35 is turned back into slot 0 with mode 3. menuIndex is then taken from
                // raceMapIndex on either path.
                if (this.menuIndex == 35) {
                    this.menuIndex = 0;
                    this.world.setupRace(3, 0);
                }
                this.menuIndex = this.world.raceMapIndex;
                this.world.currentRace = (byte)this.menuIndex;
                // Start and end are the same slot and scrollTime equals the duration, so the map
                // opens at rest on that slot with no animation.
                this.scrollToX = this.world.getRaceStartPosition(this.menuIndex);
                this.scrollToY = this.world.getRaceStartHeading(this.menuIndex);
                this.scrollFromX = this.scrollToX;
                this.scrollFromY = this.scrollToY;
                this.scrollDuration = 400;
                this.scrollTime = 400;
                this.pathActive = false;
                this.pathReturning = false;
                // Only current car indices 0 to 4 load a car; any other index leaves the previous
                // car active.
                switch (this.world.getCurrentCarIndex()) {
                    case 0: {
                        this.loadCar(0);
                        break;
                    }
                    case 1: {
                        this.loadCar(1);
                        break;
                    }
                    case 2: {
                        this.loadCar(2);
                        break;
                    }
                    case 3: {
                        this.loadCar(3);
                        break;
                    }
                    case 4: {
                        this.loadCar(4);
                        break;
                    }
                    default:
                        break;
                }
                this.world.setNotificationsEnabled(true);
                break;
            }
            case 51: {
                return;
            }
            default:
                break;
        }
    }

    public final void onIdle(final int option) {
    }

    /**
     * The first switch may change the state through setScreen, so the second switch reads the
     * state again.
     */
    public final void handleNavigation(final int screenId) {
        switch (this.controller.getState()) {
            case 39: {
                this.controller.setScreen(7);
                this.world.showMoreGames(true);
                break;
            }
            default:
                break;
        }
        switch (this.controller.getState()) {
            // States 42, 44 and 46 first show any pending message or unlock walk, and otherwise
            // hint 3, 4 or 6.
            case 42: {
                this.showMenu(3);
                break;
            }
            case 44: {
                this.showMenu(4);
                break;
            }
            case 46: {
                this.showMenu(6);
                break;
            }
            default:
                break;
        }
        // A screen id known to the controller starts a notice that is counted down but not
        // visible.
        if (this.controller.indexOf(screenId) != -1) {
            this.startNotice(false);
        }
    }

    /**
     * Runs after the first half of a car change: it loads the pending car and starts the follow-up
     * slide, 10 after a forward step and 8 after a backward one. Clearing pendingSlot makes any
     * later call do nothing until stepSelection sets a new one.
     */
    public final void slideEnded() {
        if (this.pendingSlot == -1) {
            return;
        }
        if (this.pendingSlot != -1) {
            this.loadCar(this.pendingSlot);
            if (this.pendingDirection > 0) {
                this.controller.startSlide(10);
            }
            else {
                this.controller.startSlide(8);
            }
            this.pendingSlot = -1;
        }
    }

    public final int getAlternateAction(int code) {
        // Returns -2 whatever the code.
        return -2;
    }

    public final int getActionTiming(final int action) {
        // Returns -5 while the controller is locked. Otherwise actions 71, 72, 5, 3 and 2 return
        // -1 and every other action returns -3.
        if (this.controller.isLocked()) {
            return -5;
        }
        switch (action) {
            case 71:
            case 72:
            case 5:
            case 3:
            case 2:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean isNoticeVisible() {
        return this.noticeVisible;
    }

    public final void startNotice() {
        this.startNotice(true);
    }

    /**
     * An immediate request copies the pose row straight into cameraPose and stops any blend.
     * Otherwise a blend of 400 units starts from the current pose, but only if idx differs from
     * the previous request; e.g. tab 2 picked twice blends only once. lastTab is updated in both
     * cases.
     */
    private void setAnimationTarget(final int idx, final boolean immediate) {
        if (immediate) {
            this.animating = false;
            System.arraycopy(GarageScreen.cameraPoses[idx], 0, this.cameraPose, 0, this.cameraPose.length);
            this.animPhase = 0;
        }
        else if (this.lastTab != idx) {
            this.animating = true;
            this.fadeTime = 0;
            System.arraycopy(GarageScreen.cameraPoses[idx], 0, this.toPose, 0, this.toPose.length);
            System.arraycopy(this.cameraPose, 0, this.fromPose, 0, this.fromPose.length);
            this.animPhase = 0;
        }
        this.lastTab = idx;
    }

    /**
     * An index of -1 means the last saved car, and in that case the car is reapplied only when the
     * bonus mode changed since its texture was built. A real index always becomes active, and its
     * texture is swapped first if it is flagged for a swap or was built for the other mode.
     */
    private void loadCar(final int carIndex) {
        // Checks the stored mode of the car actually meant, so -1 is resolved to getLastCar before
        // the lookup.
        final boolean changed = this.carSpriteBonusMode[(carIndex == -1) ? GameCanvas.getLastCar() : carIndex] != this.world.isBonusMode();
        if (carIndex != -1 || changed) {
            this.timer.reset();
            int index = carIndex;
            final ResourceManager resources = this.world.getResources();
            if (carIndex == -1) {
                index = GameCanvas.getLastCar();
            }
            final Node[] sprites = this.carSprites[index];
            // the body texture depends on the current mode and is swapped when it changed
            if (this.carSpriteReady[index] || this.carSpriteBonusMode[index] != this.world.isBonusMode()) {
                final ImageSource tex = resources.loadTexture(this.world.getCarMeshId(index, this.world.isBonusMode()));
                // Nodes 5, 11, 8, 10 and 9 get the texture for the current mode. The flags are
                // then updated so the same car is not retextured again in this mode.
                GameCanvas.applyImage(sprites[5], tex);
                GameCanvas.applyImage(sprites[11], tex);
                GameCanvas.applyImage(sprites[8], tex);
                GameCanvas.applyImage(sprites[10], tex);
                GameCanvas.applyImage(sprites[9], tex);
                this.carSpriteReady[index] = false;
                this.carSpriteBonusMode[index] = this.world.isBonusMode();
            }
            this.activeSprites = sprites;
            // Node 6 is made visible whenever the car becomes active.
            if (this.activeSprites[6] != null) {
                this.activeSprites[6].visible = true;
            }
            if (this.activeSprites[24] != null) {
                // Node 24 is shown only while the same mode flag is on.
                this.activeSprites[24].visible = this.world.isBonusMode();
            }
            // selectedCar changes only here, so labels and HUD items follow the car last loaded.
            GarageScreen.selectedCar = (byte)index;
        }
    }

    /**
     * Records the slot and hands it to setupRace with the given mode. Mode 3 is used by most
     * callers, 1 by action 71 and 2 by action 72.
     */
    private void selectSlot(final int slot, final int mode) {
        this.menuIndex = slot;
        this.world.setupRace(mode, this.menuIndex);
    }

    private void persistSelection() {
        this.world.prepareRace(this.menuIndex);
    }

    /**
     * Shows the next queued message first: it replaces the open message screen or pushes a new
     * one, copies the text into textBuffer for labels 99 and 100, and returns true. With no
     * message it starts the map walk over any newly unlocked races, clears that list and returns
     * false.
     */
    private boolean openPendingDialog() {
        TextBuffer txt;
        if ((txt = this.world.nextMessage()) != null) {
            if (this.textOpened) {
                this.controller.replaceScreen(49);
            }
            else {
                this.controller.pushScreen(49);
            }
            this.textBuffer.clear(0);
            this.textBuffer.append(txt);
            this.textOpened = true;
            return true;
        }
        int[] slots;
        // The walk begins at slots[0], so a returned array must hold at least one slot.
        if ((slots = this.world.getNewlyUnlockedRaces()) != null) {
            this.pathActive = true;
            this.pathIndex = 0;
            this.pathSlots = slots;
            this.beginScrollTo(slots[0]);
        }
        this.world.clearNewlyUnlockedRaces();
        return false;
    }

    /**
     * A pending message takes the place of the hint. Without one, the hint for code is shown once
     * and its flag is set so it does not come back.
     */
    private void showMenu(final int code) {
        if (this.openPendingDialog()) {
            return;
        }
        // The menu text is shown only until its key has been pressed, and only with hints on.
        if (GameCanvas.isHintsOn() && !GameCanvas.isHintFlagSet(code)) {
            this.world.setHintFlag(code);
            this.controller.pushScreen(50);
            this.textBuffer.clear(0);
            this.textBuffer.append(this.display.getString(137));
        }
    }

    public final void handleKeys(final int type, final int[] levels) {
        // Keys are ignored while the controller is busy. The type argument is not passed on; 0 is
        // sent in its place.
        if (this.controller.isBusy()) {
            return;
        }
        this.controller.handleKeys(0, levels);
    }

    /**
     * Moves |delta| times in the direction of delta's sign, and each move skips inactive
     * challenges with wrap-around between 25 and 0. E.g. index 3, delta -2, with only bits 1 and 2
     * active, gives 2 and then 1. If a move comes all the way back to index, index is returned.
     */
    private static int advanceLetterIndex(final int index, final int delta) {
        final int sign = FixedMath.sign(delta);
        final int remaining = Math.abs(delta);
        int idx = index;
        for (int i = remaining; i > 0; --i) {
            do {
                // A negative remainder only happens when stepping back from 0, so it is set to 25.
                if ((idx = (idx + sign) % 26) >= 0) {
                    continue;
                }
                idx = 25;
            } while (index != idx && !GameCanvas.isChallengeActive(1 << idx));
            if (index == idx) {
                return idx;
            }
        }
        return idx;
    }

    /**
     * Fills a fresh label buffer for numeric labels. Some ids instead return a shared string from
     * display or textBuffer, so callers must not assume they got a new buffer.
     */
    public final TextBuffer buildLabel(final int labelId) {
        final TextBuffer buf = this.display.newLabel();
        // Label 4 is answered here with the points, before the range checks and the switch are
        // reached.
        if (labelId == 4) {
            this.world.formatMoney(this.world.getPoints(), buf);
            return buf;
        }
        // Ids 34 to 57 map to race flags 0 to 23, and ids 10 to 33 map to races 0 to 23. A locked
        // race shows string 157 in place of its mode name.
        if (labelId >= 34 && labelId <= 57) {
            GameCanvas.appendBits(GameCanvas.getRaceFlags(labelId - 34), buf);
            return buf;
        }
        if (labelId >= 10 && labelId <= 33) {
            final int t = labelId - 10;
            if (this.world.isRaceUnlocked(t)) {
                return this.display.getString(GameCanvas.getModeNameId(this.world.getRaceMode(t)));
            }
            return this.display.getString(157);
        }
        switch (labelId) {
            case 4: {
                this.world.formatMoney(GameCanvas.getMoney(), buf);
                return buf;
            }
            case 5: {
                this.world.formatMoney(this.world.getCarPrice(GarageScreen.selectedCar), buf);
                return buf;
            }
            case 8: {
                this.world.formatNumber(GameCanvas.getCareerCounter(), true, buf);
                return buf;
            }
            case 58: {
                this.world.formatNumber(GameCanvas.getBestMedal(), true, buf);
                return buf;
            }
            case 63:
            case 97: {
                return this.world.getLabel(this.controller.getState());
            }
            case 64: {
                final TextBuffer label = this.display.newLabel();
                final int[] args;
                (args = IntArrayPool.getInstance().obtain(1))[0] = this.world.getCarPrice(GarageScreen.selectedCar);
                buf.append(this.display.getString(82));
                buf.append(this.display.getString(this.world.getCarNameId(GarageScreen.selectedCar)));
                final TextBuffer template = this.display.getString(83);
                this.display.format(label, template, args);
                buf.append(label);
                IntArrayPool.getInstance().release();
                return buf;
            }
            case 66:
            case 67: {
                return this.display.appendPageNumber(buf);
            }
            case 68: {
                // The bar reflects loadStep, so it tracks the loading bands set in update.
                return GameCanvas.buildProgressBar(this.loadStep, buf);
            }
            case 72: {
                return this.display.getString(GameCanvas.getModeNameId(this.world.getRaceMode(this.world.currentRace)));
            }
            case 80: {
                final byte level = GameCanvas.getUpgradeLevel(GarageScreen.selectedCar, 0);
                // Labels 80 to 83 show the level of upgrades 0 to 3 on a bar of 4. The bar is
                // highlighted when that upgrade is the selected tab.
                this.world.buildBar(level, 4, this.selectedTab == 0, buf);
                return buf;
            }
            case 81: {
                final byte level = GameCanvas.getUpgradeLevel(GarageScreen.selectedCar, 1);
                this.world.buildBar(level, 4, this.selectedTab == 1, buf);
                return buf;
            }
            case 82: {
                final byte level = GameCanvas.getUpgradeLevel(GarageScreen.selectedCar, 2);
                this.world.buildBar(level, 4, this.selectedTab == 2, buf);
                return buf;
            }
            case 83: {
                final byte level = GameCanvas.getUpgradeLevel(GarageScreen.selectedCar, 3);
                this.world.buildBar(level, 4, this.selectedTab == 3, buf);
                return buf;
            }
            case 84: {
                final byte level;
                // Below the top level, the label shows the cost of the next level, level + 1; at
                // level 4 it shows string 6.
                if ((level = GameCanvas.getUpgradeLevel(GarageScreen.selectedCar, this.selectedTab)) < 4) {
                    this.world.formatMoney(this.world.getUpgradeCost(GarageScreen.selectedCar, this.selectedTab, level + 1), buf);
                }
                else if (level >= 4) {
                    return this.display.getString(6);
                }
                return buf;
            }
            case 96: {
                this.world.formatMoney(this.world.getCarResaleValue(GarageScreen.selectedCar), buf);
                return buf;
            }
            case 99:
            case 100: {
                return this.textBuffer;
            }
            case 115: {
                // An owned car shows its name. Otherwise string 157 is shown, and in state 17 it
                // is followed by the position, e.g. selectedCar 2 with five flagged cars gives "
                // 3/5".
                if (this.world.isCarOwned(GarageScreen.selectedCar)) {
                    return this.display.getString(this.world.getCarNameId(GarageScreen.selectedCar));
                }
                buf.append(this.display.getString(157));
                if (this.controller.getState() == 17) {
                    buf.append(" ");
                    buf.append(GarageScreen.selectedCar + 1);
                    buf.append("/");
                    buf.append(this.world.countFlaggedCars());
                }
                return buf;
            }
            case 116: {
                TextBuffer result = null;
                int tmpl = -1;
                // The time limit is turned into whole seconds; e.g. 150000 gives 150 seconds and 2
                // minutes. labelFormat picks the template and its arguments, and an unknown format
                // leaves buf empty.
                final int sec = this.world.getRaceTimeLimit(this.world.getCurrentRace()) / 1000;
                final byte laps = this.world.getRaceLapCount(this.world.getCurrentRace());
                int[] args = null;
                switch (ScreenFlow.labelFormat) {
                    case 100: {
                        tmpl = 78;
                        (args = IntArrayPool.getInstance().obtain(2))[0] = laps;
                        args[1] = sec / 60;
                        break;
                    }
                    case 101: {
                        tmpl = 79;
                        (args = IntArrayPool.getInstance().obtain(1))[0] = sec;
                        break;
                    }
                    case 102: {
                        tmpl = 80;
                        (args = IntArrayPool.getInstance().obtain(1))[0] = sec / 60;
                        break;
                    }
                    default:
                        break;
                }
                if (tmpl != -1) {
                    result = this.display.getString(tmpl);
                }
                if (result != null) {
                    this.display.format(buf, result, args);
                }
                // Pool arrays are released only when one was obtained, so an unknown format does
                // not release.
                if (args != null) {
                    IntArrayPool.getInstance().release();
                }
                return buf;
            }
            case 119: {
                return Icon.get(0, 0, null);
            }
            case 120: {
                return Icon.get(1, 0, null);
            }
            case 121: {
                return Icon.get(2, 0, null);
            }
            case 122: {
                return Icon.get(3, 0, null);
            }
            case 123: {
                return Icon.get(4, 0, null);
            }
            case 124: {
                return Icon.get(5, 0, null);
            }
            case 132: {
                return buf;
            }
            case 133: {
                return this.display.getString(this.world.getRaceNameId(this.world.currentRace));
            }
            case 166: {
                // Labels 169 to 173 give the titles two and one steps back, the current one, and
                // one and two steps ahead. advanceLetterIndex skips inactive challenges for the
                // neighbours.
                return this.world.getTitleText(this.letterIndex);
            }
            case 167: {
                // In non-metric mode challenges 7, 15 and 18 use their own description strings;
                // every other case uses the world's text.
                if (GameCanvas.isMetric()) {
                    return this.world.getDescriptionText(this.letterIndex);
                }
                switch (this.letterIndex) {
                    case 7: {
                        return this.display.getString(175);
                    }
                    case 15: {
                        return this.display.getString(192);
                    }
                    case 18: {
                        return this.display.getString(199);
                    }
                    default: {
                        return this.world.getDescriptionText(this.letterIndex);
                    }
                }
            }
            case 169: {
                return this.world.getTitleText(advanceLetterIndex(this.letterIndex, -2));
            }
            case 170: {
                return this.world.getTitleText(advanceLetterIndex(this.letterIndex, -1));
            }
            case 171: {
                return this.world.getTitleText(this.letterIndex);
            }
            case 172: {
                return this.world.getTitleText(advanceLetterIndex(this.letterIndex, 1));
            }
            case 173: {
                return this.world.getTitleText(advanceLetterIndex(this.letterIndex, 2));
            }
            case 176: {
                if (this.world.isCarOwned(GarageScreen.selectedCar)) {
                    return buf.append("");
                }
                return this.display.getString(157);
            }
            case 187: {
                if (this.world.isCarOwned(GarageScreen.selectedCar)) {
                    buf.append(this.display.getString(236));
                    buf.append(" :");
                    return buf;
                }
                return buf.append("");
            }
            case 188: {
                if (this.world.isCarOwned(GarageScreen.selectedCar)) {
                    // Shows the top speed as the speed of the last gear shifted right by 12 and
                    // converted. The unit string goes to display.addText, not to buf.
                    buf.append(GameCanvas.convertDistance(this.world.getGearSpeed(GarageScreen.selectedCar, (byte)(this.world.getGearCount(GarageScreen.selectedCar) - 1)) >> 12));
                    buf.append(" ");
                    if (GameCanvas.isMetric()) {
                        this.display.addText(this.display.getString(259));
                    }
                    else {
                        this.display.addText(this.display.getString(260));
                    }
                    return buf;
                }
                return buf.append("");
            }
            case 189: {
                if (this.world.isCarOwned(GarageScreen.selectedCar)) {
                    buf.append(this.display.getString(109));
                    buf.append(" :");
                    return buf;
                }
                return buf.append("");
            }
            case 192: {
                this.world.formatMoney(this.world.getUpgradeOptionCost(3), buf);
                return buf;
            }
            case 193: {
                this.world.formatMoney(this.world.getUpgradeOptionCost(2), buf);
                return buf;
            }
            case 194: {
                this.world.formatMoney(this.world.getUpgradeOptionCost(1), buf);
                return buf;
            }
            case 195: {
                this.world.formatMoney(this.world.getUpgradeOptionCost(0), buf);
                return buf;
            }
            case 196: {
                this.world.formatMoney(this.world.getPendingCost(), buf);
                return buf;
            }
            case 197: {
                // Counts races 0 to 3 whose medal tier is 0, 1 or 2 and shows 25% for each, e.g.
                // two such races give "50%", and none gives an empty label. Labels 198 to 201 do
                // the same for the next groups of four races.
                int slotCount2 = 0;
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(0)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(0)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(1)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(1)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(2)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(2)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(3)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(3)) < 3) {
                    ++slotCount2;
                }
                final int goalCount3;
                if ((goalCount3 = slotCount2 * 25) == 0) {
                    buf.append("");
                }
                else {
                    buf.append("" + goalCount3 + "%");
                }
                return buf;
            }
            case 198: {
                // Races 4 to 7.
                int slotCount2 = 0;
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(4)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(4)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(5)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(5)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(6)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(6)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(7)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(7)) < 3) {
                    ++slotCount2;
                }
                final int goalCount3;
                if ((goalCount3 = slotCount2 * 25) == 0) {
                    buf.append("");
                }
                else {
                    buf.append("" + goalCount3 + "%");
                }
                return buf;
            }
            case 199: {
                // Races 8 to 11.
                int slotCount2 = 0;
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(8)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(8)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(9)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(9)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(10)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(10)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(11)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(11)) < 3) {
                    ++slotCount2;
                }
                final int goalCount3;
                if ((goalCount3 = slotCount2 * 25) == 0) {
                    buf.append("");
                }
                else {
                    buf.append("" + goalCount3 + "%");
                }
                return buf;
            }
            case 200: {
                // Races 12 to 15.
                int slotCount2 = 0;
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(12)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(12)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(13)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(13)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(14)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(14)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(15)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(15)) < 3) {
                    ++slotCount2;
                }
                final int goalCount3;
                if ((goalCount3 = slotCount2 * 25) == 0) {
                    buf.append("");
                }
                else {
                    buf.append("" + goalCount3 + "%");
                }
                return buf;
            }
            case 201: {
                // Races 16 to 19.
                int slotCount2 = 0;
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(16)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(16)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(17)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(17)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(18)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(18)) < 3) {
                    ++slotCount2;
                }
                if (GameCanvas.medalToTier(GameCanvas.getRaceMedal(19)) >= 0 && GameCanvas.medalToTier(GameCanvas.getRaceMedal(19)) < 3) {
                    ++slotCount2;
                }
                final int goalCount3;
                if ((goalCount3 = slotCount2 * 25) == 0) {
                    buf.append("");
                }
                else {
                    buf.append("" + goalCount3 + "%");
                }
                return buf;
            }
            case 202: {
                this.world.formatMoney(this.world.getPoints(), buf);
                return buf;
            }
            default: {
                return this.world.getFieldText(labelId, buf);
            }
        }
    }

    /**
     * The notice lasts 600 dt units. visible decides whether endNotice is called when it runs out.
     */
    private void startNotice(final boolean visible) {
        this.noticeTime = 600;
        this.noticeVisible = visible;
    }

    /**
     * Returns -1 for an item whose condition holds and 0 for every other item, including any id
     * not listed.
     */
    public final int getItemState(final int state) {
        int result = 0;
        switch (state) {
            case 1: {
                // Items 1, 2, 4, 5, 6 and 19 to 23 follow canPerform for actions 2, 12, 3, 4, 5
                // and 6 to 10, and item 27 follows action 30.
                if (this.canPerform(2)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 2: {
                if (this.canPerform(12)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 4: {
                if (this.canPerform(3)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 5: {
                if (this.canPerform(4)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 6: {
                if (this.canPerform(5)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 7: {
                // Items 7 to 11 give -1 when the progress of tiers 0 to 4 is zero.
                if (GameCanvas.tierProgress[0] == 0) {
                    result = -1;
                    break;
                }
                break;
            }
            case 8: {
                if (GameCanvas.tierProgress[1] == 0) {
                    result = -1;
                    break;
                }
                break;
            }
            case 9: {
                if (GameCanvas.tierProgress[2] == 0) {
                    result = -1;
                    break;
                }
                break;
            }
            case 10: {
                if (GameCanvas.tierProgress[3] == 0) {
                    result = -1;
                    break;
                }
                break;
            }
            case 11: {
                if (GameCanvas.tierProgress[4] == 0) {
                    result = -1;
                    break;
                }
                break;
            }
            case 12: {
                // Items 12 to 16 cover tiers in reverse order, item 12 for tier 4 down to item 16
                // for tier 0, and give -1 for a locked tier.
                if (!GameCanvas.tierUnlocked[4]) {
                    result = -1;
                    break;
                }
                break;
            }
            case 13: {
                if (!GameCanvas.tierUnlocked[3]) {
                    result = -1;
                    break;
                }
                break;
            }
            case 14: {
                if (!GameCanvas.tierUnlocked[2]) {
                    result = -1;
                    break;
                }
                break;
            }
            case 15: {
                if (!GameCanvas.tierUnlocked[1]) {
                    result = -1;
                    break;
                }
                break;
            }
            case 16: {
                if (!GameCanvas.tierUnlocked[0]) {
                    result = -1;
                    break;
                }
                break;
            }
            case 17: {
                if (this.world.isRaceUnlocked(this.menuIndex)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 19: {
                if (this.canPerform(6)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 20: {
                if (this.canPerform(7)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 21: {
                if (this.canPerform(8)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 22: {
                if (this.canPerform(9)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 23: {
                if (this.canPerform(10)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 24: {
                // Items 24 to 26 give -1 when chosenIndex lacks trophy 2, 1 or 0.
                if (!GameCanvas.hasTrophy(GarageScreen.chosenIndex, 2)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 25: {
                if (!GameCanvas.hasTrophy(GarageScreen.chosenIndex, 1)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 26: {
                if (!GameCanvas.hasTrophy(GarageScreen.chosenIndex, 0)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 27: {
                if (this.canPerform(30)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 42: {
                // Items 42 and 43 give -1 when the display cannot shift back or forward.
                if (!this.display.canShift(-1)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 43: {
                if (!this.display.canShift(1)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 50: {
                // blinks while a notice is shown
                boolean hidden;
                if (this.noticeTime > 0) {
                    // While a notice runs, the item flips every 100 units; e.g. 550 gives 5, which
                    // is odd, so it is hidden, while 450 gives 4 and it is shown.
                    hidden = this.noticeTime / 100 % 2 != 0;
                }
                else {
                    final int cur = this.controller.getState();
                    // Without a notice, it is hidden only while the controller is busy on a state
                    // it knows.
                    hidden = this.controller.indexOf(cur) != -1 && this.controller.isBusy();
                }
                if (hidden) {
                    result = -1;
                    break;
                }
                break;
            }
            case 51:
            case 52: {
                // Items 51 and 52 are hidden when there is at most one car to cycle through.
                if (!this.hasMultipleCars()) {
                    result = -1;
                    break;
                }
                break;
            }
            case 54: {
                // Items 54 to 63 test isCarUnlocked for cars 0 to 9, and items 64 to 73 test
                // isCarOwned for the same cars.
                if (this.world.isCarUnlocked((byte)0)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 55: {
                if (this.world.isCarUnlocked((byte)1)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 56: {
                if (this.world.isCarUnlocked((byte)2)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 57: {
                if (this.world.isCarUnlocked((byte)3)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 58: {
                if (this.world.isCarUnlocked((byte)4)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 59: {
                if (this.world.isCarUnlocked((byte)5)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 60: {
                if (this.world.isCarUnlocked((byte)6)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 61: {
                if (this.world.isCarUnlocked((byte)7)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 62: {
                if (this.world.isCarUnlocked((byte)8)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 63: {
                if (this.world.isCarUnlocked((byte)9)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 64: {
                if (this.world.isCarOwned((byte)0)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 65: {
                if (this.world.isCarOwned((byte)1)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 66: {
                if (this.world.isCarOwned((byte)2)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 67: {
                if (this.world.isCarOwned((byte)3)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 68: {
                if (this.world.isCarOwned((byte)4)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 69: {
                if (this.world.isCarOwned((byte)5)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 70: {
                if (this.world.isCarOwned((byte)6)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 71: {
                if (this.world.isCarOwned((byte)7)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 72: {
                if (this.world.isCarOwned((byte)8)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 73: {
                if (this.world.isCarOwned((byte)9)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 74: {
                // Items 74 and 75 give -1 unless the selected car is owned and not unlocked, the
                // same case in which actions 16 and 48 push a screen.
                if (this.world.isCarUnlocked(GarageScreen.selectedCar) || !this.world.isCarOwned(GarageScreen.selectedCar)) {
                    result = -1;
                    break;
                }
                break;
            }
            case 75: {
                if (this.world.isCarUnlocked(GarageScreen.selectedCar) || !this.world.isCarOwned(GarageScreen.selectedCar)) {
                    result = -1;
                    break;
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Draws the custom areas of a screen: the stats chart, the scrolling race map with slot
     * markers and cursor, the race image, and two display panels.
     */
    public final void paintSlot(final Graphics g, final int slotType, final int left, final int top, final int right, final int bottom, final int colIndex) {
        switch (slotType) {
            case 1: {
                this.world.drawStatsChart(g, left, top, right, bottom);
                return;
            }
            case 3: {
                // The map is drawn so that the scroll point sits at the centre of the area, and
                // every marker uses the same origin.
                final int cx = (right - left >> 1) + left - this.scrollX;
                final int cy = (bottom - top >> 1) + top - this.scrollY;
                // The clip keeps the map inside the area and is reset to the full view before
                // returning.
                g.setClip(left, top, right - left, bottom - top);
                g.drawImage(this.mapImage, cx, cy, 20);
                // Draws 20 slot markers, each an 8 by 8 box placed 4 pixels up and left of the
                // slot's point.
                for (int s = 0; s < 20; ++s) {
                    final int sx = cx + this.world.getRaceStartPosition(s) - 4;
                    final int sy = cy + this.world.getRaceStartHeading(s) - 4;
                    // slots that are locked or still to be revealed are drawn grey
                    boolean onPath = false;
                    if (!this.world.isRaceUnlocked(s)) {
                        onPath = true;
                    }
                    else if (this.pathActive) {
                        // During a path walk, slots still queued after the current one are grey.
                        // The current slot blinks every 200 units during its pause; e.g.
                        // scrollTime 250 gives 1, which is odd, so it is grey.
                        boolean queued = false;
                        for (int i = this.pathIndex + 1; i < this.pathSlots.length; ++i) {
                            if (this.pathSlots[i] == s) {
                                queued = true;
                                break;
                            }
                        }
                        if (queued) {
                            onPath = true;
                        }
                        else if (this.pathSlots[this.pathIndex] == s) {
                            onPath = (!this.pathReturning || this.scrollTime / 200 % 2 != 0);
                        }
                    }
                    else if (this.pathIndex == 0) {
                        // When no walk is running and none has begun since the last start, slots
                        // still in the unlock list are grey.
                        final int[] path = this.world.getNewlyUnlockedRaces();
                        for (int j = 0; path != null && j < path.length; ++j) {
                            if (path[j] == s) {
                                onPath = true;
                                break;
                            }
                        }
                    }
                    // Grey for locked or pending slots; otherwise one colour for special races and
                    // another for the rest.
                    g.setColor(onPath ? 8684676 : (this.world.isSpecialRace(s) ? 1128703 : 65280));
                    // Four lines draw the box outline without its corner pixels.
                    g.drawLine(sx + 1, sy, sx + 6, sy);
                    g.drawLine(sx + 1, sy + 7, sx + 6, sy + 7);
                    g.drawLine(sx, sy + 1, sx, sy + 6);
                    g.drawLine(sx + 7, sy + 1, sx + 7, sy + 6);
                    // A completed slot gets a small filled square in the marker colour with a
                    // black ring around it. Any other slot gets a black fill.
                    if (this.world.isRaceCompleted(s)) {
                        g.fillRect(sx + 2, sy + 2, 4, 4);
                        g.setColor(0);
                        g.drawRect(sx + 1, sy + 1, 5, 5);
                    }
                    else {
                        g.setColor(0);
                        g.fillRect(sx + 1, sy + 1, 6, 6);
                    }
                }
                g.setColor(16777215);
                // The cursor is two nested squares around a fixed point. Their size follows
                // blinkPhase, which changes each paint.
                g.drawRect(120 - this.blinkPhase - 1, 128 - this.blinkPhase - 1, 2 * this.blinkPhase + 2, 2 * this.blinkPhase + 2);
                g.drawRect(120 - this.blinkPhase, 128 - this.blinkPhase, 2 * this.blinkPhase, 2 * this.blinkPhase);
                if (--this.blinkPhase < 3) {
                    this.blinkPhase = 7;
                }
                try {
                    // Sleeps 90 ms on the painting thread after every map paint, which limits how
                    // fast the map redraws.
                    Thread.sleep(90L);
                }
                catch (Exception ex) {}
                g.setClip(0, 0, this.viewWidth, this.viewHeight);
                return;
            }
            case 4: {
                // Races with name id 61 or 62 get their own images; all others share the default
                // image.
                if (this.world.getRaceNameId(this.world.getCurrentRace()) == 61) {
                    g.drawImage(this.raceImage61, left, top, 20);
                    return;
                }
                if (this.world.getRaceNameId(this.world.getCurrentRace()) == 62) {
                    g.drawImage(this.raceImage62, left, top, 20);
                    return;
                }
                g.drawImage(this.defaultRaceImage, left, top, 20);
                return;
            }
            case 5: {
                this.display.draw(left, top, right, bottom, 23);
                return;
            }
            case 6: {
                this.display.draw(left, top, right, bottom, 29);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws small HUD items by type: medals, track and car frames, the 3D car, slot digits,
     * challenge icons and the grip bar.
     */
    public final void paintHud(final Graphics g, final int type, final int x, final int y) {
        switch (type) {
            case 3: {
                // A locked race draws nothing. An unlocked race draws its medal tier, or nothing
                // when the medal has no tier (-1).
                if (this.world.isRaceUnlocked(this.world.getCurrentRace())) {
                    final byte stars;
                    if (GameCanvas.medalToTier(stars = GameCanvas.getRaceMedal(this.world.getCurrentRace())) != -1) {
                        GameResources.draw(g, 7, GameCanvas.medalToTier(stars), x, y);
                    }
                    return;
                }
                break;
            }
            case 4: {
                // currentRace % 4 gives the track's position inside its group of four.
                GameResources.draw(g, 8, this.world.currentRace % 4, x, y);
                return;
            }
            case 5: {
                GameResources.draw(g, 6, GarageScreen.chosenIndex, x, y);
                return;
            }
            case 6: {
                // selectedCar % 2 picks one of two frames, alternating with the car index.
                GameResources.draw(g, 9, GarageScreen.selectedCar % 2, x, y);
                return;
            }
            case 8: {
                final int w = GarageScreen.screenWidth;
                final int h = GarageScreen.screenHeight;
                final Scene3D scene = this.world.getScene();
                // The scene is ended in finally, so begin and end stay paired even if drawing
                // throws.
                try {
                    scene.begin(g);
                    scene.setViewport(w, h);
                    GameCanvas.setPerspective(this.camera, 3276800, GarageScreen.scaleFactor, 40000, 44000);
                    scene.setCamera(this.camera, this.viewTransform);
                    // The car is drawn only when it is owned and finished is set, which happens
                    // two updates after a car becomes active. This keeps the first frames from
                    // showing the camera in a half-set pose.
                    if (this.world.isCarOwned(GarageScreen.selectedCar) && this.finished) {
                        this.activeSprites[0].visible = true;
                        this.activeSprites[7].visible = true;
                        this.activeSprites[4].visible = true;
                        this.activeSprites[12].visible = true;
                        if (this.activeSprites[24] != null) {
                            this.activeSprites[24].setTransform(this.arrowTarget);
                        }
                        if (this.activeSprites[24] != null) {
                            this.activeSprites[24].setTransform(null);
                        }
                    }
                    // This second block leaves sprite 12 hidden again before drawing, so only the
                    // final visibility of these sprites reaches drawNode.
                    if (this.world.isCarOwned(GarageScreen.selectedCar) && this.finished) {
                        this.activeSprites[0].visible = true;
                        this.activeSprites[7].visible = true;
                        this.activeSprites[4].visible = true;
                        this.activeSprites[12].visible = false;
                        scene.drawNode(this.activeSprites[0], null);
                    }
                }
                finally {
                    scene.end();
                }
                return;
            }
            case 9: {
                // States 43 and 17 pick the digit row from selectedCar; other states pick it from
                // selectedSlotIdx.
                if (this.controller.getState() != 43 && this.controller.getState() != 17) {
                    GameResources.draw(g, 13, this.slotDigits[GarageScreen.selectedSlotIdx][0], x, y);
                    return;
                }
                GameResources.draw(g, 13, this.slotDigits[GarageScreen.selectedCar][0], x, y);
                return;
            }
            case 10: {
                if (this.controller.getState() != 43 && this.controller.getState() != 17) {
                    GameResources.draw(g, 13, this.slotDigits[GarageScreen.selectedSlotIdx][1], x, y);
                    return;
                }
                GameResources.draw(g, 13, this.slotDigits[GarageScreen.selectedCar][1], x, y);
                return;
            }
            case 11: {
                if (this.controller.getState() != 43 && this.controller.getState() != 17) {
                    GameResources.draw(g, 13, this.slotDigits[GarageScreen.selectedSlotIdx][2], x, y);
                    return;
                }
                GameResources.draw(g, 13, this.slotDigits[GarageScreen.selectedCar][2], x, y);
                return;
            }
            case 12: {
                // Selections are shown one frame up, so selection 0 draws frame 1, and -1 draws
                // nothing.
                if (this.world.getFirstSelection() != -1) {
                    GameResources.draw(g, 10, this.world.getFirstSelection() + 1, x, y);
                    return;
                }
                break;
            }
            case 13: {
                if (this.world.getSecondSelection() != -1) {
                    GameResources.draw(g, 10, this.world.getSecondSelection() + 1, x, y);
                    return;
                }
                break;
            }
            case 14: {
                this.world.dimScreen(g, true);
                return;
            }
            case 17:
            case 21:
            case 22:
            case 26: {
                return;
            }
            case 30: {
                // The lock frame appears only when the current race is locked.
                if (this.world.isRaceUnlocked(this.world.getCurrentRace())) {
                    return;
                }
                GameResources.draw(g, 5, 0, x, y);
                return;
            }
            case 33: {
                // Frame 0 means not achieved. Achieved challenges draw frame 2 when their bit is
                // in the fixed mask and frame 1 otherwise.
                if (this.world.isChallengeAchieved(1 << this.letterIndex)) {
                    if ((0x480600 & 1 << this.letterIndex) == 0x0) {
                        GameResources.draw(g, 14, 1, x, y);
                        return;
                    }
                    GameResources.draw(g, 14, 2, x, y);
                    return;
                }
                GameResources.draw(g, 14, 0, x, y);
                return;
            }
            case 35: {
                int neighbour;
                // Neighbours wrap around the 26 challenges, e.g. letterIndex 1 minus 2 gives -1,
                // which becomes 25. Unlike the title labels, these neighbours do not skip inactive
                // challenges.
                if ((neighbour = this.letterIndex - 2) < 0) {
                    neighbour += 26;
                }
                if (this.world.isChallengeAchieved(1 << neighbour)) {
                    if ((0x480600 & 1 << neighbour) == 0x0) {
                        GameResources.draw(g, 15, 1, x, y);
                        return;
                    }
                    GameResources.draw(g, 15, 2, x, y);
                    return;
                }
                GameResources.draw(g, 15, 0, x, y);
                return;
            }
            case 36: {
                int neighbour;
                if ((neighbour = this.letterIndex - 1) < 0) {
                    neighbour += 26;
                }
                if (this.world.isChallengeAchieved(1 << neighbour)) {
                    if ((0x480600 & 1 << neighbour) == 0x0) {
                        GameResources.draw(g, 15, 1, x, y);
                        return;
                    }
                    GameResources.draw(g, 15, 2, x, y);
                    return;
                }
                GameResources.draw(g, 15, 0, x, y);
                return;
            }
            case 37: {
                if (this.world.isChallengeAchieved(1 << this.letterIndex)) {
                    if ((0x480600 & 1 << this.letterIndex) == 0x0) {
                        GameResources.draw(g, 15, 1, x, y);
                        return;
                    }
                    GameResources.draw(g, 15, 2, x, y);
                    return;
                }
                GameResources.draw(g, 15, 0, x, y);
                return;
            }
            case 38: {
                int neighbour;
                // Going forward wraps the same way, e.g. 25 plus 1 gives 26, which becomes 0.
                if ((neighbour = this.letterIndex + 1) >= 26) {
                    neighbour -= 26;
                }
                if (this.world.isChallengeAchieved(1 << neighbour)) {
                    if ((0x480600 & 1 << neighbour) == 0x0) {
                        GameResources.draw(g, 15, 1, x, y);
                        return;
                    }
                    GameResources.draw(g, 15, 2, x, y);
                    return;
                }
                GameResources.draw(g, 15, 0, x, y);
                return;
            }
            case 39: {
                int neighbour;
                if ((neighbour = this.letterIndex + 2) >= 26) {
                    neighbour -= 26;
                }
                if (this.world.isChallengeAchieved(1 << neighbour)) {
                    if ((0x480600 & 1 << neighbour) == 0x0) {
                        GameResources.draw(g, 15, 1, x, y);
                        return;
                    }
                    GameResources.draw(g, 15, 2, x, y);
                    return;
                }
                GameResources.draw(g, 15, 0, x, y);
                return;
            }
            case 40: {
                // The lock frame appears only for a car that is not owned.
                if (this.world.isCarOwned(GarageScreen.selectedCar)) {
                    return;
                }
                GameResources.draw(g, 5, 0, x, y);
                return;
            }
            case 41: {
                if (this.world.isCarOwned(GarageScreen.selectedCar)) {
                    // Draws a black backing box and four 5 by 3 segments 6 pixels apart. The first
                    // segment is always lit, and segments 1 to 3 are lit when grip exceeds 98304,
                    // 131072 and 163840; e.g. 140000 lights segments 0 to 2.
                    final int value = this.world.getCarGrip(GarageScreen.selectedCar);
                    g.setColor(0);
                    g.fillRect(x - 1, y - 1, 25, 5);
                    g.setColor(5089957);
                    g.fillRect(x, y, 5, 3);
                    for (int level = 1; level < 4; ++level) {
                        switch (level) {
                            case 1: {
                                if (value > 98304) {
                                    g.setColor(5089957);
                                    break;
                                }
                                g.setColor(5006701);
                                break;
                            }
                            case 2: {
                                if (value > 131072) {
                                    g.setColor(5089957);
                                    break;
                                }
                                g.setColor(5006701);
                                break;
                            }
                            case 3: {
                                if (value > 163840) {
                                    g.setColor(5089957);
                                    break;
                                }
                                g.setColor(5006701);
                                break;
                            }
                            case 4: {
                                if (value >= 196608) {
                                    g.setColor(5089957);
                                    break;
                                }
                                g.setColor(5006701);
                                break;
                            }
                            default:
                                break;
                        }
                        g.fillRect(x + level * 6, y, 5, 3);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Tells whether an action is available. Actions 3 to 6 need slots 4, 8, 12 and 16 unlocked,
     * actions 7 to 10 need shop items 0 to 3 not yet selected, and action 12 needs more games.
     * Every other action returns true.
     */
    public final boolean canPerform(final int action) {
        switch (action) {
            case 2: {
                return true;
            }
            case 3: {
                return this.world.isRaceUnlocked(4);
            }
            case 4: {
                return this.world.isRaceUnlocked(8);
            }
            case 5: {
                return this.world.isRaceUnlocked(12);
            }
            case 6: {
                return this.world.isRaceUnlocked(16);
            }
            case 7: {
                return !this.world.isShopItemSelected(0);
            }
            case 8: {
                return !this.world.isShopItemSelected(1);
            }
            case 9: {
                return !this.world.isShopItemSelected(2);
            }
            case 10: {
                return !this.world.isShopItemSelected(3);
            }
            case 12: {
                return this.world.isMoreGamesAvailable();
            }
            default: {
                return true;
            }
        }
    }

    private boolean hasMultipleCars() {
        // True when more than one car index exists, the condition for any car change to take
        // place.
        return this.world.getCarIndices().length > 1;
    }

    private void cycleCar(final int direction) {
        // Steps through all flagged cars and plays the step sound whether or not a car change
        // starts.
        this.stepSelection(this.world.getCarIndices(), this.world.countFlaggedCars(), direction);
        this.world.playJingle(6);
    }

    /**
     * Builds the list of special cars, keeping the order of getCarIndices, and steps within that
     * list only.
     */
    private void selectNext(final int direction) {
        int count = 0;
        final byte[] ids = this.world.getCarIndices();
        // order is sized by getSpecialCarCount, so that count must match the number of ids for which
        // getCarSpecialFlag is nonzero or the copy below overruns it.
        final byte[] order = new byte[this.world.getSpecialCarCount()];
        for (short gi = 0; gi < ids.length; ++gi) {
            if (this.world.getCarSpecialFlag(gi) != 0) {
                order[count] = ids[gi];
                ++count;
            }
        }
        this.stepSelection(order, this.world.getSpecialCarCount(), direction);
    }

    /**
     * Finds selectedCar's position in order, or total when it is absent. It picks the next
     * position, wrapping in states 17 and 10, e.g. total 5: 4 + 1 gives 0 and 0 - 1 gives 4, and a
     * missing car stepping forward gives 0. In other states the car's preview X or Y value is used
     * as the position.
     */
    private void stepSelection(final byte[] order, final int total, final int direction) {
        int pos;
        for (pos = 0; pos < total && order[pos] != GarageScreen.selectedCar; ++pos) {}
        int next;
        if (this.controller.getState() != 17 && this.controller.getState() != 10) {
            next = ((direction == -1) ? this.world.getCarPreviewX(GarageScreen.selectedCar) : this.world.getCarPreviewY(GarageScreen.selectedCar));
        }
        else if ((next = pos + direction) < 0) {
            next = total - 1;
        }
        else if (next >= total) {
            next = 0;
        }
        // With one car or none nothing changes; otherwise the choice is only recorded here and
        // applied later by slideEnded after the jump.
        if (this.hasMultipleCars()) {
            // pendingDirection keeps the direction so slideEnded can pick the matching
            // follow-up jump.
            this.pendingSlot = order[next];
            this.pendingDirection = direction;
            if (direction > 0) {
                // Forward steps start slide 9 and backward steps slide 11; slideEnded then follows
                // with 10 or 8.
                this.controller.startSlide(9);
                return;
            }
            this.controller.startSlide(11);
        }
    }

    /**
     * Clears all four outcome flags, before command 10 and action 10.
     */
    private static void resetFlags() {
        GarageScreen.hasBoughtCar = false;
        GarageScreen.hasSoldCar = false;
        GarageScreen.hasBountyDone = false;
        GarageScreen.hasPaidFine = false;
    }

    /**
     * Dispatches a menu action. The loop lets action 21 restart as action 22 through continue;
     * every other case returns or breaks out to the final return.
     */
    public final void handleAction(int action, final short data) {
        while (true) {
            switch (action) {
                case 5: {
                    // With data 0 the music mode is cycled before going to screen 2.
                    if (data == 0) {
                        this.world.cycleMusicMode(true);
                    }
                    this.controller.setScreen(2);
                    return;
                }
                case 6: {
                    this.controller.setScreen(data);
                    return;
                }
                case 7: {
                    this.display.turnPage(1);
                    this.world.playJingle(6);
                    return;
                }
                case 8: {
                    this.display.turnPage(-1);
                    this.world.playJingle(6);
                    return;
                }
                case 9: {
                    this.controller.setScreen(7);
                    return;
                }
                case 10: {
                    resetFlags();
                    this.world.applyShopSelection();
                    this.persistSelection();
                    return;
                }
                case 11: {
                    this.world.cancelShopSelection();
                    this.controller.setScreen(14);
                    return;
                }
                case 12:
                case 13:
                case 14:
                case 15: {
                    this.world.cancelShopSelection();
                    // Actions 12 to 15 map to shop items 0 to 3 through action % 12. Any earlier
                    // choice is cancelled first, so at most one item is selected; screen 34 is
                    // pushed when the item cannot be paid for.
                    if (this.world.canAfford(action % 12)) {
                        this.world.selectShopItem(action % 12);
                        this.controller.setScreen(14);
                        return;
                    }
                    this.controller.pushScreen(34);
                    return;
                }
                case 16: {
                    // Screen 28 is pushed only for a car that is owned and not unlocked; the
                    // printed lines log which branch ran.
                    if (!this.world.isCarUnlocked(GarageScreen.selectedCar) && this.world.isCarOwned(GarageScreen.selectedCar)) {
                        System.out.println("ACTION_GARAGE_BUYCAR yes");
                        this.controller.pushScreen(28);
                        return;
                    }
                    System.out.println("ACTION_GARAGE_BUYCAR else");
                    return;
                }
                case 17: {
                    final int points = this.world.getPoints();
                    final int price = this.world.getCarPrice(GarageScreen.selectedCar);
                    System.out.println("getBounty : " + this.world.getPoints());
                    System.out.println("currentCarMoney : " + price);
                    // Needs strictly more points than the price, e.g. 500 points for a price of
                    // 500 go to the refusal screen. A purchase subtracts the price, unlocks the
                    // car and saves before the success screen is pushed.
                    if (points > price) {
                        this.world.addPoints(-price);
                        GameCanvas.unlockCar(GarageScreen.selectedCar);
                        this.world.saveProgress();
                        this.controller.pushScreen(36);
                        return;
                    }
                    this.controller.pushScreen(35);
                    return;
                }
                case 18: {
                    final int points = this.world.getPoints();
                    final int price = this.world.getCarPrice(GarageScreen.selectedCar);
                    System.out.println("getBounty : " + this.world.getPoints());
                    System.out.println("currentCarMoney : " + price);
                    if (points > price) {
                        this.world.addPoints(-price);
                        GameCanvas.unlockCar(GarageScreen.selectedCar);
                        this.world.saveProgress();
                        this.controller.pushScreen(38);
                        return;
                    }
                    this.controller.pushScreen(37);
                    return;
                }
                case 19: {
                    // Actions 19 and 20 make exactly one of the two slots active before pushing
                    // screen 15.
                    GameCanvas.firstSlotActive = true;
                    GameCanvas.secondSlotActive = false;
                    this.controller.pushScreen(15);
                    return;
                }
                case 20: {
                    GameCanvas.firstSlotActive = false;
                    GameCanvas.secondSlotActive = true;
                    this.controller.pushScreen(15);
                    return;
                }
                case 21: {
                    // Screen 24 is pushed when the intro was already shown; otherwise action 22
                    // runs at once.
                    if (GameCanvas.isIntroShown()) {
                        this.controller.pushScreen(24);
                        return;
                    }
                    // no progress to confirm: reset right away
                    action = 22;
                    continue;
                }
                case 22: {
                    // Resets progress, marks the intro shown, picks the first owned car and saves.
                    // Screen 25 replaces screen 24 when that is the state, and is pushed
                    // otherwise.
                    this.world.resetProgress();
                    this.world.setIntroShown();
                    this.world.setCurrentCar(GameCanvas.getFirstOwnedCar());
                    this.world.saveProgress();
                    if (this.controller.getState() == 24) {
                        this.controller.replaceScreen(25);
                        return;
                    }
                    this.controller.pushScreen(25);
                    return;
                }
                case 23: {
                    // Resets progress, selects slot 0 with mode 3, saves, and returns to screen 7.
                    this.world.resetProgress();
                    this.selectSlot(0, 3);
                    this.world.saveProgress();
                    this.controller.setScreen(7);
                    return;
                }
                case 24: {
                    this.controller.setScreen(13);
                    return;
                }
                case 25: {
                    this.controller.setScreen(16);
                    return;
                }
                case 26: {
                    // Actions 26 to 35 each select slot 0 to 9, load the car with the same index
                    // and go to screen 17.
                    GarageScreen.selectedSlotIdx = 0;
                    this.loadCar(0);
                    this.controller.setScreen(17);
                    return;
                }
                case 27: {
                    GarageScreen.selectedSlotIdx = 1;
                    this.loadCar(1);
                    this.controller.setScreen(17);
                    return;
                }
                case 28: {
                    GarageScreen.selectedSlotIdx = 2;
                    this.loadCar(2);
                    this.controller.setScreen(17);
                    return;
                }
                case 29: {
                    GarageScreen.selectedSlotIdx = 3;
                    this.loadCar(3);
                    this.controller.setScreen(17);
                    return;
                }
                case 30: {
                    GarageScreen.selectedSlotIdx = 4;
                    this.loadCar(4);
                    this.controller.setScreen(17);
                    return;
                }
                case 31: {
                    GarageScreen.selectedSlotIdx = 5;
                    this.loadCar(5);
                    this.controller.setScreen(17);
                    return;
                }
                case 32: {
                    GarageScreen.selectedSlotIdx = 6;
                    this.loadCar(6);
                    this.controller.setScreen(17);
                    return;
                }
                case 33: {
                    GarageScreen.selectedSlotIdx = 7;
                    this.loadCar(7);
                    this.controller.setScreen(17);
                    return;
                }
                case 34: {
                    GarageScreen.selectedSlotIdx = 8;
                    this.loadCar(8);
                    this.controller.setScreen(17);
                    return;
                }
                case 35: {
                    GarageScreen.selectedSlotIdx = 9;
                    this.loadCar(9);
                    this.controller.setScreen(17);
                    return;
                }
                case 37: {
                    this.world.stopTimer();
                    return;
                }
                case 38: {
                    this.world.cycleMusicMode(true);
                    return;
                }
                case 39: {
                    this.world.cycleMusicMode(false);
                    return;
                }
                case 40: {
                    this.world.setSoundOn(!GameCanvas.isSoundOn());
                    return;
                }
                case 41: {
                    this.world.setHintsOn(!GameCanvas.isHintsOn());
                    return;
                }
                case 42: {
                    this.world.setMetric(!GameCanvas.isMetric());
                    return;
                }
                case 43: {
                    // data sets the icon and the saved option, settings are saved, and the display
                    // is reloaded. Then screen 1 follows from state 0, and screen 11 from any
                    // other state.
                    Icon.set(data);
                    this.world.setLastSavedOption(data);
                    this.world.saveSettings();
                    this.display.reload();
                    if (this.controller.getState() == 0) {
                        this.controller.setScreen(1);
                        return;
                    }
                    this.controller.setScreen(11);
                    return;
                }
                case 46: {
                    // In state 10 the special-car step runs first and its pendingSlot becomes the
                    // current car right away. With one car or none, pendingSlot keeps its earlier
                    // value, which is -1 after a completed slide.
                    if (this.controller.getState() == 10) {
                        this.selectNext(1);
                        GarageScreen.chosenIndex = this.pendingSlot;
                        this.world.setCurrentCar(GarageScreen.chosenIndex);
                        return;
                    }
                    if (this.controller.getState() == 17) {
                        this.cycleCar(1);
                        // In state 17 the eight-slot cursor also moves and its car is loaded at
                        // once, on top of the slide started by cycleCar.
                        GarageScreen.slotCursor = (GarageScreen.slotCursor + 1) % 8;
                        this.loadCar(GarageScreen.slotCursor);
                        return;
                    }
                    this.cycleCar(1);
                    return;
                }
                case 47: {
                    if (this.controller.getState() == 10) {
                        this.selectNext(-1);
                        GarageScreen.chosenIndex = this.pendingSlot;
                        this.world.setCurrentCar(GarageScreen.chosenIndex);
                        return;
                    }
                    if (this.controller.getState() == 17) {
                        this.cycleCar(-1);
                        // Adding 7 modulo 8 steps back one with wrap, e.g. 0 gives 7.
                        GarageScreen.slotCursor = (GarageScreen.slotCursor + 7) % 8;
                        this.loadCar(GarageScreen.slotCursor);
                        return;
                    }
                    this.cycleCar(-1);
                    return;
                }
                case 48: {
                    // A car that is owned but not unlocked pushes screen 29. Otherwise the car is
                    // saved as the last car, made current, and the shop selection is reset before
                    // going to screen 14.
                    if (!this.world.isCarUnlocked(GarageScreen.selectedCar) && this.world.isCarOwned(GarageScreen.selectedCar)) {
                        this.controller.pushScreen(29);
                        return;
                    }
                    GameCanvas.setLastCar(GarageScreen.selectedCar);
                    this.world.saveProgress();
                    this.world.setCurrentCar(GameCanvas.getLastCar());
                    this.selectSlot(this.menuIndex, 3);
                    this.world.resetShopSelection();
                    this.controller.setScreen(14);
                    return;
                }
                case 50: {
                    this.controller.setScreen(43);
                    return;
                }
                case 54: {
                    // The tab index picks the pose row, and the camera blends to it instead of
                    // snapping.
                    this.selectedTab = (byte)data;
                    this.setAnimationTarget(this.selectedTab, false);
                    return;
                }
                case 55: {
                    // Buys the next level of the selected upgrade for the selected car and closes
                    // the confirmation screen.
                    this.world.buyUpgrade(GarageScreen.selectedCar, this.selectedTab);
                    this.controller.popScreen();
                    return;
                }
                case 56: {
                    // Closing a message shows the next queued one. Only when none is left is the
                    // screen popped and textOpened cleared.
                    if (!this.openPendingDialog()) {
                        this.controller.popScreen();
                        this.textOpened = false;
                    }
                    return;
                }
                case 57: {
                    this.controller.setScreen(44);
                    return;
                }
                case 58: {
                    // Actions 58 to 60 show a completion screen the first time and mark the game
                    // completed. Later calls go straight on.
                    if (!GameCanvas.isGameCompleted()) {
                        this.controller.pushScreen(26);
                        GameCanvas.setGameCompleted();
                        return;
                    }
                    this.controller.setScreen(9);
                    return;
                }
                case 59: {
                    if (!GameCanvas.isGameCompleted()) {
                        this.controller.pushScreen(25);
                        GameCanvas.setGameCompleted();
                        return;
                    }
                    this.controller.setScreen(44);
                    return;
                }
                case 60: {
                    // The car is loaded even when the completion screen is pushed instead.
                    this.loadCar(0);
                    if (!GameCanvas.isGameCompleted()) {
                        this.controller.pushScreen(25);
                        GameCanvas.setGameCompleted();
                        return;
                    }
                    // raceMapIndex 0, 4, 8, 12 and 16 match the slots that canPerform tests, one for
                    // each of the five cars loaded with it.
                    this.world.raceMapIndex = 0;
                    this.world.currentRace = (byte)this.world.raceMapIndex;
                    this.controller.setScreen(44);
                    return;
                }
                case 61: {
                    // Actions 61 to 64 pair slot 4 with car 1, 8 with car 2, 12 with car 3 and 16
                    // with car 4.
                    this.world.raceMapIndex = 4;
                    this.loadCar(1);
                    this.world.currentRace = (byte)this.world.raceMapIndex;
                    this.controller.setScreen(44);
                    return;
                }
                case 62: {
                    this.world.raceMapIndex = 8;
                    this.loadCar(2);
                    this.world.currentRace = (byte)this.world.raceMapIndex;
                    this.controller.setScreen(44);
                    return;
                }
                case 63: {
                    this.world.raceMapIndex = 12;
                    this.loadCar(3);
                    this.world.currentRace = (byte)this.world.raceMapIndex;
                    this.controller.setScreen(44);
                    return;
                }
                case 64: {
                    this.world.raceMapIndex = 16;
                    this.loadCar(4);
                    this.world.currentRace = (byte)this.world.raceMapIndex;
                    this.controller.setScreen(44);
                    return;
                }
                case 65: {
                    // Actions 65, 69 and 70 each set one outcome flag, store menu selection 10 and
                    // prepare the race.
                    GarageScreen.hasSoldCar = true;
                    this.world.setMenuSelection(10);
                    this.persistSelection();
                    return;
                }
                case 66: {
                    // Runs only for an owned chosen car. chosenIndex picks one race from each
                    // table, e.g. 2 gives 27 here, 28 for action 67 and 26 for action 68.
                    if (this.world.isCarOwned((byte)GarageScreen.chosenIndex)) {
                        final int[] races = { 21, 24, 27, 30, 33 };
                        this.world.setCurrentCar(GarageScreen.chosenIndex);
                        this.selectSlot(races[GarageScreen.chosenIndex], 3);
                        this.controller.setScreen(19);
                        return;
                    }
                    break;
                }
                case 67: {
                    if (this.world.isCarOwned((byte)GarageScreen.chosenIndex)) {
                        final int[] races = { 22, 25, 28, 31, 34 };
                        this.world.setCurrentCar(GarageScreen.chosenIndex);
                        this.selectSlot(races[GarageScreen.chosenIndex], 3);
                        this.controller.setScreen(18);
                        return;
                    }
                    break;
                }
                case 68: {
                    if (this.world.isCarOwned((byte)GarageScreen.chosenIndex)) {
                        // setCurrentCar is called again just below with chosenIndex, and that
                        // later call is the one in effect.
                        this.world.setCurrentCar(GameCanvas.getLastCar());
                        final int[] races = { 20, 23, 26, 29, 32 };
                        this.world.setCurrentCar(GarageScreen.chosenIndex);
                        this.selectSlot(races[GarageScreen.chosenIndex], 3);
                        this.controller.setScreen(20);
                        return;
                    }
                    break;
                }
                case 69: {
                    GarageScreen.hasBoughtCar = true;
                    this.world.setMenuSelection(10);
                    this.persistSelection();
                    return;
                }
                case 70: {
                    GarageScreen.hasBountyDone = true;
                    this.world.setMenuSelection(10);
                    this.persistSelection();
                    return;
                }
                case 71: {
                    // Starts slot 35 with car 0, mode 1 and bonus mode off. The return selection
                    // depends on which screen is on the stack, checked in the order 11, 26, 25,
                    // with 42 as the fallback.
                    this.world.setCurrentCar(0);
                    this.world.setBonusMode(false);
                    this.selectSlot(35, 1);
                    if (this.controller.isOnStack((short)11)) {
                        this.world.setMenuSelection(11);
                    }
                    else if (this.controller.isOnStack((short)26)) {
                        this.world.setMenuSelection(30);
                    }
                    else if (this.controller.isOnStack((short)25)) {
                        this.world.setMenuSelection(27);
                    }
                    else {
                        this.world.setMenuSelection(42);
                    }
                    this.persistSelection();
                    return;
                }
                case 72: {
                    // An owned selected car gets a random race with mode 2, and selection 7 is
                    // stored for the return.
                    if (this.world.isCarOwned(GarageScreen.selectedCar)) {
                        this.world.setCurrentCar(GarageScreen.selectedCar);
                        this.selectSlot(this.world.pickRandomRace(), 2);
                        this.world.setMenuSelection(7);
                        this.persistSelection();
                        return;
                    }
                    break;
                }
                case 73: {
                    // Actions 73 and 74 set bonus mode on or off before going to screen data. The
                    // next loadCar then swaps textures to match.
                    this.world.setBonusMode(true);
                    this.controller.setScreen(data);
                    return;
                }
                case 74: {
                    this.world.setBonusMode(false);
                    this.controller.setScreen(data);
                    return;
                }
                case 79: {
                    this.selectSlot(data, 3);
                    return;
                }
                case 80: {
                    this.world.setCurrentCar(GameCanvas.getLastCar());
                    this.selectSlot(this.menuIndex, 3);
                    this.persistSelection();
                    return;
                }
                case 81: {
                    this.controller.setScreen(this.world.getMenuSelection());
                    return;
                }
                case 85: {
                    // Actions 85 and 86 jump to the first or last checkpoint from the current slot
                    // and keep raceMapIndex in step with it.
                    this.menuIndex = this.world.getFirstCheckpoint(this.menuIndex);
                    this.selectSlot(this.menuIndex, 3);
                    this.world.raceMapIndex = this.menuIndex;
                    return;
                }
                case 86: {
                    this.menuIndex = this.world.getLastCheckpoint(this.menuIndex);
                    this.selectSlot(this.menuIndex, 3);
                    this.world.raceMapIndex = this.menuIndex;
                    return;
                }
                case 87:
                case 88: {
                    return;
                }
                case 89: {
                    // Starting a race is blocked while the unlock walk runs or the slot is locked.
                    // The slot's special flag decides bonus mode, and the current state is stored
                    // for the return.
                    if (!this.pathActive && this.world.isRaceUnlocked(this.menuIndex)) {
                        this.selectSlot(this.menuIndex, 3);
                        this.world.setBonusMode(this.world.isSpecialRace(this.menuIndex));
                        this.world.setMenuSelection(this.controller.getState());
                        this.controller.setScreen(45);
                        return;
                    }
                    break;
                }
                case 90:
                case 92: {
                    this.world.playJingle(6);
                    final int prev = this.letterIndex;
                    // Steps back to the previous active challenge with wrap to 25. It stops at the
                    // starting index when no other challenge is active.
                    do {
                        if (--this.letterIndex < 0) {
                            this.letterIndex = 25;
                        }
                    } while (prev != this.letterIndex && !GameCanvas.isChallengeActive(1 << this.letterIndex));
                    break;
                }
                case 91:
                case 93: {
                    this.world.playJingle(6);
                    final int prev = this.letterIndex;
                    // Steps forward to the next active challenge with wrap to 0. It returns at the
                    // starting index when no other challenge is active.
                    do {
                        if (++this.letterIndex >= 26) {
                            this.letterIndex = 0;
                        }
                        if (prev == this.letterIndex) {
                            return;
                        }
                    } while (!GameCanvas.isChallengeActive(1 << this.letterIndex));
                    return;
                }
                default:
                    break;
            }
            return;
        }
    }

    static {
        // Eye and target xyz per pose; row 4 is the default pose used at load and for the idle
        // swing, and rows are picked by tab index in setAnimationTarget.
        cameraPoses = new int[][] {
            { 72089, 6553, 0, 0, 6553, 0 }, { 34078, 7864, 38010, 0, 3276, -6553 },
            { -19005, 7864, 26214, 16384, -3932, -19660 }, { -29491, 6553, -42598, -6553, 4587, -30801 },
            { -29491, 16384, 65536, 0, -9830, 0 }, { -29491, 16384, 45875, 0, 6553, 0 }
        };
        // Shared two-value output buffer for FixedMath.rotate, used only during update.
        scratch = new int[2];
    }
}
