package app.zenlevan.model

/**
 * One dictionary of the site: code names it to suggest.php, path to the result pages, and language
 * is the label the spinner shows.
 */
data class Dictionary(val code: String, val language: String, val path: String)
