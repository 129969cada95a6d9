package com.ralrovan.nuogameentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class handles file system stuff.
 *
 */
public class FileSystem
{
    private final static Boolean LOG_ENABLED_LIFECYCLE = true;


    /**
     * Called to initialize file system resources during onCreate()
     */
    public static void onCreate(Context context) {
        // Must run before mountNativeDataPath, which passes getTemporaryDirectoryPath() to native
        // code and would otherwise get only "/".
        initializeTemporaryDirectory(context);
        mountNativeDataPath(context);
    }

    /**
     * Called to initialize file system resources during onResume()
     */
    public static void onResume(Context context) {
        // Recreates the temporary directory if it no longer exists, using the path resolved in
        // onCreate.
        FileSystem.createTempDirectory(mTemporaryDirectoryPath);
    }

    /**
     * Called during onSuspend(); currently does nothing
     */
    public static void onSuspend(Context context) {
    }

    /**
     * Creates the given directory if it doesn't exist
     * @param path Directory to ensure exists
     */
    public static void createTempDirectory(String path) {
        try {
            File dir = new File(path);

            // If a file exists at our target location, delete it.
            if(dir.exists() && !dir.isDirectory()) {
                // The delete result is ignored; if it fails, mkdirs below also fails and the error
                // is reported.
                dir.delete();
            }

            // If there is no directory, create it
            if(!dir.exists()) {
                if(dir.mkdirs() == false){
                    NuoLog.reportErrorNative("Error creating temporary directory");
                }
            }
        }
        catch (Exception e) {
            NuoLog.reportError("Error creating temporary directory", e);
        }

    }

    /**
     * Set only by initializeTemporaryDirectory; if getCacheDir throws, it stays empty and
     * getTemporaryDirectoryPath returns "/".
     */
    private static String mTemporaryDirectoryPath = "";
    // Files in the temporary directory expire after 3 days
    private static final long mTempFileDaysToExpire = 3;
    /**
     * Computed in long arithmetic, so there is no int overflow: 3 * 24 * 60 * 60 * 1000 =
     * 259,200,000 ms.
     */
    private static final long mTempFileExpirationMs = mTempFileDaysToExpire * 24*60*60*1000;
    public static void initializeTemporaryDirectory(Context context) {
        try	{
            // getCacheDir throws a NullPointerException when the external cache dir is
            // unavailable; the catch keeps the previous path.
            mTemporaryDirectoryPath = getCacheDir(context).getAbsolutePath();
        }
        catch (Exception e) {
            NuoLog.reportError("Error initializing temporary directory", e);
        }

        // Runs even if the path lookup above failed.
        doTemporaryDirectoryMaintenance();
    }

    public static String getTemporaryDirectoryPath() {
        // The trailing slash lets callers append a file name directly.
        return mTemporaryDirectoryPath+"/";
    }

    public static void doTemporaryDirectoryMaintenance() {
        try	{
            File cacheDirectory = new File(mTemporaryDirectoryPath);
            // Only files older than mTempFileExpirationMs and directories left empty are removed;
            // the root itself is kept.
            deleteExpiredFilesRecursive(cacheDirectory);
        }
        catch (Exception e) {
            NuoLog.reportError("An error occurred while attempting to find the temporary directory: ", e);
        }
    }

    public static void mountNativeDataPath(Context context)
    {
        // May be null when INSTALL_ASSETS is set and setDataPath has never committed; it is passed
        // to native code as is.
        String ddFilePath = getDataPath(context);
        String tempPath = getTemporaryDirectoryPath();
        NuoApplicationJNI.mountDataPath(ddFilePath, tempPath);
    }

    /**
     * Determines if we can access data
     * @param {Context} context Context of the application from where we should pull the data path
     * @return true if we can access the file resources, false otherwise
     */
    public static boolean isDataPathAccessible(Context context)
    {
        String path = getDataPath(context);
        if(path == null) { return false; }
        return isPathMounted(new File(path));
    }

