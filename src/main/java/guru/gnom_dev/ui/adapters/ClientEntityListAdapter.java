/*
 * Binds a list of client records to RecyclerView rows, using either a full row layout or a lighter
 * stub layout depending on a mode flag. Each bind resolves the list item through getClientEntity.
 * When client-data loading is on, that method can swap in a stored client found by phone and
 * caches the result. What a row shows depends on the show flags set before binding, on settings
 * read once at construction, and on per-client state such as selection and deleted status.
 * Category text is parsed once per distinct string and cached, and fast-scroll section letters
 * come from the raw list names. dispose empties the caches and nulls two of them, so it should be
 * the last call made on an adapter.
 */
package guru.gnom_dev.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.l4digital.fastscroll.FastScroller;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.db.DBTools;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.ui.controls.FlipAnimation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import rx.functions.Action2;

public class ClientEntityListAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener, View.OnLongClickListener, FastScroller.SectionIndexer {
    /**
     * Held by reference as given; getItem and getItemCount read it directly, so the caller owns
     * its contents.
     */
    private final List<ClientSynchEntity> items;
    private final boolean usePriceCategories = SettingsServices.getBool("prefs_price_cat", false);
    /**
     * showAppeal takes the field default of false; the other flags start with explicit values and
     * change only through their setters.
     */
    private boolean showAppeal, showDuration = false, showFinances = false, showPhone = true;
    /**
     * Read once here; the appeal line needs both this preference and showAppeal to be true.
     */
    private boolean showAppealFromPrefs = SettingsServices.getBool("prefs_use_name_in_msg", true);
    /**
     * Account role captured at construction; when it is true, phone numbers are hidden in both row
     * layouts whatever showPhone says.
     */
    private boolean isMarketolog = ChildAccountEntity.getCurrent().isMarketolog();
    private HashMap<String, Bitmap> clientBitmaps = new HashMap<>();
    private HashMap<String, String> loadedBitmapsId = new HashMap<>();
    /**
     * Keyed by the raw categories text, so clients that share the same category string share one
     * parsed list.
     */
    private HashMap<String, List<ClientCategory>> clientCategoriesMap = new HashMap<>();
    /**
     * Collects every view a flip animation was started on, so dispose can cancel them; set to null
     * by dispose.
     */
    private HashSet<View> animatedViewsHash = new HashSet<>();
    private Action2<ClientSynchEntity, Integer> onItemClickedFactory;
    private Action2<ClientSynchEntity, Integer> onItemCheckedFactory;
    /**
     * isUIMode alone decides the view type for every position, and loadClientData decides whether
     * getClientEntity resolves items at all.
     */
    private boolean isSingleSelect, loadClientData, isUIMode = false;
    /**
     * Cache of resolved clients keyed by id + name + phone; it exists only after
     * loadClientData(true).
     */
    private HashMap<String, ClientSynchEntity> clientHash;
    private List<CustomFieldEntity> fieldsToShow;
    /**
     * Fixed at construction: balances are shown only when the balance setting is above the "none"
     * type.
     */
    private final boolean showBalance;
    /**
     * Bottom padding given only to the last row, so its content stays clear of whatever the inset
     * covers.
     */
    private int bottomInset;
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_SCROLLING = 1;

    public ClientEntityListAdapter(List<ClientSynchEntity> list) {
        this.items = list;
        this.showBalance = SettingsServices.getUseBalance() > ClientBalanceServices.TYPE_NONE;
    }

    public void setShowFinances(boolean show) {
        this.showFinances = show;
    }

    public void setShowDuration(boolean show) {
        this.showDuration = show;
    }

    public void setShowAppeal(boolean show) {
        this.showAppeal = show;
    }


    public void setShowPhone(boolean show) {
        this.showPhone = show;
    }

    /**
     * Goes through getClientEntity, so with loading on it can return a stored client rather than
     * the list object itself.
     */
    public ClientSynchEntity getClientAt(int position) {
        return getClientEntity(getItem(position));
    }

