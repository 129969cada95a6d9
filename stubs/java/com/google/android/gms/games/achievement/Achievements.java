// Stand-in for Google Play Games' achievements API (com.google.android.gms.games.achievement.Achievements).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Achievements through a connected client (Games.Achievements).
 */
public interface Achievements {
    void unlock(GoogleApiClient client, String id);

    Intent getAchievementsIntent(GoogleApiClient client);
}
