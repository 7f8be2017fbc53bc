/*
 * Runs the TV screen. The current view, the open DJ name, whether the rail holds focus and a close
 * counter live in Compose state objects, which are read and written only through the small helpers
 * below. TvStage places the navigation rail beside a content pane that switches between Listen,
 * Schedule, Djs and Shout. It then draws the clock, the DJ detail and the ambient layer over it.
 * onBack undoes one of these states per press, using the per-view FocusRequester map that Rail
 * also receives.
 */
package com.bririnor.app.tv

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.compose.setSingletonImageLoaderFactory
import coil3.request.crossfade
import com.bririnor.app.AndroidRadioPlayer
import com.bririnor.app.AppGraph
import com.bririnor.app.OnAir
import com.bririnor.app.PlaybackState
import com.bririnor.app.R
import com.bririnor.app.data.Dj
import com.bririnor.app.data.HeartException
import com.bririnor.app.data.HeartTarget
import com.bririnor.app.data.Show
import com.bririnor.app.data.StudioLimits
import com.bririnor.app.data.onAirArtwork
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.AtomixTheme
import com.bririnor.app.ui.DashedDivider
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.DisplayStack
import com.bririnor.app.ui.EqBars
import com.bririnor.app.ui.LocalFonts
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.Tag
import com.bririnor.app.ui.dayLong
import com.bririnor.app.ui.dayShort
import com.bririnor.app.ui.formatTime
import com.bririnor.app.ui.localDate
import com.bririnor.app.ui.relativeWhen
import java.util.concurrent.CancellationException
import kotlin.Unit
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

// ─── state helpers ──────────────────────────────────────────────────────────
private fun viewOf(state: androidx.compose.runtime.MutableState<TvView>) = state.value

private fun djOf(state: androidx.compose.runtime.MutableState<String?>) = state.value

private fun railFocusedOf(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setRailFocused(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun closeCountOf(state: androidx.compose.runtime.MutableIntState) = state.intValue

private fun setCloseCount(state: androidx.compose.runtime.MutableIntState, value: Int) {
    state.intValue = value
}

private fun playbackOf(state: androidx.compose.runtime.State<PlaybackState>) = state.value

private fun setView(
    state: androidx.compose.runtime.MutableState<TvView>,
    value: TvView,
) {
    state.value = value
}

private fun setDj(state: androidx.compose.runtime.MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Buffering counts as active, so a press while a stream is still loading stops it. Every other
 * PlaybackState calls play.
 */
private fun toggle(player: AndroidRadioPlayer, playbackState: androidx.compose.runtime.State<PlaybackState>) {
    if (playbackOf(playbackState) == PlaybackState.Playing || playbackOf(playbackState) == PlaybackState.Buffering) {
        player.stop()
    } else {
        player.play()
    }
}

/**
 * A null name is ignored, so it never closes a DJ detail that is already open. Closing goes only
 * through closeDj.
 */
private fun openDj(state: androidx.compose.runtime.MutableState<String?>, name: String?) {
    if (name != null) setDj(state, name)
}

private fun closeDj(
    current: androidx.compose.runtime.MutableState<String?>,
    closeCount: androidx.compose.runtime.MutableIntState,
) {
    setDj(current, null)
    // The counter rises on every close, even when the same DJ is closed twice in a row, so its
    // value changes each time. After two closes it reads 2.
    setCloseCount(closeCount, closeCountOf(closeCount) + 1)
}

private fun focusRail(requesters: Map<TvView, FocusRequester>, current: androidx.compose.runtime.MutableState<TvView>) {
    // runCatching swallows the failure when the map has no entry for the view, or when the
    // requester cannot take focus. The back press then has no visible effect.
    runCatching { requesters.getValue(viewOf(current)).requestFocus() }
}

// Back press: closes the DJ detail first, then moves focus to the rail,
// then returns to the Listen view, and only then exits.
private fun onBack(
    onExit: () -> Unit,
    dj: androidx.compose.runtime.MutableState<String?>,
    closeCount: androidx.compose.runtime.MutableIntState,
    railFocused: androidx.compose.runtime.MutableState<Boolean>,
    requesters: Map<TvView, FocusRequester>,
    current: androidx.compose.runtime.MutableState<TvView>,
) {
    // Each press stops at the first matching branch. For example, with a DJ open on Schedule and
    // focus in the content pane, the first press closes the DJ, the second focuses the rail, the
    // third returns to Listen and the fourth exits. railFocused is kept up to date only by Rail's
    // onFocusChanged.
    when {
        djOf(dj) != null -> closeDj(dj, closeCount)
        railFocusedOf(railFocused).not() -> focusRail(requesters, current)
        viewOf(current) != TvView.Listen -> {
            setView(current, TvView.Listen)
            // Focus moves to the Listen rail entry, so railFocused stays true and the next press
            // reaches onExit.
            runCatching { requesters.getValue(TvView.Listen).requestFocus() }
        }
        else -> onExit()
    }
}

@Composable
private fun BoxScope.TvStage(
    state: AppState,
    player: AndroidRadioPlayer,
    playbackState: androidx.compose.runtime.State<PlaybackState>,
    hearts: TvHearts,
    requesters: Map<TvView, FocusRequester>,
    playFocus: FocusRequester,
    railFocused: androidx.compose.runtime.MutableState<Boolean>,
    contentFocus: FocusRequester,
    current: androidx.compose.runtime.MutableState<TvView>,
    dj: androidx.compose.runtime.MutableState<String?>,
    closeCount: androidx.compose.runtime.MutableIntState,
    ui: TvUi,
) {
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // hasFocus is true when any child of the rail holds focus. onSelect only swaps the view
        // and does not move focus.
        Rail(viewOf(current), playbackOf(playbackState), requesters, modifier = Modifier.onFocusChanged { setRailFocused(railFocused, it.hasFocus) }, onSelect = { setView(current, it) })

        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .focusRequester(contentFocus)
                .focusRestorer(if (viewOf(current) == TvView.Listen) playFocus else FocusRequester.Default)
                .focusGroup(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each view places this banner itself. It renders only while state.error is non-null.
            val banner: @Composable () -> Unit = {
                if (state.error != null) ErrorBanner(onRetry = { state.refresh() })
            }

            when (viewOf(current)) {
                TvView.Listen -> ListenView(
                    state = state,
                    playback = playbackOf(playbackState),
                    hearts = hearts,
                    playReq = playFocus,
                    banner = banner,
                    onToggle = { toggle(player, playbackState) },
                    openDj = { openDj(dj, it) },
                    openSchedule = { setView(current, TvView.Schedule) },
                )
                TvView.Schedule -> ScheduleView(state = state, errorBanner = banner, onOpenDj = { openDj(dj, it) })
                TvView.Djs -> DjsView(state = state, banner = banner, openDj = { openDj(dj, it) })
                // Shout receives no error banner.
                TvView.Shout -> ShoutView(state = state)
            }
        }
    }

    // The clock is declared after the Row in the BoxScope, so it draws over the pane's top-right
    // corner.
    ClockText(Modifier.align(Alignment.TopEnd).padding(top = 20.dp, end = 32.dp))

    // Declared after the row and the clock, the detail overlays both. Its play action always calls
    // play rather than toggle.
    dj.value?.let { djName ->
        DjDetail(
            id = djName,
            appState = state,
            playback = playbackOf(playbackState),
            onClose = { closeDj(dj, closeCount) },
            onPlay = { player.play() },
        )
    }

    // Ambient is drawn last, above everything else, whenever ui.ambient is set.
    if (ui.ambient) Ambient(state, playbackOf(playbackState))
}

/*
 * Lists the TV screen's top-level sections, each with its display label.
 */
private enum class TvView(val label: String) {
    Listen("Listen"), Schedule("Schedule"), Djs("DJs"), Shout("Shout"),
}

/*
 * Provides private Compose building blocks for the TV screen: uppercase monospaced text, a lilac
 * kicker label, a diagonal hazard-stripe band, a self-updating clock and an error row with a retry
 * button. The text pieces all go through TvMono, so font, casing and letter spacing stay
 * consistent, with colours taken from Locked and the font from LocalFonts.
 */
/**
 * Uppercases the string and cuts it off with an ellipsis after maxLines, which is one line by
 * default.
 */
@Composable
private fun TvMono(s: String, size: TextUnit, color: Color, modifier: Modifier = Modifier, bold: Boolean = false, maxLines: Int = 1) =
    Text(
        s.uppercase(),
        color = color,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
        style = TextStyle(
            fontSize = size,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontFamily = LocalFonts.current.mono,
            letterSpacing = 0.02.em,
        ),
    )

@Composable
private fun Kicker(s: String, modifier: Modifier = Modifier) {
    TvMono(s, 11.sp, Locked.lilac, modifier)
}

@Composable
private fun Hazard(color: Color = Locked.lilac, height: Dp = 11.dp) {
    Canvas(Modifier.fillMaxWidth().height(height)) {
        drawRect(Locked.ink)
        // 45° stripes: the horizontal stripe width is the 9dp band scaled by √2
        val stripe = 9.dp.toPx() * 1.4142f
        // The period is twice the stripe width, so coloured stripes and ink gaps are equally wide.
        val period = stripe * 2f
        // Starting a full height plus a period left of zero lets the slanted stripes reach back
        // over the left edge.
        var x = -size.height - period
        // Looping until x passes width plus stripe makes the last slanted stripe cover the right
        // edge.
        while (x < size.width + stripe) {
            val p = Path().apply {
                // Each parallelogram's bottom edge is shifted right by the band height, which
                // gives the 45° slant and leaves x to x+stripe as ink.
                moveTo(x + stripe, 0f); lineTo(x + period, 0f)
                lineTo(x + period + size.height, size.height); lineTo(x + stripe + size.height, size.height); close()
            }
            drawPath(p, color)
            x += period
        }
    }
}

@Composable
private fun ClockText(modifier: Modifier = Modifier) {
    var now by remember { mutableStateOf(Clock.System.now()) }
    // Keyed on Unit, so the loop starts once and stops when the clock leaves composition; a minute
    // change can show up to five seconds late.
    LaunchedEffect(Unit) { while (true) { delay(5_000); now = Clock.System.now() } }
    TvMono(formatTime(now), 13.sp, Locked.cream, modifier, bold = true)
}

@Composable
private fun ErrorBanner(onRetry: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).background(Locked.pink, RoundedCornerShape(5.dp))
            .padding(horizontal = 13.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message the leftover width, so the button keeps its natural size at
        // the right.
        Text(
            OFFLINE,
            color = Locked.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
        )
        TvButton("Try again", TvIcons.refresh, onRetry, style = BtnStyle.Ink)
    }
}

/*
 * Builds the TV screen's side rail, a fixed-width column where moving focus switches views and
 * whose foot shows the current playback state. The caller passes the current view, the playback
 * state and one FocusRequester per view, and gets selections back through onSelect.
 */
// Side rail of the TV screen: the mast, the station name, the navigation
// items and the now-playing status.
@Composable
private fun Rail(
    view: TvView,
    playback: PlaybackState,
    railFocus: Map<TvView, FocusRequester>,
    modifier: Modifier,
    onSelect: (TvView) -> Unit,
) {
    // The rail is a fixed 120dp wide. The inner column takes weight 1f, so it fills everything
    // except the 1.5dp divider drawn after it.
    Row(modifier = modifier.width(120.dp).fillMaxHeight()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(Color(0xFF0D0C0C))
                .padding(top = 24.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.tv_mast),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            Spacer(Modifier.height(7.dp))
            Row {
                Display("Nebula", 15.sp, color = Locked.cream)
                Display(".example", 15.sp, color = Locked.lilac)
            }
            Spacer(Modifier.height(22.dp))
            // Focus returns to the selected view's item when the rail is re-entered.
            Column(
                modifier = Modifier.focusRestorer(railFocus.getValue(view)).focusGroup(),
                horizontalAlignment = Alignment.Start,
            ) {
                // railFocus must hold a requester for every TvView entry. getValue throws
                // NoSuchElementException on a missing key, here and in the focusRestorer above.
                for (v in TvView.entries) {
                    // Selection follows focus: landing on an item calls onSelect for it, with no
                    // click needed. Only the item equal to the current view gets selected = true.
                    NavItem(
                        view = v,
                        selected = v == view,
                        requester = railFocus.getValue(v),
                        onFocused = { onSelect(v) },
                    )
                }
            }

            // This weighted spacer takes up all leftover height, which pins the status block to
            // the bottom of the rail whatever the item count.
            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // EqBars gets live = true only while playback is Playing; Idle, Buffering and
                // Error all pass false.
                EqBars(playing = playback == PlaybackState.Playing, color = Locked.lilac)
                Spacer(Modifier.height(6.dp))
                // The when is used as a value, so it must cover every PlaybackState. A new state
                // will not compile until it gets a label here.
                val status = when (playback) {
                    PlaybackState.Idle -> "Stopped"
                    PlaybackState.Buffering -> "Tuning in…"
                    PlaybackState.Playing -> "Playing"
                    PlaybackState.Error -> "Can't connect"
                }
                TvMono(status, 9.sp, color = Locked.cream, bold = true)
                TvMono("Nebula Station", 9.sp, color = Locked.muted)
                Spacer(Modifier.height(9.dp))
                // lines = 2 matches the single explicit line break in this hint.
                TvMono("⏯ on the remote\nto play or stop", 7.sp, color = Locked.inkMuted, maxLines = 2)
            }
        }
        // A thin divider along the rail's right edge.
        Box(Modifier.width(1.5.dp).fillMaxHeight().background(Locked.line))
    }
}

