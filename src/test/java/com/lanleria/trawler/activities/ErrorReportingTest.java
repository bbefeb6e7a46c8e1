/*
 * Checks that an exception broadcast sent to ExceptionReceiver ends with its message visible
 * somewhere in MainActivity's window, and that starting TrawlApplication writes the stored login
 * name under the "Crashlytics" log tag. Both tests rely on the setup method seeding the
 * "pref_login" preferences first. The window check searches the whole view tree recursively
 * instead of looking up one view id.
 */
package com.lanleria.trawler.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanleria.core.receivers.ExceptionReceiver;
import com.lanleria.core.types.ExceptionType;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.TrawlApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 55 (an exception broadcast shows its message on the screen on top) and job 56 (the login name in the crash log). */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {
    private Context context;

    @Before
    public void storedLogin() throws Exception {
        TestSupport.useStorage();
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so these values are already stored when a test starts
        // MainActivity or calls onCreate.
        context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
                .putString("token", "t0k3n").putString("userType", "skipper")
                .putString("accountName", "skipper@example.com").putString("accountPass", "skipper1")
                .putInt("userId", 11).commit();
    }

    /**
     * Depth-first search that stops at the first TextView whose whole text equals the given
     * string. A partial match does not count, and a view that is neither a TextView nor a
     * ViewGroup gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void exceptionBroadcastShowsItsMessageInTheSnackbar() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The exception type goes in as the enum's ordinal int, not as the enum itself.
        context.sendBroadcast(new Intent(context, ExceptionReceiver.class)
                .putExtra("broadcast_exception_type", ExceptionType.UNKNOWN.ordinal())
                .putExtra("broadcast_exception_message", "Trip 700101 is closed"));
        // Idling the main looper delivers the queued broadcast and runs any UI work it posts
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shows(main.getWindow().getDecorView(), "Trip 700101 is closed"));
    }

    @Test
    public void loginNameReachesTheCrashLogAtStart() {
        ((TrawlApplication) context).onCreate();

        boolean logged = false;
        // String.valueOf turns a null message into "null" instead of throwing. The |= means a
        // single matching entry anywhere in the tag's log is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            logged |= String.valueOf(item.msg).contains("skipper@example.com");
        }
        assertTrue(logged);
    }
}
