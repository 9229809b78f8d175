/*
 * A notification's title and body; either may be null.
 */
package app.model

data class Message(val title: String?, val body: String?)
