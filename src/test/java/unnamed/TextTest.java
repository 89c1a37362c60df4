/*
 * Checks the game's text formatting, the text banks and the small fixed-point and pooling helpers.
 * One test scans two source files with a regular expression for literal text ids and looks each
 * one up in the bank. An id the bank lacks comes back as "?" followed by the id. Other tests
 * compare every language bank against the English resource file line by line. The rest drive
 * TextManager's templates and paging, FixedMath and IntArrayPool with worked values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest
{
    @Test
    public void gameFormatsNumbersTimesMoneyAndBars() throws Exception {
        GameCanvas game = GameHarness.boot();
        // The starting text shows that the format calls replace the buffer's contents rather than
        // append.
        TextBuffer buf = new TextBuffer("old text");
        game.formatNumber(1234567, true, buf);
        assertEquals("1,234,567", buf.toString());
        // 83456 ms is 1 minute 23.456 seconds, shown with one decimal as 01:23.4.
        game.formatTime(83456, 1, buf);
        assertEquals("01:23.4", buf.toString());
        game.formatMoney(-1500, buf);
        assertEquals("-$1,500", buf.toString());
        // appendBits adds to the buffer, so it is cleared first.
        buf.setLength(0);
        GameCanvas.appendBits((byte) 5, buf);
        assertEquals("*+*^^", buf.toString());
        game.buildBar(2, 0, true, buf);
        assertEquals("}}|{", buf.toString());
        boolean metric = GameCanvas.isMetric();
        game.setMetric(false);
        // 190 km/h is 118 mph
        assertEquals(118, GameCanvas.convertDistance(190));
        // The saved flag is put back so that later tests see the original units.
        game.setMetric(metric);
    }

    /** Every literal text id of the two files, and the challenge texts, come from the bank. */
    @Test
    public void everyTextIdTheCodeUsesHasItsString() throws Exception {
        GameCanvas game = GameHarness.boot();
        TextManager texts = new TextManager();
        texts.init();
        // Matches getString(N), getText(N), "textId = N;" and "tmpl = N;", capturing N.
        Pattern call = Pattern.compile("(?:getString|getText|textId = |tmpl = )\\(?(\\d+)\\)?;?");
        String[] files = { "GameCanvas.java", "GarageScreen.java" };
        int checked = 0;
        for (int f = 0; f < files.length; f++) {
            String source = new String(Files.readAllBytes(new File("src/main/java/unnamed/" + files[f]).toPath()), "UTF-8");
            Matcher m = call.matcher(source);
            while (m.find()) {
                String id = m.group(1);
                assertFalse("text " + id, texts.getString(Integer.parseInt(id)).toString().equals("?" + id));
                checked++;
            }
        }
        // More than 60 matches shows the pattern still finds the calls.
        assertTrue(checked > 60);
        // All 26 challenge indices must have a title and a description.
        for (int i = 0; i < 26; i++) {
            assertFalse(game.getTitleText(i).toString().startsWith("?"));
            assertFalse(game.getDescriptionText(i).toString().startsWith("?"));
        }
        assertEquals("?-1", texts.getString(-1).toString());
        // The missing-text result for an id is cached, so the same object returns.
        assertSame(texts.getString(-1), texts.getString(-1));
    }

    /** Each other bank has every id of the English one, with as many %, and its language's name. */
    @Test
    public void everyBankHasTheEnglishIdsWithTheirPlaceholders() throws Exception {
        String[] lines = new String(Files.readAllBytes(new File("src/main/resources/res/text.txt").toPath()), "UTF-8").split("\n");
        // reload reads whichever bank Icon.set last picked, so the selection is saved and restored
        // around the loop.
        int selected = Icon.selected;
        TextManager[] banks = new TextManager[TextManager.BANKS.length];
        for (int b = 0; b < banks.length; b++) {
            Icon.set(b);
            banks[b] = new TextManager();
            banks[b].reload();
        }
        Icon.set(selected);
        for (int b = 1; b < banks.length; b++) {
            assertEquals(Icon.get(b, 0, null).toString(), banks[b].getString(0).toString());
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].startsWith("#")) {
                    int id = Integer.parseInt(lines[i].substring(0, lines[i].indexOf('=')));
                    String text = banks[b].getString(id).toString();
                    assertFalse(TextManager.BANKS[b] + " " + id, text.equals("?" + id));
                    // A limit of -1 keeps trailing empty pieces, so the piece count is always the
                    // count of % plus one.
                    assertEquals(TextManager.BANKS[b] + " " + id, banks[0].getString(id).toString().split("%", -1).length,
                            text.split("%", -1).length);
                }
            }
        }
    }

    @Test
    public void templatesFillIntArgumentsAndKeepPercent() {
        TextManager texts = new TextManager();
        TextBuffer out = new TextBuffer("old");
        // Each % takes the next int in order, and %% writes a single %.
        texts.format(out, new TextBuffer("% laps, % min, 5%%"), new int[] { 3, -4 });
        assertEquals("3 laps, -4 min, 5%", out.toString());
    }

    @Test
    public void pagedTextWrapsIntoPagesAndTurnsThem() throws Exception {
        GameHarness.boot();
        TextManager texts = new TextManager();
        texts.init();
        // The Graphics of a 100 x 100 image gives the wrapping code a font to measure with.
        texts.setGraphics(Image.createImage(100, 100).getGraphics());
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < 80; i++) {
            words.append("word ");
        }
        texts.addPageText(new TextBuffer(words.toString()));
        // 400 characters can't fit in a 60 x 40 box, so there is a page after the first and none
        // before it.
        texts.draw(0, 0, 60, 40, 23);
        assertFalse(texts.canShift(-1));
        assertTrue(texts.canShift(1));
        texts.turnPage(1);
        assertTrue(texts.canShift(-1));
        assertTrue(texts.appendPageNumber(texts.newLabel()).toString().startsWith("2/"));
        // After flush and a fresh draw, no later page is offered.
        texts.flush();
        texts.draw(0, 0, 60, 40, 23);
        assertFalse(texts.canShift(1));
        // Each call builds a new label.
        assertNotSame(texts.newLabel(), texts.newLabel());
    }

    @Test
    public void fixedMathEasesWrapsAndTurns() {
        // ease clamps its input: -5 gives 0, 900 gives 1.0, and the midpoint 200 of 0 to 400 gives
        // half, 32768.
        assertEquals(0, FixedMath.ease(0, 400, -5));
        assertEquals(32768, FixedMath.ease(0, 400, 200));
        assertEquals(65536, FixedMath.ease(0, 400, 900));
        assertEquals(411775 - 10, FixedMath.wrapAngle(-10));
        // 240 / 320 is 0.75, which is 49152.
        assertEquals(49152, FixedMath.computeScale(240 << 16, 320 << 16));
        // 688128 / 65536 is 10.5.
        assertEquals("10.5", FixedMath.toText(688128));
        int[] out = new int[2];
        // Rotating (1, 0) is expected to land on (0, 1), within 10 units each way.
        FixedMath.rotate(65536, 0, out, 102944);
        assertTrue(Math.abs(out[0]) < 10 && Math.abs(out[1] - 65536) < 10);
    }

    @Test
    public void poolGivesNestedObtainsTheirOwnArrays() {
        IntArrayPool pool = IntArrayPool.getInstance();
        // Obtains nest like a stack: each release frees the latest array, so the next obtain(1)
        // hands inner back, and three releases balance three obtains.
        int[] outer = pool.obtain(2);
        int[] inner = pool.obtain(1);
        assertNotSame(outer, inner);
        pool.release();
        assertSame(inner, pool.obtain(1));
        pool.release();
        pool.release();
    }
}
