/*
 * Plays one sound at a time through the single MediaPlayer in _mp, and each play call first stops
 * and releases the previous player. A name is looked up as a raw resource first, then as a file in
 * the app's private files directory. setVol maps a 0–10 scale onto the player's 0–1 gain.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundMng {
	protected Context _context;
	protected MediaPlayer _mp;
	protected String _name;
	protected float _vol;
	
	public SoundMng(Context context) {
		this._context = context;
		this._mp = null;
	}
	
	/**
	 * サウンドを再生する
	 * @param name
	 * @param flg
	 */
	public void playSound(String name, boolean flg, float vol){
		
		//再生されているサウンドがある場合、停止する
		if (_mp != null) {
			stopSound();
		}

		// rawリソースに存在するか確認
		int rawID = _context.getResources().getIdentifier(name,"raw",_context.getPackageName());
		// getIdentifier returns 0 when there is no raw resource of that name; otherwise the int
		// overload does the playing.
		if (rawID != 0) {		
			playSound(rawID, flg, vol);
		}
		else {
			try {
				File persistFile = _context.getFileStreamPath(name);
					
				// If the file is missing too, nothing plays and _mp stays null.
				if (persistFile.exists()) {
					_mp = new MediaPlayer();
					
					FileInputStream fis = new FileInputStream(persistFile);
					_mp.setDataSource(fis.getFD());
					fis.close();
					// prepare runs synchronously and must finish before start.
					_mp.prepare();

					if (_mp != null) {
						_mp.setLooping(flg);	
						setVol(vol);
						_mp.start();
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch ( FileNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * サウンドを再生する
	 * @param resid
	 * @param flg
	 */
	public void playSound(int resid, boolean flg, float vol){
		//再生されているサウンドがある場合、停止する
		if (_mp != null) {
			stopSound();
		}
		
		// create returns null on failure; nothing plays then.
		_mp = MediaPlayer.create(_context.getApplicationContext(), resid);
		if (_mp == null) return;
		_mp.setLooping(flg);
		setVol(vol);
		_mp.start();
	}

	/**
	 * サウンドを終了する
	 */
	public void stopSound(){
		if (_mp != null) {
			if (_mp.isPlaying()) {
				_mp.stop();
				_name = null;
			}
			
			// Releasing frees the player, and nulling it lets later calls see that nothing is
			// loaded.
			_mp.release();
			_mp = null;
		}
	}
	
	/**
	 * サウンドのボリュームを変更する
	 * @param vol
	 */
	public void setVol(float vol){
		if (_mp!=null) {
			// For example, vol 5 gives 0.5 and vol 15 is clamped to 1; with no player, _vol is
			// left unchanged.
			_vol = vol / 10;
			
			if (_vol < 0) {
				_vol = 0;
			}
			
			if (_vol > 1) {
				_vol = 1;
			}
			
			_mp.setVolume(_vol, _vol);
		}
	}
}
