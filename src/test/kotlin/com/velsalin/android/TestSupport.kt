package com.velsalin.android

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.velsalin.android.data.ApiClient
import com.velsalin.android.data.AssetDatabase
import com.velsalin.android.data.SecTickerCache
import com.velsalin.android.stubs.StubServer
import okhttp3.OkHttpClient
import org.robolectric.shadows.ShadowLooper

/**
 * Call before the app starts (e.g. from a test class's init block): the stub server runs, and the
 * process-wide singletons a previous test in this sandbox left behind are dropped.
 */
fun freshApp() {
    StubServer.start()
    StubServer.failing = false
    AssetDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { field ->
        (field.get(null) as AssetDatabase?)?.close()
        field.set(null, null)
    }
    // The view-model factory keeps the first test's Application, and with it that test's database.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    SecTickerCache::class.java.getDeclaredField("memoryCache").apply { isAccessible = true }.set(SecTickerCache, null)
}

/**
 * Taps [node], publishes the tap's state changes as the next frame would, then waits without driving the UI until no
 * network call of the app is in flight. Under the compose rule a screen's coroutines are unconfined, and off Android
 * Retrofit answers on OkHttp's thread, so the screen writes its results there. Written over the tap's unpublished
 * changes they never showed, and written during a layout pass they could leave a list with a stale item count.
 */
fun tapAndAwaitReplies(node: SemanticsNodeInteraction) {
    node.performSemanticsAction(SemanticsActions.OnClick)
    Snapshot.sendApplyNotifications()
    val client = ApiClient::class.java.getDeclaredField("okHttp").apply { isAccessible = true }.get(ApiClient) as OkHttpClient
    val deadline = System.currentTimeMillis() + 10_000
    while (client.dispatcher.runningCallsCount() > 0) {
        check(System.currentTimeMillis() < deadline) { "network calls still running" }
        Thread.sleep(10)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

/** Idles the main looper until [condition] holds; work finishing on background threads needs the polling. */
fun awaitMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
