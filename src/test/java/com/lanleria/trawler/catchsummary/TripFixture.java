package com.lanleria.trawler.catchsummary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.formlist.TripListFragment;
import com.lanleria.trawler.forms2.FormStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in user on the main screen, with set forms written where the app keeps them, walked to a trip's form list. */
public class TripFixture {
    public Process server;
    public MainActivity main;
    public ActivityController<MainActivity> mainController;
    public String userId;

    /** Signs in at the server stand-in and starts the main screen, which syncs the user's lists, forms and trips. */
    public TripFixture(String email, String password) throws Exception {
        server = TestSupport.startServer();
        TestSupport.useStorage();
        Context context = RuntimeEnvironment.getApplication();
        userId = String.valueOf(TestSupport.storeLogin(context, email, password).getInt("id"));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        TestSupport.awaitSync();
    }

    public void close() {
        server.destroy();
    }

    /** Writes a form file of the trip as the app stores it. */
    public void writeForm(String tripId, String formType, String name, String json) throws Exception {
        FormStorage storage = new FormStorage(userId);
        FormStorage.writeTextFile(storage.getOrCreateFile(tripId, formType, name), json);
    }

    public String readForm(String tripId, String formType, String name) {
        return new FormStorage(userId).getFormFile(tripId, formType, name).getJson().toString();
    }

    /** From the trip list, opens the trip and then the form type, as a user taps them. */
    public void openFormList(String hailNumber, String formTitle) throws Exception {
        main.showFragment(new TripListFragment());
        TestSupport.idleFor(300);
        clickRow(hailNumber);
        clickRow(formTitle);
    }

    /** Taps the row of the shown list that has a text containing this. */
    public void clickRow(String text) throws Exception {
        ListView list = visibleList(main.findViewById(R.id.container));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                TestSupport.idleFor(300);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Starts the activity the main screen asked for (intents of the system's own are skipped), the main screen pausing under it. */
    public <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        Intent started;
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && started.getComponent() == null);
        if (!type.getName().equals(started.getComponent().getClassName())) throw new AssertionError(started);
        mainController.pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
        mainController.stop();
        return controller;
    }

    /** The user goes back from a started activity: it finishes, and the main screen comes back. */
    public void back(ActivityController<? extends Activity> started) throws Exception {
        started.get().onBackPressed();
        started.pause();
        mainController.restart().resume();
        started.stop().destroy();
        TestSupport.idleFor(200);
    }

    private static ListView visibleList(View view) {
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                ListView found = visibleList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
