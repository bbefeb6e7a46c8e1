package com.lanleria.trawler;

import android.content.Context;

import com.android.externalstorage.ExternalStorageProvider;
import com.lanleria.core.preferences.AppPreferences;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** What the tests do in the system's or the user's place: the server stand-in, the storage folder, the server URL. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the server stand-in (README's command) on a free port of 127.0.0.1 and waits until it listens. */
    public static Process startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/server/StubServer.java", String.valueOf(port))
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
}
