/*
 * Lets the user pick a file, shows it in a PDF viewer or a notice when it is not a PDF, then asks
 * for a PIN and moves to the signing screen. The chosen URI is kept in the view model's
 * documentUri, which the picker callback writes and both the observer and the PIN result listener
 * read.
 */
package ru.ralvitor.demoshift.ui.document

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import org.koin.androidx.viewmodel.ext.android.getViewModel
import ru.ralvitor.demoshift.databinding.FragmentDocumentBinding
import ru.ralvitor.demoshift.ui.pin.PinDialogFragment

class DocumentFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentDocumentBinding.inflate(inflater)
        val documentFragmentArgs: DocumentFragmentArgs by navArgs()
        val viewModel = getViewModel<DocumentViewModel>()

        // A cancelled pick returns a null URI, which leaves the current document unchanged.
        val openDocument =
            registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                uri?.let { viewModel.documentUri.value = uri }
            }

        viewModel.documentUri.observe(viewLifecycleOwner) { uri ->
            val fileType = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(requireContext().contentResolver.getType(uri))

            // The MIME type is turned into an extension, so a PNG, for example, gives "png" and
            // shows the unsupported-file notice, though signing is still enabled below.
            if (fileType == "pdf") {
                binding.documentPdfView
                    .fromUri(uri)
                    .scrollHandle(DefaultScrollHandle(requireContext()))
                    .load()
            }

            binding.documentPdfView.isVisible =
                (fileType == "pdf")
            binding.unsupportedFileSelected.isGone =
                (fileType == "pdf")
            // Signing needs a document, so the sign button waits for the first one.
            binding.signButton.isEnabled = true
        }

        binding.signButton.setOnClickListener {
            PinDialogFragment().show(childFragmentManager, null)
        }

        binding.selectButton.setOnClickListener {
            openDocument.launch("*/*")
        }

        // The PIN dialog returns its result on the "pin" key of the child fragment manager. The
        // sign button is enabled only after a URI has been observed, so documentUri holds a value
        // by the time this runs.
        childFragmentManager.setFragmentResultListener("pin", this, { _, bundle ->
            findNavController().navigate(
                DocumentFragmentDirections.toSignFragment(
                    checkNotNull(bundle.getString("pin")),
                    documentFragmentArgs.userId,
                    viewModel.documentUri.value!!
                )
            )
        })

        return binding.root
    }

}
