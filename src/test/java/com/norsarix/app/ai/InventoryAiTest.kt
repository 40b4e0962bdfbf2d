package com.norsarix.app.ai

import com.norsarix.app.CloudClient
import com.norsarix.app.data.repository.DataChangeNotifier
import com.norsarix.app.sync.SyncCoordinator
import com.norsarix.sync.cloudInventory
import com.norsarix.sync.kind
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventoryAiTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own CloudClient.
     */
    private val client = CloudClient()

    @Test fun connectedInventoryHasAiThatNamesTheThingInAPhoto() = runBlocking<Unit> {
        // signIn returns the new Person's id.
        val person = client.signIn()
        // Without this entitlement the access check below would not report Available.
        stubs.backend.AiService.entitled += person
        val inventory = client.local.store.cloudInventory(person)
        // The synchronize runs before access is checked, and the assertion then expects Available.
        SyncCoordinator(client.local, client.identity, DataChangeNotifier(), client.telemetry).synchronize()
        val ai = InventoryAi(client.local, client.identity, client.telemetry)
        assertEquals(AiAccess.Available, ai.access(inventory))

        // A red square in the middle of a white photo.
        val photo = BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 40, 40); color = Color.RED; fillRect(10, 10, 20, 20) }
        }
        // The photo is sent as Base64 text of PNG bytes.
        val png = ByteArrayOutputStream().also { ImageIO.write(photo, "png", it) }.toByteArray()
        val result = ai.request(inventory, AiAction.Analyze, AiRequest(Base64.getEncoder().encodeToString(png), null)) as AiResult.Suggestions
        val suggestion = result.suggestions.single()
        assertEquals("Red thing" to kind, suggestion.name to suggestion.kindId)
        // Bounds are on a 0 to 1000 scale: the square spans 10 to 30 of 40 pixels, so 10/40 = 0.25
        // and 30/40 = 0.75 give 250 and 750.
        assertEquals(AiBounds(250.0, 250.0, 750.0, 750.0), suggestion.bounds)
        // With no Item to hold it, the thing is placed at the Inventory's top.
        val placement = ai.request(inventory, AiAction.Placement, AiRequest(Base64.getEncoder().encodeToString(png), null)) as AiResult.Placements
        // The placement has a null parent id and the Inventory's name as its path.
        assertEquals(null to "Home", placement.suggestions.single().let { it.parentId to it.parentPath })
    }

    @Test fun aiIsRefusedBeforeSignInAndForALocalInventory() = runBlocking<Unit> {
        // The local Inventory is made while no one is signed in.
        val inventory = client.localInventory()
        val ai = InventoryAi(client.local, client.identity, client.telemetry)
        // The order of the two checks matters: sign-in is reported first, and only a signed-in
        // Person gets the cloud-Inventory refusal.
        assertEquals(AiAccess.SignInRequired, ai.access(inventory))
        client.signIn()
        assertEquals(AiAccess.CloudInventoryRequired, ai.access(inventory))
    }
}
