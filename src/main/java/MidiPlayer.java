/*
 * The constructor reads a class-path resource into a realized Player. play, stop and close then
 * act on that one field, and a failure in any of them closes it and sets it to null, so later
 * calls return at the null check.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music or sound effect over an MMAPI Player. Without a sound device every call does nothing.
 */
public class MidiPlayer {

    private Player player;

    public MidiPlayer(String res, String mime, boolean prefetch, boolean loop) {
        try {
            InputStream in = MidiPlayer.class.getResourceAsStream(res);
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, mime);
            player.realize();
            if (prefetch) {
                player.prefetch();
            }
            if (loop) {
                // A loop count of -1 repeats the sound without end until it is stopped.
                player.setLoopCount(-1);
            }
        } catch (Throwable e) {
            close();
        }
    }

    /**
     * Starts from the beginning, also after the sound has finished.
     */
    public void play() {
        if (player == null) {
            return;
        }
        try {
            // Stopping a started player first lets setMediaTime(0) rewind it before start, so a
            // second play restarts the sound from its beginning.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            player.start();
        } catch (Throwable e) {
            close();
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
            close();
        }
    }

    public void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
