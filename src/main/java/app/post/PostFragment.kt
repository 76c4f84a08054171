/*
 * Shows a two-page ViewPager2 fed by SuitPagerAdapter and linked to a TabLayout. onCreateView
 * inflates the layout, styles the pager's inner RecyclerView, picks the starting page from the
 * "type" argument and only then attaches TabLayoutMediator and registers this fragment as tab
 * listener. Selecting a tab moves the pager, and releaseAdapter asks the adapter to refresh its
 * pages.
 */
package app.post

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.adapter.SuitPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.callavex.body.builder.photo.suit.editor.R
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils
import com.callavex.body.builder.photo.suit.editor.utils.RecyclerStyler

class PostFragment : Fragment(), TabLayout.OnTabSelectedListener {
    private var rootView: View? = null
    private var pager: ViewPager2? = null
    private var adapter: SuitPagerAdapter? = null
    /**
     * Created once per fragment instance and passed to each adapter built in onCreateView, so it
     * outlives view recreation.
     */
    private val savedArgs = Bundle()

    // ViewPager2 hosts its pages in an internal RecyclerView at child index 0
    fun ViewPager2.getRecyclerView(): RecyclerView {
        return this[0] as RecyclerView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils(requireContext())
    }

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_post, container, false)
        pager = rootView!!.findViewById(R.id.pager)
        if (pager != null) {
            RecyclerStyler.style(pager!!.getRecyclerView())
        }

        adapter = SuitPagerAdapter(2, savedArgs, requireActivity())
        pager?.adapter = adapter
        // With only two pages, a limit of 2 keeps both pages created while either one is shown.
        pager?.offscreenPageLimit = 2

        val bundle = this.arguments
        // Only type 2 opens page 0; a missing bundle, a missing key (default -1) or any other
        // value opens page 1, without animation.
        if (bundle != null && bundle.getInt("type", -1) == 2) {
            pager?.setCurrentItem(0, false)
        } else {
            pager?.setCurrentItem(1, false)
        }

        val tabLayout: TabLayout = rootView!!.findViewById(R.id.tabs)
        tabLayout.setSelectedTabIndicatorColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.black
            )
        )
        // The mediator asks for a title for each adapter position on attach and keeps the tab
        // selection in sync with the pager.
        TabLayoutMediator(tabLayout, pager!!, object : TabLayoutMediator.TabConfigurationStrategy {
            override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                setTabTitle(this@PostFragment, tab, position)
            }
        }).attach()
        tabLayout.addOnTabSelectedListener(this)

        return rootView
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        pager!!.setCurrentItem(tab.position)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    companion object {
        @JvmStatic
        private fun setTabTitle(instance: PostFragment, tab: TabLayout.Tab, position: Int) {
            // Position 0 gets my_post, and every other position gets all.
            tab.text = instance.getString(if (position == 0) R.string.my_post else R.string.all)
        }
    }

    fun releaseAdapter() {
        // Only acts if onCreateView has already built the adapter.
        adapter?.refreshFragments()
    }
}
