package com.meldavo.packagemanager;

import com.meldavo.logging.LoggingUtils;
import com.meldavo.utils.FileUtils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The events' content packages on disk. Each event has a folder named by its identifier under the
 * events content directory, and each package a folder in it:
 * <pre>
 *   content/&lt;eventIdentifier&gt;/&lt;packageName&gt;/package.json   ("version", "config", optional "files")
 *   content/&lt;eventIdentifier&gt;/&lt;packageName&gt;/...            (the package's files)
 *   content/&lt;eventIdentifier&gt;/&lt;packageName&gt;_update/      (a downloaded package waiting to be installed)
 *   content/&lt;eventIdentifier&gt;/&lt;packageName&gt;_tmp/         (the replaced package, until the update is confirmed)
 * </pre>
 * Also reads tar archives and fetches from the content server, for EventsManager, Event and
 * PermissionsManager.
 */
public class PackageManager {

    public static final String PACKAGE_DESCRIPTOR = "package.json";
    private static final String UPDATE_SUFFIX = "_update";
    private static final String TMP_SUFFIX = "_tmp";

    private static PackageManager instance;

    private File eventsContentDirectory;

    public static synchronized PackageManager getInstance() {
        if (instance == null) {
            instance = new PackageManager();
        }
        return instance;
    }

    public void setEventsContentDirectory(File eventsContentDirectory) {
        this.eventsContentDirectory = eventsContentDirectory;
    }

    public File getEventDirectory(String eventIdentifier) {
        return new File(eventsContentDirectory, eventIdentifier);
    }

    public File getSubpackageDirectory(String eventIdentifier, String packageName) {
        return new File(getEventDirectory(eventIdentifier), packageName);
    }

    public File getSubpackageUpdateDirectory(String eventIdentifier, String packageName) {
        return new File(getEventDirectory(eventIdentifier), packageName + UPDATE_SUFFIX);
    }

    public File getSubpackageTmpDirectory(String eventIdentifier, String packageName) {
        return new File(getEventDirectory(eventIdentifier), packageName + TMP_SUFFIX);
    }

    /**
     * The installed file of a package, or null when it is absent.
     */
    public File getFile(String eventIdentifier, String packageName, String fileName) {
        if (eventsContentDirectory == null || eventIdentifier == null || fileName == null) {
            return null;
        }
        File file = new File(getSubpackageDirectory(eventIdentifier, packageName), fileName);
        return file.exists() ? file : null;
    }

    /**
     * The package.json of an installed package (or of the given package folder), or null.
     */
    public JSONObject readPackageDescriptor(File packageDirectory) {
        File file = new File(packageDirectory, PACKAGE_DESCRIPTOR);
        if (!file.exists()) {
            return null;
        }
        try {
            return new JSONObject(readFile(file));
        } catch (Exception e) {
            LoggingUtils.loge("Unreadable package descriptor " + file, e);
            return null;
        }
    }

    /**
     * The version of the installed package; 0 when it is not installed.
     */
    public int getInstalledVersion(String eventIdentifier, String packageName) {
        JSONObject descriptor = readPackageDescriptor(getSubpackageDirectory(eventIdentifier, packageName));
        return descriptor == null ? 0 : descriptor.optInt("version", 0);
    }

    /**
     * Sets the version recorded for an installed package, so that the next update check compares
     * against it (0 makes any published version count as new).
     */
    public void setInstalledVersion(String eventIdentifier, String packageName, int version) {
        setVersion(getSubpackageDirectory(eventIdentifier, packageName), version);
    }

    /**
     * Records the version in the package.json of a package folder; false without one.
     */
    public boolean setVersion(File packageDirectory, int version) {
        JSONObject descriptor = readPackageDescriptor(packageDirectory);
        if (descriptor == null) {
            return false;
        }
        try {
            descriptor.put("version", version);
            writeFile(new File(packageDirectory, PACKAGE_DESCRIPTOR), descriptor.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            LoggingUtils.loge("Package version not stored", e);
            return false;
        }
    }

    /**
     * Swaps the waiting update in: the installed folder becomes the _tmp folder, the _update folder
     * the installed one. False when no update is waiting or a rename fails.
     */
    public boolean installUpdate(String eventIdentifier, String packageName) {
        File update = getSubpackageUpdateDirectory(eventIdentifier, packageName);
        File current = getSubpackageDirectory(eventIdentifier, packageName);
        File tmp = getSubpackageTmpDirectory(eventIdentifier, packageName);
        if (!update.isDirectory()) {
            return false;
        }
        FileUtils.deleteRecursive(tmp);
        if (current.exists() && !current.renameTo(tmp)) {
            return false;
        }
        if (!update.renameTo(current)) {
            // put the previous package back
            tmp.renameTo(current);
            return false;
        }
        return true;
    }

    /**
     * Puts the package kept in _tmp back in place of the installed one.
     */
    public boolean restorePreviousPackage(String eventIdentifier, String packageName) {
        File current = getSubpackageDirectory(eventIdentifier, packageName);
        File tmp = getSubpackageTmpDirectory(eventIdentifier, packageName);
        if (!tmp.isDirectory()) {
            return false;
        }
        FileUtils.deleteRecursive(current);
        return tmp.renameTo(current);
    }

    public void deleteTmpAndUpdateFiles(String eventIdentifier, String packageName) {
        FileUtils.deleteRecursive(getSubpackageTmpDirectory(eventIdentifier, packageName));
        FileUtils.deleteRecursive(getSubpackageUpdateDirectory(eventIdentifier, packageName));
        FileUtils.deleteRecursive(new File(getEventDirectory(eventIdentifier), packageName + UPDATE_SUFFIX + ".tar"));
    }

    /* ------ Archives ------ */

    public interface ProgressListener {
        /** Bytes of the archive read so far. */
        void onProgress(long bytesRead);
    }

    /**
     * Unpacks a tar archive into the directory. Entries that would land outside it are refused.
     */
    public static void extractTar(InputStream in, File destination, final ProgressListener listener) throws IOException {
        String root = destination.getCanonicalPath() + File.separator;
        TarArchiveInputStream tar = new TarArchiveInputStream(in);
        TarArchiveEntry entry;
        byte[] buffer = new byte[16384];
        while ((entry = tar.getNextTarEntry()) != null) {
            File target = new File(destination, entry.getName());
            if (!(target.getCanonicalPath() + (entry.isDirectory() ? File.separator : "")).startsWith(root)) {
                throw new IOException("Archive entry outside the target folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                int n;
                while ((n = tar.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (listener != null) {
                listener.onProgress(tar.getBytesRead());
            }
        }
    }

    public static void extractTar(File archive, File destination, ProgressListener listener) throws IOException {
        try (InputStream in = new FileInputStream(archive)) {
            extractTar(in, destination, listener);
        }
    }

    /* ------ Content server ------ */

    /**
     * GETs a JSON object; null on any status but 200 or on a network failure.
     */
    public static JSONObject fetchJSON(String url, Map<String, String> headers) {
        try {
            HttpURLConnection connection = open(url, headers);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    LoggingUtils.logd("GET " + url + " answered " + connection.getResponseCode());
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            LoggingUtils.loge("GET " + url + " failed", e);
            return null;
        }
    }

    /**
     * GETs the URL into the file; false on any status but 200 or on a network failure.
     */
    public static boolean download(String url, File file, ProgressListener listener) {
        try {
            HttpURLConnection connection = open(url, null);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        total += n;
                        if (listener != null) {
                            listener.onProgress(total);
                        }
                    }
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            LoggingUtils.loge("Download of " + url + " failed", e);
            return false;
        }
    }

    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /* ------ Files ------ */

    public static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    public static void writeFile(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
