package gh.cloneconf.ardicter

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import app.zenlevan.ZenleVanClient
import gh.cloneconf.ardicter.Host.idleUntil
import gh.cloneconf.ardicter.Host.launchSearch
import gh.cloneconf.ardicter.Host.screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import refresh.ResultsFragment
import refresh.SearchFragment

@RunWith(RobolectricTestRunner::class)
class SearchTest : AgainstSite() {
    private fun MainActivity.type(text: String) = findViewById<EditText>(R.id.searchEd).setText(text)

    private fun MainActivity.icon() = shadowOf(findViewById<ImageView>(R.id.statusIv).drawable).createdFromResId

    private fun MainActivity.suggestions() =
        findViewById<ListView>(R.id.suggestionsLv).adapter.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) } }

    private fun idleFor(millis: Long) = (System.currentTimeMillis() + millis).let { end -> idleUntil { System.currentTimeMillis() > end } }

    @Test
    fun typingListsTheSuggestionsOfTheChosenDictionary() {
        val activity = launchSearch()
        activity.type("hou")
        assertEquals(R.drawable.ic_hourglass, activity.icon())
        idleUntil { activity.icon() == R.drawable.ic_check }
        assertEquals(listOf("house", "household", "housewife", "houseboat"), activity.suggestions())

        activity.type("")
        assertEquals(R.drawable.ic_smile, activity.icon())
        assertTrue(activity.suggestions().isEmpty())
    }

    @Test
    fun aSupersededSearchNeverShowsItsResults() {
        val activity = launchSearch()
        activity.type("hou")
        activity.type("")
        idleFor(300)
        assertEquals(R.drawable.ic_smile, activity.icon())
        assertTrue(activity.suggestions().isEmpty())
    }

    @Test
    fun failuresShowTheirIcons() {
        val activity = launchSearch()
        ZenleVanClient.site = "http://unknown-host.invalid"
        activity.type("hou")
        idleUntil { activity.icon() != R.drawable.ic_hourglass }
        assertEquals(R.drawable.ic_wifi_off, activity.icon())

        ZenleVanClient.site = down
        activity.type("ho")
        idleUntil { activity.icon() != R.drawable.ic_hourglass }
        assertEquals(R.drawable.ic_empty, activity.icon())
    }

    @Test
    fun theKeyboardActionOrATappedSuggestionOpensResults() {
        val activity = launchSearch()
        activity.findViewById<EditText>(R.id.searchEd).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleFor(100)
        assertTrue(activity.screen() is SearchFragment)

        activity.type("house")
        activity.findViewById<EditText>(R.id.searchEd).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil { activity.screen() is ResultsFragment }
        assertEquals("house", activity.title)

        activity.onBackPressed()
        idleUntil { activity.screen() is SearchFragment }
        activity.type("hou")
        idleUntil { activity.icon() == R.drawable.ic_check }
        val list = activity.findViewById<ListView>(R.id.suggestionsLv)
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        idleUntil { activity.screen() is ResultsFragment }
        assertEquals("household", activity.title)
    }
}
