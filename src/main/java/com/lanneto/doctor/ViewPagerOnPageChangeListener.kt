package com.lanneto.doctor

import androidx.viewpager.widget.ViewPager

/**
 * ViewPager listener with empty callbacks; subclasses override onPageSelected.
 */
abstract class ViewPagerOnPageChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
