/*
 * Declares the single commonMain drawable, logo, and registers it under the key "logo" for the
 * all-drawables map.
 */
@file:OptIn(InternalResourceApi::class)

package com.bririnor.app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

public val Res.drawable.logo: DrawableResource by lazy {
      // The id carries a "drawable:" prefix, unlike the bare map key.
      DrawableResource("drawable:logo", setOf(
        ResourceItem(setOf(), "${MD}drawable/logo.png", -1L, -1L),
      ))
    }

private const val MD: String = "composeResources/com.bririnor.app.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("logo", Res.drawable.logo)
}
