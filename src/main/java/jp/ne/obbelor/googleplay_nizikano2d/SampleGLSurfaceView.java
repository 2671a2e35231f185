/*
 * Shows a Live2D avatar on an OpenGL surface, using textures, a model and a motion pack fetched
 * over HTTP from the query parameters of Uri commands, with a file cache under the app's data
 * directory. change and switchState fill the avatar maps, and changeParts turns the textureList
 * templates into request URLs for only the slots whose path changed. AsyncHttpRequest downloads
 * those URLs in the background, hands textures to the GL thread through queueEvent, and loads the
 * model and motion data itself. While a load is pending the schedule field keeps the renderer from
 * drawing; onPostExecute sets part visibility, starts emotion 1 and clears the flag. A Timer, not
 * continuous rendering, requests each frame, and the renderer moves to the next emotion step each
 * time a motion finishes.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.android.UtOpenGL;
import jp.live2d.motion.EyeBlinkMotion;
import jp.live2d.motion.Live2DMotion;
import jp.live2d.motion.MotionQueueManager;
import jp.live2d.util.UtSystem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SampleGLSurfaceView extends GLSurfaceView {

    /**
     * Pairs each position of the "setting" query parameter with the key used in _moveFlag; the
     * order here is the order of the comma-separated values in that parameter, and the last pair
     * drives the bust parameter rather than a part.
     */
    private static final String[][] MOVE_LIST = { {"hair_acc1", "HairAcc1"},
                                                  {"hair_acc2", "HairAcc2"},
                                                  {"face_acc1", "FaceAcc1"},
                                                  {"face_acc2", "FaceAcc2"},
                                                  {"back_acc1", "BackAcc1"},
                                                  {"back_acc2", "BackAcc2"},
                                                  {"body_acc1", "BodyAcc1"},
                                                  {"body_acc2", "BodyAcc2"},
                                                  {"body_bust", "BodyBust"} };
    /**
     * Each entry is "setNo,query template": setNo below 1000 is a texture slot index into texs,
     * 1000 is the model and 3000 the motion pack. changeParts fills each [Name:fmt] token with the
     * format after the colon, e.g. Pose 5 with %04d becomes 0005.
     */
    private static final String[] textureList = { "0,type=0&key1=[Trophy:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "1,type=1&key1=[Front:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "2,type=2&key1=[BodyAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "3,type=3&key1=[BodyAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "4,type=4&key1=[HairAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "5,type=5&key1=[HairAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "6,type=6&key1=[Hair:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "7,type=7&key1=[FaceAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "8,type=8&key1=[FaceAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "9,type=9&key1=[Group:%d]&key2=[Skin:%d]&key3=[Face:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "10,type=10&key1=[Skin:%d]&key2=[Body:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "11,type=11&key1=[Hair:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "12,type=12&key1=[HairAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "13,type=13&key1=[HairAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "14,type=14&key1=[Body:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "15,type=15&key1=[BackAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "16,type=16&key1=[BackAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "17,type=17&key1=[BodyAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "18,type=18&key1=[BodyAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "19,type=19&key1=[Background:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "1000,type=1000&key1=[Pose:%04d]&key2=[Group:%d]&key3=[Height:%d]&flg1=[light:0]&ckey=[ckey:%s]",
                                                  "3000,type=3000&key1=[Pose:%04d]&flg1=[light:0]&ckey=[ckey:%s]", };
    /**
     * Maps a query parameter name to the _ava key it sets; change applies these after avatar_data,
     * so a single parameter wins over the positional list.
     */
    private static final String[][] CHANGE_LIST = { { "trophy", "Trophy" },
                                                    { "front", "Front" },
                                                    { "body", "Body" },
                                                    { "body_acc1", "BodyAcc1" },
                                                    { "body_acc2", "BodyAcc2" },
                                                    { "hair_acc1", "HairAcc1" },
                                                    { "hair_acc2", "HairAcc2" },
                                                    { "face_acc1", "FaceAcc1" },
                                                    { "face_acc2", "FaceAcc2" },
                                                    { "back_acc1", "BackAcc1" },
                                                    { "back_acc2", "BackAcc2" },
                                                    { "bg", "Background" },
                                                    { "hair", "Hair" },
                                                    { "face", "Face" },
                                                    { "skin", "Skin" },
                                                    { "group", "Group" },
                                                    { "height", "Height" },
                                                    { "pose", "Pose" } };
    /**
     * Positional names for the comma-separated avatar_data parameter; indexes 14 and 15 are the
     * extra face and hair values, which are reset to 0 when the list is too short to supply them.
     */
    private static final String[] _avatar_data = { "Trophy", "Front",
                                                   "Body", "BodyAcc1", "BodyAcc2",
                                                   "HairAcc1", "HairAcc2", "FaceAcc1", "FaceAcc2", "BackAcc1", "BackAcc2", 
                                                   "Background",
                                                   "Hair", "Face", "FaceEx", "HairEx" };
    
    /**
     * Prefix of the numbered effect part ids; ADD_EFFECT_NUM also sizes texs, so texture slots and
     * effect parts share the range 0 to 19.
     */
    private static final String ADD_EFFECT_SAF = "PARTS_EFFECT_";
    private static final int ADD_EFFECT_NUM = 20;
    
    private static final int SCHEDULE_NONE = 0;
    /**
     * Any nonzero value makes onDrawFrame skip drawing; change sets it and onPostExecute sets it
     * back to SCHEDULE_NONE.
     */
    private static final int SCHEDULE_WAIT = 1000;
    
    private Live2DModelAndroid live2DModel;
    private SampleGLRenderer renderer;
    private MotionQueueManager motionManager;
    private EyeBlinkMotion _eyeBlink;
    /**
     * Emotion number to its ordered list of step strings of the form
     * "motion:loop:blink:fade[:fadeZero]", read from the motion pack.
     */
    private SparseArray <String[]> _emotionList;
    /**
     * Motion number to the raw motion bytes that Live2DMotion.loadMotion parses.
     */
    private SparseArray <byte[]> _motionList;
    /**
     * GL texture id per slot, 0 when none; kept so a newly loaded model can be given the existing
     * textures and so old ids can be freed.
     */
    private int texs[] = new int[ADD_EFFECT_NUM];
    /**
     * Nonzero shows PARTS_SHY_001; _cheek2 drives PARTS_SWEAT the same way, and a nonzero _lip
     * animates the mouth.
     */
    private int _cheek1;
    private int _cheek2;
    private int _lip;

    private String _userAgent; 
    private String _avatarData; 
    
    /**
     * Chooses between the plain variant and the "_s" variant in the light token of each texture
     * template.
     */
    private boolean _imgLightState; 
    /**
     * Index of the current step within the current emotion list; the renderer advances it when a
     * motion finishes.
     */
    private int _emotionProgress;
    private int _emotionType;
    /**
     * Display state persisted in state.txt; 0 stops the frame timer and drawing.
     */
    private int _enable;

    private int _avatarType;
    private int _page;
    /**
     * Becomes 1 after a load with no network timeout; while it is 0 nothing is drawn and
     * switchState retries the load.
     */
    private int _loadResult;
    private int schedule;
    /**
     * Appended to every request path as nochache_live2d, so a new value changes every path and
     * forces a refetch.
     */
    private String _nochacheLive2d;
    
    /**
     * GL handle captured by the renderer callbacks so that TextureRunnable, which runs on the GL
     * thread, can create and delete textures.
     */
    private GL10      _gl;
    /**
     * Move flag per accessory: nonzero shows the moving part and zero shows the _OFF part; a
     * BodyBust of zero pins PARAM_BUST to 0.
     */
    private HashMap<String, Integer> _moveFlag;
    /**
     * Current avatar value per key; 0 for a part means it is absent, which also stops its texture
     * request.
     */
    private HashMap<String, Integer> _ava;
    /**
     * Cache key per textureList array index, filled from the ckey parameter.
     */
    private HashMap<Integer, String> _avaCacheKey;
    /**
     * Last requested path per setNo; changeParts queues a request only when the new path differs,
     * so this must hold an entry for every textureList key before changeParts runs.
     */
    private SparseArray<String>  _keep;
    /**
     * Pending [setNo, url] pairs built by changeParts and handed to one AsyncHttpRequest, after
     * which a fresh list is started.
     */
    private ArrayList<String[]> _requestList; 
    /**
     * Optional delegate that is told when a load starts and when it ends.
     */
    private Activity _app = null; 
    
    /**
     * Calls requestRender on a timer thread each period, because the view renders only when dirty;
     * null while paused.
     */
    private Timer timer;
    
    public SampleGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        _userAgent = "";
        _avatarData = "";
        _imgLightState = false;
        _emotionProgress = 0;
        _emotionType = 1;
        _enable = 0;
        _avatarType = 0;
        _page = 0;
        _loadResult = 0;
        _nochacheLive2d ="";
        
        _moveFlag = new HashMap<String, Integer>();
        _ava = new HashMap<String, Integer>();
        _avaCacheKey = new HashMap<Integer, String>();
        _keep = new SparseArray<String>();
        _requestList = new ArrayList<String[]>();

        this.timer = null;
        
        // setRenderer has to come before setRenderMode, because GLSurfaceView rejects a render
        // mode set before a renderer.
        renderer = new SampleGLRenderer();
        setRenderer(renderer);
        // From here on, frames are drawn only when requestRender is called, which the timer does.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        
        // Restores the saved state; the timer is started either way, and onDrawFrame checks
        // _enable itself.
        _enable = loadState();
        subResume();
    }

	public void setUserAgent(String ua)
	{
		_userAgent = ua;
	}

	/**
	 * Stops the frame timer; calling it again while already paused does nothing.
	 */
	public void subPause()
	{
		if (this.timer != null)
		{
			this.timer.cancel();
			this.timer = null;
		}
		
	}

	/**
	 * Starts the timer that requests a render every 33 ms.
	 */
	public void subResume()
	{
		// The null check keeps a second call from scheduling a second timer; a 33 ms period gives
		// roughly 30 frames per second.
		if (this.timer == null)
		{
			this.timer = new Timer();
	        this.timer.schedule( new TimerTask()
	        {
	            @Override
	            public void run()
	            {
	                requestRender();
	            }
	         }, 0, 33 );
		}
	}
	
	public int getState() {
        return _enable;
    }

    public int getPage() {
        return _page;
    }

    public int getAvatarType() {
        return _avatarType;
    }

    public int getLoadResult() {
        return _loadResult;
    }

    public int setPage(int page) {
        this._page = page;
        return _page;
    }
    
    public void setDelegate(Activity app) {
        this._app = app;
    }
    
    /**
     * Reads the saved state as an integer from state.txt, returning 0 when the file is missing,
     * empty or not a number.
     */
    public int loadState() {
        int   result  = 0;
        try {
            File file = new File(this.getContext().getApplicationInfo().dataDir + "/files/live2d/state.txt");
            FileInputStream fis = new FileInputStream(file);

            // バイト読み込み
    		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            char[] chars = new char[1024];
            // Only the first read is parsed, up to 1024 chars; saveState writes the file as one
            // short number.
            int size = reader.read(chars);
    		result = Integer.parseInt(new String(chars, 0, size));
    		reader.close();
        }
        catch(FileNotFoundException e) {
            // 何もしない
        }
        catch(Exception e) {
            result = 0;
        }
        return result;
    }
    
    /**
     * Applies a state command: updates the light choice, stores and persists the new state, pauses
     * or resumes the timer, and retries the load when the view is turned on before any load has
     * succeeded.
     */
    public void switchState(Uri uri){
        
        String strObj = uri.getQueryParameter("img_light_state");
        if (strObj != null) {
            if ((strObj.length() > 0) && (Integer.parseInt(strObj) != 0)) {
                this._imgLightState = true;
            } else {
                this._imgLightState = false;
            }
        }

        strObj = uri.getQueryParameter("state");
        // The state parameter must be present and numeric; the same string is also written to
        // disk.
        _enable = Integer.parseInt(strObj);

        saveState(strObj);
        if (getState()==0) {
            subPause();
        } else {
            subResume();
        }
        
        // Reloads only when the view is enabled and the last load timed out or never ran; a
        // successful earlier load is left in place.
        if (getState() == 1 && _loadResult == 0) {
            changeParts();
            new AsyncHttpRequest().execute(_requestList.toArray(new String[][] {}));
            // A fresh list is needed because the old one now belongs to the task.
            _requestList = new ArrayList<String[]>();
        }
    }
    
    /**
     * Writes the state string as the whole content of state.txt, creating the live2d directory
     * first; failures are ignored.
     */
    public void saveState(String state) {
        try {
            File file = new File(this.getContext().getApplicationInfo().dataDir + "/files/live2d");
            if (!file.exists()){
                file.mkdirs();
            }
            
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(this.getContext().getApplicationInfo().dataDir + "/files/live2d/state.txt"));
            out.write(state.getBytes());
            out.close();
        } catch (Exception e) {
        }
    }
    
	/**
	 * Applies cheek, lip and motion settings from the given URI.
	 */	
    public void motion(Uri uri){
        
        // The cheek values are read before number so that playMotion, which applies the cheek and
        // sweat opacities, sees the values from this same command; a missing parameter leaves the
        // old value.
        String strObj = uri.getQueryParameter("cheek_1");
        if (strObj != null) {
            _cheek1 = Integer.parseInt(strObj);
        }
        strObj = uri.getQueryParameter("cheek_2");
        if (strObj != null) {
            _cheek2 = Integer.parseInt(strObj);
        }
        strObj = uri.getQueryParameter("number");
        if (strObj != null) {
            playMotion(Integer.parseInt(strObj));
        }
        strObj = uri.getQueryParameter("lip");
        if (strObj != null) {
            _lip = Integer.parseInt(strObj);
        }
    }
    
	/**
     * Load Live2D model
     */	
    public void load(Uri uri) {
        // A first load also resets the page to 1 and clears the lip and cheek values that the Uri
        // does not supply.
        change(uri, true);
    }

    /**
     * Change Live2D model
     */	
    public void change(Uri uri) {
        change(uri, false);
    }
    
    /**
     * Toggled by the timeout parameter; while it is 0 the next fetches use a 1 ms read timeout
     * instead of 60 seconds.
     */
    int _time = 1;

	/**
	 * Change Live2D model
	 */	
    public void change(Uri uri, boolean firstTime) {

        // Blocks drawing until the load started at the end of this method finishes; the timeout
        // branch returns before any load starts, so the flag then stays set until a later change
        // completes.
        schedule = SCHEDULE_WAIT;
        
        if (firstTime) {
            this._page = 1;
            this._lip = 0;
        }

        String strObj = uri.getQueryParameter("cheek_1");
        if (strObj != null) {
            this._cheek1 = Integer.parseInt(strObj);
        } else if(firstTime) {
            this._cheek1 = 0;
        }
        strObj = uri.getQueryParameter("cheek_2");
        if (strObj != null) {
            this._cheek2 = Integer.parseInt(strObj);
        } else if(firstTime) {
            this._cheek2 = 0;
        }
        strObj = uri.getQueryParameter("img_light_state");
        if (strObj != null) {
            if ((strObj.length() > 0) && (Integer.parseInt(strObj) != 0)) {
                this._imgLightState = true;
            } else {
                this._imgLightState = false;
            }
        }

        strObj = uri.getQueryParameter("state");
        if (strObj != null && strObj.length() > 0) {
            this._avatarType = Integer.parseInt(strObj);
        }
        
        // Replaces the frame timer with one whose period is 1000/fps ms, e.g. fps 20 gives 50 ms.
        strObj = uri.getQueryParameter("fps");
        if (strObj != null && strObj.length() > 0) {
            if (this.timer != null)
            {
                this.timer.cancel();
                this.timer = null;
            }
            
            this.timer = new Timer();
            this.timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    requestRender();
                }
             }, 0, 1000 / Integer.parseInt(strObj));
        }

        // cache_date is in seconds while lastModified is in ms and is divided by 1000 first; every
        // cached file last modified before that time is deleted.
        strObj = uri.getQueryParameter("cache_date");
        if (strObj != null) {
            String base_path = this.getContext().getApplicationInfo().dataDir;
            File file = new File(base_path + "/files/live2d/resource");
            
            if (!file.exists())
            {
                file.mkdirs();
            }
            
            File[] files = file.listFiles();
            
            for(File f : files){
                long date1 = Long.parseLong(strObj);
                long date2 = f.lastModified() / 1000;
                if (date2 - date1 < 0) {
                    f.delete();
                }
            }
        }
        
        strObj = uri.getQueryParameter("timeout");
        if (strObj != null && strObj.length() > 0) {
            _time = (_time + 1) % 2;
            return;
        }
        
        // Values map to _avatar_data by position; a value that is not a number becomes 0, and
        // values beyond the 16 names are ignored.
        strObj = uri.getQueryParameter("avatar_data");
        if (strObj != null && strObj.length() > 0) {
            _avatarData = strObj;
            String[] list = strObj.split(",");
            for (int i = 0; i < _avatar_data.length; i++) {
                if (_avatar_data[i].length() > 0 && list.length > i) {
                    int num = 0;
                    try {
                        num = Integer.parseInt(list[i]);
                    } catch (Exception e) {
                        
                    }
                    this._ava.put(_avatar_data[i], num);
                }
            }
            // A list of 14 or fewer values supplies no FaceEx and a list of 15 or fewer supplies
            // no HairEx, so these are reset rather than kept from an earlier call.
            if (list.length <= 14) {
                this._ava.put(_avatar_data[14], 0);
            }
            if (list.length <= 15) {
                this._ava.put(_avatar_data[15], 0);
            }
        }

        strObj = uri.getQueryParameter("ckey");
        if (strObj != null && strObj.length() > 0) {
            // The -1 limit keeps trailing empty entries, so each key stays at the index of its
            // textureList entry.
            String[] list = strObj.split(",", -1);
            for (int i = 0; i < list.length; i++) {
                String tmp = list[i];
                this._avaCacheKey.put(i, tmp);
            }
        }
        
        strObj = uri.getQueryParameter("nochache_live2d");
        if (strObj != null && strObj.length() > 0) {
            this._nochacheLive2d = strObj;
        }
        
        // Applied after avatar_data, so these single parameters override it.
        for (int i = 0; i < CHANGE_LIST.length; i++) {
            strObj = uri.getQueryParameter(CHANGE_LIST[i][0]);
            if (strObj != null && strObj.length() > 0) {
                this._ava.put(CHANGE_LIST[i][1], Integer.parseInt(strObj));
            }
        }

        // Runs before setting is read; changeParts uses only _ava, the light state and the cache
        // keys.
        changeParts();
        
        strObj = uri.getQueryParameter("setting");
        // Values are positional over MOVE_LIST and must supply at least as many numbers as
        // MOVE_LIST has entries.
        if (strObj != null && strObj.length() > 0) {
            String[] list = strObj.split(",");
            for(int i = 0; i < MOVE_LIST.length; i++) {
                this._moveFlag.put(MOVE_LIST[i][1], Integer.parseInt(list[i]));
            }
        }
        
        // One task fetches every changed resource in list order; if the list is empty the task
        // still runs its completion steps.
        new AsyncHttpRequest().execute(this._requestList.toArray(new String[][]{}));
        this._requestList = new ArrayList<String[]>();
    }

	/**
	 * Trims the resource cache and resets the loaded texture paths.
	 */	 
    public void cache(Uri uri){
        String strObj = uri.getQueryParameter("size");
        if (strObj != null) {
            setCache(Integer.parseInt(strObj));
        }
        
        // Resetting every _keep entry to empty makes the next changeParts request every texture,
        // the model and the motion pack again.
        this._keep.clear();
        for (int i = 0; i < textureList.length; i++) {
            this._keep.put(Integer.parseInt(textureList[i].split(",")[0]), "");
        }
    }

    /**
     * Deletes cached resource files, newest first, once the running total of their sizes passes
     * cacheSize. Example: files of 30, 15 and 10 MB, newest first, with a 50 MB limit give totals
     * of 30, 45 and 55, so only the 10 MB file goes; deleted sizes still count, so every file
     * after the first overflow is deleted too.
     */
    public void setCache(int cacheSize) {
        String base_path = this.getContext().getApplicationInfo().dataDir;
        File file = new File(base_path + "/files/live2d/resource");
        
        if (!file.exists())
        {
            file.mkdirs();
        }
        
        File[] files = file.listFiles();
        
        if (files == null) return;
            
        ArrayList<File> list = new ArrayList<File>();

        for(File f : files){
            list.add(f);
        }

        // Sorts by last-modified time, newest first; connect touches files on cache hits, so
        // recently used files survive.
        Comparator<File> comparator = new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        };

        Collections.sort(list, comparator);
        
        int size = 0;
        
        for(File f : list){
            size += f.length();
               
            if (size > cacheSize) {
                f.delete();
            }
        }
    }

    /**
     * Background loader whose parameters are [setNo, url] pairs, handled in order on a worker
     * thread; the results are applied on the UI thread when it completes.
     */
    class AsyncHttpRequest extends AsyncTask<String[], Void, Integer> {

    	/**
    	 * Set by connect when the last fetch hit a socket timeout or a socket error; cleared at
    	 * the start of each connect.
    	 */
    	boolean _timeout;
    	
        /**
         * Returns a resource's bytes from the file cache, or else from an HTTP GET whose result is
         * then cached; returns null when the answer is not 200, is empty, has an unaccepted format
         * or fails.
         */
        protected byte[] connect(int setNo, String sURL) {

            String base_path = getContext().getApplicationInfo().dataDir;
            long now = System.currentTimeMillis();
            byte[] buffer = null;
            _timeout = false; 
            
            String cacheName = "";
            // The cache name is the part of the URL after "live2d/" with /, &, ? and = turned into
            // underscores, e.g. "a.php?k=1&t=2" becomes "a.php_k_1_t_2", so the whole query,
            // including the nochache_live2d value, is part of the name.
            int start = sURL.indexOf("live2d/");
            if (start >= 0)
            {
                cacheName = sURL.substring("live2d/".length() + start);
                cacheName = cacheName.replace("/", "_");
                cacheName = cacheName.replace("&", "_");
                cacheName = cacheName.replace("?", "_");
                cacheName = cacheName.replace("=", "_");
            }
            
            File file = new File(base_path + "/files/live2d/resource/" + cacheName);
            
            if (cacheName.length() > 0 && file.exists())
            {
                try {
                    FileInputStream in = new FileInputStream(file.getAbsoluteFile());
                    buffer = convert(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Touching the file marks it as recently used for the ordering in setCache.
                file.setLastModified(now);
            }
            else
            {
                try {
                    URL url = new URL(sURL);

                    HttpURLConnection http = (HttpURLConnection)url.openConnection();
                    http.setRequestMethod("GET");
                    http.setRequestProperty("User-Agent", _userAgent);
                    // The read timeout is 60 seconds, or 1 ms while _time is 0.
                    http.setReadTimeout( _time==0 ? 1 : 60 * 1000);
                    http.connect();
                    
                    if (http.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        InputStream in = http.getInputStream();
                        buffer = convert(in);
                        in.close();
                    }
                    
                    if (buffer != null) 
                    {
                        ImageType.Format format = ImageType.getFormat(buffer);
                        String str = format.toString();
                        
                        // The detected format name is compared with the five accepted ones; a
                        // buffer that fails the check is dropped and never cached.
                        if (
                             str != "png"
                            && str != "jpg"
                            && str != "gif"
                            && str != "moc"
                            && str != "mtn"
                           ) 
                        {
                            buffer = null;
                        }
                        
                        if (buffer != null) 
                        {
                            FileOutputStream out = new FileOutputStream(file.getAbsoluteFile());
                            out.write(buffer);
                            out.close();
                        }
                    }
                } catch (SocketTimeoutException e) { 
                	_timeout = true;
                } catch (SocketException e) {
                	_timeout = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            return buffer;
        }

        /**
         * Notifies the delegate and makes sure the cache directory exists, then loads each request
         * by setNo range: below 1000 a texture, 1000 to 1999 the model, and 2000 and above the
         * motion pack.
         */
        @Override
        protected Integer doInBackground(String[]... params) {
        	
        	String base_path = getContext().getApplicationInfo().dataDir;
        	if (_app != null) {
        	    ((Nizikano)_app).live2dStartLoad();
        	}
            File file = new File(base_path + "/files/live2d/resource");
            
            if (!file.exists())
            {
                file.mkdirs();
            }

            boolean isTimeout = false;
            for(int i = 0; i < params.length; i++){
                String[] param = params[i];
                int setNo = Integer.parseInt(param[0]);
                String sURL = param[1];
                
                byte[] buffer = connect(setNo, sURL);
                
                // A timed-out item is skipped entirely and marks the whole load as failed.
                if (_timeout) {
                	isTimeout = true;
                }
                else if (setNo < 1000)
                {
                    // A missing texture falls back to the transparent_dot.png asset, so the slot
                    // is replaced rather than left showing the previous image.
                    if (buffer == null)
                    {
                        try {
                            InputStream in = getContext().getAssets().open("transparent_dot.png");
                            buffer = convert(in);
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                                                    
                    // Creating a texture needs the GL context, so the work is queued to the GL
                    // thread instead of done here.
                    queueEvent(new TextureRunnable(setNo, buffer));
                }
                else if (setNo < 2000)
                {
                    if (buffer != null) 
                    {
                        // A new model starts with no textures, so the ids already created for each
                        // slot are attached again.
                        live2DModel = Live2DModelAndroid.loadModel(buffer);
                        
                        for (int j = 0; j < ADD_EFFECT_NUM; j++) {
                            if (texs[j] != 0) {
                                live2DModel.setTexture(j, texs[j]);
                            }
                        }
                    }
                }
                else
                {
                    // The emotion data is replaced for every motion-pack item, so a failed
                    // download leaves an empty list.
                    _emotionList = new SparseArray<String[]>();
                    if (buffer != null) {
                        // ISO-8859-1 maps each byte to one char, so char offsets equal byte
                        // offsets and getBytes with the same charset later gives back the exact
                        // bytes. The header reads "size#count#name,len#name,len#...", where size
                        // counts from just after the first '#', and the payloads follow the header
                        // in the same order.
                        String src = new String(buffer, StandardCharsets.ISO_8859_1);
                        int srcPos = 0;
                        int srcIndex = 0;
                        int srcHeadSize = 0;
                        int srcHeadNum = 0;
                        int allSize = 0;
                        String mtn_base = "";
                        String[] tmp2;
                        String tmp1;
                        int strStart;
                        int strEnd;
                        HashMap<String, String> mtn_map = new HashMap<String, String>();
                        
                        srcIndex = src.indexOf("#", srcPos);
                        srcHeadSize = Integer.parseInt(src.substring(srcPos, srcIndex));
                        // Adding the position just past the first '#' turns the count into the
                        // absolute start of the payloads. Example: "10#2#b,5#1,3#" has its first
                        // '#' at index 2, so 10 + 3 = 13, the header's full length; the first
                        // payload is bytes 13 to 18 and motion "1" is bytes 18 to 21.
                        srcHeadSize += (srcIndex + 1);
                        srcPos = srcIndex + 1;
                        
                        srcIndex = src.indexOf("#", srcPos);
                        srcHeadNum = Integer.parseInt(src.substring(srcPos, srcIndex));
                        srcPos = srcIndex + 1;
                        
                        srcIndex = src.indexOf("#", srcPos);
                        tmp1 = src.substring(srcPos, srcIndex);
                        srcPos = srcIndex + 1;
                        
                        // The first entry is the JSON description, decoded as UTF-8 from its byte
                        // range; its name is not used.
                        tmp2 = tmp1.split(",");
                        strStart = srcHeadSize + allSize;
                        strEnd = strStart + Integer.parseInt(tmp2[1]);
                        mtn_base = new String(buffer, strStart, strEnd - strStart, StandardCharsets.UTF_8);
                        allSize += Integer.parseInt(tmp2[1]);

                        // The remaining entries are motion payloads keyed by name, cut from the
                        // ISO-8859-1 string so that no byte is altered.
                        for (int index = 1; index < srcHeadNum; index++) {
                            srcIndex = src.indexOf("#", srcPos);
                            tmp1 = src.substring(srcPos, srcIndex);
                            srcPos = srcIndex + 1;
                            
                            tmp2 = tmp1.split(",");
                            strStart = srcHeadSize + allSize;
                            strEnd = strStart + Integer.parseInt(tmp2[1]);
                            mtn_map.put(tmp2[0], src.substring(strStart, strEnd));
                            allSize += Integer.parseInt(tmp2[1]);
                        }
                        
                        try {
                            Iterator<?> it;
                            JSONObject json = new JSONObject( mtn_base );
                            // "emotion" maps each emotion number to its array of step strings.
                            JSONObject json2 = json.getJSONObject( "emotion" );
    
                            it = json2.keys();
                            while(it.hasNext()) {
                                String name = (String)it.next();
                                JSONArray arr = json2.getJSONArray( name );
                                ArrayList<String> al = new ArrayList<String>();
                                for( int j = 0; j < arr.length(); j++ ) {
                                    al.add(arr.getString( j ));
                                }
                                String[] s = al.toArray(new String[0]);
                                _emotionList.put(Integer.parseInt(name), s);
                            }
    
                            _motionList = new SparseArray<byte[]>();
                            
                            // "motion" lists motion numbers; only numbers with a payload in the
                            // pack get an entry.
                            json2 = json.getJSONObject( "motion" );
                            
                            it = json2.keys();
                            while(it.hasNext()) {
                                String name = (String)it.next();
                                String str = mtn_map.get(name);
                                if (str != null) {
                                    buffer = str.getBytes(StandardCharsets.ISO_8859_1);
                                    _motionList.put(Integer.parseInt(name), buffer);
                                }
                            }
                        }
                         catch (Exception e) { }
                    }
                }
            }
            
            // After a timeout every _keep entry is cleared so the next changeParts requests
            // everything again, and _loadResult stays 0, which keeps the renderer idle and lets
            // switchState retry.
            if (isTimeout) {
                _loadResult = 0;
                _keep.clear();
                for (int i = 0; i < textureList.length; i++) {
                    _keep.put(Integer.parseInt(textureList[i].split(",")[0]), "");
                }
            } else {
                _loadResult = 1;
            }
            // The cache is trimmed to 50 MB (52,428,800 bytes) after each load.
            setCache(50 * 1024 * 1024);
            return 0;
        }

        /**
         * Runs on the UI thread after the loads: sets part visibility, starts emotion 1, tells the
         * delegate and lets drawing resume.
         */
        @Override
        protected void onPostExecute(Integer result) {
            changeEnd();
            playMotion(1);

            if (_app != null) {
                ((Nizikano)_app).live2d_End();
            }
            
            // Cleared last, so the renderer does not draw until visibility and the first motion
            // have been set.
            schedule = SCHEDULE_NONE;
        }
    }
    
    /**
     * Reads a stream to its end into a byte array, growing a buffer 1 MB at a time; returns null
     * for an empty stream or a read error. Example: a 2.5 MB stream grows the buffer from 1 MB to
     * 3 MB and returns exactly 2.5 MB.
     */
    public byte[] convert(InputStream input) {

        byte[] b = null;
        try {
            byte[] buffer = new byte[1 * 1024 * 1024];
            byte[] bufferAll = new byte[1 * 1024 * 1024];
            int inputSize = 0;
            int allSize = 0;
            BufferedInputStream bufInput = new BufferedInputStream(input);
    
            while((inputSize = bufInput.read(buffer)) > 0) {
                // Grows the buffer by 1 MB steps until the new chunk fits after the bytes already
                // held.
                while (bufferAll.length < allSize + inputSize) {
                    bufferAll = Arrays.copyOf(bufferAll, bufferAll.length + 1 * 1024 * 1024);
                }
                System.arraycopy(buffer, 0, bufferAll, allSize, inputSize);
                allSize += inputSize;
            }
    
            if (allSize > 0) {
                b = new byte[allSize];
                System.arraycopy(bufferAll, 0, b, 0, allSize);
            }
        } catch (Exception e) {
            b = null;
        }
        return b;
    }
    
    /**
     * Runs on the GL thread to swap the texture in one slot: frees the old id unless another slot
     * shares it, uploads the new image and attaches it to the model if one is loaded.
     */
    class TextureRunnable implements Runnable {

        int _setNo;
        byte[] _buffer;

        TextureRunnable(int setNo, byte[] buffer) {
            _setNo = setNo;
            _buffer = buffer;
        }

        public void run() {
            // Without a captured GL handle the slot is left unchanged.
            if (_gl != null) {
                int texNo = texs[_setNo];
    
                if (texNo != 0) {
                    int useCnt = 0;
                    // The count includes this slot itself, so a count of 1 means no other slot
                    // uses the id.
                    for (int i = 0; i < ADD_EFFECT_NUM; i++) {
                        if (texNo == texs[i]) {
                            useCnt++;
                        }
                    }
                    if (useCnt == 1) {
                        _gl.glDeleteTextures(1, new int[] {texNo}, 0);
                    }
                }
                if (_buffer != null) {
                    InputStream iS = new ByteArrayInputStream(_buffer);
                    if (iS != null) {
                        texNo = UtOpenGL.loadTexture(_gl, iS, true);
                        
                        if (live2DModel != null)
                        {
                            live2DModel.setTexture(_setNo, texNo);
                        }
                    }
                }
                
                texs[_setNo] = texNo;
            }
        }
    }

    /**
     * Starts the given emotion from its first step, after applying the cheek and sweat opacities.
     */
    public void playMotion(int number) {
        if (live2DModel != null) {
            live2DModel.setPartsOpacity("PARTS_SHY_001", _cheek1 == 0 ? 0.0f : 1.0f);
            live2DModel.setPartsOpacity("PARTS_SWEAT", _cheek2 == 0 ? 0.0f : 1.0f);
        }

        this._emotionType = number;
        _emotionProgress = 0;
        boolean isFadeZero = false;
        int effectCheck = 0;
        // Counts the effect parts present in the model; their presence changes how the step list
        // is started.
        if( live2DModel != null )
        {
            for( int i = 0; i < ADD_EFFECT_NUM; i++)
            {
                String effect = ADD_EFFECT_SAF + i;
                if (live2DModel.getPartsDataIndex(effect)>=0)
                {
                    effectCheck++;
                }
            }
        }
        if( effectCheck > 0 && _emotionList != null && _emotionList.get(this._emotionType) != null )
        {
            String[] p = _emotionList.get(this._emotionType);
            String[] params = p[_emotionProgress].trim().split(":");
            int no = Integer.parseInt(params[0]);
            // A first step with no fifth field, or with a fifth field of 0, whose motion is not 1
            // gets "1:1:1:0" put in front, and the longer list is stored back; the list then
            // starts with motion 1, so later calls do not add it again. A nonzero fifth field
            // instead makes the step play without fades.
            if( params.length < 5 || (params.length >= 5 && Integer.parseInt(params[4]) == 0) )
            {
                if( 1 != no )
                {
                    String str[] = {"1:1:1:0"};
                    String[] motions = new String[p.length + str.length];
                    System.arraycopy(str, 0, motions, 0, str.length);
                    System.arraycopy(p, 0, motions, str.length, p.length);
                    _emotionList.setValueAt(_emotionList.indexOfKey(this._emotionType), motions);
                }
            }
            else
            {
                isFadeZero = true;
            }
        }
    
        if (_emotionList != null) {
            String[] p = _emotionList.get(this._emotionType);
            if (p != null) {
                setMotion(p[_emotionProgress],isFadeZero);
            }
        }
    }
    /**
     * Plays one step of the form "motion:loop:blink[:fade]": blink 1 keeps an eye-blink
     * controller, loop 0 makes the motion loop, and fade 1 or isFadeZero removes the fade in and
     * out. Any motion except 1 shows the effect parts, and motion 1 hides them.
     */
    public void setMotion(String src, boolean isFadeZero) {
        String[] params = src.split(":");
        
        if (Integer.parseInt(params[2]) == 1) {
            if (_eyeBlink == null) {
                _eyeBlink = new EyeBlinkMotion();
            }
        }
        else
        {
            if (_eyeBlink != null)
            {
                _eyeBlink = null;
            }
        }
        
        int no = Integer.parseInt(params[0]);
        // An unknown motion number changes only the blink state.
        if (_motionList.get(no) != null) 
        {
            if( live2DModel != null )
            {
               float alpha = (1 != no)?1.0f:0;
               for( int i = 0; i < ADD_EFFECT_NUM; i++)
               {
                   String effect = ADD_EFFECT_SAF + i;
                   if (live2DModel.getPartsDataIndex(effect)>=0)
                   {
                       live2DModel.setPartsOpacity(effect,alpha);
                   }
               }
            }
            
            Live2DMotion motion = Live2DMotion.loadMotion(_motionList.get(no));
            // A loop field of 0 means loop; 1 plays once, so the queue manager reports it finished
            // and the renderer moves to the next step.
            motion.setLoop(Integer.parseInt(params[1]) == 0);
            
            // A fade field that is not a number is ignored.
            if (params.length >= 4) {
                try {
                    if (Integer.parseInt(params[3]) == 1) {
                        motion.setFadeIn(0);
                        motion.setFadeOut(0);
                    }
                } catch (NumberFormatException e) {}
            }
            if( isFadeZero )
            {
                motion.setFadeIn(0);
                motion.setFadeOut(0);
            }
            motionManager.startMotion(motion, false);
        }
    }

    /**
     * Sets part visibility from the avatar values: an accessory shows its moving part when
     * equipped with a nonzero move flag, its _OFF part when equipped with a flag of 0, and neither
     * part when its value is 0; the effect parts start hidden.
     */
    public void changeEnd() {
        if (live2DModel != null) {
            live2DModel.setPartsOpacity("PARTS_TROPHY", _ava.get("Trophy") != 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_FRONT_ACC", _ava.get("Front") != 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_BODY_ACC1", _ava.get("BodyAcc1") != 0 && _moveFlag.get("BodyAcc1") != 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_BODY_ACC1_OFF", _ava.get("BodyAcc1") != 0 && _moveFlag.get("BodyAcc1") == 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_BODY_ACC2", _ava.get("BodyAcc2") != 0 && _moveFlag.get("BodyAcc2") != 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_BODY_ACC2_OFF", _ava.get("BodyAcc2") != 0 && _moveFlag.get("BodyAcc2") == 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_HAIR_ACC1", _ava.get("HairAcc1") != 0 && _moveFlag.get("HairAcc1") != 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_HAIR_ACC1_OFF", _ava.get("HairAcc1") != 0 && _moveFlag.get("HairAcc1") == 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_HAIR_ACC2", _ava.get("HairAcc2") != 0 && _moveFlag.get("HairAcc2") != 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_HAIR_ACC2_OFF", _ava.get("HairAcc2") != 0 && _moveFlag.get("HairAcc2") == 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_FACE_ACC1", _ava.get("FaceAcc1") != 0 && _moveFlag.get("FaceAcc1") != 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_FACE_ACC1_OFF", _ava.get("FaceAcc1") != 0 && _moveFlag.get("FaceAcc1") == 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_FACE_ACC2", _ava.get("FaceAcc2") != 0 && _moveFlag.get("FaceAcc2") != 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_FACE_ACC2_OFF", _ava.get("FaceAcc2") != 0 && _moveFlag.get("FaceAcc2") == 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_BACK_ACC1", _ava.get("BackAcc1") != 0 && _moveFlag.get("BackAcc1") != 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_BACK_ACC1_OFF", _ava.get("BackAcc1") != 0 && _moveFlag.get("BackAcc1") == 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_BACK_ACC2", _ava.get("BackAcc2") != 0 && _moveFlag.get("BackAcc2") != 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_BACK_ACC2_OFF", _ava.get("BackAcc2") != 0 && _moveFlag.get("BackAcc2") == 0 ? 1 : 0);
            live2DModel.setPartsOpacity("PARTS_SHY_001", _cheek1 == 0 ? 0.0f : 1.0f);
            live2DModel.setPartsOpacity("PARTS_SWEAT", _cheek2 == 0 ? 0.0f : 1.0f);
            
            for( int i = 0; i < ADD_EFFECT_NUM; i++)
            {
                String effect = ADD_EFFECT_SAF + i;
                if (live2DModel.getPartsDataIndex(effect)>=0)
                {
                    live2DModel.setPartsOpacity(effect,0.0f);
                }
            }
        }
    }
    
    /**
     * Builds the request URL for each textureList entry, skipping any entry that refers to a part
     * whose value is 0 and any whose path matches the one last requested for its setNo. Example:
     * entry 14 with Body 3, Skin 2, light off and cache key "k" gives
     * "type=14&key1=3&key2=2&flg1=&ckey=k" before the nochache value is added.
     */
    public void changeParts() {
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");

        for (int i = 0; i < textureList.length; i++) {
            String[] param = textureList[i].split(",");
            boolean cancel = false;
            String path = param[1];

            // The matcher is rebuilt after each replacement, because the path it was scanning has
            // changed.
            for (Matcher matcher = pattern.matcher(path); matcher.find(); matcher = pattern.matcher(path)) {
                String item = matcher.group();
                String[] parts = item.substring(1, item.length() - 1).split(":");
                String skey = parts[0];
                // The light token becomes "_s" when the light state is on, and is removed
                // otherwise.
                if (skey.equals("light")) {
                    String tag = "";
                    if (_imgLightState) {
                        tag = "_s";
                    }
                    path = path.replace(item, tag);
                } else if (skey.equals("ckey")) {
                    String buf = "";
                    if (this._avaCacheKey.get(i) != null) {
                        buf = this._avaCacheKey.get(i);
                    }
                    path = path.replace(item, buf);
                } else {
                    // A zero value cancels the whole entry, but its remaining tokens are still
                    // filled.
                    if (_ava.get(skey) == 0) {
                        cancel = true;
                    }
                    String buf = String.format(parts[1], _ava.get(skey));
                    
                    // For Face, a different nonzero FaceEx is appended after an underscore, e.g.
                    // Face 4 and FaceEx 7 give "4_7".
                    if ((skey != null) && ("Face".equals(skey))) {
                        if ((_ava.get("FaceEx") != null) && (_ava.get("FaceEx") != 0) && (!_ava.get("Face").equals(_ava.get("FaceEx")))) {
                            buf += "_" + String.format(parts[1], _ava.get("FaceEx"));
                        }
                    } else if ((i == 11 ) && (skey != null) && ("Hair".equals(skey))) {
                        // Only entry 11 swaps Hair for a different nonzero HairEx; entry 6 keeps
                        // Hair.
                        if ((_ava.get("HairEx") != null) && (_ava.get("HairEx") != 0) && (!_ava.get("Hair").equals(_ava.get("HairEx")))) {
                            buf = String.format(parts[1], _ava.get("HairEx"));
                        }
                    }
                
                    path = path.replace(item, buf);
                }
            }

            if (!cancel) {
                path += "&nochache_live2d=" + _nochacheLive2d;
                // The new path is compared with the one recorded for this setNo, so an unchanged
                // resource is not fetched again.
                if (this._keep.get(Integer.parseInt(param[0])).compareTo(path) != 0) {
                    this._keep.put(Integer.parseInt(param[0]), path);
                    // The URL joins the stored avatar_data string and the filled path.
                    String buf = String.format("http://%s/img/php/live2d/app_get_resouce2.php?key5=%s&%s", "app.avatar-service.example", this._avatarData, path);
                    this._requestList.add(new String[] {param[0], buf});
                }
            }
        }
    }
    
    /**
     * Draws frames and captures the GL handle; it draws only when the view is enabled, a load has
     * succeeded and no load is pending.
     */
    class SampleGLRenderer implements GLSurfaceView.Renderer {
        int _cheek1_test = 0;
        int _cheek2_test = 0;
        
        public void onDrawFrame(GL10 gl) {
            
            if( _cheek1_test != _cheek1 || _cheek2_test != _cheek2 )
            {
                _cheek1_test = _cheek1;
                _cheek2_test = _cheek2;
            }
            if (gl != _gl) {
                _gl = gl;
            }

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            gl.glEnable(GL10.GL_BLEND);
            // Blending with ONE and ONE_MINUS_SRC_ALPHA expects colours with premultiplied alpha.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_CULL_FACE);

            // Returning after the clear leaves a frame of the clear colour, which onSurfaceChanged
            // sets to white.
            if (_enable == 0) {
                return;
            }

            if (_loadResult == 0) {
                return;
            }
            
            if (schedule != SCHEDULE_NONE) return;

            if (live2DModel != null) {
                motionManager.updateParam(live2DModel);

                // When a step finishes, the next step of the current emotion plays. Past the end,
                // emotion 1 restarts at step 1 when the model has effect parts and at step 0
                // otherwise, and having effect parts always makes the step play without fades.
                if (motionManager.isFinished()) {
                    _emotionProgress++;

                    int effectCheck = 0;
                    if( live2DModel != null )
                    {
                        for( int i = 0; i < ADD_EFFECT_NUM; i++)
                        {
                            String effect = ADD_EFFECT_SAF + i;
                            if (live2DModel.getPartsDataIndex(effect)>=0)
                            {
                                effectCheck++;
                            }
                        }
                    }
                    
                    String[] p = _emotionList.get(_emotionType);
                    if (p == null || _emotionProgress >= p.length) {
                        _emotionType = 1;
                        p = _emotionList.get(_emotionType);
                        if( effectCheck != 0 )
                        {
                            _emotionProgress = 1;
                        }
                        else
                        {
                            _emotionProgress = 0;
                        }
                    }
                    boolean isFadeZero = effectCheck > 0;
                    setMotion(p[_emotionProgress],isFadeZero);
                }

                if (_lip != 0) {
                    // The mouth opening follows 0.5·sin(t)+0.5, which stays between 0 and 1; t
                    // advances 0.02 per ms, so one cycle takes about 314 ms.
                    double t = (UtSystem.getUserTimeMSec() / 100.0) * 2.0;
                    live2DModel.setParamFloat("PARAM_MOUTH_OPEN_Y", (float) (0.5 * Math.sin(t) + 0.5));
                }
                
                // Set after the motion update, so a flag of 0 overrides whatever the motion wrote
                // for the bust.
                if (_moveFlag.get("BodyBust") == 0) {
                    live2DModel.setParamFloat("PARAM_BUST", 0.0f);
                }
                
                live2DModel.setGL(gl);
                
                if (_eyeBlink != null)
                {
                    _eyeBlink.setParam(live2DModel);
                }
                
                try {                    
                    // A failure in update or draw stops the frame timer, so no more frames are
                    // requested.
                    live2DModel.update();
                    live2DModel.draw();
                } catch (Exception e) {
                    subPause();
                }
            }
        }

        /**
         * Limits the viewport to a 320:427 aspect, centred horizontally when the surface is wider,
         * and maps x to 0..640 with y growing downward. Example: 1920×1080 gives a width of
         * 1080·320/427 = 809, an offset of (1920−809)/2 = 555, and a y range of 0 to 854.
         */
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (gl != _gl) {
                _gl = gl;
            }
            
            int mx = 0;
            if (width >= (height * 320 / 427)) {
                mx = (width - (height * 320 / 427)) / 2;
                width = (height * 320 / 427);
            }
            
            gl.glClearColor(1, 1, 1, 1);
            gl.glViewport(mx, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            float modelWidth = 640f;
            gl.glOrthof(0 * modelWidth, 1 * modelWidth, (height * modelWidth / width), 0, 0.5f, -0.5f);
        }

        /**
         * Runs when a GL context is created: empties every requested path so all resources are
         * fetched again, zeroes every avatar value and move flag, drops the model and creates a
         * new motion queue.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (gl != _gl) {
                _gl = gl;
            }
            
            for (int i = 0; i < textureList.length; i++) {
                _keep.put(Integer.parseInt(textureList[i].split(",")[0]), "");
            }
            
            for (int i = 0; i < CHANGE_LIST.length; i++) {
                _ava.put(CHANGE_LIST[i][1], 0);
            }
            for(int i = 0; i < MOVE_LIST.length; i++) {
                _moveFlag.put(MOVE_LIST[i][1], 0);
            }

            live2DModel = null;
            motionManager = new MotionQueueManager();
        }
    }
    
    
}
