package md.scanopolis.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gameserver.GameServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import md.scanopolis.app.data.Api
import md.scanopolis.app.data.ScanMeta
import md.scanopolis.app.data.ScanResult
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** What the app's tests start from: the server stand-in's fresh world and a new install. */
internal object Harness {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("scanopolis", Context.MODE_PRIVATE)

    /** A new install (nothing stored, RU by default) against a freshly loaded world. */
    fun fresh(): GameServer = GameServer.shared().also {
        it.reset()
        prefs.edit().clear().commit()
    }

    /** A registered player whose token is stored, in English; returns that player's own client. */
    fun session(handle: String = "Ana", team: String? = "centru"): Api {
        fresh()
        val api = Api(BuildConfig.API_URL)
        val (token, _) = runBlocking { api.register("device-$handle", handle, team) }
        api.token = token
        prefs.edit().putString("token", token).putString("device", "device-$handle").putString("lang", "en").commit()
        return api
    }

    /** Grants location and gives the device this fix. */
    fun fix(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    /**
     * Launches MainActivity. Lifecycle's AndroidViewModelFactory keeps the first Application it saw
     * in a static, and Robolectric makes a new Application per test (robolectric#6251): without the
     * reset, AppModel would read an earlier test's SharedPreferences.
     */
    fun launch(): ActivityScenario<MainActivity> {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** The launched activity's model, as the activity holds it. */
    fun ActivityScenario<MainActivity>.model(): AppModel {
        lateinit var m: AppModel
        onActivity { m = ViewModelProvider(it)[AppModel::class.java] }
        return m
    }
}

/** Claims a building for this client's player with a scan of one voxel. */
internal fun Api.scan(id: Long): ScanResult = runBlocking {
    val zip = File.createTempFile("bundle", ".zip").apply {
        deleteOnExit()
        ZipOutputStream(outputStream()).use {
            it.putNextEntry(ZipEntry("voxels.bin"))
            it.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put("AVX1".toByteArray()).putInt(1).array())
        }
    }
    submitScan(id, ScanMeta(47.0225, 28.8361, 5f, 20, 10f, 60f, 1, 30f), zip)
}

/** Waits for the network and the main thread until a node with [text] shows. */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * The tests' compose rule. Each test ends by running the main looper dry: Robolectric drops what is
 * left queued there, and Compose's dispatcher would then wait for it in every later test.
 */
internal fun appComposeRule(): ComposeTestRule = createEmptyComposeRule().let { rule ->
    object : ComposeTestRule by rule {
        override fun apply(base: Statement, description: Description) = rule.apply(object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }, description)
    }
}
