/*
 * Watches the lifecycle of the whole app process. Each time the app comes back to the foreground,
 * it opens the password screen if PasswordActivity reports that it is hidden.
 */
package zennetro.digitaldocumentsvault.utils

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import zennetro.digitaldocumentsvault.password.PasswordActivity

class AppClass : Application(), LifecycleObserver {

    override fun onCreate() {
        super.onCreate()
        //observe the process lifecycle
        val owner: LifecycleOwner = ProcessLifecycleOwner.get()
        owner.lifecycle.addObserver(this)
    }

    /**
     * ON_START fires when the first activity of the process starts, not once for every activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        if (PasswordActivity.isActivityHidden) {
            PasswordActivity.launchPasswordScreen(this)
        }
    }
}
