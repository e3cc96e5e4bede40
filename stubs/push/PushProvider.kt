// Stand-in for the push provider behind com.mellarex.app.Push. The real provider is a Google
// service that can't be had here; this one only hands out a device token, kept on the device the
// way a real token is. Nothing is ever delivered through it, and no Google service is reached.
package push

import android.content.Context
import java.util.UUID

object PushProvider {
    /** A build whose push project is set up. */
    const val configured = true

    /** This device's token: made once, then the same on every call. */
    fun token(context: Context): String {
        val sp = context.getSharedPreferences("push.standin", Context.MODE_PRIVATE)
        return sp.getString("token", null)
            ?: "standin-${UUID.randomUUID()}".also { sp.edit().putString("token", it).apply() }
    }
}