/*
 * Draws one entry of a TV navigation list. Each TvView gets an icon and its label, wrapped in
 * TvFocusable so that remote focus and the caller's selection together pick the colours. Focus
 * outranks selection, so a focused entry always shows a lilac fill with a cream border, whether or
 * not it is selected.
 */
@Composable
private fun NavItem(view: TvView, selected: Boolean, requester: FocusRequester, onFocused: () -> Unit) {
    // The when covers every TvView case with no else, so adding a view without an icon here stops
    // compilation.
    val icon = when (view) {
        TvView.Listen -> TvIcons.radio; TvView.Schedule -> TvIcons.calendar
        TvView.Djs -> TvIcons.people; TvView.Shout -> TvIcons.chat
    }
    TvFocusable(Modifier.padding(horizontal = 10.dp, vertical = 3.dp), requester, onFocused = onFocused) { focused ->
        val r = RoundedCornerShape(5.dp)
        // The icon and text share this colour, and ink on focus contrasts with the lilac fill set
        // below.
        val fg = if (focused) Locked.ink else if (selected) Locked.cream else Locked.muted
        // The border is always drawn at 1.5 dp, transparent when unfocused, so gaining focus
        // changes its colour but not the row's size.
        Row(Modifier.fillMaxWidth()
            .background(when { focused -> Locked.lilac; selected -> Locked.surface2; else -> Color.Transparent }, r)
            .border(1.5.dp, if (focused) Locked.cream else Color.Transparent, r)
            .padding(horizontal = 10.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(17.dp), tint = fg); Spacer(Modifier.width(8.dp))
            // Weight 1f on a single unwrapped line clips long labels at the row's end while the
            // dot keeps its place.
            Text(view.label, color = fg, fontSize = 13.sp, modifier = Modifier.weight(1f), softWrap = false, maxLines = 1)
            // Dot marking the currently selected view
            if (selected) Box(Modifier.size(5.dp).background(if (focused) Locked.ink else Locked.lilac, CircleShape))
        }
    }
}

/*
 * Renders the TV listen screen from the app state, the playback state and a heart helper. The DJ
 * name, air label and schedule line come from the now-playing data with the current show as a
 * fallback. The helper is asked for the shown state of the locked-in, DJ and track hearts, and
 * these lookups rerun when the shared heart change flow emits or a 15-second tick fires. Clicks go
 * back out through the callbacks or through the helper's send. The layout stacks a faded artwork
 * backdrop and a gradient under a column with the banner and the main row, and pins the up-next
 * strip to the bottom.
 */
// The listen screen of the TV app: the on-air artwork, the DJ and the track, the playback
// and heart buttons, and the up-next line at the bottom.
@Composable
private fun ListenView(
    state: AppState, playback: PlaybackState, hearts: TvHearts,
    playReq: FocusRequester, banner: @Composable () -> Unit, onToggle: () -> Unit,
    openDj: (String) -> Unit, openSchedule: () -> Unit,
) {
    val np = state.nowPlaying
    val show = state.getCurrentShow()
    val art = onAirArtwork(np, show)
    // True only when now-playing exists and its flag is set, so a null now-playing counts as on
    // schedule.
    val offSchedule = np?.offSchedule == true
    // The name falls back from the now-playing DJ, to the show's DJ, to a fixed string, so it is
    // never null.
    val dj = np?.djName ?: show?.djName ?: "hollowmere.example"
    // Offline is checked first: a stream that is offline but marked live shows "Off air". With no
    // now-playing at all, the label is "On air now".
    val air = when {
        np != null && !np.online -> "Off air"
        np?.isLive == true -> "Live now"
        else -> "On air now"
    }
    val playing = playback == PlaybackState.Playing
    // True for both Playing and Buffering, so the play button shows the stop icon while it is
    // still tuning in.
    val loading = playing || playback == PlaybackState.Buffering
    // The line is only built for a show that is on schedule. listOfNotNull drops a missing name or
    // genre, so a show with no genre shows its name, then the time range, joined by " · ".
    val schedule = if (show != null && !offSchedule) {
        listOfNotNull(show.showName, show.genre,
            "${formatTime(show.start)}–${formatTime(show.end)}").joinToString(" · ")
    } else ""

    val onAir = OnAir.of(np, show)
    // This one flag enables all three heart buttons, not only the DJ heart.
    val djHeartable = onAir.djName != null
    // The profile id is dropped off schedule, which makes the name below plain text with nothing
    // to focus.
    val djProfileId = if (offSchedule) null else show?.djProfileId
    val nameSize = lengthSize(dj, 75, 55, 42, 12, 20)

    val heartChanges by AppGraph.hearts.changes.collectAsState()
    // Ticks every 15 seconds so that the heart states below are looked up again.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop starts once when the view enters composition and is cancelled when
    // it leaves, so it never outlives the screen.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            tick++
        }
    }
    // Read both so that a heart change or a tick re-composes this view.
    heartChanges
    tick
    // The list below is built in this order: locked-in, then DJ, then track. When several hearts
    // carry a note, the first one in this order is the note that gets shown.
    val lockedResult = hearts.shown(HeartTarget.LockedIn, onAir)
    val djHeartResult = hearts.shown(HeartTarget.Dj, onAir)
    val trackHeartResult = hearts.shown(HeartTarget.Track, onAir)
    // The first note of a failed or sent heart, shown under the buttons.
    val heartNote = listOf(lockedResult, djHeartResult, trackHeartResult)
        .firstNotNullOfOrNull { result ->
            when (result) {
                is HeartUi.Failed -> result.note
                is HeartUi.Sent -> result.note.takeIf { it.isNotBlank() }
                else -> null
            }
        }

    Box(Modifier.fillMaxSize()) {
        // Without artwork only the gradient is drawn over the plain background.
        if (art != null) {
            AsyncImage(
                model = art, contentDescription = null, modifier = Modifier.fillMaxWidth().height(380.dp).alpha(0.16f),
                contentScale = ContentScale.Crop,
            )
        }
        // This box is one dp taller than the 380dp artwork and reaches full ink at 96%, so the
        // lower edge of the image fades into the background.
        Box(
            Modifier.fillMaxWidth().height(381.dp).background(
                brush = Brush.verticalGradient(
                    0f to Locked.ink.copy(alpha = 0.2f),
                    0.96f to Locked.ink,
                ),
            ),
        )
        Column(Modifier.fillMaxSize().padding(start = 36.dp, end = 36.dp, top = 28.dp)) {
            banner()
            Row(Modifier.fillMaxWidth().heightIn(min = 320.dp), verticalAlignment = Alignment.CenterVertically) {
                Flyer(art)
                Column(Modifier.padding(start = 40.dp, end = 10.dp).weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Tag(air, Locked.ink, Locked.lilac)
                        Spacer(Modifier.width(11.dp)); EqBars(playing, color = Locked.lilac)
                        if (schedule.isNotEmpty()) {
                            Spacer(Modifier.width(11.dp)); TvMono(schedule, 11.sp, Locked.muted)
                        }
                    }
                    Spacer(Modifier.height(13.dp))
                    // With a DJ profile the name is focusable and opens the DJ's page.
                    if (djProfileId != null) {
                        // When focused, drawBehind paints a 3dp lilac bar along the bottom of the
                        // name, and the name text turns lilac as well.
                        TvFocusable(onClick = { openDj(djProfileId) }) { focused ->
                            Display(
                                dj, nameSize,
                                Modifier.drawBehind {
                                    if (focused) drawRect(
                                        Locked.lilac, Offset(0f, size.height - 3.dp.toPx()),
                                        size.copy(height = 3.dp.toPx()),
                                    )
                                },
                                color = if (focused) Locked.lilac else Locked.cream, maxLines = 2,
                            )
                        }
                    } else {
                        Display(dj, nameSize, color = Locked.cream, maxLines = 2)
                    }
                    Spacer(Modifier.height(13.dp))
                    Kicker("Now spinning")
                    Text(
                        text = np?.title ?: show?.showName ?: "Hollowmere FM",
                        color = Locked.cream, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Buffering is tested before playing. Every state that is neither
                        // buffering, playing nor an error falls through to "Listen live".
                        val label = when {
                            playback == PlaybackState.Buffering -> "Tuning in…"
                            playing -> "Stop"
                            playback == PlaybackState.Error -> "Try again"
                            else -> "Listen live"
                        }
                        // playReq is handed to the button so the caller can move focus onto it.
                        TvButton(
                            label, if (loading) TvIcons.stop else TvIcons.play, onToggle,
                            style = BtnStyle.Ink, minWidth = 150.dp, focusRequester = playReq,
                        )
                        // A null now-playing counts as online, so the heart buttons show before
                        // any now-playing data arrives and are hidden only for a known offline
                        // stream.
                        if (np?.online ?: true) {
                            Spacer(Modifier.width(10.dp))
                            val ui = lockedResult
                            // While the locked-in heart is Sending, the label reads "Locking in…".
                            // The Sent state alone switches the icon, style and tint.
                            val lockingIn = ui == HeartUi.Sending
                            TvButton(
                                text = when {
                                    lockingIn -> "Locking in…"
                                    ui is HeartUi.Sent -> "Locked in"
                                    else -> "I'm locked in"
                                },
                                icon = if (ui is HeartUi.Sent) TvIcons.lock else TvIcons.lockOutline,
                                onClick = { hearts.send(HeartTarget.LockedIn, onAir) },
                                style = if (ui is HeartUi.Sent) BtnStyle.Ink else BtnStyle.Lilac,
                                enabled = djHeartable,
                                iconTint = if (ui is HeartUi.Sent) Locked.lilac else null,
                            )
                        }
                    }
                    if (np?.online ?: true) {
                        Spacer(Modifier.height(11.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            // Both buttons get the locked-in button's enabled flag, so neither can
                            // be sent when the on-air data has no DJ name.
                            HeartButton("Heart the DJ", djHeartResult, djHeartable, { hearts.send(HeartTarget.Dj, onAir) })
                            Spacer(Modifier.width(10.dp))
                            HeartButton("Heart the track", trackHeartResult, djHeartable, { hearts.send(HeartTarget.Track, onAir) })
                        }
                    }
                    // An empty string with a fixed 16dp height keeps the space reserved, so the
                    // layout does not shift when a note appears.
                    TvMono(heartNote ?: "", 11.sp, Locked.lilac, modifier = Modifier.padding(top = 11.dp).height(16.dp))
                }
            }
        }
        // Placed in the outer Box rather than the column, the up-next strip overlays the bottom
        // edge no matter how tall the column grows.
        UpNext(state, Modifier.align(Alignment.BottomStart).padding(start = 36.dp, end = 36.dp, bottom = 24.dp), openDj, openSchedule)
    }
}

