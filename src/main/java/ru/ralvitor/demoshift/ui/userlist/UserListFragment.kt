/*
 * Lists stored users and leads to the next screens. A tap opens the document screen with the
 * user's id. The add button asks for the PIN, and its result opens the certificate list. With no
 * users, the empty-list text replaces the heading.
 */
package ru.ralvitor.demoshift.ui.userlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import org.koin.androidx.viewmodel.ext.android.getViewModel
import ru.ralvitor.demoshift.databinding.FragmentUserListBinding
import ru.ralvitor.demoshift.ui.pin.PinDialogFragment

class UserListFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentUserListBinding.inflate(inflater)
        val viewModel = getViewModel<UserListViewModel>()
        binding.toolbarLayout.toolbar.setupWithNavController(findNavController())

        // Read synchronously once per view creation, so returning from the certificate list
        // rebuilds the view and reads the users again.
        val users = viewModel.users()
        binding.usersRecyclerView.adapter = UserAdapter(users) { user ->
            findNavController().navigate(UserListFragmentDirections.toDocumentFragment(user.id))
        }
        binding.emptyUserListTextView.isVisible = users.isEmpty()
        binding.chooseUserTextView.isGone = users.isEmpty()

        binding.addUserButton.setOnClickListener {
            PinDialogFragment().show(childFragmentManager, null)
        }

        // Registered on the child manager, where the dialog is shown and posts its result; each
        // registration replaces the previous listener for "pin".
        childFragmentManager.setFragmentResultListener("pin", this, { _, bundle ->
            findNavController().navigate(
                UserListFragmentDirections.toCertificateListFragment(checkNotNull(bundle.getString("pin")))
            )
        })

        return binding.root
    }
}
