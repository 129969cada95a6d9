// Stand-in for Google Play Games (com.google.android.gms.games.Games).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.video.Videos;

/**
 * The games API and its parts. Each call needs a connected client and throws
 * IllegalStateException otherwise; on a device without Play services no client connects.
 */
public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("games");

    public static final Achievements Achievements = new Achievements() {
        @Override
        public void unlock(GoogleApiClient client, String id) {
            requireConnected(client);
        }

        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            requireConnected(client);
            // Null here; Play Games returns an intent for its achievements screen.
            return null;
        }
    };

    public static final Videos Videos = new Videos() {
        @Override
        public boolean isCaptureSupported(GoogleApiClient client) {
            requireConnected(client);
            // Always false here, whatever the device supports.
            return false;
        }

        @Override
        public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
            requireConnected(client);
        }

        @Override
        public PendingResult<CaptureStateResult> getCaptureState(GoogleApiClient client) {
            requireConnected(client);
            // Null here; Play Games returns a PendingResult delivering the capture state.
            return null;
        }

        @Override
        public Intent getCaptureOverlayIntent(GoogleApiClient client) {
            requireConnected(client);
            return null;
        }
    };

    private Games() {
    }

    private static void requireConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected())
            throw new IllegalStateException("The client is not connected");
    }
}
