package refresh

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import gh.cloneconf.ardicter.MainActivity
import gh.cloneconf.ardicter.R
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : Fragment(R.layout.fragment_settings) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mainActivity = (requireActivity() as MainActivity).also {
            it.title = it.getString(R.string.settings)
            it.enableHomeUp()
            it.hideSettingsIcon()
            it.dictSp.visibility = View.GONE
        }
        refreshBtn.setOnClickListener { mainActivity.showFragment(RefreshFragment()) }
    }
}
