/*
 * Shows a download screen that fetches the dictionary list from ZenleVanClient, picks the first
 * entry if no dictionary is chosen yet, saves the list through the activity's dictModel and then
 * goes back. onViewCreated sets up the activity's title and buttons, then starts download().
 * download() runs on the IO dispatcher and switches to Main for each view change. onDestroyView
 * cancels the latest job.
 */
package refresh

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.zenlevan.ZenleVanClient
import gh.cloneconf.ardicter.MainActivity
import gh.cloneconf.ardicter.R
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_refresh.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RefreshFragment : Fragment(R.layout.fragment_refresh) {
    companion object {
        const val ZERO = 0
    }

    /**
     * Resolved lazily on first use inside the download coroutine; it is the same dictModel that
     * onViewCreated reads directly.
     */
    val repository by lazy {
        (requireActivity() as MainActivity).run {
            dictModel
        }
    }

    lateinit var job: Job

    override fun onDestroyView() {
        super.onDestroyView()
        // The job writes to this view, so it ends with it; download() has run in onViewCreated, so
        // job is set.
        job.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mainActivity = (requireActivity() as MainActivity).also {
            it.title = it.getString(R.string.refresh)
            it.hideSettingsIcon()
            it.dictSp.visibility = View.GONE
        }

        // With no dictionaries saved there is nothing to return to, so both the up arrow and the
        // cancel button are hidden.
        if (mainActivity.dictModel.dictionaries.isEmpty()) {
            mainActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            cancelBtn.visibility = View.GONE
        } else {
            mainActivity.enableHomeUp()
            cancelBtn.visibility = View.VISIBLE
            cancelBtn.setOnClickListener {
                requireActivity().onBackPressed()
            }
        }

        // Each retry launches a new job and replaces the reference, so onDestroyView cancels only
        // the latest one.
        tryAgainBtn.setOnClickListener { download() }
        download()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun download() {
        job = lifecycleScope.launch(Dispatchers.IO) {
            try {
                withContext(Dispatchers.Main) {
                    cProgress.visibility = View.VISIBLE
                    statusTv.text = getString(R.string.downloading)
                    tryAgainBtn.visibility = View.GONE
                }

                val items = ZenleVanClient.fetchDictionaries()

                // A dictionary is chosen only on the first run; an empty list makes first() throw,
                // which reaches the catch block and shows its message.
                if (repository.dictionary == null) {
                    withContext(Dispatchers.Main) {
                        statusTv.text = getString(R.string.configuring)
                    }

                    repository.selectDictionary(items.first())
                }

                withContext(Dispatchers.Main) {
                    // Cancel is hidden once saving starts, so from here the screen either finishes
                    // or shows an error.
                    cancelBtn.visibility = View.GONE
                    statusTv.text = getString(R.string.saving)
                }

                repository.saveItems(items)

                withContext(Dispatchers.Main) {
                    statusTv.text = getString(R.string.done)
                }

                // Blocks this IO thread for half a second so the done text stays visible before
                // the screen leaves.
                SystemClock.sleep(500)

                withContext(Dispatchers.Main) {
                    requireActivity().onBackPressed()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    statusTv.text = e.message
                    tryAgainBtn.visibility = View.VISIBLE
                    cProgress.visibility = View.GONE
                }
            }
        }
    }
}
