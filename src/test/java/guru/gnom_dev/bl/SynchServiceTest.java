package guru.gnom_dev.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import gnomserver.GnomServer;
import guru.gnom_dev.ServerAccounts;
import guru.gnom_dev.SignedInTestData;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.misc.MathUtils;

/**
 * The table sync against the server stand-in: what is saved in the app goes up with the next sync
 * and comes back to a device that starts empty and signs in to the same account.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchServiceTest {

    @Before
    public void freshProcess() {
        SignedInTestData.freshProcess();
    }

    @Test
    public void clientAndBookingGoUpAndComeBackAfterDataIsCleared() throws Exception {
        String email = ServerAccounts.register("owner");

        ClientSynchEntity client = new ClientSynchEntity();
        client.name = "Anna Petrova";
        client.phone = "+79161234567";
        new ClientServices().insertOrUpdate(client);
        BookingSynchEntity booking = new BookingSynchEntity();
        booking.id = MathUtils.getNewUUID();
        booking.title = "Haircut";
        booking.startDt = System.currentTimeMillis() + 86400000L;
        booking.endDt = booking.startDt + 3600000L;
        booking.addClient(client);
        new BookingServices().insertOrUpdate(booking);

        SynchService.SynchResult result = SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication());
        assertTrue(result.getErrorText(), result.isOk());
        assertTrue(GnomServer.getRows(email, "clients").toString().contains("Anna Petrova"));
        assertTrue(GnomServer.getRows(email, "bookings").toString().contains(booking.id));

        ServerAccounts.clearLocalData();
        assertTrue(ClientsDA.getInstance().getAll().isEmpty());
        assertNull(ServerAccounts.signIn(email, ServerAccounts.PASSWORD));

        List<ClientSynchEntity> clients = ClientsDA.getInstance().getAll();
        assertEquals(1, clients.size());
        assertEquals("Anna Petrova", clients.get(0).name);
        BookingSynchEntity back = BookingDA.getInstance().getById(booking.id);
        assertNotNull(back);
        assertEquals("Haircut", back.title);
        assertEquals(booking.startDt, back.startDt);
        assertEquals(client.id, back.getAllClientsList().get(0).id);
    }

    @Test
    public void clientSavedFromAnOldCopyKeepsTheFieldsChangedSinceItWasOpened() throws Exception {
        ServerAccounts.register("owner");
        ClientSynchEntity client = new ClientSynchEntity();
        client.name = "Anna Petrova";
        client.phone = "+79161234567";
        new ClientServices().insertOrUpdate(client);
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());

        // the client card is opened, then the phone is changed elsewhere and synched
        ClientSynchEntity opened = ClientsDA.getInstance().getById(client.id);
        ClientSynchEntity edited = ClientsDA.getInstance().getById(client.id);
        ClientSynchEntity other = ClientsDA.getInstance().getById(client.id);
        other.phone = "+79167654321";
        new ClientServices().insertOrUpdate(other);
        assertTrue(SynchService.synchBookingDataWithServer(RuntimeEnvironment.getApplication()).isOk());

        // only the name is edited in the opened card
        edited.name = "Anna Smirnova";
        new ClientServices().saveClient(opened, edited, false);

        ClientSynchEntity saved = ClientsDA.getInstance().getById(client.id);
        assertEquals("Anna Smirnova", saved.name);
        assertEquals("+79167654321", saved.phone);
    }
}
