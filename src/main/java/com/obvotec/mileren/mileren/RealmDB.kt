/*
 * Wraps one private SharedPreferences file, storing each object as a Gson JSON string under a
 * fixed key. Every read parses again, so callers get a new object each time, and changes to it
 * persist only when written back. saveUser stores the sign-in response and the profile under
 * separate keys.
 */
package com.obvotec.mileren.mileren

import android.content.Context
import com.google.gson.Gson
import com.obvotec.mileren.mileren.Data.Application.ApplicationConfig
import com.obvotec.mileren.mileren.Data.Application.ApplicationService
import com.obvotec.mileren.mileren.Data.User.UserProfile
import com.obvotec.mileren.mileren.services.AuthenticatorService.SignInResponse

/**
 * The app's stored data: the config and the signed-in user, kept as JSON in SharedPreferences.
 */
class RealmDB(context: Context) {
    private val pref = context.getSharedPreferences("realm", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getConfig(): ApplicationConfig? = read("config", ApplicationConfig::class.java)

    fun saveConfig(config: ApplicationConfig) = write("config", config)

    /**
     * Gives an empty list, never null, when no config is stored or it has no services.
     */
    fun getServices(): List<ApplicationService> = getConfig()?.services.orEmpty()

    fun getUser(): SignInResponse? = read("user", SignInResponse::class.java)

    fun getUserProfile(): UserProfile? = read("userProfile", UserProfile::class.java)

    fun saveUser(user: SignInResponse, userProfile: UserProfile) {
        write("user", user)
        write("userProfile", userProfile)
    }

    /**
     * A missing key yields a null string, which Gson turns into null, so absent data reads as
     * null.
     */
    private fun <T> read(key: String, type: Class<T>): T? = gson.fromJson(pref.getString(key, null), type)

    private fun write(key: String, value: Any) {
        // commit writes synchronously, so a read right after it sees the new value.
        pref.edit().putString(key, gson.toJson(value)).commit()
    }
}
