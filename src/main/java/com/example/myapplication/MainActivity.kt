/*
 * A one-screen browser built on a single WebView. onCreate wires the address bar, the navigation
 * buttons and a custom WebViewClient. That client blocks requests whose URL contains a blocklist
 * entry. After each finished page it injects a cosmetic filter script and then every user-added
 * script. The activity's fields hold the state that the client, the popup menu and the drag
 * listeners share: the blocking toggle, the map of named scripts and the list of toolbar views
 * hidden by dropping them on the menu button.
 */
package com.example.myapplication

import android.content.ClipData
import android.os.Bundle
import android.view.DragEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.ByteArrayInputStream

class MainActivity : AppCompatActivity() {

    /**
     * Must stay in step with tabsOverlay's visibility and pagesButton's label, because the click
     * handler flips all three together.
     */
    private var isTabsOpen = false

    /**
     * Each view here is GONE until it is picked from the restore submenu; the drag-ended handler
     * checks membership here so that these views stay hidden.
     */
    private val hiddenButtons = mutableListOf<View>()

    /**
     * Read on every intercepted request and every finished page; the menu flips it and then
     * reloads, so the change applies to the current page.
     */
    private var isAdGuardEnabled = true

    /**
     * Maps a user-given name to script source; adding the same name again replaces the earlier
     * script, and mutableMapOf keeps insertion order for injection.
     */
    private val installedExtensions = mutableMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // With edge-to-edge drawing, content would sit under the system bars, so the root gets
        // padding equal to the bar insets; returning the insets leaves them available to children.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val urlInput: EditText = findViewById(R.id.urlInput)
        val webView: WebView = findViewById(R.id.webView)
        val backButton: ImageButton = findViewById(R.id.backButton)
        val forwardButton: ImageButton = findViewById(R.id.forwardButton)
        val reloadButton: ImageButton = findViewById(R.id.reloadButton)
        val pagesButton: Button = findViewById(R.id.pagesButton)
        val menuButton: ImageButton = findViewById(R.id.menuButton)
        val tabsOverlay: View = findViewById(R.id.tabsOverlay)
        val topBar: LinearLayout = findViewById(R.id.topBar)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Replaces the WebView default user agent with a desktop Chrome one.
        webView.settings.userAgentString =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36"

        webView.webViewClient = object : WebViewClient() {

            // A null request becomes an empty URL, which contains no blocklist entry, so it falls
            // through to default loading; a blocked request gets an empty body instead of a
            // network fetch.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url?.toString() ?: ""
                if (isAdGuardEnabled && isAdGuardBlocked(url)) {
                    return WebResourceResponse(
                        "text/plain",
                        "utf-8",
                        ByteArrayInputStream("".toByteArray(Charsets.UTF_8))
                    )
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Order per page: cosmetic filter first, then the address bar shows the final URL,
            // then each user script runs in insertion order.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)

                if (isAdGuardEnabled) {
                    injectAdGuardCosmeticFilter(view)
                }

                urlInput.setText(url)

                installedExtensions.values.forEach { script ->
                    webView.evaluateJavascript(script, null)
                }
            }
        }

        loadUrl("https://google.com", webView)

        // Any editor action loads the field's text, whatever its actionId, and returning true
        // consumes the event.
        urlInput.setOnEditorActionListener { _, _, _ ->
            loadUrl(urlInput.text.toString(), webView)
            true
        }

        backButton.setOnClickListener { if (webView.canGoBack()) webView.goBack() }
        forwardButton.setOnClickListener { if (webView.canGoForward()) webView.goForward() }
        reloadButton.setOnClickListener { webView.reload() }

        // The text switches between "Pages" and "X" so that the same button both opens and closes
        // the overlay.
        pagesButton.setOnClickListener {
            if (isTabsOpen) {
                tabsOverlay.visibility = View.GONE
                pagesButton.text = "Pages"
                isTabsOpen = false
            } else {
                tabsOverlay.visibility = View.VISIBLE
                pagesButton.text = "X"
                isTabsOpen = true
            }
        }

        menuButton.setOnClickListener {
            showDropdownMenu(menuButton, webView)
        }

        // A long press on reload opens the same menu as menuButton, anchored to the reload button
        // instead.
        reloadButton.setOnLongClickListener {
            showDropdownMenu(reloadButton, webView)
            true
        }

