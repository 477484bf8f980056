/*
 * Gathers the generated resources of each kind into one map per kind, keyed by bare name and
 * exposed as properties on Res. Each map is built once, on first read, through lazy. Only the
 * drawable and string maps get filled; the string-array, plural and font maps stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package co.galnoren.terminal.gatewayapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

public val Res.allDrawableResources: Map<String, DrawableResource> by
    lazy {
        val map = mutableMapOf<String, DrawableResource>()
        // Filling the map reads every drawable property, so all five drawables get created at this
        // point.
        _collectCommonMainDrawable0Resources(map)
        map
    }

public val Res.allStringResources: Map<String, StringResource> by
    lazy {
        val map = mutableMapOf<String, StringResource>()
        _collectCommonMainString1Resources(map)
_collectCommonMainString0Resources(map)
        map
    }

public val Res.allStringArrayResources: Map<String, StringArrayResource> by
    lazy {
        mutableMapOf<String, StringArrayResource>()
    }

public val Res.allPluralStringResources: Map<String, PluralStringResource> by
    lazy {
        mutableMapOf<String, PluralStringResource>()
    }

public val Res.allFontResources: Map<String, FontResource> by
    lazy {
        mutableMapOf<String, FontResource>()
    }
