package gh.cloneconf.ardicter

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import app.zenlevan.ZenleVanClient
import gh.cloneconf.ardicter.Host.idleUntil
import gh.cloneconf.ardicter.Host.launchSearch
import gh.cloneconf.ardicter.Host.screen
import gh.cloneconf.ardicter.Host.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import refresh.ResultsFragment
import refresh.SearchFragment

@RunWith(RobolectricTestRunner::class)
class ResultsTest : AgainstSite() {
    private fun MainActivity.open(word: String) = (screen() as SearchFragment).showDefinition(word)

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.blocksRv)

    // The rows shown, once the list is laid out and its last row is not a loading one.
    private fun MainActivity.rows(): List<String> {
        idleUntil {
            !list().isLayoutRequested && list().childCount == list().adapter!!.itemCount &&
                list().getChildAt(list().childCount - 1) !is ProgressBar
        }
        return texts(list())
    }

    // Scrolls to the end of the list; the host tells the scroll listeners when it draws the next frame,
    // which Robolectric does not draw.
    private fun MainActivity.scrolled() {
        list().scrollBy(0, 10_000)
        ReflectionHelpers.callInstanceMethod<Unit>(list().viewTreeObserver, "dispatchOnScrollChanged")
    }

    @Test
    fun resultsShowDidYouMeanAndTheRowsAndLoadTheNextPage() {
        val activity = launchSearch()
        activity.open("house")
        idleUntil { activity.list()?.childCount == 5 }
        assertEquals("house", activity.title)
        assertEquals(listOf("horse", "mouse", "house", "بيت", "household", "أسرة", "housewife", "ربة منزل"), texts(activity.list()))

        activity.scrolled()
        assertEquals(listOf("horse", "mouse", "house", "بيت", "household", "أسرة", "housewife", "ربة منزل", "houseboat", "مركب سكني"), activity.rows())
        // The last page: no loading row, and reaching the end again loads nothing.
        activity.scrolled()
        assertFalse((activity.screen() as ResultsFragment).isLoading)
    }

    @Test
    fun aFailedPageShowsAnErrorRowWhoseTryAgainFetchesItAgain() {
        val activity = launchSearch()
        ZenleVanClient.site = down
        activity.open("house")
        idleUntil { activity.list()?.findViewById<View>(R.id.errorTv) != null }
        val fragment = activity.screen() as ResultsFragment
        fun retry() {
            val retry = activity.list().findViewById<View>(R.id.tryAgainBtn)
            assertTrue(retry.isEnabled && retry.alpha == 1f)
            val error = fragment.adapter.blocks.last()
            retry.performClick()
            idleUntil { fragment.adapter.blocks.last() !== error && !fragment.isLoading && !activity.list().isLayoutRequested }
        }
        // The first page fails twice, then comes once the site is up.
        retry()
        assertTrue(activity.rows().single { it != "Try again" }.startsWith("java.net.ConnectException"))
        ZenleVanClient.site = site.address
        retry()
        assertEquals(8, texts(activity.list()).size)

        // A later page fails, then comes on Try again.
        ZenleVanClient.site = down
        activity.scrolled()
        idleUntil { activity.list().findViewById<View>(R.id.errorTv) != null }
        ZenleVanClient.site = site.address
        retry()
        assertEquals(listOf("houseboat", "مركب سكني"), activity.rows().drop(8))
    }

    @Test
    fun aDidYouMeanButtonOpensResultsForItsWord() {
        val activity = launchSearch()
        activity.open("house")
        idleUntil { activity.list()?.childCount == 5 }
        activity.list().findViewById<Button>(R.id.btn).performClick()
        idleUntil { activity.title == "horse" }
        assertEquals(listOf("house", "mouse", "horse", "حصان"), activity.rows())
    }

    @Test
    fun choosingADictionarySearchesAgainInIt() {
        val activity = launchSearch()
        val spinner = activity.findViewById<AppCompatSpinner>(R.id.dictSp)
        activity.findViewById<EditText>(R.id.searchEd).setText("ch")
        idleUntil { activity.findViewById<ListView>(R.id.suggestionsLv).adapter.count == 1 }
        spinner.setSelection(1)
        idleUntil { activity.findViewById<ListView>(R.id.suggestionsLv).adapter.count == 4 }
        assertEquals("fr", activity.dictModel.dictionary!!.code)

        activity.open("chat")
        assertEquals(listOf("chat", "قطة"), activity.rows())
        spinner.setSelection(0)
        idleUntil { activity.dictModel.dictionary!!.code == "en" }
        assertEquals(listOf("cat", "car", "chat", "دردشة"), activity.rows())
    }

    @Test
    fun choosingADictionaryStillWorksAfterTheActivityIsRecreated() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { controller.get().screen() is SearchFragment }
        val activity = controller.recreate().get()
        idleUntil { activity.findViewById<AppCompatSpinner>(R.id.dictSp).adapter != null }
        activity.findViewById<AppCompatSpinner>(R.id.dictSp).setSelection(1)
        idleUntil { activity.dictModel.dictionary!!.code == "fr" }
    }
}
