// What the provider-app stand-ins share: under Robolectric each one registers itself with the
// package manager as an installed app and answers the intent the gateway starts.
package co.galnoren.terminal.standins

import android.content.Context
import android.content.Intent

interface AppStandIn {
    /** True when the app answers through setResult; false when it starts an activity of ours. */
    val answersWithResult: Boolean

    /** Makes the app look installed to the package manager. */
    fun install(context: Context)

    /** The result intent (or the intent the app starts) computed from [request]. */
    fun answer(request: Intent): Intent
}
