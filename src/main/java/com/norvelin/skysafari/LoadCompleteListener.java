/*
 * Plays each sample as soon as a SoundPool finishes loading it, using the stored volume and loop
 * count.
 */
package com.norvelin.skysafari;

import android.media.SoundPool;

class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {
    public float volume;
    public int loop;

    @Override
    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        pool.play(sampleId, volume, volume, 1, loop, 1f);
    }

}