/*
 * Lists the states of sending a heart, keeping a note on success or failure.
 */
private sealed interface HeartUi {
    data object Idle    : HeartUi
    data object Sending : HeartUi
    data class  Sent(val note: String) : HeartUi
    data class  Failed(val note: String) : HeartUi
}

/*
 * Tracks the heart button state for each target on the TV screen and sends hearts asynchronously.
 * send() checks shown() to skip duplicates, marks the target Sending, and calls the API on the
 * given scope. It then stores Sent or Failed, and shown() merges this local map with
 * AppGraph.hearts.
 */
/** Per-target heart state, reset when the target's key (show, DJ or track) changes. */
private class TvHearts(private val scope: CoroutineScope) {
    /**
     * Each value pairs the key it was recorded under with the state.
     */
    val local = mutableStateMapOf<HeartTarget, Pair<String?, HeartUi>>()

    private fun uiKey(t: HeartTarget, oa: OnAir): String? = when (t) {
        HeartTarget.Dj -> oa.djName
        HeartTarget.Track -> oa.track
        HeartTarget.LockedIn -> oa.showId ?: oa.djName
    }

    fun shown(t: HeartTarget, oa: OnAir): HeartUi {
        val (key, stored) = local[t] ?: (null to HeartUi.Idle)
        // A stored state counts only while its key matches, so Sending for track A reads as Idle
        // once track B plays.
        var ui = if (key == uiKey(t, oa)) stored else HeartUi.Idle
        // A send recorded in AppGraph.hearts always shows as Sent, keeping any local message.
        if (AppGraph.hearts.isSent(t, oa)) return (ui as? HeartUi.Sent) ?: HeartUi.Sent("")
        if (ui is HeartUi.Sent) ui = HeartUi.Idle
        return ui
    }

    fun send(t: HeartTarget, oa: OnAir) {
        val current = shown(t, oa)
        // Nothing is sent when no DJ is on air, a send is in flight, or the heart was already
        // sent.
        if (oa.djName == null || current == HeartUi.Sending || current is HeartUi.Sent) return
        val uk = uiKey(t, oa)
        local[t] = uk to HeartUi.Sending
        scope.launch {
            // Any non-cancellation failure is reported as a connection problem.
            val result = try {
                AppGraph.api.sendHeart(t, AppGraph.prefs.senderName, AppGraph.prefs.senderContact)
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of showing an
                // error.
                throw e
            } catch (e: Exception) {
                Result.failure(Exception("Couldn't reach Atomix Radio. Check your connection."))
            }
            val ui = result.fold(
                onSuccess = { from ->
                    val label = from.ifBlank { "the DJ" }
                    HeartUi.Sent(
                        when (t) {
                            HeartTarget.Dj -> "Heart sent to $label"
                            HeartTarget.Track -> "Heart sent for the track"
                            HeartTarget.LockedIn -> "${from.ifBlank { "The DJ" }} knows you're locked in"
                        },
                    )
                },
                onFailure = { e ->
                    if (e is HeartException && e.alreadySent) HeartUi.Sent(e.message ?: "")
                    else HeartUi.Failed(e.message ?: "Couldn't send your heart.")
                },
            )
            // Only Sent outcomes are recorded, so a Failed heart can be retried.
            if (ui is HeartUi.Sent) AppGraph.hearts.markSent(t, oa)
            // Stored under the key taken at launch, so shown() ignores a result that arrives after
            // the target changed.
            local[t] = uk to ui
        }
    }
}

/*
 * Renders one schedule entry as a focusable TV row showing its time range, optional artwork, DJ
 * and show name, and status tags. ShowRow works out whether the show is live and whether it has
 * ended, using the instant passed in. TvFocusable then supplies a focused flag, and together these
 * three values choose the row's opacity, background and border.
 */
// MARK: Schedule

