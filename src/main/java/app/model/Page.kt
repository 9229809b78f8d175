package app.model

import org.json.JSONObject

/**
 * A screen of the Flutter app, named by the page code that a notification or intent carries.
 */
data class Page(val name: String) {
    fun toJson(): String = JSONObject().put("name", name).toString()

    companion object {
        @JvmStatic
        fun parse(code: String): Page {
            require(code.isNotBlank()) { "Page code is blank" }
            return Page(code.trim())
        }
    }
}
