/*
 * An event carrying a page code, which is never null.
 */
package app.event

data class PageEvent(val code: String)