        setupDragAndDrop(topBar, menuButton)
    }

    /**
     * The menu is rebuilt on each call, so the check state, the removal items and the restore
     * items always reflect current field values.
     */
    private fun showDropdownMenu(anchor: View, webView: WebView) {
        val popup = PopupMenu(this, anchor)

        val extMenu = popup.menu.addSubMenu("Extensions")

        val adGuardItem = extMenu.add("AdGuard Protection")
        adGuardItem.isCheckable = true
        adGuardItem.isChecked = isAdGuardEnabled
        adGuardItem.setOnMenuItemClickListener {
            // The check mark isn't updated here; the next rebuild reads the new value.
            isAdGuardEnabled = !isAdGuardEnabled
            webView.reload()
            true
        }

        installedExtensions.keys.forEach { id ->
            extMenu.add("Remove $id").setOnMenuItemClickListener {
                // Only later pages are affected, because a script that already ran on the current
                // page isn't undone.
                installedExtensions.remove(id)
                true
            }
        }

        extMenu.add("+ Add Extension").setOnMenuItemClickListener {
            showAddExtensionDialog()
            true
        }

        extMenu.add("Browse Chrome Web Store").setOnMenuItemClickListener {
            loadUrl("https://chrome.google.com/webstore", webView)
            true
        }

        // The submenu appears only when something is hidden; views without a tag all share the
        // fallback label.
        if (hiddenButtons.isNotEmpty()) {
            val restoreMenu = popup.menu.addSubMenu("Restore Hidden Buttons")
            hiddenButtons.forEach { view ->
                val label = view.tag?.toString() ?: "Unnamed Feature"
                restoreMenu.add(label).setOnMenuItemClickListener {
                    // Removing the view from the list before showing it keeps later drag-ended
                    // events from treating it as hidden.
                    hiddenButtons.remove(view)
                    view.visibility = View.VISIBLE
                    true
                }
            }
        }

        popup.show()
    }

    private fun showAddExtensionDialog() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 40, 50, 10)
        }
        val nameInput = EditText(this).apply { hint = "Extension Name" }
        layout.addView(nameInput)
        val scriptInput = EditText(this).apply { hint = "JavaScript Code" }
        layout.addView(scriptInput)

        AlertDialog.Builder(this)
            .setTitle("Add Script Extension")
            .setView(layout)
            .setPositiveButton("Add") { _, _ ->
                val name = nameInput.text.toString()
                val script = scriptInput.text.toString()
                // If either field is empty, Add closes the dialog with nothing stored.
                if (name.isNotEmpty() && script.isNotEmpty()) {
                    installedExtensions[name] = script
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun isAdGuardBlocked(url: String): Boolean {
        val blocklist = listOf(
            "doubleclick.net",
            "googleadservices.com",
            "googlesyndication.com",
            "adnxs.com",
            "amazon-adsystem.com",
            "popads.net",
            "adform.net",
            "adservice.google",
            "quantserve.com",
            "scorecardresearch.com",
            "zedo.com",
            "outbrain.com",
            "taboola.com",
            "ad-delivery.net",
            "youtube.com/get_midroll_info",
            "youtube.com/ptracking",
            "youtube.com/api/stats/ads"
        )
        return blocklist.any { url.contains(it) }
    }

    /**
     * The injected script runs inside the page and doesn't read the toggle; turning blocking off
     * takes effect only through the reload that replaces the page.
     */
    private fun injectAdGuardCosmeticFilter(webView: WebView?) {
        // Every 500 ms this hides matching elements. On youtube.com, while an ad is showing, it
        // mutes the video, plays it at 16x and clicks skip, then undoes both once the ad is gone;
        // a video the user muted stays muted.
        val js = """
        (function() {
            const selectors = ['.ad-container', '.ad-unit', '.video-ads', '.ytp-ad-module', 'iframe[src*="ads"]', 'div[class^="ad-"]', 'div[class*=" ad-"]', 'div[class*="-ad-"]', 'ins.adsbygoogle'];
            let adMuted = false;
            function applyFilter() {
                selectors.forEach(s => document.querySelectorAll(s).forEach(el => el.style.display = 'none'));
                if (window.location.host.includes('youtube.com')) {
                    const v = document.querySelector('video');
                    if (document.querySelector('.ad-showing')) {
                        if (v) { v.muted = true; v.playbackRate = 16; adMuted = true; document.querySelector('.ytp-ad-skip-button')?.click(); }
                    } else if (v && adMuted) { v.muted = false; v.playbackRate = 1; adMuted = false; }
                }
            }
            setInterval(applyFilter, 500);
        })();
    """.trimIndent()
        webView?.evaluateJavascript(js, null)
    }

    private fun loadUrl(urlStr: String, webView: WebView) {
        val url = if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
            "https://$urlStr"
        } else urlStr

        webView.loadUrl(url)
    }

    private fun setupDragAndDrop(topBar: LinearLayout, menuButton: ImageButton) {
        val dragListener = View.OnDragListener { v, event ->
            when (event.action) {
                DragEvent.ACTION_DROP -> {
                    // localState is the view passed as the third argument to startDragAndDrop
                    // below.
                    val draggedView = event.localState as View

                    if (v == menuButton) {
                        // The address field can't be hidden this way; dropping it on the menu
                        // button just ends the drag, and drag-ended shows it again.
                        if (draggedView.id != R.id.urlInput) {
                            draggedView.visibility = View.GONE
                            hiddenButtons.add(draggedView)
                        }
                    } else {
                        val owner = draggedView.parent as LinearLayout
                        // The index is taken before removal. On an empty part of the bar it is
                        // childCount - 1, which puts the view before the current last child.
                        // Dragging A onto C in [A,B,C,D] gives index 2; after A is removed,
                        // [B,C,D] becomes [B,C,A,D].
                        val targetIndex = if (v == topBar) topBar.childCount - 1 else topBar.indexOfChild(v)

                        owner.removeView(draggedView)
                        topBar.addView(draggedView, targetIndex)
                        draggedView.visibility = View.VISIBLE
                    }
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    // A view hidden by a drop on the menu button stays hidden.
                    val draggedView = event.localState as View
                    if (draggedView !in hiddenButtons) draggedView.visibility = View.VISIBLE
                }
            }
            true
        }

        topBar.setOnDragListener(dragListener)
        menuButton.setOnDragListener(dragListener)

        // Only children present at setup become draggable, and each one is also a drop target.
        for (i in 0 until topBar.childCount) {
            val child = topBar.getChildAt(i)
            child.setOnLongClickListener { view ->
                if (view.id != R.id.menuButton) {
                    view.startDragAndDrop(ClipData.newPlainText("", ""), View.DragShadowBuilder(view), view, 0)
                    // The original view is hidden while its shadow is dragged; ACTION_DRAG_ENDED
                    // makes it visible again unless it was dropped on the menu button.
                    view.visibility = View.INVISIBLE
                    true
                } else false
            }
            child.setOnDragListener(dragListener)
        }
    }
}
