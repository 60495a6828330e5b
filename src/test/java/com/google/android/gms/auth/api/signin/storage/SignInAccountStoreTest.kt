/*
 * Checks that SignInAccountStore reads its default account from the com.google.android.gms.signin
 * preferences. It must give null when nothing is stored. It must give the account whose JSON sits
 * under googleSignInAccount:<id> for the id stored under defaultGoogleSignInAccount. It must give
 * null again once that JSON no longer parses.
 */
package com.google.android.gms.auth.api.signin.storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignInAccountStoreTest {
    @Test
    fun defaultAccountIsTheStoredOneOrNull() {
        val context = RuntimeEnvironment.getApplication()
        val preferences = context.getSharedPreferences("com.google.android.gms.signin", 0)
        val store = SignInAccountStore.getInstance(context)
        assertNull(store.defaultAccount)

        preferences.edit()
            .putString("defaultGoogleSignInAccount", "42")
            .putString(
                "googleSignInAccount:42",
                """{"id":"42","email":"rider@example.com","expirationTime":"0","grantedScopes":[],"obfuscatedIdentifier":"x"}"""
            )
            .commit()
        // Edits made after getInstance must show up here, so defaultAccount is read from the
        // preferences on each access rather than cached.
        assertEquals("42", store.defaultAccount!!.id)
        assertEquals("rider@example.com", store.defaultAccount!!.email)

        preferences.edit().putString("googleSignInAccount:42", "not json").commit()
        assertNull(store.defaultAccount)
    }
}
