/*
 * Persists favourite DJ keys, the reminder lead time, sender details and the stream URL in a
 * key-value Settings store. Favourites and lead time are mirrored into state flows, which each
 * writer updates after saving. The other values are read straight from storage on every access.
 */
package com.bririnor.app.data

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Everything that survives a cold start lives here: favourite DJs, the reminder
 * lead time, the sender name and contact, and the stream URL.
 */
class Prefs(private val settings: Settings = Settings()) {

    private val _favourites = MutableStateFlow(readFavourites())
    val favourites: StateFlow<Set<String>> = _favourites.asStateFlow()

    /**
     * Defaults to 15 when no lead time has been stored.
     */
    private val _leadMinutes = MutableStateFlow(settings.getInt(KEY_LEAD, 15))
    val leadMinutes: StateFlow<Int> = _leadMinutes.asStateFlow()

    fun isFavourite(djKey: String): Boolean = djKey in _favourites.value

    fun toggleFavourite(djKey: String) {
        val updated = _favourites.value.toMutableSet()
        // add returns false when the key is already present, so a second toggle removes it:
        // toggling "a" on {a} gives {}.
        if (!updated.add(djKey)) updated.remove(djKey)
        settings.putString(KEY_FAVS, updated.joinToString(SEP))
        _favourites.value = updated
    }

    fun setLeadMinutes(minutes: Int) {
        settings.putInt(KEY_LEAD, minutes)
        _leadMinutes.value = minutes
    }

    var senderName: String
        get() = settings.getString(KEY_NAME, "")
        set(value) = settings.putString(KEY_NAME, value)

    var senderContact: String
        get() = settings.getString(KEY_CONTACT, "")
        set(value) = settings.putString(KEY_CONTACT, value)

    var streamUrl: String
        get() = settings.getString(KEY_STREAM, AtomixConfig.FALLBACK_STREAM_URL)
        set(value) = settings.putString(KEY_STREAM, value)

    /** Re-read state after something outside this object wrote the preferences. */
    fun reload() {
        // Without this, the flows keep the values read at construction or last set through this
        // object.
        _favourites.value = readFavourites()
        _leadMinutes.value = settings.getInt(KEY_LEAD, 15)
    }

    /**
     * Splitting an empty stored string yields one blank entry, which the filter drops, so an empty
     * stored value gives an empty set.
     */
    private fun readFavourites(): Set<String> =
        settings.getString(KEY_FAVS, "").split(SEP).filter { it.isNotBlank() }.toSet()

    private companion object {
        const val KEY_FAVS = "favourite_djs"
        const val KEY_LEAD = "reminder_lead_minutes"
        const val KEY_NAME = "sender_name"
        const val KEY_CONTACT = "sender_contact"
        const val KEY_STREAM = "stream_url"
        const val SEP = "\u001F" // unit separator
    }
}
