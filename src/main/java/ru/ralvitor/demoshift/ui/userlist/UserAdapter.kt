/*
 * Binds a fixed list of users to cards. Each card shows name, position, organization and the
 * certificate's expiry date in the locale's default date format. A tap on a card calls onClick
 * with that card's user.
 */
package ru.ralvitor.demoshift.ui.userlist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.ralvitor.demoshift.R
import ru.ralvitor.demoshift.databinding.UserCardBinding
import ru.ralvitor.demoshift.user.User
import java.text.DateFormat
import java.util.Date

/** Users as cards; a tap on a card hands its user to [onClick]. */
class UserAdapter(
    private val users: List<User>,
    private val onClick: (User) -> Unit
) : RecyclerView.Adapter<UserAdapter.Holder>() {
    class Holder(val binding: UserCardBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(UserCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = users[position]
        with(holder.binding) {
            userFullName.text = user.fullName
            userPosition.text = user.position
            userOrganization.text = user.organization
            userCertificateExpires.text = root.context.getString(
                R.string.expires, DateFormat.getDateInstance().format(Date(user.expires))
            )
            // The listener is reset on each bind, so a recycled card reports the user it now
            // shows.
            userCardView.setOnClickListener { onClick(user) }
        }
    }
}
