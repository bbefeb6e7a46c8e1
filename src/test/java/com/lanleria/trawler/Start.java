/*
 * stack holds the activity controllers with the top one first, and requests holds, in step with
 * it, the Intent each was started with when a result is due, or an empty Intent otherwise. open
 * pushes onto both and calls follow, which waits, runs requested syncs, then either unwinds a
 * finished top activity, handing its result down, or opens the next activity the top one started.
 * follow and open call each other until the top screen starts nothing more. act resolves an id,
 * performs one action and follows again.
 */
package com.lanleria.trawler;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host, as a phone would: the Application, then the launcher activity found
 * through MAIN/LAUNCHER; activities the app starts for a result are started in turn and their results handed back;
 * the folder request is answered with the storage stand-in's tree, and each sync the app requests is run. Then it runs the actions of -Dstart.actions
 * (comma-separated: click:ID, menu:ID, type:ID=TEXT; IDs of the top screen or of the dialog shown last, whose text field
 * is type:dialog=TEXT), letting network
 * answers arrive after each, prints the top screen's view tree and writes target/start/screen.png.
 * Run by README's start command; not a test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> requests = new ArrayDeque<>();
    /**
     * Per "account-name authority" key, the syncRequests count already run, so each new request is
     * run once.
     */
    private final java.util.Map<String, Integer> syncsRun = new java.util.HashMap<>();

    /**
     * Lets the class run as a plain Java program; the exit status is 0 only when the JUnit run
     * succeeded, and failure traces go to standard error.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers ExternalStorageProvider so the tree URI later given for the folder request can
        // be resolved.
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.providerInfo());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        // When several activities match, the first one the package manager lists is launched.
        launch.setComponent(new ComponentName(context, found.get(0).activityInfo.name));
        open(launch, false);
        String actions = System.getProperty("start.actions", "");
        // An empty property splits into one empty item, which is skipped; the other items are
        // trimmed before acting.
        for (String action : actions.split(",")) {
            if (!action.isEmpty()) act(action.trim());
        }
        // Whatever activity is on top after all actions is the one reported and drawn.
        Activity top = stack.peek().get();
        System.out.println("Screen: " + top.getClass().getName() + "  title: " + top.getTitle());
        View root = top.getWindow().getDecorView();
        print(root, "");
        File out = new File("target/start/screen.png");
        out.getParentFile().mkdirs();
        // The size is clamped to at least 1x1 because createBitmap rejects a zero width or height,
        // as for a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }

    private void open(Intent intent, boolean forResult) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        ActivityController<? extends Activity> below = stack.peek();
        // The lifecycle order follows Android: the lower activity pauses, setup creates, starts
        // and resumes the new one, and only then the lower one stops.
        if (below != null) below.pause();
        stack.push(controller);
        // An empty Intent has no component, which follow reads as no result to deliver.
        requests.push(forResult ? intent : new Intent());
        controller.setup();
        if (below != null) below.stop();
        follow();
    }

    /** Does the system's part for what the top activity started, finished or asked for. */
    private void follow() throws Exception {
        // Network answers and syncs are handled before the top activity is inspected, so what they
        // trigger is seen below.
        TestSupport.idleFor(Long.getLong("start.wait", 2000));  // lets answers of the network threads arrive
        runRequestedSyncs();
        Activity top = stack.peek().get();
        ShadowActivity shadow = shadowOf(top);
        // The root activity is never unwound, even when finishing, so one screen is always left to
        // print.
        if (top.isFinishing() && stack.size() > 1) {
            Intent request = requests.pop();
            ActivityController<? extends Activity> finished = stack.pop().pause();
            // The previous activity restarts, receives the result if it asked for one, then
            // resumes, before the finished one stops and is destroyed.
            stack.peek().restart();
            if (request.getComponent() != null) {
                shadowOf(stack.peek().get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            }
            stack.peek().resume();
            finished.stop().destroy();
            // Recurses, since the revealed activity may itself have finished or started something.
            follow();
            return;
        }
        Intent next;
        while ((next = shadow.getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            // The for-result queue is consumed only when its head is this same intent, keeping the
            // two shadow queues aligned.
            boolean isForResult = forResult != null && forResult.intent.filterEquals(next);
            if (isForResult) shadow.getNextStartedActivityForResult();
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.getAction())) {
                // The folder picker is answered at once with OK and the provider's tree URI, then
                // the main looper is idled so the result is handled.
                shadow.receiveResult(next, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri()));
                shadowOf(android.os.Looper.getMainLooper()).idle();
            } else if (next.getComponent() != null
                    && top.getPackageName().equals(next.getComponent().getPackageName())) {
                // The new activity's own follow handles what comes next; intents still queued on
                // the covered activity are not read further.
                open(next, isForResult);
                return;
            }
            // Anything else (the permission dialog) stays unanswered, as by a user who has not answered yet.
        }
    }

    /** The sync framework's part: runs each sync the app asked for (ContentResolver.requestSync) once. */
    private void runRequestedSyncs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (android.accounts.Account account : android.accounts.AccountManager.get(context).getAccounts()) {
            for (Class<? extends android.app.Service> service : java.util.List.of(com.lanleria.trawler.sync.SyncService.class,
                    com.lanleria.core.sync.SyncService.class)) {
                // Each sync service class is paired with the authority it is run for here.
                String authority = service == com.lanleria.trawler.sync.SyncService.class
                        ? "com.lanleria.trawler.provider" : "com.lanleria.trawler.core.provider";
                org.robolectric.shadows.ShadowContentResolver.Status status =
                        org.robolectric.shadows.ShadowContentResolver.getStatus(account, authority);
                String key = account.name + " " + authority;
                // Runs only when the recorded request count has grown since the last run for this
                // key.
                if (status != null && status.syncRequests > syncsRun.getOrDefault(key, 0)) {
                    syncsRun.put(key, status.syncRequests);
                    TestSupport.runRequestedSync(service, account, authority);
                }
            }
        }
    }

    private void act(String action) throws Exception {
        Activity top = stack.peek().get();
        // Splits at the first colon; for type, the text after the first '=' is what gets entered.
        String kind = action.substring(0, action.indexOf(':'));
        String rest = action.substring(action.indexOf(':') + 1);
        String name = rest.contains("=") ? rest.substring(0, rest.indexOf('=')) : rest;
        if (kind.equals("type") && name.equals("dialog")) {  // the text field of the dialog shown last, which has no id
            // Fills the first EditText found depth-first in the window of the dialog shown last.
            firstText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .setText(rest.substring(rest.indexOf('=') + 1));
            follow();
            return;
        }
        // App ids are tried first, then framework ids such as a dialog's android:id/button1.
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        if (id == 0) id = top.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        switch (kind) {
            case "menu":
                shadowOf(top).clickMenuItem(id);
                break;
            case "click":
                find(top, id).performClick();
                break;
            case "type":
                ((TextView) find(top, id)).setText(rest.substring(rest.indexOf('=') + 1));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        follow();
    }

    /**
     * Depth-first search in child order; returns null when the tree has no EditText.
     */
    private static android.widget.EditText firstText(View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = firstText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view in the top activity, else in the dialog shown last (e.g. its android:id/button1). */
    private static View find(Activity top, int id) {
        View view = top.findViewById(id);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (view == null && dialog != null) view = dialog.findViewById(id);
        if (view == null && androidx.appcompat.app.AlertDialog.class.isInstance(dialog)) {
            view = ((androidx.appcompat.app.AlertDialog) dialog).findViewById(id);
        }
        // The message carries the entry name, so a bad action names the missing view.
        if (view == null) throw new IllegalArgumentException("no view " + top.getResources().getResourceEntryName(id));
        return view;
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id show only their class; an id with no resource entry name is printed
        // as its number.
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                line.append(" #").append(view.getId());
            }
        }
        // Text is quoted only when non-empty, and INVISIBLE or GONE views are marked hidden.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) line.append(" (hidden)");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are printed two spaces deeper than their parent.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
