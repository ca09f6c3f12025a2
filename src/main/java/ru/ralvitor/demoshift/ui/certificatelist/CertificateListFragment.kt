/*
 * Shows the token's certificates as pickable user cards in the user list's layout. The PIN from
 * the navigation arguments goes to the view model, which reads the certificates. A tap saves the
 * chosen one and returns to the previous screen. A read failure replaces the heading with the
 * error text.
 */
package ru.ralvitor.demoshift.ui.certificatelist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.setupWithNavController
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import ru.ralvitor.demoshift.R
import ru.ralvitor.demoshift.databinding.FragmentUserListBinding
import ru.ralvitor.demoshift.ui.userlist.UserAdapter

class CertificateListFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentUserListBinding.inflate(inflater)
        val args: CertificateListFragmentArgs by navArgs()
        // The PIN reaches the view model's constructor as a Koin parameter, matching the module's
        // single-string definition.
        val viewModel = getViewModel<CertificateListViewModel>(parameters = { parametersOf(args.pin) })
        binding.toolbarLayout.toolbar.setupWithNavController(findNavController())
        // The user list's layout: its cards are the users that the certificates name.
        binding.chooseUserTextView.setText(R.string.choose_certificate)
        binding.addUserButton.isGone = true

        // A picked certificate is saved as a user, and the user list shows it.
        viewModel.certificates.observe(viewLifecycleOwner) { users ->
            binding.usersRecyclerView.adapter = UserAdapter(users) { user ->
                viewModel.save(user)
                // save writes synchronously before popBackStack, so a user list that reads the
                // store when its view is created finds the new user.
                findNavController().popBackStack()
            }
        }
        viewModel.error.observe(viewLifecycleOwner) { message ->
            binding.chooseUserTextView.text = getString(R.string.certificates_error, message)
        }

        return binding.root
    }
}
