/*
 * Drives the game's menus with simulated key presses and checks the flow's screen number and the
 * texts it draws. Most tests begin at mainMenu, which boots the shared canvas once through
 * GameHarness and then restarts it, so every test starts from the main menu (screen 7). The
 * canvas, saved options and progress carry over between tests, so tests that change options,
 * cheats or the saved language set them back at the end. Private ScreenFlow, GameCanvas and
 * GarageScreen members are read through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The menus (resource 46 through ScreenFlow and GarageScreen), played with the keys from the main
 * menu the way the game comes back to it: the sound prompt, the splash and the loading screen.
 */
public class MenuTest
{
    /**
     * Key codes as the canvas receives them: negative values for the four directions, fire and the
     * back soft key.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int BACK = -7;

    /**
     * Each code is pressed and released with two ticks after each (via GameHarness.press), then
     * ten more ticks let a screen change settle before a test asserts.
     */
    private static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            GameHarness.press(codes[i]);
        }
        GameHarness.frames(10);
    }

    private static int state() {
        return GameHarness.state();
    }

    /**
     * Polls one 30 ms tick at a time for at most 3000 ticks, then asserts, so a screen that never
     * comes fails the test instead of hanging it.
     */
    private static void waitFor(int screen) {
        for (int i = 0; i < 3000 && state() != screen; i++) {
            GameHarness.frames(1);
        }
        assertEquals(screen, state());
    }

    /** What the flow draws for a label element. */
    private static String label(int id) {
        return GameHarness.game.getScreen().buildLabel(id).toString();
    }

    private static String text(int id) {
        return GameHarness.game.getScreen().display.getString(id).toString();
    }

    /** Starts the game again and answers "no" to the sound prompt. */
    private static GameCanvas mainMenu() throws Exception {
        // Boot runs only on first use; the restart gives each test a new canvas at the same
        // starting point.
        GameHarness.boot();
        GameCanvas game = GameHarness.restart();
        // Screen 0 is the language prompt, shown only while no language is saved; FIRE takes the
        // highlighted language.
        if (state() == 0) {
            keys(FIRE);
        }
        // Screen 1 is the sound prompt: DOWN then FIRE answers "no".
        keys(DOWN, FIRE);
        waitFor(7);
        return game;
    }

    /** Leaves the one-time notices (practice race offers) and the hint and message dialogs. */
    private static void dismiss() {
        // Offers (25, 26) are declined with DOWN then FIRE, and hints and messages (49, 50) are
        // closed with FIRE; each loop repeats while such a screen is still up.
        while (state() == 25 || state() == 26) {
            keys(DOWN, FIRE);
        }
        while (state() == 49 || state() == 50) {
            keys(FIRE);
        }
    }

    /** The texts that the garage's car list (screen 21) shows beside car, in their order. */
    private static String carTags(int car) throws Exception {
        // Walks the flow's tables: row s of heads starts with its screen id, and elements[s] holds
        // records of 14 shorts with the text id at offset 1 and a state at offset 12.
        ScreenFlow flow = GameHarness.game.getScreen().controller;
        Field f = ScreenFlow.class.getDeclaredField("heads");
        f.setAccessible(true);
        short[][] heads = (short[][]) f.get(flow);
        f = ScreenFlow.class.getDeclaredField("elements");
        f.setAccessible(true);
        short[][] elements = (short[][]) f.get(flow);
        Method shown = ScreenFlow.class.getDeclaredMethod("isShown", short[].class, int.class);
        shown.setAccessible(true);
        String tags = "";
        for (int s = 0; s < heads.length; s++) {
            for (int e = 0; heads[s][0] == 21 && e < elements[s].length; e += 14) {
                int state = elements[s][e + 12];
                // States 54 + car and 64 + car mark the tags of a car; for car 9 these are 63 and
                // 73. Only records that isShown accepts are counted.
                if ((state == 54 + car || state == 64 + car) && ((Boolean) shown.invoke(flow, elements[s], e)).booleanValue()) {
                    tags += text(elements[s][e + 1]) + " ";
                }
            }
        }
        // Tags are joined by spaces and trimmed, so a car with none gives "".
        return tags.trim();
    }

    /** The car list marks a car not won LOCKED and a car not bought TO BUY; a won car is there to buy. */
    @Test
    public void carListMarksCarsNotWonAndNotBought() throws Exception {
        GameCanvas game = mainMenu();
        assertEquals("", carTags(0));
        // Car 9 must start neither owned nor unlocked for the "LOCKED TO BUY" check to hold.
        assertFalse(game.isCarOwned((byte) 9) || game.isCarUnlocked((byte) 9));
        assertEquals("LOCKED TO BUY", carTags(9));
        Field f = GameCanvas.class.getDeclaredField("cheatFlags");
        f.setAccessible(true);
        ((boolean[]) f.get(game))[2] = true;        // every car counts as won
        try {
            assertEquals("TO BUY", carTags(9));
        }
        finally {
            // The cheat is cleared even when the assertion fails, so later tests see the normal
            // car list.
            game.clearCheat(2);
        }
    }

    /** The language chosen at the first start is the game's, then and after a restart. */
    @Test
    public void firstStartAsksForTheLanguageOnlyOnce() throws Exception {
        // A saved option of -1 makes the restart show the language prompt (screen 0).
        GameHarness.boot().setLastSavedOption(-1);
        GameCanvas game = GameHarness.restart();
        assertEquals(0, state());
        assertEquals("Fran\u00e7ais", label(120));
        // Two steps down picks the third language, which is saved as option 2.
        keys(DOWN, DOWN, FIRE);
        assertEquals(1, state());
        assertEquals(2, game.getLastSavedOption());
        assertEquals("Ton einschalten?", text(302));
        // FIRE on the sound prompt leaves screen 1 showing for a moment; the flow then moves on to
        // the main menu.
        GameHarness.press(FIRE);
        assertEquals(1, state());
        waitFor(7);
        assertEquals("KARRIERE", text(308));
        Icon.set(-1);                       // a new start knows only the saved choice
        game = GameHarness.restart();
        assertEquals(1, state());
        assertEquals("Ton einschalten?", text(302));
        // Saves option 0 again and restarts, so the tests after this one do not start in German.
        game.setLastSavedOption(0);
        GameHarness.restart();
    }

    @Test
    public void languageChosenInTheOptionsShowsAtOnce() throws Exception {
        mainMenu();
        // Main menu item 5 opens the options (11), and the options' item 5 opens the language list
        // (12).
        keys(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(12, state());
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(11, state());
        assertEquals("Espa\u00f1ol", label(168));
        assertEquals("OPCIONES", text(312));
        assertEquals("Vueltas: %, % min", text(78));
        // Reopens the language list and takes the item that FIRE selects there, which brings back
        // English for the later tests.
        keys(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals("English", label(168));
        assertEquals("OPTIONS", text(312));
    }

    @Test
    public void optionsChangeAndSurviveARestart() throws Exception {
        GameCanvas game = mainMenu();
        keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(11, state());
        String music = label(1);
        // FIRE toggles the music setting and LEFT toggles it back, so the label returns to its
        // first text.
        keys(FIRE);
        assertFalse(music.equals(label(1)));
        keys(LEFT);
        assertEquals(music, label(1));
        boolean sound = GameCanvas.isSoundOn();
        boolean hints = GameCanvas.isHintsOn();
        String units = label(135);
        // Toggles the three settings below it: sound, hints and units.
        keys(DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertFalse(units.equals(label(135)));
        game = GameHarness.restart();
        assertEquals(!sound, GameCanvas.isSoundOn());
        assertEquals(!hints, GameCanvas.isHintsOn());
        // Text 259 is the metric unit name, so a label that was 259 before the toggle means the
        // game is no longer metric.
        assertEquals(units.equals(text(259)), !GameCanvas.isMetric());
        // Puts the settings back as they were before the test.
        game.setSoundOn(sound);
        game.setHintsOn(hints);
        game.setMetric(!GameCanvas.isMetric());
    }

    @Test
    public void newGameAsksForConfirmationOnceThereIsProgress() throws Exception {
        mainMenu();
        keys(DOWN, FIRE);
        // Screen 24 is the confirmation; it shows only once there is progress, so a fresh save
        // goes straight to 25.
        if (state() == 24) {
            keys(FIRE);
        }
        assertEquals(25, state());
        assertTrue(GameCanvas.isIntroShown());
        keys(BACK);
        // With the intro now shown, the same entry always stops at 24; DOWN then FIRE there
        // returns to the main menu.
        keys(FIRE);
        assertEquals(24, state());
        keys(DOWN, FIRE);
        assertEquals(7, state());
    }

    @Test
    public void garageStepsThroughCarsBuysChoosesAndUpgrades() throws Exception {
        GameCanvas game = mainMenu();
        game.addOwnedCar((byte) 1);
        keys(FIRE);
        dismiss();
        keys(DOWN, DOWN, FIRE, FIRE);
        assertEquals(17, state());
        assertEquals(text(game.getCarNameId(0)), label(115));
        assertTrue(label(188).endsWith(" " + text(GameCanvas.isMetric() ? 259 : 260)));
        keys(RIGHT);
        assertEquals(text(game.getCarNameId(1)), label(115));

        // Points are zeroed first so that the purchase is refused (screen 35, text 39).
        game.addPoints(-game.getPoints());
        keys(UP, FIRE, FIRE);
        assertEquals(35, state());
        assertEquals(text(39), label(97));
        keys(FIRE);
        // With price + 100 points, the purchase (screen 36) must leave exactly 100.
        game.addPoints(game.getCarPrice(1) + 100);
        keys(FIRE, FIRE);
        assertEquals(36, state());
        assertEquals(100, game.getPoints());

        keys(FIRE, LEFT);
        assertEquals(text(game.getCarNameId(0)), label(115));
        keys(FIRE);
        assertEquals(14, state());
        assertEquals(0, GameCanvas.getLastCar());

        keys(BACK, DOWN, FIRE);
        assertEquals(43, state());
        int level = GameCanvas.getUpgradeLevel(0, 2);
        keys(DOWN, DOWN, FIRE);
        assertEquals(48, state());
        keys(FIRE);
        assertEquals(43, state());
        // The upgrade goes up by one level and stops at 4: a level of 2 becomes 3, and a level of
        // 4 stays 4.
        assertEquals(Math.min(level + 1, 4), GameCanvas.getUpgradeLevel(0, 2));
    }

    @Test
    public void mapStepsThroughRacesShowsTheirInfoAndStartsOne() throws Exception {
        GameCanvas game = mainMenu();
        keys(FIRE);
        dismiss();
        keys(FIRE);
        dismiss();
        assertEquals(44, state());
        keys(BACK);
        assertEquals(9, state());
        keys(FIRE);
        dismiss();
        int race = game.getCurrentRace();
        keys(RIGHT);
        assertTrue(race != game.getCurrentRace());
        assertEquals(text(game.getRaceNameId(game.getCurrentRace())), label(133));
        keys(LEFT);
        assertEquals(race, game.getCurrentRace());
        keys(FIRE);
        assertEquals(45, state());
        assertEquals(text(game.getRaceNameId(race)), label(133));
        keys(FIRE);
        assertTrue(game.getScreen() instanceof GameScreen);
    }

    @Test
    public void mapRevealsNewRacesAndNamesTheRaceUnderTheCursor() throws Exception {
        GameCanvas game = mainMenu();
        game.resetProgress();
        GameCanvas.setGameCompleted();
        game.setHintsOn(false);
        game.completeRace(0);
        // a special event run last, with the cursor left on race 2
        game.raceMapIndex = 2;
        game.setupRace(3, 22);
        keys(FIRE, FIRE);
        assertEquals(49, state());
        assertEquals(text(game.getRaceNameId(2)), label(133));
        keys(FIRE);
        assertEquals(44, state());
        Field active = GarageScreen.class.getDeclaredField("pathActive");
        active.setAccessible(true);
        assertTrue(active.getBoolean(game.getScreen()));
        // each new race is visited (a scroll and a hold), the specials at the race that opens them
        Field path = GarageScreen.class.getDeclaredField("pathSlots");
        path.setAccessible(true);
        int[] slots = (int[]) path.get(game.getScreen());
        for (int i = 0; i < slots.length; i++) {
            assertTrue(game.getRaceStartPosition(slots[i]) > 0);
        }
        // Each visited slot takes at most 1300 ms, plus 20 spare ticks; for 3 slots that is 3900 /
        // 30 + 20 = 150 ticks of 30 ms.
        GameHarness.frames(slots.length * 1300 / 30 + 20);
        assertFalse(active.getBoolean(game.getScreen()));
        assertEquals(2, game.getCurrentRace());
        // with hints off, no hint box opens on the challenges
        keys(BACK, BACK, DOWN, DOWN, FIRE);
        assertEquals(46, state());
        game.setHintsOn(true);
    }

    @Test
    public void challengesAndRecordsPageThrough() throws Exception {
        mainMenu();
        keys(DOWN, DOWN, FIRE);
        dismiss();
        assertEquals(46, state());
        String title = label(166);
        keys(RIGHT);
        assertFalse(title.equals(label(166)));
        keys(LEFT);
        assertEquals(title, label(166));
        keys(BACK, DOWN, DOWN, DOWN, FIRE);
        assertEquals(56, state());
        // The record pages run from 56 to 61 and wrap: LEFT from 57 goes to 56, then to 61.
        keys(RIGHT);
        assertEquals(57, state());
        keys(LEFT, LEFT);
        assertEquals(61, state());
    }

    @Test
    public void lockedTierDoesNothingAndAHeldKeyActsOnce() throws Exception {
        mainMenu();
        keys(FIRE);
        dismiss();
        keys(DOWN, FIRE);
        assertEquals(22, state());
        // The locked tier ignores FIRE, so the screen stays at 22.
        keys(DOWN, FIRE);
        assertEquals(22, state());
        keys(BACK, BACK);
        // DOWN is held for 20 ticks (600 ms) but moves the cursor only one step, so FIRE then
        // opens the new game entry (24 or 25).
        GameHarness.game.keyPressed(DOWN);
        GameHarness.frames(20);
        GameHarness.game.keyReleased(DOWN);
        keys(FIRE);
        assertTrue(state() == 24 || state() == 25);
    }

    @Test
    public void quitClosesTheGame() throws Exception {
        GameCanvas game = mainMenu();
        // UP from the first item wraps to the last entry, Quit.
        keys(UP, FIRE);
        assertFalse(GameCanvas.isRunning(game));
        // A new canvas is built so that the following tests have a running game.
        GameHarness.restart();
    }
}
