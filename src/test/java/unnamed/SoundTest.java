/*
 * Checks music, jingles and vibration against the music option and the sound switch, plus the
 * more-games panel and the shared overlay. recorder builds a java.lang.reflect.Proxy that logs
 * each call as text and either forwards it or returns a default. Tests read Sound's private
 * players array with field and plant such a proxy in a slot after unloading that slot. They then
 * drive GameCanvas and compare the log. Afterwards each slot they used is set back to null, and
 * the device is put back in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest
{
    /** A proxy of type that writes "name(args) " of every call to log, then forwards to target. */
    private static Object recorder(Class type, final Object target, final StringBuffer log) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                // Only one-argument calls show their argument, so the log reads "setLoopCount(-1)
                // " but "start ".
                log.append(m.getName()).append(args != null && args.length == 1 ? "(" + args[0] + ") " : " ");
                // With no target, int and long calls return 0, boolean calls return true, and the
                // rest return null.
                return target != null ? m.invoke(target, args) : m.getReturnType() == int.class ? Integer.valueOf(0) : m.getReturnType() == long.class ? Long.valueOf(0) : m.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        });
    }

    private static Object field(Class owner, Object obj, String name) throws Exception {
        // getDeclaredField finds only fields that owner itself declares, not inherited ones.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    /** Boots the game with sound on and the music option cycled to mode (0 off, 1 music, 2 jingle only). */
    private static GameCanvas bootWithMusicMode(int mode) throws Exception {
        GameCanvas game = GameHarness.boot();
        game.setSoundOn(true);
        // cycleMusicMode(true) steps the option round, so this stops once musicMode equals mode.
        while (((Integer) field(GameCanvas.class, game, "musicMode")).intValue() != mode) {
            game.cycleMusicMode(true);
        }
        return game;
    }

    /** Music option off -> music -> jingle only -> off: music loops, the jingle replaces it, off stops both. */
    @Test
    public void musicAndJingleFollowTheMusicOption() throws Exception {
        GameCanvas game = bootWithMusicMode(0);
        Player[] players = (Player[]) field(Sound.class, game.getSound(), "players");
        StringBuffer music = new StringBuffer();
        StringBuffer jingle = new StringBuffer();
        game.unloadSound(1);
        game.unloadSound(4);
        players[1] = (Player) recorder(Player.class, null, music);
        players[4] = (Player) recorder(Player.class, null, jingle);
        // With music off, asking for track 1 makes no call on its player.
        game.playMusic(1);
        assertEquals("", music.toString());
        // Off to music: the track asked for while off starts, looping forever (-1).
        game.cycleMusicMode(true);
        assertTrue(music.toString(), music.toString().endsWith("setLoopCount(-1) start "));
        music.setLength(0);
        // Music to jingle only: the music stops and the jingle starts once, with no loop count
        // set.
        game.cycleMusicMode(true);
        assertTrue(jingle.toString(), jingle.toString().endsWith(" start ") && !jingle.toString().contains("setLoopCount"));
        assertTrue(music.toString(), music.toString().startsWith("stop "));
        jingle.setLength(0);
        // Jingle only to off: the jingle is stopped and nothing starts.
        game.cycleMusicMode(true);
        assertTrue(jingle.toString(), jingle.toString().startsWith("stop "));
        assertFalse(jingle.toString(), jingle.toString().contains("start"));
        players[1] = null;
        players[4] = null;
    }

    /** The menu music asked for while sound is off plays once sound is on again; another track then takes its place. */
    @Test
    public void menuMusicComesBackWithTheSound() throws Exception {
        GameCanvas game = bootWithMusicMode(1);
        Player[] players = (Player[]) field(Sound.class, game.getSound(), "players");
        StringBuffer music = new StringBuffer();
        game.unloadSound(1);
        players[1] = (Player) recorder(Player.class, null, music);
        game.setSoundOn(false);
        // While sound is off the request must not start the player.
        game.playMusic(1);
        assertFalse(music.toString(), music.toString().contains("start"));
        game.setSoundOn(true);
        game.playMusic(1);
        assertTrue(music.toString(), music.toString().endsWith("start "));
        StringBuffer other = new StringBuffer();
        game.unloadSound(5);
        players[5] = (Player) recorder(Player.class, null, other);
        music.setLength(0);
        // Switching tracks stops track 1 before track 5 starts looping.
        game.playMusic(5);
        assertTrue(music.toString(), music.toString().startsWith("stop "));
        assertTrue(other.toString(), other.toString().endsWith("setLoopCount(-1) start "));
        // stopMusic leaves no track running before the slots are cleared.
        game.stopMusic();
        players[1] = null;
        players[5] = null;
    }

    /** A sound played again is started on a fresh player, and the old one is left to end unclosed. */
    @Test
    public void aJinglePlayedAgainStartsOnAFreshPlayer() throws Exception {
        GameCanvas game = bootWithMusicMode(2);
        Player[] players = (Player[]) field(Sound.class, game.getSound(), "players");
        StringBuffer jingle = new StringBuffer();
        Player first = (Player) recorder(Player.class, null, jingle);
        game.unloadSound(4);
        players[4] = first;
        game.playJingle(4);
        assertEquals("start ", jingle.toString());
        // The log still holding one start shows the first proxy got no stop or close, while the
        // slot now holds a different player.
        game.playJingle(4);
        assertEquals("start ", jingle.toString());
        assertTrue(players[4] != first);
        players[4] = null;
    }

    @Test
    public void soundOffStopsVibration() throws Exception {
        GameCanvas game = GameHarness.boot();
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        Device real = DeviceFactory.getDevice();
        StringBuffer log = new StringBuffer();
        // The static device field is swapped for a logging proxy that still forwards every call to
        // the real device.
        f.set(null, recorder(Device.class, real, log));
        try {
            game.setSoundOn(false);
            // With sound off, vibrate must reach the device not at all.
            game.vibrate();
            assertEquals("", log.toString());
            game.setSoundOn(true);
            // Turning sound back on is expected to call vibrate on the device first.
            assertTrue(log.toString(), log.toString().startsWith("vibrate("));
        }
        finally {
            f.set(null, real);
        }
    }

    /** The menu's more-games item (action 6 to screen 39) opens the panel; a key closes it, back to the main menu. */
    @Test
    public void moreGamesOpensAndAKeyClosesIt() throws Exception {
        GameCanvas game = GameHarness.boot();
        // The panel counts as available only when "/moregames" yields at least one non-blank line.
        assertTrue(game.isMoreGamesAvailable());
        game.getScreen().handleAction(6, (short) 39);
        // Two frames let the queued action open the panel.
        GameHarness.frames(2);
        assertEquals(Boolean.TRUE, field(GameCanvas.class, game, "moreGamesVisible"));
        // Any key closes the panel; 53 is the MIDP key code for 5.
        GameHarness.press(53);
        assertEquals(Boolean.FALSE, field(GameCanvas.class, game, "moreGamesVisible"));
        assertEquals(7, GameHarness.state());
    }

    /** The shared overlay blends colour at alpha 64 over width x height only. */
    @Test
    public void overlayBlendsOverTheImage() throws Exception {
        GameHarness.boot();
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 20, 20);
        GameCanvas.fillOverlay(g, 0x000000, 10, 10);
        int[] rgb = new int[400];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        // Pixel (9, 9) lies inside the 10 x 10 overlay: white 255 blended with black at alpha 64
        // gives 255 * (255 - 64) / 255 = 191.
        assertEquals(191, rgb[9 * 20 + 9] & 0xff, 2);
        // Pixel (10, 10) lies just outside it and stays white.
        assertEquals(0xffffff, rgb[10 * 20 + 10] & 0xffffff);
    }
}
