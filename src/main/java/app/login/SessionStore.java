/*
 * Process-wide access to the "Login" preferences; the context is used only on the first
 * getInstance call.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
    public static SessionStore instance = null;
    public SharedPreferences prefs = null;

    public SessionStore() {
        super();
    }

    public static SessionStore getInstance(Context context) {
        if (null == instance) {
            instance = new SessionStore();
            instance.prefs = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * Removes the stored API key, product id and demo mode flag. It does nothing if prefs is null,
     * and apply writes asynchronously.
     */
    public void clearLogin() {
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("apiKey");
            editor.remove("prodId");
            editor.remove("demoMode");
            editor.apply();
        }
    }
}
