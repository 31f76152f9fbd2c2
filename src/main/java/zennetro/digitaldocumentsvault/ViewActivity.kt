/*
 * Shows one document by placing fragments in the content area, switching between viewing and
 * editing in the same activity. It follows the same lock cycle as the list: it checks the lock on
 * start and locks on stop.
 */
package zennetro.digitaldocumentsvault

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import zennetro.digitaldocumentsvault.utils.StaticMembers
import zennetro.digitaldocumentsvault.view.ViewFragment

/**
 * Shows one document (extra "id"), first in ViewFragment, then EditFragment and back
 */
class ViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            replaceFragment(ViewFragment.getInstance(intent.getStringExtra("id")))
    }

    /**
     * This replaces rather than adds, so only one fragment fills the content area at a time.
     */
    fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    override fun onBackPressed() {
        // Unlocks before super so that the list's onStart check, which runs before this activity's
        // onStop locks again, doesn't ask for the password on the way back.
        StaticMembers.unlockApp()
        super.onBackPressed()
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
