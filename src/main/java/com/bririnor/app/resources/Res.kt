/*
 * Groups generated resources under nested kind objects that only serve as receivers for extension
 * properties. Raw file paths are resolved by prefixing the package's resource directory.
 */
package com.bririnor.app.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable

  public object font

  public object string

  public object array

  public object plurals

  /**
   * The path is relative, for example "font/barlow_bold.ttf".
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/com.bririnor.app.resources/$path")

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
        getResourceUri("composeResources/com.bririnor.app.resources/$path")
}