@Composable
fun ShowRow(show: Show, now: Instant, onClick: () -> Unit) {
    // This flag drives both the tinted background and the "On now" tag, so a live show stays
    // highlighted even when it is not focused.
    val onAt = show.isOnAt(now)
    // A show whose end equals now already counts as ended and dims to half opacity, but focusing
    // it restores full opacity so the selected row stays readable.
    val ended = show.end <= now
    TvFocusable(onClick = onClick) { focused ->
        Row(
            modifier = Modifier.fillMaxWidth()
                .alpha(if (ended && !focused) 0.5f else 1f)
                .background(
                    when {
                        // Focus is checked first in the when, so a focused live show gets solid
                        // lilac rather than the 45% tint.
                        focused -> Locked.lilac
                        onAt -> Locked.lilac.copy(alpha = 0.45f)
                        else -> Color.Transparent
                    },
                    RoundedCornerShape(5.dp))
                .border(
                    2.dp,
                    if (focused) Locked.ink else Color.Transparent,
                    RoundedCornerShape(5.dp))
                .padding(horizontal = 9.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 125dp width keeps the artwork and text columns starting at the same x
            // position in every row, whatever the time text length.
            TvMono(
                formatTime(show.start) + "–" + formatTime(show.end),
                size = 14.sp,
                color = Locked.ink,
                modifier = Modifier.width(125.dp),
                bold = true,
            )
            // The image URL is copied to a local so the null check smart-casts, and the spacer is
            // added only with the image so rows without artwork get no extra gap.
            val imageUrl = show.imageUrl
            if (imageUrl != null) {
                AsyncImage(
                    model = imageUrl, contentDescription = null,
                    modifier = Modifier.size(42.dp).clip(RoundedCornerShape(4.dp))
                        .border(1.5.dp, Locked.ink, RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
            }
            // The weight of 1f lets the text column take all remaining width, which pushes the tag
            // row to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Display(
                    show.djName, size = 22.sp, color = Locked.ink,
                    maxLines = 1,
                )
                // A null showName falls back to a fixed label, and long names are cut to one line
                // with an ellipsis.
                Text(
                    text = show.showName ?: "Nightwave FM",
                    modifier = Modifier.padding(top = 2.dp),
                    color = Locked.inkMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tag is checked on its own, so a show can carry all three at once.
                if (onAt) Tag("On now", Locked.ink, Locked.lilac)
                if (show.isPreRecorded)
                    Tag("Pre-rec", Color.Transparent, Locked.ink, outlined = true)
                val genre = show.genre
                if (genre != null) Tag(genre, Locked.blue, Locked.ink)
            }
        }
    }
}

/*
 * Shows the DJ roster on the TV screen: a banner and heading, then either a placeholder message or
 * a six-column grid of DJ cards built from `state.djs`. Selecting a card passes that DJ's id to
 * `openDj`.
 */
@Composable
private fun DjsView(state: AppState, banner: @Composable () -> Unit, openDj: (String) -> Unit) {
    Column(Modifier.fillMaxSize().padding(start = 26.dp, top = 28.dp, end = 26.dp)) {
        // The 10 dp horizontal padding matches the grid's 10 dp start and end content padding, so
        // the heading lines up with the first and last card columns.
        Column(Modifier.padding(horizontal = 10.dp)) {
            banner()
            Heading("// The residents", "Meet the DJs")
        }
        // An empty list shows "Loading the DJs…" while `state.loading` is true, and "No DJs to
        // show." otherwise.
        if (state.djs.isEmpty()) {
            Text(if (state.loading) "Loading the DJs…" else "No DJs to show.",
                color = Locked.muted, fontSize = 15.sp,
                modifier = Modifier.padding(start = 10.dp, top = 30.dp))
        } else {
            val cols = 6
            // `weight(1f)` lets the grid fill the height left below the heading and scroll within
            // it.
            LazyVerticalGrid(columns = GridCells.Fixed(cols),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 10.dp, top = 20.dp, end = 10.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(17.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each item is keyed by `dj.id`, so ids must be unique within the list.
                items(state.djs, key = { it.id }) { dj ->
                    // A click passes only the DJ's id, not the whole DJ, to openDj.
                    DjCard(dj, state) { openDj(dj.id) }
                }
            }
        }
    }
}

/*
 * Maps a grid index to the key of the DJ at that index.
 */
private class DjsViewKey(private val key: (Dj) -> Any, private val items: List<Dj>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Adapts a per-DJ span function to the index-based form a lazy grid calls, looking up the DJ at
 * each index first.
 */
private class DjsViewSpan(private val span: (LazyGridItemSpanScope, Dj) -> GridItemSpan, private val items: List<Dj>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

/*
 * Adapts a per-DJ content-type function to an index lookup; an index outside the list throws.
 */
private class DjsViewContentType(private val contentType: (Dj) -> Any?, private val items: List<Dj>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Content-type function that gives every DJ item the same null type.
 */
private object DjsViewDefaultContentType : (Dj) -> Any? {
    override fun invoke(item: Dj): Any? = null
}

/*
 * Renders the DJ card for one lazy grid cell, looking the DJ up by its index in items.
 */
private class DjsViewItem(private val items: List<Dj>, private val state: AppState, private val openDj: (String) -> Unit) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val dj = items[index]
        // A click passes only the DJ's id, not the whole DJ, to openDj.
        DjCard(dj, state) { openDj(dj.id) }
    }
}

/*
 * Shows a full-screen TV detail page for one DJ. It starts from the DJ and schedule entries
 * already held in AppState, then replaces them with the result of AppGraph.api.dj. Until a profile
 * is available, it shows a loading or failure message with a Back button. Once a profile exists,
 * it lays out the photo and social links on the left, and the name, genre, bio, upcoming shows and
 * action buttons on the right. A single FocusRequester is attached to whichever Back button is on
 * screen.
 */
/** Full profile with photo, socials, and upcoming shows (DJDetail). */

@Composable
private fun DjDetail(id: String, appState: AppState, playback: PlaybackState, onClose: () -> Unit, onPlay: () -> Unit) {
    // Keying on id resets dj and shows when another DJ is opened, instead of keeping the previous
    // profile. The cached entry lets the page draw before the network call returns.
    var dj by remember(id) { mutableStateOf(appState.djs.find { it.id == id }) }
    var shows by remember(id) { mutableStateOf(appState.schedule.filter { it.djProfileId == id }) }
    var failed by remember(id) { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    // CancellationException is rethrown so that leaving the screen or changing id cancels the call
    // rather than counting as a failure. Other errors set failed only when nothing was cached, so
    // a cached profile stays visible.
    LaunchedEffect(id) {
        try { val detail = AppGraph.api.dj(id); dj = detail.first; shows = detail.second }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { if (dj == null) failed = true }
    }
    // The short delay gives the Back button time to attach the requester. runCatching absorbs the
    // exception requestFocus throws if nothing is attached yet.
    LaunchedEffect(Unit) { delay(50); runCatching { requester.requestFocus() } }
    // Cancelling onExit stops D-pad moves from carrying focus out of this page. focusGroup treats
    // the page as one traversal unit.
    Box(Modifier.fillMaxSize().background(Locked.ink).focusProperties { onExit = { cancelFocusChange() } }.focusGroup(), contentAlignment = Alignment.TopStart) {
        val loaded = dj
        if (loaded == null) {
            Text(if (failed) "Couldn't load this DJ." else "Loading…", Modifier.align(Alignment.Center), color = Locked.muted, fontSize = 15.sp)
            // Back stays reachable while loading and after a failure, so the page can always be
            // closed.
            Box(Modifier.align(Alignment.BottomStart).padding(60.dp)) { TvButton("Back", TvIcons.back, onClose, focusRequester = requester) }
        } else {
            Row(Modifier.fillMaxSize().padding(horizontal = 60.dp, vertical = 45.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.width(260.dp)) {
                    Photo(loaded.imageUrl, loaded.name, Modifier.size(260.dp).rotate(-2f).border(2.5.dp, Locked.lilac, RoundedCornerShape(7.dp)).clip(RoundedCornerShape(7.dp)), 120.sp)
                    // Only handles that are non-null produce a row, and each row pairs a fixed
                    // label with the raw stored value.
                    val links = listOfNotNull(loaded.instagram?.let { "Instagram" to it }, loaded.mixcloud?.let { "Mixcloud" to it }, loaded.soundcloud?.let { "SoundCloud" to it })
                    if (links.isNotEmpty()) {
                        Spacer(Modifier.height(22.dp))
                        links.forEach { (label, url) -> Row(Modifier.padding(vertical = 3.dp)) { TvMono("$label ", 11.sp, Locked.muted); TvMono(url, 11.sp, Locked.cream, Modifier, true) } }
                    }
                }
                Column(Modifier.weight(1f).padding(start = 45.dp).fillMaxHeight()) {
                    Kicker("// Atomix resident")
                    Display(loaded.name, size = lengthSize(loaded.name, 65, 48, 38, 14, 22), modifier = Modifier.padding(top = 4.dp), Locked.cream, true, 2)
                    loaded.genre?.let { Box(Modifier.padding(top = 9.dp)) { Tag(it, Locked.lilac, Locked.ink) } }
                    loaded.bio?.let { Bio(it) }
                    Kicker("Next on air", modifier = Modifier.padding(top = 15.dp))
                    // Filtering on end rather than start keeps a show that is in progress. take(4)
                    // keeps the first four in list order, without sorting them.
                    val upcoming = shows.filter { it.end > appState.now }.take(4)
                    if (upcoming.isEmpty()) Text("No upcoming shows booked.", Modifier.padding(vertical = 6.dp), color = Locked.muted, fontSize = 13.sp)
                    upcoming.forEach { show ->
                        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // For a show from 20:00 to 22:00, a now of 21:00 reads "On now", while
                            // a now of 19:00 goes through relativeWhen.
                            TvMono(if (appState.now >= show.start) "On now" else relativeWhen(show.start, appState.now), 11.sp, Locked.lilac, Modifier.width(150.dp))
                            // When a show has no showName, the DJ's name stands in for it.
                            Text("${show.showName ?: loaded.name} · ${formatTime(show.start)}–${formatTime(show.end)}", color = Locked.cream, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        DashedDivider(Locked.line, Modifier, 1.dp)
                    }
                    // The weighted spacer takes the leftover height, which pushes the button row
                    // to the bottom of the column.
                    Spacer(Modifier.weight(1f))
                    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.Top) {
                        TvButton("Back", TvIcons.back, onClose, focusRequester = requester)
                        // Listen live appears for any playback state other than Playing, so it is
                        // hidden only while audio is already playing.
                        if (playback != PlaybackState.Playing) {
                            Spacer(Modifier.width(12.dp))
                            TvButton("Listen live", TvIcons.play, onPlay, style = BtnStyle.Ink)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders a TV shout-out screen with two parts: a left column of headline and contact text, and a
 * tilted blue request slip holding name, contact and message fields, a send button and a status
 * line. The name and contact fields start from the values in AppGraph.prefs, and the message
 * starts empty. Each piece of state is kept both as a MutableState holder and as a delegated
 * variable. The composable reads the delegated values, while the click handler passes the holders
 * to submitShout, which reads and updates them.
 */
// Shout-out form: sender fields, the send button and a status line.
@Composable
private fun ShoutView(state: AppState) {
    val scope = rememberCoroutineScope()
    // The holder is kept so submitShout can reach it. Because of remember, prefs are read only on
    // first composition, so later pref changes do not reset a field the viewer is editing.
    val nameState = remember { mutableStateOf(AppGraph.prefs.senderName) }
    var name by nameState
    val contactState = remember { mutableStateOf(AppGraph.prefs.senderContact) }
    var contact by contactState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    // It is read-only here; only submitShout, which receives sendState, can move it out of Idle.
    val sendState = remember { mutableStateOf(SendState.Idle) }
    val send by sendState
    // The note is also written only through noteState by submitShout; an empty string leaves the
    // status line blank.
    val noteState = remember { mutableStateOf("") }
    val note by noteState
    val onAir = state.nowPlaying
    // The DJ name is used only when something is playing, it is live and djName is non-null. For
    // example, a live djName of "Night Shift" gives "Night Shift (on air)", while a null
    // nowPlaying or a non-live show gives "The studio".
    val dj = if (onAir != null && onAir.isLive && onAir.djName != null) "${onAir.djName} (on air)" else "The studio"
    Row(
        Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.width(280.dp).padding(end = 30.dp),
        ) {
            DisplayStack(
                "Shout" to Locked.cream, "the studio" to Locked.blue,
                size = 62.sp,
            )
            Text(
                "Shout-outs, requests, or just to say you're locked in. It goes straight to the studio.",
                color = Locked.muted, fontSize = 14.sp, lineHeight = 20.sp,
                modifier = Modifier.padding(top = 15.dp),
            )
            TvMono(
                "Or WhatsApp the studio", 12.sp, Locked.muted, Modifier.padding(top = 20.dp),
            )
            TvMono("07700 900000", 18.sp, Locked.cream, Modifier.padding(top = 3.dp))
        }
        val shape = RoundedCornerShape(7.dp)
        // weight(1f) gives the slip all the width left after the 280dp column. rotate comes before
        // shadow and clip, so the card, its shadow and its clipped background all tilt together by
        // -1 degree.
        Column(
            Modifier.weight(1f).rotate(-1f)
                .shadow(30.dp, shape)
                .clip(shape).background(Locked.blue),
        ) {
            Hazard(Locked.blue)
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, top = 11.dp, end = 18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) fills the row so the "Request slip" label sits at the right edge.
                TvMono(
                    "To: $dj", 11.sp, Locked.ink, Modifier.weight(1f), bold = true,
                )
                TvMono("Request slip", 11.sp, Locked.ink, bold = true)
            }
            Column(Modifier.padding(start = 18.dp, top = 2.dp, end = 18.dp, bottom = 16.dp)) {
                TvTextField("Your name", false, name, { name = it }, StudioLimits.NAME, false)
                TvTextField(
                    "Phone or @handle, so the DJ can reply", true, contact, {
                        contact = it
                    }, StudioLimits.CONTACT, false,
                )
                TvTextField("Your message", false, message, { message = it }, StudioLimits.MESSAGE, true)
                Row(
                    Modifier.padding(top = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TvButton(
                        "Send it",
                        TvIcons.send,
                        onClick = remember(scope) {
                            { submitShout(scope, sendState, nameState, messageState, noteState, contactState) }
                        },
                        style = BtnStyle.Ink,
                    )
                    // While Sending, the "Sending…" text replaces the note. Failed changes only
                    // the colour, so the note written by submitShout is shown in the alternate
                    // tint.
                    Text(
                        if (send == SendState.Sending) "Sending…" else note,
                        color = if (send == SendState.Failed) Color(0xFF7A1030) else Locked.ink,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 13.dp),
                    )
                }
            }
        }
    }
}

/*
 * Gives four send states with no attached note payload.
 */
private enum class SendState { Idle, Sending, Sent, Failed }

/*
 * A text field for TV remotes that stays read-only until its outer focusable is clicked. Clicking
 * sets the editing flag, which makes the inner field writable and starts an effect that moves
 * focus into it and shows the soft keyboard. Back key-up or the Done action calls finish to
 * reverse this. The editing flag is the only state the pieces share: it drives readOnly, gates the
 * key handler and keys the effect.
 */
@Composable
private fun TvTextField(label: String, optional: Boolean, value: String,
        onValueChange: (String) -> Unit, max: Int, multiLine: Boolean) {
    val editing = remember { mutableStateOf(false) }
    // Two requesters: fieldFocus targets the outer TvFocusable, inputFocus the inner
    // BasicTextField, so focus can move between them when edit mode starts and ends.
    val fieldFocus = remember { FocusRequester() }
    val inputFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Leaves edit mode: hides the keyboard and returns focus to the outer focusable.
    fun finish() {
        keyboard?.hide()
        // FocusRequester.requestFocus throws if the requester is not attached to a node yet, so
        // runCatching drops that failure instead of crashing.
        runCatching { fieldFocus.requestFocus() }
        editing.value = false
    }

    // Keyed on editing, so this re-runs on each toggle; it acts only on true, after recomposition
    // has already made the field writable.
    LaunchedEffect(editing.value) {
        if (editing.value) {
            runCatching { inputFocus.requestFocus() }
            keyboard?.show()
        }
    }

    Column(Modifier.padding(top = 9.dp)) {
        Row {
            TvMono(label, 9.sp, Locked.ink, bold = true)
            if (optional) TvMono(" (optional)", 9.sp, Locked.ink)
        }
        Spacer(Modifier.height(4.dp))
        TvFocusable(
            focusRequester = fieldFocus,
            onClick = { editing.value = true },
        ) { focused ->
            Box(
                Modifier.fillMaxWidth()
                    .border(BorderStroke(2.dp, if (focused) Locked.ink else Locked.inkMuted)),
            ) {
                // An edit that would make the text longer than max is dropped whole, not cut down:
                // with max 10, pasting so the text reaches 12 characters leaves the value
                // unchanged. Done is offered only for single-line fields; multi-line Enter uses
                // the default action.
                BasicTextField(
                    value = value,
                    onValueChange = { if (it.length <= max) onValueChange(it) },
                    readOnly = !editing.value,
                    singleLine = !multiLine,
                    textStyle = TextStyle(color = Locked.ink, fontFamily = FontFamily.Monospace, fontSize = 9.sp),
                    keyboardOptions = KeyboardOptions(imeAction = if (multiLine) ImeAction.Default else ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { finish() }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(5.dp)
                        .focusRequester(inputFocus)
                        .onPreviewKeyEvent { e ->
                            if (!editing.value) return@onPreviewKeyEvent false
                            // Back acts only on key-up and returns true to consume it, so it ends
                            // editing instead of also leaving the screen; when not editing, the
                            // handler returns false and Back passes on.
                            if (e.key == Key.Back && e.type == KeyEventType.KeyUp) {
                                finish()
                                true
                            } else {
                                false
                            }
                        },
                )

                // The hint is drawn over the empty field in the same Box and shows only while the
                // value is empty.
                if (value.isEmpty()) {
                    TvMono(if (focused) "Focused" else "Press Enter to edit",
                        8.sp, Locked.inkMuted,
                        modifier = Modifier.padding(start = 5.dp, top = 8.dp))
                }
            }
        }
        // The counter appears only for multi-line fields, for example "12 / 200".
        if (multiLine) {
            TvMono("${value.length} / $max", 8.sp, Locked.inkMuted,
                modifier = Modifier.align(Alignment.End).padding(top = 3.dp))
        }
    }
}

/*
 * A text field for TV remotes that keeps D-pad focus and text editing apart. An outer TvFocusable
 * holds the navigable focus, and clicking it enters edit mode: focus moves to the inner
 * BasicTextField and the soft keyboard is shown. The local finish() reverses this. The `editing`
 * flag is shared by the click handler, finish(), the ring colours, the inner field's canFocus rule
 * and its key handler, so each of them sees the same mode.
 */
/**
 * Every edit is cut to the first maxChars characters, so with maxChars 20 a 25-character paste
 * keeps 20, and a zero limit always yields an empty string. `requester` is owned by the caller and
 * is where focus returns after editing, while up and down are passed through to TvFocusable.
 */
@Composable
private fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    maxChars: Int,
    requester: FocusRequester,
    up: FocusRequester? = null,
    down: FocusRequester? = null,
    multiline: Boolean = false,
) {
    // Starts false on each new composition, so the field opens in navigation mode, not edit mode.
    var editing by remember { mutableStateOf(false) }
    // Internal to this field and separate from the caller's `requester`, so the outer focusable
    // and the inner text field can be targeted independently.
    val fieldRequester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current

    // Leaves edit mode: hides the IME and hands focus back to the outer focusable.
    fun finish() {
        // Cleared before focus is requested back, so canFocus is already false when the outer
        // focusable takes focus.
        editing = false
        controller?.hide()
        requester.requestFocus()
    }

    // The click sets `editing` before requesting inner focus, so the canFocus rule allows the
    // move.
    TvFocusable(
        modifier = Modifier.focusProperties { this.up = up ?: FocusRequester.Default; this.down = down ?: FocusRequester.Default },
        focusRequester = requester,
        onClick = {
            editing = true
            fieldRequester.requestFocus()
            controller?.show()
        },
    ) { focused ->
        val shape = RoundedCornerShape(5.dp)
        // Outer ring: pink while editing, ink while D-pad focused.
        Box(
            Modifier
                .fillMaxWidth()
                .background(
                    when {
                        // `editing` is tested first, so a field that is both editing and focused
                        // shows the editing colours.
                        editing -> Locked.pink
                        focused -> Locked.ink
                        else -> Color.Transparent
                    },
                    RoundedCornerShape(7.dp),
                )
                .padding(2.5.dp)
                .background(
                    when {
                        editing -> Color.White
                        focused -> Locked.cream
                        else -> Color.White.copy(alpha = 0.35f)
                    },
                    shape,
                )
                .border(1.5.dp, Locked.ink, shape)
                .height(if (multiline) 80.dp else 32.dp),
        ) {
            // In multiline mode the IME action is Default, so onDone does not end editing. A
            // hardware Enter is still caught by the key handler below, which ends editing instead
            // of inserting a newline.
            BasicTextField(
                value = value,
                onValueChange = { onValueChange(it.take(maxChars)) },
                singleLine = !multiline,
                keyboardOptions = KeyboardOptions(
                    capitalization = if (multiline) KeyboardCapitalization.Sentences
                    else KeyboardCapitalization.Words,
                    imeAction = if (multiline) ImeAction.Default else ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { finish() }),
                textStyle = TextStyle(
                    color = Locked.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = LocalFonts.current.body,
                ),
                cursorBrush = SolidColor(Locked.ink),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 9.dp, vertical = 6.dp)
                    .focusRequester(fieldRequester)
                    // Only takes focus while editing, so D-pad navigation skips the inner field.
                    .focusProperties { canFocus = editing }
                    // Enter/Escape leave edit mode and are consumed; up/down leave it and
                    // let the key move focus on.
                    .onPreviewKeyEvent { event ->
                        val isEnterOrEscape = event.key == Key.Enter || event.key == Key.Escape
                        when {
                            // Ends editing on key-down and consumes the event, so it is not
                            // handled anywhere else.
                            event.type == KeyEventType.KeyDown && isEnterOrEscape -> {
                                finish()
                                true
                            }
                            // Returns false after finish(), so the same up or down press still
                            // continues to focus handling once focus is back on the outer
                            // focusable.
                            event.type == KeyEventType.KeyDown &&
                                (event.key == Key.DirectionUp || event.key == Key.DirectionDown) -> {
                                finish()
                                false
                            }
                            else -> isEnterOrEscape
                        }
                    },
            )
        }
    }
}

/*
 * Draws a black full-screen ambient panel showing who and what is on air, with cover art, an
 * equaliser and a clock, and keeps that panel moving so it never stays in one place. The on-air
 * shift takes priority over the current show for both name and title, with the station name as the
 * last fallback. One long-running effect drives both the drift animation and the clock refresh, so
 * the shown time only changes once per move-and-rest cycle. The playback state affects only the
 * equaliser bars.
 */
@Composable
private fun Ambient(state: AppState, playback: PlaybackState) {
    val np = state.nowPlaying
    val show = state.getCurrentShow()

    // The on-air artwork, or the station mast when there is none.
    val coverModel = onAirArtwork(np, show)
    // The shift's name wins over the show's, and the station name is used when both are missing.
    // The title on the next line follows the same order.
    val who = np?.djName ?: show?.djName ?: "Atomix Radio UK"
    val what = np?.title ?: show?.showName ?: "Atomix Radio UK"

    // Screen-save: the whole panel drifts to a random spot, then rests for 20
    // seconds, so no pixel sits lit forever.
    val pos = remember { Animatable(IntOffset(200, 200), IntOffset.VectorConverter) }
    // Read once on first composition and then rewritten only after each rest. The clock therefore
    // updates roughly every 23 seconds (3 s move plus 20 s delay), not every minute.
    var tick by remember { mutableStateOf(Clock.System.now()) }
    // Keyed on Unit, so the loop starts once when the panel enters composition and is not
    // restarted when new show data recomposes it. Leaving composition cancels it at the animateTo
    // or delay suspension.
    LaunchedEffect(Unit) {
        while (true) {
            // The upper bounds are exclusive, so x lands in 40..359 and y in 40..329. These units
            // are scaled by density below, and each move takes 3 seconds.
            pos.animateTo(IntOffset(Random.nextInt(40, 360), Random.nextInt(40, 330)), tween(3_000))
            delay(20_000)
            tick = Clock.System.now()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Row(
            Modifier
                .offset {
                    // Reading pos.value inside the offset lambda moves the row at layout time
                    // without recomposing. The stored values act as dp and are converted to pixels
                    // here; for example, x = 200 at density 2.0 gives 400 px.
                    IntOffset(
                        (pos.value.x * density).toInt(),
                        (pos.value.y * density).toInt(),
                    )
                }
                .width(550.dp)
                .alpha(0.85f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The border is applied before the clip, so the 2 dp lilac outline and the clipped
            // image share the same 6 dp rounded corners.
            Box(
                Modifier
                    .size(130.dp)
                    .border(2.dp, Locked.lilac, RoundedCornerShape(6.dp))
                    .clip(RoundedCornerShape(6.dp))
                    .background(Locked.ink),
            ) {
                if (coverModel != null) {
                    AsyncImage(
                        model = coverModel,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // The 18 dp padding makes the mast sit inset inside the frame, while a cover
                    // fills it edge to edge.
                    Image(
                        painter = painterResource(R.drawable.tv_mast),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().padding(18.dp),
                    )
                }
            }
            Spacer(Modifier.width(25.dp))
            Column {
                // The name may wrap onto two lines, while the title below is cut to one line with
                // an ellipsis.
                Display(who, 55.sp, color = Locked.cream, glow = true, maxLines = 2)
                Text(
                    what,
                    color = Locked.muted,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the exact Playing state passes true; every other playback state passes
                    // false.
                    EqBars(playing = playback == PlaybackState.Playing, color = Locked.lilac)
                    Spacer(Modifier.width(10.dp))
                    // The formatted tick time is followed by the station name, in the same lilac
                    // as the bars.
                    TvMono(
                        formatTime(tick) + " · Atomix Radio UK",
                        size = 15.sp,
                        color = Locked.lilac,
                    )
                }
            }
        }
    }
}

/*
 * Builds the root Android TV screen: one AppState and one TvHearts are created against the
 * composition's coroutine scope and shared by the rail and every content view, while the
 * player's state flow drives the stage. A DJ detail page is drawn over the content area when one
 * is open, above the view picked in the rail. Long-lived LaunchedEffect loops do
 * the initial load, a ten-minute catalog refresh, a delayed focus primer on Play, and a 15-second
 * ambient check. Back walks onBack's fixed order (close detail, focus the rail, return to Listen,
 * exit), and
 * focus moves go through FocusRequesters, one keyed by a counter so the same request can fire
 * repeatedly.
 */
private const val OFFLINE = "Couldn't reach Atomix Radio. Check the TV's internet connection."
/**
 * Three minutes in milliseconds (3 × 60,000 = 180,000), compared against time since ui.lastInput
 * on the SystemClock.elapsedRealtime clock.
 */
private const val AMBIENT_AFTER_MS = 3 * 60_000L

/**
 * The Atomix Radio Android TV app, built on the shared [AppState] and theme and presented
 * full-bleed in [TvStage].
 */
@Composable
internal fun TvApp(platform: TvPlatform, ui: TvUi, onExit: () -> Unit) {
    // Installs one image loader with crossfade as Coil's singleton, so images loaded through it
    // anywhere in this tree fade in.
    setSingletonImageLoaderFactory { ctx ->
        ImageLoader.Builder(ctx).crossfade(true).build()
    }
    val scope = rememberCoroutineScope()
    // Remembered so recomposition keeps one AppState; it shares scope, so its coroutines end when
    // TvApp leaves the composition.
    val state = remember { AppState(platform, scope) }
    val hearts = remember { TvHearts(scope) }
    val player = platform.player
    val playbackState = player.state.collectAsState()

    // Content-area destination (within the main screen) and an optional DJ detail page above it.
    val view = remember { mutableStateOf(TvView.Listen) }
    val detail = remember { mutableStateOf<String?>(null) }

    // Whether the rail holds focus; Rail's onFocusChanged keeps it up to date.
    val railFocused = remember { mutableStateOf(false) }
    // Bumped whenever focus should return to the main content (e.g. after a detail page closes).
    val restoreFocusTick = remember { mutableIntStateOf(0) }
    // Built once with an entry for every TvView value; the Back handler's getValue depends on
    // Listen always being present.
    val focusRequesters = remember { TvView.entries.associateWith { FocusRequester() } }

    // mainRequester: focus target when a detail page closes.
    val mainRequester = remember { FocusRequester() }
    // Play gets focus on a fresh launch.
    val playRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        state.refresh()
    }
    LaunchedEffect(Unit) {
        state.tick()
    }
    // Keep the catalog fresh while the app is open.
    LaunchedEffect(Unit) {
        // Runs until the composition leaves; the first pass waits the full ten minutes because the
        // startup refresh comes from the effect above.
        while (true) {
            delay(600_000L) // 10 min
            state.refresh()
        }
    }

    // Fresh-launch focus primer: focus the Play button once the stage has settled.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(150)  // wait for Stage + player to settle
        // runCatching swallows the exception requestFocus throws when the requester is not yet
        // attached, so a slow first layout just means no initial focus.
        runCatching { playRequester.requestFocus() }
    }
    // Return focus to the main content when requested.
    LaunchedEffect(restoreFocusTick.intValue) {
        // The counter starts at 0, so the effect's first launch does nothing; each increment
        // restarts it, which a boolean flag set to the same value would not.
        if (restoreFocusTick.intValue <= 0) return@LaunchedEffect
        kotlinx.coroutines.delay(50)
        runCatching { mainRequester.requestFocus() }
    }

    // Ambient mode: when playing with no input for a while, switch the UI to ambient.
    val playing = rememberUpdatedState(playbackState.value == PlaybackState.Playing)
    // playing comes from rememberUpdatedState, so this single loop, started once, still reads the
    // current playback state instead of the value from the first composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000L)
            // Example: lastInput 100,000 and elapsedRealtime 290,000 give a gap of 190,000 >
            // 180,000, so ambient turns on; with 15 s polling it starts 3 to 3¼ minutes after the
            // last input. This loop only ever sets ambient to true.
            if (!ui.ambient && playing.value && SystemClock.elapsedRealtime() - ui.lastInput > AMBIENT_AFTER_MS) {
                ui.ambient = true
            }
        }
    }

    // Back closes a detail page, then moves focus to the rail, then returns to Listen; only then
    // does it exit.
    BackHandler {
        onBack(onExit, detail, restoreFocusTick, railFocused, focusRequesters, view)
    }

    AtomixTheme {
        TvStage {
            // The rail, the content views, the clock, the DJ detail and the ambient overlay.
            TvStage(
                state = state,
                player = player,
                playbackState = playbackState,
                hearts = hearts,
                requesters = focusRequesters,
                playFocus = playRequester,
                railFocused = railFocused,
                contentFocus = mainRequester,
                current = view,
                dj = detail,
                closeCount = restoreFocusTick,
                ui = ui,
            )
        }
    }
}

/*
 * Opens a DJ's detail by storing that DJ's id in the shared detail state.
 */
private class OpenDjCallback1(private val detailId: MutableState<String?>) : (String) -> Unit {
    override fun invoke(djId: String) {
        detailId.value = djId
    }
}

/*
 * Opens a DJ's detail by writing the given id into the shared detail state.
 */
private class OpenDjCallback2(private val detailId: MutableState<String?>) : (String) -> Unit {
    override fun invoke(djId: String) {
        detailId.value = djId
    }
}

/*
 * Opens a DJ's detail by putting the chosen DJ's id into the detail state.
 */
private class OpenDjCallback3(private val detailId: MutableState<String?>) : (String) -> Unit {
    override fun invoke(djId: String) {
        detailId.value = djId
    }
}

/*
 * Closes the DJ detail by clearing its id and incrementing the restoreMain counter.
 */
private class CloseDjCallback(private val detailId: MutableState<String?>, private val restoreMain: MutableIntState) : () -> Unit {
    override fun invoke() {
        detailId.value = null
        // Incrementing yields a fresh value on each close, so even repeated closes change this
        // state.
        restoreMain.intValue += 1
    }
}

/*
 * Click handler that toggles the radio player through toggle, which stops an active stream and
 * plays otherwise.
 */
private class TogglePlaybackCallback(private val player: AndroidRadioPlayer, private val playback: State<PlaybackState>) : () -> Unit {
    override fun invoke() {
        // The state is read at click time, so it reflects the latest playback.
        toggle(player, playback)
    }
}

/*
 * Draws photo tiles that fall back to an initial, and picks sp text sizes from a string's length
 * using two thresholds.
 */
// Shows the photo at url, or the first letter of name when there is no url.
@Composable
private fun Photo(url: String?, name: String, modifier: Modifier, initialSize: TextUnit) {
    Box(modifier.background(Locked.surface2), contentAlignment = Alignment.Center) {
        // Only a null url shows the initial; any non-null url goes to the image loader.
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Trimming stops a leading space from becoming the initial; a blank name gives an
            // empty string, which is shown as "?".
            val initial = name.trim().take(1)
            Display(initial.ifEmpty { "?" }, initialSize, color = Locked.lilac)
        }
    }
}

/** Picks a smaller text size for longer text. */
private fun lengthSize(text: String, base: Int, mid: Int, long: Int, midAt: Int, longAt: Int): TextUnit =
    when {
        // The long threshold is tested first; with midAt 10 and longAt 20, length 15 gives mid, 21
        // gives long, and 20 stays mid.
        text.length > longAt -> long.sp
        text.length > midAt -> mid.sp
        else -> base.sp
    }

/*
 * Builds two TV screen controls with Compose. One is a heart button that turns a HeartUi state
 * into a label, an icon and a style. The other is a tilted lilac flyer card that shows artwork, or
 * a wordmark placeholder when there is none, between two Hazard strips.
 */
/**
 * Reading intValue here during composition subscribes the calling composable, so it recomposes
 * when the state changes.
 */
private fun listenViewIntValue(state: MutableIntState): Int = state.intValue

// ---------- small controls ----------

@Composable
private fun HeartButton(label: String, sent: HeartUi, enabled: Boolean, onClick: () -> Unit) {
    // Sent is matched by type, but Sending is matched by equality, so only Sending swaps in the
    // progress text.
    val isSent = sent is HeartUi.Sent
    val text = if (sent == HeartUi.Sending) "Sending…" else label
    // A sent heart gets the ink style with a pink focus colour. Every other state keeps lilac, and
    // enabled is passed through whatever the state.
    TvButton(
        text,
        if (isSent) TvIcons.heart else TvIcons.heartOutline,
        onClick,
        style = if (isSent) BtnStyle.Ink else BtnStyle.Lilac,
        enabled = enabled,
    )
}


@Composable
private fun Flyer(art: String?) {
    // Shadow comes before clip so the shadow draws outside the rounded edge, and background comes
    // after clip so the lilac fill stays inside it.
    val flyerShape = RoundedCornerShape(7.dp)
    Column(
        Modifier
            .width(250.dp)
            .rotate(-2f)
            .shadow(30.dp, flyerShape)
            .clip(flyerShape)
            .background(Locked.lilac),
    ) {
        Hazard()
        val artShape = RoundedCornerShape(4.dp)
        // 10dp padding on each side plus a 230dp square gives 250dp, which exactly fills the
        // flyer's width. An ink background sits behind the artwork, and lilac behind the
        // placeholder.
        Box(
            Modifier
                .padding(10.dp)
                .size(230.dp)
                .border(2.dp, Locked.ink, artShape)
                .clip(artShape)
                .background(if (art != null) Locked.ink else Locked.lilac),
            contentAlignment = Alignment.Center,
        ) {
            if (art != null) {
                // Crop fills the square, trimming artwork that is not square.
                AsyncImage(art, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // Placeholder when there is no artwork
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(painterResource(R.drawable.tv_wordmark), null, Modifier.width(170.dp).alpha(0.9f), colorFilter = ColorFilter.tint(Locked.ink))
                    Spacer(Modifier.height(18.dp))
                    Display("Keep it locked", 32.sp, color = Locked.ink)
                }
            }
        }
        Hazard()
    }
}

/*
 * Renders a TV row of upcoming shows. It filters the shared AppState schedule to shows starting
 * after state.now and keeps the first four. Each show becomes a focusable tile: clicking it opens
 * the show's DJ profile when the show has one, and the schedule otherwise. The focus flag drives
 * an animated lift value that moves, scales, shadows and recolours the tile. Each tile shows an
 * optional cover image, the relative start time, the DJ name and a subtitle built from the show
 * name and genre.
 */
// ── Up next ─────────────────────────────────────────────────────

// Lays out up to four upcoming shows from the schedule as focusable tiles,
// or a loading message while the schedule has none yet.
@Composable
private fun UpNext(
    state: AppState,
    modifier: Modifier,
    openDj: (String) -> Unit,
    openSchedule: () -> Unit,
) {
    // take(4) keeps schedule order, so these are the four soonest only if the schedule is sorted
    // by start. A show starting exactly at now fails the strict comparison and is dropped.
    val upcoming = state.schedule.filter { it.start > state.now }.take(4)
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // With no upcoming shows the column draws nothing at all unless state.loading is set, so a
        // loaded but exhausted schedule leaves an empty area.
        if (upcoming.isEmpty()) {
            if (state.loading) Kicker("Loading the lineup…")
        } else {
            Row(verticalAlignment = Alignment.Bottom) {
                Kicker("// Coming up", Modifier.padding(bottom = 3.dp))
                Spacer(Modifier.width(10.dp))
                Display("Who's next", 26.sp, color = Locked.cream)
            }
            Spacer(Modifier.height(9.dp))
            // One focus group, so Left from the buttons above goes to the rail rather than a tile.
            Row(Modifier.focusGroup(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                for (show in upcoming) {
                    // Keyed on the show and both callbacks, so the lambda keeps its identity
                    // across recompositions and is rebuilt only when one of those changes.
                    val onClick: () -> Unit = remember(show, openDj, openSchedule) {
                        {
                            // openDj needs a non-null id, so this null check picks between the two
                            // destinations.
                            if (show.djProfileId != null) {
                                openDj(show.djProfileId)
                            } else {
                                openSchedule()
                            }
                        }
                    }
                    // weight(1f) splits the row width equally among the tiles, so two upcoming
                    // shows get half the width each. f is the focus flag that TvFocusable hands to
                    // the content.
                    TvFocusable(modifier = Modifier.weight(1f), onClick = onClick) { f ->
                        val lift by animateFloatAsState(if (f) 1f else 0f)
                        val tile = RoundedCornerShape(6.dp)
                        // The shadow modifier is attached only while focused, and the fill
                        // switches from cream to lilac at the same moment. The cream border stays
                        // in both states.
                        Row(
                            modifier = Modifier
                                .graphicsLayer {
                                    // Rises by 4dp and grows to 1.03 while focused.
                                    translationY = -4.dp.toPx() * lift
                                    // Halfway through the animation, at lift 0.5, the tile sits
                                    // 2dp higher and is scaled to 1.015. scaleY copies scaleX so
                                    // the tile grows uniformly.
                                    scaleX = 1f + 0.03f * lift
                                    scaleY = scaleX
                                }
                                .then(
                                    if (f) Modifier.shadow(
                                        elevation = 14.dp,
                                        shape = tile,
                                        ambientColor = Locked.uv,
                                        spotColor = Locked.uv,
                                    )
                                    else Modifier
                                )
                                .background(if (f) Locked.lilac else Locked.cream, tile)
                                .border(2.dp, Locked.cream, tile)
                                .padding(horizontal = 13.dp, vertical = 11.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // When imageUrl is null, both the image and its trailing spacer are
                            // skipped, so the text starts right at the tile padding.
                            if (show.imageUrl != null) {
                                AsyncImage(
                                    model = show.imageUrl,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .size(48.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .border(1.5.dp, Locked.ink, RoundedCornerShape(4.dp)),
                                )
                                Spacer(Modifier.width(10.dp))
                            }
                            Column(horizontalAlignment = Alignment.Start) {
                                // relativeWhen is given the same state.now used by the filter
                                // above, so the label and the choice of shows agree.
                                TvMono(relativeWhen(show.start, state.now), size = 10.sp, color = Locked.ink)
                                Display(
                                    show.djName,
                                    size = 20.sp,
                                    modifier = Modifier.padding(top = 3.dp),
                                    color = Locked.ink,
                                    maxLines = 1,
                                )
                                // Falls back to the station name when the show has neither name nor genre.
                                val sub = listOfNotNull(show.showName, show.genre).joinToString(" · ")
                                // listOfNotNull drops null parts before joining. A name alone
                                // gives just the name, and name plus genre gives "name · genre".
                                // Long text is cut to one line with an ellipsis.
                                Text(
                                    sub.ifEmpty { "Northwind FM" },
                                    color = Locked.inkMuted,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds pieces of the TV schedule screen: a lazy-list section showing one day's shows, and a
 * focusable day chip. selectDay writes a chosen index into a MutableIntState that the caller owns.
 * DayChip only reports focus through onFocused and never changes the selection itself. Its look
 * depends on both the focus state and the selected flag.
 */
// Selects the day chip at the given index.
private fun selectDay(index: Int, selectedDay: MutableIntState) {
    // No range check is done here, so the caller must pass an index that is valid for its own day
    // list.
    selectedDay.intValue = index
}

// Schedule list for one day: a heading with a rule, a placeholder when empty, then the shows.
private fun LazyListScope.scheduleList(
    shows: List<Show>,
    date: LocalDate,
    state: AppState,
    onShow: (Show) -> Unit,
) {
    // The heading and its 3dp rule share one item, so they always scroll together as a single
    // unit.
    item {
        Display(dayLong(date), 23.sp, color = Locked.ink)
        Box(
            Modifier
                .padding(top = 7.dp, bottom = 3.dp)
                .fillMaxWidth()
                .height(3.dp)
                .background(Locked.ink)
        )
    }
    // When the list is empty, the placeholder text depends on state.loading: true shows the
    // loading line, false shows the no-shows message.
    if (shows.isEmpty()) {
        item {
            Text(
                if (state.loading) "Loading the lineup\u2026"
                else "No shows booked yet. The Atomix mix keeps the music going.",
                Modifier.padding(vertical = 17.dp),
                color = Locked.inkMuted,
                fontSize = 14.sp,
            )
        }
    }
    // Rows are keyed by show id so each row keeps its identity when the list changes. Ids must be
    // unique, because LazyList rejects duplicate keys.
    itemsIndexed(shows, key = { _, s -> s.id }) { _, show ->
        ShowRow(show, state.now) { onShow(show) }
    }
}

@Composable
private fun DayChip(label: String, selected: Boolean, requester: FocusRequester, onFocused: () -> Unit) =
    TvFocusable(focusRequester = requester, onFocused = onFocused) { focused ->
        // Grows slightly while focused.
        val scale by animateFloatAsState(if (focused) 1.08f else 1f)
        // The same shape is passed to background and border, so their rounded corners line up.
        val shape = RoundedCornerShape(5.dp)
        // Text is ink whenever the chip is focused or selected, so it contrasts with the lilac or
        // cream fill. graphicsLayer scales only the drawing, not the layout, so neighbouring chips
        // do not shift at 1.08.
        TvMono(
            label, 11.sp, if (focused || selected) Locked.ink else Locked.cream,
            Modifier
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .background(
                    when {
                        // Focus wins over selection. A chip that is both focused and selected
                        // turns lilac, not cream.
                        focused -> Locked.lilac
                        selected -> Locked.cream
                        else -> Color.Transparent
                    }, shape
                )
                .border(1.5.dp, if (focused || selected) Locked.cream else Locked.line, shape)
                .padding(horizontal = 11.dp, vertical = 7.dp),
            bold = selected,
        )
    }

/*
 * A view heading: a lilac kicker line over a large display title.
 */
@Composable
private fun Heading(kicker: String, title: String) {
    Column {
        Kicker(kicker)
        Display(title, 40.sp, Modifier.padding(top = 4.dp), color = Locked.cream)
    }
}

/*
 * The TV schedule: a heading, a week of day chips that select their day when focused, and that
 * day's shows on a cream panel. A row passes its show's DJ profile id, which may be null, to
 * onOpenDj.
 */
@Composable
private fun ScheduleView(state: AppState, errorBanner: @Composable () -> Unit, onOpenDj: (String?) -> Unit) {
    val today = localDate(state.now)
    // Keyed on today, so when the date rolls over the chips start from the new today and the
    // selection returns to it.
    val days = remember(today) { (0 until 7).map { today.plus(DatePeriod(days = it)) } }
    val selectedDay = remember(today) { mutableIntStateOf(0) }
    val chipFocus = remember { List(7) { FocusRequester() } }
    val date = days[selectedDay.intValue]
    // Matches on the start's calendar date only, as the phone schedule does.
    val shows = state.schedule.filter { localDate(it.start) == date }
    Column(Modifier.fillMaxSize().padding(start = 36.dp, top = 28.dp, end = 36.dp)) {
        errorBanner()
        Heading("// The lineup", "Who's on")
        // Re-entering the chip row lands on the selected day, so passing through it does not
        // change the selection.
        Row(
            Modifier.padding(top = 14.dp).focusRestorer(chipFocus[selectedDay.intValue]).focusGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            days.forEachIndexed { i, day ->
                DayChip(if (i == 0) "Today" else dayShort(day), i == selectedDay.intValue, chipFocus[i]) { selectDay(i, selectedDay) }
            }
        }
        LazyColumn(
            Modifier.padding(top = 16.dp, bottom = 20.dp).weight(1f).fillMaxWidth()
                .background(Locked.cream, RoundedCornerShape(6.dp)),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
        ) {
            scheduleList(shows, date, state) { onOpenDj(it.djProfileId) }
        }
    }
}

/*
 * Builds each schedule row's key from both its index and its show, using the supplied key
 * function.
 */
private class ScheduleViewKey(private val key: (Int, Show) -> Any, private val items: List<Show>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/*
 * Gives every schedule row the same null content type.
 */
private class ScheduleViewDefaultContentType(private val items: List<Show>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item still throws for an index outside the list.
        items[index]
        return null
    }
}

/*
 * Renders one schedule entry in a lazy list: a dashed divider when needed, then a show row that
 * opens the show's DJ profile when clicked.
 */
private class ScheduleViewItem(private val items: List<Show>, private val state: AppState, private val openDj: (String?) -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val show = items[index]

        // Dividers go only between rows, so index 0 gets none and n rows get n-1 dividers.
        if (index > 0) {
            DashedDivider(Locked.ink.copy(alpha = .35f), thickness = 1.5.dp)
        }

        // The row receives the app state's current time along with the show.
        ShowRow(
            show = show,
            now = state.now,
            onClick = { openDj(show.djProfileId) },
        )
    }
}

/*
 * Draws a TV-focusable DJ tile whose scale, shadow, border and name colour all follow the focus
 * flag given by TvFocusable, with show timing read from AppState.
 */
/** Resident DJ card: artwork, name, genre and the DJ's next show. */
@Composable
private fun DjCard(dj: Dj, state: AppState, onClick: () -> Unit) {
    // This may be null, and then the timing line at the bottom is left out entirely.
    val show = state.nextShowFor(dj)
    TvFocusable(onClick = onClick) { focused ->
        val scale by animateFloatAsState(if (focused) 1.07f else 1f)
        Column(Modifier.graphicsLayer { scaleX = scale; scaleY = scale }) {
            val shape = RoundedCornerShape(6.dp)
            // The artwork is a full-width square; the shadow appears only when focused, and the
            // border thickens from 2 to 3 dp.
            Photo(dj.imageUrl, dj.name, Modifier
                .fillMaxWidth().aspectRatio(1f)
                .then(if (focused) Modifier.shadow(14.dp, shape, ambientColor = Locked.uv, spotColor = Locked.uv) else Modifier)
                .border(if (focused) 3.dp else 2.dp, if (focused) Locked.lilac else Locked.line, shape)
                .clip(shape),
                55.sp)
            Display(dj.name, 16.sp, Modifier.padding(top = 7.dp),
                if (focused) Locked.lilac else Locked.cream, maxLines = 1)
            // Falls back to a fixed label when the DJ has no genre.
            TvMono(dj.genre ?: "Atomix resident", 9.sp, Locked.muted, Modifier.padding(top = 2.dp))
            // A show starting at or before state.now counts as live; later starts are phrased
            // relative to now.
            show?.let { TvMono(if (it.start <= state.now) "On now" else relativeWhen(it.start, state.now),
                9.sp, Locked.lilac, Modifier.padding(top = 2.dp)) }
        }
    }
}

/*
 * Shows a performer's bio as a focusable text box that can be scrolled with the remote's D-pad,
 * alongside small accessors for state holders. Key presses on the focused box start an animated
 * scroll through a shared scroll state, and the clamped helper at the end keeps each scroll within
 * range.
 */
/**
 * Each of these four helpers only reads or writes the value of the state passed in, with no other
 * effect.
 */
private fun readDetailDj(state: MutableState<Dj?>): Dj? = state.value
private fun readDetailShows(state: MutableState<List<Show>>): List<Show> = state.value
private fun readDetailFailed(state: MutableState<Boolean>) = state.value
private fun writeDetailFailed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The text is capped at 84dp tall (four lines), so only a bio longer than that has room to scroll;
 * the cap leaves room below for four upcoming shows and the buttons.
 */
@Composable
private fun ColumnScope.Bio(text: String) {
    // One scroll state is used by both verticalScroll and the key handler, so the key checks see
    // the same position the text is drawn at.
    val bioScroll = rememberScrollState()
    // Scrolls launched in this scope are cancelled when Bio leaves composition.
    val bioScope = rememberCoroutineScope()
    // Down/Up scroll the bio while it can still scroll that way; otherwise the key
    // is left unconsumed so focus can move on.
    TvFocusable(
        modifier = Modifier
            .padding(top = 15.dp)
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (ev.key) {
                    // True is returned as soon as the animation is launched, before it finishes,
                    // so the key is consumed even though the scroll is still running.
                    Key.DirectionDown -> if (bioScroll.canScrollForward) { bioScope.launch { bioScrollForward(bioScroll) }; true } else false
                    Key.DirectionUp -> if (bioScroll.canScrollBackward) { bioScope.launch { bioScrollBackward(bioScroll) }; true } else false
                    else -> false
                }
            },
    ) { focused ->
        Text(
            text,
            fontSize = 14.sp, color = Locked.cream, lineHeight = 20.sp,
            modifier = Modifier
                .heightIn(max = 84.dp)
                .border(1.5.dp, if (focused) Locked.line else Color.Transparent, RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .verticalScroll(bioScroll),
        )
    }
}

/** Smooth scroll-by, clamped to the scrollable range; used by [Bio]'s key handling. */
private suspend fun ScrollState.animateScrollBy(px: Float) {
    // With value 50 and maxValue 100, a step of -120 gives -70 and is clamped to 0, while +120
    // gives 170 and is clamped to 100.
    animateScrollTo((value + px.toInt()).coerceIn(0, maxValue))
}

/*
 * Smoothly scrolls the given scroll state forward by 60 pixels.
 */
private suspend fun bioScrollForward(scroll: ScrollState) {
    scroll.animateScrollBy(60f)
}

/*
 * Smoothly scrolls the given scroll state back by 60 pixels.
 */
private suspend fun bioScrollBackward(scroll: ScrollState) {
    scroll.animateScrollBy(-60f)
}

/*
 * Validates and sends a studio message from Compose form state. The read helpers return each
 * MutableState's value, and the write helpers set it. The submit routine checks the fields, saves the sender details through
 * AppGraph.prefs, then sends through AppGraph.api on the given scope. The send state also acts as
 * a guard against resubmission.
 */
private fun readName(state: MutableState<String>): String = state.value

private fun readContact(state: MutableState<String>): String = state.value

private fun readMessage(state: MutableState<String>): String = state.value

private fun readSendState(state: MutableState<SendState>): SendState = state.value

private fun readNote(state: MutableState<String>): String = state.value

private fun writeSendState(state: MutableState<SendState>, value: SendState) { state.value = value }

private fun writeNote(state: MutableState<String>, value: String) { state.value = value }

private fun writeMessage(state: MutableState<String>, value: String) { state.value = value }

// Validates the form, saves the sender details and sends the message in a coroutine.
private fun submitShout(
    scope: CoroutineScope,
    sendState: MutableState<SendState>,
    name: MutableState<String>,
    message: MutableState<String>,
    note: MutableState<String>,
    contact: MutableState<String>,
) {
    // Ignoring submits while a send is in flight prevents duplicate messages.
    if (readSendState(sendState) == SendState.Sending) return
    if (readName(name).isBlank() || readMessage(message).isBlank()) {
        writeSendState(sendState, SendState.Failed)
        writeNote(
            note,
            if (readName(name).isBlank()) "Add your name first."
            else "Write a message first.",
        )
        return
    }
    // Name and contact are trimmed when saved but passed untrimmed to the send below.
    AppGraph.prefs.senderName = readName(name).trim()
    AppGraph.prefs.senderContact = readContact(contact).trim()
    writeSendState(sendState, SendState.Sending)
    writeNote(note, "")
    scope.launch {
        // A null result means success, and any other result is shown as the error text. A thrown
        // exception becomes a generic connection message.
        val error =
            try {
                AppGraph.api.sendStudioMessage(
                    readName(name),
                    readMessage(message),
                    readContact(contact),
                )
            } catch (e: CancellationException) {
                // Rethrowing lets cancellation of the scope stop the coroutine instead of being
                // reported as a failed send.
                throw e
            } catch (e: Exception) {
                "Couldn't reach Harbor Wave FM. Check your connection."
            }
        if (error == null) {
            writeSendState(sendState, SendState.Sent)
            writeNote(note, "Sent! It's on the studio screen.")
            // Only the message is cleared, so name and contact stay filled for the next send.
            writeMessage(message, "")
        } else {
            writeSendState(sendState, SendState.Failed)
            writeNote(note, error)
        }
    }
}
