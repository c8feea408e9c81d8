/*
 * Wires a draggable list screen together: it finds the app bar, list, empty-state layout and main
 * action button, then hands the list a RecyclerListAdapter over a backing list. The views are
 * looked up either in the activity's own content view, when it runs stand-alone, or inside a given
 * parent view, when it is embedded. One of the setUp overloads must run before any other method,
 * because every other member reads the list, adapter or data source that setUp assigns. Callers
 * change the backing list and then call refresh or a notify method, which redraws the rows and
 * switches between the list and the empty-state invitation.
 */
package guru.gnom_dev.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.appbar.AppBarLayout;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.IEntity;
import guru.gnom_dev.ui.controls.DividerItemDecoration;
import guru.gnom_dev.ui.controls.draggableListbox.DraggableRecyclerView;
import guru.gnom_dev.ui.controls.draggableListbox.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action3;
import rx.functions.Func2;
import rx.functions.Func4;

/**
 * Helper for screens built around a draggable recycler view
 */

public class DraggableRecyclerViewBasedActivityHelper<T> {
    private Activity parentActivity;
    private int movableItemLayout;
    public DraggableRecyclerView listView;
    private List<T> dataSource;
    private RecyclerListAdapter<T> adapter;
    private AppBarLayout appBar;
    private LinearLayout startLayout;
       View mainActionButton;
    private ViewGroup parentView;
    /**
     * When true, an empty data source hides the list and shows startLayout instead; when false,
     * the list stays visible even with no rows.
     */
    private boolean inviteUserToAddFirstEntity = false;
    /**
     * Remembers whether the action button should be hidden, so a choice made before setUp is
     * applied once setUp finds the button.
     */
    private boolean mainActionButtonHidden;


    /**
     * Only stores the activity and the row layout id; no view is touched until setUp runs.
     */
    public DraggableRecyclerViewBasedActivityHelper(Activity _owner, int layout) {
        movableItemLayout = layout;
        parentActivity = _owner;
    }

    /**
     * Stand-alone form: the helper inflates the draggable list layout as the activity's content
     * view and looks up every view in the activity.
     */
    public void setUp() {
        setUp(null,true);
    }

    /**
     * Embedded form: parentView must already contain the expected view ids, and no content view or
     * divider is set.
     */
    public void setUp(ViewGroup parentView) {
        setUp(parentView,false);
    }



    /**
     * A null parentView means the views are looked up in the activity, so the stand-alone path
     * relies on the content view set just above.
     */
    private void setUp(ViewGroup parentView,boolean isStandAloneActivity) {
        if(isStandAloneActivity)
            parentActivity.setContentView(R.layout.activity_listview_draggable);
        this.parentView = parentView;
        appBar=this.parentView!=null?parentView.findViewById(R.id.appBarLayout): parentActivity.findViewById(R.id.appBarLayout);
        listView = (DraggableRecyclerView) (this.parentView!=null? parentView.findViewById(R.id.mainScrollView):parentActivity.findViewById(R.id.mainScrollView));
        startLayout = (LinearLayout) (this.parentView!=null? parentView.findViewById(R.id.startLayout):parentActivity.findViewById(R.id.startLayout));
        mainActionButton = this.parentView!=null? parentView.findViewById(R.id.mainActionButton):parentActivity.findViewById(R.id.mainActionButton);
        // The button can only be hidden here if setInviteUserToAddFirstEntity or canAddItem ran
        // before setUp.
        if(mainActionButton!=null&&mainActionButtonHidden)
            mainActionButton.setVisibility(View.GONE);

        listView.setItemAnimator(new DefaultItemAnimator());
        // Row dividers are added only for the stand-alone layout.
        if(isStandAloneActivity)
        listView.addItemDecoration(
                new DividerItemDecoration(parentActivity,LinearLayoutManager.VERTICAL, null,true));

        // The adapter keeps this same list instance, so later changes must edit it in place rather
        // than replace the reference.
        dataSource = new ArrayList<>();
        adapter = new RecyclerListAdapter<T>( parentActivity,  movableItemLayout, dataSource,listView);
        listView.setAdapter(adapter);

    }
    /**
     * Same view wiring as the private setUp, but it adopts the caller's adapter and list, so
     * setDataSource and moveElementToPosition then change the caller's list directly.
     */
    public void setUp(ViewGroup parentView,boolean isStandAloneActivity,RecyclerListAdapter<T> adap,List<T> ds) {
        if(isStandAloneActivity)
            parentActivity.setContentView(R.layout.activity_listview_draggable);
        this.parentView = parentView;
        appBar=this.parentView!=null?parentView.findViewById(R.id.appBarLayout): parentActivity.findViewById(R.id.appBarLayout);
        listView = (DraggableRecyclerView) (this.parentView!=null? parentView.findViewById(R.id.mainScrollView):parentActivity.findViewById(R.id.mainScrollView));
        startLayout = (LinearLayout) (this.parentView!=null? parentView.findViewById(R.id.startLayout):parentActivity.findViewById(R.id.startLayout));
        mainActionButton = this.parentView!=null? parentView.findViewById(R.id.mainActionButton):parentActivity.findViewById(R.id.mainActionButton);
        if(mainActionButton!=null&&mainActionButtonHidden)
            mainActionButton.setVisibility(View.GONE);

        listView.setItemAnimator(new DefaultItemAnimator());
        if(isStandAloneActivity)
            listView.addItemDecoration(
                    new DividerItemDecoration(parentActivity,LinearLayoutManager.VERTICAL, null,true));

        dataSource =ds;
        adapter = adap;
        listView.setAdapter(adapter);

    }

