package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The race screen, started the way the map starts a race (setupRace, prepareRace) and driven
 * with the keys: 2 accelerates, 6 steers right, the right soft key pauses, down and the left
 * soft key pick a menu item.
 */
public class RaceTest
{
    private static GameCanvas start(int race) throws Exception {
        return start(3, race);
    }

    /**
     * Starts race with car 0, in bonus mode for the special races as the map does, in a selection
     * mode: 3 career, 2 a random race from the garage.
     */
    private static GameCanvas start(int selection, int race) throws Exception {
        GameCanvas game = GameHarness.boot();
        game.setCurrentCar(0);
        game.setBonusMode(game.isSpecialRace(race));
        game.setupRace(selection, race);
        game.prepareRace(race);
        GameHarness.frames(3);
        assertTrue(game.getScreen() instanceof GameScreen);
        assertEquals(53, GameHarness.state());
        return game;
    }

    /** Runs ticks of 200 ms (three updates of 66 ms) until the flow shows screen, at most n. */
    private static void runUntil(GameCanvas game, int screen, int n) {
        for (int i = 0; i < n && GameHarness.state() != screen; i++) {
            game.runFrame(200);
        }
    }

    @Test
    public void raceRunToItsFinishWritesResultsAndRewardThatSurviveARestart() throws Exception {
        // a new game, started again: no progress and no stored menu screen to return to
        GameHarness.boot().resetProgress();
        GameHarness.restart();
        // race 2 is a duel: one opponent, so the finish earns a medal and its reward
        GameCanvas game = start(2);
        int points = game.getPoints();
        game.keyPressed(50);
        runUntil(game, 55, 2000);
        game.keyReleased(50);
        assertEquals(55, GameHarness.state());
        int medal = GameCanvas.getRaceMedal(2);
        int best = GameCanvas.getBestRaceTime(2);
        assertTrue(medal == 3 || medal == 2);
        assertTrue(best > 0);
        assertTrue(game.isRaceCompleted(2));
        points += game.getRaceReward(2, 4 - medal);
        assertEquals(points, game.getPoints());

        assertTrue(GameCanvas.isIntroShown());
        GameHarness.press(-6);
        GameHarness.frames(3);
        assertTrue(game.getScreen() instanceof GarageScreen);
        // the menu loads, then shows the after-race screen under its one-time hint (50)
        for (int i = 0; i < 200 && GameHarness.state() != 50; i++) {
            GameHarness.frames(1);
        }
        GameHarness.press(-5);
        assertEquals(42, GameHarness.state());
        game = GameHarness.restart();
        assertEquals(best, GameCanvas.getBestRaceTime(2));
        assertEquals(medal, GameCanvas.getRaceMedal(2));
        assertEquals(points, game.getPoints());
        assertTrue(game.isRaceCompleted(2));
    }

    /**
     * Drives to the finish ahead: the opponents run at a quarter of their top speed, and cheat 5
     * puts the player ahead of the leader on every tick.
     */
    private static void win(GameCanvas game) throws Exception {
        Field field = GameCanvas.class.getDeclaredField("cheatFlags");
        field.setAccessible(true);
        boolean[] cheats = (boolean[]) field.get(game);
        field = GameScreen.class.getDeclaredField("opponentTopSpeed");
        field.setAccessible(true);
        int[] top = (int[]) field.get(game.getScreen());
        for (int i = 0; i < top.length; i++) {
            top[i] /= 4;
        }
        game.keyPressed(50);
        for (int i = 0; i < 2000 && GameHarness.state() != 55; i++) {
            cheats[5] = true;
            game.runFrame(200);
        }
        game.keyReleased(50);
        assertEquals(55, GameHarness.state());
    }

    @Test
    public void onlyCareerRacesWriteRecordsAndAFirstGoldLightsGoldenStart() throws Exception {
        GameCanvas game = GameHarness.boot();
        game.resetProgress();
        int points = game.getPoints();
        start(2, 2);
        win(game);
        assertTrue(game.getPoints() > points);
        assertEquals(0, GameCanvas.getRaceMedal(2));
        assertEquals(0, GameCanvas.getBestRaceTime(2));
        assertFalse(game.isChallengeAchieved(4096));
        start(3, 2);
        win(game);
        assertEquals(3, GameCanvas.getRaceMedal(2));
        assertTrue(GameCanvas.getBestRaceTime(2) > 0);
        assertTrue(game.isChallengeAchieved(4096));
        // race 22, a count race, shows its time limit of 2 minutes on its race info
        game.setupRace(3, 22);
        assertEquals("02:00.0", game.getFieldText(182, new TextBuffer(16)).toString());
    }

