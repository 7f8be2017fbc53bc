/*
 * Lists the TV screen's top-level sections, each with its display label.
 */
package com.bririnor.app.tv

private enum class TvView(val label: String) {
    Listen("Listen"), Schedule("Schedule"), Djs("DJs"), Shout("Shout"),
}
