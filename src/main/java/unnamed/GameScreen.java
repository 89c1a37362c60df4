package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race screen. Flow screen 52 sets the race up from GameCanvas's current race, 53 drives it
 * with the HUD, 54 is the pause menu and 55 the results. A car is a distance along the track's
 * path (16.16 metres from the first path point, a closed loop) plus a lateral offset from its
 * middle; speeds are in the units of the gear speeds (km/h shifted left 12 bits).
 */
public class GameScreen extends Screen {
    /** Spacing of the start grid, 16.16 metres. */
    private static final int GRID_SPACING = 524288;
    /** Speed units per ms for 1 m/s² (3.6 km/h per second). */
    private static final int PER_MS = 15;
    /** Coasting loses 0.5 m/s², opponents gain 4 m/s². */
    private static final int COAST_RATE = 7;
    private static final int OPPONENT_RATE = 60;
    /** Lateral 16.16 metres per ms for handling 1.0 (4 m/s). */
    private static final int STEER_RATE = 262;
    /** Cornering force, 16.16 m/s², that tire grip 1.0 holds. */
    private static final int GRIP_FORCE = 1310720;
    /** 20 degrees of front-wheel steering, 16.16 degrees. */
    private static final int STEER_ANGLE = 1310720;
    /** Time limit of the races with a limit that have none stored, ms (as GameCanvas shows it). */
    private static final int DEFAULT_TIME_LIMIT = 240000;
    /** A cop chases the player from this near (16.16 metres) and gives up twice as far behind. */
    private static final int CHASE_RANGE = 6553600;
    /** Trophy place of the tier specials 20 + 3 * car + 0, 1, 2 (their menu items 26, 24, 25). */
    private static final int[] TROPHY_PLACES = { 0, 2, 1 };

    private boolean ready;
    private int race;
    private int mode;
    private int laps;
    private int music;
    private int timeLimit;
    private int[] targets;

    // the track: points, and per segment its start distance, length, unit direction (x, z) and
    // curvature
    private int[][] points;
    private int[] segmentStart;
    private int[] segmentLength;
    private int[] directionX;
    private int[] directionZ;
    private int[] curvature;
    private int lapLength;
    /** Road width (16.16 metres) and lane count from the path's header. */
    private int roadWidth;
    private int lanes;

    // the player's car
    private int acceleration;
    private int handling;
    private int braking;
    private int tireGrip;
    private int boost;
    private int[] gearRatios;
    private int[] gearSpeeds;
    private int[] gearMinSpeeds;
    private int maxSpeed;
    private int gear;
    private int nitroLeft;
    private int distance;
    private int offset;
    private int speed;
    private int steer;
    private boolean braked;
    private boolean nitroHeld;
    private int wheelAngle;
    private Node[] parts;
    private int mass;
    private int width;
    private int depth;
    private int damage;

    // opponents
    private int[] opponentCars;
    private int[] opponentDistance;
    private int[] opponentOffset;
    private int[] opponentSpeed;
    private int[] opponentTopSpeed;
    private int[] opponentCruise;
    private boolean[] opponentAhead;
    private Node[][] opponentParts;
    private int skill;
    private int catchUp;
    private int cruiseTimer;

    // traffic, then the cops from firstCop: car i drives car model i modulo the car count
    private int firstCop;
    private int trafficTop;
    private int copTop;
    private int[] trafficDistance;
    private int[] trafficOffset;
    private int[] trafficSpeed;
    private boolean[] trafficAhead;
    private boolean[] chasing;
    private Node[][] trafficParts;

    // the race so far
    private int raceTime;
    private int lapStartTime;
    private int lapsDone;
    private int bestLap;
    private int passes;
    private int nearMisses;
    private int escapes;
    private int bestSpeed;
    private int nitroUses;
    private boolean startedLast;
    private boolean crashed;
    private boolean lostLead;
    private int place;
    private int medal;
    private int keys;

    private Camera camera;
    private Transform view;
    private Transform carTransform;
    private final int[] matrix = new int[16];
    private final int[] position = new int[5];
    private final TextBuffer timeText = new TextBuffer(32);

    public GameScreen(GameCanvas world, TextSource display, ScreenFlow controller, SpriteManager timer) {
        super(world, display, controller, timer);
    }

    public void init() {
        ready = false;
    }

    public void update(int ms) {
        controller.update(ms);
        switch (controller.getState()) {
            case 52:
                if (!ready) {
                    setUp();
                    ready = true;
                    world.playMusic(music);
                    controller.setScreen(53);
                }
                return;
            case 53:
                drive(ms);
                return;
            default:
                return;
        }
    }

