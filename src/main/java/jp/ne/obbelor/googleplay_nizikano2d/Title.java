/*
 * Runs the title screen. On creation it shows a spinner and asks DownloadService for a
 * comma-separated version reply, which verDownloadProgressBroadcastReceiver uses to retry, jump
 * straight to Nizikano, set up the title audio and animation, or show an update dialog. Once audio
 * is ready, a tap or a nonzero Nizikano.getDlState() registers
 * textDownloadProgressBroadcastReceiver and requests the text download, whose progress broadcasts
 * drive the AnimeView percentage. When that download completes, the activity starts Nizikano
 * either at once or after a tap inside the AnimeView's next area. The animation is configured only
 * when both the version reply and a measured layout size exist, so setAnime is called from both
 * places.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

import jp.ne.obbelor.OggPlayer;

/* *********************************************
 * タイトルクラス
 ***********************************************/
public class Title extends Activity {

	private final String TAG = "Title";

	/**
	 * Number of title voice clips: the version receiver picks raw resources title_1 through
	 * title_6 via nextInt(6) + 1.
	 */
	private final int VOICE_MAX_NUM = 6;
	/**
	 * First field of the version reply: this value sends the user straight into Nizikano, while
	 * the error value, also used when the reply is missing or has no comma, shows a retry dialog.
	 */
	private final String VER_CHECK_FLG_MAINTE = "2";
	private final String VER_CHECK_FLG_ERROR = "99";

	private textDownloadProgressBroadcastReceiver _progressReceiver_text;
	private verDownloadProgressBroadcastReceiver  _progressReceiver_ver;
	private ProgressDialog _progressDialog;
	private AnimeView _animeView;
	/**
	 * Latest "now" value from a text-download broadcast, compared with "total" to detect
	 * completion.
	 */
	private int _downloadNow = 0;

	/**
	 * Set to 0 by nextActivity and to 1 by nextActivityHikitugi just before Nizikano is started.
	 */
	public static int _nextStart;

	private IntentFilter _intentFilter;

	private ImageButton _btnHikitsugi;

	private ImageView _topImg;
	private boolean _tapFlg = false;
	/**
	 * Guards against starting the text download twice; while it is true, onWindowFocusChanged no
	 * longer re-shows the title image and button.
	 */
	private boolean _download = false;
	/**
	 * True until a completed text download writes FIRST_FLG as false to the default preferences.
	 */
	private boolean _firstFlg = false;
	/**
	 * Set when the text download completes; only then can a tap in the next area start the game,
	 * and it is cleared first so one tap starts it once.
	 */
	private boolean _finFlg   = false;

	/**
	 * Raised by the version receiver once audio is ready and consumed by setAnime, so
	 * AnimeView.setting runs once per raise.
	 */
	private boolean _setAnimeFlg   = false;
	/**
	 * Ensures the download max and animation state are set only on the first qualifying progress
	 * broadcast.
	 */
	private boolean _startAnimeFlg = false;
	private int _deviceWidth  = 0;
	private int _deviceHeight = 0;

	private MediaPlayer _se_nizi;
	private MediaPlayer _se_push;
	private OggPlayer   _bgm;

	public static String       _userAgent;

