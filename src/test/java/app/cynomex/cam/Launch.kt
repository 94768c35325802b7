package app.cynomex.cam

import android.content.Context
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does: through the package's launch intent. */
fun launchFromLauncher(context: Context): ActivityController<MainActivity> {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}
