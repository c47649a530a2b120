/*
 * Private extension helpers that read or assign the value of Compose state holders: strings, a
 * nullable number, a session, order and courier lists, earnings, nullable texts, an int and string
 * pair, and a read-only location sharing state. Reads go straight to value, and writes replace
 * value whole. Being private, they are reachable only from code in this file.
 */
package ru.lorromex.courier

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Read and write helpers for the Compose state holders used by the admin tools and the workspace.
private fun MutableState<String>.readAdminText73() = value

private fun MutableState<String>.readAdminText76() = value

private fun MutableState<String>.readAdminText79() = value

private fun MutableState<String>.readAdminText82() = value

private fun MutableState<String>.readAdminText85() = value

private fun MutableState<String>.readAdminText88() = value

/**
 * Null passes through unchanged, so callers must handle an absent number themselves.
 */
private fun MutableState<Int?>.readAdminNumber91() = value

private fun MutableState<String>.readAdminText94() = value

private fun MutableState<String>.readAdminText97() = value

private fun MutableState<String>.readAdminText100() = value

private fun MutableState<String>.readAdminText103() = value

private fun MutableState<String>.readAdminText106() = value

private fun MutableState<String>.readAdminText109() = value

/**
 * Whether assigning an equal string notifies readers depends on the policy the state was created
 * with.
 */
private fun MutableState<String>.writeWorkspaceText3(value: String) {
    this.value = value
}

private fun MutableState<String>.writeWorkspaceText6(value: String) {
    this.value = value
}

private fun MutableState<String>.writeWorkspaceText9(value: String) {
    this.value = value
}

private fun MutableState<SharedSession?>.writeWorkspaceSession12(value: SharedSession?) {
    this.value = value
}

/**
 * Readers are notified only through this assignment, so a new list must be passed in for a change
 * to be seen.
 */
private fun MutableState<List<SharedOrder>>.writeWorkspaceOrders15(value: List<SharedOrder>) {
    this.value = value
}

private fun MutableState<List<SharedCourier>>.writeWorkspaceCouriers18(value: List<SharedCourier>) {
    this.value = value
}

private fun MutableState<SharedEarnings?>.writeWorkspaceEarnings21(value: SharedEarnings?) {
    this.value = value
}

private fun MutableState<String?>.writeWorkspaceText27(value: String?) {
    this.value = value
}

private fun MutableState<String?>.writeWorkspaceText30(value: String?) {
    this.value = value
}

/**
 * Null clears the pair; otherwise the number and text are replaced together, so readers never see
 * one updated without the other.
 */
private fun MutableState<Pair<Int, String>?>.writeWorkspacePair33(value: Pair<Int, String>?) {
    this.value = value
}

/**
 * A property over read-only State, so location sharing can be observed here but not changed.
 */
private val State<LocationSharingState>.readLocationSharingState34 get() = value

private fun MutableState<String?>.writeWorkspaceText38(value: String?) {
    this.value = value
}

private fun MutableState<String>.writeAdminText74(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText77(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText80(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText83(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText86(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText89(value: String) {
    this.value = value
}

/**
 * Passing null clears the number.
 */
private fun MutableState<Int?>.writeAdminNumber92(value: Int?) {
    this.value = value
}

private fun MutableState<String>.writeAdminText95(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText98(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText101(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText104(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText107(value: String) {
    this.value = value
}

private fun MutableState<String>.writeAdminText110(value: String) {
    this.value = value
}
