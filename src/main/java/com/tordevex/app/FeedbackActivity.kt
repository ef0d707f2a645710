package com.tordevex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.tordevex.app.databinding.ActivityFeedbackBinding

/** Bug report or feature request: title, details and screenshots, sent through SupportMail. */
class FeedbackActivity : AppCompatActivity() {

    enum class Kind(val label: String) {
        BUG("Bug report"),
        FEATURE("Feature request"),
    }

    private lateinit var binding: ActivityFeedbackBinding
    private lateinit var kind: Kind
    private val images = mutableListOf<Uri>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!LicenseGate.blockUnlessPaid(this)) return
        binding = ActivityFeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ThemeFx.applyActivityChrome(this, binding.toolbar, 8f)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }
        ThemeFx.styleGlowButton(binding.sendButton)

        kind = Kind.entries.firstOrNull { it.name == intent.getStringExtra(EXTRA_KIND) } ?: Kind.BUG
        binding.toolbar.title = if (kind == Kind.BUG) "Report a bug" else "Request a feature"
        binding.feedbackHint.text = if (kind == Kind.BUG) {
            "What went wrong, and what did you expect? Screenshots help."
        } else {
            "What would you like Kharch Log to do?"
        }

        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = renderReview()
        }
        binding.titleInput.addTextChangedListener(watcher)
        binding.detailsInput.addTextChangedListener(watcher)
        binding.addImagesButton.setOnClickListener { pickImages() }
        binding.sendButton.setOnClickListener { send() }
        renderReview()
    }

    private fun pickImages() {
        val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent.createChooser(pick, "Add screenshots"), REQ_IMAGES)
        } catch (_: Exception) {
            AppToast.error(this, "No app to pick images")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_IMAGES || resultCode != RESULT_OK || data == null) return
        // Several picks arrive as clip data, a single one as the data URI.
        val clip = data.clipData
        val picked = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        picked.filterNot { it in images }.forEach { uri ->
            images.add(uri)
            val size = (72 * resources.displayMetrics.density).toInt()
            binding.imageRow.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageURI(uri)
            }, LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 8 })
        }
        renderReview()
    }

    private fun renderReview() {
        val title = binding.titleInput.text.toString().trim()
        val details = binding.detailsInput.text.toString().trim()
        binding.imageScroll.visibility = if (images.isEmpty()) View.GONE else View.VISIBLE
        binding.reviewTitle.text = "${kind.label}: ${title.ifBlank { "no title yet" }}"
        binding.reviewDetails.text = details.ifBlank { "No details yet" }
        binding.reviewImages.text = when (images.size) {
            0 -> "No screenshots"
            1 -> "1 screenshot"
            else -> "${images.size} screenshots"
        }
    }

    private fun send() {
        val title = binding.titleInput.text.toString().trim()
        val details = binding.detailsInput.text.toString().trim()
        if (title.isBlank()) {
            AppToast.error(this, "Add a title")
            return
        }
        if (details.isBlank()) {
            AppToast.error(this, "Add a few details")
            return
        }
        SupportMail.sendFeedback(this, kind, title, details, images)
    }

    companion object {
        private const val EXTRA_KIND = "kind"
        private const val REQ_IMAGES = 4301

        fun intent(context: Context, kind: Kind): Intent =
            Intent(context, FeedbackActivity::class.java).putExtra(EXTRA_KIND, kind.name)
    }
}
