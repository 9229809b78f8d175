/*
 * An event carrying a dialog code, which may be null.
 */
package app.event

data class DialogEvent(val code: String?)
