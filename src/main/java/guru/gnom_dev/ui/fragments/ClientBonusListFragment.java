/*
 * Lists a client's bonus records, loaded by clientId from BonusDA. BonusRecordAdapter builds each
 * row's description from the bonus type, an optional linked booking and the expiry status. It
 * shows the date the bonus was given and colours the amount. Expired bonuses get struck-out text,
 * an expired line, and an "Expired" prefix on the date. A row tap opens the linked booking with
 * client editing suppressed.
 */
package guru.gnom_dev.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.db.BonusDA;
import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BonusSynchEntity;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.EventActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientBonusListFragment extends GnomFragmentWithRecycleView<BonusSynchEntity>  {
    private String clientId;

    @Override
    protected void onHandleArguments(Bundle savedInstanceState) {
        // The empty default makes getData return an empty list without querying.
        clientId = getArguments().getString("clientId", "");
    }

    @Override
    protected RecyclerView.Adapter getNewAdapter(List<BonusSynchEntity> items) {
        return new BonusRecordAdapter(items);
    }

    @Override
    public void onClick(View v, int pos, MotionEvent ev) {
        BonusSynchEntity item = getItem(pos);
        // entityId is looked up as a booking id. An empty id or a missing booking makes the tap do
        // nothing.
        if (!TextUtils.isEmpty(item.entityId)) {
            BookingSynchEntity entity = BookingDA.getInstance().getById(item.entityId);
            if (entity != null)  {
                Map<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("suppressClientEdit", "1");
                // The "suppressClientEdit" flag and the -1 argument are passed to EventActivity
                // with the booking.
                EventActivity.openForEvent(getActivity(), entity, -1, eventParams );
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_records_list, container, false);
    }


    @Override
    protected List<BonusSynchEntity> getData() {
        // The inner catch returns data as it stands, which is the empty list if the query threw.
        // Only a failure outside it yields null.
        try {
            List<BonusSynchEntity> data = new ArrayList<>();
            try {
                if (!TextUtils.isEmpty(clientId)) {
                    data = BonusDA.getInstance().getByClientId(clientId);
                }
            } catch (Exception e) {
                ErrorServices.save(e);
            }
            return data;
        } catch (Exception e) {
            ErrorServices.save(e);
            return null;
        }
    }

    private class BonusRecordAdapter extends RecyclerView.Adapter<BonusRecordAdapter.ViewHolder>
            implements IItemHolder<BonusSynchEntity> {
        /**
         * The adapter keeps the list reference it is given and reads it directly for each item,
         * bind and count.
         */
        private final List<BonusSynchEntity> items;

        public BonusRecordAdapter(List<BonusSynchEntity> items) {
            this.items = items;
        }

        @Override
        public BonusSynchEntity getItem(int pos) {
            return items.get(pos);
        }

        public List<BonusSynchEntity> getItems() {
            return items;
        }

        public BonusRecordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_client_bonus_list, parent, false);
            return new ViewHolder(view);
        }

        public void onBindViewHolder(final BonusRecordAdapter.ViewHolder holder, int position) {
            BonusSynchEntity bonus = this.items.get(position);
            // The description is the starting text, and a null description becomes empty so the
            // appends below never produce "null".
            String message = bonus.description == null ? "" : bonus.description;
            long dateGiven = bonus.created;

            // The type-specific labels replace the description rather than appending to it. For
            // example, type 13 formats "3" into the bonus_add_for_level string. Types matching
            // none of the branches keep the description.
            if (bonus.type == BonusSynchEntity.TYPE_EVENT_COMPLETE) {
                message = getString(R.string.bonus_assign_for_event);
            } else if (bonus.type == BonusSynchEntity.TYPE_GREETINGS) {
                message = getString(R.string.bonus_start_value);
            } else if (bonus.type == BonusSynchEntity.TYPE_GREETINGS) {
                message = getString(R.string.bonus_start_value);
            } else if (bonus.type > 10) {
                // types above 10 encode the bonus level
                message = String.format(getString(R.string.bonus_add_for_level), "" + (bonus.type - 10));
            }

            // With a linked booking, ", " is inserted only if some text already exists, and then
            // the booking title for this client is appended. The displayed date switches from the
            // bonus creation time to the booking start.
            final BookingSynchEntity booking = TextUtils.isEmpty(bonus.entityId) ? null : BookingDA.getInstance().getById(bonus.entityId);

            if (booking != null) {
                if (!TextUtils.isEmpty(message))
                    message += ", ";
                message += booking.getFullTitleForClient(clientId, false, true);
                dateGiven = booking.startDt;
            }
            // For an expired bonus, the expired label is joined after the message on a new line,
            // and the same flag drives strikeout, the date prefix and the colour.
            boolean expired = bonus.status == BonusSynchEntity.STATUS_EXPIRED;
            if( expired ) {
                message = TextUtilsExt.join(new String[]{message, getString(R.string.expired)}, "\n");
            }
            // An empty message hides the text view. Both branches set visibility because recycled
            // holders may arrive hidden or shown.
            if (TextUtils.isEmpty(message))
                holder.serviceTextView.setVisibility(View.GONE);
            else {
                holder.serviceTextView.setVisibility(View.VISIBLE);
                holder.serviceTextView.setText(expired ? GUIUtils.getStrikeoutString(message) : message);
            }

            // The date and time come from the same value, so for a booking bonus both show the
            // booking start rather than the creation time.
            String dateTime = DateUtils.toDateString(dateGiven) + ", " + DateUtils.toTimeString(dateGiven);
            if (expired)
                dateTime = TextUtilsExt.capitalize(getString(R.string.expired), false) + ", " + dateTime;

            holder.dateTextView.setText(dateTime);

            // The income icon appears only for strictly positive values, so a zero bonus shows no
            // icon.
            holder.incomeImage.setVisibility(bonus.value > 0 ? View.VISIBLE : View.GONE);
            String sVal = MathUtils.toMoney(bonus.value);
            holder.sumTextView.setText(sVal);
            // Colour is chosen in order: values of zero or below always take the error colour,
            // positive expired values take the description colour, and positive active values take
            // dprimary_dark.
            holder.sumTextView.setTextColor(ContextCompat.getColor(getContext(),
                    bonus.value <= 0 ?
                            GUIUtils.getThemeColor(getContext(), R.attr.error) :
                            expired ?
                                    GUIUtils.getThemeColor(getContext(), R.attr.fore_color_descr_def) :
                                    R.color.dprimary_dark
            ));
            // Bottom padding is reset from the top padding on every bind, and only the last row
            // gets getBottomInset added, so recycled rows lose the inset.
            holder.itemLayout.setPadding(
                    holder.itemLayout.getPaddingLeft(),
                    holder.itemLayout.getPaddingTop(),
                    holder.itemLayout.getPaddingRight(),
                    holder.itemLayout.getPaddingTop() + (position == items.size() - 1 ? getBottomInset() : 0)
            );
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private View itemLayout;
            ImageView incomeImage;
            TextView dateTextView, sumTextView, serviceTextView;

            /**
             * The views are looked up once per holder. Unlike the balance list, no click listener
             * is set here, because taps reach the fragment's onClick with a position.
             */
            public ViewHolder(View v) {
                super(v);
                itemLayout = v.findViewById(R.id.itemLayout);
                incomeImage = v.findViewById(R.id.incomeImage);
                dateTextView = v.findViewById(R.id.dateTextView);
                serviceTextView = v.findViewById(R.id.serviceTextView);
                sumTextView = v.findViewById(R.id.sumTextView);
            }
        }


    }


}
