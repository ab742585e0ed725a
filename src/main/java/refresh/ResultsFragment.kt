package refresh

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.view.setPadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.zenlevan.ZenleVanClient
import app.zenlevan.DictViewModel
import app.zenlevan.model.Dictionary
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import gh.cloneconf.ardicter.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows search results for the word in its arguments as a RecyclerView of blocks. download fills
 * the adapter's block list one page at a time, and the scroll listener asks for the next page once
 * the last row is fully visible and more results were reported.
 */
class ResultsFragment : Fragment(gh.cloneconf.ardicter.R.layout.fragment_results) {
    // Page of results fetched next; the first page also shows the loading block and suggestions
    var page = 1

    /**
     * Read from the "word" argument on first use. The fragment must be created with that argument
     * set, as SuggestionClick does, or the !! throws.
     */
    private val word: String by lazy {
        requireArguments().getString("word")!!
    }

    /**
     * Taken from the view model at each download, so every page fetch uses whichever dictionary is
     * selected at that moment.
     */
    private lateinit var dict: Dictionary
    /**
     * Reached through the host activity, so the cast throws if the fragment is hosted by anything
     * but MainActivity.
     */
    private val repository: DictViewModel by lazy { (requireActivity() as MainActivity).dictModel }
    /**
     * Held by the fragment rather than the view, so the block list outlives a destroyed view and
     * onViewCreated can reattach it without fetching again.
     */
    val adapter: BlocksAdapter by lazy { BlocksAdapter() }
    /**
     * Kept so that a new download or onDestroy can cancel the fetch in flight.
     */
    private var downloadJob: Job? = null
    /**
     * Created once, so the instance that onViewCreated adds is the same one that onDestroyView
     * removes.
     */
    private val scrollListener by lazy { ScrollListener(this) }

    /**
     * Set before the coroutine starts and cleared only after the adapter is notified. While it is
     * true, download returns at once, so repeated scroll callbacks don't start overlapping
     * fetches.
     */
    var isLoading = false
    /**
     * Copied from the last successful response. The scroll listener fetches again only while this
     * is true.
     */
    var hasMoreResults = false
    /**
     * Stops a pending page fetch when the fragment itself goes away, not just its view.
     */
    override fun onDestroy() {
        super.onDestroy()
        downloadJob?.cancel()
    }

    // The listener sits on the window's tree observer, which outlives this view.
    override fun onDestroyView() {
        requireView().findViewById<RecyclerView>(gh.cloneconf.ardicter.R.id.blocksRv).viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        super.onDestroyView()
    }

