/*
 * Shows a fixed web page in a WebView with JavaScript on, and keeps followed links inside the same
 * view. After each page load, a back control is shown only when the WebView has history, and
 * tapping it steps back one page. Loads that leave history behind also post a bonus point award
 * through BonusPointRepo.
 */
package com.alrevo.medreminder.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.alrevo.medreminder.R
import com.alrevo.medreminder.model.BonusPointRepo

class OldArticleFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_old_article, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Does nothing once the WebView has no history left.
        view?.findViewById<TextView>(R.id.txt_back)!!.setOnClickListener {
            if (view?.findViewById<WebView>(R.id.web_view)!!.canGoBack()) {
                view?.findViewById<WebView>(R.id.web_view)!!.goBack()
            }
        }

        initWebView()
    }

    private fun initWebView() {
        view?.findViewById<WebView>(R.id.web_view)!!.settings.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets HTTP images into HTTPS pages, but no HTTP scripts
            view?.findViewById<WebView>(R.id.web_view)!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        view?.findViewById<WebView>(R.id.web_view)!!
            .loadUrl("https://mp.weixin.qq.com/mp/homepage?__biz=ACCOUNT_ID_PLACEHOLDER&hid=1&sn=PAGE_ID_PLACEHOLDER")

        view?.findViewById<WebView>(R.id.web_view)!!.webViewClient = object :
            WebViewClient() {
            // Loading the URL here and returning true keeps every followed link in this WebView
            // instead of handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                println("page finished")
                // Checks the fragment's view again, since a page can finish loading after that
                // view is gone.
                if (this@OldArticleFragment.view?.findViewById<WebView>(R.id.web_view) != null
                    && this@OldArticleFragment.view?.findViewById<WebView>(R.id.web_view)!!.canGoBack()) {
                    this@OldArticleFragment.view?.findViewById<TextView>(R.id.txt_back)!!.visibility = View.VISIBLE
                    // Runs on every finished load that has history, so each further page visited
                    // posts again, not only the first.
                    BonusPointRepo.postAddPoint(activity!!, 4)
                } else {
                    this@OldArticleFragment.view?.findViewById<TextView>(R.id.txt_back)?.visibility = View.INVISIBLE
                }
            }
        }
    }
}
