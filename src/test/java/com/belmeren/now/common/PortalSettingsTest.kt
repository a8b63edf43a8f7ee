/*
 * Tests parsePortalSettings and the provisioning DAO against an in-memory Room database that each
 * test instance builds and closes after its test. Valid settings come from
 * PortalServer.settings(), and each test edits them before use. Tests break one field at a time to
 * prove rejection, provision twice to prove imported rows are updated in place or deleted, and
 * export through SerializedSettings and Moshi to prove the parser reads back what the exporter
 * writes.
 */
package com.belmeren.now.common

import androidx.room.Room
import com.belmeren.now.stubs.PortalServer
import com.squareup.moshi.Moshi
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PortalSettingsTest {
    /**
     * Main-thread queries are allowed because the DAO is called directly from test methods. JUnit
     * creates a new instance per test, so every test starts with an empty database.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun closeDb() = db.close()

    /**
     * Shortcuts into settings.registered_hosts and settings.manual_hosts, so a case can edit one
     * entry in place before the object is serialised.
     */
    private fun JSONObject.registered(index: Int = 0) =
        getJSONObject("settings").getJSONArray("registered_hosts").getJSONObject(index)

    private fun JSONObject.manual(index: Int = 0) =
        getJSONObject("settings").getJSONArray("manual_hosts").getJSONObject(index)

    @Test
    fun malformedSettingsAreRejected() {
        // Each lambda breaks one thing in a fresh valid settings object. The cases cover format or
        // version, a removed manual host, altered key values, the target, the manual host's
        // server_mac, a port base given as a string or as 65528, a zero wake port, and a host
        // containing a space.
        val broken = listOf<(JSONObject) -> Unit>(
            { it.put("format", "other") },
            { it.put("version", 1) },
            { it.getJSONObject("settings").getJSONArray("manual_hosts").remove(0) },
            { it.registered().put("rp_key", "AAAAAAAAAAAAAAAAAAAA") },
            { it.registered().put("rp_regist_key", "AAAAAAAAAAAAAAAAAAAAAA==") },
            { it.registered().put("rp_regist_key", "MTIzNGFiY2QAAAAAAAAAAA==") },
            { it.registered().put("target", "PS3") },
            { it.manual().put("server_mac", "02:00:00:00:00:09") },
            { it.manual().put("external_port_base", "9295") },
            { it.manual().put("external_port_base", 65528) },
            { it.manual().put("external_wake_port", 0) },
            { it.manual().put("host", "127.0.0.1 x") },
        )
        broken.forEachIndexed { index, breakIt ->
            val settings = PortalServer.settings().also(breakIt).toString()
            // The message carries the case index so that a failure names the lambda that did not
            // throw. Any Exception type counts for these cases.
            assertThrows("case $index", Exception::class.java) { parsePortalSettings(settings) }
        }
        // These two cases must fail with IllegalArgumentException specifically: first the second
        // registered host, then the second manual host, each given the MAC 02:00:00:00:00:01.
        val twoHosts = PortalServer.settings(hosts = 2)
        twoHosts.registered(1).put("server_mac", "02:00:00:00:00:01")
        assertThrows(IllegalArgumentException::class.java) { parsePortalSettings(twoHosts.toString()) }
        val unreached = PortalServer.settings(hosts = 2)
        unreached.manual(1).put("server_mac", "02:00:00:00:00:01")
        assertThrows(IllegalArgumentException::class.java) { parsePortalSettings(unreached.toString()) }
    }

    @Test
    fun provisionUpdatesImportedRoutesInPlaceAndDeletesDroppedOnes() {
        val dao = db.portalProvisioningDao()
        // A manual host added directly rather than from settings, which both provisions must leave
        // untouched. As the first row it gets id 1, which matches ManualHost(1, ...) in the
        // assertion below.
        dao.insert(ManualHost(host = "own.example", registeredHost = null))
        val first = PortalServer.settings(routes = 2)
        // Renaming the second route to localhost lets the first one be picked out below by its
        // host, 127.0.0.1.
        first.manual(1).put("host", "localhost")
        dao.provision(parsePortalSettings(first.toString()), "v4:a")
        val host = dao.registered().single()
        // The marker records the fingerprint together with the registered host's id as consoleIds
        // text.
        assertEquals(PortalProvisioning(fingerprint = "v4:a", consoleIds = host.id.toString()), dao.marker())
        val route = dao.manual().single { it.host == "127.0.0.1" }

        val second = PortalServer.settings(portBase = 9400)
        second.registered().put("server_nickname", "Renamed")
        dao.provision(parsePortalSettings(second.toString()), "v4:b")
        assertEquals(host.id to "Renamed", dao.registered().single().let { it.id to it.serverNickname })
        // Comparing sets of whole rows also checks ids, so a delete-and-reinsert would fail this
        // even if every other field were equal.
        assertEquals(
            setOf(ManualHost(1, "own.example", null), route.copy(externalPortBase = 9400)),
            dao.manual().toSet(),
        )
        assertEquals("v4:b", dao.marker()?.fingerprint)
    }

    @Test
    fun exportedSettingsParseBackToTheSameHosts() {
        val settings = PortalServer.settings(hosts = 2, routes = 2, wakePort = 9302)
        db.portalProvisioningDao().provision(parsePortalSettings(settings.toString()), "v4:a")
        val exported = SerializedSettings.fromDatabase(db).blockingGet()
        // Serialises the export with the app's adapters and wraps it in the chiaki-settings
        // version 2 envelope that the parser requires.
        val json = Moshi.Builder().add(SettingsJsonAdapters).build().adapter(SerializedSettings::class.java).toJson(exported)
        val parsed = parsePortalSettings(
            JSONObject().put("format", "chiaki-settings").put("version", 2).put("settings", JSONObject(json)).toString()
        )
        assertEquals(exported.manualHosts, parsed.manualHosts)
        // Two hosts with two routes each are expected to give four manual hosts and two registered
        // ones.
        assertEquals(4, parsed.manualHosts.size)
        assertEquals(2, parsed.registeredHosts.size)
        exported.registeredHosts.zip(parsed.registeredHosts).forEach { (before, after) ->
            assertEquals(before.copy(rpKey = after.rpKey, rpRegistKey = after.rpRegistKey), after)
            assertArrayEquals(before.rpKey, after.rpKey)
            assertArrayEquals(before.rpRegistKey, after.rpRegistKey)
        }
        // The MAC is checked in the raw JSON text, with its colons, so the exported form is pinned
        // down and not merely accepted by the parser.
        assertTrue(json.contains("\"server_mac\":\"02:00:00:00:00:01\""))
    }
}
