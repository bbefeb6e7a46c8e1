/*
 * Static helpers that move text and Java-serialized objects between memory and storage, either at
 * document URIs through a ContentResolver or in files private to the app. Callers pass a
 * DocumentFile or a file name, and each helper opens its own stream. readStream, writeLine and
 * writeStringBytes also close any stream handed to them. Reads go through App's context, while
 * writes go through the activity held by TrawlerServer, which must be available before any write.
 */
package com.lanleria.trawler.forms2;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.lanleria.core.App;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class FormFileUtils {
    public static String readStringFromUri(DocumentFile documentFile) throws IOException {
        return readStream(openUriInput(documentFile));
    }

    public static String readStream(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until read returns -1; the finally block closes the stream even
            // when a read throws.
            byte[] data = new byte[8192];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                buffer.write(data, 0, count);
            }
            // Decodes with the platform default charset, the same one writeStringBytes encodes
            // with.
            return new String(buffer.toByteArray());
        } finally {
            inputStream.close();
        }
    }

    public static String readInternalFile(String fileName, MainActivity activity) throws IOException {
        return readStream(activity.openFileInput(fileName));
    }

    public static Object readObjectFromUri(DocumentFile documentFile) throws IOException, ClassNotFoundException {
        InputStream inputStream = openUriInput(documentFile);
        ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
        Object object = objectInputStream.readObject();
        objectInputStream.close();
        return object;
    }

    public static InputStream openUriInput(DocumentFile documentFile) throws FileNotFoundException {
        return App.getContext().getContentResolver().openInputStream(documentFile.getUri());
    }

    public static OutputStream openUriOutput(DocumentFile documentFile) throws FileNotFoundException {
        // Mode "rwt" opens for read and write and truncates, so each write replaces the old
        // contents instead of appending.
        return TrawlerServer.getInstance().getActivity().getContentResolver().openOutputStream(documentFile.getUri(), "rwt");
    }

    public static OutputStream openInternalOutput(String fileName) throws FileNotFoundException {
        // MODE_PRIVATE replaces any existing file of that name.
        return TrawlerServer.getInstance().getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
    }

    public static void writeLineToUri(DocumentFile documentFile, String line) throws IOException {
        writeLine(openUriOutput(documentFile), line);
    }

    public static void writeLine(OutputStream outputStream, String line) {
        PrintWriter writer = new PrintWriter(outputStream);
        // println adds the line separator, and PrintWriter records write errors instead of
        // throwing them; close also closes the underlying stream.
        writer.println(line);
        writer.close();
    }

    public static void writeStringToUri(DocumentFile documentFile, String string) throws IOException {
        writeStringBytes(openUriOutput(documentFile), string);
    }

    public static void writeStringBytes(OutputStream outputStream, String string) throws IOException {
        try {
            outputStream.write(string.getBytes());
        } finally {
            outputStream.close();
        }
    }

    public static void writeInternalFile(String fileName, String string) throws IOException {
        writeStringBytes(openInternalOutput(fileName), string);
    }

    public static void writeObjectToUri(DocumentFile documentFile, Object object) throws IOException, ClassNotFoundException {
        OutputStream outputStream = openUriOutput(documentFile);
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
        // The object and everything it references must be Serializable, or writeObject throws
        // NotSerializableException.
        objectOutputStream.writeObject(object);
        objectOutputStream.close();
    }
}
