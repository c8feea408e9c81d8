/*
 * Supplies the client-editing pages to a pager: position 0 is messages, 1 common, 2 events, 3
 * notes or last calls depending on useNotes, 4 last calls, and any other position gets the common
 * page. Each page fragment is created on first request and cached in its field, so repeated
 * getItem calls return the same instance. The number of positions comes from the constructor
 * argument, not from the switch. Titles are looked up from string resources, and the events title
 * queries booking counts again on every call.
 */
package guru.gnom_dev.ui.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BookingServices;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.ui.activities.clients.ClientEditCommonPageFragment;
import guru.gnom_dev.ui.activities.clients.ClientEditEventsPageFragment;
import guru.gnom_dev.ui.activities.clients.ClientEditLastCallsPageFragment;
import guru.gnom_dev.ui.activities.clients.ClientEditMessagesFragment;
import guru.gnom_dev.ui.activities.clients.ClientEditNotesPageFragment;

import java.util.ArrayList;
import java.util.List;

public class ClientEditPagerAdapter extends FragmentPagerAdapter {
    private Fragment mCurrentFragment;
    private int mPageCount;
    private ClientEditCommonPageFragment commonPage;
    private ClientEditNotesPageFragment notesPage;
    private ClientEditEventsPageFragment eventsPage;
    private ClientEditLastCallsPageFragment lastCallPage;
    private  ClientEditMessagesFragment messagesPage;
    private  String clientId;
    private final ArrayList<ClientSynchEntity> mergeArray;
    private  final int mode;
    private boolean useNotes;


    /**
     * mode is applied to the common page only when that page is first created. mergeArray is both
     * handed to the events page and used for the events title, and it may be null.
     */
    public ClientEditPagerAdapter(FragmentManager fm, int pageCount, String clientId, int mode,ArrayList<ClientSynchEntity> mergeArray,boolean useNotes) {
        // BEHAVIOR_SET_USER_VISIBLE_HINT keeps the legacy setUserVisibleHint callbacks, so pages
        // off screen are also resumed, not only the one shown.
        super(fm, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
        mPageCount = pageCount;
        this.clientId = clientId;
        this.mode = mode;
        this.mergeArray = mergeArray;
        this.useNotes = useNotes;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 3:
                if (useNotes){
                    // The notes page is only reachable through position 3 when useNotes is true.
                    if(notesPage == null){
                        notesPage = new ClientEditNotesPageFragment();
                    }
                    return notesPage;
                }else {
                    if(lastCallPage == null){
                        lastCallPage = new ClientEditLastCallsPageFragment();
                    }
                    return lastCallPage;
                }
            case 0:
                if(messagesPage == null){
                    messagesPage = new ClientEditMessagesFragment();
                }
                return messagesPage;
            case 1:
                return getCommonPage();
            case 2:
                if(eventsPage == null){
                    eventsPage = new ClientEditEventsPageFragment();
                }
                // This runs on every request, not only on creation, so the events page is given
                // mergeArray even when it comes from the cache.
                eventsPage.setMergeArray(mergeArray);
                return eventsPage;
            case 4:
                if(lastCallPage == null){
                    lastCallPage = new ClientEditLastCallsPageFragment();
                }
                return lastCallPage;

            default:
                // Positions beyond 4, which exist when pageCount is larger than 5, show the common
                // page again.
                return getCommonPage();
        }
    }

    /**
     * Public so callers can reach the same cached common page the pager shows, creating it here if
     * the pager has not yet asked for it.
     */
    public ClientEditCommonPageFragment getCommonPage(){
        if (commonPage == null){
            commonPage = new ClientEditCommonPageFragment();
            commonPage.setMode(mode);
        }
        return commonPage;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        switch (position){
            case 3:
                // This must stay in step with getItem, so that the title for position 3 names
                // whichever fragment useNotes selects there.
                if (useNotes){return DBTools.getContext().getString(R.string.notes);}else return DBTools.getContext().getString(R.string.menu_action_list_lastcalls);
            case 0:
                return DBTools.getContext().getString(R.string.client_messages);
            case 1:
                return DBTools.getContext().getString(R.string.common);
            case 2:
                //ids of the current client and of the merged clients
                List<String> bookingIds = new ArrayList<>();
                bookingIds.add(clientId);
                if(mergeArray != null) {
                    for (ClientSynchEntity clientSynchEntity : mergeArray) {
                        bookingIds.add(clientSynchEntity.id);
                    }
                }
                BookingServices bookingServices = new BookingServices();
                // A new service is built and queried on each call, so the title always reflects
                // current data.
                int[] actualBookingsCountsForClient = bookingServices.getActualBookingsCountsForClient(bookingIds);
                // Index 1 is shown before the slash and index 0 after it, so counts {5, 2} produce
                // "(2/5)" after the events label.
                String typed_counts = String.valueOf(actualBookingsCountsForClient[1]) + "/" + String.valueOf(actualBookingsCountsForClient[0]);
                return DBTools.getContext().getString(R.string.show_events)+"("+typed_counts+")";
            case 4:
                return DBTools.getContext().getString(R.string.menu_action_list_lastcalls);
            default:
                return DBTools.getContext().getString(R.string.common);
        }
    }

    /**
     * The pager calls this with the page now in front; the cast holds because getItem only returns
     * Fragment instances.
     */
    public void setPrimaryItem(ViewGroup container, int position, Object object){
        super.setPrimaryItem(container, position, object);
        mCurrentFragment = (Fragment) object;
    }


    @Override
    public int getCount() {
        // Returns the constructor value as given, whatever positions the switch handles.
        return mPageCount;
    }
}
