/*
 * A search screen that looks up suggestions as the user types and lists them under the field. Each
 * edit to the field cancels the running lookup and starts a new one on the IO dispatcher, using
 * the dictionary held by the host MainActivity, then posts the results to a shared list adapter on
 * the main thread. A status image shows idle, loading, done or network failure. Pressing the
 * keyboard action or tapping a suggestion opens a ResultsFragment with the word under the "word"
 * argument. Pausing clears the field and the list and hides the keyboard, and resuming focuses the
 * field and shows the keyboard again.
 */
package refresh

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.zenlevan.ZenleVanClient
import gh.cloneconf.ardicter.MainActivity
import gh.cloneconf.ardicter.R
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_search.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchFragment: Fragment(R.layout.fragment_search), TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

    /**
     * Lazy, so the activity is only looked up after the fragment is attached.
     */
    private val dictModel by lazy {
        (requireActivity() as MainActivity).dictModel
    }
    /**
     * Holds the latest suggestion lookup, so the next keystroke can cancel it before its results
     * reach the list.
     */
    private var searchJob: Job? = null
    /**
     * Lazy because requireContext only works once attached; onPause, onTextChanged and the list
     * view all share this one adapter.
     */
    val adapterLazy = lazy { ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1) }
    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onPause() {
        super.onPause()
        // Clearing the text fires onTextChanged with an empty query, which cancels any pending
        // lookup and resets the icon to the smile.
        searchEd.text.clear()
        getSuggestionAdapter().clear()
        val inputManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(searchEd.windowToken, 0)
    }

    override fun onResume() {
        super.onResume()
        if (searchEd.requestFocus()) {
            val inputManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(searchEd, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireActivity() as MainActivity).let { mainAct ->
            mainAct.title = mainAct.getString(R.string.search)
            mainAct.supportActionBar!!.setDisplayHomeAsUpEnabled(false)

            mainAct.showSettingsIcon()

            mainAct.showDictSpinner()
            // The spinner adapter is built only once per activity, so returning to this screen
            // keeps the current selection. The selection is matched by code: if the selected
            // dictionary's code equals that of the third entry, position 2 is selected.
            if (mainAct.dictSp.adapter==null) {
                val dicts = mainAct.dictModel.dictionaries
                mainAct.dictSp.adapter = mainAct.DictAdapter(dicts)
                val selected = mainAct.dictModel.dictionary!!
                dicts.forEachIndexed { position, currentDict ->
                    if (currentDict.code == selected.code)
                        mainAct.dictSp.setSelection(position)
                }
            }
        }
        searchEd.addTextChangedListener(this)
        searchEd.setOnEditorActionListener(this)
        suggestionsLv.adapter = getSuggestionAdapter()
        suggestionsLv.setOnItemClickListener(this)
    }

    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Any editor action, including a plain Enter key event, searches the whole field text;
        // returning true consumes the action.
        showDefinition(searchEd.text.toString())
        return true
    }


    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        val query = text.toString()
        // cancel the previous search
        searchJob?.cancel()
        if (query.isEmpty()) {
            getSuggestionAdapter().clear()
            statusIv.setImageResource(R.drawable.ic_smile)
            return
        }
        statusIv.setImageResource(R.drawable.ic_hourglass)
        // The network call runs on IO, and every view update switches back to Main.
        searchJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val suggestions =
                    ZenleVanClient.suggest(query, dictModel.dictionary!!)
                withContext(Dispatchers.Main) {
                    statusIv.setImageResource(R.drawable.ic_check)
                    getSuggestionAdapter().clear()
                    getSuggestionAdapter().addAll(suggestions)
                }
            } catch (e: Exception) {
                // Timeouts and unknown hosts show the wifi-off icon, and anything else shows the
                // empty icon. A cancelled job also lands in the outer catch. withContext then
                // throws again, and the inner catch swallows that, so no icon is set.
                try {
                    withContext(Dispatchers.Main) {
                        var icon = R.drawable.ic_empty
                        when (e) {
                            is SocketTimeoutException,
                            is UnknownHostException ->
                                icon = R.drawable.ic_wifi_off
                            is NullPointerException -> {}
                        }
                        statusIv.setImageResource(icon)
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

    override fun afterTextChanged(editable: Editable?) {}
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    fun getSuggestionAdapter() : ArrayAdapter<String> {
        return adapterLazy.value
    }

    fun showDefinition(word: String) {
        // An empty word opens nothing.
        if (word.isEmpty()) return
        val mainAct = (requireActivity() as MainActivity)
        val frag = ResultsFragment()
        frag.arguments = Bundle().apply { putString("word", word) }
        mainAct.showFragment(frag)
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Reads the row's own text, which works because simple_list_item_1 rows are TextViews.
        showDefinition((view as TextView).text.toString())
    }
}
