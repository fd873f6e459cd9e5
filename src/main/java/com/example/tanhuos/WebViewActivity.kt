/*
 * Shows the page named by the "url" intent extra in a WebView built in code that fills the screen,
 * with JavaScript turned on.
 */
package com.example.tanhuos

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.tanhuos.base.BaseActivity

class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Links open inside this screen instead of an outside browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
