package refresh

/** A dictionary entry: the base of ResultsFragment's Word and Root, and the two sides the site gives. */
open class Entry(word: String, root: String, val meaning: String) {
    class Item(val arabic: Arabic, val latin: Latin)

    class Arabic(val term: String, val info: String?, val example: String)

    class Latin(val term: String, val example: String, val term_details: String, val part: String?, val type: String)
}
