/*
 * Builds a dialog with one masked text field. OK posts the typed text to the parent fragment
 * manager, where the listener for key "pin" receives it. Cancel posts nothing.
 */
package ru.ralvitor.demoshift.ui.pin

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.ralvitor.demoshift.R

/** Asks the token's PIN and gives it to the caller as the fragment result "pin" (key "pin"). */
class PinDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val pin = EditText(requireContext()).apply {
            // A fixed ID lets the framework save and restore the field's text when the dialog is
            // recreated.
            id = android.R.id.edit
            hint = getString(R.string.pin)
            // The password variation hides the typed characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.enter_pin)
            .setView(pin)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                parentFragmentManager.setFragmentResult("pin", bundleOf("pin" to pin.text.toString()))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
