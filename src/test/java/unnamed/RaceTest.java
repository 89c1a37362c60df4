package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The race screen, started the way the map starts a race (setupRace, prepareRace) and driven
 * with the keypad: 2 accelerates, 6 steers right, the right soft key pauses.
 */
public class RaceTest
{
    private static GameCanvas start(int race) throws Exception {
        GameCanvas game = GameHarness.boot();
        game.setupRace(3, race);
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
        GameCanvas game = start(0);
        int points = game.getPoints();
        game.keyPressed(50);
        GameHarness.press(54);
        runUntil(game, 55, 2000);
        game.keyReleased(50);
        assertEquals(55, GameHarness.state());
        int medal = GameCanvas.getRaceMedal(0);
        assertTrue(medal != 0);
        assertTrue(GameCanvas.getBestRaceTime(0) > 0);
        assertEquals(points + (medal > 0 ? game.getRaceReward(0, 4 - medal) : 0), game.getPoints());
        assertEquals(medal > 0, game.isRaceCompleted(0));

        game.getScreen().handleAction(97, (short) 0);
        GameHarness.frames(3);
        assertTrue(game.getScreen() instanceof GarageScreen);
        int best = GameCanvas.getBestRaceTime(0);
        game = GameHarness.restart();
        assertEquals(best, GameCanvas.getBestRaceTime(0));
        assertEquals(medal, GameCanvas.getRaceMedal(0));
        assertEquals(points + (medal > 0 ? game.getRaceReward(0, 4 - medal) : 0), game.getPoints());
    }

    @Test
    public void timedRaceEndsOnItsTimeLimitWithoutMedal() throws Exception {
        // race 5 is a time trial with no stored limit, so it has 240 s
        GameCanvas game = start(5);
        int points = game.getPoints();
        runUntil(game, 55, 239000 / 198);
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
        game.getScreen().handleAction(96, (short) 0);
        GameHarness.frames(3);
        assertTrue(game.getScreen() instanceof GarageScreen);
        assertEquals(points, game.getPoints());
        assertEquals(0, GameCanvas.getRaceMedal(3));
        assertFalse(game.isRaceCompleted(3));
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
