/*
 * Shows the signing result with two actions. Share sends the document and its PEM signature
 * through a chooser, and back returns to the user list. Both values come from the navigation
 * arguments.
 */
package ru.ralvitor.demoshift.ui.signresult

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.setupWithNavController
import ru.ralvitor.demoshift.R
import ru.ralvitor.demoshift.databinding.FragmentSignResultBinding

class SignResultFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentSignResultBinding.inflate(inflater)
        val args: SignResultFragmentArgs by navArgs()
        binding.toolbarLayout.toolbar.setupWithNavController(findNavController())

        // The document as a stream, its signature (PEM) as the text.
        binding.shareButton.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND)
                .setType(requireContext().contentResolver.getType(args.documentUri))
                .putExtra(Intent.EXTRA_STREAM, args.documentUri)
                .putExtra(Intent.EXTRA_TEXT, args.signature)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A chooser appears every time, even when a default app exists for this type.
            startActivity(Intent.createChooser(send, getString(R.string.share)))
        }
        binding.backToUserListButton.setOnClickListener {
            findNavController().navigate(SignResultFragmentDirections.toUserListFragment())
        }

        return binding.root
    }
}
