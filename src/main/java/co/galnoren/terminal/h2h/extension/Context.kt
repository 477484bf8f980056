package co.galnoren.terminal.h2h.extension

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity

// Walks down the wrapper chain until a ComponentActivity is found.
internal fun Context.getActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}
