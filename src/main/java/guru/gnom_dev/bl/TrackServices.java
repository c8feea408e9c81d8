/*
 * Uploads locally recorded tracking actions to the server through the upload helper inherited from
 * SynchService, then clears them. It overrides getChanges with an empty list and getEntityDA with
 * null, so this service carries no entity changes of its own.
 */
package guru.gnom_dev.bl;

import android.accounts.AuthenticatorException;

import guru.gnom_dev.db.BaseSynchDA;
import guru.gnom_dev.db.TrackDA;
import guru.gnom_dev.entities_pack.BaseSynchEntity;
import guru.gnom_dev.misc.HttpHelperBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TrackServices extends SynchService {
    @Override
    protected List<BaseSynchEntity> getChanges() {
        return new ArrayList<>();
    }

    @Override
    public BaseSynchDA getEntityDA() {
        return null;
    }

    /**
     * Does nothing without valid login data. The store is cleared only after uploadChangesToServer
     * returns. IOException and IllegalStateException are printed and leave the data in place,
     * while JSON and authenticator errors reach the caller.
     */
    public void synchWithServer() throws JSONException, AuthenticatorException {
        if (!HttpHelperBase.loginDataIsValid()) {
            return;
        }

        long now = System.currentTimeMillis();
        try {
            uploadChangesToServer(TrackDA.getInstance().getActions(now), "Support/SendActions");
            TrackDA.getInstance().clearData();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
