/*
 * Plays game audio through FMOD. A lazily created shared instance owns an FMODAudioDevice, and
 * static methods forward playback and volume calls to native functions. Before playback,
 * copyResource copies the event and sound bank files from the app assets into a media folder. It
 * skips the copy when version.json in that folder already records the same sound version. onCreate
 * starts the device and hands the folder to native code, onUpdate runs the native update,
 * onDestroy stops the device, and end calls the native shutdown.
 */
package com.telrevel.vikingwars.forkakao;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.fmod.FMODAudioDevice;
import org.json.JSONException;
import org.json.JSONObject;

public class FModAudioPlayer {

    static final String TAG = "FModAuioPlayer";

	/**
	 * Shared instance, created on the first sharedPlayer call and returned on every later call.
	 */
	private static FModAudioPlayer ms_Player = null;

	private FMODAudioDevice m_Device;
	
	public static FModAudioPlayer sharedPlayer()
	{
		if( ms_Player == null )
			ms_Player = new FModAudioPlayer();
		return ms_Player;
	}
	
	public FModAudioPlayer()
	{
		m_Device = new FMODAudioDevice();
	}
	
	/**
	 * Copies one asset into path/dst, creating any missing parent folders first. Data moves in
	 * chunks of up to 1024 bytes until read returns no bytes (-1 at the end of the stream). An
	 * existing file is overwritten because FileOutputStream truncates it. Both streams close
	 * through try-with-resources even when a read or write throws.
	 */
	private void copyFileToFile(String src, String dst, String path, AssetManager am) throws IOException
	{
		File dstFile = new File(path, dst);
		File parentFile = dstFile.getParentFile();
		if( ! parentFile.exists() )
			parentFile.mkdirs();
		
		dstFile.createNewFile();
		try (InputStream in = am.open(src); FileOutputStream fileOut = new FileOutputStream(dstFile))
		{
			byte buffer[] = new byte[1024];
			int len;
			while( true )
			{
				len = in.read(buffer, 0, 1024);
				if( len <= 0 )
					break;
				fileOut.write(buffer, 0, len);
			}
		}
	}
	
	/**
	 * Returns true only when version.json exists in _path and its "sound_version" string equals
	 * the requested version. A missing file gives false, and a file without that key throws
	 * JSONException. The lines are joined without separators before parsing.
	 */
	private boolean isSameVersion(String _path, String _strSoundVersion) throws IOException, JSONException
	{
		boolean ret = false;
		
		File vsFile = new File(_path, "version.json");
		if( vsFile.exists() )
		{
			InputStream in = new FileInputStream(vsFile);
			if (in != null)
			{
				InputStreamReader reader = new InputStreamReader(in);
				BufferedReader bufReader = new BufferedReader(reader);
				StringBuilder sb = new StringBuilder();
				while (true)
				{
					String buffer = bufReader.readLine();
					if( buffer == null )
						break;
					sb.append(buffer);
				}
				in.close();

				JSONObject json = new JSONObject(sb.toString());
				String ver = json.getString("sound_version");
			    Log.d(TAG, "sound version from file : " + ver + " / current version : " + _strSoundVersion);

			    if( ver.equals(_strSoundVersion) )
			    	ret = true;
			}
		}
		
		// Creates the media folder when it is absent, so checkSoundVersion can write version.json
		// into it next.
		File parent = vsFile.getParentFile();
		if( ! parent.exists() )
			parent.mkdirs();
		
		return ret;
	}	
	
	/**
	 * On a mismatch, writes the new version before copyResource copies any file. copyResource
	 * deletes it again when the copy fails, so the next call copies again.
	 */
	private boolean checkSoundVersion(String _path, String _strSoundVersion) throws JSONException, IOException
	{
		boolean bSameVersion = isSameVersion(_path, _strSoundVersion);
		
		if( ! bSameVersion )
		{
			JSONObject json = new JSONObject();
			json.put("sound_version",_strSoundVersion);
			File nvsFile = new File(_path, "version.json");
			OutputStream out = new FileOutputStream(nvsFile);
			OutputStreamWriter writer = new OutputStreamWriter(out);
			writer.write(json.toString());
			writer.close();
		}
		
		return bSameVersion;
	}
	
