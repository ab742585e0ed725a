package gh.cloneconf.ardicter

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.zenlevan.ZenleVanClient
import gh.cloneconf.ardicter.Host.idleUntil
import gh.cloneconf.ardicter.Host.launchSearch
import gh.cloneconf.ardicter.Host.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ZenleVanSite

/**
 * The start (README): runs the app as its host does, against the site stand-in, for the words in
 * -Dwords. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ZenleVanClient.site = ZenleVanSite().address
        val activity = launchSearch()
        val root = activity.window.decorView
        for (word in System.getProperty("words", "house").split(" ").filter { it.isNotEmpty() }) {
            val search = activity.findViewById<EditText>(R.id.searchEd)
            search.setText(word)
            val suggestions = activity.findViewById<ListView>(R.id.suggestionsLv)
            idleUntil {
                shadowOf(activity.findViewById<ImageView>(R.id.statusIv).drawable).createdFromResId != R.drawable.ic_hourglass &&
                    suggestions.childCount == suggestions.adapter.count
            }
            println("Search screen: " + texts(root))
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            idleUntil { activity.findViewById<RecyclerView>(R.id.blocksRv)?.getChildAt(0).let { it != null && it !is ProgressBar } }
            println("Results screen: " + texts(root))
            activity.onBackPressed()
            idleUntil { activity.findViewById<EditText>(R.id.searchEd) != null }
        }
    }
}
