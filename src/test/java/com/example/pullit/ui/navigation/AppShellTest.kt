/*
 * Launches MainActivity through ActivityScenario on a 400×1400 dp screen and checks the app shell:
 * the start screen and its tabs, texts that follow the app language setting or the device locale,
 * screens opened by ids emitted through PublicImportDispatcher, and the update dialog. The update
 * tests set ApiStub.latestVersion before launch, so the app sees either a newer or a matching
 * version. They then use Robolectric's DownloadManager and PackageManager shadows to take the
 * download through running, successful or failed states and to grant install permission.
 * resetVersion restores "1.0" after every test, so the next launch starts from the same server
 * version.
 */
package com.example.pullit.ui.navigation

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.MainActivity
import com.example.pullit.TestEnv
import com.example.pullit.data.AppLanguage
import com.example.pullit.data.AppSettings
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.Recipe
import com.example.pullit.service.PublicImportDispatcher
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDownloadManager
import stubs.ApiStub

/**
 * The start in the app language and the tabs, the navigation from dispatched ids and the update
 * dialog, from MainActivity against the stand-in server.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class AppShellTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestEnv.ensureServer()
        }
    }

    /**
     * Launches nothing itself; each test starts the activity with launch() and closes it when the
     * use block ends.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun resetVersion() {
        ApiStub.latestVersion = "1.0"
    }

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** The shadow of the one download the dialog started. */
    private fun startedDownload(): ShadowDownloadManager.ShadowRequest {
        // The !! fails the test if no DownloadManager is available.
        val manager = app.getSystemService(DownloadManager::class.java)!!
        // Queries every download and takes the first row's id, so the helper assumes the dialog
        // started exactly one download.
        val id = manager.query(DownloadManager.Query()).use { cursor ->
            cursor.moveToFirst()
            cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        // The outer shadowOf wraps the request in a ShadowRequest, whose setters change its status
        // and byte counts.
        return shadowOf(shadowOf(manager).getRequest(id))
    }

    /**
     * Matches substrings, so a short phrase such as "install this update" finds a longer message.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsRecipesHomeWithTabsAndEachTabOpens() {
        launch().use {
            waitForText("Meal Plan")
            // The home has its own "All Recipes" tab besides the bottom one.
            rule.onAllNodesWithText("All Recipes").assertCountEquals(2)
            rule.onNodeWithText("Meal Plan").performClick()
            waitForText("Weekly Plan")
            rule.onNodeWithText("More").performClick()
            waitForText("Account")
            rule.onNodeWithText("All Recipes").performClick()
            // Back on the recipes home, both labels show again; this is polled because the tab
            // switch is asynchronous.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("All Recipes").fetchSemanticsNodes().size == 2 }
        }
    }

    @Test
    fun appLanguageChineseSwitchesTheTexts() {
        launch().use {
            waitForText("Meal Plan")
            // Changed while the activity runs; the texts must switch without a relaunch.
            AppSettings.getInstance(app).setLanguage(AppLanguage.CHINESE)
            waitForText("膳食计划")
            rule.onAllNodesWithText("所有食谱").assertCountEquals(2)
            // No English label is left once the switch is complete.
            rule.onAllNodesWithText("Meal Plan").assertCountEquals(0)
        }
    }

    /**
     * Method qualifiers replace the class ones, so the screen size is repeated next to the zh-rTW
     * locale.
     */
    @Test
    @Config(qualifiers = "zh-rTW-w400dp-h1400dp")
    fun systemLanguageFollowsTheDeviceLocale() {
        launch().use {
            // Traditional Chinese texts, which differ from the simplified ones in the test above.
            waitForText("膳食計畫")
            rule.onNodeWithText("更多").assertExists()
        }
    }

    @Test
    fun dispatchedRecipeAndCookbookIdsOpenTheirScreens() {
        val db = AppDatabase.getInstance(app)
        // Room refuses clearAllTables on the main thread, so the setup runs on Dispatchers.IO.
        runBlocking(Dispatchers.IO) {
            db.clearAllTables()
            db.recipeDao().upsert(Recipe(id = "nav-r1", title = "Lentil Soup"))
            db.cookbookDao().upsert(Cookbook(id = "nav-c1", title = "Winter Dishes"))
        }
        launch().use {
            waitForText("Meal Plan")
            // Emitting a recipe id opens that recipe's detail screen.
            runBlocking { PublicImportDispatcher.emit("nav-r1") }
            waitForText("Lentil Soup")
            // A pushed screen shows no tab bar.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Meal Plan").fetchSemanticsNodes().isEmpty() }
            // A cookbook id goes through emitCookbook and opens the cookbook screen.
            runBlocking { PublicImportDispatcher.emitCookbook("nav-c1") }
            waitForText("Winter Dishes")
        }
    }

    @Test
    fun newerVersionOffersUpdateDownloadsWithProgressAndStartsInstaller() {
        ApiStub.latestVersion = "1.4.0"
        val pm = shadowOf(app.packageManager)
        // The install permission starts out refused, so a finished download leads to the settings
        // prompt.
        pm.setCanRequestPackageInstalls(false)
        launch().use { scenario ->
            waitForText("Update Available")
            rule.onNodeWithText("Update Now").performClick()
            waitForText("Downloading update")

            val request = startedDownload()
            // 512 of 2048 bytes is a quarter, which the dialog shows as 25%.
            request.setTotalSize(2048)
            request.setBytesSoFar(512)
            request.setStatus(DownloadManager.STATUS_RUNNING)
            waitForText("25%")

            // The APK is there, but the app may not install packages yet.
            val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "pullit-1.4.0-release.apk")
            apk.writeBytes(byteArrayOf(1, 2, 3))
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
            waitForText("install this update")
            rule.onNodeWithText("Open Settings").performClick()
            // The settings request is read from the application shadow's queue of started
            // activities.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

            // Back from settings with the permission granted: the installer opens.
            pm.setCanRequestPackageInstalls(true)
            // Going through STARTED and back to RESUMED runs the app's resume handling, which now
            // sees the granted permission.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitUntil(10_000) { rule.onAllNodesWithText("install this update", substring = true).fetchSemanticsNodes().isEmpty() }
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            // The installer is a VIEW intent carrying the package-archive MIME type.
            assertEquals("application/vnd.android.package-archive", installer.type)
        }
    }

    @Test
    fun failedDownloadShowsTheFailureAndNoUpdateWhenVersionsMatch() {
        // Both "1.3.10" and "1.3.7" are tested: the first offers an update and the second does
        // not, so version parts are compared as numbers. As plain text, "1.3.10" would sort before
        // "1.3.7".
        ApiStub.latestVersion = "1.3.10"
        launch().use {
            waitForText("Update Available")
            rule.onNodeWithText("Update Now").performClick()
            // The download fails straight after the click, with no progress reported.
            startedDownload().setStatus(DownloadManager.STATUS_FAILED)
            waitForText("could not be downloaded")
            // "Later" closes the failure dialog.
            rule.onNodeWithText("Later").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("could not be downloaded", substring = true).fetchSemanticsNodes().isEmpty() }
        }
        ApiStub.latestVersion = "1.3.7"
        launch().use {
            waitForText("Meal Plan")
            // Settles the UI before checking for absence, since a missing dialog cannot be waited
            // for directly.
            rule.waitForIdle()
            rule.onAllNodesWithText("Update Available").assertCountEquals(0)
        }
    }
}