	static {
		// Runs once when the class is initialised, before onCreate.
		System.loadLibrary("Exe");
	}
    /**
     * Called when the activity is first created.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ユーザーエージェント
        _userAgent = Nizikano.UserAgent(this, "");
        // Hardware volume keys adjust the music stream used by the title audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.title);
    	findView();
        // This first image is scaled but kept hidden; onWindowFocusChanged swaps in the variant
        // suited to the measured layout and shows it.
        Bitmap bitmap = BitmapFactory.decodeResource( getResources(), R.drawable.title_back );


        // 画像を画面サイズにあわせる
        Bitmap resize = resizeBitmapToDisplaySize(this, bitmap, 1.0f);
        _topImg.setImageBitmap( resize );
        _topImg.setVisibility(View.GONE);

        _btnHikitsugi = (ImageButton) findViewById( R.id.imageButtonHikitsugi );
        _btnHikitsugi.setOnClickListener(new View.OnClickListener() {
     		@Override
     		public void onClick(View v) {
     			nextActivityHikitugi();
     		}
        });
        _btnHikitsugi.setVisibility(View.GONE);

        _se_nizi = null; // メディアプレイヤー(SE)
        _se_push = null; // メディアプレイヤー(SE)
        _bgm     = null; // BGMプレイヤー

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// A missing key means first launch, so it defaults to true.
    	_firstFlg = sp.getBoolean("FIRST_FLG", true);

    	verCheck();
	}
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The root layout has a size only after layout, and focus can change repeatedly, so this
        // may run several times.
        RelativeLayout rl = (RelativeLayout) findViewById( R.id.title );

        _deviceWidth =  rl.getWidth();
        _deviceHeight = rl.getHeight();

        if (_download == false) {
        	// Compares aspect ratios: a is about 0.606, so a 1080x1920 layout (b 0.5625) keeps
        	// title_back, while 1200x1920 (b 0.625) picks title_back_s.
        	float a = 1280.0f / 2112.0f; // タイトル画像の比率
        	float b = (float)_deviceWidth / (float)_deviceHeight;

        	LogUtil.d("dw(" + _deviceWidth + "), dh(" + _deviceHeight + ")");
        	LogUtil.d("a(" + a + "), b(" + b + ")");

        	int titleBackResId = R.drawable.title_back;
        	if (a < b) {
        		titleBackResId = R.drawable.title_back_s;
        	}

            Bitmap bitmap = BitmapFactory.decodeResource( getResources(), titleBackResId );
            Bitmap resize = resizeBitmapToDisplaySize(this, bitmap, 1.0f);
            _topImg.setImageBitmap( resize );
            _topImg.setVisibility(View.VISIBLE);
            _btnHikitsugi.setVisibility(View.VISIBLE);
        }
        // The version reply may arrive before the layout has a size; whichever happens last ends
        // up configuring the animation.
        setAnime(); // アニメ立ち上げ
    }
    private void setAnime() {
    	// Needs the version receiver's go-ahead plus nonzero dimensions; clearing the flag
    	// prevents a second setting call on later focus changes.
    	if (_setAnimeFlg == true && _deviceWidth > 0 && _deviceHeight > 0) {
    		_animeView.setting(_deviceWidth, _deviceHeight, _firstFlg);
    		_animeView.setVisibility(View.VISIBLE);
    		_setAnimeFlg = false;
    	}

    }
	private void findView() {
    	_topImg = (ImageView) findViewById( R.id.topImg );
    	_animeView = (AnimeView) findViewById( R.id.animeView );
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	super.onTouchEvent(event);

    	float x_f = event.getX();
    	float y_f = event.getY();

		switch (event.getAction()) {
	    	case MotionEvent.ACTION_DOWN   :
	    		if (_animeView != null) _animeView.setTouchDown(x_f, y_f);
	    		break;
	    	case MotionEvent.ACTION_MOVE   :
	    		break;
	    	case MotionEvent.ACTION_UP     :
	    		// After the text download has finished, lifting the finger inside the AnimeView's
	    		// next-area rectangle starts the game; the edges count as inside.
	    		if (_finFlg || (_finFlg && _firstFlg)  ) {
	    			if (_animeView != null) {
			    		RectF r = _animeView.getTouchNextArea();
			    		if (r.left <= x_f && r.right >= x_f && r.top <= y_f && r.bottom >= y_f) {
				    		_finFlg = false;
			                nextActivity(); // ゲーム開始
			    		}
	    			}
	    		}
                // _se_nizi is non-null only after a successful version check, so this starts the
                // text download on the first tap after the title voice has finished, and never
                // before.
                if ( _tapFlg == false && _download == false && _se_nizi != null && _se_nizi.isPlaying() == false ) {

                	if (_btnHikitsugi != null) {
               			_btnHikitsugi.setVisibility(View.GONE);
                	}
            		_se_push.start(); // メディアプレイヤー(SE)
					_download = true;
                	_topImg.setVisibility(View.INVISIBLE);
                	_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_NOW_LOADING);
					_progressReceiver_text = new textDownloadProgressBroadcastReceiver();
					registerDownloadBroadcastReceiver(_progressReceiver_text);
					Download("text");
                }
	    		break;
	    	case MotionEvent.ACTION_CANCEL :
	    		break;
			default:
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
      	// Back and Menu are consumed with no action, so neither key leaves the title screen.
      	switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK:
    		case KeyEvent.KEYCODE_MENU:
    			break;
    		default:
    			return super.onKeyDown(keyCode, event);
      	}
		return true;
	}
	// ダウンロードで使用
	class textDownloadProgressBroadcastReceiver extends BroadcastReceiver {
		@Override
		public synchronized void onReceive(Context context, Intent intent){
			Bundle extras = intent.getExtras();
			// A missing bundle or a non-empty "err" extra is treated as a failed download and
			// offers a retry.
			if (extras == null || extras.getString("err").equalsIgnoreCase("") == false) {
				final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
				dialog.setTitle("\u203b \u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f \u203b");
				dialog.setText("\u901a\u4fe1\u306e\u72b6\u614b\u3092\u78ba\u8a8d\u3057\u3001\u96fb\u6ce2\u306e\u72b6\u614b\u304c\u826f\u3044\u3068\u3053\u308d\u3067\u3082\u3046\uff11\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
				dialog.setButton("\u30ea\u30c8\u30e9\u30a4");
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				dialog.show();

				Button button = dialog.getButton();
				button.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The retry swaps the registered receiver for a fresh one before
						// requesting the text download again.
						unregisterReceiver(_progressReceiver_text);
						_progressReceiver_text = new textDownloadProgressBroadcastReceiver();
						registerDownloadBroadcastReceiver(_progressReceiver_text);
						Download("text");
						dialog.dismiss();
					}
				});

			} else {
				// リアルタイムでの段階数を取得。(1以上で条件分岐に該当)
				int total    = extras.getInt("total");    // トータル容量
				_downloadNow = extras.getInt("now");        // 現在の段階を取得

				// Progress is shown when the service reports a positive total, or on a first
				// launch.
				if (total > 0 || _firstFlg == true) {
					if (_startAnimeFlg == false) {
						_animeView.setDownloadMaxNum(100);
						_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_APP_DOWNLOAD);
						_startAnimeFlg = true;
					}
					// Percentage of now over total, truncated: now 30 of total 120 gives 25.
					int ts = (int)((((float)_downloadNow / (float)total)) * 100);
					_animeView.setDownloadNowMax(ts);
				}
				if (extras.getBoolean("fin") == true) {
					// Completion needs both the "fin" extra and now having reached total.
					if (total <= _downloadNow) { // 完了
						_animeView.setDownloadNowMax(100);

						_finFlg = true;

						unregisterReceiver(_progressReceiver_text);

			            if (_firstFlg == true) {
			            	firstFlgWrite();
			            }

			            // _finFlg is already true here, so this moves on at once unless this is a
			            // first launch with the download animation started, in which case the user
			            // taps the next area.
			            if (_startAnimeFlg == false || (_finFlg == true && _firstFlg == false)) {
			            	nextActivity(); // 即、次の画面へ
			            }
					}
				}
			}
		}
	}
	/**
	 * The extra's key and value are both the type, so the request is identified by which key is
	 * present.
	 */
	private void Download(String type) {
		Intent downloadService = new Intent(getBaseContext(), DownloadService.class);
		downloadService.putExtra(type, type);
		startService(downloadService);
	}
	private void firstFlgWrite() {
    	if (_firstFlg == true) {// 初回の場合書き込み
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        	SharedPreferences.Editor editor = sp.edit();
       		editor.putBoolean("FIRST_FLG", false); // 初回判定用
        	editor.commit();
    	}
	}
	private void nextActivity() {
        // Nizikano.resetDlState runs before the start, and finish removes the title screen from
        // the back stack.
        _nextStart = 0;
        // 次のActivityを作成 NewActivityを作成する場合
        Intent intent = new Intent(this, Nizikano.class);
        // 新しいActivityを開始
        Nizikano.resetDlState();
        startActivity(intent);
        finish();
	}
	private void nextActivityHikitugi() {
        _nextStart = 1;
        // 次のActivityを作成 NewActivityを作成する場合
        Intent intent = new Intent(this, Nizikano.class);
        // 新しいActivityを開始
        Nizikano.resetDlState();
        startActivity(intent);
        finish();
	}
	// Receiver系からのイベントを受け取るエリア -------------------------
	// ----------------------------------------------------------------
	//  レシーバーの登録
	// ----------------------------------------------------------------
	protected void registerDownloadBroadcastReceiver(BroadcastReceiver receiver){
		// Both receivers listen for this one action, so while both are registered each receives
		// every progress broadcast.
		_intentFilter = new IntentFilter();
		_intentFilter.addAction("DOWNLOAD_PROGRESS_ACTION");
		//レシーバー登録
		registerReceiver(receiver, _intentFilter);
	}

