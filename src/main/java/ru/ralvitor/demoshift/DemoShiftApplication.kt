package ru.ralvitor.demoshift

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class DemoShiftApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@DemoShiftApplication)
            modules(appModule)
        }
        // The transport API is attached to the process lifecycle here (issue 7).
    }
}
