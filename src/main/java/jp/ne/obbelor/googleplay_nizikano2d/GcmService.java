/*
 * Turns a received push payload into a system notification, but only while the app is not in the
 * foreground. onRemoteNotification drops the message if title, text or ticker is empty, or if
 * isForeground reports the app's process at foreground importance. Tapping the notification opens
 * Top, and the optional id lets a newer message replace an older one.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.List;

import jp.ne.obbelor.gcm.GcmIntentService;

public class GcmService extends GcmIntentService{

	@Override
	public void onRemoteNotification(Bundle bundle) 
	{
		String title = bundle.getString("title");
		String text  = bundle.getString("text");
        
        //メッセージを受けて必ずタイトルとテキストが設定されてない場合は無視
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        
        //アプリが前面にいるときは無視
        if(this.isForeground()) {
            return;
        }
        
        String ticker = bundle.getString("ticker");
        //tickerにメッセージを表示するのでこれも必ず必要項目とする
        if (TextUtils.isEmpty(ticker)) {
            return;
        }
        
    	// Request code 0 and flags 0; tapping starts Top.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                			new Intent(this, Top.class), 0);
        
        //Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(getApplicationInfo().icon);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(contentIntent);
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);
        
        //通知ID。同じidの通知がきたら前の通知を消して出す
        //bundleからidを抜き出すようにするとそれが上手くいく
        int id = 0;
        
        // An absent or empty id leaves 0, so all such messages replace one another; a non-numeric
        // id makes parseInt throw, and this method does not catch it.
        String temp = bundle.getString("id");
        if(!TextUtils.isEmpty(temp)) {
            id = Integer.parseInt(temp);
        }
        
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
	}
	
    /**
     * アプリが前面にあるかチェック
     * @return
     */
    private boolean isForeground() {
    	ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    	List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
    	String packageName = this.getPackageName();
    	
    	boolean isForeground = false;
    	for (RunningAppProcessInfo info : runningProcesses) {
    		// Only a process named exactly after the package counts, so processes with names like
    		// "package:suffix" are ignored.
    		if (info.processName.equals(packageName) &&
    				info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
    			isForeground = true;
    			break;
    		}
    	}
		return isForeground;
    }
}
