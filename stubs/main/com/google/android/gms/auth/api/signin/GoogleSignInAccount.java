// Stand-in for Google sign-in's GoogleSignInAccount (a sign-in service), under the name the code
// calls: b parses a stored account's JSON.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String id;
    private final String email;

    private GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public static GoogleSignInAccount b(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new GoogleSignInAccount(object.optString("id", null), object.optString("email", null));
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
