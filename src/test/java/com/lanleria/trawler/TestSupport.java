package com.lanleria.trawler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.externalstorage.ExternalStorageProvider;
import com.lanleria.core.preferences.AppPreferences;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** What the tests do in the system's or the user's place: the server stand-in, the storage folder, the server URL. */
import static org.junit.Assert.assertTrue;

public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the server stand-in (README's command, with the given Java options such as -Dstub.data) on a free port of
     * 127.0.0.1 and waits until it listens.
     */
    public static Process startServer(String... javaOptions) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        java.util.List<String> command = new java.util.ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(java.util.Arrays.asList(javaOptions));
        command.add("stubs/server/StubServer.java");
        command.add(String.valueOf(port));
        Process server = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                System.setProperty("stub.url", "http://127.0.0.1:" + port + "/api/mobile/");
                return server;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        server.destroy();
        throw new IllegalStateException("server stand-in did not start");
    }

    /**
     * A one-thread HTTP server on 127.0.0.1 that adds each request's path to received and answers 200 "ok"; the first
     * answer waits firstAnswerDelayMillis. Closing it stops it.
     */
    public static ServerSocket answeringServer(java.util.List<String> received, long firstAnswerDelayMillis) throws IOException {
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    java.io.InputStream in = socket.getInputStream();
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n") && head.length() < 4000) {
                        int c = in.read();
                        if (c < 0) break;
                        head.append((char) c);
                    }
                    received.add(head.toString().split(" ")[1]);
                    if (received.size() == 1) Thread.sleep(firstAnswerDelayMillis);
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception closed) {
                    // the next connection, or the end
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** The authority URL of the running stand-in, as a user enters it through the login menu. */
    public static String serverUrl() {
        return System.getProperty("stub.url");
    }

    /** Stores the authority URL the way the login menu's "enter server URL" does. */
    public static void useServer(Context context, String url) {
        context.getSharedPreferences("pref_user_environment_authority_server", Context.MODE_PRIVATE).edit()
                .putString("key_userEnvironmentAuthorityServerUrl", url).commit();
    }

    /** Registers the storage provider stand-in over a new folder and keeps its tree, as the folder picker would. */
    public static File useStorage() throws IOException {
        File folder = Files.createTempDirectory("trawler-storage").toFile();
        System.setProperty("trawler.storage", folder.getPath());
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.providerInfo());
        AppPreferences.setTreeUri(ExternalStorageProvider.treeUri());
        return folder;
    }

    /**
     * Signs in at the running stand-in and stores what LoginFragment stores after an online login (pref_login, the
     * data server URL, the account with its token), so a test can start MainActivity as a user who logged in before.
     * Returns the stand-in's user JSON.
     */
    public static JSONObject storeLogin(Context context, String email, String password) throws Exception {
        useServer(context, serverUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + "login").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        JSONObject auth = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("auth_token");
        JSONObject user = auth.getJSONObject("user");
        context.getSharedPreferences("pref_login", Context.MODE_PRIVATE).edit()
                .putString("token", auth.getString("token")).putString("userType", user.getString("type"))
                .putString("accountName", email).putString("accountPass", password)
                .putInt("userId", user.getInt("id")).commit();
        context.getSharedPreferences("pref_server", Context.MODE_PRIVATE).edit()
                .putString("key_serverUrl", serverUrl()).commit();
        Account account = new Account(email, "com.lanleria.trawler");
        Bundle userData = new Bundle();
        userData.putString("userId", user.getString("id"));
        userData.putString("userType", user.getString("type"));
        AccountManager accounts = AccountManager.get(context);
        accounts.addAccountExplicitly(account, null, userData);
        accounts.setAuthToken(account, "", auth.getString("token"));
        return user;
    }

    /** Lets network answers in until the app's sync has ended (a busy machine may need more than a few seconds). */
    public static void awaitSync() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        do {
            idleFor(500);
        } while (TrawlerServer.getInstance().getState() == TrawlerServer.ServerState.Loading
                && System.currentTimeMillis() < end);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for about the given time, so answers of the network threads are handled. */
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** The sync framework's part: binds the adapter's service and runs the adapter with the requested account and authority. */
    public static SyncResult runRequestedSync(Class<? extends android.app.Service> service, Account account, String authority)
            throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        assertTrue(status != null && status.syncRequests > 0);
        for (Field kept : service.getDeclaredFields()) {
            // The adapter is kept per process; each test is a new app process.
            if (AbstractThreadedSyncAdapter.class.isAssignableFrom(kept.getType())) {
                kept.setAccessible(true);
                kept.set(null, null);
            }
        }
        IBinder binder = Robolectric.buildService(service).create().get().onBind(new Intent("android.content.SyncAdapter"));
        Field outer = binder.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        AbstractThreadedSyncAdapter adapter = (AbstractThreadedSyncAdapter) outer.get(binder);
        SyncResult result = new SyncResult();
        Thread thread = new Thread(() -> adapter.onPerformSync(account, status.syncExtras, authority, null, result));
        thread.start();
        thread.join();
        TestSupport.idleFor(300);
        return result;
    }
}
