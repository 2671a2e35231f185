package jp.ne.obbelor.googleplay_nizikano2d;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * The host's part: a device hands a receiver that an activity registered that activity as its
 * context. Robolectric hands it the sender's context and keeps no registering activity, so the
 * activity that holds the receiver (an inner class of it) is handed instead.
 */
@Implements(BroadcastReceiver.class)
public class HostBroadcastReceiver extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (Field field : realReceiver.getClass().getDeclaredFields()) {
            // An inner class's reference to its enclosing instance is a synthetic field. A
            // receiver with none keeps the context it was given; with several, the last one read
            // wins.
            if (field.isSynthetic() && Activity.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                try {
                    context = (Activity) field.get(realReceiver);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        super.onReceive(context, intent, abort);
    }
}
