/*
 * Runs on its own thread to create the manager's SoundPool and id map, then loads sfxCount
 * effects. Effect id idBase + i comes from resource baseResId + idBase + i.
 */
package app.engine;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

final class SoundLoader extends Thread
{
    final SoundManager manager;
    
    SoundLoader(SoundManager manager)
    {
        this.manager = manager;
    }
    
    @Override
    public final void run() {
        super.run();
        manager.soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
        manager.soundIds = new HashMap<>();
        for(int i = 0; i < manager.sfxCount; i++) {
            Log.d("load sfx", "num:" + (manager.baseResId + i));
            manager.loadSound(manager.baseResId + i + manager.idBase, manager.idBase + i);
        }
    }
}
