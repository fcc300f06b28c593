package unnamed;

import application.WagonsMIDlet;

import javax.microedition.media.Manager;

/**
 * Short sound effects. A pool's WAV entry stands for this player; every effect is one tone.
 */
public final class SoundPlayer {

    private static SoundPlayer instance;

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public Object getSound() {
        return this;
    }

    /** A device without tone support stays silent. */
    public static void play() {
        try {
            Manager.playTone(72, 60, 20 * WagonsMIDlet.soundVolume);
        } catch (Exception e) {
        }
    }
}
