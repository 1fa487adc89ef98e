/*
 * Helpers that act on the server directly as the account "cliente", plus a test of how the chooser
 * merges local profiles with the server's. clienteApi sends an authorised request with an optional
 * JSON body and returns the reply's data member. serverProfiles keys the server's profile list by
 * name, and signInCliente waits for the two profiles that sign-in stores locally.
 */
package com.calderel.kplayerbox.activities.priv.profile

import com.calderel.kplayerbox.R
import com.calderel.kplayerbox.TestSupport
import com.calderel.kplayerbox.core.db.dao.profile.ProfileDAOImpl
import com.calderel.kplayerbox.core.model.Profile
import com.calderel.kplayerbox.mainContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/** What another device of the account "cliente" does on the server; answers the envelope's data. */
internal fun clienteApi(method: String, path: String, body: String? = null): JsonNode {
    val con = URL(mainContext.getString(R.string.api_base_url) + "client/" + path).openConnection() as HttpURLConnection
    con.requestMethod = method
    // A token issued for "cliente" makes the request act as another device of the account, apart
    // from the app's own session.
    con.setRequestProperty("Authorization", "Bearer " + TestSupport.server().issueToken("cliente"))
    // Only a given body turns on output and sets the JSON content type; GET and DELETE send none.
    if (body != null) {
        con.doOutput = true
        con.setRequestProperty("Content-Type", "application/json")
        con.outputStream.use { it.write(body.toByteArray()) }
    }
    // Reads the whole reply and unwraps the envelope's data member; for an error status,
    // inputStream throws and the test fails.
    return ObjectMapper().readTree(con.inputStream.use { it.readBytes() })["data"]
}

internal fun serverProfiles(): Map<String, JsonNode> = clienteApi("GET", "profile")["data"].associateBy { it["name"].asText() }

/** Signs in as a new user of "cliente" and waits for the profiles the login stores; answers the route. */
internal fun signInCliente() = TestSupport.signIn().also { TestSupport.waitUntil { ProfileDAOImpl().list().size == 2 } }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class ProfileMergeTest {

    @Test
    fun theChooserAddsUpdatesAndRemovesLocalProfilesAsTheServerHasThem() {
        val route = signInCliente()
        val dao = ProfileDAOImpl()
        // A local-only profile, id 99, that the server lacks, so the merge must delete it.
        dao.insert(Profile().apply { idProfile = 99; name = "Antigo"; sync = true })
        // POST edits existing profile 1, giving it image 3.
        clienteApi("POST", "profile", """{"id_profile":1,"name":"Carlos","id_image":3}""")
        val added = clienteApi("PUT", "profile", """{"name":"Visitante","id_image":7}""")["id_profile"].asInt()
        // "Infantil" removed and made again on another device: the same name under a new id.
        clienteApi("DELETE", "profile/2")
        val remade = clienteApi("PUT", "profile", """{"name":"Infantil","id_image":5}""")["id_profile"].asInt()

        val activity = TestSupport.start(ProfileActivity::class.java, route)
        // The cards are compared as an ordered list, and the removed local profile must be absent.
        TestSupport.waitUntil { cards(activity).keys.toList() == listOf("Carlos", "Infantil", "Visitante") }
        val local = dao.list().associateBy { it.name }
        assertEquals(3, local.getValue("Carlos").idImage)
        // The image URL is built from the image id: image 3 ends in /img/avatar/3.png.
        assertTrue(local.getValue("Carlos").imageUrl!!.endsWith("/img/avatar/3.png"))
        assertEquals(5, local.getValue("Infantil").idImage)
        // The remade profile's local row must carry the server's new id, not the old 2.
        assertEquals(remade, local.getValue("Infantil").idProfile)
        assertEquals(added, local.getValue("Visitante").idProfile)
        assertEquals(setOf("Carlos", "Infantil", "Visitante"), local.keys)
    }
}
