/*
 * Plays game audio through two mechanisms: background music uses AudioClip objects, and short
 * effects use one shared SoundPool. Each sound is addressed by an int id returned from
 * SoundCreate. All state is static and shared. Per-id maps hold each sound's kind, state, volume
 * percent and playback handle, and g_curBGM and g_curEFT mark one current sound per kind. Callers
 * create a sound, play, pause, resume or stop it, and finally destroy it; stopping or destroying
 * the current sound makes FindCurSound elect another playing one of that kind.
 */
package com.daldavel.wrapper;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SoundManager {
    /**
     * Values kept in stateMap and returned by GetCurrentState, which gives -1 instead for ids that
     * are not registered.
     */
    public static final int STATE_PLAY  = 0;
    public static final int STATE_STOP  = 1;
    public static final int STATE_PAUSE = 2;

    /**
     * Kind of each id in streamTypeMap: TYPE_STREAM ids are AudioClip music, TYPE_NONSTREAM ids
     * are SoundPool effects.
     */
    private static final int TYPE_STREAM = 1;
    private static final int TYPE_NONSTREAM = 2;

    /**
     * Current music and effect ids, or -1 when there is none; SoundPlay sets them and FindCurSound
     * re-elects them.
     */
    private static int g_curBGM = -1;
    private static int g_curEFT = -1;
    /**
     * Default volume percents given to newly created sounds of each kind; SetVolume updates them
     * and no clamp to 0..100 is applied.
     */
    private static int g_volBGM = 100;
    private static int g_volEFT = 100;

    /**
     * One pool shared by every effect: at most 12 streams play at once on the music stream, and
     * the sample ids from load serve as effect ids.
     */
    private static SoundPool soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);

    /**
     * All maps are keyed by the id from SoundCreate; an id counts as registered exactly while
     * streamTypeMap holds it, which is what every public method checks first.
     */
    private static HashMap<Integer, Integer> streamTypeMap = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> stateMap = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> volumeMap = new HashMap<Integer, Integer>();
    /**
     * Id to playback handle: the same id for music, the SoundPool stream id for effects. Insertion
     * order lets FindCurSound prefer the earliest entry still playing; an entry lives from
     * SoundPlay until SoundStop or SoundDestroy.
     */
    private static HashMap<Integer, Integer> playingMap = new LinkedHashMap<Integer, Integer>();

    private static HashMap<Integer, AudioClip> clipMap = new HashMap<Integer, AudioClip>();

    private static Activity activity = null;

    private static SoundManager soundManager = new SoundManager();
    /**
     * Next music id; it starts at 1000 and only grows, so destroyed music ids are not handed out
     * again.
     */
    private static int AUDIO_CLIP_INDEX = 1000;

    private WrapperData wrapperData = WrapperData.getInstance();

    public static SoundManager getInstance() {
        return soundManager;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Loads a file and registers it, returning its id or -1. The asset path is GAME_ASSETS_PATH, a
     * slash, fileName and RES_NAME_APPEND, so "bgm1" opens "common/game_res/bgm1.jpg". If that
     * throws IOException, the bare fileName is tried under the package's SND folder on external
     * storage instead.
     */
    public int SoundCreate(String fileName, boolean isBgm) {
        int id = -1;
        AssetFileDescriptor afd = null;
        try {
            id = -1;
            try {
                AssetManager mgr =  WrapperData.getInstance().getAssetManager();
                afd = mgr.openFd(WrapperData.GAME_ASSETS_PATH + "/" + fileName + WrapperData.RES_NAME_APPEND);

                if (isBgm)
                {
                	AudioClip clip;
                	clip = new AudioClip(activity, afd);
                	// The first clip gets 1000, the next 1001, and so on.
                	id = AUDIO_CLIP_INDEX++;
                	clipMap.put(id, clip);
                }
                else
                {
                	id = soundPool.load(afd, 1);
                }
            }
            catch (IOException e) {
            	try {
                	String packageName = wrapperData.getPackageName();
                	String externalDir = "/sdcard/Android/data/" + packageName + "/files/SND/";  //getExternalFilesDir
                	if(isBgm) {
                	    File audioClip = new File(externalDir + fileName);	
                		FileInputStream fis = new FileInputStream(audioClip);
                		AudioClip clip;	
                		clip = new AudioClip(activity, fis.getFD());
                		fis.close();
                		id = AUDIO_CLIP_INDEX++;
                		clipMap.put(id, clip);
                	}
                	else {	
	                	id = soundPool.load(externalDir + fileName, 1);
                	}
                }
                catch(IOException e1) {
                	e1.printStackTrace();
                	// Both sources failed, so nothing is registered; the finally block still
                	// closes an asset descriptor if one was opened.
                	return -1;
                }
            }
        }
        finally {
            if (afd != null) {
                try { afd.close(); }
                catch (IOException e) { e.printStackTrace(); }
            }
        }

        streamTypeMap.put(id, isBgm ? TYPE_STREAM : TYPE_NONSTREAM);
        // The state starts as STATE_STOP until the first play, pause or stop.
        stateMap.put(id, STATE_STOP);
        // New sounds take the current default of their kind, not a per-call volume.
        volumeMap.put(id, isBgm ? g_volBGM : g_volEFT);

        return id;
    }

    /**
     * Releases an id's clip or pool sample and drops it from every map, returning -1 for unknown
     * ids. The map entries go before FindCurSound runs, because FindCurSound unboxes
     * streamTypeMap.get for each playing id and must not meet the destroyed one.
     */
    public int SoundDestroy(int id) {
        boolean curUpdate = false;
        boolean isBGM = false;
        if(!streamTypeMap.containsKey(id)) {
            return -1;
        }
        int type = streamTypeMap.get(id);
        if (type == TYPE_STREAM)
        {
        	isBGM = true;
            if (g_curBGM == id) {
                curUpdate = true;
            }
            
            AudioClip clip = clipMap.get(id);
            
            clip.release();
            clipMap.put(id, null);
    	}
        else
        {
            if (g_curEFT == id) {
                curUpdate = true;
            }
        	
            soundPool.unload(id);
        }
            
        volumeMap.remove(id);
        if(playingMap.containsKey(id)) {
            playingMap.remove(id);
        }
        streamTypeMap.remove(id);
        stateMap.remove(id);

        if (curUpdate == true) {
            FindCurSound(isBGM);
        }
        return 0;
    }


    /**
     * Starts an id and records it as current for its kind. Volume is the stored percent over 100,
     * so 80 gives 0.8, and it drops to 0 while the app is not running. A music clip is only
     * started while the app runs, yet the id is still marked playing and current.
     */
    public int SoundPlay(int id, boolean isLoop) {
        if(!streamTypeMap.containsKey(id)) {
            return -1;
        }

        float vol = volumeMap.get(id)/(float)100;
        if (!(WrapperData.getInstance().isAppRunning()))
        {
            vol = 0f;
        }

        int playId = id;
        if (streamTypeMap.get(id) == TYPE_STREAM) {
            AudioClip clip = clipMap.get(id);
            if (WrapperData.getInstance().isAppRunning())
            {
            	if (isLoop)
            	{
                	clip.loop(vol);
            	}
            	else
            	{
            		clip.play(vol);
            	}
            }
            g_curBGM = id;
		}
        else {
        	if (isLoop)
        	{
	            // SoundPool.play takes left and right volume, priority 1, loop -1 to repeat until
	            // stopped, and rate 1; it returns the stream id kept as playId.
	            playId = soundPool.play(id, vol, vol, 1, -1, 1);
        	}
        	else
        	{
	            // Priority 0 and loop 0 play the effect once.
	            playId = soundPool.play(id, vol, vol, 0, 0, 1);
        	}
            g_curEFT = id;
        }
        // Playing an id again keeps its first position in the LinkedHashMap but replaces its
        // handle with the newest stream id.
        playingMap.put(id, playId);
        stateMap.put(id, STATE_PLAY);
        return 0;
    }

    /**
     * Pauses an id with a playback entry; the entry stays, so the id can be resumed or stopped,
     * but FindCurSound skips it while its state is STATE_PAUSE.
     */
    public int SoundPause(int id) {
        if(!streamTypeMap.containsKey(id)) {
        	return -1;
        }
        if(!playingMap.containsKey(id)) {
        	return -1;
        }

        if(streamTypeMap.get(id) == TYPE_STREAM) {
            AudioClip clip = clipMap.get(id);
            clip.pause();
        }
        else {
            int playId = playingMap.get(id);
            soundPool.pause(playId);
        }
        stateMap.put(id, STATE_PAUSE);
        return 0;
    }
    
    public int SoundResume(int id) {
    	if(!streamTypeMap.containsKey(id)) {
    		return -1;
    	}
        if(!playingMap.containsKey(id)) {
        	return -1;
        }

        // Music gets its stored percent reapplied before resuming; effects resume with the volume
        // their stream already had.
        float vol = ((float)volumeMap.get(id))/100;

        if(streamTypeMap.get(id) == TYPE_STREAM) {
            AudioClip clip = clipMap.get(id);
            clip.setVolume(vol);
            clip.resume();
        }
        else {
            int playId = playingMap.get(id);
            soundPool.resume(playId);
        }
        stateMap.put(id, STATE_PLAY);
        return 0;
    }

    /**
     * Stops an id, forgets its handle, then re-elects the current sound of the same kind, which
     * may leave g_curBGM or g_curEFT at -1.
     */
    public int SoundStop(int id) {
        if(!streamTypeMap.containsKey(id)) {
        	return -1;
        }
        if(!playingMap.containsKey(id)) {
        	return -1;
        }
        boolean isBGM = false;

        if(streamTypeMap.get(id) == TYPE_STREAM) {
           	isBGM = true;
            AudioClip clip = clipMap.get(id);
            clip.stop();
        }
        else {
            if (playingMap.get(id) != null) {
                int playId = playingMap.get(id);
                soundPool.stop(playId);	
            }
        }
        playingMap.remove(id);
        stateMap.put(id, STATE_STOP);
        FindCurSound( isBGM );
        return 0;
    }

    /**
     * Only checks registration: 0 if the id exists, -1 otherwise.
     */
    public int SoundPrepare(int id) {
        if(!streamTypeMap.containsKey(id)) {
        	return -1;
        }

        return 0;
    }

    public int GetCurrentPlaying(boolean isBGM){
        if (isBGM == true) {
            return g_curBGM;
        }
        else {
            return g_curEFT;
        }
    }

    public void StopCurrent(boolean isBGM){
        int id;
        if(isBGM == true) {
            id = g_curBGM;
        }
        else {
            id = g_curEFT;
        }
        if (id < 0) {
            return;
        }

        SoundStop(id);
        return;
    }

    /**
     * Repeats StopCurrent until no current id remains; each SoundStop removes one id from
     * playingMap and re-elects, so the loop ends when FindCurSound finds no playing id of that
     * kind.
     */
    public void StopAll(boolean isBGM){
        if(isBGM == true){
            while(g_curBGM != -1) {
                StopCurrent(isBGM);
            }
        }
        else{
            while(g_curEFT != -1) {
                StopCurrent(isBGM);
            }
        }
        return;
    }


    public int GetVolume(boolean isBGM){
        if(isBGM == true){
            return g_volBGM;
        }
        else{
            return g_volEFT;
        }
    }

    /**
     * Gives every registered sound of one kind this percent and makes it the default for later
     * SoundCreate calls. Only ids with a playback entry change at once, paused ones included;
     * SetVolume(50, false) sets 0.5 on each tracked effect stream.
     */
    public int SetVolume(int soundVolume, boolean isBGM){
        int nType;
        float vol = (float)soundVolume/100;

        //setting volume class
        if(isBGM == true){
            nType = TYPE_STREAM;
        }
        else{
            nType = TYPE_NONSTREAM;
        }

        //setting sound volume lists
        Object[] sndIDList;
        sndIDList = streamTypeMap.keySet().toArray();

        //set all sound with class
        for(int i = 0; i < sndIDList.length; i++){
            int sndID = (Integer)sndIDList[i];
            if(streamTypeMap.get(sndID) == nType){
                volumeMap.put(sndID, soundVolume);

                if(playingMap.containsKey(sndID)){
                    int pID = playingMap.get(sndID);
                    if(isBGM == true){
                        clipMap.get(sndID).setVolume(vol);
                    }
                    else{
                        soundPool.setVolume(pID, vol, vol);
                    }
                }
            }
        }

        //setting default volume
        if(isBGM == true){
            g_volBGM = soundVolume;
        }
        else{
            g_volEFT = soundVolume;
        }
        return 0;
    }


    public int SoundGetVolume(int nID){
        if(streamTypeMap.containsKey(nID) == false){
            return -1;
        }
        return volumeMap.get(nID);
    }

    /**
     * Stores one id's percent and, if it has a playback entry, applies percent/100 to its clip or
     * stream at once; returns -1 for unknown ids.
     */
    public int SoundSetVolume(int nID, int nVolume){
        float vol = (float)nVolume/100;

        if(streamTypeMap.containsKey(nID) == false){
            return -1;
        }

        volumeMap.put(nID, nVolume);

        if(playingMap.containsKey(nID)){
            int pID = playingMap.get(nID);

            if(streamTypeMap.get(nID) == TYPE_STREAM){
                clipMap.get(nID).setVolume(vol);
    	    }
            else{
                soundPool.setVolume(pID, vol, vol);
            }
        }
        return 0;
    }


    /**
     * Sets the current id of one kind to the first playingMap entry of that kind, in insertion
     * order, whose state is STATE_PLAY, or to -1 if there is none.
     */
    public void FindCurSound(boolean bPlayingBGM){
        //setting sound id list
        Object[] sndIDList = playingMap.keySet().toArray();

        if(bPlayingBGM == true){
            g_curBGM = -1;
            for(int  i = 0; i < sndIDList.length; i++){
                int soundID = (Integer)sndIDList[i];
                if(streamTypeMap.get(soundID) == TYPE_STREAM){//BGM
                    if(GetCurrentState(soundID) == STATE_PLAY){
                        g_curBGM = soundID;
                        break;
                    }
                }
            }
        }
        else{
            g_curEFT = -1;
            for(int  i = 0; i < sndIDList.length; i++){
                int soundID = (Integer)sndIDList[i];
                if(streamTypeMap.get(soundID) == TYPE_NONSTREAM){//Effect
                    if(GetCurrentState(soundID) == STATE_PLAY){
                        g_curEFT = soundID;
                        break;
                    }
                }
            }
        }
        return;
    }

    public int GetCurrentState(int id){
        if( false == stateMap.containsKey(id) ){
            return -1;
        }

        return stateMap.get(id).intValue();
    }
}
