/*
 * Plays voice clips on SoundMng's player: either one raw resource, or a comma-separated sequence
 * of clips loaded from raw resources or app-private files. Results go to the web view through
 * callbackVoicePlayRes. playMultiSound splits the sequence string, and playSound loads and starts
 * one clip at a time. Each completion loads the next clip through checkMultiFile and schedules
 * playSound after the finished clip's delay. _playNum tracks the current clip, and _endFlg, set by
 * stopMultiSound, stops any step still pending.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VoiceMng extends SoundMng{
	private int						_playNum = 0;
	/**
	 * When true, the chain stops: completion handlers and delayed runnables check it before
	 * advancing.
	 */
	private boolean					_endFlg = false;
	private Runnable				_timer;
	private Handler					_handler = new Handler();
	//-----------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------
	public VoiceMng(Context context) {
		super(context);
	}

	public static int getVol(Context _context){
		// Reads the voice level saved under VoiceVol by the volume dialog, defaulting to 10 when
		// none is stored.
		int nowVol = PreferenceManager.getDefaultSharedPreferences(_context).getInt("VoiceVol", 10);
		return nowVol;
	}
	
	//*** 再生 ***
	//---------------------------------------------------------
	//	複数のサウンド再生
	//---------------------------------------------------------
	public void playMultiSound( String data, boolean multi_flg ){
		// A new sequence starts only when no player exists; calls made while a clip is loaded are
		// ignored, not queued.
		if ( _mp == null ){
			_endFlg = false;
			_playNum = 0;
			int i;
			//dataを「,」で分割し、各要素を「:」で分ける
			String data_work[] = data.split(",");
			int count = data_work.length;
			String data_arr[][] = new String [count][];
			for(i=0; i<count ; i++){
				data_arr[i] = data_work[i].split(":");
			}
			playSound( data_arr, multi_flg );
		}
	}

	//---------------------------------------------------------
	//	ファイルの存在チェック
	//---------------------------------------------------------
	private boolean checkMultiFile( String fileName ){
		// Any current clip is stopped first, so this both checks the file and replaces _mp with a
		// newly prepared player.
		stopSound();
		try{
			int dotPos = fileName.lastIndexOf( "." );
			// The extension is stripped to look up a raw resource with the same base name, so
			// voice_01.ogg is searched as raw voice_01; only when getIdentifier returns 0 is the
			// file read from the app's private files directory.
			String check_name = fileName.substring(0,dotPos);
			int resID = _context.getResources().getIdentifier(check_name, "raw", _context.getPackageName() );
			if( resID != 0 ){
				_mp = MediaPlayer.create( _context.getApplicationContext(), resID );
			}else{
				File file = _context.getFileStreamPath(fileName);
				//存在チェック
				if(!file.exists()){
					((Activity)_context).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							String javascript = "javascript:callbackVoicePlayRes(2)";
							Nizikano.getWebview().loadUrl(javascript);
						}
					});
					// A missing file reports 2 to the page and returns false, so the caller plays
					// nothing.
					return false;
				}
				_mp = new MediaPlayer();
				FileInputStream fileInputStream = new FileInputStream(file);
				// The player takes the file descriptor and is prepared synchronously, so it is
				// ready to start when this method returns.
				_mp.setDataSource(fileInputStream.getFD());
				fileInputStream.close();
				_mp.prepare();
			}
		}catch( IllegalStateException e ){
			e.printStackTrace();
			return false;
		}catch( IllegalArgumentException e){
			e.printStackTrace();
			stopSound();
		}catch( IOException e){
			e.printStackTrace();
			stopSound();
		}

		// A file that exists but cannot be prepared leaves _mp null, which playSound reports as 3.
		return true;
	}

	//---------------------------------------------------
	// ボイス再生（複数）
	//---------------------------------------------------
	public void playSound( String data[][], final boolean multi_flg ){
		// The file check runs only for the first clip; for later clips the completion handler has
		// already called checkMultiFile before scheduling this call.
		if ( _playNum != 0 || checkMultiFile( data[_playNum][0] ) ){
			if ( _mp == null ){
				((Activity)_context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						String javascript = "javascript:callbackVoicePlayRes(3)";
						Nizikano.getWebview().loadUrl(javascript);
					}
				});
				return;
			}else{
				// The optional third field changes the BGM volume while this clip plays; the
				// change stays until stopMultiSound resets it.
				if( ( data[_playNum].length > 2 )  &&  !"".equals( data[_playNum][2] ) ){
					Nizikano.getBGMMng().setChangeVol( Integer.parseInt(data[_playNum][2]) );
				}
				_mp.setLooping( false );
				int nowVol = PreferenceManager.getDefaultSharedPreferences(_context).getInt("VoiceVol", 10);
				//ボリューム設定
				 setVol(nowVol);
				_mp.start();
				_mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion( MediaPlayer mp ) {
						//マルチの場合
						if( multi_flg ){
							if( _endFlg == false ){
								_playNum++;
								// Past the last clip: with two clips, _playNum becomes 2 after the
								// second finishes, which exceeds length-1 = 1, so the sequence
								// ends and 1 is reported.
								if( data.length-1 < _playNum ){
									stopMultiSound();
									((Activity)_context).runOnUiThread(new Runnable(){
										@Override
										public void run() {
											String javascript = "javascript:callbackVoicePlayRes(1)";
											Nizikano.getWebview().loadUrl(javascript);
										}
									});
								}else if( checkMultiFile( data[_playNum][0] ) ){

									_timer = new Runnable(){
										@Override
										public void run() {
											_timer = null;
											if( ( _endFlg == false ) && ( _mp == null || _mp.isPlaying() == false ) ){
												playSound( data, multi_flg );
											}
										}
									};
									// The next clip is already loaded, and it starts after the
									// delay of the clip that just finished: in
									// "a.ogg:500,b.ogg:0", b begins 500 ms after a ends. The
									// runnable plays only if the sequence was not stopped and
									// nothing is playing.
									_handler.postDelayed( _timer, Long.parseLong(data[_playNum - 1 ][1]) );
								}
							}
						}else{
							// Single mode: the first clip's completion ends the sequence and
							// reports 1.
							stopMultiSound();
							((Activity)_context).runOnUiThread(new Runnable(){
								@Override
								public void run() {
									String javascript = "javascript:callbackVoicePlayRes(1)";
									Nizikano.getWebview().loadUrl(javascript);
								}
							});
						}
					}
				});
			}
		}
	}

	//---------------------------------------------------
	//	サウンド停止
	//---------------------------------------------------
	public void stopMultiSound(){
		// Setting _endFlg and clearing _playNum make any pending delayed runnable or later
		// completion do nothing; the BGM volume is restored if the BGM manager exists.
		super.stopSound();
		_endFlg = true;
		_playNum = 0;
		if ( Nizikano.getBGMMng() != null ){
			Nizikano.getBGMMng().resetChangeVol();
		}
	}
	
	//---------------------------------------------------
	//	サウンド再生
	//---------------------------------------------------
	public void playSound( int id ){
		if(null != _mp){
			stopSound();
		}
		_mp = MediaPlayer.create(_context.getApplicationContext(), id );
		if (_mp == null) return;
		_mp.setLooping(false);
		int nowVol = PreferenceManager.getDefaultSharedPreferences(_context).getInt("VoiceVol", 10);
		//ボリューム設定
		 setVol(nowVol);
		_mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
		     @Override
		     public void onCompletion( MediaPlayer mp ){
			    // Releasing and nulling the player on completion lets a later playMultiSound
			    // start, since that call requires _mp to be null.
			    mp.release();
			    _mp = null;
		     };
		});

		
		_mp.start();
	}

	//--------------------------------------------------------------
	//	サウンド停止
	//--------------------------------------------------------------
	@Override
	public void stopSound() {
		super.stopSound();
	}

	//--------------------------------------------------------------
	//	ボリューム設定
	//--------------------------------------------------------------
	@Override
	public void setVol( float vol ){
		super.setVol(vol);
	}
	
	//--------------------------------------------------------------
	//	サウンドの長さを取得
	//--------------------------------------------------------------
	public int getDuration( ){
		// Returns 0 when no clip is loaded.
		return( _mp == null )? 0 : _mp.getDuration();
	}
}
