/*
 * Robolectric tests that launch MainActivity, drive its views and check the results through the
 * WebView's shadow: loaded URLs, history calls, evaluated scripts and intercepted requests. The
 * helpers open the popup menu from the menu button and invoke items by title, fill the
 * add-extension dialog, call the installed WebViewClient directly to fake a finished page or a
 * request, and build drag events by reflection. choose and addExtension drain the main looper
 * afterwards, so any work posted by a handler runs before a test asserts.
 */
package com.example.myapplication

import android.net.Uri
import android.os.Looper
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.android.internal.view.menu.MenuItemImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Each test gets a new activity from launch(), so menu, extension and drag state never carry
     * over between tests.
     */
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun launch() {
        // setup() takes the activity through create, start and resume, so the layout, the WebView
        // settings and the first load are in place before a test runs.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Holds only the most recent script passed to evaluateJavascript. A test that needs to show
     * nothing ran must seed it first with a known script.
     */
    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    /**
     * Calls the activity's own client directly with no real load, so the URL field update and any
     * script evaluation happen synchronously.
     */
    private fun finishPage(url: String) = shadowOf(webView).webViewClient.onPageFinished(webView, url)

    private fun openMenu(): Menu {
        view<View>(R.id.menuButton).performClick()
        // The popup shown by the click is the latest one the shadow recorded.
        return ShadowPopupMenu.getLatestPopupMenu().menu
    }

    /**
     * Flattens depth first, putting each item's submenu items right after it. For example,
     * [Extensions] becomes [Extensions, then its three submenu items], so choose can reach nested
     * entries.
     */
    private fun items(menu: Menu): List<MenuItem> =
        (0 until menu.size()).map(menu::getItem).flatMap { listOf(it) + (it.subMenu?.let(::items) ?: listOf()) }

    /**
     * Lists top-level titles only, unlike items, so tests can check the exact shape of one menu
     * level.
     */
    private fun titles(menu: Menu) = (0 until menu.size()).map { menu.getItem(it).title.toString() }

    private fun choose(title: String) {
        (items(openMenu()).first { it.title.toString() == title } as MenuItemImpl).invoke()
        idle()
    }

    private fun addExtension(name: String, script: String) {
        choose("+ Add Extension")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Add Script Extension", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Relies on the custom view's first child being a group that holds the name field and then
        // the script field, in that order.
        val fields = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        (fields.getChildAt(0) as EditText).setText(name)
        (fields.getChildAt(1) as EditText).setText(script)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * A minimal main-frame GET with no headers. A null result means the client lets the WebView
     * load the request itself.
     */
    private fun intercept(url: String) = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    })

    @Test
    fun launchPadsForSystemBarsAndLoadsGoogleAsDesktopChrome() {
        val root = view<View>(R.id.main)
        // Distinct insets (1, 2, 3, 4) prove each system-bar side maps to the matching padding
        // side.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(listOf(1, 2, 3, 4), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.contains("Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119"))
        assertEquals("https://google.com", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun goLoadsTheAddressAddingHttpsOnlyWithoutAScheme() {
        val urlInput = view<EditText>(R.id.urlInput)
        urlInput.setText("example.com")
        urlInput.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        // An address that already has a scheme is loaded unchanged.
        urlInput.setText("http://example.org")
        urlInput.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("http://example.org", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backAndForwardGoOnlyWhereTheyCanAndReloadReloads() {
        val shadow = shadowOf(webView)
        view<View>(R.id.backButton).performClick()
        view<View>(R.id.forwardButton).performClick()
        // With empty history, neither button calls the WebView. After two entries, each call is
        // counted exactly once.
        assertEquals(listOf(0, 0), listOf(shadow.goBackInvocations, shadow.goForwardInvocations))
        shadow.pushEntryToHistory("https://a.com")
        shadow.pushEntryToHistory("https://b.com")
        view<View>(R.id.backButton).performClick()
        view<View>(R.id.forwardButton).performClick()
        view<View>(R.id.reloadButton).performClick()
        assertEquals(listOf(1, 1, 1), listOf(shadow.goBackInvocations, shadow.goForwardInvocations, shadow.reloadInvocations))
    }

    @Test
    fun pagesButtonTogglesTheTabsOverlay() {
        val pages = view<Button>(R.id.pagesButton)
        pages.performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.tabsOverlay).visibility)
        // The button label flips between "X" and "Pages" along with the overlay's visibility.
        assertEquals("X", pages.text.toString())
        pages.performClick()
        assertEquals(View.GONE, view<View>(R.id.tabsOverlay).visibility)
        assertEquals("Pages", pages.text.toString())
    }

    @Test
    fun longPressOnReloadOpensTheDropdown() {
        assertTrue(view<View>(R.id.reloadButton).performLongClick())
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf("Extensions"), titles(menu))
        val extensions = menu.getItem(0).subMenu!!
        assertEquals(listOf("AdGuard Protection", "+ Add Extension", "Browse Chrome Web Store"), titles(extensions))
        // The first extension entry is checkable and starts checked, so blocking is on at launch.
        assertTrue(extensions.getItem(0).isCheckable && extensions.getItem(0).isChecked)
        choose("Browse Chrome Web Store")
        assertEquals("https://chrome.google.com/webstore", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun adGuardBlocksListedRequestsUntilTheMenuTurnsItOff() {
        val blocked = intercept("https://ad.doubleclick.net/ad")!!
        assertEquals("text/plain", blocked.mimeType)
        // A blocked request gets an empty text/plain response: read() returns -1, end of stream,
        // at once.
        assertEquals(-1, blocked.data.read())
        assertNull(intercept("https://example.com/"))
        choose("AdGuard Protection")
        // Switching blocking off reloads the page once, so requests already allowed or blocked are
        // made again under the new setting.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertNull(intercept("https://ad.doubleclick.net/ad"))
    }

    @Test
    fun pageFinishedShowsTheUrlFiltersWhileAdGuardIsOnAndRunsExtensionsInOrder() {
        finishPage("https://example.com/")
        assertEquals("https://example.com/", view<EditText>(R.id.urlInput).text.toString())
        assertTrue(lastScript().contains("applyFilter"))
        choose("AdGuard Protection")
        // Seeds the recorded script so the next assertion can show that a page finish with
        // blocking off evaluates nothing.
        webView.evaluateJavascript("before()", null)
        finishPage("https://example.com/")
        assertEquals("before()", lastScript())
        addExtension("zeta", "zeta()")
        addExtension("alpha", "alpha()")
        finishPage("https://example.com/")
        // zeta is added first and alpha second. alpha() being the last script shows it ran after
        // zeta(), so the order is not alphabetical.
        assertEquals("alpha()", lastScript())
    }

    @Test
    fun extensionsAreReplacedByNameIgnoredWhenEmptyAndRemoved() {
        addExtension("x", "old()")
        // A second add with the same name replaces the script. An empty name or an empty script
        // adds nothing, so exactly one Remove entry appears.
        addExtension("x", "new()")
        addExtension("", "noName()")
        addExtension("noScript", "")
        assertEquals(listOf("AdGuard Protection", "Remove x", "+ Add Extension", "Browse Chrome Web Store"), titles(openMenu().getItem(0).subMenu!!))
        finishPage("https://example.com/")
        assertEquals("new()", lastScript())
        choose("Remove x")
        finishPage("https://example.com/")
        // Once the only extension is removed, the filter script is again the last one evaluated.
        assertTrue(lastScript().contains("applyFilter"))
    }

    private fun drag(action: Int, dragged: View, target: View) {
        // DragEvent has no public constructor, so the action and the local state (the dragged
        // view) are set by reflection.
        val event = ReflectionHelpers.callConstructor(DragEvent::class.java)
        ReflectionHelpers.setField(event, "mAction", action)
        ReflectionHelpers.setField(event, "mLocalState", dragged)
        // Fetches the target's own drag listener and calls it directly, bypassing view dispatch.
        // The target must already have a listener set.
        ReflectionHelpers.getField<View.OnDragListener>(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener").onDrag(target, event)
    }

    // As Android does: the drop goes to the view under it, then every listening view hears the end.
    private fun drop(dragged: View, target: View) {
        val topBar = view<LinearLayout>(R.id.topBar)
        // Only the target hears the drop. The bar itself and each of its children then hear the
        // end, so the source can restore its visibility wherever the drop landed.
        drag(DragEvent.ACTION_DROP, dragged, target)
        (listOf<View>(topBar) + (0 until topBar.childCount).map(topBar::getChildAt)).forEach { drag(DragEvent.ACTION_DRAG_ENDED, dragged, it) }
    }

    @Test
    fun dragMovesTopBarButtonsAndTheMenuButtonHidesThemUntilRestored() {
        val topBar = view<LinearLayout>(R.id.topBar)
        val back = view<View>(R.id.backButton)
        val menuButton = view<View>(R.id.menuButton)
        // The menu button does not take a long press, so it can never be dragged. Other bar
        // buttons can.
        assertFalse(menuButton.performLongClick())
        assertTrue(back.performLongClick())
        // While it is being dragged, the source stays in place but is INVISIBLE.
        assertEquals(View.INVISIBLE, back.visibility)
        drop(back, view(R.id.pagesButton))
        // Dropped on the pages button, back now sits right after it.
        assertEquals(listOf(R.id.forwardButton, R.id.urlInput, R.id.pagesButton, R.id.backButton, R.id.menuButton), (0 until topBar.childCount).map { topBar.getChildAt(it).id })
        back.performLongClick()
        drop(back, topBar)
        // Dropped on the bar itself, the view goes to the end and becomes visible again.
        assertEquals(listOf(topBar.childCount - 1, View.VISIBLE), listOf(topBar.indexOfChild(back), back.visibility))
        view<View>(R.id.urlInput).performLongClick()
        drop(view(R.id.urlInput), menuButton)
        // Dropping the URL field on the menu button leaves it visible, so not every view can be
        // hidden this way.
        assertEquals(View.VISIBLE, view<View>(R.id.urlInput).visibility)
        back.performLongClick()
        drop(back, menuButton)
        // back, dropped on the menu button, is hidden as GONE and appears as a "Back" menu entry.
        // Choosing that entry restores it and removes the entry.
        assertEquals(View.GONE, back.visibility)
        choose("Back")
        assertEquals(View.VISIBLE, back.visibility)
        assertEquals(listOf("Extensions"), titles(openMenu()))
    }
}
