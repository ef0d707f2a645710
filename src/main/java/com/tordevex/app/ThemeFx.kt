package com.tordevex.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.Outline
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/** Pop and motion styling. */
object ThemeFx {
    /**
     * View.setTag(int, Object) rejects keys whose top byte is below 2, and these values pass that
     * check. Each key must stay distinct, or two features would overwrite each other's stashed
     * state on the same view.
     */
    private const val PULSE_TAG = 1263029319
    private const val COUNT_TAG = 1263029320
    private const val COUNT_ANIM_TAG = 1263029321
    private const val SHIMMER_VIS_TAG = 1263029323
    private const val RING_TAG = 1263029322
    private const val BUTTON_BUSY_TAG = 1263029324
    private const val BUTTON_CLICKABLE_TAG = 1263029325
    private const val BUTTON_FOCUSABLE_TAG = 1263029326
    private const val BUTTON_ALPHA_TAG = 1263029328
    private const val BUTTON_BUSY_DRAWABLE_TAG = 1263029329
    private const val BUTTON_LABEL_TAG = 1263029331
    private const val BUTTON_CARD_STROKE_W_TAG = 1263029332
    private const val BUTTON_CARD_STROKE_C_TAG = 1263029333

    /**
     * Edge-to-edge: content starts just under the transparent status bar;
     * [gradientHeader] keeps its gradient and pads its top for the status bar. Optional
     * [padNavBar] (default on) pads the first column for the gesture/nav bar and bottom IME.
     */
    @Suppress("DEPRECATION")
    fun applyActivityChrome(
        activity: Activity,
        gradientHeader: View? = null,
        headerExtraTopDp: Float = 16f,
        lightStatusBar: Boolean = false,
        padNavBar: Boolean = true
    ) {
        val window = activity.window
        // Edge-to-edge root; content sits under the transparent status bar (ThemeFx pads headers).
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = ContextCompat.getColor(activity, R.color.bg)
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = lightStatusBar
        gradientHeader?.let { padHeaderForStatusBar(it, headerExtraTopDp) }
        if (padNavBar) {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            // Falls back to the content frame itself when it has no child yet.
            val firstColumn = if (content.childCount > 0) content.getChildAt(0) else content
            padBottomForNavigationBar(firstColumn, 8f, true)
        }
        // Show any pending toast now that this activity's window exists.
        activity.findViewById<View>(android.R.id.content)?.post { AppToast.flush(activity) }
    }

