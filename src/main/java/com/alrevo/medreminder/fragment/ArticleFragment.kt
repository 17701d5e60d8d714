/*
 * Shows a fixed web page in a WebView with JavaScript on, keeps link navigation inside that view,
 * and offers a back control that steps through its history. onCreateView inflates the layout. Once
 * the activity is created, the back listener is attached and initWebView sets up the settings,
 * loads the start URL and installs a client. On each finished page, that client shows the back
 * control only when there is history to return to.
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

import androidx.fragment.app.Fragment

import com.alrevo.medreminder.R

class ArticleFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_article, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Tapping back does nothing when the WebView has no history.
        requireView().findViewById<TextView>(R.id.txt_back).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
                    requireView().findViewById<WebView>(R.id.web_view).goBack()
                }
            }
        })

        initWebView()
    }

    private fun initWebView() {
        val webSettings = requireView().findViewById<WebView>(R.id.web_view).settings
        webSettings.javaScriptEnabled = true
        // 允许在Https页面中加载Http图片等混合内容
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        requireView().findViewById<WebView>(R.id.web_view).loadUrl("https://mp.weixin.qq.com/mp/homepage?__biz=MzUxOTY5MDUwOQ==&hid=1&sn=16f3dc657dcf4591b0488c590efea029")
        requireView().findViewById<WebView>(R.id.web_view).webViewClient = object: WebViewClient() {
            // Loading the URL in the same view and returning true keeps every clicked link inside
            // this WebView rather than handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                println("page finished")
                // The back button is only shown when there is history to go back to. A page that
                // finishes after the user has left the screen finds no view and changes nothing.
                if (this@ArticleFragment.view == null) return
                if (requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
                    requireView().findViewById<TextView>(R.id.txt_back).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.txt_back).visibility = View.GONE
                }
            }
        }
    }
}
