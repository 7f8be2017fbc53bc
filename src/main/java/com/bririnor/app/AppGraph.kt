/*
 * The app-wide services, one of each for the process: the station API client, the preferences
 * and the heart tracker. The UI, the TV app and RadioService all reach them through here.
 */
package com.bririnor.app

import com.bririnor.app.data.AtomixApi
import com.bririnor.app.data.Prefs

object AppGraph {
    val api: AtomixApi by lazy { AtomixApi() }
    val prefs: Prefs by lazy { Prefs() }
    val hearts: HeartTracker by lazy { HeartTracker() }
}
