package com.zalranex.app;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;

/**
 * JS interface "ZalranexSaver": the web layer hands it a file as a name and base64 content, and it
 * writes the decoded bytes to the app's Downloads folder.
 */
public class ZalranexSaver {

    private final Context context;

    public ZalranexSaver(Context context) {
        this.context = context;
    }

    /**
     * Returns the saved file's path, or null when the name is empty, the content is not base64 or
     * the write fails. Nothing is thrown back into the WebView.
     */
    @JavascriptInterface
    public String save(String fileName, String base64) {
        if (fileName == null || fileName.isEmpty()) return null;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