    /** A duel starts the player on pole, a circuit race last; winning a duel never behind lights Perfect Start. */
    @Test
    public void duelStartsOnPoleAndLeadingItThroughLightsPerfectStart() throws Exception {
        Field place = GameScreen.class.getDeclaredField("place");
        place.setAccessible(true);
        GameCanvas game = start(0);
        game.runFrame(30);
        assertEquals(4, place.getInt(game.getScreen()));
        game.resetProgress();
        start(2);
        game.runFrame(30);
        assertEquals(1, place.getInt(game.getScreen()));
        win(game);
        assertTrue(game.isChallengeAchieved(8192));
    }

    /** Each challenge met is named over the screen for a 3 s window, the oldest first, then nothing is. */
    @Test
    public void challengesMetAreNamedInTurnForThreeSeconds() throws Exception {
        GameCanvas game = GameHarness.boot();
        game.resetProgress();
        Field head = GameCanvas.class.getDeclaredField("notificationHead");
        head.setAccessible(true);
        int[] rgb = new int[1];
        GameHarness.paint().getRGB(rgb, 0, 1, 8, 64, 1, 1);
        assertTrue((rgb[0] & 0xffffff) != 0x8090b0);
        game.checkChallenge(16);
        game.checkChallenge(8192);
        assertEquals(1, head.getInt(game));
        for (int i = 0; i < 2; i++) {
            GameHarness.frames(2);
            GameHarness.paint().getRGB(rgb, 0, 1, 8, 64, 1, 1);
            assertEquals(0x8090b0, rgb[0] & 0xffffff);
            GameHarness.frames(99);
            assertEquals(-i, head.getInt(game));
        }
        GameHarness.frames(2);
        assertEquals(-1, head.getInt(game));
        GameHarness.paint().getRGB(rgb, 0, 1, 8, 64, 1, 1);
        assertTrue((rgb[0] & 0xffffff) != 0x8090b0);
    }

    @Test
    public void timedRaceEndsOnItsTimeLimitWithoutMedal() throws Exception {
        // race 5 is a time trial; standing still, it ends on its time limit
        GameCanvas game = start(5);
        int points = game.getPoints();
        // the time left shows on a line of its own, under the race time
        assertTrue(game.getScreen().buildLabel(274).toString().matches("TIME [0-9:.]+\nLEFT [0-9:]+"));
        runUntil(game, 55, (game.getRaceTimeLimit(5) - 1000) / 198);
        assertEquals(53, GameHarness.state());
        runUntil(game, 55, 10);
        assertEquals(55, GameHarness.state());
        assertEquals(-1, GameCanvas.getRaceMedal(5));
        assertEquals(0, GameCanvas.getBestRaceTime(5));
        assertEquals(points, game.getPoints());
    }

    @Test
    public void quitFromPauseWritesNothing() throws Exception {
        GameCanvas game = start(3);
        int points = game.getPoints();
        game.keyPressed(50);
        GameHarness.frames(100);
        game.keyReleased(50);
        GameHarness.press(-7);
        assertEquals(54, GameHarness.state());
        GameHarness.press(-2);
        GameHarness.press(-6);
        GameHarness.frames(3);
        assertTrue(game.getScreen() instanceof GarageScreen);
        assertEquals(points, game.getPoints());
        assertEquals(0, GameCanvas.getRaceMedal(3));
        assertFalse(game.isRaceCompleted(3));
    }

