/*
 * Persists app settings in several named SharedPreferences files, one per group of settings:
 * session options, saved user entries, extension components, resolution, orientation, zoom,
 * storage path and log settings. Getters read with per-key defaults, so callers see a complete map
 * even when nothing was saved. Setters write one key and commit it synchronously. Two pieces of
 * static state are shared: the lazily built session-defaults map, and the orientation cache
 * (orientationMap with cfgOrientation), which getOrientationData must fill before
 * setOrientationData is called or getOrientation reports a stored choice. getGNESLPath resolves
 * and remembers a base working directory, and the sync and log folders are created under it.
 */
package com.lanlero.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;

import gnway.rdp.gnway.tkpro.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GNSharedPreferences {

    /**
     * Session-option defaults, null until ConversationStatusDefaultMap builds them; both session
     * getters read them, and being public, other code can read the same defaults.
     */
    static public Map<String, String> csStatusDefaultMap = null;

    /**
     * Builds the defaults only once; later calls leave the existing map alone. Every value is a
     * string, numbers such as the zoom rate "3" included, because the session store holds each
     * option as a string.
     */
    private static void ConversationStatusDefaultMap() {
        if (csStatusDefaultMap == null) {
            csStatusDefaultMap = new HashMap<String, String>();
            csStatusDefaultMap.put("audio", "false");// Audio
            csStatusDefaultMap.put("exit_before", "true");//Exit before the session is complete.
            csStatusDefaultMap.put("screen_disconnect", "true");//Automatic disconnection of inactive screens
            csStatusDefaultMap.put("force_reconn_session", "false");//Mandatory automatic reconnection of failed sessions
            csStatusDefaultMap.put("reconn_session", "true");//Automatic reconnection of failed sessions
            csStatusDefaultMap.put("display_login_bg", "false");//Display the login background.
            csStatusDefaultMap.put("start_clipboard", "false");//Enable remote clipboard
            csStatusDefaultMap.put("auto_kb_display", "true");
            csStatusDefaultMap.put("auto_kb_hide", "true");
            csStatusDefaultMap.put("repeat_scan", "true");// Multiple scanning
            csStatusDefaultMap.put("virtual_mouse", "true");//Using virtual mouse control
            csStatusDefaultMap.put("clickscale", "false");//Double tap to zoom in
            csStatusDefaultMap.put("scalerate", "3");//Zoom rate
            csStatusDefaultMap.put("gesture_type", "0");//Gesture interaction method
        }
    }

    static public Map<String, String> getConversationStatus(Context context) {
        SharedPreferences ConversationStatus = context.getSharedPreferences(ConversationStatusFile, Context.MODE_PRIVATE);

        Map<String,String>   map;
        // Starts from every stored entry, so keys that have no default are passed through as well.
        map=(Map<String, String>) ConversationStatus.getAll();
        ConversationStatusDefaultMap();
        try{
            // Overlays each defaulted key with its stored value, or with the default when none is
            // stored; with nothing saved, "scalerate" comes back as "3".
            for (Map.Entry<String, String> entry : csStatusDefaultMap.entrySet()) {
                String mapKey = entry.getKey();
                String mapValue = entry.getValue();
                map.put(mapKey, ConversationStatus.getString(mapKey, mapValue));
            }
        } catch (Exception e) {
            // getString throws when a value stored under one of these keys is not a string; the
            // defaults then overwrite every defaulted key, including keys already read from the
            // store.
            map.putAll(csStatusDefaultMap);
        }

        return map;
    }

	/**
	 * Unlike getConversationStatus, an empty stored string counts as unset here and the default is
	 * returned instead. A key with no default and no stored value gives "", as does a null or
	 * empty key.
	 */
	static public String getConversationStatusByKey(Context context, String key) {
		if (key == null || key.length() == 0){
			return "";
		}

		SharedPreferences ConversationStatus = context.getSharedPreferences(ConversationStatusFile, Context.MODE_PRIVATE);
		String sValue = ConversationStatus.getString(key, "");
		if (sValue == null || sValue.length() <= 0){
			// Builds the defaults if this runs before getConversationStatus has.
			if(csStatusDefaultMap == null){
				ConversationStatusDefaultMap();
			}
			sValue = csStatusDefaultMap.get(key);
			return (sValue == null) ? "" : sValue;
		}else{
			return sValue;
		}
	}
    
    /**
     * commit writes to disk synchronously and blocks until done; its success flag is not returned.
     */
    static public void setConversationStatus(Context context,String key, String Status) {
    	SharedPreferences ConversationStatus = context.getSharedPreferences(ConversationStatusFile, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = ConversationStatus.edit();
    	editor.putString(key, Status);
    	editor.commit();
    }  
    
    /**
     * Returns every entry saved through setAddUserData as it is stored.
     */
    static public Map<String, String> getAddUserData(Context context) {
    	SharedPreferences AddUserData = context.getSharedPreferences(AddUserDataFile, Context.MODE_PRIVATE);
        
        Map<String,String>   map;
        map=(Map<String, String>) AddUserData.getAll();
        
        // Only when the vendor string resource equals "gnway", ignoring case, one extra entry is
        // added: its key is the demo string resource and its value the demo server string. It goes
        // into the returned map only and is never written to the store.
        if (context.getResources().getString(R.string.vendor).compareToIgnoreCase("gnway") == 0) {
        	map.put(context.getResources().getString(R.string.demo), context.getResources().getString(R.string.demoserver));
		}
        
        return  map;
    }
    
    static public void setAddUserData(Context context,String key, String AddUserData) {
    	SharedPreferences sharedPreferences = context.getSharedPreferences(AddUserDataFile, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(key, AddUserData);
    	editor.commit();
    }

    /**
     * Returns the stored entries plus eight fixed keys filled with defaults: "false" for the
     * switches, "/" for disk_path and "" for printname.
     */
    static public Map<String, String> getExpandComponentData(Context context) {
    	SharedPreferences ExpandComponentData = context.getSharedPreferences(ExpandComponentDataFile, Context.MODE_PRIVATE);

        Map<String,String>   map;
        map=(Map<String, String>) ExpandComponentData.getAll();

        try{
            map.put("scan", ExpandComponentData.getString("scan", "false"));
            map.put("accelerate", ExpandComponentData.getString("accelerate", "false"));
            map.put("print", ExpandComponentData.getString("print", "false"));
            map.put("cloud_disk", ExpandComponentData.getString("cloud_disk", "false"));
            map.put("disk_path", ExpandComponentData.getString("disk_path", "/"));
            map.put("bluetooth_print", ExpandComponentData.getString("bluetooth_print", "false"));
            map.put("server_prints", ExpandComponentData.getString("server_prints", "false"));
            map.put("printname", ExpandComponentData.getString("printname", ""));
        } catch (Exception e) {
			// Reached when a value stored under these keys is not a string; every default is then
			// applied, and print_big_data is also set to "true", which the normal path includes
			// only if it was stored.
			map.put("scan", "false");
			map.put("accelerate", "false");
			map.put("print", "false");
			map.put("cloud_disk", "false");
			map.put("disk_path", "/");
			map.put("bluetooth_print", "false");
			map.put("server_prints", "false");
			map.put("printname", "");
			map.put("print_big_data", "true");
		}
        return  map;
    }

    static public String getExpandComponentData(Context context,String key) {
    	SharedPreferences ExpandComponentData = context.getSharedPreferences(ExpandComponentDataFile, Context.MODE_PRIVATE);
        String ExpandComponentDataInfo;
        // print_big_data is the one key that defaults to "true"; any other missing key gives "".
        if ("print_big_data".equals(key)){
        	ExpandComponentDataInfo = ExpandComponentData.getString(key, "true");
        } else {
        	ExpandComponentDataInfo = ExpandComponentData.getString(key, "");
        }
        
        return ExpandComponentDataInfo;
    }
    	    
    static public void setExpandComponentData(Context context,String key, String ExpandComponentData) {
    	SharedPreferences sharedPreferences = context.getSharedPreferences(ExpandComponentDataFile, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(key, ExpandComponentData);
    	editor.commit();
    }


	static public String getResolutionData(Context context) {
		SharedPreferences ResolutionData = context.getSharedPreferences(ResolutionDataFile, Context.MODE_PRIVATE);
        // "auto" is returned until a resolution has been saved.
        String Resolution = ResolutionData.getString("Resolution", "auto");
        
        return  Resolution;
	}
    
    static public void setResolutionData(Context context,String key, String Resolution) {
    	SharedPreferences sharedPreferences = context.getSharedPreferences(ResolutionDataFile, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	// Each value goes under the fixed key "Resolution", the single key that getResolutionData
    	// reads.
    	editor.putString("Resolution", Resolution);
    	editor.commit();
    }

    /**
     * Requested screen orientation as an ActivityInfo constant, cached for getOrientation;
     * SCREEN_ORIENTATION_SENSOR lets the device sensor decide.
     */
    public static int cfgOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    /**
     * Returns the cached value. This reflects the stored choice only after getOrientationData has
     * loaded it or setOrientationData has changed it; until then it is SCREEN_ORIENTATION_SENSOR.
     */
    static public int getOrientation() {

        Log.i("OrientationDataFile", "getOrientation: " + cfgOrientation);
        return cfgOrientation;
    }

    /**
     * Cached orientation flags, null until getOrientationData first runs.
     */
    public static Map<String, Boolean> orientationMap;
    static public Map<String, Boolean> getOrientationData(Context context) {
        // Loads only once; later calls return the cached map without rereading the file.
        if(orientationMap == null){
            SharedPreferences OrientationData = context.getSharedPreferences(OrientationDataFile, Context.MODE_PRIVATE);
            orientationMap = (Map<String, Boolean>) OrientationData.getAll();
            // With nothing stored, auto is true and both fixed orientations are false.
            orientationMap.put("auto", OrientationData.getBoolean("auto", true));
            orientationMap.put("landscape", OrientationData.getBoolean("landscape", false));
            orientationMap.put("portrait", OrientationData.getBoolean("portrait", false));
            // Landscape takes precedence when both flags are true. When neither is set,
            // cfgOrientation keeps its current value, which is SCREEN_ORIENTATION_SENSOR at start.
            if(orientationMap.get("landscape")){
                cfgOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }else if(orientationMap.get("portrait")){
                cfgOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            Log.i("OrientationDataFile", "getOrientationData: " + cfgOrientation);
        }
        return orientationMap;
    }
    
    /**
     * orientationMap must already be loaded by getOrientationData. The cache is updated only after
     * the commit, so a null map throws after the value has been saved.
     */
    static public void setOrientationData(Context context,String key, boolean booleanValue){
    	SharedPreferences sharedPreferences = context.getSharedPreferences(OrientationDataFile, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putBoolean(key, booleanValue);
    	editor.commit();
        orientationMap.put(key, booleanValue);

        // The key written decides the cached orientation; writing key "portrait" sets
        // SCREEN_ORIENTATION_PORTRAIT.
        if("auto".equals(key)){
            cfgOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        if("landscape".equals(key)){
            cfgOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if("portrait".equals(key)){
            cfgOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        Log.i("OrientationDataFile", "setOrientationData: " + cfgOrientation);
    }
    
    /**
     * Each zoom option defaults to false, so with nothing saved all four flags read false.
     */
    static public Map<String, Boolean> getZoomData(Context context) {
    	SharedPreferences ZoomData = context.getSharedPreferences(ZoomDataFile, Context.MODE_PRIVATE);
        
        Map<String,Boolean>   map;
        map=(Map<String, Boolean>) ZoomData.getAll();
        map.put("autoscale", ZoomData.getBoolean("autoscale", false));
        map.put("200%", ZoomData.getBoolean("200%", false));
        map.put("100%", ZoomData.getBoolean("100%", false));
        map.put("50%", ZoomData.getBoolean("50%", false));
        
        return  map;
    }
    
    static public void setZoomData(Context context,String key, boolean booleanValue) {
    	SharedPreferences sharedPreferences = context.getSharedPreferences(ZoomDataFile, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putBoolean(key, booleanValue);
    	editor.commit();
    }
    
    /**
     * Stores the toolbar position as the ints "x" and "y" in the zoom preferences file, alongside
     * the zoom flags.
     */
    static public void setToolbarSiteData(Context context,Point sitedata) {
    	SharedPreferences sharedPreferences = context.getSharedPreferences(ZoomDataFile, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putInt("x", sitedata.x);
    	editor.putInt("y", sitedata.y);
    	editor.commit();
    }

    /**
     * Names of the SharedPreferences files; each group of settings lives in its own file.
     */
    static public final String ConversationStatusFile = "ConversationStatus";
    static public final String AddUserDataFile = "AddUserDataFile";
    static public final String ExpandComponentDataFile = "ExpandComponentDataFile";
    static public final String ResolutionDataFile = "ResolutionDataFile";
    static public final String OrientationDataFile = "OrientationDataFile";
    static public final String ZoomDataFile = "ZoomDataFile";
    
    /**
     * With 0, getGNESLPath prefers external storage when it is mounted; any other value always
     * uses the app cache directory.
     */
    static final public int MODEL = 0; //0: prefer external storage
    /**
     * The base directory is resolved on first use and then read back from its own preferences
     * file, stored under a key with the same name as the file. sSubPath, when given, is appended,
     * and the resulting directory is created if it is missing.
     */
    static public String getGNESLPath(Context context , String sSubPath) {
    	SharedPreferences GNESLPathFile = context.getSharedPreferences(GNESLPath, Context.MODE_PRIVATE);
    	String sPath = null;
    	if (GNESLPathFile.contains(GNESLPath)) {    		
    		sPath = GNESLPathFile.getString(GNESLPath, "");        
		} else {    			
			try {
				File GNESLPathDir;			
		    	// Falls back to the app cache directory when external storage is not mounted.
		    	if(MODEL == 0 && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		    		GNESLPathDir = Environment.getExternalStorageDirectory();
		    	} else {
                    GNESLPathDir = context.getCacheDir();
		    	}						
		    	sPath = GNESLPathDir.toString() + "/GNESL";
		    	// Saving the choice keeps the same base path on later runs, even if storage
		    	// availability changes.
		    	setGNESLPath(context, sPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If resolving threw, the base is empty and the result is only sSubPath.
		if (sPath == null) {
			sPath = "";
		} 		
		if ((sSubPath != null) && (!sSubPath.isEmpty())) {
			// A separator is added only after a non-empty base: base ".../GNESL" with "Logs" gives
			// ".../GNESL/Logs", while an empty base gives plain "Logs".
			if (sPath.length() > 0) {
				sPath += File.separator;
			}
			sPath += sSubPath;
		}
		File mDirectory = new File(sPath);
		// mkdirs also creates missing parents. Its result is not checked, so the path is returned
		// even if creation failed.
		if (!mDirectory.exists()) {
			mDirectory.mkdirs();
		}
		
		return sPath;
	}	
	//同步文件目录
	static public String getSyncFilePath(Context context) {
		return GNSharedPreferences.getGNESLPath(context, "SyncFile");
	}

	static public String getLogFilePath(Context context) {
		return GNSharedPreferences.getGNESLPath(context, "Logs");
	}

	/**
	 * Builds a display form of a path by replacing the external storage root with the sdcard
	 * string resource; a null or empty path stands for the base directory.
	 */
	static public String getGNESLPathAlias(Context context, String sPath){
		if ((sPath == null) || (sPath.isEmpty())) {
			sPath = GNSharedPreferences.getGNESLPath(context, null);
		}

		return sPath.replace(Environment.getExternalStorageDirectory().toString(), context.getResources().getString(R.string.sdcard));
	}

	static public void setGNESLPath(Context context,String sPath) {
    	SharedPreferences ESLPath = context.getSharedPreferences(GNESLPath, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = ESLPath.edit();
    	editor.putString(GNESLPath, sPath);
    	editor.commit();
    } 

	/**
	 * Serves as both the preferences file name and the key under which the path is stored.
	 */
	public static final String GNESLPath = "GNESLPath";

	/**
	 * Returns commit's result, so callers can tell whether the level was saved.
	 */
	static public boolean setGNLogLevel(Context context, int nLevel){
		SharedPreferences logSetting = context.getSharedPreferences(GNLogSetting, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = logSetting.edit();
		editor.putInt("Level", nLevel);
		return editor.commit();
	}

	/**
	 * Returns level 0 until a level has been saved.
	 */
	static public int getGNLogLevel(Context context){
		SharedPreferences logSetting = context.getSharedPreferences(GNLogSetting, Context.MODE_PRIVATE);
		return logSetting.getInt("Level", 0);
	}

	/**
	 * A random UUID is created and saved on the first call; later calls return the stored one,
	 * giving each install a stable identifier.
	 */
	static public String getGNLogUUID(Context context){
		String szUUID;
		SharedPreferences logSetting = context.getSharedPreferences(GNLogSetting, Context.MODE_PRIVATE);
		if (!logSetting.contains("UUID")) {
			UUID uuid = UUID.randomUUID();
			szUUID = uuid.toString();
			SharedPreferences.Editor editor = logSetting.edit();
			editor.putString("UUID", szUUID);
			editor.commit();
		}else {
			szUUID = logSetting.getString("UUID", "");
		}
		return szUUID;
	}

	/**
	 * The remote parameter cache shares the log settings file, under the key "RemoteParamCache".
	 */
	static public boolean setRemoteParamCache(Context context, String remoteparam){
		SharedPreferences RemoteCache = context.getSharedPreferences(GNLogSetting, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = RemoteCache.edit();
		editor.putString("RemoteParamCache", remoteparam);

		return editor.commit();
	}

	static public String getRemoteParamCache(Context context){
		SharedPreferences RemoteCache = context.getSharedPreferences(GNLogSetting, Context.MODE_PRIVATE);
		return RemoteCache.getString("RemoteParamCache", "");
	}

	//应用级的日志配置
	public static final String GNLogSetting = "GNLogSetting";
}
