/*
 * Boots the game through GameHarness and checks its data tables, career unlocks, car building and
 * resource caches by calling the running GameCanvas, ResourceManager and GameResources. Each test
 * boots its own game; the progress tests call resetProgress so they start from a new game's money,
 * cars and unlocks, and the career test resets again at its end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The data tables and resources, through the running game.
 */
public class DataTest
{
    /**
     * A null list counts as holding nothing, so a missing unlock list makes the assertion fail
     * instead of throwing.
     */
    private static boolean contains(int[] list, int value) {
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameHasTheTablesTheStartMoneyAndCarZero() throws Exception {
        GameCanvas game = GameHarness.boot();
        game.resetProgress();
        // The start money is checked as the sum of three amounts, 16000 in all.
        assertEquals(10000 + 1000 + 5000, GameCanvas.getMoney());
        assertTrue(game.isCarOwned((byte) 0));
        assertFalse(game.isCarOwned((byte) 1));
        assertEquals(0, GameCanvas.getFirstOwnedCar());
        // A fresh TextManager reads the bank of Icon.selected, or English while that is negative;
        // every name id must have a text, because a missing one comes back as "?" followed by the
        // id.
        TextManager texts = new TextManager();
        texts.init();
        ResourceManager resources = game.getResources();
        assertEquals(10, game.getCarCount());
        for (int car = 0; car < 10; car++) {
            assertTrue(game.isCarFlagged(car));
            assertFalse(texts.getString(game.getCarNameId(car)).toString().startsWith("?"));
            assertTrue(game.getCarPrice(car) > 0);
            assertTrue(resources.loadModel(game.getCarModelId(car)) != null && resources.loadModel(game.getCarImageId(car)) != null);
        }
        for (int race = 0; race < 36; race++) {
            assertFalse(texts.getString(game.getRaceNameId(race)).toString().startsWith("?"));
        }
        // Only the first 20 races have their start position and heading checked, within 1 to 239
        // and 1 to 319.
        for (int race = 0; race < 20; race++) {
            assertTrue(game.getRaceStartPosition(race) > 0 && game.getRaceStartPosition(race) < 240);
            assertTrue(game.getRaceStartHeading(race) > 0 && game.getRaceStartHeading(race) < 320);
        }
        assertTrue(game.getPathPoints(0).length > 2);
        // race info names the type of the race's own track (race 0: harbour, race 2: downtown)
        game.setupRace(3, 0);
        // Field 71 is read once after setting up race 0 and again after race 2; only that the two
        // texts differ is asserted.
        String harbour = game.getFieldText(71, new TextBuffer(16)).toString();
        game.setupRace(3, 2);
        assertFalse(harbour.equals(game.getFieldText(71, new TextBuffer(16)).toString()));
    }

    @Test
    public void careerOpensRaceByRaceAndTierByPoints() throws Exception {
        GameCanvas game = GameHarness.boot();
        game.resetProgress();
        assertTrue(game.isRaceUnlocked(0));
        assertFalse(game.isRaceUnlocked(1));
        // Finishing race 0 opens races 1 and 2 but not race 3, which needs both of them finished;
        // race 4 also needs points, and adding 1000 opens it.
        game.completeRace(0);
        int[] opened = game.getNewlyUnlockedRaces();
        assertTrue(contains(opened, 1) && contains(opened, 2) && !contains(opened, 3));
        game.completeRace(1);
        assertFalse(game.isRaceUnlocked(3));
        game.completeRace(2);
        assertTrue(game.isRaceUnlocked(3));
        game.completeRace(3);
        // Race 3 is the race that unlocks car 1.
        assertEquals(1, game.findCarUnlockedBy(3));
        assertFalse(game.isRaceUnlocked(4));
        game.addPoints(1000);
        assertTrue(game.isRaceUnlocked(4));
        game.resetProgress();
    }

    @Test
    public void customisedCarHangsOnTheRigGroups() throws Exception {
        GameCanvas game = GameHarness.boot();
        ResourceManager resources = game.getResources();
        // Car 0 loads no logo model, so the build is given car 1's logo.
        assertNull(resources.loadModel(game.getCarLogoId(0)));
        Node[] parts = game.buildCarModel(0, resources.loadModel(game.getCarModelId(0)), resources.loadModel(game.getCarImageId(0)),
                resources.loadModel(game.getCarLogoId(1)), null, null, null, null, resources.loadModel(1037), resources.loadModel(1026), null, true);
        // Part 26 is the rig group; parts 3 and 12 must hang under its child groups 12 and 13.
        Group rig = (Group) parts[26];
        assertSame(rig.find(12), parts[3].parent);
        assertSame(rig.find(13), parts[12].parent);
        assertTrue(parts[5] instanceof Mesh && parts[6] != null && parts[24] != null);
    }

    @Test
    public void texturesStayKeptUpToTheLimitUntilTheirCategoryIsReleased() throws Exception {
        ResourceManager resources = GameHarness.boot().getResources();
        // Releasing category 1 first means the test counts only the textures it loads itself.
        resources.release(1);
        ImageSource shared = resources.loadTexture(83);
        ImageSource body = resources.loadTexture(100);
        assertSame(body, resources.loadTexture(100));
        resources.loadTexture(101);
        // Category 1 (car textures) keeps two, as the game sets it.
        assertNotSame(resources.loadTexture(102), resources.loadTexture(102));
        resources.release(1);
        assertNotSame(body, resources.loadTexture(100));
        // Texture 83 survives the release of category 1, while body texture 100 is loaded anew.
        assertSame(shared, resources.loadTexture(83));
    }

    @Test
    public void overlayImageGroupsAndSymbolsLoadAndDraw() throws Exception {
        ResourceManager resources = GameHarness.boot().getResources();
        ImageData overlay = new ImageData(resources.openStream(6));
        assertEquals(16, overlay.width);
        assertEquals(16, overlay.height);
        assertEquals('B', overlay.getBytes()[0]);
        // A known group loads, and an unknown id returns false rather than throwing.
        assertTrue(GameResources.loadImageGroup(resources, 49));
        assertFalse(GameResources.loadImageGroup(resources, 9999));
        Image image = Image.createImage(12, 12);
        // Symbol 7 is drawn in style 3 and then style 2 onto a 12x12 image, and the pixel at 5,5
        // must be white the first time and 0xffcc00 the second.
        GameResources.draw(image.getGraphics(), 7, 3, 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        GameResources.draw(image.getGraphics(), 7, 2, 0, 0);
        image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0xffcc00, pixel[0] & 0xffffff);
    }
}