	/**
	 * Returns true when the files are already current or were copied, and false when a copy
	 * failed. If the version check throws, bSameVersion stays false and the copy still runs. For
	 * example, with version.json holding "3" and a request for "4", the file is rewritten to "4"
	 * and the four files are copied. The next call with "4" then returns true at once.
	 */
	public boolean copyResource(final String _strMediaPath, final String _strSoundVersion)
	{
		Log.d(TAG, "FModAudioPlayer - copyResource(" + _strMediaPath + ", " + _strSoundVersion + ")" );
		
		//sound version check
		boolean bSameVersion = false;
		try
		{
			bSameVersion = checkSoundVersion(_strMediaPath, _strSoundVersion);
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if( bSameVersion )
			return true;
		
		Log.d(TAG, "Sound File Copying....");
		AssetManager am = Cocos2dxHelper.getAssetManager();
        try
		{
        	// Each asset under sound/fmod is copied under its bare file name directly into the
        	// media folder.
        	copyFileToFile("sound/fmod/vikingwars.fev", "vikingwars.fev", _strMediaPath, am);
        	copyFileToFile("sound/fmod/bgm.fsb", "bgm.fsb", _strMediaPath, am);
        	copyFileToFile("sound/fmod/combat.fsb", "combat.fsb", _strMediaPath, am);
        	copyFileToFile("sound/fmod/ui.fsb", "ui.fsb", _strMediaPath, am);
		} catch (IOException e)
		{
			e.printStackTrace();
			new File(_strMediaPath, "version.json").delete();
			return false;
		}
        
        return true;
	}
	
    /**
     * Starts the audio device before the native begin call and appends a slash, so "media" reaches
     * native code as "media/".
     */
    public void onCreate( String _strMediaPath )
    {
    	Log.d(TAG, "FModAudioPlayer - onCreate(" + _strMediaPath + ")" );
    	
    	m_Device.start();
    	cBegin( _strMediaPath + "/" );
    }
    
    /**
     * Stops only the device. The native side is shut down separately through the static end.
     */
    public void onDestroy()
    {
    	Log.d(TAG, "FModAudioPlayer - onDestroy" );
    	
    	m_Device.stop();
    }
    
    public void onUpdate()
    {
    	cUpdate();
    }
    
    /**
     * Implemented in native code. cBegin and cUpdate belong to an instance, and the rest are
     * static.
     */
    public native void cBegin( String mediaPath );
    public static native void cEnd();
    public native void cUpdate();
    
    public static native void cPlayEffect(String name);
    public static native float cGetEffectVolume();
    public static native void cSetEffectVolume(float volume);
    public static native float cGetBackgroundMusicVolume();
    public static native void cSetBackgroundMusicVolume(float volume);
    public static native void cPlayBackgroundMusic(String name);
    public static native void cPauseBackgroundMusic();
    public static native void cStopBackgroundMusic();
    public static native void cResumeBackgroundMusic();
    public static native void cStopAllEffects();
    
    public static void preloadBackgroundMusic(String pPath)
	{
		Log.d(TAG, "FModAudioPlayer - preloadBackgroundMusic" );
	}
	
	/**
	 * Strips the last extension and prefixes "vikingwars/", so "bgm/title.mp3" plays as
	 * "vikingwars/bgm/title". A path with no dot, or whose only dot is its first character, is
	 * kept whole.
	 */
	public static void playBackgroundMusic(String pPath, boolean isLoop)
	{
    	int extPos = pPath.lastIndexOf('.');
    	String name;
    	if( extPos > 0 )
    		name = "vikingwars/" + pPath.substring(0, extPos);
    	else
    		name = "vikingwars/" + pPath;
    	
    	Log.d(TAG, "FModAudioPlayer - playBackgroundMusic(" + name + ")" );
    	cPlayBackgroundMusic(name);
	}
	
	public static void resumeBackgroundMusic()
	{
    	Log.d(TAG, "FModAudioPlayer - resumeBackgroundMusic" );
    	cResumeBackgroundMusic();
	}
	
	public static void pauseBackgroundMusic()
	{
    	Log.d(TAG, "FModAudioPlayer - pauseBackgroundMusic" );
    	cPauseBackgroundMusic();
	}
	
	public static void stopBackgroundMusic()
	{
    	Log.d(TAG, "FModAudioPlayer - stopBackgroundMusic" );
    	cStopBackgroundMusic();
	}
	
	public static void rewindBackgroundMusic()
	{
		Log.d(TAG, "FModAudioPlayer - rewindBackgroundMusic" );
	}
	
	public static boolean isBackgroundMusicPlaying()
	{
		Log.d(TAG, "FModAudioPlayer - isBackgroundMusicPlaying" );
		return true;
	}
	
	/**
	 * Volume values pass unchanged between the caller and native code, here and in the three
	 * methods that follow.
	 */
	public static float getBackgroundMusicVolume()
	{
		Log.d(TAG, "FModAudioPlayer - getBackgroundMusicVolume" );
		return cGetBackgroundMusicVolume();
	}
	
	public static void setBackgroundMusicVolume(float volume)
	{
		Log.d(TAG, "FModAudioPlayer - setBackgroundMusicVolume" );
		cSetBackgroundMusicVolume(volume);
	}
	
	public static void preloadEffect(String path)
	{
		Log.d(TAG, "FModAudioPlayer - preloadEffect" );
	}
	
	/**
	 * Builds the event name the same way as playBackgroundMusic, so "ui/click.wav" becomes
	 * "vikingwars/ui/click". The returned id is always 0.
	 */
	public static int playEffect(String path, boolean isLoop)
	{
		int extPos = path.lastIndexOf('.');
		String name;
		if( extPos > 0 )
			name = "vikingwars/" + path.substring(0, extPos);
		else
			name = "vikingwars/" + path;
		
		Log.d(TAG, "FModAudioPlayer - playEffect(" + name + ")" );
		cPlayEffect(name);
		
		return 0;
	}
	
	public static void resumeEffect(int soundId)
	{
		Log.d(TAG, "FModAudioPlayer - resumeEffect" );
	}
	
	public static void pauseEffect(int soundId)
	{
		Log.d(TAG, "FModAudioPlayer - pauseEffect" );
	}
	
	public static void stopEffect(int soundId)
	{
		Log.d(TAG, "FModAudioPlayer - stopEffect" );
	}
	
	public static float getEffectsVolume()
	{
    	Log.d(TAG, "FModAudioPlayer - getEffectsVolume" );
    	return cGetEffectVolume();
	}
	
	public static void setEffectsVolume(float volume)
	{
		Log.d(TAG, "FModAudioPlayer - setEffectsVolume" );
    	cSetEffectVolume(volume);
	}
	
	public static void unloadEffect(String path)
	{
		Log.d(TAG, "FModAudioPlayer - unloadEffect" );
	}
	
	public static void pauseAllEffects()
	{
		Log.d(TAG, "FModAudioPlayer - pauseAllEffects" );
	}
	
	public static void resumeAllEffects()
	{
		Log.d(TAG, "FModAudioPlayer - resumeAllEffects" );
	}
	
	public static void stopAllEffects()
	{
    	Log.d(TAG, "FModAudioPlayer - stopAllEffects" );
    	cStopAllEffects();
	}
    	
	/**
	 * Calls the native shutdown directly. It does not stop m_Device, which only onDestroy does.
	 */
	public static void end()
	{
		Log.d(TAG, "FModAudioPlayer - end" );
    	cEnd();
	}
}
