/*
 * Deletes a file tree depth-first and reads a whole UTF-8 file into a JSON object; the two methods
 * share no state.
 */
package com.meldavo.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * Deletes a file, or a folder with everything in it. A missing file is left alone.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        // listFiles gives null for a plain file, so a file goes straight to its own delete, while
        // a folder's contents are removed first so that the folder is empty when it is deleted.
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Reads a UTF-8 file holding one JSON object.
     */
    public static JSONObject getJSONObjectFromJSONFile(File file) throws IOException, JSONException {
        // The buffer is sized from the file's length, and the loop keeps reading until it is full
        // or read returns no more bytes.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) {
                offset += read;
            }
        }
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }
}
