/*
 * Serves a fixed list of fragments to a ViewPager by position, takes the page count from the list
 * size, and passes the behavior flag unchanged to FragmentStatePagerAdapter.
 */
package com.calrilia.app.mgb.adapter

import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class MainFragmentPageAdapter(
    private val list: List<Fragment>,
    fm: FragmentManager,
    behavior: Int
) :
    FragmentStatePagerAdapter(fm, behavior) {
    override fun getItem(position: Int): Fragment {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    // Intentionally left empty
    override fun destroyItem(container: View, position: Int, obj: Any) {}
}
