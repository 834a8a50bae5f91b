/*
 * Plays short alert sounds through one SoundPool, loading each sound on first request and
 * replaying the cached sample after that. A sound comes from a SoundTheme file in app storage,
 * from the bundled raw resources by audio id, or straight from a resource reference. All three
 * store pool sample ids in one synchronized map under different key prefixes. A first request only
 * starts loading, and the shared load-complete listener plays the sound once it is ready. Later
 * requests stop the previously started stream before playing. init must run, through the injector,
 * before any play method.
 */
package com.dranobex.android.manager;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.google.inject.Inject;
import com.dranobex.android.R;
import com.dranobex.android.model.ResourceNotLoadedException;
import com.dranobex.android.model.SoundTheme;
import com.dranobex.android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SoundManager {

    /** Tag used for logging */
    final static String LOGNAME = "Dranobex.SoundManager";

    @Inject
    Application application;

    SoundPool soundPool;

    Context context;

    Map<String, Integer> soundPoolMap;

    /**
     * Stream id of the last play of a cached sample; 0 means none, which is also what
     * SoundPool.play returns on failure.
     */
    int streamID;

    @Inject
    public void init() {

        context = application.getApplicationContext();

        // Allows up to 10 streams at once on the music stream; the last argument is the
        // sample-rate quality, where 0 is the default.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new InternalOnLoadCompleteListener());
        // Synchronized because play calls add entries and removeSounds takes them out.
        soundPoolMap =  Collections.synchronizedMap(new HashMap<String, Integer>());

    }

    /**
     * Maps a fixed set of audio ids to raw resource ids; any other id, including a different case,
     * gives -1.
     */
    int getSoundReference(String audioId) {

        int result = -1;

        if (audioId.equals("lp")) {
            result = R.raw.lp;
        } else if (audioId.equals("rlc")) {
            result = R.raw.rlc;
        } else if (audioId.equals("sc")) {
            result = R.raw.sc;
        } else if (audioId.equals("hp")) {
            result = R.raw.hp;
        } else if (audioId.equals("cc")) {
            result = R.raw.cc;
        } else if (audioId.equals("msc")) {
            result = R.raw.msc;
        } else if (audioId.equals("mscosh")) {
            result = R.raw.mscosh;
        } else if (audioId.equals("cp")) {
            result = R.raw.cp;
        } else if (audioId.equals("accident")) {
            result = R.raw.accident;
        } else if (audioId.equals("brushfire")) {
            result = R.raw.brushfire;
        } else if (audioId.equals("cb")) {
            result = R.raw.cb;
        } else if (audioId.equals("childrenatplay")) {
            result = R.raw.childrenatplay;
        } else if (audioId.equals("construction")) {
            result = R.raw.construction;
        } else if (audioId.equals("dangerintersect")) {
            result = R.raw.dangerintersect;
        } else if (audioId.equals("dangerouscurve")) {
            result = R.raw.dangerouscurve;
        } else if (audioId.equals("flood")) {
            result = R.raw.flood;
        } else if (audioId.equals("ice")) {
            result = R.raw.ice;
        } else if (audioId.equals("narrowbridge")) {
            result = R.raw.narrowbridge;
        } else if (audioId.equals("roadclosed")) {
            result = R.raw.roadclosed;
        } else if (audioId.equals("roadkill")) {
            result = R.raw.roadkill;
        } else if (audioId.equals("schoolzone")) {
            result = R.raw.schoolzone;
        } else if (audioId.equals("roadhazard")) {
            result = R.raw.roadhazard;
        } else if (audioId.equals("tollbooth")) {
            result = R.raw.tollbooth;
        }

        return result;

    }

    private void setStreamID(int streamID) {
        this.streamID = streamID;
    }

    public int getStreamID() {
        return streamID;
    }

    /**
     * The "res_" prefix keeps these entries apart from the "ref_" ones of playSoundByReference, so
     * the same resource may be loaded once under each key. A reference of -1 is ignored.
     */
    public void playSound(int soundReference) {

        if (soundReference!=-1) {

            try {
                String hashKey = "res_" + soundReference;

                Integer soundId = soundPoolMap.get(hashKey);

                if (soundId==null) {
                    soundId = soundPool.load(context, soundReference, 1);
                    soundPoolMap.put(hashKey, soundId);
                } else {
                    if (getStreamID()!=0) {
                        soundPool.stop(getStreamID());
                    }
                    setStreamID(soundPool.play(soundId, 100f, 100f, 1, 0, 1.0f));
                }

            } catch (Exception e) {

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Log.e(LOGNAME, sw.toString());



            }

        }


    }

    /**
     * Tries the theme first; a 0 result (no theme, a theme without this sound, or an error) falls
     * back to the bundled sound. Returns the pool sample id, not the stream id, or 0 when neither
     * source has the sound.
     */
    public int playSound(String audioId, SoundTheme theme) {

        int soundId = 0;

        if (theme!=null) {
            soundId = playSoundByResource(audioId,theme);
        }

        if (soundId==0) {
            soundId = playSoundByReference(audioId);
        }

        return soundId;
    }

    int playSoundByReference(String audioId) {

        try {


            int soundReference = getSoundReference(audioId);

            if (soundReference!=-1) {

                String hashKey = "ref_" + soundReference;

                Integer soundId = soundPoolMap.get(hashKey);

                if (soundId==null) {

                    // Loads through a file descriptor, which is closed after load is called; a
                    // null descriptor returns 0 without caching.
                    AssetFileDescriptor fd  = context.getResources().openRawResourceFd(soundReference);

                    if (fd==null) {
                        return 0;
                    } else {
                        soundId = soundPool.load(fd,1);
                        soundPoolMap.put(hashKey, soundId);
                        fd.close();
                    }
                } else {
                    if (getStreamID()!=0) {
                        soundPool.stop(getStreamID());
                    }

                    setStreamID(soundPool.play(soundId, 100f, 100f, 1, 0, 1.0f));
                }

                return soundId;
            }
        } catch (Exception e) {

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e(LOGNAME, sw.toString());


        }

        return 0;
    }

    /**
     * A ResourceNotLoadedException means the theme lacks this sound and gives 0 without logging.
     * Other failures are logged and also give 0. The theme's resource name is appended to the
     * app's files directory path.
     */
    int playSoundByResource(String audioId, SoundTheme theme) {

        try{


            try{

                String audioResource = theme.getSoundResource(audioId);

                String hashKey = "pathRes_" + audioResource;

                Integer soundId = soundPoolMap.get(hashKey);

                if (soundId == null) {
                    soundId =  soundPool.load("/data/data/com.dranobex.android/files/" + audioResource, 1);
                    soundPoolMap.put(hashKey, soundId);
                } else {
                    if (getStreamID() != 0) {
                        soundPool.stop(getStreamID());
                    }

                    setStreamID(soundPool.play(soundId, 100f, 100f, 1, 0, 1.0f));
                }

                return soundId;

            } catch (ResourceNotLoadedException e) {
                return 0;
            }

        } catch (Exception e) {

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e(LOGNAME, sw.toString());


        }

        return 0;
    }

    /**
     * Static, so it holds no reference to the manager. It plays each sample as soon as loading
     * finishes, which is what makes the first request heard.
     */
    static class InternalOnLoadCompleteListener implements SoundPool.OnLoadCompleteListener{


        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

            soundPool.play(sampleId, 100f, 100f, 1, 0, 1.0f);

        }

    }

    /**
     * Locks the map while walking its values view, as iterating a synchronized map requires. Each
     * matching sample is unloaded and its cache entry removed, so the next request for it loads it
     * again.
     */
    public void removeSounds(Set<Integer> soundIds) {

        synchronized (soundPoolMap) {

            Iterator<Integer> iterator = soundPoolMap.values().iterator();

            while(iterator.hasNext()) {

                Integer soundId = iterator.next();

                if (soundIds.contains(soundId)) {
                    soundPool.unload(soundId);
                    iterator.remove();
                }
            }
        }
    }



}
