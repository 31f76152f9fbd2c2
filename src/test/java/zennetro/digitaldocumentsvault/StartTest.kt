/*
 * Starts the app from its launch intent with the process lifecycle running, and prints what the
 * first screen shows before asserting it. Unlike the other test classes, it doesn't call
 * newProcess; it checks the state the sandbox starts in, with no documents and the password screen
 * requested. Starts are drained from the application as a whole, so the activity's own check and
 * the process-level one are both counted.
 */
package zennetro.digitaldocumentsvault

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zennetro.digitaldocumentsvault.password.PasswordActivity

/** The README's start command: the launcher, AppClass first, as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherShowsTheListAndAsksForThePassword() {
        // the host's part: lifecycle-process's provider starts ProcessLifecycleOwner
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // This is null, and so fails here, if the manifest declares no launcher entry for the
        // package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Runs the main looper so that work posted during start-up has happened before anything is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.mainRecyclerView)
        // Takes every recorded start, not just the latest, so starts from the process and from the
        // activity are both seen.
        val asked = generateSequence { shadowOf(app).nextStartedActivity }.toList()
            .filter { it.component?.className == PasswordActivity::class.java.name }
        // Diagnostic output only; the assertions follow.
        println("First screen: ${activity.javaClass.simpleName}, action bar \"${activity.supportActionBar?.title}\", " +
                "document list shown with ${list.adapter?.itemCount} documents, menu: " +
                (0 until shadowOf(activity).optionsMenu.size()).joinToString { "${shadowOf(activity).optionsMenu.getItem(it).title}" })
        println("Password screen asked for: ${asked.size} start(s) of the singleTop PasswordActivity (one screen), " +
                "${asked.count { it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 }} from AppClass at process start")

        assertTrue(list.isShown)
        // A fresh install has no documents.
        assertEquals(0, list.adapter!!.itemCount)
        // AppClass (ON_START of the process) starts it as a new task; checkLocked from the activity
        assertTrue(asked.any { it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 })
    }
}
