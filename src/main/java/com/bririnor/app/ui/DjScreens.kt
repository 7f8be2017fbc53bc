/*
 * Draws the resident DJ grid and a single DJ's profile page from the shared AppState. DjsScreen
 * reads the DJs, schedule, current time, error and favourites, and shows each DJ as a tilted card
 * with their soonest unfinished show. Tapping a card sets state.openDjId, which the Back row on
 * DjDetailScreen clears again. DjDetailScreen fetches the DJ and their shows through AppGraph.api
 * for the given id. Until that fetch succeeds, it shows the cached list and schedule from state.
 * Both screens toggle reminders with state.toggleFavourite and redraw from the collected
 * favourites flow.
 */
package com.bririnor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Notifications as OutlinedNotifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.bririnor.app.AppGraph
import com.bririnor.app.data.Dj
import com.bririnor.app.data.Show

/**
 * Rotation angles in degrees, chosen by grid index modulo the list size, so neighbouring cards
 * lean different ways. For example, index 6 wraps back to -2f.
 */
internal val TILTS = listOf(-2f, 1.5f, -1f, 2f, -1.5f, 1f)

@Composable
fun DjsScreen(state: AppState) {
    // Collecting the favourites flow as state recomposes the grid whenever a favourite is toggled,
    // so every bell badge stays in step.
    val favs by state.prefs.favourites.collectAsState()
    Column(Modifier.fillMaxSize().background(Locked.cream)) {
        HazardStrip()
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 16.dp, bottom = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // This header item spans maxLineSpan, so it fills the whole row whatever number of
            // columns the adaptive 160dp cells produce. The error banner sits above the heading
            // only while state.error is non-null.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    state.error?.let { ErrorBanner(it); Spacer(Modifier.height(16.dp)) }
                    SectionHeading("Residents", "The crew", Modifier, false)
                }
            }
            val djs = state.djs
            // Keying on DJ id keeps each card's state attached to its DJ if the list reorders. The
            // next show is the earliest-starting one whose end is still after now. A show that is
            // on air therefore counts as next, and a DJ with nothing pending gets null.
            itemsIndexed(djs, key = { _, d -> d.id }) { i, dj ->
                val next = state.schedule
                    .filter { it.djProfileId == dj.id && it.end > state.now }
                    .minByOrNull { it.start }
                DjSticker(
                    dj = dj,
                    next = next,
                    fav = favs.contains(dj.id),
                    tilt = TILTS[i % TILTS.size],
                    state = state,
                    onToggle = { state.toggleFavourite(dj.id) },
                    onOpen = { state.openDjId = dj.id },
                )
            }
        }
    }
}

@Composable
private fun DjSticker(
    dj: Dj, next: Show?, fav: Boolean, tilt: Float, state: AppState,
    onToggle: () -> Unit, onOpen: () -> Unit,
) {
    // Rotation is applied first, so the shadow, clip, background and tap area all turn with the
    // card. The padding comes after clickable, so it stays inside the tap target.
    Column(
        Modifier
            .rotate(tilt)
            .shadow(10.dp, RoundedCornerShape(6.dp))
            .clip(RoundedCornerShape(6.dp))
            .background(Locked.snow)
            .clickable(onClick = onOpen)
            .padding(10.dp)
            .padding(bottom = 6.dp),
    ) {
        Box {
            Box(
                Modifier.fillMaxWidth().aspectRatio(1f)
                    .clip(RoundedCornerShape(3.dp)).background(Locked.ink),
                contentAlignment = Alignment.Center,
            ) {
                // With no image URL, the square shows the first character of the name instead.
                if (dj.imageUrl != null) AsyncImage(
                    dj.imageUrl, dj.name,
                    contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
                ) else Display(dj.name.take(1), 56.sp, color = Locked.cream)
            }
            // The bell badge is overlaid on the portrait's top-right corner. Its background flips
            // between ink and cream with the favourite state.
            Box(
                Modifier.align(Alignment.TopEnd).padding(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (fav) Locked.ink else Locked.cream),
            ) { BellButton(fav, onToggle) }
        }
        Spacer(Modifier.height(10.dp))
        Display(dj.name, 22.sp, color = Locked.ink, maxLines = 2)
        dj.genre?.let {
            Text(
                it, color = Locked.inkMuted, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 15.sp, maxLines = 2,
            )
        }
        next?.let {
            // Only drawn when a pending show exists; relativeWhen formats its start against
            // state.now.
            Mono("Next: ${relativeWhen(it.start, state.now)}", Modifier.padding(top = 4.dp), color = Locked.ink, size = 11.sp)
        }
    }
}