    /**
     * Sets the toolbar for this word, then attaches the adapter and listener each time a view is
     * made. It fetches only when no blocks exist yet, so a view rebuilt from the back stack keeps
     * the pages already shown.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (requireActivity() as MainActivity).apply {
            title = word
            enableHomeUp()
            showDictSpinner()
            showSettingsIcon()
        }
        view.findViewById<RecyclerView>(gh.cloneconf.ardicter.R.id.blocksRv).adapter = adapter
        view.findViewById<RecyclerView>(gh.cloneconf.ardicter.R.id.blocksRv)
            .viewTreeObserver.addOnScrollChangedListener(scrollListener)
        if (adapter.blocks.isEmpty()) {
            download()
        }
    }

    /**
     * Page 1 gets its LoadingBlock here; later pages rely on the one left at the end by the
     * previous success or added by RetryClick. Example: page 1 returns 2 suggestions, 3 blocks and
     * hasMore, so [Loading] becomes [Suggestions, B1, B2, B3, Loading] and page becomes 2.
     */
    fun download() {
        if (isLoading) return
        isLoading = true
        if (page == 1) {
            adapter.blocks.add(LoadingBlock())
        }
        dict = repository.dictionary!!
        downloadJob?.cancel()
        downloadJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = ZenleVanClient.searchDictionary(word, dict, page)
                withContext(Dispatchers.Main) {
                    // Assumes the last block is the loading row for this page.
                    adapter.blocks.removeLast()
                    if (response.suggestions.isNotEmpty()) {
                        // Suggestions appear only above the first page, even if later pages return
                        // some.
                        if (page == 1)
                            adapter.blocks.add(SuggestionsBlock(response.suggestions))
                    }
                    response.blocks.forEach { adapter.blocks.add(it) }
                    hasMoreResults = response.hasMore
                    if (hasMoreResults) {
                        adapter.blocks.add(LoadingBlock())
                        page++
                    }
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    if (adapter.blocks.last() is LoadingBlock) {
                        adapter.blocks.removeLast()
                    }
                    adapter.blocks.add(ErrorBlock(ex.toString()))
                }
            }
            // The whole list is notified once, after either branch.
            withContext(Dispatchers.Main) {
                adapter.notifyDataSetChanged()
            }
            isLoading = false
        }
    }

    /**
     * Base of every row. type is the adapter's view type, one of the companion constants.
     */
    open class Block(val type: Int)

    /**
     * Its row shows the word's meaning and the root's meaning.
     */
    class WordBlock(val root: Root, val word: Word) : Block(WORD_BLOCK)

    class LoadingBlock : Block(LOADING_BLOCK)

    class Word(word: String, root: String, marker: String, link: String, meaning: String) : Entry(marker, link, meaning)

    class Root(word: String, root: String, meaning: String) : Entry(word, root, meaning)

    class SuggestionsBlock(val suggestions: List<String>) : Block(SUGGESTIONS_BLOCK)

    class ErrorBlock(val message: String) : Block(ERROR_BLOCK)

    /**
     * Each suggestion button opens a new ResultsFragment for that suggestion through the activity.
     */
    inner class SuggestionClick(private val word: String) : View.OnClickListener {
        override fun onClick(v: View) {
            val frag = ResultsFragment()
            frag.arguments = Bundle().apply { putString("word", word) }
            (requireActivity() as MainActivity).showFragment(frag)
        }
    }

    /**
     * It hangs on the window's tree observer, so it fires on any scroll change there. It fetches
     * only when the last adapter position is fully visible. Example: with 10 items, a last visible
     * position of 9 goes on, while 8 returns.
     */
    inner class ScrollListener(private val fragment: ResultsFragment) : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            // Returns quietly when the view is gone or the layout manager is not linear.
            val lm = fragment.view?.findViewById<RecyclerView>(gh.cloneconf.ardicter.R.id.blocksRv)
                ?.layoutManager as? LinearLayoutManager ?: return
            val last = lm.findLastCompletelyVisibleItemPosition()
            if (last < adapter.itemCount - 1) {
                return
            }
            if (hasMoreResults && !isLoading) {
                fragment.download()
            }
        }
    }

    /**
     * Fades the button out, and only when the animation ends does it swap the error row and fetch
     * again.
     */
    inner class RetryClick(private val fragment: ResultsFragment) : View.OnClickListener {
        override fun onClick(v: View) {
            v.animate().alpha(0f).withEndAction {
                // onBindViewHolder enables the button again when the row is bound anew.
                v.isEnabled = false
                if (adapter.blocks.last() is ErrorBlock) {
                    adapter.blocks.removeLast()
                }
                // The first page adds its own loading block
                if (page != 1) {
                    adapter.blocks.add(LoadingBlock())
                }
                fragment.download()
            }
        }
    }

    /**
     * Each block's type picks the row layout. Binding reads the block at that position and casts
     * it to the class that type belongs to.
     */
    inner class BlocksAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val blocks = arrayListOf<Block>()
        override fun getItemViewType(position: Int): Int {
            return blocks[position].type
        }

        /**
         * Any view type other than the three named here, LOADING_BLOCK included, gets the progress
         * row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            WORD_BLOCK -> WordHolder(layoutInflater.inflate(gh.cloneconf.ardicter.R.layout.word_item, parent, false))
            SUGGESTIONS_BLOCK -> SuggestionsHolder(layoutInflater.inflate(gh.cloneconf.ardicter.R.layout.suggestions_block, parent, false))
            ERROR_BLOCK -> ErrorHolder(layoutInflater.inflate(gh.cloneconf.ardicter.R.layout.error_item, parent, false))
            else -> LoadingHolder(layoutInflater.inflate(gh.cloneconf.ardicter.R.layout.progress_view, parent, false))
        }

        override fun getItemCount(): Int {
            return blocks.size
        }

        /**
         * Loading rows need no binding.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val block = blocks[position]
            when (holder) {
                is SuggestionsHolder -> {
                    // Buttons are added once per holder. A filled holder skips binding and keeps
                    // the buttons it was first given.
                    if (holder.populated) return
                    val suggestions = (block as SuggestionsBlock).suggestions
                    holder.suggestionsLayout.apply {
                        flexWrap = FlexWrap.WRAP
                        setPadding(10)
                    }
                    suggestions.forEach {
                        // Inflated with no parent and added to the flexbox below.
                        val view = layoutInflater.inflate(gh.cloneconf.ardicter.R.layout.suggestion_block, null)
                        view.findViewById<MaterialButton>(gh.cloneconf.ardicter.R.id.btn).apply {
                            text = it
                            setOnClickListener(SuggestionClick(it))
                        }
                        holder.suggestionsLayout.addView(view)
                    }
                    holder.populated = true
                }
                is WordHolder -> {
                    // Safe only because WORD_BLOCK is used by WordBlock alone, so this holder only
                    // ever meets that block class.
                    block as WordBlock
                    holder.apply {
                        latinText.text = block.word.meaning
                        arabicText.text = block.root.meaning
                    }
                }
                is ErrorHolder -> {
                    block as ErrorBlock
                    holder.apply {
                        errorText.text = block.message
                        // A recycled row keeps the button that RetryClick faded out and disabled.
                        itemView.findViewById<MaterialButton>(gh.cloneconf.ardicter.R.id.tryAgainBtn).apply { alpha = 1f; isEnabled = true }
                    }
                }
            }
        }

        /**
         * populated records that the flexbox already holds the suggestion buttons.
         */
        inner class SuggestionsHolder(view: View) : RecyclerView.ViewHolder(view) {
            val suggestionsLayout = view.findViewById<FlexboxLayout>(gh.cloneconf.ardicter.R.id.flexBox)
            var populated = false
        }


        inner class WordHolder(view: View) : RecyclerView.ViewHolder(view) {
            val latinText = view.findViewById<TextView>(gh.cloneconf.ardicter.R.id.latinTv)
            val arabicText = view.findViewById<TextView>(gh.cloneconf.ardicter.R.id.arabicTv)
        }

        inner class LoadingHolder(view: View) : RecyclerView.ViewHolder(view)

        inner class ErrorHolder(view: View) : RecyclerView.ViewHolder(view) {
            val errorText = view.findViewById<TextView>(gh.cloneconf.ardicter.R.id.errorTv)

            /**
             * Set once per holder. RetryClick reads the fragment's list at click time, so it acts
             * on whatever error row the holder shows.
             */
            init {
                view.findViewById<MaterialButton>(gh.cloneconf.ardicter.R.id.tryAgainBtn).apply {
                    setOnClickListener(RetryClick(this@ResultsFragment))
                }
            }
        }

    }

    /**
     * View type ids for the blocks. The adapter needs only that they differ from one another.
     */
    companion object {
        const val DEFAULT_MODE = 0
        const val LOADING_BLOCK = 233
        const val WORD_BLOCK = 112
        const val SUGGESTIONS_BLOCK = 712
        const val ERROR_BLOCK = 333
    }

}
