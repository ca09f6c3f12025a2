/*
 * Koin graph for the app: one shared UserStore, and view models whose PIN, user id or document URI
 * come from caller parameters.
 */
package ru.ralvitor.demoshift

import android.net.Uri
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import ru.ralvitor.demoshift.ui.certificatelist.CertificateListViewModel
import ru.ralvitor.demoshift.ui.document.DocumentViewModel
import ru.ralvitor.demoshift.ui.sign.SignViewModel
import ru.ralvitor.demoshift.ui.userlist.UserListViewModel
import ru.ralvitor.demoshift.user.UserStore

val appModule = module {
    single { UserStore(androidContext()) }
    viewModel { UserListViewModel(get()) }
    viewModel { DocumentViewModel() }
    viewModel { (pin: String) -> CertificateListViewModel(pin, get()) }
    // Parameters bind by position, so callers must pass pin, userId and uri in this order.
    viewModel { (pin: String, userId: Int, uri: Uri) ->
        SignViewModel(pin, userId, uri, androidContext().contentResolver, get())
    }
}
