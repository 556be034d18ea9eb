package app.util;

import android.content.Context;

import com.zalveren.creditbook.AppState;

public class SessionUtil {

    /**
     * Logs out of the process-wide LoginManager (clears both the user and the admin login), so
     * the PIN-guarded actions ask for a PIN again.
     */
    public static void clearSession(Context context) {
        AppState.getLoginManager().reset();
    }
}
