/*
 * Starts Koin with the app module when the process starts, then attaches RtTransport's shared
 * instance to the application's lifecycle.
 */
package ru.ralvitor.demoshift

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import ru.ralvitor.rttransport.RtTransport

class DemoShiftApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@DemoShiftApplication)
            modules(appModule)
        }
        RtTransport.instance.attachToLifecycle(this, true)
    }
}
