// Stand-in for com.google.android.gms.games.Player (Google Play Games services).
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();
}
