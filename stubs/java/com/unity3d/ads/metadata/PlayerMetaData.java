// Stand-in for the Unity Ads SDK's player metadata (com.unity3d.ads.metadata.PlayerMetaData).
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values set here are stored in the app's private preferences on commit.
 */
public class PlayerMetaData {
    private static final String PREFERENCES = "unityads-metadata";
    private static final String KEY_SERVER_ID = "player.server_id";

    private final Context mContext;
    private String mServerId;

    public PlayerMetaData(Context context) {
        mContext = context;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    public void commit() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_SERVER_ID, mServerId).apply();
    }
}
