package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * A downloader that does the Google Play file downloading.
 */
public class DownloaderGoogle implements IDownloaderClient, ExpansionDownloader {

    private Context mContext = null;
    private IDownloaderService mRemoteService = null;
    private IStub mStub = null;
    private DownloaderCallback mActionCallback = null;

    public DownloaderGoogle(Context context, DownloaderCallback callback) {
        mContext = context;
        mActionCallback = callback;
    }

    /**
     * Start the downloader service. This call is asynchronous.
     */
    @Override
    public void BeginDownload() {
        // Build an Intent to start this activity from the Notification
        Intent notifierIntent = new Intent(mContext, mContext.getClass());
        // CLEAR_TOP reuses an existing instance of this activity instead of stacking another one
        // when the notification is tapped.
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT keeps a single pending intent for request code 0 and refreshes it
        // rather than creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notifierIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Start the download service (if required)
        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext,
                pendingIntent,
                Service.class);
        // Zero means no download is needed. Any other result means the service was started, and
        // this client must bind to it to receive its callbacks.
        if (startResult == 0) {
            // Google indicates the file is already downloaded
            mActionCallback.StateCallback(DownloaderCallback.State.STATE_FILE_ALREADY_EXISTS, null);
        } else {
            // Create the stub for our client. This binds us to the downloader service,
            // reporting downloading status callbacks to this class.
            // Note the second argument must be the subclass of DownloaderService
            mStub = DownloaderClientMarshaller.CreateStub(this, Service.class);
            // This is the first connect. onResume only reconnects once mStub has been created
            // here.
            mStub.connect(mContext);
        }
    }

    //region DOWNLOADER LIFECYCLE
    /**
     * In onResume we bind to the downloader service.
     */
    @Override
    public void onResume() {
        // mStub stays null until BeginDownload starts the service, so resuming before that does
        // nothing.
        if (mStub != null) {
            mStub.connect(mContext);
        }
    }

    @Override
    public void onPause() {

    }

    /**
     * In onStop we "unbind" from the downloader service.
     */
    @Override
    public void onStop() {
        if (mStub != null) {
            mStub.disconnect(mContext);
        }
    }
    //endregion

    //region DOWNLOADER IMPLEMENTATION
    @Override
    public void onServiceConnected(Messenger messenger) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        // Gives the service this client's messenger so state and progress messages come back here.
        // mStub is set before connect, so it exists by the time this runs.
        mRemoteService.onClientUpdated(mStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        NuoLog.log("DOWNLOADER: " + Integer.toString(newState));

        switch (newState) {
            case 0:
                mActionCallback.StateCallback(DownloaderCallback.State.STATE_FILE_ALREADY_EXISTS, null);
                break;

            // exit without messages
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_DOWNLOADING:
                break;

            // downloading starts
            case IDownloaderClient.STATE_FETCHING_URL:
                mActionCallback.StateCallback(DownloaderCallback.State.STATE_FETCHING_URL, null);
                break;

            case IDownloaderClient.STATE_COMPLETED:
                mActionCallback.StateCallback(DownloaderCallback.State.STATE_DONE, null);
                break;

            // states reported as blocked by the user preference
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: {
                // The failure goes to the error log as well as to the callback, so it is recorded
                // even if the callback ignores the message.
                NuoLog.reportError(String.format("Cannot download google-expansion file because of the user preference. Code: %d\n", newState), null);
                // The helper maps the state code to a localized string resource, so the callback
                // receives readable text.
                String error = mContext.getString(Helpers.getDownloaderStringResourceIDFromState(newState));
                mActionCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, error);
                break;
            }

            // download failed with error
            default: {
                NuoLog.reportError(String.format("Error downloading google-expansion file. Code: %d\n", newState), null);
                String error = mContext.getString(Helpers.getDownloaderStringResourceIDFromState(newState));
                mActionCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, error);
                break;
            }
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        NuoLog.log("DOWNLOADER: " + Long.toString(progress.mOverallProgress));
        mActionCallback.StateCallback(DownloaderCallback.State.STATE_PROGRESS_UPDATE,
                new DownloaderCallback.ProgressInfo(progress.mOverallProgress, progress.mOverallTotal));
    }
    //endregion
}
