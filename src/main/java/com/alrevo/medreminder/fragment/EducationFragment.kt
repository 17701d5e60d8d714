/*
 * Hosts the education section as swipeable pages under a tab bar. The view pager gets an
 * EducationPageAdapter built on the child fragment manager, and the tab layout takes its tabs and
 * titles from that pager.
 */
package com.alrevo.medreminder.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.alrevo.medreminder.R
import com.google.android.material.tabs.TabLayout

class EducationFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_education, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // The child fragment manager keeps the page fragments nested under this fragment rather
        // than the activity.
        val adapter = EducationPageAdapter(childFragmentManager)
        view?.findViewById<ViewPager>(R.id.viewpager)!!.adapter = adapter
        view?.findViewById<TabLayout>(R.id.tab)!!.setupWithViewPager(view?.findViewById(R.id.viewpager))

    }
}
