/*
 * Declares seven commonMain font resources, each created once on first access as a single-file
 * resource with an empty qualifier set. The collector function copies all seven into a
 * caller-supplied map, keyed by bare file name. The all-fonts map in the collectors file is the
 * only shown caller, so its first read builds every font object.
 */
@file:OptIn(InternalResourceApi::class)

package com.bririnor.app.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * For example, the id is "font:anton_regular", while the file path expands to
 * composeResources/com.bririnor.app.resources/font/anton_regular.ttf.
 */
public val Res.font.anton_regular: FontResource by lazy {
      FontResource("font:anton_regular", setOf(
        ResourceItem(setOf(), "${MD}font/anton_regular.ttf", -1L, -1L),
      ))
    }

public val Res.font.barlow_bold: FontResource by lazy {
      FontResource("font:barlow_bold", setOf(
        ResourceItem(setOf(), "${MD}font/barlow_bold.ttf", -1L, -1L),
      ))
    }

public val Res.font.barlow_medium: FontResource by lazy {
      FontResource("font:barlow_medium", setOf(
        ResourceItem(setOf(), "${MD}font/barlow_medium.ttf", -1L, -1L),
      ))
    }

public val Res.font.barlow_regular: FontResource by lazy {
      FontResource("font:barlow_regular", setOf(
        ResourceItem(setOf(), "${MD}font/barlow_regular.ttf", -1L, -1L),
      ))
    }

public val Res.font.barlow_semibold: FontResource by lazy {
      FontResource("font:barlow_semibold", setOf(
        ResourceItem(setOf(), "${MD}font/barlow_semibold.ttf", -1L, -1L),
      ))
    }

public val Res.font.spacemono_bold: FontResource by lazy {
      FontResource("font:spacemono_bold", setOf(
        ResourceItem(setOf(), "${MD}font/spacemono_bold.ttf", -1L, -1L),
      ))
    }

public val Res.font.spacemono_regular: FontResource by lazy {
      FontResource("font:spacemono_regular", setOf(
        ResourceItem(setOf(), "${MD}font/spacemono_regular.ttf", -1L, -1L),
      ))
    }

/**
 * This constant is private, so each generated file keeps its own copy. It must stay equal to the
 * prefix hard-coded in Res for declared paths and raw reads to match.
 */
private const val MD: String = "composeResources/com.bririnor.app.resources/"

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("anton_regular", Res.font.anton_regular)
  map.put("barlow_bold", Res.font.barlow_bold)
  map.put("barlow_medium", Res.font.barlow_medium)
  map.put("barlow_regular", Res.font.barlow_regular)
  map.put("barlow_semibold", Res.font.barlow_semibold)
  map.put("spacemono_bold", Res.font.spacemono_bold)
  map.put("spacemono_regular", Res.font.spacemono_regular)
}
