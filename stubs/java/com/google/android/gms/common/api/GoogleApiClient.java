// Stand-in for Google Play services' client (com.google.android.gms.common.api.GoogleApiClient).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to Play services for the APIs added. connect() answers on the main thread: with no
 * Play services on the device (and no games service behind this stand-in) every attempt fails,
 * and the failed listeners hear why.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * The API is ignored here. The library connects only the APIs that were added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting = false;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (!mCallbacks.contains(callbacks))
            mCallbacks.add(callbacks);
    }

    public boolean isConnected() {
        // Fixed false, because this stub never connects.
        return false;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void connect() {
        if (mConnecting)
            return;
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting)
                    return;
                mConnecting = false;
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
                // Even with Play services present, the attempt fails with API_UNAVAILABLE. The
                // library's client would connect and call onConnected on the registered callbacks,
                // which this stub never calls.
                if (status == ConnectionResult.SUCCESS)
                    status = ConnectionResult.API_UNAVAILABLE;
                ConnectionResult result = new ConnectionResult(status, null);
                for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mFailedListeners))
                    listener.onConnectionFailed(result);
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
    }
}
