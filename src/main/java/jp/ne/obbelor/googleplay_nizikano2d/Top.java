/*
 * Splash screen shown at launch: it logs a one-time first-launch event, starts tracking, and
 * captures ad parameters from the launching intent. It then runs a fixed chain toward Title, each
 * stage started from the previous stage's animation or playback callback. A white overlay fades
 * away over the logo, a random logo voice plays, the overlay covers the logo again, the caution
 * image is swapped in and revealed, a 3000 ms timer runs, and a final overlay fade ends in
 * nextActivity. A touch at any point jumps straight to Title, and _skipFlg keeps the transition
 * from firing twice.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.facebook.AppEventsLogger;

import it.partytrack.sdk.Track;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

//***************************************
//	Topクラス
//***************************************
public class Top extends Activity implements MediaPlayer.OnCompletionListener{

	static{
		// Loaded in a static initializer so the native code is available as soon as the class is
		// first used, before onCreate runs.
		System.loadLibrary("Exe");			//C/C++のライブラリ読み込み
	}

	/**
	 * Static so other screens can read the ad parameters captured here after this activity
	 * finishes; it is an empty string when the launch carried no ad data.
	 */
	private static String _indexParams;
	public static void resetIndexParam(){
		_indexParams = "";
	}
	public static String getIndexParam(){
		return _indexParams;
	}
	private boolean checkAppDomain(){
		return true;
	}
	//---------------------------------------------------
	//	Activity - onCreate
	//---------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Returning here skips all setup, leaving the activity with no layout and no splash
		// sequence.
		if ( checkAppDomain() == false )
			return;

		//**** Facebook連携 ****
		SharedPreferences pref_user = getSharedPreferences("user", MODE_PRIVATE);
		// The Launched flag in the private "user" preferences makes the first-launch event fire
		// only once until app data is cleared; it is set and committed right after logging.
		boolean launched = pref_user.getBoolean("Launched", false);
		if (launched == false){
			System.out.println("Facebook first-launch");
			final AppEventsLogger logger = AppEventsLogger.newLogger(this.getApplicationContext() , "YOUR_FACEBOOK_APP_ID");
			logger.logEvent("first_app_launch");
			SharedPreferences.Editor puserEditor = pref_user.edit();
			puserEditor.putBoolean("Launched", true);
			puserEditor.commit();
		}

		// Trackのデバッグモード（リリース作成時にはnullではなくfalseを設定してください）
		Track.setDebugMode(false);
		Track.setOptionalparam("user_agent", Nizikano.UserAgent(this.getApplicationContext(), ""));
		Track.start(this.getApplicationContext(), 0, "YOUR_PARTYTRACK_APP_KEY");
		
		// Reset before parsing so a launch without ad data does not keep parameters from an
		// earlier launch in this process.
		_indexParams = "";
		Intent i = getIntent();
		if(i!=null){
			Uri _uri = i.getData();
			if(_uri!=null){
				LogUtil.d("uri : " + _uri.toString());

				String type = i.getStringExtra("type");
				// Parameters are kept only when the intent has a data URI and a type extra equal
				// to "ad"; an id of 42 gives "&type=ad&id=42", and a missing id extra gives
				// "&type=ad&id=null".
				if ("ad".equals(type)) {

					String id = i.getStringExtra("id");
					_indexParams = "&type=ad&id=" + id;
				}

			}
		}
		LogUtil.d("Top.getIndexParam() : " + this.getIndexParam());

		// Routes the hardware volume keys to the music stream while this screen is shown.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		setContentView(R.layout.top);

		Nizikano.resetDlState();

		// Starting state is no voice player and no timer; _skipFlg is not reset here and relies on
		// its default of false.
		_mp = null;
		_skipEnableFlg = false;
		_timer = null;

		//ハンドラ取得
		_handler = new Handler();

		//AmblogoImageView設定
		_amblogo = (ImageView)findViewById(R.id.amblogo);
		_caution = (ImageView)findViewById(R.id.caution);
		
		//AmblogoImageViewアニメーション
		final AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setAnimationListener(new listenerFadeInAmbLogo());
		alphaAnimation.setDuration(1500);
		alphaAnimation.setFillAfter(true);
		
		_fade = (ImageView)findViewById(R.id.fade);
		_fade.setColorFilter(Color.parseColor("#ffffff"));
		// Attached with setAnimation rather than startAnimation, so it begins when the view is
		// drawn after setContentView.
		_fade.setAnimation(alphaAnimation);
		
	}
	;
	//---------------------------------------------------
	//	スクリーンタッチ
	//---------------------------------------------------
	@Override
	public boolean onTouchEvent( MotionEvent event ){
		//まだ遷移していなければTitleへ
		if( _skipFlg == false ){
			// Touching at any stage, even during the first fade, goes straight to Title;
			// nextActivity always returns true, so the flag stops the caution fade's later
			// callback from starting Title a second time.
			if( nextActivity() ){
				_skipFlg = true;
			}
			;
		}
		return super.onTouchEvent( event );
	}
	;
	//---------------------------------------------------
	//	キー操作
	//---------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		//バックキー対応
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			// Back and Menu are consumed so those keys cannot leave or interrupt the splash
			// sequence.
			return true;
		}else if( keyCode == KeyEvent.KEYCODE_MENU ){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	;

	//---------------------------------------------------
	//	Activity -  Pause
	//---------------------------------------------------
	@Override
	public void onPause(){
		// Only stops the voice here; the player is released in onDestroy.
		if( null != _mp ){
			_mp.stop();
		}
		super.onPause();
	};
	//---------------------------------------------------
	//	Activity -  Destroy
	//---------------------------------------------------
	@Override
	protected void onDestroy(){
		// Releases the player and cancels any pending caution timer so it cannot post a fade after
		// the activity is gone; the handler reference is dropped last.
		if( null != _mp ){
			_mp.stop();
			_mp.release();
			_mp = null;
		}
		if( _timer != null ){
			_timer.cancel();
			_timer = null;
		}
		_handler = null;
		super.onDestroy();
	};

	//---------------------------------------------------
	// AmblogoImageViewフェードイン完了コールバック
	//---------------------------------------------------
	private class listenerFadeInAmbLogo implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {

			//************************************
			//ロゴボイスをランダムに再生
			//************************************
			Random rand = new Random();
			// nextInt(VOICE_MAX_NUM) returns 0 to 2, so titleId is 1 to 3; a roll of 1 becomes 2
			// and selects the raw resource ambition_2.
			int titleId		= rand.nextInt( VOICE_MAX_NUM ) + 1 ;
			int titleSeId =  getResources().getIdentifier( "ambition_" + titleId , "raw", getPackageName() );
			
			// The stored voice level is divided by 10 for MediaPlayer's 0.0 to 1.0 scale: the
			// default 10 gives 1.0, and a stored 5 gives 0.5.
			float volVOICE = (float)VoiceMng.getVol(Top.this) / 10;
			_mp = MediaPlayer.create(Top.this.getApplicationContext(), titleSeId);
			_mp.setLooping(false);
			// Top itself is the completion listener, so the end of the voice calls onCompletion
			// and starts the next stage.
			_mp.setOnCompletionListener(Top.this);

			//音量設定と再生
			_mp.setVolume(volVOICE, volVOICE);
			_mp.start();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	//---------------------------------------------------
	// ボイス再生完了コールバック
	//---------------------------------------------------
	@Override
	public void onCompletion(MediaPlayer mp) {
		//AmblogoImageViewアニメーション
		final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		// Alpha 0 to 1 brings the white overlay back over the logo in 1000 ms, hiding it before
		// the caution image is swapped in.
		alphaAnimation.setAnimationListener(new listenerFadeOutAmbLogo());
		alphaAnimation.setDuration(1000);
		alphaAnimation.setFillAfter(true);
		
		_fade.setColorFilter(Color.parseColor("#ffffff"));
		_fade.startAnimation(alphaAnimation);
	}

	//---------------------------------------------------
	// AmblogoImageViewフェードアウト完了コールバック
	//---------------------------------------------------
	private class listenerFadeOutAmbLogo implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
			// The swap happens while the overlay is fully opaque, so the change from logo to
			// caution cannot be seen; the overlay then fades out to reveal the caution image.
			_amblogo.setVisibility( View.INVISIBLE );
			_caution.setVisibility( View.VISIBLE );

			//CautionImageViewアニメーション
			final AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setAnimationListener( new listenerFadeInCaution() );
			alphaAnimation.setDuration(1000);
			alphaAnimation.setFillAfter(true);
			
			_fade.setColorFilter(Color.parseColor("#ffffff"));
			_fade.startAnimation(alphaAnimation);
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	//---------------------------------------------------
	// CautionImageView表示完了コールバック
	//---------------------------------------------------
	private class listenerFadeInCaution implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
			_skipEnableFlg = true;
			//タイマーの開始
            if( _timer == null ){
        		// The null check keeps a repeated end callback from scheduling a second timer; the
        		// task fires once, after 3000 ms, on the Timer's own thread.
        		_timer = new Timer();
                _timer.schedule( new timerCautionEnd(), 3000 );
            };
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	//---------------------------------------------------
	// CautionImageViewタイマーコールバック
	//---------------------------------------------------
	private class timerCautionEnd extends TimerTask{
		@Override
		public void run(){
        	Runnable runnable = new Runnable(){
        		@Override
        		public void run(){
    				//CautionImageViewアニメーション
    				final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
    				alphaAnimation.setAnimationListener( new listenerFadeOutCaution() );
    				alphaAnimation.setDuration(1000);
    				alphaAnimation.setFillAfter(true);
    				
    				_fade.setColorFilter(Color.parseColor("#ffffff"));
    				_fade.startAnimation(alphaAnimation);
        		}
        	};
        	// TimerTask runs off the UI thread, so the fade is posted to the Handler created in
        	// onCreate, which runs it on the main thread where views may be changed.
        	_handler.post( runnable );
        }
	}

	//---------------------------------------------------
	// CautionImageView非表示完了コールバック
	//---------------------------------------------------
	private class listenerFadeOutCaution implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
			//まだ遷移していなければTitleへ
			if( _skipFlg == false ){
				// Final stage: once the overlay has covered the caution image, go to Title unless
				// a touch already did.
				if( nextActivity() ){
					_skipFlg = true;
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Cancels the caution timer first so it cannot fire after the transition, then starts Title
	 * and finishes this activity so it is no longer on the back stack; callers store the true
	 * result in _skipFlg.
	 */
	private boolean nextActivity(){
		//タイマー破棄
		if( _timer != null ){
			_timer.cancel();
			_timer = null;
		}
		
		//Titleへ
		Intent intent = new Intent(this, Title.class);
		startActivity(intent);
		finish();
		return true;
	}
	
	//************************************************
	//	ローカル変数
	//************************************************
	private ImageView _amblogo;
	private ImageView _caution;
	private ImageView _fade;
	private boolean _skipEnableFlg;		//スキップ有効フラグ
	private boolean _skipFlg;		//スキップフラグ
	private MediaPlayer _mp;		//ボイス
	private Timer		_timer;		//タイマー
	private Handler		_handler;	//ハンドラ
	/**
	 * Number of ambition_N raw voices to choose from; the random pick covers 1 through this value.
	 */
	private final int VOICE_MAX_NUM = 3;
	
}
;