    /**
     * Releases the adapter, data and views. The helper must not be used afterwards, because every
     * field it reads is set to null here.
     */
    public void dispose(){
        if (adapter!=null){
            // A failure while clearing the adapter is ignored so that the rest of the teardown
            // still runs.
            try {
                adapter.clear();
            }catch (Exception e){
            }
            adapter=null;
        }
        if (dataSource !=null){
            dataSource.clear();
            dataSource =null;
        }
        if (listView !=null){
            listView.setAdapter(null);
            listView.dispose();
            listView =null;
        }
        parentActivity=null;
        parentView=null;
        startLayout=null;
    }

    /**
     * Copies the items into the existing list, which keeps the adapter's reference to that list
     * valid, and then refreshes the screen.
     */
    public void setDataSource(List<T> dataSource) {

        this.dataSource.clear();
        this.dataSource.addAll(dataSource);
        refresh();
    }

    /**
     * The adapter's map is rebuilt before the notify call, so the redrawn rows use the current
     * contents.
     */
    public void refresh() {
        adapter.rebuildMap();

        adapter.notifyDataSetChanged();
        // Example: with 0 items and the invitation on, the list becomes INVISIBLE and startLayout
        // becomes VISIBLE; with 3 items, the list is VISIBLE and startLayout is GONE.
        listView.setVisibility(dataSource.size()==0&&inviteUserToAddFirstEntity?View.INVISIBLE:View.VISIBLE);

        // When the list is empty the app bar is expanded, whether or not the invitation is on.
        if (dataSource.size()==0&&appBar!=null)
            appBar.setExpanded(true,true);
        if(startLayout != null)
            startLayout.setVisibility(dataSource.size()==0&&inviteUserToAddFirstEntity ?View.VISIBLE:View.GONE);

    }
    public T getItemByPosition(int pos){
        return adapter.getItem(pos);
    }


    /**
     * Also drives the action button: turning the invitation off hides the button now, and through
     * mainActionButtonHidden it stays hidden after a later setUp.
     */
    public void setInviteUserToAddFirstEntity(boolean inviteUserToAddFirstEntity) {
        this.inviteUserToAddFirstEntity = inviteUserToAddFirstEntity;
        mainActionButtonHidden = !inviteUserToAddFirstEntity;
        if (mainActionButton!=null)mainActionButton.setVisibility(inviteUserToAddFirstEntity?View.VISIBLE:View.GONE);
    }

    public List<T> getDataSource() {
        return dataSource;
    }

    public void setContextMenuListener(Action2<T, ArrayList<Pair<Integer, String>>> contextMenuItemsFactory, Action3<T, RecyclerListAdapter,Integer> contextMenuItemSelectedFactory){
        listView.setContextMenuListener(contextMenuItemsFactory,contextMenuItemSelectedFactory);
    }
    public void setOnItemClickListener(Action1<T> listener){
        listView.setOnItemClickFactory(listener);
    }
    public void showContextMenu(T item){
        listView.showContextMenu(item);
    }

    public void setChildViewFactory(Func4<Integer,T,View,Boolean,View> factory){
        adapter.setChildViewFactory(factory);
    }

    public void setCanMoveToPositionFactory(Func2<Integer, Integer, Boolean> canMoveToPositionFactory) {
        adapter.setCanMoveToPositionFactory(canMoveToPositionFactory);
    }

    /**
     * Moves an item already in the list, matched with equals, and redraws every row.
     */
    public void moveElementToPosition(T element,int newPos) {
        // The action is tracked before the checks below, so it is tracked even when nothing is
        // moved.
        TrackUtils.onAction(this, "MoveItemToPosFromCode", "To", newPos + "");
        int fromPos= dataSource.indexOf(element);
        if (fromPos<0||newPos<0)return;
        T rmItem = dataSource.remove(fromPos);
        // newPos is compared with the size after removal. Example: 5 items, element at index 1,
        // newPos 7 leaves size 4, and since 7 > 4 the item is appended; newPos 4 also ends up
        // last, through add(4).
        if (newPos > dataSource.size()) {
            dataSource.add(rmItem);
        } else {
            dataSource.add(newPos, rmItem);
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * T must implement IEntity, or the cast throws, and the entity's id must be non-null. Only the
     * first row with an equal id is replaced; false means no row matched and nothing changed.
     */
    public boolean updateItem(T entity){
        String id = ((IEntity)entity).getId();
        for (int i= 0; i< dataSource.size(); i++) {
            if (id.equals(((IEntity) dataSource.get(i)).getId())){
                dataSource.set(i,entity);
                adapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;

    }

    public void updateListView() {
        adapter.notifyDataSetChanged();
    }
    /**
     * Inflates a detached copy of the row layout, with no parent view, for callers that need an
     * item view outside the adapter.
     */
    public View buildItem(){
        return  ((LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(movableItemLayout, null);
    }

    public void setDraggableItems(boolean _draggableItems) {
         listView.setDraggable(_draggableItems);
    }
    /**
     * Looks the button up again instead of using the stored field, so it also works when setUp has
     * not yet assigned that field, and it records the choice for a later setUp.
     */
    public void canAddItem(boolean canAdd) {
        View mainActionButton = parentView!=null? parentView.findViewById(R.id.mainActionButton):parentActivity.findViewById(R.id.mainActionButton);
        if (mainActionButton!=null)mainActionButton.setVisibility(canAdd?View.VISIBLE:View.GONE);
        mainActionButtonHidden = !canAdd;
    }

    public boolean isDraggableItems() {
        return listView.isDraggable();
    }

    public RecyclerListAdapter<T> getAdapter() {
        return adapter;
    }

    /**
     * The same inset is passed to both the adapter and the list view.
     */
    public void setBottomInset(int bottomInset) {
        adapter.setBottomInset(bottomInset);
        listView.setBottomInset(bottomInset);
    }
}
