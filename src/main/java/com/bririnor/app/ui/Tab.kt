/*
 * The app's four tabs with display labels; Djs is shown as "DJs".
 */
package com.bririnor.app.ui

enum class Tab(val label: String) { Listen("Listen"), Schedule("Schedule"), Djs("DJs"), Reminders("Reminders") }
