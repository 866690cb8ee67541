// The start command's launcher (not a test): does the host's part under Robolectric and no more.
// Starts the stub service on the build's settings, opens MainActivity, lets the main looper run
// until the first screen settles, writes the screen to a PNG (-Dscreen=path, default
// target/screen.png) and prints the texts on it. Run it by name: see README, "Start".
package com.example.vpn.stubs.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.example.vpn.android.BuildConfig
import com.example.vpn.android.MainActivity
import com.example.vpn.android.MainViewModel
import com.example.vpn.stubs.service.StubService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val stub = StubService.start(java.net.URI(BuildConfig.API_BASE_URL).port, BuildConfig.SERVICE_API_ENROLLMENT_PORT)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val model = ViewModelProvider(activity)[MainViewModel::class.java]
            // The main looper runs in Robolectric's time while the app's IO runs in real time.
            var settled = 0
            val deadline = System.currentTimeMillis() + 30_000
            while (settled < 5 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
                settled = if (model.state.value.initialized && !model.state.value.busy) settled + 1 else 0
            }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(System.getProperty("screen", "target/screen.png")).absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: $file")
            texts(composeRoot(root)!!.semanticsOwner.unmergedRootSemanticsNode).forEach(::println)
        } finally {
            stub.stop()
        }
    }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null }) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
