/*
 * Passes each incoming message's extras to the subclass's onRemoteNotification on the
 * IntentService worker thread.
 */
package jp.ne.obbelor.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * GCMで受信したメッセージをサブクラスの onRemoteNotification に渡すサービス
 */
public abstract class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// An intent with no extras, or an empty extras bundle, is dropped without a call.
		if (extras != null && !extras.isEmpty()) {
			onRemoteNotification(extras);
		}
	}

	public abstract void onRemoteNotification(Bundle bundle);
}
