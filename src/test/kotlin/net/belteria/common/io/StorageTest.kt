/*
 * Checks three storage layers under Robolectric: user preferences that stage writes until apply,
 * FileManager and File on paths under filesDir, and ResourcesManager, which looks in filesDir
 * before a zip of assets.
 */
package net.belteria.common.io

import android.content.ContextWrapper
import android.content.res.AssetManager
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.belteria.common.util.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun `user preferences are staged until applied`() {
        val preferences = Context(app).getUserPreferences()
        preferences.setString("token", "abc")
        preferences.setDouble("ratio", 0.1)
        // Before apply the value is only staged, so reading it gives null even on the same
        // instance.
        assertNull(preferences.getString("token"))
        preferences.apply()
        // A fresh instance sees the applied values, so apply persisted them.
        val again = Context(app).getUserPreferences()
        assertEquals("abc", again.getString("token"))
        assertEquals(0.1, again.getDouble("ratio", 0.0), 0.0)
        again.remove("token")
        // The removal made through the second instance is seen by the first.
        assertFalse(preferences.contains("token"))
        // A missing key returns the given default.
        assertEquals(2.5, preferences.getDouble("none", 2.5), 0.0)
    }

    @Test
    fun `file manager and files`() {
        val dir = "${app.filesDir.absolutePath}/trip/a"
        // Creates the missing parents trip and trip/a as well.
        assertTrue(FileManager.mkdirs(dir))
        val file = File("$dir/data.bin")
        file.write(byteArrayOf(1, 2, 3))
        // append adds after the three written bytes, so the file holds 1, 2, 3, 4.
        file.append(byteArrayOf(4))
        assertEquals(listOf("data.bin"), FileManager.lsFiles(dir))
        assertEquals(listOf("a"), FileManager.lsDir("${app.filesDir.absolutePath}/trip"))
        // Slices keep their length; bytes past the end stay zero.
        assertArrayEquals(byteArrayOf(3, 4, 0), FileManager.readFileSlice(file.path(), 2..4))
        // Reading a directory as a file gives null instead of throwing.
        assertNull(FileManager.readFile(dir))
        assertEquals(listOf<String>(), FileManager.ls("$dir/missing"))
        // rm removes the whole tree, including data.bin.
        assertTrue(FileManager.rm("${app.filesDir.absolutePath}/trip"))
        assertFalse(file.exists())
    }

    @Test
    fun `resources manager reads filesDir before assets`() {
        val apk = java.io.File(app.cacheDir, "assets.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            listOf("both.json" to "asset", "only.json" to "asset only").forEach { (name, text) ->
                zip.putNextEntry(ZipEntry("assets/$name"))
                zip.write(text.encodeToByteArray())
            }
        }
        // AssetManager reads the entries under assets/ in this zip, and the ContextWrapper hands
        // it to ResourcesManager in place of the app's own assets.
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        val manager = ResourcesManager(object : ContextWrapper(app) {
            override fun getAssets() = assets
        })
        java.io.File(app.filesDir, "both.json").writeText("downloaded")
        // The copy in filesDir wins over the asset of the same name, and the leading "/" is
        // accepted.
        assertEquals("downloaded", manager.readFileString("/both.json"))
        assertEquals("asset only", manager.readFileString("only.json"))
        assertNull(manager.readFileString("none.json"))
        assertTrue(manager.fileExists("only.json"))
        assertFalse(manager.fileExists("both.json".replace("both", "none")))
        // Only both.json is listed, though only.json exists as an asset, so this listing covers
        // filesDir here.
        assertEquals(listOf("both.json"), manager.ls("/"))
        // The temp file name is the prefix plus the suffix in cacheDir, with nothing added between
        // them.
        assertEquals("${app.cacheDir.absolutePath}/log.txt", manager.createTempFile("log", ".txt").path())
    }
}
