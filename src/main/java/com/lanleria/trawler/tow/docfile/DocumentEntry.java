package com.lanleria.trawler.tow.docfile;

import androidx.documentfile.provider.DocumentFile;

/**
 * A child of a listed folder together with its name, read once while listing (each
 * DocumentFile.getName() is a new query to the document provider).
 */
public class DocumentEntry {
    private String name;
    private DocumentFile document;

    public DocumentEntry(String name, DocumentFile document) {
        this.name = name;
        this.document = document;
    }

    public String getName() {
        return name;
    }

    public DocumentFile getDocument() {
        return document;
    }
}
