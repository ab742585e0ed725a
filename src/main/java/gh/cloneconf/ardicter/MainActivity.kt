/*
 * Hosts a toolbar with a dictionary spinner and a container whose fragments are swapped by
 * showFragment, each swap pushed onto the back stack. On first creation it shows the search screen
 * if dictionaries exist, else the refresh screen. Picking a dictionary updates the view model and
 * re-runs the visible search or results fragment. Back and toolbar-up share one routine.
 */
package gh.cloneconf.ardicter

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.zenlevan.DictViewModel
import app.zenlevan.model.Dictionary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import refresh.RefreshFragment
import refresh.ResultsFragment
import refresh.SearchFragment
import refresh.SettingsFragment

class MainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    /**
     * Created on first access with this activity passed in; both onCreate and the spinner callback
     * reach it.
     */
    val dictModel by lazy { DictViewModel(this) }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount < 1) {
            // With an empty back stack, only the refresh screen is redirected to search; anything
            // else falls through to finish.
            if (supportFragmentManager.fragments.last() is RefreshFragment) {
                showFragment(SearchFragment())
                return
            }
        } else {
            val fragment = supportFragmentManager.fragments.last()
            if (fragment !is SearchFragment) {
                if (fragment is RefreshFragment) {
                    showFragment(SearchFragment())
                    return
                }
                // Screens other than search and refresh are left by popping the back stack.
                supportFragmentManager.popBackStack()
                return
            }
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<AppCompatSpinner>(R.id.dictSp).onItemSelectedListener = this
        // After recreation the fragment manager restores the previous fragments, so a new one is
        // only added on first creation.
        if (savedInstanceState != null) return
        if (!dictModel.dictionaries.isEmpty())
            showFragment(SearchFragment())
        else
            showFragment(RefreshFragment())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val entries = (findViewById<AppCompatSpinner>(R.id.dictSp).adapter as DictAdapter)
            .entries
        dictModel.selectDictionary(entries[position])
        val fragment = supportFragmentManager.fragments.last()
        if (fragment is SearchFragment) {
            val searchEd = fragment.view?.findViewById<EditText>(R.id.searchEd)!!
            val text = searchEd.text.toString()
            if (text.length > 0) {
                // Clearing and re-setting the same text fires text-change callbacks again for the
                // newly selected dictionary, and the cursor is put back at the end.
                searchEd.text.clear()
                searchEd.setText(text)
                searchEd.setSelection(text.length)
            }
        } else if (fragment is ResultsFragment) {
            // Paging state is reset to page 1 and the list emptied before download fetches results
            // for the new dictionary.
            fragment.page = 1
            fragment.hasMoreResults = false
            fragment.isLoading = false
            fragment.adapter.blocks.clear()
            fragment.adapter.notifyDataSetChanged()
            fragment.download()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.settings) return false
        showFragment(SettingsFragment())
        return true
    }

    override fun onSupportNavigateUp() = run {
        onBackPressed()
        true
    }

    /**
     * Every screen change uses replace plus addToBackStack, which is why onBackPressed usually
     * sees at least one back stack entry.
     */
    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fContainer, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun enableHomeUp() = supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    fun showDictSpinner() { findViewById<AppCompatSpinner>(R.id.dictSp).visibility = View.VISIBLE }

    /**
     * The call fails, and the failure is ignored, while the settings item is not in the toolbar
     * menu yet.
     */
    fun showSettingsIcon() {
        try {
            findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.settings).setVisible(true)
        } catch (e: Exception) {}
    }

    // Retries on the main thread until the toolbar menu item can be hidden.
    fun hideSettingsIcon() {
        // Each attempt hops to the main thread, since views may only be touched there; the loop
        // ends on the first attempt that doesn't throw.
        lifecycleScope.launch(Dispatchers.IO) {
            while (true) {
                try {
                    withContext(Dispatchers.Main) { findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.settings).setVisible(false) }
                    break
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Labels each dictionary by its language. getDropDownView inflates a fresh row on every call,
     * and getView shows that same row.
     */
    inner class DictAdapter(val entries: List<Dictionary>) : ArrayAdapter<Dictionary?>(this@MainActivity, R.layout.spinner_item, entries) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
            layoutInflater.inflate(R.layout.spinner_item, null).apply {
                findViewById<TextView>(R.id.text1).text = entries[position].language
            }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = getDropDownView(position, convertView, parent)
    }
}
