package com.neu.apps

import app.core.common.storage.PreferenceStore
import app.model.LifecycleState
import com.facebook.FacebookSdk

/**
 * Keeps the lifecycle state that MainActivity reports, and creates the app-wide stores on create.
 */
class Application : android.app.Application() {
    var lifecycleState: LifecycleState? = null
        private set

    override fun onCreate() {
        super.onCreate()
        PreferenceStore.instance = PreferenceStore(this)
        // Facebook's own init provider is not merged into the manifest, so the SDK starts here.
        FacebookSdk.sdkInitialize(this)
    }

    fun updateLifecycleState(state: LifecycleState) {
        lifecycleState = state
    }
}
