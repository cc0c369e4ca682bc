/*
 * Serves a fixed list of fragments to a ViewPager through FragmentStatePagerAdapter, and each page
 * title is the "DATA" string in that fragment's arguments.
 */
package com.pelvedor.swiftrydedriver.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class PagerAdapter(fm: FragmentManager, private var fragments: List<Fragment>) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val bundle = fragments[position].arguments
        // Returns null when the fragment has no arguments or no DATA entry.
        return bundle?.getString("DATA")
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
