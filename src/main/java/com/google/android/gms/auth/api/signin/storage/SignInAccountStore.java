/*
 * Keeps one process-wide store over a private SharedPreferences file and reads the stored default
 * Google sign-in account from it. getDefaultAccount reads the default id first, then reads the
 * entry named "googleSignInAccount:" plus that id, and passes its text to GoogleSignInAccount.zab.
 * getInstance creates the singleton under a static lock, and each preferences read takes the
 * instance lock.
 */
package com.google.android.gms.auth.api.signin.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInAccountStore {
    /**
     * Guards the lazy creation of instance, so concurrent callers all get the same object.
     */
    private static final Lock instanceLock = new ReentrantLock();

    private static SignInAccountStore instance;
    private final Lock lock;
    private final SharedPreferences preferences;

    private SignInAccountStore(Context context) {
        lock = new ReentrantLock();
        // getInstance passes the application context, so the singleton does not keep a
        // shorter-lived context alive.
        preferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    private final GoogleSignInAccount loadAccount(String key) {
        String value;
        // A null or empty id, or a missing entry, gives null before any parsing.
        if (TextUtils.isEmpty(key) || (value = readValue(composeKey("googleSignInAccount", key))) == null) {
            return null;
        }
        try {
            return GoogleSignInAccount.zab(value);
        } catch (JSONException e) {
            // Stored text that cannot be parsed is treated the same as a missing account.
            return null;
        }
    }

    @RecentlyNonNull
    public static SignInAccountStore getInstance(@RecentlyNonNull Context appContext) {
        Preconditions.checkNotNull(appContext);
        instanceLock.lock();
        try {
            if (instance == null) {
                // Only the first call's context is used; later calls get the existing store.
                instance = new SignInAccountStore(appContext.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private static String composeKey(String val, String suffix) {
        // For example, ("googleSignInAccount", "abc") gives "googleSignInAccount:abc"; the
        // builder's capacity is set to that exact length in advance.
        return new StringBuilder(String.valueOf(val).length() + 1 + String.valueOf(suffix).length()).append(val).append(":").append(suffix).toString();
    }

    private final String readValue(String key) {
        this.lock.lock();
        try {
            return this.preferences.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }

    @RecentlyNullable
    public GoogleSignInAccount getDefaultAccount() {
        // Returns null when no default id is stored or its account entry cannot be loaded.
        return loadAccount(readValue("defaultGoogleSignInAccount"));
    }
}
