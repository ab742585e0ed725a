package app.zenlevan

import android.content.Context
import app.zenlevan.model.Dictionary
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The downloaded dictionaries and the chosen one, kept in SharedPreferences across restarts. */
class DictViewModel(context: Context) {
    private val preferences = context.getSharedPreferences("dictionaries", Context.MODE_PRIVATE)
    private val gson = Gson()

    val dictionaries: List<Dictionary>
        get() = gson.fromJson(preferences.getString("dictionaries", "[]"), object : TypeToken<List<Dictionary>>() {}.type)

    val dictionary: Dictionary?
        get() = gson.fromJson(preferences.getString("dictionary", null), Dictionary::class.java)

    fun selectDictionary(dictionary: Dictionary) =
        preferences.edit().putString("dictionary", gson.toJson(dictionary)).apply()

    fun saveItems(items: List<Dictionary>) =
        preferences.edit().putString("dictionaries", gson.toJson(items)).apply()
}