    fun padHeaderForStatusBar(header: View, extraTopDp: Float = 16f) {
        val extraPx = (extraTopDp * header.resources.displayMetrics.density).toInt()
        // Base padding is read once, when this is called. Each inset dispatch recomputes from it
        // instead of adding to the current padding, so the padding does not grow. Calling this
        // twice on the same view bakes the first inset into the base.
        val basePaddingLeft = header.paddingLeft
        val basePaddingRight = header.paddingRight
        val basePaddingBottom = header.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(header) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.setPadding(basePaddingLeft, bars.top + extraPx, basePaddingRight, basePaddingBottom)
            insets
        }
        ViewCompat.requestApplyInsets(header)
    }

    /** Adds navigation-bar (and optional IME) inset to [view]'s bottom padding (edge-to-edge). */
    fun padBottomForNavigationBar(
        view: View,
        extraBottomDp: Float = 0f,
        includeIme: Boolean = false
    ) {
        val extraPx = (extraBottomDp * view.resources.displayMetrics.density).toInt()
        val basePaddingLeft = view.paddingLeft
        val basePaddingTop = view.paddingTop
        val basePaddingRight = view.paddingRight
        val basePaddingBottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val imeBottom = if (includeIme) insets.getInsets(WindowInsetsCompat.Type.ime()).bottom else 0
            // The IME inset is measured from the window bottom and already spans the nav bar area.
            // Taking the max rather than the sum avoids padding for the bar twice.
            val bottom = maxOf(navBottom, imeBottom)
            v.setPadding(
                basePaddingLeft,
                basePaddingTop,
                basePaddingRight,
                basePaddingBottom + bottom + extraPx
            )
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Dock fab + snack row above the bottom nav and gesture bar. [restOnNavDp] is the fab's default
     * [layout_marginBottom]; the snack sits slightly tighter to the fab. Adds system inset + padding.
     */
    fun dockFabAboveBottomChrome(fab: View, snack: View?, bottomChrome: View, restOnNavDp: Float = 53f) {
        val density = fab.resources.displayMetrics.density
        val fabBasePx = (restOnNavDp * density).toInt()
        // The snack sits 9dp lower than the fab. For example, 53dp at density 2.75 gives fab 145px
        // and snack 121px.
        val snackBasePx = ((restOnNavDp - 9f) * density).toInt()

        fun applyMargins() {
            // Navigation-bar inset from the root window insets (0 if not yet attached).
            val navBottom = ViewCompat.getRootWindowInsets(fab)
                ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom
                ?: 0
            (fab.layoutParams as? ViewGroup.MarginLayoutParams)?.let { p ->
                p.bottomMargin = fabBasePx + navBottom
                // Reassigning the params is what triggers a relayout with the new margin.
                fab.layoutParams = p
            }
            snack?.let { row ->
                (row.layoutParams as? ViewGroup.MarginLayoutParams)?.let { p ->
                    p.bottomMargin = snackBasePx + navBottom
                    row.layoutParams = p
                }
            }
        }

        // Insets are passed on unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(fab) { _, insets ->
            applyMargins()
            insets
        }
        // Covers a fab that is already attached, where no fresh insets dispatch may arrive.
        fab.post { applyMargins() }
    }

    /** Pads a scrolling list's bottom padding for the bottom nav + gesture bar. */
    fun padListForNavigationBar(list: View, extraBottomDp: Float = 28f) {
        val extraPx = (extraBottomDp * list.resources.displayMetrics.density).toInt()
        val basePaddingLeft = list.paddingLeft
        val basePaddingTop = list.paddingTop
        val basePaddingRight = list.paddingRight
        val basePaddingBottom = list.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(list) { v, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(
                basePaddingLeft,
                basePaddingTop,
                basePaddingRight,
                basePaddingBottom + navBottom + extraPx
            )
            insets
        }
        ViewCompat.requestApplyInsets(list)
    }

    /**
     * Card-style drop shadow (elevation with rounded outline). Also turns off child clipping
     * on the parent and grandparent so the shadow is not cut off.
     */
    fun shadow(
        view: View,
        elevationDp: Float = 14f,
        cornerDp: Float = 14f,
        ambientColor: Int = R.color.shadow_soft,
        spotColor: Int = R.color.shadow
    ) {
        val density = view.resources.displayMetrics.density
        val elevationPx = elevationDp * density
        view.elevation = elevationPx
        // Lifts the view further above its elevation. For example, 14dp at density 3 gives 42px
        // elevation plus 14.7px translationZ.
        view.translationZ = elevationPx * 0.35f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.outlineAmbientShadowColor = ContextCompat.getColor(view.context, ambientColor)
            view.outlineSpotShadowColor = ContextCompat.getColor(view.context, spotColor)
        }
        if (cornerDp > 0f) {
            val radiusPx = cornerDp * density
            view.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, outline: Outline) {
                    outline.setRoundRect(
                        0,
                        0,
                        v.width.coerceAtLeast(1),
                        v.height.coerceAtLeast(1),
                        radiusPx
                    )
                }
            }
            // The outline only shapes the shadow here. Content is not clipped to the rounded
            // corners.
            view.clipToOutline = false
            // Recomputes the outline after each layout so the shadow follows size changes.
            view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                view.invalidateOutline()
            }
        }
        (view.parent as? ViewGroup)?.let {
            it.clipChildren = false
            it.clipToPadding = false
            (it.parent as? ViewGroup)?.let { parent ->
                parent.clipChildren = false
                parent.clipToPadding = false
            }
        }
        view.post {
            view.invalidateOutline()
            view.invalidate()
        }
    }

    @Deprecated("Use shadow()", ReplaceWith("shadow(view, elevationDp)"))
    fun glow(view: View, elevationDp: Float = 12f) = shadow(view, elevationDp)

    /** Extra-pronounced shadow for the primary FAB, plus a looping pulse. */
    fun glowFab(fab: View) {
        val density = fab.resources.displayMetrics.density
        fab.elevation = 18f * density
        fab.translationZ = 10f * density
        // Clip the fill to the background's outline.
        fab.outlineProvider = ViewOutlineProvider.BACKGROUND
        // Unlike shadow(), the fab's content is clipped to its background shape.
        fab.clipToOutline = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            fab.outlineAmbientShadowColor = ContextCompat.getColor(fab.context, R.color.glow_secondary)
            fab.outlineSpotShadowColor = ContextCompat.getColor(fab.context, R.color.shadow_deep)
        }
        pulse(fab, 1.04f)
    }

    /** Shadow for primary (filled) buttons. */
    fun styleGlowButton(button: MaterialButton) {
        shadow(button, 12f, 14f, R.color.shadow_soft, R.color.shadow)
    }

    /** Infinite breathing scale so a control feels alive. */
    fun pulse(view: View, scale: Float = 1.05f) {
        (view.getTag(PULSE_TAG) as? Array<*>)?.filterIsInstance<ObjectAnimator>()?.forEach { it.cancel() }
        val x = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, scale, 1f).apply {
            duration = 2000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }
        val y = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, scale, 1f).apply {
            duration = 2000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
        }
        x.start()
        y.start()
        view.setTag(PULSE_TAG, arrayOf(x, y))
    }

    /** Open a BottomSheetDialog fully expanded (no half-height stop mid-drag). */
    fun expandSheet(dialog: BottomSheetDialog) {
        // With skipCollapsed, dragging down hides the sheet instead of stopping at the peek
        // height.
        dialog.behavior.skipCollapsed = true
        // Dialog keeps a single show listener, so this replaces any set earlier, and a later call
        // replaces this one.
        dialog.setOnShowListener {
            dialog.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /** Pull-to-refresh with the default spinner muted; the refresh indicator is dismissed at once. */
    fun bindRefresh(swipe: SwipeRefreshLayout, onRefresh: () -> Unit) {
        muteRefreshSpinner(swipe)
        swipe.setOnRefreshListener {
            // Cleared before the callback so onRefresh can still turn the indicator on itself.
            swipe.isRefreshing = false
            onRefresh()
        }
    }

    /**
     * Hides SwipeRefreshLayout's default circular progress: transparent colors + offset parked
     * far above the screen so even a draw that slips through is off-screen. Safe to call
     * multiple times.
     */
    fun muteRefreshSpinner(swipe: SwipeRefreshLayout) {
        // A zero color is fully transparent, so any frame that does render is invisible.
        swipe.setColorSchemeColors(0)
        swipe.setProgressBackgroundColorSchemeColor(0)
        val density = swipe.resources.displayMetrics.density
        // Places the spinner 4000dp above the top edge. For example, at density 3 this is
        // -12000px.
        val farOffsetPx = -(4000f * density).toInt()
        swipe.setProgressViewOffset(true, farOffsetPx, farOffsetPx)
    }

    /**
     * Shimmer skeleton as an overlay: while loading, the [hide] views are made invisible
     * (their previous visibility is remembered) and the shimmer host is shown on top;
     * when done, the host is hidden and the saved visibility restored.
     */
    fun setShimmer(host: View, loading: Boolean, vararg hide: View) {
        val shimmer = host as? ShimmerFrameLayout ?: host.findViewById<ShimmerFrameLayout>(R.id.shimmer)
        if (loading) {
            hide.forEach {
                // Only the first loading call records visibility. Repeated loading calls would
                // otherwise save INVISIBLE as the "previous" state.
                if (it.getTag(SHIMMER_VIS_TAG) == null) it.setTag(SHIMMER_VIS_TAG, it.visibility)
                it.visibility = View.INVISIBLE
            }
            // Raises the host above its siblings in the parent's drawing order so the skeleton
            // covers the hidden views.
            host.bringToFront()
            host.visibility = View.VISIBLE
            shimmer.startShimmer()
        } else {
            shimmer.stopShimmer()
            host.visibility = View.GONE
            hide.forEach {
                val prev = it.getTag(SHIMMER_VIS_TAG) as? Int
                it.setTag(SHIMMER_VIS_TAG, null)
                // Views that were never stashed keep their current visibility.
                if (prev != null) it.visibility = prev
            }
        }
    }

    /** Haptic tick for touchy actions. */
    fun tick(view: View) {
        // FLAG_IGNORE_VIEW_SETTING makes the tick fire even when the view's haptic feedback is
        // disabled.
        view.performHapticFeedback(
            HapticFeedbackConstants.VIRTUAL_KEY,
            HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
        )
    }

    /**
     * A brief, attention-grabbing ring for a button that just changed state: a few damped
     * rocks rather than one. One-shot.
     */
    fun ring(view: View, degrees: Float = 16f) {
        (view.getTag(RING_TAG) as? ObjectAnimator)?.cancel()
        // Pivot near the top so it rocks like a pendulum (a bell), not spins in place.
        view.pivotX = view.width / 2f
        // Pivot uses the current size. Before layout both are 0, and the view rocks around its
        // top-left corner.
        view.pivotY = view.height * 0.14f
        val a = ObjectAnimator.ofFloat(
            view, View.ROTATION,
            0f, degrees, -0.82f * degrees, 0.58f * degrees, -0.36f * degrees,
            0.18f * degrees, -0.07f * degrees, 0f
        ).apply {
            duration = 900L
            interpolator = DecelerateInterpolator()
        }
        // Stored before start so stopRing can cancel it at any point.
        view.setTag(RING_TAG, a)
        a.start()
    }

    /** Stops a running [ring] and lands the button upright. */
    fun stopRing(view: View) {
        (view.getTag(RING_TAG) as? ObjectAnimator)?.cancel()
        view.setTag(RING_TAG, null)
        // cancel() leaves the rotation mid-swing, so upright is set explicitly.
        view.rotation = 0f
    }

    /**
     * A short press-down scale with an overshoot settle-back so a press feels like it
     * registered.
     */
    fun tapScale(view: View, downScale: Float = 0.96f) {
        // Replaces any touch listener already on the view.
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.animate().scaleX(downScale).scaleY(downScale)
                    .setDuration(90).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f)
                    .setDuration(140).setInterpolator(OvershootInterpolator(2.4f)).start()
            }
            false // don't consume: the listener + ripple still fire
        }
    }

    fun tapScale(vararg views: View) = views.forEach { tapScale(it) }

    /**
     * Smoothly animates a stat number from its current value to [toValue], rendered through
     * [format] — so totals count up/adjust instead of snapping.
     * The value is stashed as a View tag (so a rebind can resume from it) and any
     * in-flight count is cancelled first.
     */
    fun countTo(target: TextView, toValue: Double, duration: Long = 620L, format: (Double) -> String) {
        // Resumes from the last requested target, not from the number on screen. A count cut off
        // midway therefore restarts from its previous end value.
        val from = (target.getTag(COUNT_TAG) as? Double) ?: 0.0
        (target.getTag(COUNT_ANIM_TAG) as? ValueAnimator)?.cancel()
        // The new target is stored before animating so that an interrupting call picks it up as
        // its start.
        target.setTag(COUNT_TAG, toValue)
        // Equal values skip the animator but still render. A count that was just cancelled above
        // still lands on the final text.
        if (from == toValue) {
            target.text = format(toValue)
            return
        }
        // Interpolates in Float, so each frame sees the value rounded to about 7 significant
        // digits.
        ValueAnimator.ofFloat(from.toFloat(), toValue.toFloat()).apply {
            // The parameter shadows the animator property, so `this.` is required here.
            this.duration = duration
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { target.text = format((it.animatedValue as Float).toDouble()) }
            target.setTag(COUNT_ANIM_TAG, this)
            start()
        }
    }

    // ---------------------------------------------------------------------
    // Button loading state — animated border ring and disabled interaction,
    // then on success a brief ring flash and a gentle bounce.
    // ---------------------------------------------------------------------

    fun isButtonBusy(view: View): Boolean = view.getTag(BUTTON_BUSY_TAG) == true

    /**
     * Puts [view] into a busy state: shows an animated border ring, disables interaction
     * and fades it slightly. Returns false (and does nothing) if it is already busy.
     */
    fun beginBusy(view: View): Boolean {
        // The return value lets callers skip starting the same work twice while a request is in
        // flight.
        if (isButtonBusy(view)) return false
        setButtonBusy(view, true)
        return true
    }

    /**
     * Clears the busy state; if [success], follows up with [successFlash].
     */
    fun endBusy(view: View, success: Boolean = false) {
        setButtonBusy(view, false)
        if (success) successFlash(view)
    }

    /** Brief success ring (secondary colour) plus a small scale bounce. */
    fun successFlash(view: View) {
        val density = view.resources.displayMetrics.density
        val ring = BusyBorderDrawable(
            cornerRadiusPxFor(view),
            3.25f * density,
            ContextCompat.getColor(view.context, R.color.secondary)
        )
        attachBusyRing(view, ring)
        ring.start()
        // Cancels any running view animation, including a tapScale settle. The bounce then starts
        // from whatever scale the view is at now.
        view.animate().cancel()
        view.animate().scaleX(1.035f).scaleY(1.035f).setDuration(110).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(200)
                .setInterpolator(OvershootInterpolator(1.6f)).start()
        }.start()
        // This ring is held only by this closure and not in BUTTON_BUSY_DRAWABLE_TAG, so
        // setButtonBusy never removes it. It disappears only through this delayed detach.
        view.postDelayed({
            ring.stop()
            detachBusyRing(view, ring)
        }, 720L)
    }

    /**
     * Runs the list's layout animation. No-op when [empty].
     */
    fun staggerList(list: RecyclerView, empty: Boolean = false) {
        // Skipping when empty keeps a stale animation from replaying on an empty list.
        if (empty) return
        list.scheduleLayoutAnimation()
    }

    fun setButtonBusy(view: View, busy: Boolean) {
        if (busy) {
            // Idempotent on purpose. A second busy call would otherwise re-stash the already
            // disabled state (clickable false, alpha 0.98), and ending busy could never restore
            // the real values.
            if (isButtonBusy(view)) return
            view.setTag(BUTTON_BUSY_TAG, true)
            view.setTag(BUTTON_CLICKABLE_TAG, view.isClickable)
            view.setTag(BUTTON_FOCUSABLE_TAG, view.isFocusable)
            view.setTag(BUTTON_ALPHA_TAG, view.alpha)
            view.isClickable = false
            view.isFocusable = false
            if (view is MaterialButton) {
                view.setTag(BUTTON_LABEL_TAG, view.text?.toString())
            }
            // While busy the card's outline is hidden in favour of the animated ring. Stash
            // the stroke so it can be restored exactly.
            if (view is MaterialCardView) {
                view.setTag(BUTTON_CARD_STROKE_W_TAG, view.strokeWidth)
                view.setTag(BUTTON_CARD_STROKE_C_TAG, view.strokeColor)
                view.strokeWidth = 0
            }
            // Indeterminate border ring in the tertiary colour, drawn in the view's overlay
            // so it never shifts layout.
            val density = view.resources.displayMetrics.density
            val ring = BusyBorderDrawable(
                cornerRadiusPxFor(view),
                3.5f * density,
                ContextCompat.getColor(view.context, R.color.tertiary)
            )
            // The drawable is kept in a tag because ending busy has no other way to find and
            // detach it.
            view.setTag(BUTTON_BUSY_DRAWABLE_TAG, ring)
            attachBusyRing(view, ring)
            ring.start()
            view.alpha = 0.98f // subtle "greyout" while still readable
            // Allow the ring to read slightly outside the card without clipping.
            (view.parent as? ViewGroup)?.clipChildren = false
        } else {
            // Only a busy view carries stashed tags. Without this guard, the fallbacks below would
            // force clickable and focusable to true on a view that was never made busy.
            if (!isButtonBusy(view)) return
            (view.getTag(BUTTON_BUSY_DRAWABLE_TAG) as? BusyBorderDrawable)?.stop()
            (view.getTag(BUTTON_BUSY_DRAWABLE_TAG) as? BusyBorderDrawable)?.let {
                detachBusyRing(view, it)
            }
            // The fallbacks to true and 1f apply only when a tag is missing or has an unexpected
            // type.
            view.isClickable = view.getTag(BUTTON_CLICKABLE_TAG) as? Boolean ?: true
            view.isFocusable = view.getTag(BUTTON_FOCUSABLE_TAG) as? Boolean ?: true
            view.alpha = view.getTag(BUTTON_ALPHA_TAG) as? Float ?: 1f
            if (view is MaterialButton) {
                (view.getTag(BUTTON_LABEL_TAG) as? String)?.let { view.text = it }
            }
            if (view is MaterialCardView) {
                (view.getTag(BUTTON_CARD_STROKE_W_TAG) as? Int)?.let { view.strokeWidth = it }
                (view.getTag(BUTTON_CARD_STROKE_C_TAG) as? Int)?.let { view.strokeColor = it }
            }
            // All stash tags are cleared so the next busy call captures fresh values and does not
            // reuse stale ones.
            view.setTag(BUTTON_BUSY_TAG, null)
            view.setTag(BUTTON_CLICKABLE_TAG, null)
            view.setTag(BUTTON_FOCUSABLE_TAG, null)
            view.setTag(BUTTON_ALPHA_TAG, null)
            view.setTag(BUTTON_BUSY_DRAWABLE_TAG, null)
            view.setTag(BUTTON_LABEL_TAG, null)
            view.setTag(BUTTON_CARD_STROKE_W_TAG, null)
            view.setTag(BUTTON_CARD_STROKE_C_TAG, null)
        }
    }

    /** Corner radius (px) for the perimeter path — matches rounded button styles / card radius. */
    private fun cornerRadiusPxFor(view: View): Float {
        val density = view.resources.displayMetrics.density
        return when (view) {
            is MaterialCardView -> view.radius.coerceAtLeast(14f * density)
            is MaterialButton -> 14f * density
            else -> 14f * density
        }
    }

    private fun attachBusyRing(view: View, ring: BusyBorderDrawable) {
        // The overlay needs real bounds. If the view still has zero size after one post, the ring
        // is never added.
        val add = {
            if (view.width > 0 && view.height > 0) {
                ring.setBounds(0, 0, view.width, view.height)
                try {
                    // Removing first keeps a repeated attach of the same drawable from stacking.
                    // Any exception from remove is ignored.
                    view.overlay.remove(ring)
                } catch (e: Exception) {
                }
                view.overlay.add(ring)
            }
        }
        if (view.width > 0 && view.height > 0) {
            add()
        } else {
            view.post { add() }
        }
    }

    private fun detachBusyRing(view: View, ring: BusyBorderDrawable) {
        try {
            view.overlay.remove(ring)
        } catch (e: Exception) {
        }
    }

    /**
     * Shows [fade] (a gradient hint) only when [scroll] has more content below and
     * hides it at the bottom. Wire once after setting content; re-runs on scroll.
     */
    fun hintScroll(scroll: NestedScrollView, fade: View) {
        fun sync() {
            // A positive direction checks downward, so the fade hides once the bottom is reached.
            fade.visibility = if (scroll.canScrollVertically(1)) View.VISIBLE else View.GONE
        }
        // Posted so the check runs after layout, since before that the view cannot scroll at all.
        scroll.post { sync() }
        // Replaces any scroll listener already set on this view.
        scroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> sync() })
    }

    /** Subtle fade in for chrome that swaps in/out. */
    fun fadeIn(view: View, duration: Long = 320L) {
        if (view.visibility != View.VISIBLE) view.visibility = View.VISIBLE
        // Always restarts from transparent, even when the view was already showing.
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(duration).start()
    }

    /** Gentle scale-pop in (lightweight). */
    fun popIn(view: View) {
        // The start state is set synchronously, so the view never draws at full size before the
        // pop.
        view.scaleX = 0.92f
        view.scaleY = 0.92f
        view.alpha = 0f
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(380L)
            .setInterpolator(AccelerateDecelerateInterpolator()).start()
    }
}
