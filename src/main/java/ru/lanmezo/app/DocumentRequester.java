package ru.lanmezo.app;

import android.net.Uri;

// implemented by the activity: asks the user where to create a document (ACTION_CREATE_DOCUMENT)
public interface DocumentRequester {

    interface DocumentResult {
        void writeToUri(Uri uri);
    }

    void requestCreateDocument(DocumentResult result, String folder, String name, String mimeType);
}
