package gh.cloneconf.ardicter

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.widget.doOnTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.zenlevan.ZenleVanClient
import gh.cloneconf.ardicter.Host.idleUntil
import gh.cloneconf.ardicter.Host.launch
import gh.cloneconf.ardicter.Host.screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import refresh.RefreshFragment
import refresh.ResultsFragment
import refresh.SearchFragment
import refresh.SettingsFragment

@RunWith(RobolectricTestRunner::class)
class RefreshTest : AgainstSite() {
    private fun MainActivity.upArrow() = supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0

    private fun MainActivity.view(id: Int) = findViewById<View>(id)

    @Test
    fun firstRunDownloadsTheListAndOpensSearch() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val statuses = mutableListOf<String>()
        var refreshScreen = listOf<Any>()
        // The Refresh screen is read as it opens: the download may end while setup() runs the looper.
        controller.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f !is RefreshFragment) return
                v.findViewById<TextView>(R.id.statusTv).doOnTextChanged { text, _, _, _ -> statuses.add(text.toString()) }
                val activity = f.requireActivity() as MainActivity
                refreshScreen = listOf(activity.title, activity.upArrow(), v.findViewById<View>(R.id.cancelBtn).visibility, activity.view(R.id.dictSp).visibility)
            }
        }, false)
        val activity = controller.setup().get()
        assertEquals(listOf("Refresh dictionaries", false, View.GONE, View.GONE), refreshScreen)

        idleUntil { activity.screen() is SearchFragment }
        assertEquals(listOf("Downloading…", "Configuring…", "Saving…", "Done"), statuses)
        assertEquals(listOf("English", "French"), activity.dictModel.dictionaries.map { it.language })
        assertEquals("en", activity.dictModel.dictionary!!.code)
        assertEquals("Search", activity.title)
    }

    @Test
    fun failedDownloadShowsTheErrorAndTryAgainRetries() {
        ZenleVanClient.site = down
        val activity = launch()
        idleUntil { activity.view(R.id.tryAgainBtn).visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.statusTv).text.startsWith("Failed to connect"))
        assertEquals(View.GONE, activity.view(R.id.cProgress).visibility)
        assertTrue(activity.dictModel.dictionaries.isEmpty())

        ZenleVanClient.site = site.address
        activity.view(R.id.tryAgainBtn).performClick()
        idleUntil { activity.screen() is SearchFragment }
        assertEquals(2, activity.dictModel.dictionaries.size)
    }

    @Test
    fun savedDictionariesAndTheChosenOneOutliveARestart() {
        val first = launch()
        idleUntil { first.screen() is SearchFragment }
        first.findViewById<AppCompatSpinner>(R.id.dictSp).setSelection(1)
        idleUntil { first.dictModel.dictionary!!.code == "fr" }

        val second = launch()
        assertTrue(second.screen() is SearchFragment)
        idleUntil { second.findViewById<AppCompatSpinner>(R.id.dictSp).selectedItemPosition == 1 }
        assertEquals("French", (second.findViewById<AppCompatSpinner>(R.id.dictSp).selectedView as TextView).text)
    }

    @Test
    fun settingsRefreshesTheListWithUpArrowAndCancel() {
        val activity = launch()
        idleUntil { activity.screen() is SearchFragment }
        repeat(2) {
            shadowOf(activity).clickMenuItem(R.id.settings)
            idleUntil { activity.screen() is SettingsFragment }
            assertEquals("Settings", activity.title)
            assertTrue(activity.upArrow())
            assertEquals(View.GONE, activity.view(R.id.dictSp).visibility)

            // Cancel is pressed while the download is still under way.
            activity.view(R.id.refreshBtn).performClick()
            activity.supportFragmentManager.executePendingTransactions()
            val refresh = activity.screen() as RefreshFragment
            assertTrue(activity.upArrow())
            activity.view(R.id.cancelBtn).performClick()
            idleUntil { activity.screen() is SearchFragment }
            assertTrue(refresh.job.isCancelled)
        }
        shadowOf(activity).clickMenuItem(R.id.settings)
        idleUntil { activity.screen() is SettingsFragment }
        activity.view(R.id.refreshBtn).performClick()
        idleUntil { activity.screen() is SearchFragment }
        assertEquals(2, activity.dictModel.dictionaries.size)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backAndUpFollowTheScreens() {
        val activity = launch()
        idleUntil { activity.screen() is SearchFragment }
        (activity.screen() as SearchFragment).showDefinition("house")
        idleUntil { activity.screen() is ResultsFragment }
        assertTrue(activity.upArrow())
        activity.onSupportNavigateUp()
        idleUntil { activity.screen() is SearchFragment }

        shadowOf(activity).clickMenuItem(R.id.settings)
        idleUntil { activity.screen() is SettingsFragment }
        activity.onBackPressed()
        idleUntil { activity.screen() is SearchFragment }
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