    /**
     * Reads the race, the track's path, the car's race stats and the opponents, and builds the
     * car models.
     */
    private void setUp() {
        race = world.getCurrentRace();
        mode = world.getCurrentRaceMode();
        laps = world.getCurrentLaps();
        targets = world.getRaceTargets(race);
        timeLimit = world.getRaceTimeLimit(race);
        if (timeLimit == 0) {
            timeLimit = DEFAULT_TIME_LIMIT;
        }
        int[] header = world.getPathHeader(world.getCurrentTrack());
        roadWidth = header[0];
        lanes = header[2];
        int[][] path = world.getPathPoints(world.getCurrentTrack());
        // direction 1 runs the path the other way round from the same start point
        if (world.getRaceDirection(race) == 1) {
            int[][] back = new int[path.length][];
            for (int i = 0; i < path.length; i++) {
                back[i] = path[(path.length - i) % path.length];
            }
            path = back;
        }
        buildTrack(path);

        int car = world.getCurrentCarIndex();
        acceleration = world.getAcceleration();
        handling = world.getHandling();
        braking = world.getBraking();
        tireGrip = world.getTireGrip();
        boost = world.getBoost();
        gearRatios = world.getCurrentGearRatios();
        gearSpeeds = world.getCurrentGearSpeeds();
        gearMinSpeeds = world.getCurrentGearMinSpeeds();
        // The top gear's speed grows with the car's upgraded top speed over its table value.
        maxSpeed = (int) ((long) gearSpeeds[gearSpeeds.length - 1] * world.getTopSpeed() / world.getCarTopSpeed(car));
        nitroLeft = fullNitro();
        mass = world.getMass();
        width = world.getCarWidth(car);
        depth = world.getCarDepth(car);
        damage = world.getDamageLevel();
        parts = loadCar(car, world.isBonusMode());

        world.prepareOpponents();
        int[] opponents = world.getOpponents();
        int count = Math.min(world.getOpponentCount(), opponents.length);
        opponentCars = opponents;
        skill = world.getOpponentSkill();
        catchUp = world.getCatchUp();
        opponentDistance = new int[count];
        opponentOffset = new int[count];
        opponentSpeed = new int[count];
        opponentTopSpeed = new int[count];
        opponentCruise = new int[count];
        opponentAhead = new boolean[count];
        opponentParts = new Node[count][];
        // Grid slot k starts k spacings behind the line, in lane k modulo the lane count; the
        // player takes slot getStartGrid and the opponents fill the others in order.
        int grid = Math.min(world.getStartGrid(), count);
        startedLast = count > 0 && grid == count;
        distance = -grid * GRID_SPACING;
        offset = gridOffset(grid);
        for (int i = 0; i < count; i++) {
            int slot = i < grid ? i : i + 1;
            opponentDistance[i] = -slot * GRID_SPACING;
            opponentOffset[i] = gridOffset(slot);
            opponentAhead[i] = slot < grid;
            opponentTopSpeed[i] = FixedMath.mul(world.getCarTopSpeed(opponents[i]), world.getOpponentSpeed());
            opponentParts[i] = loadCar(opponents[i], world.isBonusMode());
        }
        pickCruiseSpeeds();

        // Traffic and cops: the densities are cars per 100 m of the lap, each group spread evenly
        // in the lanes; level 0 has none. Traffic drives at 30 km/h a level, cops chase at up to
        // 90 km/h and 40 more a level. Cops wear the alternate livery and the detail part.
        int metres = lapLength >> 16;
        firstCop = world.getTrafficLevel() == 0 ? 0 : (int) ((long) metres * world.getTrafficDensity(race) >> 16) / 100;
        int cops = world.getCopLevel() == 0 ? 0 : (int) ((long) metres * world.getCopDensity(race) >> 16) / 100;
        trafficTop = (30 << 12) * world.getTrafficLevel();
        copTop = (90 + 40 * world.getCopLevel()) << 12;
        count = firstCop + cops;
        trafficDistance = new int[count];
        trafficOffset = new int[count];
        trafficSpeed = new int[count];
        trafficAhead = new boolean[count];
        chasing = new boolean[count];
        trafficParts = new Node[count][];
        for (int i = 0; i < count; i++) {
            boolean cop = i >= firstCop;
            int k = cop ? i - firstCop : i;
            trafficDistance[i] = (int) ((2L * k + 1) * lapLength / (2 * (cop ? cops : firstCop)));
            trafficOffset[i] = gridOffset(k);
            trafficSpeed[i] = trafficTop;
            trafficAhead[i] = true;
            trafficParts[i] = loadCar(i % world.getCarCount(), cop);
        }

        music = world.getTrackMusicId();
        world.loadSound(music);
        camera = new Camera();
        GameCanvas.setPerspective(camera, 3932160, FixedMath.computeScale(world.getCanvasWidth() << 16, world.getCanvasHeight() << 16), 65536, 65536000);
        view = new Transform();
        carTransform = new Transform();
        place = placeOf(distance);
        placeCars();
    }

