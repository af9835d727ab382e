// Stand-in for com.google.android.gms.games.PlayersClient (Google Play Games services): the current
// player is derived from the signed-in account, "player-" + its email.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    // Fails unless the account was granted the games scope.
    public Task<Player> getCurrentPlayer() {
        if (!GoogleSignIn.hasPermissions(account, Games.SCOPE_GAMES_LITE)) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
        }
        final String playerId = "player-" + account.getAccount().name;
        return Tasks.forResult((Player) new Player() {
            @Override
            public String getPlayerId() {
                return playerId;
            }
        });
    }
}
