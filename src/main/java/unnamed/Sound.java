package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The single sound player. Sounds are addressed by sound id; SoundIds.SOUND_RESOURCE_IDS gives
 * the resource each one plays, the jar entry "/res/<resId>.wav". A sound gets its Player from
 * load, or from play when it was not loaded. A Player that has been started is not started again:
 * the emulator closes it once it stops, so the next play of its sound drops it unclosed, as closing
 * one that still sounds holds the game for seconds, and loads a fresh one.
 */
public final class Sound implements SoundIds
{
    private static Sound instance;
    private ResourceManager resources;
    private Player[] players;
    private boolean[] started;
    private boolean musicEnabled;
    private int mode;
    private int loopCount;
    
    private Sound() {
        players = new Player[SOUND_RESOURCE_IDS.length];
        started = new boolean[SOUND_RESOURCE_IDS.length];
        loopCount = 1;
    }
    
    public static Sound getInstance() {
        if (instance == null) {
            instance = new Sound();
        }
        return instance;
    }
    
    /**
     * The resource manager's class opens the sound resources.
     */
    public final void setResources(ResourceManager resources) {
        this.resources = resources;
    }
    
    /**
     * While disabled, play does nothing. Disabling stops every sound.
     */
    public final void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
        if (!enabled) {
            stopAll();
        }
    }
    
    /**
     * Mode 0: the next play stops all other sounds first. Mode 1: it plays over them.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }
    
    /**
     * Times the next play runs; -1 repeats until stopped.
     */
    public final void setLoopCount(int count) {
        loopCount = count;
    }
    
    /**
     * Creates and prefetches the Player of sound id. A sound that cannot be opened stays
     * without one.
     */
    public final void load(int id) {
        if (players[id] != null) {
            return;
        }
        try {
            InputStream in = resources.getClass().getResourceAsStream("/res/" + SOUND_RESOURCE_IDS[id] + ".wav");
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.prefetch();
            players[id] = player;
        }
        catch (Exception ex) {}
    }
    
    public final void unload(int id) {
        if (players[id] != null) {
            players[id].close();
            players[id] = null;
        }
        started[id] = false;
    }
    
    /**
     * Plays sound id from the start, loopCount times. Sound off (GameCanvas.isSoundOn) and
     * disabled music keep it silent.
     */
    public final void play(int id) {
        if (!musicEnabled || !GameCanvas.isSoundOn()) {
            return;
        }
        if (mode == 0) {
            stopAll();
        }
        if (started[id]) {
            players[id] = null;
        }
        load(id);
        Player player = players[id];
        if (player == null) {
            return;
        }
        try {
            // The player plays once unless told otherwise; the emulator reads a loop count of 1
            // as one repeat.
            if (loopCount != 1) {
                player.setLoopCount(loopCount);
            }
            player.start();
            started[id] = true;
        }
        catch (Exception ex) {}
    }
    
    public final void stop(int id) {
        if (players[id] != null) {
            try {
                players[id].stop();
            }
            catch (Exception ex) {}
        }
    }
    
    public final void stopAll() {
        for (int id = 0; id < players.length; id++) {
            stop(id);
        }
    }
    
    public final void vibrate() {
        Display.getDisplay(DeviceUtil.app).vibrate(200);
    }
}
