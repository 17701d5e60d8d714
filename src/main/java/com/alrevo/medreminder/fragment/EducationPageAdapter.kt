/*
 * Maps the education pager's eight positions to article list fragments and tab titles. Position 0
 * is the recommended list with tag code 0, and positions 1 to 7 use the TagEnum codes in
 * declaration order. Only the page on screen is resumed.
 */
package com.alrevo.medreminder.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class EducationPageAdapter (fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * These codes travel through the fragment arguments to Repo; OTHER uses 99, not 7.
     */
    enum class TagEnum(val code: Int){
        BREAST(1),
        MOTHERBABY(2),
        DIABETES(3),
        RECOVERY(4),
        CHD(5),
        AORTA(6),
        OTHER(99),
    }

    /**
     * The order must match the positions in getItem, and the size sets the page count.
     */
    private val titles = listOf("推荐", "乳腺", "母婴", "糖尿病", "康复", "冠心病", "主动脉疾病", "其他")

    override fun getItem(position: Int): Fragment {
        return when(position){
            0 -> EducationArticleListFragment.newInstance(0)
            1 -> EducationArticleListFragment.newInstance(TagEnum.BREAST.code)
            2 -> EducationArticleListFragment.newInstance(TagEnum.MOTHERBABY.code)
            3 -> EducationArticleListFragment.newInstance(TagEnum.DIABETES.code)
            4 -> EducationArticleListFragment.newInstance(TagEnum.RECOVERY.code)
            5 -> EducationArticleListFragment.newInstance(TagEnum.CHD.code)
            6 -> EducationArticleListFragment.newInstance(TagEnum.AORTA.code)
            7 -> EducationArticleListFragment.newInstance(TagEnum.OTHER.code)
            else -> EducationArticleListFragment()
        }
    }

    override fun getCount(): Int {
        return titles.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }
}
