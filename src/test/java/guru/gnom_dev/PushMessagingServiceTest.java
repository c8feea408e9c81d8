package guru.gnom_dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import gnomserver.GnomServer;
import guru.gnom_dev.bl.DeviceServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.MathUtils;

/**
 * Pushes from the server: when another device of the account writes, the server pushes the change
 * to this device (whose push token went up at sign-in), and the push service syncs it in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    @Before
    public void freshProcess() {
        SignedInTestData.freshProcess();
    }

    @Test
    public void pushAboutAnotherDevicesChangeSyncsItIn() throws Exception {
        // The token is set before register, so the account being made carries this device's token.
        PushMessagingService.reset("fcm-token-of-this-device");
        String email = ServerAccounts.register("push");

        ClientSynchEntity client = new ClientSynchEntity();
        client.id = MathUtils.getNewUUID();
        client.name = "Boris Orlov";
        client.phone = "+79160000001";
        ServerAccounts.writeFromOtherDevice(email, "clients", new JSONArray().put(client.toJSON()));

        List<Map<String, String>> pushes = GnomServer.takePushes(DeviceServices.getDeviceId());
        // Exactly one push is expected for this device id: the single write from the other device.
        assertEquals(1, pushes.size());
        // The push's data map becomes the message's data, as it is delivered by the messaging
        // system.
        RemoteMessage message = new RemoteMessage.Builder("server@gcm").setData(pushes.get(0)).build();
        // The service goes through its create step before the message is handed to it directly.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(message);

        // The client is read back by the id made above, so the push must have brought that row
        // into the local database.
        ClientSynchEntity synched = ClientsDA.getInstance().getById(client.id);
        assertNotNull(synched);
        assertEquals("Boris Orlov", synched.name);
    }
}
