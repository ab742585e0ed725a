/*
 * Scrapes a dictionary website over HTTP. suggest parses a JSON list of suggestions, while
 * searchDictionary and fetchDictionaries parse HTML pages into model objects with Jsoup CSS
 * selectors. Every request goes through fetchString, which sends a GET on one shared, lazily
 * created OkHttp client, records the call in the call field, and blocks until the whole body is
 * read. Required page elements are read with !!, so a missing one throws, while optional parts
 * fall back to null or false.
 */
package app.zenlevan

import app.zenlevan.model.Dictionary
import app.zenlevan.model.SearchResult
import com.google.gson.Gson
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import refresh.Entry

object ZenleVanClient {
    /**
     * The client is created on the first request, uses a 10-second connect timeout, and returns
     * redirect responses as they are instead of following them.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder().run {
            followSslRedirects(false)
            followRedirects(false)
            connectTimeout(10, TimeUnit.SECONDS)
            build()
        }
    }
    /**
     * Each request replaces this value before it runs, so it only ever refers to the latest call.
     */
    var call: Call? = null

    /** The site's address; the start command and the tests point it at the stand-in in stubs/. */
    var site = "https://www.zenlevan.com"

    fun suggest(q: String, dict: Dictionary): List<String> {
        val res = fetchString(
            "$site//suggest.php?dict=${dict.code}&query=${URLEncoder.encode(q, "UTF-8")}"
        )
        // The response body must be a JSON array, which is read as a list of strings.
        return Gson().fromJson(res, ArrayList<String>()::class.java)
    }

    fun searchDictionary(query: String, dict: Dictionary, page: Int): SearchResult {
        // URLEncoder encodes spaces as + for form data, so they are turned into %20 for the path
        // segment: "good day" becomes "good%20day".
        val url = "$site/en/${dict.path}/${URLEncoder.encode(query, "UTF-8").replace("+", "%20")}"
        // Page 1 uses the bare URL, while page 3 appends "/3".
        val doc = fetchDocument(if (page > 1) "$url/$page" else url)

        val suggs: List<String> = doc.select(".doyoumean a").map { it.text() }

        val items: List<Entry.Item> = doc.select(".rec-list.results-items .rec-body").map { item ->
            Entry.Item(
                arabic = item.run {
                    Entry.Arabic(
                        term = select(".arabic-term").text(),
                        info = selectFirst(".arabic-info")?.text(),
                        example = selectFirst(".arabic")!!.text(),
                    )
                },
                latin = item.run {
                    Entry.Latin(
                        term = select(".latin-term").text(),
                        example = selectFirst(".latin")!!.text(),
                        term_details = select(".latin .term-info").text(),
                        part = try {
                            // Keeps only the first bracketed match in the term info; if there is
                            // no match or no term-info element, the result is null.
                            selectFirst(".latin .term-info")!!.text().let {
                                Regex("\\[.+\\w.\\w.+\\]", RegexOption.IGNORE_CASE)
                                    .find(it)?.value
                            }
                        } catch (e: Exception) {
                            null
                        },
                        type = select(".article").text(),
                    )
                },
            )
        }
        // More pages are assumed unless the last pagination item holds a disabled span, and any
        // failure of this lookup counts as no more pages.
        val canLoadMore = try {
            !doc.select(".pagination li").last().select("span").any { it.hasClass("disabled") }
        } catch (e: Exception) {
            false
        }
        return SearchResult(suggs, items, canLoadMore)
    }

    fun fetchDictionaries(): List<Dictionary> {
        return fetchDocument(site).select(".lg-submenu a.active")
            .map {
                // Empty class names are dropped, and the second remaining class up to its first
                // hyphen becomes the code, so "dict-flags de-en" gives "de". The language is the
                // link text after its last hyphen, trimmed, and the path is the href up to its
                // first slash.
                Dictionary(
                    code = it.selectFirst(".dict-flags")!!.let {
                        it.classNames().apply { remove("") }.elementAt(1)
                            .split("-").first()
                    },
                    language = it.text().split("-").last().trim(),
                    path = it.attr("href").split("/").first(),
                )
            }
    }

    private fun fetchDocument(url: String): Document {
        val res = fetchString(url)
        return Jsoup.parse(res)
    }

    private fun fetchString(rawurl: String): String {
        // The ws: and wss: schemes, matched case-insensitively, are rewritten to http: and https:,
        // and any other URL passes through unchanged.
        val url = rawurl.run {
            if (startsWith("ws:", true)) {
                "http:${substring(3)}"
            } else if (startsWith("wss:", true)) {
                "https:${substring(4)}"
            } else this
        }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:78.0) Gecko/20100101 Firefox/78.0")
            .build()
        call = httpClient.newCall(request)
        // Executes synchronously on the calling thread and reads the whole body into a string; a
        // null body makes the !! throw.
        return call!!.execute().body!!.string()
    }
}
