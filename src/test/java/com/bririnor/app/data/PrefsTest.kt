/*
 * Tests Prefs over an in-memory PropertiesSettings that several instances share. Writes persist
 * through the settings, while each instance keeps the values it loaded until reload() is called.
 */
package com.bririnor.app.data

import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PrefsTest {
    private val settings = PropertiesSettings(Properties())

    @Test fun favouriteTogglesAndSurvivesANewInstance() {
        val prefs = Prefs(settings)
        prefs.toggleFavourite("dj-ama")
        prefs.toggleFavourite("name:night shift")
        // A new instance reads back both keys, including the name-based one.
        assertEquals(setOf("dj-ama", "name:night shift"), Prefs(settings).favourites.value)
        prefs.toggleFavourite("dj-ama")
        assertFalse(prefs.isFavourite("dj-ama"))
        assertEquals(setOf("name:night shift"), Prefs(settings).favourites.value)
    }

    @Test fun reloadPicksUpWritesFromElsewhere() {
        val prefs = Prefs(settings)
        Prefs(settings).apply { toggleFavourite("dj-max"); setLeadMinutes(30) }
        // prefs loaded before the other instance wrote, so it misses the favourite until reload().
        assertFalse(prefs.isFavourite("dj-max"))
        prefs.reload()
        assertTrue(prefs.isFavourite("dj-max"))
        assertEquals(30, prefs.leadMinutes.value)
    }

    @Test fun leadTimeDefaultsTo15() {
        // With nothing saved, the lead time is 15 minutes.
        assertEquals(15, Prefs(settings).leadMinutes.value)
    }
}
