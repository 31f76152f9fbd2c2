/*
 * Hosts the document list and takes part in the app lock: each start calls
 * StaticMembers.checkLocked and each stop calls lockApp. Inside the app, the next screen's onStart
 * runs before this one's onStop, so moving to another screen doesn't trigger a password request.
 */
package zennetro.digitaldocumentsvault

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import zennetro.digitaldocumentsvault.main.MainFragment
import zennetro.digitaldocumentsvault.utils.StaticMembers

/**
 * Launcher: shows the document list (MainFragment) under the action bar
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh start. After recreation the fragment manager restores
        // MainFragment, and replacing it again would build a second one.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MainFragment()).commit()
    }

    override fun onStart() {
        super.onStart()
        StaticMembers.checkLocked(this)
    }

    override fun onStop() {
        super.onStop()
        StaticMembers.lockApp()
    }
}
