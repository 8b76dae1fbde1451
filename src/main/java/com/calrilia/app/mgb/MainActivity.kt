/*
 * Runs a four-tab screen (home, work, position, my) over a pager, where each tab click, or a call
 * to openWork or openMy, follows the same steps. It resets the previously checked tab's icon
 * through uncheckedAll, shows the new tab's checked icon and animation, stores its index in
 * checked, and moves the pager to the matching page. Because uncheckedAll reads checked, it has to
 * run before checked is overwritten. init builds the pager's fragments once, at the end of
 * initView, and keeps references to the position and my fragments so the tab handlers can call
 * into them.
 */
package com.calrilia.app.mgb

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.calrilia.app.mgb.adapter.MainFragmentPageAdapter
import com.calrilia.app.mgb.fragment.HomeFragment
import com.calrilia.app.mgb.fragment.MyFragment
import com.calrilia.app.mgb.fragment.PositionFragment
import com.calrilia.app.mgb.fragment.TaskFragment
import com.calrilia.app.mgb.view.NoScrollViewPager
import com.calrilia.app.mgb.view.TabItem

class MainActivity : BaseActivity() {

    override fun setContentLayout(): Int {
        return R.layout.activity_main
    }

    /**
     * Index of the tab whose icon is shown as checked, from 0 for home to 3 for my. It starts at 0
     * to match the pager page that init selects first.
     */
    private var checked:Int = 0
    /**
     * Stays null until init runs at the end of initView, and the handlers reach it only through
     * safe calls.
     */
    private var myFragment:MyFragment? = null
    private var positionFragment:PositionFragment? = null
    override fun initView() {
        findViewById<TabItem>(R.id.main_tab_item_home).setOnClickListener {
            uncheckedAll()
            findViewById<TabItem>(R.id.main_tab_item_home).setImageResource(R.mipmap.main_tab_item_home_checked)
            findViewById<TabItem>(R.id.main_tab_item_home).StartAnimation()
            checked = 0
            findViewById<NoScrollViewPager>(R.id.main_pager).currentItem = 0
        }
        findViewById<TabItem>(R.id.main_tab_item_work).setOnClickListener {
            uncheckedAll()
            findViewById<TabItem>(R.id.main_tab_item_work).setImageResource(R.mipmap.main_tab_item_work_checked)
            findViewById<TabItem>(R.id.main_tab_item_work).StartAnimation()
            checked = 1
            findViewById<NoScrollViewPager>(R.id.main_pager).currentItem = 1
        }
        findViewById<TabItem>(R.id.main_tab_item_position).setOnClickListener {
            uncheckedAll()
            findViewById<TabItem>(R.id.main_tab_item_position).setImageResource(R.mipmap.main_tab_item_position_checked)
            findViewById<TabItem>(R.id.main_tab_item_position).StartAnimation()
            checked = 2
            findViewById<NoScrollViewPager>(R.id.main_pager).currentItem = 2
            // Selecting the position tab calls init on its fragment every time, including when
            // that tab is already selected.
            positionFragment?.init()
        }
        findViewById<TabItem>(R.id.main_tab_item_my).setOnClickListener {
            uncheckedAll()
            findViewById<TabItem>(R.id.main_tab_item_my).setImageResource(R.mipmap.main_tab_item_my_checked)
            findViewById<TabItem>(R.id.main_tab_item_my).StartAnimation()
            checked = 3
            findViewById<NoScrollViewPager>(R.id.main_pager).currentItem = 3
            // loginVerify runs each time the my tab is shown, whether from this click or from
            // openMy.
            myFragment?.loginVerify()
        }
        // init runs after the listeners are attached, so it sets up the adapter before any tab can
        // change the page.
        init()
    }

    /**
     * Repeats the work tab's click handler for callers outside this activity's listeners.
     */
    fun openWork(){
        uncheckedAll()
        findViewById<TabItem>(R.id.main_tab_item_work).setImageResource(R.mipmap.main_tab_item_work_checked)
        findViewById<TabItem>(R.id.main_tab_item_work).StartAnimation()
        checked = 1
        findViewById<NoScrollViewPager>(R.id.main_pager).currentItem = 1
    }

    /**
     * Repeats the my tab's click handler, including the loginVerify call.
     */
    fun openMy(){
        uncheckedAll()
        findViewById<TabItem>(R.id.main_tab_item_my).setImageResource(R.mipmap.main_tab_item_my_checked)
        findViewById<TabItem>(R.id.main_tab_item_my).StartAnimation()
        checked = 3
        findViewById<NoScrollViewPager>(R.id.main_pager).currentItem = 3
        myFragment?.loginVerify()
    }

    private fun init(){

        val fragments: MutableList<Fragment> = ArrayList()
        // After a recreation the pager shows the fragments the manager restored, so those are reused.
        val restored = supportFragmentManager.fragments
        // The order of these adds fixes pager positions 0 to 3, which must match the indices the
        // tab handlers use. For example, if only a HomeFragment and a MyFragment were restored,
        // those two are reused and new Task and Position fragments are created.
        fragments.add(restored.filterIsInstance<HomeFragment>().firstOrNull() ?: HomeFragment())
        fragments.add(restored.filterIsInstance<TaskFragment>().firstOrNull() ?: TaskFragment())
        positionFragment = restored.filterIsInstance<PositionFragment>().firstOrNull() ?: PositionFragment()
        fragments.add(positionFragment!!)
        myFragment = restored.filterIsInstance<MyFragment>().firstOrNull() ?: MyFragment()
        fragments.add(myFragment!!)


        // With this behavior flag, only the page on screen is resumed; the other pages stay at
        // most started.
        val adapter = MainFragmentPageAdapter(
            fragments,
            supportFragmentManager,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        )
        findViewById<NoScrollViewPager>(R.id.main_pager).adapter = adapter
        findViewById<NoScrollViewPager>(R.id.main_pager).currentItem = 0
        // A limit of 4 covers every other page from any position, so all four fragments stay
        // attached as the user switches tabs.
        findViewById<NoScrollViewPager>(R.id.main_pager).offscreenPageLimit = 4
    }

    private fun uncheckedAll(){
        // The when has no else branch, so a checked value outside 0 to 3 resets no icon.
        when(checked){
            0->findViewById<TabItem>(R.id.main_tab_item_home).setImageResource(R.mipmap.main_tab_item_home_unchecked)
            1->findViewById<TabItem>(R.id.main_tab_item_work).setImageResource(R.mipmap.main_tab_item_work_unchecked)
            2->findViewById<TabItem>(R.id.main_tab_item_position).setImageResource(R.mipmap.main_tab_item_position_unchecked)
            3->findViewById<TabItem>(R.id.main_tab_item_my).setImageResource(R.mipmap.main_tab_item_my_unchecked)
        }
    }
}
