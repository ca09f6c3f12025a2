/*
 * Shows signing progress for one document. The view model gets the PIN, user id and URI from the
 * navigation arguments and starts signing when it is created. On success, the progress view shows
 * done and the app moves to the result screen with the PEM signature. On failure, it shows the
 * error.
 */
package ru.ralvitor.demoshift.ui.sign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.setupWithNavController
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import ru.ralvitor.demoshift.R
import ru.ralvitor.demoshift.databinding.FragmentSignBinding

class SignFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentSignBinding.inflate(inflater)
        val args: SignFragmentArgs by navArgs()
        val viewModel = getViewModel<SignViewModel>(
            parameters = { parametersOf(args.pin, args.userId, args.documentUri) }
        )
        binding.toolbarLayout.toolbar.setupWithNavController(findNavController())

        viewModel.signature.observe(viewLifecycleOwner) { signature ->
            binding.workProgress.finish(true, getString(R.string.signed))
            findNavController().navigate(SignFragmentDirections.toSignResultFragment(args.documentUri, signature))
        }
        viewModel.error.observe(viewLifecycleOwner) { message ->
            binding.workProgress.finish(false, getString(R.string.sign_error, message))
        }

        return binding.root
    }
}
