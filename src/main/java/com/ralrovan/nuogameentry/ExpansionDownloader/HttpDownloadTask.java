/*
 * Downloads one file over HTTP on an AsyncTask worker thread. It writes into a ".tmp" sibling and
 * renames that to the target name only after a successful transfer. onPreExecute takes a wake
 * lock, and doInBackground fetches and streams the body while reporting progress. onPostExecute
 * then maps the returned string to a callback state: null means success, ERROR_RESPONSE means an
 * invalid URL, and anything else is a failure. The connection, streams and paths are kept in
 * fields so that cancel() and disconnect() can tidy up from either stage.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.ralrovan.nuogameentry.NuoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpDownloadTask extends AsyncTask<String, Integer, String> {

    // DEFINITIONS
    private static final String ERROR_RESPONSE = "ERROR_RESPONSE";

    // DATA
    private Context mContext = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Kept as a field so that disconnect() can close the connection after doInBackground has
     * returned.
     */
    private URLConnection mConnection = null;
    private File mDstFilePathTmp = null;
    private File mDstFilePath = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private DownloaderCallback mCallback = null;
    private static final boolean LOG_ENABLED = true;

    public HttpDownloadTask(Context context, DownloaderCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected String doInBackground(String... paths) {
        // Arguments are positional: URL, destination directory, then file name. Any other count
        // becomes the failure message.
        if(paths.length != 3)
            return "Requires arg1=url arg2=dstDir arg3=dstFilename";

        try {
            // Runs on the worker thread, so this callback and each progress callback reach the
            // receiver off the UI thread.
            mCallback.StateCallback(DownloaderCallback.State.STATE_FETCHING_URL, paths[0]);
            URL url = new URL(paths[0]);

            // Stays 0 if opening or querying the connection throws, which the check below then
            // reports as ERROR_RESPONSE.
            int responseCode = 0;

            // check for response code
            try{
                mConnection = url.openConnection();
                // Both timeouts are in milliseconds, so a stalled connect or read gives up after 2
                // seconds.
                mConnection.setConnectTimeout(2000);
                mConnection.setReadTimeout(2000);
                if(mConnection instanceof HttpURLConnection)
                    responseCode = ((HttpURLConnection)mConnection).getResponseCode();
                else if(mConnection instanceof HttpsURLConnection)
                    responseCode = ((HttpURLConnection)mConnection).getResponseCode();
                else
                    return String.format("HTTP Unsupported protocol.");
            }
            catch(Exception e){
                e.printStackTrace();
            }

            // only 200 means success
            if (responseCode != HttpURLConnection.HTTP_OK) {
                NuoLog.log(String.format("HTTP Resonpose error %s: %s", Integer.toString(responseCode), url.getPath()));
                return ERROR_RESPONSE;
            }

            NuoLog.log(String.format("HTTP Downloading: %s", url.getPath()));

            // download the file
            int fileLength = mConnection.getContentLength();
            mInputStream = mConnection.getInputStream();
            mDstFilePath = new File(paths[1], paths[2]);
            mDstFilePathTmp = new File(paths[1], paths[2]+".tmp");

            // safety precaution for downloading files
            mDstFilePathTmp.mkdirs();   // mkdirs because this gets passed a path, rather than a file
            // mkdirs created the temp path itself as a directory, parents included; deleting that
            // last, empty level leaves the parents in place for the file stream to write into.
            removeFile(mDstFilePathTmp);
            mOutputStream = new FileOutputStream(mDstFilePathTmp);

            // A 128 KiB buffer reads at most 131072 bytes at a time, so a 300000-byte body takes
            // at least three reads, with total reaching for example 131072, 262144 and 300000.
            byte data[] = new byte[1024*128];
            int total = 0;
            int count;
            while ((count = mInputStream.read(data)) != -1) {
                if (isCancelled()) {
                    // After a cancel, AsyncTask calls onCancelled rather than onPostExecute, so
                    // the streams, the partial temp file and the connection are cleaned up here.
                    cancel();
                    return null;
                }
                total += count;

                // publishing the progress....
                mOutputStream.write(data, 0, count);
                // fileLength is -1 when the server sends no Content-Length, so receivers may get
                // an unknown total.
                mCallback.StateCallback(DownloaderCallback.State.STATE_PROGRESS_UPDATE,
                        new DownloaderCallback.ProgressInfo(total, fileLength));
            }
            mOutputStream.close();
            mInputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            // The exception message, or the exception itself when it has none, becomes the result,
            // and onPostExecute treats any non-null result as a failure.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }

        // disconnect before finishing
        disconnect();
        return null;
    }

    private void disconnect() {
        if(mConnection != null) {
            if (mConnection instanceof HttpURLConnection)
                ((HttpURLConnection) mConnection).disconnect();
            else if (mConnection instanceof HttpsURLConnection)
                ((HttpURLConnection) mConnection).disconnect();
        }
    }

    private void removeFile(File path){
        if(path != null && path.exists()){
            NuoLog.log(String.format("HTTP removing: %s", path.getAbsolutePath()));
            path.delete();
        }
    }

    /**
     * Closes whichever streams were opened, deletes the temp file and drops the connection; used
     * both on cancellation and for any error result.
     */
    private void cancel(){
        try {
            if (mInputStream != null)
                mInputStream.close();
            if (mOutputStream != null)
                mOutputStream.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // cleanup
        removeFile(mDstFilePathTmp);
        disconnect();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the transfer while the screen may turn
        // off. It is released at the end of onPostExecute, or in onCancelled.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result != null) {
            NuoLog.log(String.format("HTTP Error: %s", result));
            cancel();
            // doInBackground returns the ERROR_RESPONSE constant itself, so this identity
            // comparison separates a non-200 response from other failures.
            if(result == ERROR_RESPONSE)
                mCallback.StateCallback(DownloaderCallback.State.STATE_INVALID_URL, null);
            else
                mCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, null);
        }
        else {
            NuoLog.log(String.format("HTTP Done: %s", mDstFilePath.getAbsolutePath()));

            // the file has to exist
            if(!mDstFilePathTmp.exists())
                mCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, null);

            // move the file to destination and save it there
            mDstFilePath.mkdirs();
            // As with the temp path, the destination is first made as directories and its last,
            // empty level is then removed, so that renameTo can take its name.
            removeFile(mDstFilePath);
            if(mDstFilePathTmp.renameTo(mDstFilePath))
                mCallback.StateCallback(DownloaderCallback.State.STATE_DONE, null);
            else
                mCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, null);
        }
        mWakeLock.release();
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        // Releases the wake lock taken in onPreExecute on the cancelled path, where onPostExecute
        // does not run.
        mWakeLock.release();
    }

}