    public static String getDataPath(Context context)
    {
        if (NuoBuildConfiguration.INSTALL_ASSETS == false) {

            // Requires at least one external storage candidate; an empty array throws
            // ArrayIndexOutOfBoundsException. Example: candidate ".../files/Data" has parent
            // ".../files", which gives ".../files/Data" again.
            File[] candidates = getDataPathCandidates(context);
            File file = candidates[0];
            File dataDirectory = new File(file.getParent(), "Data");
            return dataDirectory.toString();

        }

        // Private preferences file named "FileSystem", key "dataPath"; returns null until
        // setDataPath has committed.
        SharedPreferences prefs = context.getSharedPreferences(FileSystem.class.getSimpleName(), Context.MODE_PRIVATE);
        return prefs.getString("dataPath", null);
    }

    public static boolean setDataPath(Context context, File path)
    {
        SharedPreferences prefs = context.getSharedPreferences(FileSystem.class.getSimpleName(),Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dataPath",path.getPath());

        // commit() writes synchronously and reports success, so callers know the path was stored
        // before using it.
        return editor.commit();
    }

    /**
     * Looks at candidate folders on available storage devices and outputs an array of directories
     * which the application may place data.
     *
     * @param context Context from which this method was called
     * @return An array of valid paths that we can use to store data
     */
    public static File[] getDataPathCandidates(Context context)
    {
        ArrayList<File> paths = new ArrayList<File>();

        // Look at all available paths for external storage
        File[] possibleStorageDirs = ContextCompat.getExternalFilesDirs(context, null);

        // Iterate over the possible paths creating a "Data" directory and
        // adding this as a valid data path.
        for (File possibleStorageDir : possibleStorageDirs)
        {
            // getExternalFilesDirs returns null entries for storage that is not currently
            // available.
            if (possibleStorageDir != null)
            {
                File dataDir = new File(possibleStorageDir, "Data");
                if (!dataDir.exists()) {
                    // The mkdirs result is ignored, so a returned directory may not exist.
                    dataDir.mkdirs();
                }

                paths.add(dataDir);
            }
        }

        File[] resultPaths = new File[paths.size()];
        return paths.toArray(resultPaths);
    }

    public static File getInternalDataPath(Context context)
    {
        File filesDir = context.getExternalFilesDir(null);
        if (filesDir == null) {
            // Null when primary external storage is unavailable; the "Data" directory is not
            // created here.
            return null;
        }
        return new File(filesDir, "Data");
    }

    public static File getCacheDir(Context context)
    {
        if(LOG_ENABLED_LIFECYCLE)
            NuoLog.logFunctionName("");
        // Our temp buffer directory
        File cacheDir = context.getExternalCacheDir();
        // Precondition: external storage is available. A null cache dir throws a
        // NullPointerException here.
        if(cacheDir.exists() == false)
            FileSystem.createTempDirectory(cacheDir.getAbsolutePath());
        return cacheDir;
    }

    public static File getExpansionFileFilename(Context context)
    {
        // true selects the main expansion file, named for the current APK version code.
        String path = Helpers.getExpansionAPKFileName(context, true,NuoHelpers.getApkVersion(context));
        return new File(path);

    }

    public static File getExpansionFileDirectory(Context context)
    {
        //There has to be a better way to do this
        String path = Helpers.generateSaveFileName(context,"");

        File dir = new File(path);
        // Check to see if we have a file or a dir
        if(dir.isFile()){
            dir = dir.getParentFile();
        }
        return dir;
    }

    public static File getExpansionFileFullPath(Context context){

        return new File(getExpansionFileDirectory(context).getAbsolutePath(),getExpansionFileFilename(context).getName());
    }

    /**
     * Determines if a storage device is mounted, writable or read only.
     *
     * @param path Path to storage device
     * @return true if the path is mounted (read/write or read only), always true below API 19
     */
    public static boolean isPathMounted(File path) {
        // Environment.getStorageState(File) exists only from API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }

        final String state = Environment.getStorageState(path);
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     *
     * @return How much internal storage the device has
     */
    public static long getInternalAvailableMB()
    {
        return getAvailableMB(Environment.getDataDirectory());
    }

    public static long getAvailableMB(File externalDirectoryPath)
    {
        // bytesAvailable is the amount of storage left on the storage device
        long bytesAvailable;
        try {
            StatFs stats = new StatFs(externalDirectoryPath.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytesAvailable = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
            } else {
                // Casting to long before multiplying keeps the product from overflowing int:
                // 4096-byte blocks * 1,000,000 blocks = 4,096,000,000 bytes.
                bytesAvailable = (long) stats.getBlockSize() * stats.getAvailableBlocks();
            }
        }
        catch (IllegalArgumentException e) {
            NuoLog.log("An error occurred while attempting to find how much storage a device has: " + e.getMessage());
            // -1 means the size is unknown; callers must check for it before comparing sizes.
            return -1;
        }

        // The result is truncated toward zero: 1,572,864 bytes = 1.5 MB, which returns 1.
        float megabytesAvailable = bytesAvailable / (1024.f * 1024.f);

        return (long) megabytesAvailable;
    }

    public static void deleteFileRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }

        try {
            // A symlink is neither followed nor deleted, so the recursion stays inside the tree.
            // The link itself is left in place.
            if(isSymlink(fileOrDirectory)) {
                NuoLog.reportError("Detected symlink in directory:" + fileOrDirectory.getAbsolutePath(), null);
                return;
            }
        } catch (IOException e) {
            NuoLog.reportError("Failed while trying to detect a symlink in directory:" + fileOrDirectory.getAbsolutePath(), e);
            return;
        }

        if (fileOrDirectory.isDirectory()) {
            // listFiles returns null on I/O error. Children go first because delete() fails on a
            // non-empty directory.
            File[] contents = fileOrDirectory.listFiles();
            if (contents != null) {
                for (File child : contents) {
                    deleteFileRecursive(child);
                }
            }
        }

        fileOrDirectory.delete();
    }

