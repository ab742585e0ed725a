package app.zenlevan.model

import refresh.Entry
import refresh.ResultsFragment

/** One page of results: the "did you mean" words, the entries, and whether more pages follow. */
class SearchResult(val suggestions: List<String>, val items: List<Entry.Item>, val hasMore: Boolean) {
    // One row per entry: its Root from the Arabic side, its Word from the Latin side.
    val blocks: List<ResultsFragment.Block>
        get() = items.map {
            ResultsFragment.WordBlock(
                ResultsFragment.Root(it.arabic.term, it.arabic.info ?: "", it.arabic.term),
                ResultsFragment.Word(it.latin.term, it.latin.term_details, it.latin.type, it.latin.part ?: "", it.latin.term),
            )
        }
}
