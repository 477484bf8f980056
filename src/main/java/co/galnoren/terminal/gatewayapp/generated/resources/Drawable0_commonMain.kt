/*
 * Declares five drawable resources as lazily created properties on Res.drawable, each pointing at
 * one file under the shared resource root. A collector adds all five to a map the caller passes
 * in, which is how Res.allDrawableResources is filled.
 */
@file:OptIn(InternalResourceApi::class)

package co.galnoren.terminal.gatewayapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri put in front of a path, so these item
 * paths resolve under that root.
 */
private const val MD = "composeResources/co.galnoren.terminal.gatewayapp.generated.resources/"

/* Drawable Resources */
public val Res.drawable.compose_multiplatform: DrawableResource by
    lazy {
      // The empty qualifier set makes this the single unqualified variant, and the map keys leave
      // out the drawable: prefix that the id carries.
      DrawableResource(
  "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
    }

public val Res.drawable.ic_galnoren: DrawableResource by
    lazy {
      DrawableResource(
  "drawable:ic_galnoren",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/ic_galnoren.xml", -1, -1),
    )
)
    }

public val Res.drawable.ic_galnoren_dark: DrawableResource by
    lazy {
      DrawableResource(
  "drawable:ic_galnoren_dark",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/ic_galnoren_dark.xml", -1, -1),
    )
)
    }

public val Res.drawable.ic_galnoren_light: DrawableResource by
    lazy {
      DrawableResource(
  "drawable:ic_galnoren_light",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/ic_galnoren_light.xml", -1, -1),
    )
)
    }

public val Res.drawable.tray_icon: DrawableResource by
    lazy {
      DrawableResource(
  "drawable:tray_icon",
    setOf(
      ResourceItem(setOf(), 
    "${MD}drawable/tray_icon.png", -1, -1),
    )
)
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each key matches its property name: for example, tray_icon maps to the resource with id
  // drawable:tray_icon. put replaces any entry already stored under the same key.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("ic_galnoren", Res.drawable.ic_galnoren)
  map.put("ic_galnoren_dark", Res.drawable.ic_galnoren_dark)
  map.put("ic_galnoren_light", Res.drawable.ic_galnoren_light)
  map.put("tray_icon", Res.drawable.tray_icon)
}
