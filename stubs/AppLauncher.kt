/*
 * The start command's host part: Robolectric stands in for an Android device. It starts the
 * stand-in server (StubServer), launches the real MainActivity (PullitApp as the application, as
 * the manifest says), lets the first screen settle and saves it as target/pullit-start.png.
 * Run it with the README's start command; it is not part of the test suite (no *Test name).
 */
package stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.example.pullit.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    init {
        System.setProperty("pullit.serverUrl", StubServer.start())
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        compose.waitForIdle()
        val out = File("target/pullit-start.png")
        out.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Pullit started; first screen saved to ${out.absolutePath}")
    }
}