@Composable
fun DjDetailScreen(state: AppState, djId: String) {
    val favs by state.prefs.favourites.collectAsState()
    // Keying remember on djId resets both the fetched result and the failure flag when a different
    // DJ opens. This keeps the previous DJ's data and error from carrying over.
    var fetched by remember(djId) { mutableStateOf<Pair<Dj, List<Show>>?>(null) }
    var fetchFailed by remember(djId) { mutableStateOf(false) }
    // The effect restarts whenever djId changes. A thrown failure from the API call is caught by
    // runCatching and only sets fetchFailed. A success stores the DJ and show list as one pair.
    LaunchedEffect(djId) {
        runCatching { AppGraph.api.dj(djId) }
            .onSuccess { fetched = it }
            .onFailure { fetchFailed = true }
    }
    // When a fetch has succeeded, both the DJ and the broadcasts come from it. Until then, both
    // fall back to the cached state, so the page can render before the network answers.
    val dj = fetched?.first ?: state.djs.find { it.id == djId }
    val broadcasts = fetched?.second ?: state.schedule.filter { it.djProfileId == djId }
    // This keeps every broadcast that has not yet ended, including one currently on air, in the
    // order the source supplied.
    val today = broadcasts.filter { it.end > state.now }
    val fav = djId in favs
    val uriHandler = LocalUriHandler.current

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        // The Back row clears openDjId, which leaves the detail view.
        Row(
            Modifier.clip(RoundedCornerShape(6.dp))
                .clickable { state.openDjId = null }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack, null,
                Modifier.size(20.dp), tint = Locked.cream,
            )
            Spacer(Modifier.width(8.dp))
            Mono("Back", Modifier, Locked.cream, 13.sp, true)
        }
        // With no DJ from either the fetch or the cache, the text says "Loading…" until the fetch
        // fails. From then on it reports the failure instead.
        if (dj == null) {
            Text(
                if (fetchFailed) "Couldn't load this DJ." else "Loading…",
                color = Locked.muted,
                modifier = Modifier.padding(vertical = 40.dp),
            )
        } else {
        // Portrait.
        Box(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 18.dp),
        ) {
            // The portrait card is turned -1.5 degrees. Its extra bottom padding leaves a caption
            // strip below the square image.
            Column(
                Modifier
                    .rotate(-1.5f)
                    .shadow(30.dp)
                    .background(Locked.cream)
                    .padding(12.dp)
                    .padding(bottom = 30.dp),
            ) {
                Box(
                    Modifier.fillMaxWidth().aspectRatio(1f).background(Locked.ink),
                    contentAlignment = Alignment.Center,
                ) {
                    if (dj.imageUrl != null) AsyncImage(
                        dj.imageUrl, dj.name,
                        contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
                    ) else Display(dj.name.take(1), 120.sp, color = Locked.cream)
                }
                Spacer(Modifier.height(10.dp))
                Mono("station.example // resident", color = Locked.ink, size = 12.sp)
            }
            // The strip is declared after the card inside the Box, so it is drawn on top. Shifting
            // it up 12dp makes it overlap the card's top edge like tape.
            HazardStrip(
                Modifier.width(120.dp).align(Alignment.TopCenter).offset(y = (-12).dp).rotate(3f),
                Locked.blue, 26.dp,
            )
        }

        Spacer(Modifier.height(28.dp))
        Display(dj.name, 56.sp, Modifier, Locked.cream, true)
        dj.genre?.let {
            Mono(it, Modifier.padding(top = 6.dp), Locked.lilac, 13.sp, true)
        }

        Spacer(Modifier.height(20.dp))
        // The then() call switches between a lilac fill when reminders are on and a cream outline
        // when they are off. Tapping anywhere on the row toggles the favourite.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .then(
                    if (fav) Modifier.background(Locked.lilac)
                    else Modifier.border(3.dp, Locked.cream, RoundedCornerShape(8.dp)),
                )
                .clickable { state.toggleFavourite(djId) }
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (fav) Icons.Filled.Notifications else Icons.Outlined.OutlinedNotifications,
                null,
                tint = if (fav) Locked.ink else Locked.cream,
            )
            Spacer(Modifier.width(10.dp))
            Display(
                if (fav) "Reminders on" else "Remind me", 22.sp,
                color = if (fav) Locked.ink else Locked.cream,
            )
        }

        dj.bio?.let {
            Spacer(Modifier.height(22.dp))
            Text(it, color = Locked.muted, fontSize = 17.sp, lineHeight = 24.sp)
        }
        val links = dj.socialLinks()
        if (links.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each pair gives the chip's label and the URL it opens. runCatching drops any
                // exception from openUri, so a link that cannot be handled does nothing.
                links.forEach { (label, url) ->
                    Mono(
                        label,
                        Modifier.clip(RoundedCornerShape(6.dp))
                            .border(2.dp, Locked.line, RoundedCornerShape(6.dp))
                            .clickable { runCatching { uriHandler.openUri(url) } }
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        Locked.cream, 12.sp, true,
                    )
                }
            }
        }

        Spacer(Modifier.height(30.dp))
        SectionHeading("On air", "Next shows")
        Spacer(Modifier.height(12.dp))
        // When no unfinished shows exist, only the placeholder text appears inside the card.
        CreamCard {
            if (today.isEmpty()) {
                Text(
                    "No upcoming shows booked.",
                    color = Locked.inkMuted,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            }
            // At most eight shows are listed. A dashed divider goes between rows but not before
            // the first one.
            today.take(8).forEachIndexed { i, s ->
                if (i > 0) DashedDivider()
                // Each row's toggle acts on the whole DJ's favourite, the same one as the large
                // button above.
                ShowRow(s, state.now, fav, { state.toggleFavourite(djId) }, null, false, true)
            }
        }
        Spacer(Modifier.height(28.dp))
    }
    }
}

