/*
 * Single-method callback that is told whether a key event was handled.
 */
package app.platform

fun interface KeyEventResponseHandler {
    fun onResponse(handled: Boolean)
}
