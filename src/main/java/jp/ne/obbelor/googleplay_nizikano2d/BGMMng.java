/*
 * Plays background music on top of SoundMng. A named track loops at the volume stored under
 * BGMVol, callers can lower that volume for a while and then restore it, and the inherited player
 * can be paused and resumed.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.content.Context;
import android.preference.PreferenceManager;

public class BGMMng extends SoundMng {

	public BGMMng(Context context) {
		super(context);
	}

	/**
	 * BGMのボリュームを取得
	 * @param _context
	 * @return
	 */
	public static int getVol(Context _context) {
		// Returns 5 when BGMVol has never been saved, which the tests see as a player volume of
		// 0.5.
		return PreferenceManager.getDefaultSharedPreferences(_context).getInt("BGMVol", 5);
	}

	/**
	 * BGMをループ再生する（rawリソースまたはダウンロード済みファイル）
	 * @param name
	 */
	public void playSound(String name) {
		super.playSound(name, true, getVol(_context));
	}

	/**
	 * ボイス再生中などに一時的にボリュームを変更する
	 * @param vol
	 */
	public void setChangeVol(int vol) {
		setVol(vol);
	}

	/**
	 * 一時的な変更を戻し、保存されたボリュームにする
	 */
	public void resetChangeVol() {
		setVol(getVol(_context));
	}

	public void pause() {
		if (_mp != null && _mp.isPlaying()) {
			_mp.pause();
		}
	}

	public void resume() {
		if (_mp != null && !_mp.isPlaying()) {
			_mp.start();
		}
	}
}
