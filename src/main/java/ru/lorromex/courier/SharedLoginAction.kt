/*
 * Logs in through SharedApi and reports progress through caller-supplied callbacks. On success it
 * clears the password and drops push registration and sharing state that belong to another
 * account. It then resets the sync status and publishes the session. The loading flag always ends
 * false.
 */
package ru.lorromex.courier

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun doLogin(
    setLoading: (Boolean) -> Unit,
    getServerUrl: () -> String,
    getUsername: () -> String,
    getPassword: () -> String,
    context: Context,
    setSession: (SharedSession) -> Unit,
    setNotice: (String) -> Unit,
    setError: (String) -> Unit,
    setPassword: (String) -> Unit,
    setLastSync: (String) -> Unit,
    setSyncProblem: (Boolean) -> Unit,
) {
    setLoading(true)
    // The error is cleared before the request so an earlier failure isn't shown while this one
    // runs.
    setError("")
    try {
        val session = SharedApi.login(
            getServerUrl(),
            getUsername(),
            getPassword(),
        )
        // The password is cleared only after a successful login, so a failed attempt keeps it in
        // the field.
        setPassword("")
        // Push registration belongs to another user or server
        val prefs = SharedPush.prefs(context)
        if (prefs.getInt("user", -1) != session.person.id ||
            prefs.getString("base", "") != session.baseUrl
        ) {
            SharedPush.unregister(context)
        }
        setLastSync("")
        setSyncProblem(false)
        // A running sharing session that doesn't match the new courier is stopped
        val sharing = SharedLocationControl.state.value
        // A courier with the same id and base URL but a role other than "courier" still has
        // sharing stopped.
        if (sharing.running &&
            (sharing.courierId != session.person.id ||
                sharing.baseUrl != session.baseUrl ||
                session.person.role != "courier")
        ) {
            SharedLocationControl.stop(context)
        }
        setSession(session)
        setNotice("Подключено к серверу")
    } catch (e: CancellationException) {
        throw e
    } catch (e: ServerApiException) {
        setError(e.message.orEmpty())
    } catch (e: Exception) {
        setError("Не удалось подключиться к серверу")
    } finally {
        setLoading(false)
    }
}