    /** A field of the race screen (or of obj), to read or to fill in place. */
    private static Object field(Object obj, String name) throws Exception {
        Object owner = obj != null ? obj : GameHarness.game.getScreen();
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void closePassAndEscapeEachCountAndTheTenthCompletesItsChallenge() throws Exception {
        GameHarness.boot().resetProgress();
        // race 5, a career time trial of one lap, has traffic and a cop (130 km/h) in two lanes
        GameCanvas game = start(5);
        int[] progress = (int[]) field(game, "challengeProgress");
        progress[5] = 9;
        progress[6] = 9;
        // the player in the second lane; every car in the first (the cop's own) but traffic car 0
        // 30 m ahead, 2.3 m to the side
        int lane = ((Integer) field(null, "offset")).intValue();
        Field offset = GameScreen.class.getDeclaredField("offset");
        offset.setAccessible(true);
        offset.setInt(game.getScreen(), -lane);
        int[] at = (int[]) field(null, "trafficDistance");
        int[] off = (int[]) field(null, "trafficOffset");
        for (int i = 0; i < off.length; i++) {
            off[i] = lane;
        }
        at[0] = 30 << 16;
        off[0] = -lane - 150000;
        int cop = ((Integer) field(null, "firstCop")).intValue();
        at[cop] = 60 << 16;
        game.keyPressed(50);
        runUntil(game, 55, 1000);
        game.keyReleased(50);
        assertEquals(10, progress[5]);
        assertEquals(10, progress[6]);
        // the cop steered to the player's lane for the chase, and is back in its own once escaped
        assertEquals(lane, off[cop]);
        assertTrue(game.isChallengeAchieved(16777216));
        assertTrue(game.isChallengeAchieved(33554432));
        // no record of race 5 is left for the time-limit test
        game.resetProgress();
    }

    @Test
    public void knockoutPutsTheLastCarOutAfterALapAndALastPlayerOutWithoutMedal() throws Exception {
        GameHarness.boot().resetProgress();
        // race 4 is a knockout of 3 laps for 4 cars
        GameCanvas game = start(4);
        Field distance = GameScreen.class.getDeclaredField("distance");
        distance.setAccessible(true);
        int lap = ((Integer) field(null, "lapLength")).intValue();
        int[] at = (int[]) field(null, "opponentDistance");
        // the player ends lap 1 behind opponents 0 and 1, ahead of 2: 2 is out and stands
        distance.setInt(game.getScreen(), lap - 1);
        at[0] = at[1] = lap + (10 << 16);
        at[2] = lap - (20 << 16);
        game.keyPressed(50);
        game.runFrame(200);
        int stop = at[2];
        game.runFrame(200);
        assertEquals(53, GameHarness.state());
        assertEquals(stop, at[2]);
        // the player ends lap 2 last of the three still in: out in third, without medal
        distance.setInt(game.getScreen(), 2 * lap - 1);
        at[0] = at[1] = 2 * lap + (10 << 16);
        game.runFrame(200);
        game.keyReleased(50);
        assertEquals(55, GameHarness.state());
        assertEquals("POS 3/4", game.getScreen().buildLabel(273).toString());
        assertEquals(-1, GameCanvas.getRaceMedal(4));
        assertFalse(game.isRaceCompleted(4));
        game.resetProgress();
    }

    @Test
    public void crashSharesSpeedByMassAndCostsTheDamageLevel() throws Exception {
        // race 5: damage level 1; traffic cars 3 and 4 drive cars 3 (1.45 t) and 4
        GameCanvas game = start(5);
        GameScreen race = (GameScreen) game.getScreen();
        Field speed = GameScreen.class.getDeclaredField("speed");
        speed.setAccessible(true);
        int v = 100 << 12;
        speed.setInt(race, v);
        int lane = ((Integer) field(null, "offset")).intValue();
        int[] at = (int[]) field(null, "trafficDistance");
        int[] off = (int[]) field(null, "trafficOffset");
        int[] speeds = (int[]) field(null, "trafficSpeed");
        // car 4 3 m ahead, a car's width to the side: clear
        at[4] = 3 << 16;
        off[4] = lane + game.getCarWidth(4);
        game.runFrame(3);
        assertFalse(((Boolean) field(null, "crashed")).booleanValue());
        // car 3 3 m ahead in the lane, standing
        at[3] = 3 << 16;
        off[3] = lane;
        speeds[3] = 0;
        game.runFrame(3);
        assertTrue(((Boolean) field(null, "crashed")).booleanValue());
        int common = (int) ((long) v * game.getMass() / (game.getMass() + game.getCarMass(3)));
        assertEquals(common, speeds[3], 500);
        assertEquals(common - v / 4, speed.getInt(race), 500);
    }

    @Test
    public void directionOneRunsThePathTheOtherWay() throws Exception {
        // race 3 runs track 1 backwards: the path leaves its start point toward -z
        GameCanvas game = start(3);
        game.keyPressed(50);
        runUntil(game, 55, 50);
        game.keyReleased(50);
        assertTrue(((int[]) field(null, "position"))[2] < 0);
    }

    @Test
    public void countRaceCountsItsParkedCarsEachLapUpToGold() throws Exception {
        // race 34, the last count race: four parked cars and gold at 9; drive between the lanes
        GameCanvas game = start(34);
        game.keyPressed(50);
        game.runFrame(200);
        game.keyPressed(54);
        runUntil(game, 55, 4);
        game.keyReleased(54);
        runUntil(game, 55, 1000);
        game.keyReleased(50);
        game.setBonusMode(false);
        assertEquals(55, GameHarness.state());
        assertEquals(3, GameCanvas.getRaceMedal(34));
    }

    @Test
    public void timedModesNeedATimeWithinTheTargetSeconds() {
        // targets for medals 1, 2 and 3: 100, 90 and 80 s
        int[] targets = { 100 << 16, 90 << 16, 80 << 16 };
        assertEquals(3, GameScreen.judge(5, targets, 4, 80000));
        assertEquals(2, GameScreen.judge(6, targets, 1, 80001));
        assertEquals(-1, GameScreen.judge(5, targets, 1, 100001));
        assertEquals(-1, GameScreen.judge(5, targets, 1, -1));
    }
}
