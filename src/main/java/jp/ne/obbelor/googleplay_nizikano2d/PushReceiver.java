/*
 * Passes a broadcast's PUSH id, MAIN message and PUSH_NUM count to Nizikano.pushInfoConf.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String id		= bundle.getString("PUSH");
		String msg		= bundle.getString("MAIN");
		// getInt yields 0 when PUSH_NUM is missing.
		int    num		= bundle.getInt("PUSH_NUM");
		Nizikano.pushInfoConf(context, id, msg, num);
	}
}
