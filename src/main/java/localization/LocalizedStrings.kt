package localization

import android.content.Context

/** The app's string resources by name, in the device's language. */
object LocalizedStrings {
    /**
     * Must be set before getString is called; MainActivity sets it in onCreate.
     */
    lateinit var context: Context

    fun getString(key: String): String {
        // getIdentifier gives 0 for an unknown key, and getString(0) then throws.
        return context.getString(context.resources.getIdentifier(key, "string", context.packageName))
    }
}
