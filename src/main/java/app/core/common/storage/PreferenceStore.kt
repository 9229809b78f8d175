package app.core.common.storage

import android.content.Context

/**
 * Key-value store on the app's SharedPreferences. The Application creates the instance on create.
 */
class PreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences("neu_preferences", Context.MODE_PRIVATE)

    fun save(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getString(key: String): String? = preferences.getString(key, null)

    companion object {
        lateinit var instance: PreferenceStore
    }
}
