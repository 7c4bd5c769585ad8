/*
 * Plays one music track at a time through the MediaPlayer in players[0], and short effects through
 * the SoundPool that SoundLoader fills in the background after init. Both music ids and effect
 * resources are offsets from the first raw resource. playMusic prepares a new player on a worker
 * thread; the static busy flag lets only one preparation run at a time and is cleared when the
 * player is prepared or a step fails. stopped blocks playMusic after stopMusic until restartMusic
 * or setEnabled(true) clears it, and enabled gates the play and stop calls.
 */
package app.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.dalrevan.ChiKuneDoLite.R;

import java.io.IOException;
import java.util.HashMap;

public final class SoundManager {
    /**
     * Static, so every SoundManager shares it: 1 while a music player is being prepared, 0
     * otherwise.
     */
    static int busy;
    
    private boolean looping;
    private int currentMusicId;
    private boolean stopped = false;
    Context context;
    SoundPool soundPool;
    private MediaPlayer[] players = new MediaPlayer[20];
    /**
     * Its length of 40 bounds the music ids playMusic accepts, and a negative entry blocks that
     * id.
     */
    private int[] soundLengths = new int[40];
    private boolean enabled = true;
    HashMap<Integer, Integer> soundIds;
    /**
     * First raw resource id; music id n plays resource baseResId + n.
     */
    int baseResId;
    int idBase;
    int sfxCount;
    
    public SoundManager() {
        idBase = 0;
        sfxCount = 0;
    }

    /**
     * The loader thread creates soundPool and soundIds later, so playSound does nothing until both
     * exist.
     */
    public final void init(Context context) {
        stopped = false;
        this.context = context;
        this.baseResId = R.raw.m00;
        idBase = 16;
        sfxCount = 17;
        (new SoundLoader(this)).start();
    }
    
    /**
     * Called from the loader thread; it maps the game's effect id to the id SoundPool returned,
     * which playSound looks up.
     */
    public final void loadSound(int resId, int soundId) {
        int soundIdInPool = soundPool.load(context, resId, 1);
        soundIds.put(Integer.valueOf(soundId), Integer.valueOf(soundIdInPool));
    }
    
    /**
     * Sets stopped even when no player exists, so playMusic ignores calls until restartMusic (or
     * setEnabled(true)).
     */
    public final void stopMusic() {
        if(enabled) {
            stopped = true;
            MediaPlayer player = players[0];
            if(player == null) {
                return;
            }

            try {
                player.stop();
            } catch (IllegalStateException exception) {
            
            } catch (Exception exception) {

            }
        }
    }
    
    /**
     * Without restart, asking for the track that is already playing returns early, so calling this
     * every frame does not restart the music. If that check throws, the player is dropped and busy
     * is cleared so a fresh player gets built.
     */
    public final void playMusic(int musicId, boolean loop, boolean restart) {
        if(stopped) {
            return;
        }
        if(!enabled || musicId < 0 || musicId >= soundLengths.length || soundLengths[musicId] < 0) {
            return;
        }
        
        // looping is set before the busy check, and the worker thread reads the field later, so a
        // call that is then dropped can still change the loop setting of a track being prepared.
        looping = loop;
        if(!restart) {
            try {
                if (currentMusicId == musicId) {
                    MediaPlayer player = players[0];
                    if (player != null) {
                        if (player.isPlaying()) {
                            return;
                        }
                    }
                }
            } catch (Exception exception) {
                busy = 0;
                players[0] = null;
            }
        }
        
        // A request made while another track is still being prepared is dropped, not queued.
        if(busy > 0) {
            return;
        }
        busy = 1;
        // The worker thread reads currentMusicId rather than a captured copy, so it loads the id
        // accepted by the latest call.
        currentMusicId = musicId;
        (new Thread() {
            @Override
            public final void run() {
                try {
                    // The old player is stopped, given 50 ms, then released before a new player
                    // replaces it.
                    if (players[0] != null) {
                        players[0].stop();
                        Thread.sleep(50L);
                        players[0].release();
                        players[0] = null;
                    }
                    players[0] = new MediaPlayer();
                    if(players[0] == null) {
                        busy = 0;
                        return;
                    }
                    
                    AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(baseResId + currentMusicId);
                    if(assetFileDescriptor == null) {
                        busy = 0;
                        return;
                    }
                    players[0].reset();
                    // The descriptor can be closed once setDataSource has taken it, or has failed.
                    try {
                        players[0].setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    } finally {
                        assetFileDescriptor.close();
                    }
                    if(looping) {
                        players[0].setLooping(true);
                    }
                    players[0].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public final void onPrepared(MediaPlayer mediaPlayer) {
                            try {
                                // A stopMusic made while preparing holds: the player stays unstarted.
                                if (players[0] != null && !stopped) {
                                    players[0].start();
                                }
                                busy = 0;
                            } catch (Exception exception) {
                                busy = 0;
                            }
                        }
                    });
                    // prepareAsync returns at once; the listener above starts playback and clears
                    // busy when preparation ends.
                    players[0].prepareAsync();
                } catch(IllegalArgumentException illegalArgumentException) {
                    busy = 0;
                    players[0] = null;
                } catch(IllegalStateException illegalStateException) {
                    busy = 0;
                    players[0] = null;
                } catch(IOException ioException) {
                    busy = 0;
                    players[0] = null;
                } catch(NullPointerException nullPointerException) {
                    busy = 0;
                    players[0] = null;
                } catch (Exception exception) {
                    busy = 0;
                    players[0] = null;
                }
            }
        }).start();
    }
    
    public final void playSound(int soundId) {
        if(enabled && soundPool != null && soundIds != null) {
            try {
                // An id with no mapping makes get return null, and unboxing that throws inside the
                // try, so unknown ids play nothing. Both channels play at 0.99 volume, priority 1,
                // no loop, normal rate.
                soundPool.play(soundIds.get(soundId), 0.99F, 0.99F, 1, 0, 1.0F);
            } catch(Exception exception) {
            }
        }
    }
    
    /**
     * Clears stopped and forces a reload of the last track with its last loop setting, even if
     * that track is already playing.
     */
    public final void restartMusic() {
        if(enabled) {
            stopped = false;
            try {
                playMusic(currentMusicId, looping, true);
            }
            catch(Exception exception) {
            }
        }
    }
    
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Music turned back on also ends the stop that turning it off left (the options screen
        // stops it with stopMusic); without this its playMusic was ignored.
        stopped = stopped && !enabled;
    }
    
    /**
     * Stops and releases the music player off the calling thread and clears busy. It does not set
     * stopped, so a later playMusic still works.
     */
    public final void stopPlayerAsync() {
        if(enabled) {
            (new Thread() {
                @Override
                public final void run() {
                    try {
                        if (players[0] != null) {
                            players[0].stop();
                            Thread.sleep(50L);
                            players[0].release();
                            players[0] = null;
                        }
                        busy = 0;
                    } catch(IllegalStateException illegalStateException) {
                    } catch(InterruptedException interruptedException) {
                    } catch (Exception exception) {
                    }
                }
            }).start();
        }
    }
}
