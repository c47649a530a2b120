/*
 * Session verification is a suspending no-op that ignores its argument.
 */
package ru.lorromex.courier

@Suppress("UNUSED_PARAMETER")
private suspend fun verifySession(session: SharedSession) = Unit
