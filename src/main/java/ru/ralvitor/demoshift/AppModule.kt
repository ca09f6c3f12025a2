package ru.ralvitor.demoshift

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import ru.ralvitor.demoshift.ui.certificatelist.CertificateListViewModel
import ru.ralvitor.demoshift.ui.document.DocumentViewModel
import ru.ralvitor.demoshift.ui.userlist.UserListViewModel
import ru.ralvitor.demoshift.user.UserStore

// The CertificateSource (the token's certificates) is bound beside these with the PKCS#11 wrapper (issue 8).
val appModule = module {
    single { UserStore(androidContext()) }
    viewModel { UserListViewModel(get()) }
    viewModel { DocumentViewModel() }
    viewModel { (pin: String) -> CertificateListViewModel(pin, get(), get()) }
}
