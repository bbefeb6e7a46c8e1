package com.lanleria.trawler.tow.docfile;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;

/**
 * Folder and file lookups in the Storage Access Framework tree the forms are kept in. A null
 * parent (no tree chosen yet) gives null, or an empty listing.
 */
public class DocFileHelper {

    /**
     * The child folder with this name, created when it is missing.
     */
    public static DocumentFile findOrCreateDir(DocumentFile parent, String name) {
        if (parent == null) {
            return null;
        }
        DocumentFile child = parent.findFile(name);
        if (child == null) {
            child = parent.createDirectory(name);
        }
        return child;
    }

    /**
     * The child file with this name, created empty when it is missing.
     */
    public static DocumentFile findOrCreateFolder(DocumentFile parent, String name) {
        if (parent == null) {
            return null;
        }
        DocumentFile child = parent.findFile(name);
        if (child == null) {
            child = createDir(parent, name);
        }
        return child;
    }

    /**
     * The child with this name, or null when there is none.
     */
    public static DocumentFile findChildDir(DocumentFile parent, String name) {
        if (parent == null) {
            return null;
        }
        return parent.findFile(name);
    }

    /**
     * Creates a new empty file with this name. The empty MIME type keeps the name as given.
     */
    public static DocumentFile createDir(DocumentFile parent, String name) {
        if (parent == null) {
            return null;
        }
        return parent.createFile("", name);
    }

    public static DocumentEntry[] listEntries(DocumentFile folder) {
        if (folder == null) {
            return new DocumentEntry[0];
        }
        DocumentFile[] children = folder.listFiles();
        DocumentEntry[] entries = new DocumentEntry[children.length];
        for (int i = 0; i < children.length; i++) {
            entries[i] = new DocumentEntry(children[i].getName(), children[i]);
        }
        return entries;
    }

    public static DocumentEntry[] listDirectories(DocumentFile folder) {
        ArrayList<DocumentEntry> directories = new ArrayList<>();
        for (DocumentEntry entry : listEntries(folder)) {
            if (entry.getDocument().isDirectory()) {
                directories.add(entry);
            }
        }
        return directories.toArray(new DocumentEntry[0]);
    }

    public static ArrayList<String> listDirectoryNames(DocumentFile folder) {
        ArrayList<String> names = new ArrayList<>();
        for (DocumentEntry entry : listDirectories(folder)) {
            names.add(entry.getName());
        }
        return names;
    }
}
