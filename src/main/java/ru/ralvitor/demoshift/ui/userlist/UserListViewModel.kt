/*
 * Each users call queries the store's database anew.
 */
package ru.ralvitor.demoshift.ui.userlist

import androidx.lifecycle.ViewModel
import ru.ralvitor.demoshift.user.UserStore

class UserListViewModel(private val store: UserStore) : ViewModel() {
    fun users() = store.users()
}
