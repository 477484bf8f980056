/*
 * Walks a context's wrapper chain to the first ComponentActivity, returning null when none is
 * found.
 */
package co.galnoren.terminal.gateway.extension

import android.content.Context
import android.content.ContextWrapper

import androidx.activity.ComponentActivity

fun Context.getActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}