    private int gridOffset(int slot) {
        return roadWidth * (2 * (slot % lanes) + 1) / (2 * lanes) - (roadWidth >> 1);
    }

    /**
     * The nitro stat is its tank in seconds.
     */
    private int fullNitro() {
        return (int) (((long) world.getNitro() * 1000) >> 16);
    }

    /**
     * The path is a closed loop; its last segment runs back to point 0.
     */
    private void buildTrack(int[][] path) {
        int n = path.length;
        points = path;
        segmentStart = new int[n];
        segmentLength = new int[n];
        directionX = new int[n];
        directionZ = new int[n];
        curvature = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            int[] from = path[i];
            int[] to = path[(i + 1) % n];
            double dx = to[0] - from[0];
            double dz = to[2] - from[2];
            int length = (int) Math.sqrt(dx * dx + dz * dz);
            segmentStart[i] = total;
            segmentLength[i] = length;
            directionX[i] = (int) (dx * 65536 / length);
            directionZ[i] = (int) (dz * 65536 / length);
            total += length;
        }
        lapLength = total;
        // Curvature (16.16 per metre): the turn into the next segment over this one's length,
        // positive to the right.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            int turn = FixedMath.mul(directionX[i], directionZ[j]) - FixedMath.mul(directionZ[i], directionX[j]);
            curvature[i] = (int) (((long) turn << 16) / segmentLength[i]);
        }
    }

    /**
     * Body, wheel and spoiler of the car with its body texture (the alternate one when marked:
     * in bonus mode, and the cops), the shared shadow, and the detail part when marked.
     */
    private Node[] loadCar(int car, boolean marked) {
        ResourceManager res = world.getResources();
        ImageSource texture = res.loadTexture(world.getCarMeshId(car, marked));
        ImageSource shared = res.loadTexture(83);
        Node body = res.loadModel(world.getCarModelId(car));
        Node wheel = res.loadModel(world.getCarImageId(car));
        Node spoiler = res.loadModel(world.getCarLogoId(car));
        GameCanvas.applyImage(body, texture);
        GameCanvas.applyImage(wheel, texture);
        if (spoiler != null) {
            GameCanvas.applyImage(spoiler, shared);
        }
        Node shadow = res.loadModel(1037);
        GameCanvas.applyImage(shadow, shared);
        Node detail = null;
        if (marked) {
            detail = res.loadModel(1026);
            GameCanvas.applyImage(detail, shared);
        }
        return world.buildCarModel(car, body, wheel, spoiler, null, null, null, null, shadow, detail, null, false);
    }

    /**
     * Every two seconds each opponent picks a cruise speed between its skill and 1.0 of its top
     * speed.
     */
    private void pickCruiseSpeeds() {
        for (int i = 0; i < opponentCruise.length; i++) {
            int share = skill + (int) ((long) (65536 - skill) * world.randomPercent() / 100);
            opponentCruise[i] = FixedMath.mul(opponentTopSpeed[i], share);
        }
        cruiseTimer = 2000;
    }

    /**
     * One step of the race: the cheats, the player's keys, speed and gear, the opponents, laps,
     * places and passes, and the end of the race.
     */
    private void drive(int ms) {
        // cheat 4 refills the nitro, cheat 5 puts the player just ahead of the leader
        if (world.isCheatActive(4)) {
            nitroLeft = fullNitro();
            world.clearCheat(4);
        }
        if (world.isCheatActive(5)) {
            for (int i = 0; i < opponentDistance.length; i++) {
                if (opponentDistance[i] >= distance) {
                    distance = opponentDistance[i] + GRID_SPACING;
                }
            }
            world.clearCheat(5);
        }
        raceTime += ms;
        // the direction keys, or 2, 8, 4, 6 and 5 (fire) on the keypad
        boolean up = (keys & (8192 | 4)) != 0;
        boolean down = (keys & (16384 | 256)) != 0;
        boolean nitro = (keys & (4096 | 32)) != 0 && nitroLeft > 0;
        steer = 0;
        if ((keys & (32768 | 16)) != 0) {
            steer = -1;
        }
        if ((keys & (65536 | 64)) != 0) {
            steer = 1;
        }
        braked = down;
        if (nitro && !nitroHeld) {
            nitroUses++;
        }
        nitroHeld = nitro;

        // automatic gears: up at the gear's top speed, down below its start speed
        int top = gearSpeeds.length - 1;
        if (gear < top && speed >= gearSpeeds[gear]) {
            gear++;
        }
        else if (gear > 0 && speed < gearMinSpeeds[gear]) {
            gear--;
        }
        int limit = gear < top ? Math.min(gearSpeeds[gear], maxSpeed) : maxSpeed;
        // acceleration (m/s²) times half the gear's ratio
        int rate = FixedMath.mul(acceleration, gearRatios[gear]) * PER_MS >> 17;
        if (nitro) {
            nitroLeft -= ms;
            rate += FixedMath.mul(rate, boost);
            limit += FixedMath.mul(limit, boost) / 5;
        }
        if (down) {
            speed -= (braking * PER_MS >> 16) * ms;
        }
        else if (up && speed <= limit) {
            speed = Math.min(limit, speed + rate * ms);
        }
        else {
            speed -= COAST_RATE * ms;
        }
        if (speed < 0) {
            speed = 0;
        }

        // steering, and the slide out of a corner taken faster than the tires hold
        if (speed > 0) {
            offset += steer * (handling * STEER_RATE >> 16) * ms;
            int bend = curvature[segmentAt(distance)];
            int metresPerSecond = (int) ((long) speed * 40 / 9);
            int force = FixedMath.mul(FixedMath.mul(metresPerSecond, metresPerSecond), Math.abs(bend));
            int held = FixedMath.mul(tireGrip, GRIP_FORCE);
            if (force > held) {
                // half a metre a second sideways for each m/s² too many
                int slide = (int) ((long) (force - held) * ms / 2000);
                offset += bend > 0 ? -slide : slide;
            }
        }
        // the road's edge slows the player down, and the player crashes into the other cars
        int edge = roadWidth >> 1;
        if (offset > edge || offset < -edge) {
            offset = offset > 0 ? edge : -edge;
            speed -= (int) ((long) speed * ms / 4000);
            crashed = true;
        }
        for (int i = 0; i < opponentDistance.length; i++) {
            opponentSpeed[i] = collide(opponentDistance[i], opponentOffset[i], opponentSpeed[i], opponentCars[i]);
        }
        for (int i = 0; i < trafficDistance.length; i++) {
            trafficSpeed[i] = collide(trafficDistance[i], trafficOffset[i], trafficSpeed[i], i % world.getCarCount());
        }
        bestSpeed = Math.max(bestSpeed, speed);
        distance += (int) ((long) speed * ms / 225);
        wheelAngle = (wheelAngle + (int) ((long) speed * ms / 4)) % 23592960;

        // opponents drive toward their cruise speed, faster by the catch-up while behind
        cruiseTimer -= ms;
        if (cruiseTimer <= 0) {
            pickCruiseSpeeds();
        }
        for (int i = 0; i < opponentDistance.length; i++) {
            int cruise = opponentCruise[i];
            if (opponentDistance[i] < distance) {
                cruise += FixedMath.mul(cruise, catchUp);
            }
            if (opponentSpeed[i] < cruise) {
                opponentSpeed[i] = Math.min(cruise, opponentSpeed[i] + OPPONENT_RATE * ms);
            }
            else {
                opponentSpeed[i] = Math.max(cruise, opponentSpeed[i] - COAST_RATE * ms);
            }
            opponentDistance[i] += (int) ((long) opponentSpeed[i] * ms / 225);
            // a count race counts its parked cars each lap: one half a lap behind comes round ahead
            if (mode == 7 && distance - opponentDistance[i] > lapLength >> 1) {
                opponentDistance[i] += lapLength;
            }
            // an opponent that was ahead and now is not has been passed
            boolean ahead = opponentDistance[i] > distance;
            if (opponentAhead[i] && !ahead) {
                passes++;
            }
            opponentAhead[i] = ahead;
        }
        // Traffic and cops keep to the traffic speed at the opponents' rate, and come round ahead
        // again once half a lap behind. A cop chases from within CHASE_RANGE: once the player is by,
        // it steers to the player's offset at its top speed; twice that far behind, the player has
        // escaped it, and it is back in its own lane. Passing traffic with a metre or less between
        // the sides is close.
        for (int i = 0; i < trafficDistance.length; i++) {
            int gap = trafficDistance[i] - distance;
            if (gap < -(lapLength >> 1)) {
                trafficDistance[i] += lapLength;
                gap += lapLength;
            }
            if (chasing[i] && gap < -2 * CHASE_RANGE) {
                chasing[i] = false;
                escapes++;
                trafficOffset[i] = gridOffset(i - firstCop);
            }
            chasing[i] |= i >= firstCop && Math.abs(gap) < CHASE_RANGE;
            int target = trafficTop;
            int step = OPPONENT_RATE * ms;
            if (chasing[i] && gap < 0) {
                target = copTop;
                trafficOffset[i] += Math.max(-STEER_RATE * ms, Math.min(STEER_RATE * ms, offset - trafficOffset[i]));
            }
            trafficSpeed[i] += Math.max(-step, Math.min(step, target - trafficSpeed[i]));
            trafficDistance[i] += (int) ((long) trafficSpeed[i] * ms / 225);
            boolean ahead = trafficDistance[i] > distance;
            int reach = (width + world.getCarWidth(i % world.getCarCount()) >> 1) + 65536;
            if (trafficAhead[i] && !ahead && i < firstCop && Math.abs(trafficOffset[i] - offset) < reach) {
                nearMisses++;
            }
            trafficAhead[i] = ahead;
        }

        boolean out = false;
        if (distance >= (lapsDone + 1) * lapLength) {
            int lap = raceTime - lapStartTime;
            if (bestLap == 0 || lap < bestLap) {
                bestLap = lap;
            }
            lapStartTime = raceTime;
            lapsDone++;
            // A knockout race puts the last car still in out at the end of each lap but the last:
            // an opponent out (top speed 0) stands where it is, a player out ends the race.
            if (mode == 2 && lapsDone < laps) {
                int last = -1;
                int least = distance;
                for (int i = 0; i < opponentDistance.length; i++) {
                    if (opponentTopSpeed[i] > 0 && opponentDistance[i] <= least) {
                        last = i;
                        least = opponentDistance[i];
                    }
                }
                if (last == -1) {
                    out = true;
                }
                else {
                    opponentTopSpeed[last] = opponentCruise[last] = opponentSpeed[last] = 0;
                }
            }
        }
        place = placeOf(distance);
        if (place != 1) {
            lostLead = true;
        }
        placeCars();

        // The position and timed races end after their laps, the timed ones also on the time
        // limit and a knockout also on the player's knockout; the speed trap and the takedown
        // count end on the gold target or the limit.
        switch (mode) {
            case 4:
                if (raceTime >= timeLimit || bestSpeed << 4 >= targets[2]) {
                    finish(true);
                }
                return;
            case 5:
            case 6:
                if (lapsDone >= laps) {
                    finish(true);
                }
                else if (raceTime >= timeLimit) {
                    finish(false);
                }
                return;
            case 7:
                if (raceTime >= timeLimit || passes << 16 >= targets[2]) {
                    finish(true);
                }
                return;
            default:
                if (lapsDone >= laps || out) {
                    finish(!out);
                }
                return;
        }
    }

    /**
     * The player meets another car (its distance, offset, speed and car): when their boxes
     * overlap while closing, both take the speed of the two masses together (so the lighter car's
     * changes more), the player loses a quarter of the closing speed a damage level besides, and
     * is put back just clear of the other car. Returns the other car's speed.
     */
    private int collide(int d, int off, int v, int car) {
        int gap = d - distance;
        int reach = depth + world.getCarDepth(car) >> 1;
        if (Math.abs(gap) >= reach || Math.abs(off - offset) >= width + world.getCarWidth(car) >> 1 || (gap > 0 ? speed <= v : speed >= v)) {
            return v;
        }
        int m = world.getCarMass(car);
        int common = (int) (((long) speed * mass + (long) v * m) / (mass + m));
        speed = Math.max(0, common - Math.abs(speed - v) * damage / 4);
        distance = gap > 0 ? d - reach : d + reach;
        crashed = true;
        return common;
    }

    private int segmentAt(int d) {
        int s = d % lapLength;
        if (s < 0) {
            s += lapLength;
        }
        int i = points.length - 1;
        while (i > 0 && segmentStart[i] > s) {
            i--;
        }
        return i;
    }

    /**
     * World position (x, y, z) and unit direction (x, z) at distance d and lateral offset off,
     * into position.
     */
    private void locate(int d, int off) {
        int i = segmentAt(d);
        int s = d % lapLength;
        if (s < 0) {
            s += lapLength;
        }
        int[] from = points[i];
        int[] to = points[(i + 1) % points.length];
        int t = (int) (((long) (s - segmentStart[i]) << 16) / segmentLength[i]);
        int ux = directionX[i];
        int uz = directionZ[i];
        // the right of the direction (ux, uz), as the camera shows it, is (-uz, ux)
        position[0] = from[0] + FixedMath.mul(to[0] - from[0], t) - FixedMath.mul(uz, off);
        position[1] = from[1] + FixedMath.mul(to[1] - from[1], t);
        position[2] = from[2] + FixedMath.mul(to[2] - from[2], t) + FixedMath.mul(ux, off);
        position[3] = ux;
        position[4] = uz;
    }

    private int placeOf(int d) {
        int ahead = 1;
        for (int i = 0; i < opponentDistance.length; i++) {
            if (opponentDistance[i] > d) {
                ahead++;
            }
        }
        return ahead;
    }

    /**
     * Poses every car on the track, turns the player's wheels and lights and puts the camera
     * behind the player.
     */
    private void placeCars() {
        pose(parts, distance, offset);
        GameCanvas.steerWheels(steer * STEER_ANGLE, parts);
        GameCanvas.spinWheels(wheelAngle, parts);
        GameCanvas.scaleLights(65536, braked ? 98304 : 65536, parts);
        for (int i = 0; i < opponentParts.length; i++) {
            pose(opponentParts[i], opponentDistance[i], opponentOffset[i]);
        }
        for (int i = 0; i < trafficParts.length; i++) {
            pose(trafficParts[i], trafficDistance[i], trafficOffset[i]);
        }
        locate(distance, offset);
        int ux = position[3];
        int uz = position[4];
        GameCanvas.lookAt(view, position[0] - 6 * ux, position[1] + 163840, position[2] - 6 * uz,
                position[0] + 4 * ux, position[1] + 65536, position[2] + 4 * uz);
    }

    /**
     * Turns the car about y so that its +z axis runs along the track, at its place on it, with
     * its detail by its distance from the player.
     */
    private void pose(Node[] car, int d, int off) {
        int gap = Math.abs(d - distance) >> 16;
        GameCanvas.setDetailLevel(gap > 150 ? 3 : gap > 60 ? 2 : gap > 20 ? 1 : 0, car);
        locate(d, off);
        int[] m = matrix;
        int ux = position[3];
        int uz = position[4];
        m[0] = uz;
        m[1] = 0;
        m[2] = ux;
        m[3] = position[0];
        m[4] = 0;
        m[5] = 65536;
        m[6] = 0;
        m[7] = position[1];
        m[8] = -ux;
        m[9] = 0;
        m[10] = uz;
        m[11] = position[2];
        m[12] = 0;
        m[13] = 0;
        m[14] = 0;
        m[15] = 65536;
        carTransform.set(m);
        car[0].setTransform(carTransform);
    }

    /**
     * Judges the race and writes its results and rewards, then shows them. completed is false
     * when a timed race ran out of time before its last lap, or the player is out of a knockout
     * (no medal, in the place where it is out).
     */
    private void finish(boolean completed) {
        int result;
        switch (mode) {
            case 4:
                result = bestSpeed << 4;
                break;
            case 7:
                result = passes << 16;
                break;
            default:
                result = completed ? raceTime : -1;
                break;
        }
        medal = judge(mode, targets, completed ? place : 0, result);
        // Outside the position races the medal gives the place the reward is paid for; no medal
        // there counts as retired.
        int finishPlace = mode < 4 ? place : medal > 0 ? 4 - medal : -1;
        world.setLastRaceTime(raceTime);
        world.setFinishPlace((byte) finishPlace);
        world.addRecentResult((byte) finishPlace);
        world.addPoints(world.getRaceReward(race, finishPlace));
        // Only career races advance the career and write its records: completedRaces is one int,
        // so the quick race (35) would mark race 3 as done, and a random race is a career race
        // run outside the career. The race is completed before its medal is judged, which counts
        // the completed races.
        if (world.isCareerRace()) {
            if (medal > 0) {
                world.completeRace(race);
                world.setRaceFlag(race, (byte) (1 << medal - 1));
                byte car = world.findCarUnlockedBy(race);
                if (car != -1 && !world.isCarOwned(car)) {
                    world.addOwnedCar(car);
                }
                // races 20 to 34 are the three specials of each of the five special cars
                if (race >= 20 && race < 35) {
                    GameCanvas.trophies[(race - 20) / 3][TROPHY_PLACES[(race - 20) % 3]] = true;
                }
            }
            if (bestLap > 0) {
                world.submitLapTime(bestLap);
            }
            if (mode == 4) {
                world.submitScore(bestSpeed >> 12);
            }
            else if (mode == 7) {
                world.submitCount(passes);
            }
            else if (completed) {
                world.submitRaceTime(raceTime);
            }
            world.submitMedal((byte) medal);
        }
        checkChallenges(completed);
        world.updateTierProgress();
        // a race run is progress, which a new game asks to confirm before erasing it
        world.setIntroShown();
        world.saveProgress();
        world.stopMusic();
        controller.setScreen(55);
    }

    /**
     * The challenges an ended race counts toward (the medal ones are counted by submitMedal).
     */
    private void checkChallenges(boolean completed) {
        boolean bonus = world.isBonusMode();
        boolean won = medal == 3;
        if (completed) {
            world.checkChallenge(4, 1);
            if (!crashed) {
                world.checkChallenge(8);
            }
            if (bonus) {
                world.checkChallenge(512, 1);
            }
        }
        world.checkChallenge(128, Math.max(distance, 0) / 1000);
        if (world.getRaceTimeOfDay(race) == 1) {
            world.checkChallenge(262144, Math.max(distance, 0) / 1000);
        }
        world.checkChallenge(1048576, world.getCurrentCarIndex());
        world.checkChallenge(32768, bestSpeed >> 12);
        world.checkChallenge(131072, nitroUses);
        world.checkChallenge(8388608, passes);
        world.checkChallenge(16777216, escapes);
        world.checkChallenge(33554432, nearMisses);
        if (won) {
            if (bonus) {
                world.checkChallenge(1024, 1);
            }
            if (world.getWeather() != 0) {
                world.checkChallenge(16384);
            }
            if (world.isQuickRace()) {
                world.checkChallenge(2097152, 1);
            }
        }
        if (mode < 4 && place == 1) {
            if (startedLast) {
                world.checkChallenge(16);
            }
            if (!lostLead) {
                world.checkChallenge(8192);
            }
            // the margin is the time the runner-up still needs to the line, in ms
            int margin = Integer.MAX_VALUE;
            for (int i = 0; i < opponentDistance.length; i++) {
                if (opponentSpeed[i] > 0) {
                    margin = Math.min(margin, (int) ((long) (distance - opponentDistance[i]) * 225 / opponentSpeed[i]));
                }
            }
            world.checkChallenge(64, margin);
        }
    }

    /**
     * Medal 3, 2, 1 or -1 (none). Position races (modes 0 to 3) give medals for places 1 to 3.
     * Targets 0, 1 and 2 belong to medals 1, 2 and 3: the timed modes 5 and 6 need a time (ms; -1
     * when the race was not finished) within the target's 16.16 seconds, the speed trap 4 and
     * the takedown count 7 need a result (16.16) of at least the target.
     */
    static int judge(int mode, int[] targets, int place, int result) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                return place >= 1 && place <= 3 ? 4 - place : -1;
            case 5:
            case 6:
                for (int m = 3; m >= 1; m--) {
                    if (result >= 0 && ((long) result << 16) <= (long) targets[m - 1] * 1000) {
                        return m;
                    }
                }
                return -1;
            default:
                for (int m = 3; m >= 1; m--) {
                    if (result >= targets[m - 1]) {
                        return m;
                    }
                }
                return -1;
        }
    }

    public void paint(Graphics g) {
        int w = world.getCanvasWidth();
        int h = world.getCanvasHeight();
        if (ready) {
            g.setColor(0x6688cc);
            g.fillRect(0, 0, w, h >> 1);
            g.setColor(0x557744);
            g.fillRect(0, h >> 1, w, h - (h >> 1));
            Scene3D scene = world.getScene();
            try {
                scene.begin(g);
                scene.setViewport(w, h);
                scene.setCamera(camera, view);
                scene.drawNode(parts[0], null);
                for (int i = 0; i < opponentParts.length; i++) {
                    scene.drawNode(opponentParts[i][0], null);
                }
                for (int i = 0; i < trafficParts.length; i++) {
                    scene.drawNode(trafficParts[i][0], null);
                }
            }
            finally {
                scene.end();
            }
            // the race is faded behind the pause menu
            if (controller.getState() == 54) {
                world.fadeScreen(g, 0);
            }
        }
        controller.paint(g, 0, 0, w, h);
    }

    public void destroy() {
        if (ready) {
            world.stopMusic();
            world.unloadSound(music);
            ResourceManager res = world.getResources();
            res.release(2);
            res.release(1);
            res.release(5);
        }
        parts = null;
        opponentParts = null;
        trafficParts = null;
    }

    /**
     * The game being hidden pauses a running race.
     */
    public void pause() {
        world.stopMusic();
        if (controller.getState() == 53) {
            controller.setScreen(54);
        }
    }

    public void resume() {
    }

    /**
     * 94 pause, 95 resume, 96 quit (nothing is written), 97 continue after the results; both of
     * the last go back to the menu's loading screen 6, after which it returns to the screen it
     * stored.
     */
    public void handleAction(int action, short data) {
        switch (action) {
            case 94:
                world.stopMusic();
                controller.setScreen(54);
                return;
            case 95:
                controller.setScreen(53);
                world.playMusic(music);
                return;
            case 96:
            case 97:
                world.stopMusic();
                GameCanvas.setPendingScreen(0, 6);
                return;
            default:
                return;
        }
    }

    /**
     * HUD labels 270 to 274; the rest (the results' 88 and 95) come from GameCanvas.
     */
    public TextBuffer buildLabel(int id) {
        TextBuffer buf = display.newLabel();
        int[] args;
        switch (id) {
            case 270:
                buf.append(GameCanvas.convertDistance(speed >> 12)).append(" ").append(world.getFieldText(135, timeText));
                return buf;
            case 271:
                args = IntArrayPool.getInstance().obtain(1);
                args[0] = gear + 1;
                display.format(buf, display.getString(281), args);
                IntArrayPool.getInstance().release();
                return buf;
            case 272:
                args = IntArrayPool.getInstance().obtain(2);
                args[0] = Math.min(lapsDone + 1, laps);
                args[1] = laps;
                display.format(buf, display.getString(282), args);
                IntArrayPool.getInstance().release();
                return buf;
            case 273:
                args = IntArrayPool.getInstance().obtain(2);
                args[0] = place;
                args[1] = opponentDistance.length + 1;
                display.format(buf, display.getString(283), args);
                IntArrayPool.getInstance().release();
                return buf;
            case 274:
                switch (mode) {
                    case 4:
                        world.formatNumber(GameCanvas.convertDistance(bestSpeed >> 12), false, timeText);
                        timeText.append(" ").append(world.getFieldText(135, buf));
                        buf.append(display.getString(285).format(timeText));
                        break;
                    case 7:
                        args = IntArrayPool.getInstance().obtain(1);
                        args[0] = passes;
                        display.format(buf, display.getString(221), args);
                        IntArrayPool.getInstance().release();
                        break;
                    default:
                        world.formatTime(raceTime, 1, timeText);
                        buf.append(display.getString(284).format(timeText));
                        break;
                }
                // the races with a time limit show the time left below while they run
                if (mode >= 4 && controller.getState() == 53) {
                    world.formatTime(Math.max(timeLimit - raceTime, 0), 0, timeText);
                    buf.append("\n").append(display.getString(286).format(timeText));
                }
                return buf;
            default:
                return world.getFieldText(id, buf);
        }
    }

    /**
     * The results show the place (item state 291) of the races judged on time or place, and the
     * best speed or count (290) of the speed trap and the takedown count.
     */
    public int getItemState(int id) {
        boolean scored = mode == 4 || mode == 7;
        if (id == 290 && !scored || id == 291 && scored) {
            return -1;
        }
        return 0;
    }

    public void paintSlot(Graphics g, int type, int l, int t, int r, int b, int data) {
    }

    /**
     * HUD part 280: the medal of the race just run.
     */
    public void paintHud(Graphics g, int type, int x, int y) {
        if (type == 280) {
            GameResources.draw(g, 7, GameCanvas.medalToTier(medal), x, y);
        }
    }

    public boolean canPerform(int id) {
        return true;
    }

    public void handleCommand(int screenId) {
    }

    public void handleNavigation(int screenId) {
    }

    public void slideEnded() {
    }

    public int getAlternateAction(int action) {
        return -2;
    }

    public int getActionTiming(int action) {
        return -3;
    }

    public boolean isNoticeVisible() {
        return false;
    }

    public void startNotice() {
    }

    /**
     * The keys of a tick: the key mask drives the car, and the flow gets them all (its right soft
     * key pauses).
     */
    public void handleKeys(int type, int[] levels) {
        keys = levels[1];
        controller.handleKeys(0, levels);
    }

    public void onIdle(int option) {
    }
}
