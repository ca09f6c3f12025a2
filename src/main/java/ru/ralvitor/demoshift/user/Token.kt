package ru.ralvitor.demoshift.user

import ru.ralvitor.pkcs11wrapper.main.Pkcs11Module
import ru.ralvitor.pkcs11wrapper.main.Pkcs11Session

/** The first token found through PKCS#11; one job at a time, each in its own logged-in session. */
object Token {
    @Synchronized
    fun <T> withSession(pin: String, job: (Pkcs11Session) -> T): T = Pkcs11Module().use { module ->
        val slot = module.slotsWithToken.firstOrNull() ?: error("No token")
        module.openSession(slot).use { session ->
            session.login(pin)
            job(session)
        }
    }
}
