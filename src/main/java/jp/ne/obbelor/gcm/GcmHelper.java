/*
 * Gets a GCM registration ID and posts it to a backend URL as the form field reg_id, keeping the
 * ID and the app version code in default SharedPreferences. transmission resends an ID stored for
 * the current version, and otherwise falls through to register. register acts only when no such ID
 * exists: it asks GCM for one and saves it only after the backend answers OK. Both entry points
 * check Play services first. The sender ID, URL and user agent are stored in fields before each
 * background task starts, because those tasks read them later.
 */
package jp.ne.obbelor.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GcmHelper {
	private Activity _activity;
	private String _senderId;
	private String _postUrl;
	private String _userAgent;

    private static final String PREFS_KEY_GCM_REG_ID	= "jp.ne.obbelor.gcm_reg_id";
    private static final String PREFS_KEY_GCM_REG_VER	= "jp.ne.obbelor.gcm_reg_ver";

    /**
     * Request code for the Play services error dialog; the resolution result comes back through
     * the activity's onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public GcmHelper(Activity activity)
	{
		_activity = activity;
	}

	public void transmission(final String senderId, final String postUrl, final String userAgent)
	{
		if (checkPlayServices()) {
            final String regId = getRegistrationId();

            if (!TextUtils.isEmpty(regId)) {
            	// Registration IDをバックエンドに送信する
            	_senderId  = senderId;
            	_postUrl   = postUrl;
                _userAgent = userAgent;

		        // sendRegistrationIdToBackend reads _postUrl and _userAgent on the worker thread,
		        // so the assignments above must come before execute.
		        new AsyncTask<Void, Void, Void>() {
		        	@Override
		        	protected Void doInBackground(Void... params) {
	            		// The result is ignored here because the ID is already stored, so there is
	            		// nothing to save.
	            		sendRegistrationIdToBackend(regId);
		        		return null;
		        	}
		        }.execute();
            } else {
            	// register checks Play services again, finds the ID still empty and starts a fresh
            	// registration.
            	register(senderId, postUrl, userAgent);
            }
        }
	}

	/**
	 * If a current ID is already stored, this does nothing and does not resend it.
	 */
	public void register(final String senderId, final String postUrl, final String userAgent)
	{
        if (checkPlayServices()) {
            final String regId = getRegistrationId();
            if (TextUtils.isEmpty(regId)) {
            	// Registration IDの取得
            	_senderId  = senderId;
            	_postUrl   = postUrl;
                _userAgent = userAgent;
		        registerInBackground();
            }
        }
	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	private int getCurrentVersionCode() {
		// 現在のアプリのバージョンを取得
		int versionCode = 0;
		try {
			PackageInfo pkgInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			versionCode = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * Returns true only for SUCCESS; for errors the user can fix, it shows a dialog and still
	 * returns false, so the caller stops.
	 */
	private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, _activity, PLAY_SERVICES_RESOLUTION_REQUEST);
                if (errorDialog != null) {
                	errorDialog.show();
                }
            }
            return false;
        }
    }

	private String getRegistrationId() {
		// 以前（現バージョンで）取得したRegistration IDを取得
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
		String regId = prefs.getString(PREFS_KEY_GCM_REG_ID, "");
		if (TextUtils.isEmpty(regId)) {
			// 以前のものが見つからない場合
			return "";
		}

		// 現在のバージョンと一致するか確認
		int registeredVersion = prefs.getInt(PREFS_KEY_GCM_REG_VER, Integer.MIN_VALUE + 1);
		// An ID saved under another version code, for example stored at 3 while the app is now 4,
		// counts as missing, so a new one is fetched.
		if (registeredVersion != getCurrentVersionCode()) {
			// バージョンが一致しない場合
			return "";
		}
		return regId;
	}

	private void registerInBackground() {
		// Registration IDを取得してバックエンドに送信後、ローカルに保存する
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
            	try {
					// GCMに登録
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_activity);
					// gcm.register blocks on the network, which is why it runs inside
					// doInBackground.
					String regId = gcm.register(_senderId);

					// バックエンドに送信
					if (sendRegistrationIdToBackend(regId)) {
						// Saving only after the backend accepts means a failed post leaves nothing
						// stored, so the next transmission registers again.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(PREFS_KEY_GCM_REG_ID, regId);
						editor.putInt(PREFS_KEY_GCM_REG_VER, getCurrentVersionCode());
						editor.commit();
					}
		        } catch (IOException e) {
		        }
                // An IOException from GCM is swallowed; nothing is stored and no retry is
                // scheduled here.
                return null;
            }
        }.execute();
	}

	/**
	 * Does blocking network I/O, so it is called only from background tasks. It returns true only
	 * for HTTP 200 with a body starting with OK, and false on encoding or transport errors.
	 */
	private boolean sendRegistrationIdToBackend(String regId) {
		boolean result = false;
		List<NameValuePair> postParam = new ArrayList<NameValuePair>();
		postParam.add(new BasicNameValuePair("reg_id", regId));
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(postParam);
		} catch (UnsupportedEncodingException e) {
		}

		if(entity == null) {
			return result;
		}

		ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
			@Override
			public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				String resBody = EntityUtils.toString(response.getEntity(), "UTF-8");
				// The prefix check is case-sensitive: OK followed by a newline passes, but ok
				// fails.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && resBody.startsWith("OK")) {
					return true;
				} else {
					return false;
				}
			}
		};

		HttpPost request = new HttpPost(_postUrl);
		request.addHeader("User-Agent", _userAgent);
		request.setEntity(entity);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			result = httpClient.execute(request, responseHandler);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// Runs after success and after caught exceptions alike, so the client's connections are
		// always released.
		httpClient.getConnectionManager().shutdown();
		return result;
	}
}
