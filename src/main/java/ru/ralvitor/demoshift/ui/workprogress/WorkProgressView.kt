package ru.ralvitor.demoshift.ui.workprogress

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import ru.ralvitor.demoshift.R
import ru.ralvitor.demoshift.databinding.WorkProgressBinding

/** A work's state: a progress bar while it runs, then the done or the error image with a text. */
class WorkProgressView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val binding = WorkProgressBinding.inflate(LayoutInflater.from(context), this, true)

    fun finish(done: Boolean, status: CharSequence) {
        binding.progressBar.isGone = true
        binding.image.setImageResource(if (done) R.drawable.done else R.drawable.error)
        binding.image.isVisible = true
        binding.statusTextView.text = status
    }
}
