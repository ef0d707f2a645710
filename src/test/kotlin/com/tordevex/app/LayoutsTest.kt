/*
 * Inflates every generated view binding under the app theme at a fixed 411dp by 891dp xxhdpi
 * screen, and draws three screens filled with sample text into PNG files. The first test passes
 * only if each inflate and bind succeeds, since a generated binding throws when a view it requires
 * is absent from its layout. The second test measures each screen at phone width, draws it into a
 * bitmap and saves it under target/screenshots. It then checks that something actually drew by
 * counting distinct sampled colours. Both tests share one themed inflater and one parent frame.
 */
package com.tordevex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.tordevex.app.databinding.*
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Every layout a job uses inflates through its committed binding; three are drawn to PNGs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LayoutsTest {
    /**
     * Wrapping the application in the app theme lets theme attributes and AppCompat or Material
     * widgets in the layouts resolve as they would inside an activity.
     */
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_TordeVex))
    /**
     * Item layouts are inflated against this parent with attachToRoot false, so their root layout_
     * attributes get layout params without the view being added to the frame.
     */
    private val parent = FrameLayout(inflater.context)

    @Test
    fun everyBindingFindsItsViews() {
        // The list is never read; building it is the check, because any layout that fails to
        // inflate or lacks a view its binding needs throws here.
        listOf<View>(
            ActivityMainBinding.inflate(inflater).root, ActivityAddExpenseBinding.inflate(inflater).root,
            ActivityDebugLogBinding.inflate(inflater).root, ActivityFeedbackBinding.inflate(inflater).root,
            ActivityMenuBinding.inflate(inflater).root, ActivityProfileBinding.inflate(inflater).root,
            ActivityReportBinding.inflate(inflater).root, ActivityReviewBinding.inflate(inflater).root,
            ActivitySettingsBinding.inflate(inflater).root, ActivityTransactionsBinding.inflate(inflater).root,
            ActivityTypeListBinding.inflate(inflater).root, ActivityVoiceAddBinding.inflate(inflater).root,
            BottomSheetAppBinding.inflate(inflater).root, BottomSheetItemActionsBinding.inflate(inflater).root,
            BottomSheetSheetPickerBinding.inflate(inflater).root, BottomSheetUpdateBinding.inflate(inflater).root,
            DialogExpenseDetailBinding.inflate(inflater).root, DialogFilterBinding.inflate(inflater).root,
            IncludeDashboardShimmerBinding.inflate(inflater).root, IncludeListShimmerBinding.inflate(inflater).root,
            IncludeReportShimmerBinding.inflate(inflater).root, IncludeSelectionBarBinding.inflate(inflater).root,
            IncludeShimmerRowBinding.inflate(inflater).root, IncludeSheetBtnDangerBinding.inflate(inflater).root,
            IncludeSheetBtnOutlinedBinding.inflate(inflater).root, IncludeSheetBtnPrimaryBinding.inflate(inflater).root,
            ItemExpenseBinding.inflate(inflater, parent, false).root, ItemReportCategoryBinding.inflate(inflater, parent, false).root,
            ItemReviewExpenseBinding.inflate(inflater, parent, false).root, ItemReviewSkippedBinding.inflate(inflater, parent, false).root,
            ItemSheetChoiceBinding.inflate(inflater, parent, false).root,
        )
        // AppToast inflates the snackbar by id and looks its views up itself.
        val toast = inflater.inflate(R.layout.snackbar_brand, parent, false)
        // Binding the separately inflated view still validates the snackbar layout against its
        // generated binding class.
        SnackbarBrandBinding.bind(toast)
        assertTrue(toast.findViewById<TextView>(R.id.snackbarMessage) != null)
    }

    /**
     * Each screen is drawn at the width and height limit of the configured screen, and its PNG is
     * overwritten on every run.
     */
    @Test
    fun homeAddFormAndDetailDrawToPng() {
        // Text is set before measuring so the drawn sizes reflect filled-in content rather than
        // empty views.
        val main = ActivityMainBinding.inflate(inflater).apply {
            greetingText.text = "Hi, Asha"
            setupTitleText.text = "Set up Kharch Log"
            setupMessageText.text = "Sign in with Google in Settings to keep your money in your own Google Sheet."
            balanceValue.text = "₹3,200 left"
            spentValue.text = "₹1,800"
            receivedValue.text = "₹5,000"
            netValue.text = "+₹3,200"
            todaySpentSummary.text = "Today you spent ₹250"
            spendingTitle.text = "Spending · This month"
            // Selecting the month tab draws it in its selected state in the image.
            periodMonth.isSelected = true
        }.root
        val add = ActivityAddExpenseBinding.inflate(inflater).apply {
            heroAmount.text = "- ₹250"
            personHint.text = "This will be saved as Asha"
            expenseButton.isChecked = true
        }.root
        val detail = DialogExpenseDetailBinding.inflate(inflater).apply {
            detailTypeBadge.text = "I spent"
            detailAmount.text = "-₹250"
            detailTitle.text = "Chai Point"
            detailDate.text = "18 Dec 2026, 10:30 am"
            detailCategory.text = "Food"
            detailPayment.text = "UPI"
            detailPerson.text = "Asha"
            detailSource.text = "Manual entry"
            detailPayee.text = "Chai Point"
        }.root
        for ((name, view) in listOf("activity_main" to main, "activity_add_expense" to add, "dialog_expense_detail" to detail)) {
            // 1233 px is 411dp at xxhdpi's factor of 3, matching the @Config width.
            val w = 1233
            // Width is fixed exactly, while height may grow up to 2673 px (891dp × 3), so a short
            // screen yields a shorter image.
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.AT_MOST))
            // Views must be laid out before draw, or children keep zero bounds and nothing
            // appears.
            view.layout(0, 0, w, view.measuredHeight)
            // createBitmap throws if measuredHeight is 0, so a layout that measures to nothing
            // fails here.
            val bitmap = Bitmap.createBitmap(w, view.measuredHeight, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and mkdirs creates target/screenshots
            // when it is missing.
            val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val colours = HashSet<Int>()
            // Sampling every 9th pixel on both axes keeps the cost low: 1233 px wide gives 137
            // sample columns per sampled row.
            for (y in 0 until bitmap.height step 9) for (x in 0 until bitmap.width step 9) colours.add(bitmap.getPixel(x, y))
            // Requiring more than 8 distinct colours separates a real render from a blank or
            // single-fill bitmap.
            assertTrue("$name drew ${colours.size} colours", colours.size > 8)
        }
    }
}
