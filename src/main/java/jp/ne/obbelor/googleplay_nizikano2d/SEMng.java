package jp.ne.obbelor.googleplay_nizikano2d;

import android.content.Context;
import android.preference.PreferenceManager;

public class SEMng extends SoundMng{

	public SEMng(Context context) {
		super(context);
	}
	
	/**
	 * SEのボリュームを取得
	 * @param _context
	 * @return
	 */
	public static int getVol(Context _context) {
		
		// Defaults to 5, as playSound and the volume dialog do when "SEVol" is unset.
		int vol = PreferenceManager.
    		getDefaultSharedPreferences(_context).getInt("SEVol",5) ;
		return vol;
	}
	
	/**
	 * サウンドを再生する
	 * @param name
	 * @param flg
	 */
	public void playSound(String name, boolean flg){
		// Volume comes from the "SEVol" preference on every call; SoundMng.setVol divides it by
		// 10.
		int vol = PreferenceManager.
        	getDefaultSharedPreferences(_context).getInt("SEVol",5) ;
		super.playSound(name, flg, vol);
	}

	/**
	 * サウンドを再生する
	 * @param resid
	 * @param flg
	 */
	public void playSound(int resid, boolean flg){
		int vol = PreferenceManager.
        	getDefaultSharedPreferences(_context).getInt("SEVol",5) ;
		super.playSound(resid, flg, vol);
	}

	/**
	 * サウンドを終了する
	 */
	@Override
	public void stopSound(){
		super.stopSound();
	}
	
	/**
	 * サウンドのボリュームを変更する
	 * @param vol
	 */
	@Override
	public void setVol(float vol){
		super.setVol(vol);
	}
	
	/**
	 * 現在再生中の曲の長さを取得
	 */
	public int getDuration(){
		// Returns 0 when nothing has been loaded or after stopSound.
		if (_mp == null) {
			return 0;
		}
		else {
			return _mp.getDuration();
		}
	}
}
