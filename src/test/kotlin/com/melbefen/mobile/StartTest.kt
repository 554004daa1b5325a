/*
 * Checks that the app opens on the sign-in screen and, after signing in, lands with the Home tab
 * selected, then draws the whole window into target/screenshots/main.png.
 */
package com.melbefen.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Also the way to run the app in its host: `mvn test -Dtest=StartTest` leaves target/screenshots/main.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun startsOnSignInThenShowsTheApp() {
        waitFor("Accedi")
        signedIn()
        rule.onNodeWithText("Home").assertIsSelected()
        rule.waitForIdle()
        val view = app.get().window.decorView
        // The bitmap takes the decor view's laid-out size so the picture covers the full window,
        // and native graphics mode makes the draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val dir = File("target/screenshots").apply { mkdirs() }
        // PNG is lossless, so the quality of 100 has no effect, and any existing main.png is
        // overwritten.
        File(dir, "main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