    /**
     * Returns null when the list is null or the position is at or past its size; negative
     * positions are not checked and reach List.get.
     */
    public ClientSynchEntity getItem(int position) {
        return this.items != null && position < this.items.size() ? this.items.get(position) : null;
    }

    /**
     * All rows share one type at a time, so after setUIMode the list has to be rebound before the
     * other layout appears.
     */
    @Override
    public int getItemViewType(int position) {
        return isUIMode ? VIEW_TYPE_SCROLLING : VIEW_TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SCROLLING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stub_last_client, parent, false);
            return new ScrollingViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_last_contacts_list, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The raw item keeps the call-log fields (_date, _duration) used for the duration text,
        // while the resolved entity supplies everything else.
        ClientSynchEntity clientSynchEntity = getItem(position);
        ClientSynchEntity clientEntity = getClientEntity(clientSynchEntity);
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Every bind sets the bottom padding, either the inset or 0, because a recycled holder
            // may have been the last row before.
            viewHolder.fieldsParent.setPadding(viewHolder.fieldsParent.getPaddingStart(), viewHolder.fieldsParent.getPaddingTop(), viewHolder.fieldsParent.getPaddingEnd(), position == getItemCount() - 1 ? this.bottomInset : 0);
            // Both branches yield a color resource id, either a fixed gray or one resolved from
            // the theme; selection overrides the deleted gray.
            int bgrRes = clientEntity.getStatus() == ClientSynchEntity.STATUS_DELETED ? R.color.background_gray : GUIUtils.getThemeColor(viewHolder.itemView.getContext(), R.attr.background_white_panel);
            if (clientEntity._selected) {
                bgrRes = GUIUtils.getThemeColor(viewHolder.itemView.getContext(), R.attr.selected_color);
            }
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.getContext(), bgrRes));
            //Получаем телефоны
            String phones = clientEntity.getPhoneFieldText();
            viewHolder.phone.setText(phones);
            // The phone stays hidden when the text is empty, for the role flag, or when showPhone
            // is off, even though the text is always set.
            viewHolder.phone.setVisibility(!TextUtils.isEmpty(phones) && !this.isMarketolog && this.showPhone ? View.VISIBLE : View.GONE);
            String duration = "";
            String date = "";
            if (this.showDuration) {
                // Both values come from the raw list item, and a zero gives empty text. _duration
                // is in seconds and is scaled to milliseconds, so 90 becomes 90000 ms before
                // formatting.
                date = clientSynchEntity._date != 0 ? DateUtils.toShortDateForLastContact(viewHolder.itemView.getContext(), clientSynchEntity._date) : "";
                duration = clientSynchEntity._duration != 0 ? DateUtils.toDurationString(clientSynchEntity._duration * 1000L) : "";
            }
            viewHolder.durationDay.setText(date);
            viewHolder.duration.setText(duration);
            // Visibility is tested on the resolved entity's _date, where -1 hides the block, while
            // the texts above come from the raw item.
            viewHolder.durationLayout.setVisibility(this.showDuration && clientEntity._date != -1 ? View.VISIBLE : View.GONE);
            // Runs before the name is shown because it may replace an "unknown" name with a device
            // contact name.
            checkNameForUnknown(clientEntity);
            viewHolder.name.setText(clientEntity.name);
            // checkAppeal may also store a derived appeal on the client and save it.
            String appeal = checkAppeal(clientEntity);
            viewHolder.appeal.setVisibility((this.showAppeal && this.showAppealFromPrefs && !TextUtils.isEmpty(appeal)) ? View.VISIBLE : View.GONE);
            viewHolder.appeal.setText(appeal);
            // Joins the description and extra info with a newline. "VIP" and "paid" give
            // "VIP\npaid", and an empty description gives just "paid".
            String descr = clientEntity.descr;
            if (!TextUtils.isEmpty(clientEntity._extraInfo)) {
                if (!TextUtils.isEmpty(descr)) {
                    descr = descr + "\n";
                }
                descr = descr + clientEntity._extraInfo;
            }
            if (TextUtils.isEmpty(descr)) {
                viewHolder.descr.setVisibility(View.GONE);
            } else {
                viewHolder.descr.setVisibility(View.VISIBLE);
                viewHolder.descr.setText(descr);
            }

            //Дата ближайшей встречи
            viewHolder.financesLayout.setVisibility(this.showFinances ? View.VISIBLE : View.GONE);
            viewHolder.time.setVisibility(this.showFinances ? View.VISIBLE : View.GONE);
            if (this.showFinances) {
                // Values under 1000 count as no meeting and show the "never" string. The label
                // picks "last" or "nearest" by comparing with the current time, so yesterday's
                // meeting gets the last-date label.
                long dateTs = clientEntity.getLastMeeting();
                long currentTs = System.currentTimeMillis();
                String dateMode = dateTs >= 1000 ? DateUtils.toVeryShortDateString(dateTs) : DBTools.getContext().getString(R.string.never);
                String dateText = DBTools.getContext().getString(dateTs < currentTs ? R.string.last_date : R.string.nearest_date) + ": " + dateMode;
                viewHolder.time.setText(dateText);
                //Сумма
                viewHolder.income.setText("+" + String.format("%1$,.2f", clientEntity.getSumIncome()));
                // Only positive sums are shown; zero or negative hides the line while its text
                // stays set.
                viewHolder.income.setVisibility(clientEntity.getSumIncome() > 0 ? View.VISIBLE : View.GONE);
                viewHolder.outcome.setText("-" + String.format("%1$,.2f", clientEntity.getSumOutcome()));
                viewHolder.outcome.setVisibility(clientEntity.getSumOutcome() > 0 ? View.VISIBLE : View.GONE);
            }
            // The tag carries the resolved entity, so code holding only the name view can get the
            // client back.
            viewHolder.name.setTag(clientEntity);
            //Загрузка категорий
            boolean isCatNull = TextUtils.isEmpty(clientEntity.categories);
            viewHolder.categoriesLayout.setVisibility(!isCatNull ? View.VISIBLE : View.GONE);
            if (!isCatNull) {
                GUIUtils.fillWithHorizontalRounds(getClientCategories(clientEntity.categories), viewHolder.categoriesLayout);
            }
            setBalanceVisible(clientEntity, viewHolder);
            //Иконка с 1-й буквой имени
            if (clientEntity._selected) {
                viewHolder.clientNoImageLayout.setVisibility(View.VISIBLE);
                Context context = DBTools.getContext();
                clientEntity.get1CharName(context);
                GUIUtils.setImageColor(viewHolder.clientNoImageView, ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def)));
                viewHolder.clientNoImageTextView.setVisibility(View.GONE);
                viewHolder.checkedLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkedLayout.setVisibility(View.GONE);
                viewHolder.clientNoImageLayout.setVisibility(View.VISIBLE);
                Context context = DBTools.getContext();
                // Unknown clients get the neutral description color, and known ones get their own
                // color id. Both are resource ids resolved through ContextCompat.
                int colorId = ContextCompat.getColor(context, clientEntity.isUnknown(context) ? GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def) : clientEntity.getUserColorId());
                String clientName = clientEntity.get1CharName(context);
                GUIUtils.setImageColor(viewHolder.clientNoImageView, colorId);
                viewHolder.clientNoImageTextView.setText(clientName);
                viewHolder.clientNoImageTextView.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof ScrollingViewHolder) {
            ScrollingViewHolder scrollingViewHolder = (ScrollingViewHolder) holder;
            scrollingViewHolder.fieldsParent.setPadding(scrollingViewHolder.fieldsParent.getPaddingStart(), scrollingViewHolder.fieldsParent.getPaddingTop(), scrollingViewHolder.fieldsParent.getPaddingEnd(), position == getItemCount() - 1 ? this.bottomInset : 0);
            int bgrRes = clientEntity.getStatus() == ClientSynchEntity.STATUS_DELETED ? R.color.background_gray : GUIUtils.getThemeColor(scrollingViewHolder.itemView.getContext(), R.attr.background_white_panel);
            if (clientEntity._selected) {
                bgrRes = GUIUtils.getThemeColor(scrollingViewHolder.itemView.getContext(), R.attr.selected_color);
            }
            scrollingViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(scrollingViewHolder.itemView.getContext(), bgrRes));
            // The visibility test uses the unmasked phone, so a non-empty number is shown in
            // masked form.
            scrollingViewHolder.phone.setText(GUIUtils.maskPhone(clientEntity.getPhone()));
            scrollingViewHolder.phone.setVisibility(!TextUtils.isEmpty(clientEntity.getPhone()) && !this.isMarketolog && this.showPhone ? View.VISIBLE : View.GONE);
            scrollingViewHolder.name.setText(clientEntity.name);
            scrollingViewHolder.durationLayout.setVisibility(this.showDuration && clientEntity._date != -1 ? View.VISIBLE : View.GONE);
            String descr = clientEntity.descr;
            if (!TextUtils.isEmpty(clientEntity._extraInfo)) {
                if (!TextUtils.isEmpty(descr)) {
                    descr = descr + "\n";
                }
                descr = descr + clientEntity._extraInfo;
            }
            if (TextUtils.isEmpty(descr)) {
                scrollingViewHolder.descr.setVisibility(View.GONE);
            } else {
                scrollingViewHolder.descr.setVisibility(View.VISIBLE);
                scrollingViewHolder.descr.setText(descr);
            }

            //Дата ближайшей встречи
            scrollingViewHolder.financesLayout.setVisibility(this.showFinances ? View.VISIBLE : View.GONE);
            scrollingViewHolder.time.setVisibility(this.showFinances ? View.VISIBLE : View.GONE);
            scrollingViewHolder.name.setTag(clientEntity);
            boolean isCatNull = TextUtils.isEmpty(clientEntity.categories);
            // Only toggles a placeholder view; categories are not parsed in this mode, so
            // getClientCategories is not touched.
            scrollingViewHolder.stubCategories.setVisibility(!isCatNull ? View.VISIBLE : View.GONE);
            setBalanceVisible(clientEntity, scrollingViewHolder);
            //Иконка с 1-й буквой имени
            if (clientEntity._selected) {
                scrollingViewHolder.clientNoImageLayout.setVisibility(View.VISIBLE);
                Context context = DBTools.getContext();
                clientEntity.get1CharName(context);
                GUIUtils.setImageColor(scrollingViewHolder.clientNoImageView, ContextCompat.getColor(context, GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def)));
                scrollingViewHolder.clientNoImageTextView.setVisibility(View.GONE);
                scrollingViewHolder.checkedLayout.setVisibility(View.VISIBLE);
            } else {
                scrollingViewHolder.checkedLayout.setVisibility(View.GONE);
                scrollingViewHolder.clientNoImageLayout.setVisibility(View.VISIBLE);
                Context context = DBTools.getContext();
                int colorId = ContextCompat.getColor(context, clientEntity.isUnknown(context) ? GUIUtils.getThemeColor(context, R.attr.fore_color_descr_def) : clientEntity.getUserColorId());
                String clientName = clientEntity.get1CharName(context);
                GUIUtils.setImageColor(scrollingViewHolder.clientNoImageView, colorId);
                scrollingViewHolder.clientNoImageTextView.setText(clientName);
                scrollingViewHolder.clientNoImageTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setUIMode(boolean uIMode) {
        this.isUIMode = uIMode;
    }

    /**
     * Balance is used only when the setting allows it and the client has a non-null id. A zero
     * balance hides the block. Negative values use the theme's error color and others a fixed dark
     * primary; the stub holder only toggles the block.
     */
    private void setBalanceVisible(ClientSynchEntity item, RecyclerView.ViewHolder holder) {
        boolean useBalance = this.showBalance && item != null && item.id != null;
        final double balance = ClientBalanceServices.getClientAvailableBalance(item.id, null);
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.balanceLayout.setVisibility(!useBalance || balance == 0 ? View.GONE : View.VISIBLE);
            if (useBalance) {
                viewHolder.balanceTextView.setText(MathUtils.toMoney(balance));
                viewHolder.balanceTextView.setTextColor(ContextCompat.getColor(DBTools.getContext(), balance < 0 ? GUIUtils.getThemeColor(DBTools.getContext(), R.attr.error) : R.color.dprimary_dark));
            }
        } else if (holder instanceof ScrollingViewHolder) {
            ScrollingViewHolder viewHolder = (ScrollingViewHolder) holder;
            viewHolder.balanceLayout.setVisibility(!useBalance || balance == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Runs only for a name equal to the localized unknown string with _needFindName set. The
     * device contact lookup happens only for a non-empty phone whose _date is within the last 24
     * hours (86,400,000 ms). The flag is cleared either way, so each entity object is checked at
     * most once.
     */
    private void checkNameForUnknown(ClientSynchEntity item) {
        if (DBTools.getContext().getString(R.string.client_name_unknown).equals(item.name) && item._needFindName) {
            long date = System.currentTimeMillis();
            Log.d("GNOM_Unknown", item.phone + ":" + date);
            String name;
            if (!TextUtils.isEmpty(item.phone) && System.currentTimeMillis() - item._date < 24 * 60 * 60 * 1000) {
                name = PhoneUtils.getContactName(item.phone, DBTools.getContext());
                if (!TextUtils.isEmpty(name)) {
                    item.name = name;
                }
            }
            item._needFindName = false;
        }
    }

    /**
     * With loading off, the item is returned unchanged. Otherwise the first lookup for a key is
     * cached, whether it is the item itself, a stored client found by phone, or the item again
     * when no match exists, so the database is queried at most once per key.
     */
    public ClientSynchEntity getClientEntity(ClientSynchEntity item) {
        ClientSynchEntity clientEntity = item;
        if (this.loadClientData) {
            // String concatenation turns a null part into "null", so an item with null id, name
            // "Ann" and phone "123" gets the key "nullAnn123".
            final String key = item.id + item.name + item.phone;
            ClientSynchEntity clientSynchEntity = this.clientHash.get(key);
            if (clientSynchEntity != null) {
                clientEntity = clientSynchEntity;
            } else {
                // Only clients without an id are looked up; clients with an id are cached as they
                // are.
                if (TextUtils.isEmpty(clientEntity.id)) {
                    //Возможно, клиент уже существует
                    String phone = item.getPhone();
                    String correctedPhone = PhoneUtils.correctPhoneNumber(phone);
                    // Prefers the corrected number when correction yields text; otherwise it
                    // searches with the phone exactly as stored.
                    clientEntity = ClientsDA.getInstance().getClientByPhone(!TextUtils.isEmpty(correctedPhone) ? correctedPhone : phone);
                    clientEntity = (clientEntity != null) ? clientEntity : item;
                }
                this.clientHash.put(key, clientEntity);
            }
        }
        return clientEntity;
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Empties the bitmap, category and client caches and stops animations on tracked views.
     */
    public void dispose() {
        clientBitmaps.clear();
        loadedBitmapsId.clear();
        clientCategoriesMap.clear();
        if (this.animatedViewsHash != null) {
            for (View view : this.animatedViewsHash) {
                view.clearAnimation();
            }
        }
        this.animatedViewsHash.clear();
        // With the set gone, makeSelectAnimation becomes a no-op because it checks for null first.
        this.animatedViewsHash = null;
        if (this.clientHash != null) {
            this.clientHash.clear();
            this.clientHash = null;
        }
    }

    /**
     * Synchronized on the adapter so concurrent callers share one cache. A null result from the
     * parser is stored but reads back as a miss, so that text is parsed again on the next call.
     */
    private synchronized List<ClientCategory> getClientCategories(String categories) {
        if (TextUtils.isEmpty(categories)) {
            return null;
        }
        List<ClientCategory> res = this.clientCategoriesMap.get(categories);
        if (res == null) {
            res = ClientServices.getCategoriesByText(categories);
            this.clientCategoriesMap.put(categories, res);
        }
        return res;
    }

    /**
     * An empty appeal is derived from the name and written to the client, and it is saved when the
     * client has an id. If it is still empty, a quoted, parenthesized prompt string is returned
     * instead.
     */
    private String checkAppeal(ClientSynchEntity client) {
        if (TextUtils.isEmpty(client.appeal)) {
            String appeal = ClientServices.getAppealFromName(client.name);
            if (appeal != null) {
                client.appeal = appeal;
                if (client.id != null) {
                    (new ClientServices()).insertOrUpdate(client);
                }
            }
        }
        return TextUtils.isEmpty(client.appeal) ? "\"(" + DBTools.getContext().getString(R.string.add_appeal) + ")\"" : client.appeal;
    }

    /**
     * Flips between the client icon and the check mark, then recolors the parent of the item view
     * for the new state.
     */
    private void makeSelectAnimation(View itemView) {
        if (this.animatedViewsHash != null) {
            View imageLayout = itemView.findViewById(R.id.clientImage);
            View checkedLayout = itemView.findViewById(R.id.checkedLayout);
            // The first call stores the chosen icon view in the check layout's tag, so later flips
            // on the same row reuse it without choosing again.
            View clientLayout = (View) checkedLayout.getTag();//Получаем view на иконку клиента или галочку
            if (clientLayout == null) {
                // The real image is used when it is visible, otherwise the initial-letter layout.
                clientLayout = imageLayout.getVisibility() == View.VISIBLE ? imageLayout : itemView.findViewById(R.id.clientNoImageLayout);
                checkedLayout.setTag(clientLayout);
            }
            // A gone icon means the check is showing, so the animation is reversed to flip back to
            // the client.
            boolean isToClient = clientLayout.getVisibility() == View.GONE;
            FlipAnimation flipAnimation = new FlipAnimation(clientLayout, checkedLayout);
            if (isToClient) {
                flipAnimation.reverse();
            }
            clientLayout.startAnimation(flipAnimation);
            this.animatedViewsHash.add(clientLayout);
            View parent = (View) itemView.getParent();
            parent.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), GUIUtils.getThemeColor(itemView.getContext(), isToClient ? R.attr.background_main : R.attr.calendar_selection)));
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    /**
     * Order matters: the checked callback comes first and the clicked callback second.
     */
    public void setFactories(Action2<ClientSynchEntity, Integer> onItemCheckedFactory, Action2<ClientSynchEntity, Integer> onItemClickedFactory) {
        this.onItemCheckedFactory = onItemCheckedFactory;
        this.onItemClickedFactory = onItemClickedFactory;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.isSingleSelect = singleSelect;
    }

    /**
     * Passing true always starts a new empty cache and drops earlier resolutions; false keeps the
     * map but getClientEntity stops using it.
     */
    public void loadClientData(boolean load) {
        this.loadClientData = load;
        if (load) {
            this.clientHash = new HashMap<>();
        }
    }

    /**
     * Reads the raw list names, not resolved entities. An empty or unknown name takes the second
     * character of the localized unknown string, and any other name gives its first character.
     */
    @Override
    public CharSequence getSectionText(int position) {
        String fullName = items.get(position).name;
        String unknown = DBTools.getContext().getString(R.string.client_name_unknown);
        return TextUtils.isEmpty(fullName) || TextUtils.equals(fullName, unknown) ? unknown.substring(1, 2) : fullName.substring(0, 1);
    }

    public void setBottomInset(int inset) {
        this.bottomInset = inset;
    }

    public void setClientFieldsToShow(List<CustomFieldEntity> fields) {
        this.fieldsToShow = fields;
    }

    /**
     * Holds only the views the stub bind touches; there are no appeal, income, outcome or
     * category-container references.
     */
    public class ScrollingViewHolder extends RecyclerView.ViewHolder {
        public View checkedLayout;
        public TextView name, phone, time, descr, clientNoImageTextView, stubCategories;
        public ImageView clientNoImageView;
        public FrameLayout clientNoImageLayout;
        public LinearLayout durationLayout, balanceLayout, financesLayout;
        public ViewGroup fieldsParent;

        public ScrollingViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.clientNameTextView);
            phone = itemView.findViewById(R.id.phoneTextView);
            descr = itemView.findViewById(R.id.descrTextView);
            time = itemView.findViewById(R.id.timeTextView);
            clientNoImageTextView = itemView.findViewById(R.id.clientNoImageTextView);
            clientNoImageView = itemView.findViewById(R.id.clientNoImageView);
            checkedLayout = itemView.findViewById(R.id.checkedLayout);
            clientNoImageLayout = itemView.findViewById(R.id.clientNoImageLayout);
            fieldsParent = itemView.findViewById(R.id.fieldsParent);
            stubCategories = itemView.findViewById(R.id.stubCategories);
            durationLayout = itemView.findViewById(R.id.durationLayout);
            balanceLayout = itemView.findViewById(R.id.balanceLayout);
            financesLayout = itemView.findViewById(R.id.financesLayout);
        }
    }

    /**
     * Looks up every view of the full row once at creation, so binding does no findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View checkedLayout, imageLayout, fieldsParent;
        public TextView name, appeal, phone, time, income, outcome, descr, durationDay, duration, clientNoImageTextView, balanceTextView;
        public ImageView clientNoImageView;
        public FrameLayout clientNoImageLayout;
        public LinearLayout categoriesLayout, durationLayout, discountLayout, balanceLayout, financesLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            imageLayout = itemView.findViewById(R.id.imageLayout);
            fieldsParent = itemView.findViewById(R.id.fieldsParent);
            name = itemView.findViewById(R.id.clientNameTextView);
            appeal = itemView.findViewById(R.id.appealTextView);
            phone = itemView.findViewById(R.id.phoneTextView);
            durationDay = itemView.findViewById(R.id.durationDayTextView);
            duration = itemView.findViewById(R.id.durationTextView);
            durationLayout = itemView.findViewById(R.id.durationLayout);
            descr = itemView.findViewById(R.id.descrTextView);
            clientNoImageTextView = itemView.findViewById(R.id.clientNoImageTextView);
            clientNoImageView = itemView.findViewById(R.id.clientNoImageView);
            checkedLayout = itemView.findViewById(R.id.checkedLayout);
            clientNoImageLayout = itemView.findViewById(R.id.clientNoImageLayout);
            categoriesLayout = itemView.findViewById(R.id.categoriesContainerLayout);
            financesLayout = itemView.findViewById(R.id.financesLayout);
            time = itemView.findViewById(R.id.timeTextView);
            income = itemView.findViewById(R.id.incomeTextView);
            outcome = itemView.findViewById(R.id.outcomeTextView);
            discountLayout = itemView.findViewById(R.id.discountLayout);
            balanceLayout = itemView.findViewById(R.id.balanceLayout);
            balanceTextView = itemView.findViewById(R.id.balanceTextView);
        }
    }
}
