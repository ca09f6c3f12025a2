/*
 * Loads once, in init, so each view model instance opens a single token session. Results and
 * failures land in the LiveData that the fragment observes.
 */
package ru.ralvitor.demoshift.ui.certificatelist

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.ralvitor.demoshift.user.Token
import ru.ralvitor.demoshift.user.User
import ru.ralvitor.demoshift.user.UserStore
import ru.ralvitor.demoshift.user.userOf

/** Reads the token's certificates with [pin] off the main thread; the error message on failure. */
class CertificateListViewModel(
    pin: String,
    private val store: UserStore
) : ViewModel() {
    val certificates = MutableLiveData<List<User>>()
    val error = MutableLiveData<String>()

    init {
        viewModelScope.launch {
            try {
                certificates.value = withContext(Dispatchers.IO) {
                    // Each certificate becomes a User with id 0, as userOf builds it; the store's
                    // AUTOINCREMENT assigns the real id on save.
                    Token.withSession(pin) { session -> session.certificates.map { userOf(it.value) } }
                }
            } catch (e: Exception) {
                // With a null message, toString still gives text that names the exception class.
                error.value = e.message ?: e.toString()
            }
        }
    }

    fun save(user: User) = store.add(user)
}
