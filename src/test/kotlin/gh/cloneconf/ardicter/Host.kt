package gh.cloneconf.ardicter

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.zenlevan.ZenleVanClient
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import refresh.SearchFragment
import stubs.ZenleVanSite

/** The host's part, for the tests and the start: launching MainActivity, waiting, reading the screen. */
object Host {
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // A first start: the list is downloaded, then Search opens.
    fun launchSearch(): MainActivity = launch().also { activity -> idleUntil { activity.screen() is SearchFragment } }

    // Runs the main looper, while the app's IO threads talk to the site, until the condition holds.
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "the screen did not change in time" }
            Thread.sleep(10)
        }
    }

    fun MainActivity.screen(): Fragment = supportFragmentManager.fragments.last()

    // The texts shown under the view, in the order of the view tree.
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** A test against the site stand-in, which the app is pointed at. */
abstract class AgainstSite {
    val site = ZenleVanSite()

    // The address of a site that is down: nothing listens there.
    val down by lazy { ZenleVanSite().apply { stop() }.address }

    @Before
    fun pointAtSite() {
        ZenleVanClient.site = site.address
    }

    @After
    fun stopSite() = site.stop()
}