	// ----------------------------------------------------------------
	//  バージョンチェック Start
	// ----------------------------------------------------------------
	private void verCheck() {
		// Not cancelable: the user waits until the version receiver dismisses it.
		_progressDialog = new ProgressDialog(this);
       _progressDialog.setMessage("\u30d0\u30fc\u30b8\u30e7\u30f3\u30c1\u30a7\u30c3\u30af\u4e2d\u3067\u3059\u3002\n\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002");
       _progressDialog.setIndeterminate(false);
       _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // くるくる
       _progressDialog.setCancelable(false);
       _progressDialog.show();

		// バージョン情報ダウンロード呼び出し
		_progressReceiver_ver = new verDownloadProgressBroadcastReceiver();
		registerDownloadBroadcastReceiver(_progressReceiver_ver);
		Download("ver");
	}
	// バージョンチェック結果の受信
	class verDownloadProgressBroadcastReceiver extends BroadcastReceiver {
		@Override
		public synchronized void onReceive(Context context, Intent intent){
			// Kept so the update button can finish this activity.
			final Activity mActivity = (Activity)context;
	   		_progressDialog.dismiss();
	   		// Defaults to the error flag, so a missing or malformed reply takes the retry path.
	   		String[] verSplit = new String[] { VER_CHECK_FLG_ERROR, "" };
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String ver = extras.getString("ver");
				// Only a non-empty reply containing a comma is split, e.g. "a,b" becomes
				// {"a","b"}.
				if (ver.equalsIgnoreCase("") == false && ver.indexOf(",") != -1) {
					verSplit = ver.split(",");
				}
			}
			if (verSplit[0].equalsIgnoreCase(VER_CHECK_FLG_ERROR)) {
				final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
				dialog.setTitle("\u203b \u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f \u203b");
				dialog.setText("\u901a\u4fe1\u306e\u72b6\u614b\u3092\u78ba\u8a8d\u3057\u3001\u96fb\u6ce2\u306e\u72b6\u614b\u304c\u826f\u3044\u3068\u3053\u308d\u3067\u3082\u3046\uff11\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
				dialog.setButton("\u30ea\u30c8\u30e9\u30a4");
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				dialog.show();

				Button button = dialog.getButton();
				button.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Zeroing the counters resets the AnimeView progress before the version
						// check is repeated.
						_animeView.setDownloadNowNum(0); // リトライなんで0指定
						_animeView.setDownloadMaxNum(0); // リトライなんで0指定（再描画されなくなる）
						unregisterReceiver(_progressReceiver_ver); // 一旦捨てる
						verCheck();
						dialog.dismiss();
					}
				});
			} else {
				if (verSplit[0].equalsIgnoreCase(VER_CHECK_FLG_MAINTE)) {
					nextActivity(); // ゲーム開始
				} else if (verSplit[1].equalsIgnoreCase("NIZIKANO_2D_ver25") == true) {

	                Random rand = new Random();
	                int g_vo = rand.nextInt(VOICE_MAX_NUM) + 1;

	                String packageName = getPackageName();
	            	int titleSeNiziId = getResources().getIdentifier("title_" + g_vo, "raw", packageName);
	            	int titleSePushId = getResources().getIdentifier("se_04", "raw", packageName);

					// BGMプレイヤー
					_bgm = new OggPlayer(context);
			        _bgm.loadFromResId(R.raw.bgm_01);
					_bgm.setLooping(true); // ループ
					// The fixed 0.8 is immediately replaced by the stored setting divided by ten,
					// e.g. a stored 5 gives 0.5.
					_bgm.setVolume(0.8f);
					float volSBGM = BGMMng.getVol(Title.this)/10.0f;
					_bgm.setVolume(volSBGM); // 音量設定
					_bgm.play(); // スタート

	            	_se_nizi = MediaPlayer.create(context, titleSeNiziId); // メディアプレイヤー(SE)
	            	_se_nizi.setLooping(false); // ループ
	                float volVOICE = VoiceMng.getVol(Title.this)/10.0f;
	            	_se_nizi.setVolume(volVOICE, volVOICE); // 音量設定
	            	_se_nizi.start(); // スタート

	            	// Prepared but not started here; the tap that starts the text download plays
	            	// it.
	            	_se_push = MediaPlayer.create(context, titleSePushId); // メディアプレイヤー(SE)
	            	_se_push.setVolume(volVOICE , volVOICE); // 音量設定
	            	_se_push.setLooping(false); // ループ

	            	_setAnimeFlg = true;
	            	setAnime(); // アニメ立ち上げ
	    			_tapFlg = false;

	    			// If Nizikano reports a nonzero download state, the text download begins at
	    			// once without waiting for a tap.
	    			if (_download == false && Nizikano.getDlState() != 0) {
	    				_download = true;

		            	if (_btnHikitsugi != null) {
		           			_btnHikitsugi.setVisibility(View.GONE);
		            	}

	                	_topImg.setVisibility(View.INVISIBLE);
	                	_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_NOW_LOADING);
						_progressReceiver_text = new textDownloadProgressBroadcastReceiver();
						registerDownloadBroadcastReceiver(_progressReceiver_text);
						Download("text");
	    			}
				} else {
					final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
					dialog.setTitle("\u203b \u30a2\u30c3\u30d7\u30c7\u30fc\u30c8 \u203b");
					dialog.setText("\u6700\u65b0\u7248\u304c\u516c\u958b\u3055\u308c\u3066\u3044\u307e\u3059\u3002\n\u30d0\u30fc\u30b8\u30e7\u30f3\u30a2\u30c3\u30d7\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
					dialog.setButton("\u66f4\u65b0");
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					dialog.show();

					Button button = dialog.getButton();
					button.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mActivity.finish();
							Uri uri = Uri.parse("market://details?id=jp.ne.obbelor.googleplay_nizikano2d");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							dialog.dismiss();
						}
					});
				}
				// Unregistered here on every non-error path; on the error path the retry button
				// unregisters it instead.
				unregisterReceiver(_progressReceiver_ver);
			}
		}
	}
	@Override
	public void onResume() {
    	super.onResume();

		// Restarts what onPause halted, but only for players that already exist.
		if (_animeView    != null) _animeView.scheduleStart();
		if (_bgm != null && _bgm.isPlaying() == false) _bgm.play(); // スタート

	}
	@Override
    public void onPause() {
		// The voice is stopped. The push sound is only paused, because a stopped MediaPlayer must
		// be prepared again before the tap's start can succeed.
		if (_animeView    != null) _animeView.scheduleStop();
		if (_bgm != null) _bgm.pause();
		if (_se_nizi != null) _se_nizi.stop(); // メディアプレイヤー(SE)
		if (_se_push != null && _se_push.isPlaying()) _se_push.pause(); // メディアプレイヤー(SE)

		super.onPause();
    }
	@Override
	protected void onDestroy() {
		// Each field is nulled after release so the null checks in onPause and onTouchEvent skip
		// released objects.
		if (_animeView != null) {
			_animeView.scheduleShutdown();
			_animeView = null;
		}
		if (_bgm != null) {
			_bgm.stop();
			_bgm.release();
			_bgm = null;
		}

		if (_se_nizi != null) {
			_se_nizi.stop(); // メディアプレイヤー(SE)
			_se_nizi.release();
			_se_nizi = null;
		}
		if (_se_push != null) {
			_se_push.stop(); // メディアプレイヤー(SE)
			_se_push.release();
			_se_push = null;
		}
		super.onDestroy();
	}

	/**
	 * Scales by display width times scale over bitmap width on both axes, keeping the aspect
	 * ratio: a bitmap 1280 wide and 2112 tall on a 1080-pixel display at scale 1 gives s of about
	 * 0.844, so its height becomes about 1782.
	 */
	private Bitmap resizeBitmapToDisplaySize(Activity activity, Bitmap bitmap, float scale) {
        // 元画像サイズの取得
        float wq = bitmap.getWidth();
        float hq = bitmap.getHeight();

        Matrix matrix = new Matrix();

        // 端末ディスプレイサイズ取得の準備
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float wm = metrics.widthPixels * scale;

        float s = wm / wq;

        matrix.postScale(s, s);//縮小拡大の比率

        // Bitmapの作成
        return Bitmap.createBitmap(bitmap, 0, 0, (int)wq, (int)hq, matrix, true);
	}
}