    public static void deleteExpiredFilesRecursive(File root) {
        if (root == null) {
            return;
        }

        File[] contents = root.listFiles();
        if (contents == null) {
            return;
        }
        for (File child : contents) {
            if (child.isDirectory()) {
                deleteExpiredFilesRecursive(child);
                // Lists again after the recursion, so a directory is removed only if it is now
                // empty. A null listing keeps it.
                File[] directoryContents = child.listFiles();
                if (directoryContents != null && directoryContents.length == 0) {
                    child.delete();
                }
            } else if (child.isFile()) {
                long nowInMs = new Date().getTime();
                // lastModified() returns 0 when the time is unknown, which makes the file count as
                // expired. A future timestamp gives a negative age, and the file is kept.
                long lastModified = child.lastModified();
                long timeSinceModifiedInMs = nowInMs - lastModified;

                if (timeSinceModifiedInMs > mTempFileExpirationMs) {
                    child.delete();
                }
            }
        }
    }

    // Detects a symlink by comparing the canonical and absolute paths
    public static boolean isSymlink(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("File must not be null");
        }
        File canon;
        // Only the parent is canonicalized, so links in ancestor directories are ignored. The
        // paths differ only when the last component is a link.
        if (file.getParent() == null) {
            canon = file;
        } else {
            File canonDir = file.getParentFile().getCanonicalFile();
            canon = new File(canonDir, file.getName());
        }
        // A dangling link can canonicalize to its own path, so it needs the separate check.
        return !canon.getCanonicalFile().equals(canon.getAbsoluteFile()) || isBrokenSymlink(file);
    }

    // Detects a symlink whose target no longer exists
    private static boolean isBrokenSymlink(File file) throws IOException {
        // if file exists redirect to canonical file and stop here
        if (file.exists()) {
            return false;
        }

        // find canonical file to check parent directory
        final File canonicalFile = file.getCanonicalFile();
        // check parent directory where the canonical file resides
        File canonicalParentFile = canonicalFile.getParentFile();
        // No resolvable parent means there is no directory listing to find the entry in.
        if (canonicalParentFile == null || !canonicalParentFile.exists()) {
            return false;
        }
        // A path that does not exist yet still appears in its parent's listing can only be a link
        // whose target is missing.
        File[] fileInDir = canonicalParentFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.equals(canonicalFile);
            }
        });
        return (fileInDir != null && fileInDir.length > 0);
    }
}