/** Public profile URL for each social handle, for the DJ detail page. */
private fun Dj.socialLinks(): List<Pair<String, String>> = buildList {
    instagram?.let { add("Instagram" to "https://instagram.com/${it.trim().removePrefix("@").substringAfterLast("instagram.com/")}") }
    // Null handles add nothing, so the list holds only the networks the DJ filled in, in a fixed
    // order.
    mixcloud?.let { add("Mixcloud" to linkFor(it, "mixcloud.com")) }
    soundcloud?.let { add("SoundCloud" to linkFor(it, "soundcloud.com")) }
}

private fun linkFor(value: String, domain: String): String {
    val cleaned = value.trim()
    return when {
        cleaned.startsWith("http", ignoreCase = true) -> cleaned
        cleaned.contains(domain, ignoreCase = true) ->
            "https://${domain}${cleaned.substring(cleaned.indexOf(domain, ignoreCase = true) + domain.length)}"
        else -> "https://$domain/${cleaned.removePrefix("@")}"
    }
}

/**
 * Turns a two-argument key function into one that takes only an index, by reading that index's
 * item from the list.
 */
private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}

/**
 * Adapts a three-argument span function into the two-argument form a lazy grid calls, passing
 * along the item at each index.
 */
private class ItemsIndexedSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Throws if i falls outside the items list.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, i, items[i])
}

/**
 * Reads the item at each index but returns null for every one.
 */
private class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

/**
 * Draws one grid cell as a DJ sticker. It casts the item at the index to Dj, asks AppState for
 * that DJ's next show, and checks the favourites set for the DJ's id. The sticker's taps go back
 * to AppState. Reading favs.value inside composition makes the cell recompose when the set
 * changes.
 */
private class ItemsIndexedItemContent(
    private val items: List<Any?>,
    private val state: AppState,
    private val favs: State<Set<String>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // Throws ClassCastException if the list holds anything that is not a Dj.
        val dj = items[i] as Dj
        val show = state.nextShowFor(dj)
        val isFav = favs.value.contains(dj.id)
        DjSticker(
            dj = dj,
            next = show,
            fav = isFav,
            tilt = TILTS[i % TILTS.size],
            state = state,
            onToggle = { state.toggleFavourite(dj.id) },
            onOpen = { state.openDj(dj.id) },
        )
    }
}
