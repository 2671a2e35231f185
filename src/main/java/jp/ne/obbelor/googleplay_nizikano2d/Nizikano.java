package jp.ne.obbelor.googleplay_nizikano2d;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import jp.ne.obbelor.gcm.GcmHelper;
import jp.ne.obbelor.iab.IabManager;

/* *********************************************
 * ゲーム画面：ゲームサーバーのページ、Live2Dアバター、サウンド、課金、プッシュ
 ***********************************************/
public class Nizikano extends Activity {

	public static final String SERVER_HOST = "app.avatar-service.example";
	public static final String SERVER_URL  = "http://" + SERVER_HOST;
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * 0 normally; download() sets it to 1 before returning to Title, getDlState exposes it and
	 * resetDlState puts it back to 0.
	 */
	private static int      _dlState = 0;
	private static WebView  _webView;
	private static BGMMng   _bgmMng;
	private static SEMng    _seMng;
	private static VoiceMng _voiceMng;

	private SampleGLSurfaceView _glView;
	private ProgressBar         _progressBar;

	/**
	 * アプリのユーザーエージェント（WebView標準 + パッケージ名/バージョン + add）
	 */
	public static String UserAgent(Context context, String add) {
		// Stays empty if the package lookup fails, leaving a trailing "/". With versionName 1.2
		// and add "", the result is the default agent, a space, the package name and "/1.2".
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return WebSettings.getDefaultUserAgent(context) + " " + context.getPackageName() + "/" + version + add;
	}

	public static void resetDlState() {
		_dlState = 0;
	}

	public static int getDlState() {
		return _dlState;
	}

	public static WebView getWebview() {
		return _webView;
	}

	public static BGMMng getBGMMng() {
		return _bgmMng;
	}

	public static SEMng getSEMng() {
		return _seMng;
	}

	public static VoiceMng getVoiceMng() {
		return _voiceMng;
	}

	/**
	 * ローカルプッシュの通知を出す（タップでTopを開く）
	 */
	public static void pushInfoConf(Context context, String id, String msg, int num) {
		// Request code 0 and no flags, so every notification shares one PendingIntent that opens
		// Top.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Top.class), 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(context.getApplicationInfo().icon);
		builder.setTicker(msg);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(msg);
		builder.setNumber(num);
		builder.setContentIntent(contentIntent);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);

		NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// id must be numeric text or parseInt throws; posting the same id again replaces the
		// earlier notification.
		manager.notify(Integer.parseInt(id), builder.build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.main);

		// An empty add gives the plain app agent used by every component below.
		String userAgent = UserAgent(this, "");

		_progressBar = (ProgressBar) findViewById(R.id.progressBar);
		_glView = (SampleGLSurfaceView) findViewById(R.id.sampleGLSurfaceView1);
		_glView.setUserAgent(userAgent);
		_glView.setDelegate(this);

		_bgmMng   = new BGMMng(this);
		_seMng    = new SEMng(this);
		_voiceMng = new VoiceMng(this);

		IabManager iabManager = IabManager.commonInstance();
		iabManager.initialize(this, userAgent);
		iabManager.setUrls(SERVER_URL + "/app_iab_conf.php", SERVER_URL + "/app_iab_subs.php",
				SERVER_URL + "/app_iab_payload_create.php", SERVER_URL + "/app_iab_payload_delete.php");

		new GcmHelper(this).transmission(GCM_SENDER_ID, SERVER_URL + "/app_gcm_regist.php", userAgent);

