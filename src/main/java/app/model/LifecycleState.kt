/*
 * The lifecycle states that Application stores through updateLifecycleState.
 */
package app.model

enum class LifecycleState {
    ACTIVE, STOP, DESTROYED
}
