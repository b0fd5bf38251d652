package com.norvelin.skysafari;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the looping ambient background sound. A sound is named as Settings keeps it: a file name
 * in the data's AmbientSounds folder ("Crickets.mp3"), a data path ("AmbientSounds/x.mp3"), or a
 * file in the documents folder ("${Documents}/rain.mp3"); "" means none. Leaving the app pauses it
 * after a short delay, so moving between the app's own activities does not interrupt it.
 */
public class AmbientSoundMgr {
    private static final String TAG = "AmbientSoundMgr";

    /** The data folder listed for the built-in sounds. */
    public static final String AMBIENT_SOUNDS_DIR = "AmbientSounds/";

    /** Volume while playing normally, and while another sound (audio tour, pronunciation) plays. */
    static final float NORMAL_VOLUME = 1.0f;
    static final float DUCKED_VOLUME = 0.2f;
    static final long PAUSE_DELAY_MILLIS = 1000;

    private static MediaPlayer player;
    private static String currentSound;
    private static boolean pausedByDelay;
    private static Handler handler;

    private static final Runnable delayedPause = new Runnable() {
        public void run() {
            if (player != null && player.isPlaying()) {
                player.pause();
                pausedByDelay = true;
            }
        }
    };

    /** Resets to no sound playing (the current one, if any, is stopped). */
    public static void init() {
        stop();
        handler = new Handler(Looper.getMainLooper());
    }

    public static boolean hasAmbientSound() {
        return player != null;
    }

    /**
     * Plays the named sound, looping. The same sound already loaded resumes where it was; "" or
     * null stops any sound.
     */
    public static void playAmbientSound(Activity activity, String sound) {
        cancelPending();
        if (sound == null || sound.length() == 0) {
            stop();
            return;
        }
        if (player != null && sound.equals(currentSound)) {
            pausedByDelay = false;
            if (!player.isPlaying())
                player.start();
            return;
        }
        stop();

        MediaPlayer mp = new MediaPlayer();
        try {
            if (sound.startsWith(SkySafariActivity.DOCUMENTS_PREFIX)) {
                File file = new File(Utility.getDocsDir(), sound.substring(SkySafariActivity.DOCUMENTS_PREFIX.length()));
                mp.setDataSource(file.getAbsolutePath());
            } else {
                String path = sound.contains("/") ? sound : AMBIENT_SOUNDS_DIR + sound;
                AssetFileDescriptor afd = Utility.getAssetFileDescriptor(path);
                if (afd == null) {
                    Log.w(TAG, "no ambient sound " + path);
                    mp.release();
                    return;
                }
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            mp.setLooping(true);
            mp.setVolume(NORMAL_VOLUME, NORMAL_VOLUME);
            mp.prepare();
            mp.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "playAmbientSound " + sound + ": " + e);
            mp.release();
            return;
        }
        player = mp;
        currentSound = sound;
    }

    public static void pauseAmbientSound() {
        cancelPending();
        if (player != null && player.isPlaying())
            player.pause();
    }

    /** Pauses the sound after a short delay, unless cancelDelayedPauseAmbientSound comes first. */
    public static void delayedPauseAmbientSound() {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
        handler.removeCallbacks(delayedPause);
        handler.postDelayed(delayedPause, PAUSE_DELAY_MILLIS);
    }

    /** Cancels a pending delayed pause; a sound that delay already paused plays on again. */
    public static void cancelDelayedPauseAmbientSound() {
        cancelPending();
        if (pausedByDelay && player != null) {
            pausedByDelay = false;
            player.start();
        }
    }

    /** Lowers the sound while another one plays (true) and brings it back (false). */
    public static void duck(boolean duck) {
        if (player == null)
            return;
        float volume = duck ? DUCKED_VOLUME : NORMAL_VOLUME;
        player.setVolume(volume, volume);
    }

    private static void cancelPending() {
        if (handler != null)
            handler.removeCallbacks(delayedPause);
    }

    private static void stop() {
        cancelPending();
        pausedByDelay = false;
        currentSound = null;
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started: nothing to stop
            }
            player.release();
            player = null;
        }
    }
}