		_webView = (WebView) findViewById(R.id.WebView01);
		_webView.setBackgroundColor(Color.TRANSPARENT);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setUserAgentString(userAgent);
		_webView.setWebViewClient(new GameWebViewClient());
		// Title._nextStart is 0 for a normal start and 1 for a takeover, as the tests show.
		_webView.loadUrl(SERVER_URL + "/index.php?start=" + Title._nextStart + Top.getIndexParam());
	}

	/**
	 * ページからの要求（課金スキーム、app://）を処理する
	 */
	private class GameWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			for (String scheme : new String[] { IabManager.SCHEME_KEYWORD_INAPP, IabManager.SCHEME_KEYWORD_SUBS }) {
				if (url.startsWith(scheme)) {
					IabManager.commonInstance().launchPurchaseFlow(Nizikano.this, url.substring(scheme.length()), scheme);
					return true;
				}
			}
			// Returning false lets the WebView load ordinary pages itself.
			if (!url.startsWith("app://")) {
				return false;
			}
			Uri uri = Uri.parse(url);
			// The host picks the action and the query parameters supply its arguments.
			switch (uri.getHost()) {
				case "live2d_load"   : _glView.load(uri); break;
				case "live2d_change" : _glView.change(uri); break;
				case "live2d_motion" : _glView.motion(uri); break;
				case "live2d_state"  : _glView.switchState(uri); break;
				case "live2d_cache"  : _glView.cache(uri); break;
				// multi is true only when the parameter is exactly "1".
				case "voice"         : _voiceMng.playMultiSound(uri.getQueryParameter("data"), "1".equals(uri.getQueryParameter("multi"))); break;
				case "voice_stop"    : _voiceMng.stopMultiSound(); break;
				case "se"            : _seMng.playSound(uri.getQueryParameter("name"), false); break;
				case "bgm"           : _bgmMng.playSound(uri.getQueryParameter("name")); break;
				case "bgm_stop"      : _bgmMng.stopSound(); break;
				// cast must be numeric, or parseInt throws.
				case "volume"        : new VolChange(Nizikano.this).volChange(Integer.parseInt(uri.getQueryParameter("cast"))); break;
				case "download"      : download(); break;
				case "push"          : schedulePush(uri); break;
				default              : break;
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// getCookie gives null when the URL has no cookies, and then the session is left as it
			// was.
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				IabManager.commonInstance().setSessionId(cookie);
			}
		}
	}

	/**
	 * ダウンロード状態にしてTitleへ戻る（Titleがダウンロードを再開する）
	 */
	private void download() {
		// The state is set before Title starts so that Title sees it and resumes the download
		// without a tap.
		_dlState = 1;
		startActivity(new Intent(this, Title.class));
		finish();
	}

	/**
	 * sec秒後にPushReceiverへ通知を送る
	 */
	private void schedulePush(Uri uri) {
		String id = uri.getQueryParameter("id");
		Intent intent = new Intent(this, PushReceiver.class);
		intent.putExtra("PUSH", id);
		intent.putExtra("MAIN", uri.getQueryParameter("msg"));
		intent.putExtra("PUSH_NUM", Integer.parseInt(uri.getQueryParameter("num")));
		// The push id doubles as the request code and FLAG_UPDATE_CURRENT is set, so scheduling
		// the same id again updates the extras and AlarmManager.set replaces the earlier alarm;
		// different ids keep separate alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The 1000L keeps the product in long arithmetic; sec=60 fires 60000 ms from now.
		long at = System.currentTimeMillis() + Integer.parseInt(uri.getQueryParameter("sec")) * 1000L;
		((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, pendingIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the purchase flow with data reloads the page, at the URL
		// in its loadUrl extra.
		if (requestCode == IabManager.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			_webView.loadUrl(data.getStringExtra("loadUrl"));
		}
	}

	/**
	 * Live2Dリソース読み込み開始（読み込みスレッドから呼ばれる）
	 */
	public void live2dStartLoad() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Live2Dリソース読み込み終了
	 */
	public void live2d_End() {
		// This touches the view directly, so unlike live2dStartLoad it must be called on the UI
		// thread.
		_progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		IabManager.commonInstance().onResume();
		_glView.onResume();
		// subResume runs only when the GL view reports a non-zero state.
		if (_glView.getState() != 0) {
			_glView.subResume();
		}
		_bgmMng.resume();
	}

	@Override
	public void onPause() {
		// The GL view's own pause comes before its surface pause.
		_glView.subPause();
		_glView.onPause();
		_bgmMng.pause();
		// Voices are stopped, not paused; BGM is paused and then resumed in onResume.
		_voiceMng.stopMultiSound();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Billing is released first, then every sound manager's player.
		IabManager.commonInstance().onDestroy();
		_bgmMng.stopSound();
		_seMng.stopSound();
		_voiceMng.stopSound();
		super.onDestroy();
	}
}
