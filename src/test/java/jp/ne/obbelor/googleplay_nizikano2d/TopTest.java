/*
 * Exercises the Top screen: first-launch tracking, the index parameters taken from the launching
 * intent, key handling and the tap that moves on to Title. Each test builds a fresh Top through
 * Robolectric. The first test builds two in a row to see the first-launch state carried between
 * them.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TopTest {

    @Before
    public void setUp() {
        Host.soundDevice();
    }

    @Test
    public void firstLaunchLogsTheEventOnceAndSetsLaunched() {
        Robolectric.buildActivity(Top.class).setup();
        Robolectric.buildActivity(Top.class).setup();

        // The AppEventsLogger stub logs each event as its app id then the event name, so matching
        // the end of the message counts first_app_launch events.
        long logged = ShadowLog.getLogsForTag("AppEventsLogger").stream().filter(l -> l.msg.endsWith("first_app_launch")).count();
        assertEquals(1, logged);
        assertTrue(Host.app().getSharedPreferences("user", 0).getBoolean("Launched", false));
    }

    @Test
    public void adLaunchGivesIndexParamsAndAPlainLaunchClearsThem() {
        Intent ad = new Intent(Intent.ACTION_VIEW, Uri.parse("app://open")).putExtra("type", "ad").putExtra("id", "7");
        Robolectric.buildActivity(Top.class, ad).setup();
        // getIndexParam is static, so its value outlives the activity; the next plain launch must
        // reset it to an empty string.
        assertEquals("&type=ad&id=7", Top.getIndexParam());

        Robolectric.buildActivity(Top.class).setup();
        assertEquals("", Top.getIndexParam());
    }

    @Test
    public void backAndMenuAreSwallowedAndATouchOpensTitle() throws Exception {
        Top top = Robolectric.buildActivity(Top.class).setup().get();

        assertTrue(top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(top.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(top.isFinishing());

        Host.tap(top, 10, 10);
        assertEquals(Title.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        assertTrue(top.isFinishing());
    }
}
