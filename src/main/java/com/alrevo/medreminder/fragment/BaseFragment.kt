/*
 * Base fragment that, once the host activity is created, logs an analytics event named by the
 * runtime subclass's simple name and tagged with the stored user id.
 */
package com.alrevo.medreminder.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alrevo.medreminder.model.Persistence
import com.umeng.analytics.MobclickAgent

open class BaseFragment : Fragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        MobclickAgent.onEvent(activity!!, this.javaClass.simpleName, Persistence.getUserId(activity!!))
    }
}
