/*
 * Drives the common page of the client editor. In edit mode it inflates the field panels, binds
 * the views, copies the client from the hosting ClientEditActivity into the controls with
 * entityToForm, and writes them back with formToEntity. In any other mode it builds a read-only
 * list of field views. Most actions follow one pattern: call formToEntity so typed text is kept,
 * change the client, then call entityToForm to redraw. The client belongs to the activity and is
 * fetched through getCurrentEntity on each use, and results from launched screens return through
 * onActivityResult keyed by request code. Public static helpers for group selection, reminder
 * selection, the balance dialog and lead validation can be called without an instance.
 */
package guru.gnom_dev.ui.activities.clients;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.Optional;

import com.makeramen.roundedimageview.RoundedImageView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.BonusServices;
import guru.gnom_dev.bl.ClientBalanceServices;
import guru.gnom_dev.bl.ClientServices;
import guru.gnom_dev.bl.CustomFieldsService;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.MessageServices;
import guru.gnom_dev.bl.PaymentLogic;
import guru.gnom_dev.bl.SettingsServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.db.BonusDA;
import guru.gnom_dev.db.ClientBalanceDA;
import guru.gnom_dev.db.ClientsDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.ClientCategory;
import guru.gnom_dev.entities_pack.ClientDateSynchEntity;
import guru.gnom_dev.entities_pack.ClientSynchEntity;
import guru.gnom_dev.entities_pack.ClientWrapper;
import guru.gnom_dev.entities_pack.CustomFieldEntity;
import guru.gnom_dev.entities_pack.MessageSynchEntity;
import guru.gnom_dev.entities_pack.PlainListEntityBase;
import guru.gnom_dev.entities_pack.PriceCategory;
import guru.gnom_dev.entities_pack.SimplePlainListEntity;
import guru.gnom_dev.misc.DateUtils;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.misc.GoogleMapHelper;
import guru.gnom_dev.misc.MathUtils;
import guru.gnom_dev.misc.PhoneUtils;
import guru.gnom_dev.misc.SendMsgUtils;
import guru.gnom_dev.misc.TextUtilsExt;
import guru.gnom_dev.ui.activities.EventClientListActivity;
import guru.gnom_dev.ui.activities.NoteEditActivity;
import guru.gnom_dev.ui.activities.NotesListActivity;
import guru.gnom_dev.ui.activities.base.EntityEditActivity;
import guru.gnom_dev.ui.activities.base.GnomActivityBase;
import guru.gnom_dev.ui.activities.dialogs.CustomAlertDialog;
import guru.gnom_dev.ui.activities.dialogs.DialogListener;
import guru.gnom_dev.ui.activities.dialogs.UserDialog;
import guru.gnom_dev.ui.activities.settings.PlainListActivity;
import guru.gnom_dev.ui.adapters.ICustomFieldBinder;
import guru.gnom_dev.ui.adapters.ImageViewerHelper;
import guru.gnom_dev.ui.adapters.NotesViewHelper;
import guru.gnom_dev.ui.controls.DisableScrollViewPager;
import guru.gnom_dev.ui.fragments.GnomFragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action3;
import rx.functions.Func3;

public class ClientEditCommonPageFragment extends GnomFragment implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult. onActivityResult dispatches on them, so each
     * must differ from the others it checks, including the literal codes 1003 and 20002.
     */
    public static final int BONUS_LIST_ACTIVITY = 14;
    public static final int VIEW_PHONE_CONTACT = 22;
    /**
     * Fixed id given to the client copy in onAddInfoContactsClick. The info-contact map is stored
     * under this key, and the 20002 result branch reads the list back under the same key, so both
     * sides must use it.
     */
    private static final String GET_INFOCLIENTS_ID = "#GET_INFOCLIENTS_ID";
    private static final int FIND_CLIENT = 12;
    private static int WISH_LIST_ACTIVITY = 10;
    public final static int FIND_PHONE = 13;
    public final static int CHANGE_PHONE_POSITIONS = 21;
    /**
     * Bound through rebind in fillEditForm. Browse mode never runs fillEditForm, so these stay
     * unbound there, which is why entityToForm and formToEntity return early when nameEditText is
     * null.
     */
    @BindView(R.id.nameEditText)
    AppCompatEditText nameEditText;
    @BindView(R.id.appealLayout)
    ViewGroup appealLayout;
    @BindView(R.id.appealEditText)
    AppCompatEditText appealEditText;
    @BindView(R.id.commentEditText)
    EditText commentEditText;
    @BindView(R.id.addCategoriesTextView)
    TextView addCategoriesTextView;
    @BindView(R.id.addLeadTextView)
    TextView addLeadTextView;
    @BindView(R.id.addClientDateTextView)
    TextView addClientDateTextView;
    @BindView(R.id.clientImageView)
    RoundedImageView clientImageView;
    @BindView(R.id.addPhotoButton)
    ImageView addPhotoButton;
    @BindView(R.id.geoLayout)
    View geoLayout;
    @BindView(R.id.onePhoneEditText)
    EditText onePhoneEditText;
    @BindView(R.id.priceCategoryLayout)
    ViewGroup priceCategoryLayout;
    @BindView(R.id.priceCategoryTextView)
    TextView priceCategoryTextView;
    @BindView(R.id.priceCategoryImageView)
    ImageView priceCategoryImageView;
    @BindView(R.id.priceDiscountLayout)
    ViewGroup priceDiscountLayout;
    @BindView(R.id.discountEditText)
    EditText discountEditText;
    @BindView(R.id.bonusLayout)
    ViewGroup bonusLayout;
    @BindView(R.id.bonusEditText)
    TextView bonusEditText;
    @BindView(R.id.leadViewButton)
    ImageView leadViewButton;
    @BindView(R.id.leadRemoveButton)
    ImageView leadRemoveButton;
    @BindView(R.id.clientScrollView)
    ViewGroup clientScrollView;
    @BindView(R.id.onePhoneCallButton)
    View onePhoneCallButton;
    @BindView(R.id.showBalanceButton)
    View showBalanceButton;
    @BindView(R.id.balanceTextView)
    TextView balanceTextView;
    @BindView(R.id.totalBalanceTextView)
    TextView totalBalanceTextView;
    @BindView(R.id.phoneInfoTextView)
    View phoneInfoTextView;
    @BindView(R.id.infoPhoneLayout)
    View infoPhoneLayout;
    @BindView(R.id.imgHelp1)
    ImageView imgHelp1;
    @BindView(R.id.categoriesLayoutDetailsContainer)
    LinearLayout categoriesLayoutDetailsContainer;
    @BindView(R.id.reminderTypeTextView)
    TextView reminderTypeTextView;
    @BindView(R.id.reminderTypeImage)
    ImageView reminderTypeImage;
    @BindView(R.id.reminderTypeLayout)
    ViewGroup reminderTypeLayout;
    @BindView(R.id.notesEditPanel)
    ViewGroup notesEditPanel;
    @BindView(R.id.changePosButton)
    View changePosButton;
    @BindView(R.id.infoContactRemoveButton)
    View infoContactRemoveButton;
    @BindView(R.id.addInfoContactsLayout)
    View addInfoContactsLayout;
    @BindView(R.id.infoContactsTextView)
    TextView infoContactsTextView;
    @BindView(R.id.infoPhonePanel)
    TextView infoPhonePanel;
    @BindView(R.id.phoneButton)
    View phoneButton;
    @BindView(R.id.searchFirstPhoneButton)
    View searchFirstPhoneButton;
    @BindView(R.id.phonesListContainer)
    ViewGroup phonesListContainer;
    @BindView(R.id.addPhoneButton)
    View addPhoneButton;
    @BindView(R.id.parentLayout)
    LinearLayout parentLayout;
    /**
     * Reassigned in browse mode by addBrowseViewByStandardFieldType to a newly inflated Flow, so
     * fillSocials always works on whichever Flow was assigned last.
     */
    @BindView(R.id.socialsFlow)
    Flow socialsFlow;
    @BindView(R.id.addFileTextView)
    TextView addFileTextView;
    @BindView(R.id.addSocialTextView)
    TextView addSocialTextView;
    private String namePastSearch;
    private String phonePastSearch;

    /**
     * Binders for the custom-field edit panels created in fillEditForm. formToEntity asks each one
     * to updateSource and onDestroy detaches their listeners. It is null until the edit form is
     * built, so both uses check for that.
     */
    private List<ICustomFieldBinder> cfBinders;

    /**
     * formToEntity writes currentStatus into client.status; nothing in this class changes it from
     * 0.
     */
    private int currentStatus = 0;
    /**
     * Pending balance change set by changeBalance. formToEntity copies the comment and the
     * direction onto the client, next to the bSum that changeBalance stores there directly.
     */
    private String bComments = "";
    private boolean isBalanceIncome;
    /**
     * Created in initEditForm when attachments are allowed, or in browse mode for a client that
     * has attachments. It is null otherwise, so every use is guarded.
     */
    private ImageViewerHelper imageViewHelper;
    private ClientPhonesHelper clientPhonesHelper;
    /**
     * Read once when the fragment object is constructed. Because the instance is retained, a
     * setting changed later is not picked up until a new fragment is created.
     */
    private boolean usePriceCategories = SettingsServices.getBool("prefs_price_cat", false);
    private boolean useAppeal;
    private boolean canAddServices;
    private boolean useBalance = SettingsServices.getUseBalance() > ClientBalanceServices.TYPE_NONE;
    private boolean canUseAttachments;
    private GoogleMapHelper googleMapHelper;

    /**
     * Starts at -1 until setMode is called. onModeChanged builds the edit form only for 1 and the
     * browse list for anything else, while entityToForm and validateData treat 0 as browse mode.
     */
    private int _mode = -1;
    private ViewGroup parentView;
    private String phoneInfoText;
    private boolean useBonus = BonusServices.useBonuses();
    private boolean canUseCustomFields;

    /**
     * Contact data is usable when the current account is not a marketolog and canSeeContacts(null)
     * allows it. canUsePanel gates the contact and phone panels on this, and formToEntity skips
     * writing phones when it is false.
     */
    public static boolean canUseContacts() {
        return !ChildAccountEntity.getCurrent().isMarketolog()
                && ChildAccountEntity.getCurrent().canSeeContacts(null);
    }

    /**
     * Shows the client-group picker. Groups with color 0 get theme text on the theme background;
     * colored groups get green text on their own color, and the check icon is tinted to match. The
     * chosen list goes to factory together with external, and the neutral button opens the group
     * editor. The preselection is passed to setMultiple only when isMultiselect is false.
     */
    public static void selectClientGroups(Activity activity, String initSelCategories,
                                          boolean isMultiselect, Object external,
                                          Action2<List<ClientCategory>, Object> factory) {
        // With no groups at all, getSelectedCategories opens the group editor and returns null,
        // and the picker is not shown.
        List<ClientCategory> deptList = ClientServices.getClientCategoryEntities();
        List<Boolean> copyList = getSelectedCategories(activity, initSelCategories, null, deptList);
        if (copyList == null) {
            return;
        }

        CustomAlertDialog<ClientCategory> userDialog = new CustomAlertDialog<ClientCategory>()
                .setUp(activity, deptList, (userDict, view) -> {
                    TextView titleTextView = view.findViewById(R.id.titleTextView);
                    titleTextView.setText(userDict.getTitle());
                    int textColor = ContextCompat.getColor(activity, userDict.getColor() == 0
                            ? GUIUtils.getThemeColor(activity, R.attr.fore_color_new) : R.color.btn_green_txt);
                    titleTextView.setTextColor(textColor);
                    view.setBackgroundColor(userDict.getColor() == 0
                            ? ContextCompat.getColor(activity, GUIUtils.getThemeColor(activity, R.attr.background_main))
                            : userDict.getColor());
                    ImageView onCheckBox = view.findViewById(R.id.valueOnCheckBox);
                    GUIUtils.setImageColor(onCheckBox, textColor);
                }, userList -> factory.call(userList, external)).setNeutralButton(activity.getString(R.string.change), () -> {
                    Intent newIntent = new Intent(activity, PlainListActivity.class);
                    newIntent.putExtra("kind", PlainListActivity.KIND_USER_GROUP);
                    activity.startActivity(newIntent);
                });
        if (!isMultiselect) {
            userDialog.setMultiple(copyList);
        }
        userDialog.show();
    }

    /**
     * Three-state version of the group picker. Groups listed in catColors start as true, groups
     * listed in skipCats start as false, and the rest start unset. The preselection is always
     * applied, and the dialog's two result lists are handed to factory with external.
     */
    public static void getClientGroupsFilter(Activity activity, String catColors, String skipCats, Object external,
                                          Func3<List<ClientCategory>, List<ClientCategory>, Object, String> factory) {
        List<ClientCategory> deptList = ClientServices.getClientCategoryEntities();
        List<Boolean> copyList = getSelectedCategories(activity, catColors, skipCats, deptList);
        if (copyList == null) {
            return;
        }
        //noinspection ConstantConditions
        new CustomAlertDialog<ClientCategory>()
                .setUp3State(activity, deptList, (userDict, view, state) -> {
                    TextView titleTextView = view.findViewById(R.id.titleTextView);
                    titleTextView.setText(userDict.getTitle());
                    titleTextView.setTextColor(ContextCompat.getColor(activity, userDict.getColor() == 0
                            ? GUIUtils.getThemeColor(activity, R.attr.fore_color_new) : R.color.btn_green_txt));
                    view.setBackgroundColor(userDict.getColor() == 0
                            ? ContextCompat.getColor(activity, GUIUtils.getThemeColor(activity, R.attr.background_main))
                            : userDict.getColor());
                    ((ImageView)view.findViewById(R.id.valueOnCheckBox))
                            .setImageDrawable(ContextCompat.getDrawable(activity, userDict.getColor() == 0 ? R.drawable.icon_check_black : R.drawable.icon_check));
                    ImageView offCheckBox = view.findViewById(R.id.valueOffCheckBox);
                    DrawableCompat.setTint(offCheckBox.getDrawable(), ContextCompat.getColor(activity, userDict.getColor() == 0
                                    ? GUIUtils.getThemeColor(activity, R.attr.fore_color_new) : R.color.btn_green_txt));
                }, (userList, userList2) -> factory.call(userList, userList2, external))
                .setMultiple(copyList)
                .setNeutralButton(activity.getString(R.string.change), () -> {
                    Intent newIntent = new Intent(activity, PlainListActivity.class);
                    newIntent.putExtra("kind", PlainListActivity.KIND_USER_GROUP);
                    activity.startActivity(newIntent);
                })
                .show();
    }

    /**
     * Builds one initial state per group, in deptList order. Without a skip list, each group is
     * false unless its id appears in copyCategories. With a skip list, a group starts null,
     * becomes true when listed in copyCategories, and becomes false when listed in skipCats, with
     * the skip list winning. Example: groups A, B, C with copy "A;B" and skip "B" give [true,
     * false, null]. A single group always yields [true], before any parsing.
     */
    private static List<Boolean> getSelectedCategories(Activity activity, String copyCategories, String skipCats, List<ClientCategory> deptList) {
        List<Boolean> copyList = new ArrayList<>();
        if (deptList.size() == 1) {
            copyList.add(true);
            return copyList;
        }
        // A null or empty input becomes an empty array, so no id matches and every state keeps its
        // starting value.
        String[] copyArray = TextUtils.isEmpty(copyCategories) ? new String[0] : copyCategories.split(";");
        String[] skipCatsArr = TextUtils.isEmpty(skipCats) ? new String[0] : skipCats.split(";");
        for (ClientCategory category : deptList) {
            // null means "not set" when a skip list is given
            Boolean state = null;
            String catId = category.getId();
            if (skipCats == null) {
                state = false;
            }
            for (String copyId : copyArray) {
                if (TextUtils.equals(catId, copyId)) {
                    state = true;
                    break;
                }
            }
            if (skipCats != null) {
                for (String skipId : skipCatsArr) {
                    if (TextUtils.equals(catId, skipId)) {
                        state = false;
                        break;
                    }
                }
            }
            copyList.add(state);
        }
        // Checked after the loop. With no groups the loop added nothing, and the null return tells
        // both callers to skip their dialog.
        if (deptList.isEmpty()) {
            Intent newIntent = new Intent(activity, PlainListActivity.class);
            newIntent.putExtra("kind", PlainListActivity.KIND_USER_GROUP);
            activity.startActivity(newIntent);
            return null;
        }
        return copyList;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Flushes pending image edits whenever the system saves state, so edited images are not
        // lost if the process is later killed.
        if (imageViewHelper != null) {
            imageViewHelper.saveImagesChanges();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps this object, with its helpers and pending balance fields, across
        // configuration changes. The flags that depend on payment state are read here rather than
        // in the field initialisers.
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        canAddServices = SettingsServices.getBool("prefs_serv_type",false);
        canUseAttachments = PaymentLogic.canUseBusiness(null);
        canUseCustomFields = PaymentLogic.canUseCustomFields(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; onViewCreated stores the root as parentView. The tag records
        // the creation time in milliseconds.
        View view = inflater.inflate(R.layout.fragment_clientedit_common_page, null);
        view.setTag(System.currentTimeMillis());
        return view;
    }

    private ClientSynchEntity getCurrentEntity() {
        // The client is owned by the hosting ClientEditActivity, which the cast requires. When the
        // fragment is detached, a new empty client is returned, so callers do not fail, but their
        // writes reach nothing the activity saves.
        if (getActivity() == null) {
            return new ClientSynchEntity();
        }
        return ((ClientEditActivity)getActivity()).getClient();
    }

    private Boolean canUsePanel(int panelType) {
        // Decides by field type whether a panel may appear. Contact and phone panels need
        // canUseContacts, balance needs useBalance, discount needs the service-type setting, and
        // attachments and address need the business tier. FLD_TYPE_CLIENT_EVERNOTE never appears.
        // Type -1012 needs both the client_info_contacts setting and the premium feature. Other
        // non-negative types follow canUseCustomFields, and the remaining negative types always
        // appear.
        if (panelType == CustomFieldEntity.FLD_TYPE_CLIENT_CONTACT_DATA || panelType == CustomFieldEntity.FLD_TYPE_CLIENT_PHONE) {
            return canUseContacts();
        }
        if (panelType == CustomFieldEntity.FLD_TYPE_CLIENT_BALANCE) {
            return useBalance;
        }
        if (panelType == CustomFieldEntity.FLD_TYPE_CLIENT_DISCOUNT) {
            return canAddServices;
        }
        if (panelType == CustomFieldEntity.FLD_TYPE_CLIENT_ATTACHMENTS) {
            return canUseAttachments;
        }
        if (panelType == CustomFieldEntity.FLD_TYPE_CLIENT_ADDRESS) {
            return canUseAttachments;
        }
        if (panelType == CustomFieldEntity.FLD_TYPE_CLIENT_EVERNOTE) {
            return false;
        }
        if (panelType == -1012) {
            return SettingsServices.getBool("client_info_contacts", false)
                    && PaymentLogic.canUsePremiumFeature(null);
        }
        if (panelType >= 0) {
            return canUseCustomFields;
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The root is stored before onModeChanged, which looks up clientScrollView in it. A mode
        // set earlier is applied here, because setMode does not rebuild while parentView is still
        // null.
        super.onViewCreated(view, savedInstanceState);
        parentView = (ViewGroup) view;
        onModeChanged();
    }

    private void onModeChanged() {
        // Mode 1 builds the edit form, and with hide_empty_fields enabled it also stops the pager
        // from swiping while editing. Every other mode fills the browse list through
        // fillBrowseViewList.
        if (_mode == 1) {
            fillEditForm((ViewGroup) parentView.findViewById(R.id.clientScrollView));
            if (getActivity() != null) {
                DisableScrollViewPager pager = ((ClientEditActivity)getActivity()).getPager();
                if (pager != null && SettingsServices.getBool("hide_empty_fields", false)) {
                    pager.disableScroll(true);
                }
            }
        } else {
            EntityEditActivity.fillBrowseList((ViewGroup) parentView.findViewById(R.id.clientScrollView),
                    this::fillBrowseViewList);
        }
    }

    private void fillEditForm(ViewGroup parentView) {
        // The order matters. Panels are inflated into a new container and clientPhonesHelper is
        // created before rebind and initEditForm, because initEditForm ends in entityToForm, which
        // fills phones through clientPhonesHelper. rebind and initEditForm receive the fragment
        // root, not the scroll view passed in here.
        LayoutInflater inflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout clientDetailsContainer = EntityEditActivity.addLinearLayoutToContainer(parentView);
        ClientSynchEntity entity = getCurrentEntity();

        cfBinders = CustomFieldsService.createEditPanels(entity, inflater, clientDetailsContainer,
                this::canUsePanel);
        clientPhonesHelper = new ClientPhonesHelper(this, entity, inflater);
        rebind(this.parentView);
        initEditForm(this.parentView);
    }

    // initializing interface
    @SuppressWarnings("ConstantConditions")
    protected void initEditForm(ViewGroup parentView) {
        // Helpers are created only when their feature or view exists, and the rest of the class
        // checks them for null. The appeal row follows prefs_use_name_in_msg, which defaults to
        // on. The reminder row appears only when the configured pipes are non-zero. After
        // entityToForm fills the controls, the keyboard goes to an empty name, or else to an empty
        // appeal when appeals are used.
        ClientSynchEntity item = getCurrentEntity();
        if (canUseAttachments) {
            imageViewHelper = new ImageViewerHelper((GnomActivityBase) getActivity(), parentView)
                    .setCurrentEntity(item)
                    .build();
            imageViewHelper.setFragment(this);
        }

        if (geoLayout != null) {
            googleMapHelper = new GoogleMapHelper((GnomActivityBase) getActivity(), geoLayout);
            googleMapHelper.initialize(item.getGeoObject());
            googleMapHelper.setFragment(this);
        }
        useAppeal = SettingsServices.getBool("prefs_use_name_in_msg", true);
        boolean pipesShow = MessageServices.getPipesFromSettings() != 0;
        appealLayout.setVisibility(useAppeal ? View.VISIBLE : View.GONE);
        if (reminderTypeLayout != null) {
            reminderTypeLayout.setVisibility(pipesShow ? View.VISIBLE : View.GONE);
        }
        // The price row and the discount row exclude each other: with price categories on, only
        // the category row shows; the discount row shows only when neither price categories nor
        // bonuses are used.
        appealEditText.setHint(getString(R.string.client_appeal_hint));
        setCategoryTitles();

        if (commentEditText != null) {
            commentEditText.setHint(getString(R.string.comments_text));
            GUIUtils.linkify(commentEditText);
        }

        if (priceCategoryLayout != null) {
            priceCategoryLayout.setVisibility(usePriceCategories ? View.VISIBLE : View.GONE);
            priceDiscountLayout.setVisibility(!usePriceCategories && !useBonus ? View.VISIBLE : View.GONE);
        }

        updatePhoneContactInfo();
        // re-maps to controls
        entityToForm();

        // focus and keyboard
        if (TextUtils.isEmpty(nameEditText.getText())) {
            GUIUtils.showKeyboard(nameEditText, false);
        } else if (useAppeal && TextUtils.isEmpty(appealEditText.getText())){
            GUIUtils.showKeyboard(appealEditText, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (imageViewHelper != null) {
            imageViewHelper.onActivityStart();
        }
    }

    @Override
    public void onStop() {
        // The image helper follows the fragment's start and stop. Hiding the keyboard here keeps
        // it from staying open after the page leaves the screen.
        super.onStop();
        if (imageViewHelper != null) {
            imageViewHelper.onActivityStop();
        }
        GUIUtils.hideKeyboard(getContext());
    }

    @Override
    public void onDestroy() {
        // Releases the helpers and the custom-field listeners before super. The fields are nulled
        // so that any later guarded call skips them.
        if (imageViewHelper != null) {
            imageViewHelper.dispose();
            imageViewHelper = null;
        }
        if (googleMapHelper != null) {
            googleMapHelper.dispose();
            googleMapHelper = null;
        }
        if (clientPhonesHelper != null) {
            clientPhonesHelper.dispose();
            clientPhonesHelper = null;
        }
        if (cfBinders != null) {
            for (ICustomFieldBinder binder : cfBinders) {
                if (binder != null) {
                    binder.detachListener();
                }
            }
        }
        super.onDestroy();
    }

    // intents
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code. The wish-list check is a separate if statement, so a
        // wish-list result also passes through the else-if chain, which has no branch for its
        // code. Every result, handled or not, is then forwarded to the image and map helpers.
        super.onActivityResult(requestCode, resultCode, data);
        ClientSynchEntity item = getCurrentEntity();
        if (requestCode == WISH_LIST_ACTIVITY && data != null) {
            item.wishes = data.getExtras().getString("wishes");
            setClientDatesButtonText();
        }
        // Request 1003 copies the form into the entity before redrawing it, so typed text survives
        // the refresh.
        if (requestCode == 1003) {
            formToEntity();
            entityToForm();
        } else if (requestCode == FIND_CLIENT && resultCode == Activity.RESULT_OK) {
            Bundle res = data.getExtras();
            Parcelable[] clientsArr = (Parcelable[]) res.get("clients");
            if (clientsArr != null && clientsArr.length > 0) {
                // Only the first returned client is used, and setLeadClient may still reject it or
                // clear it.
                ClientSynchEntity lead = (ClientSynchEntity) clientsArr[0];
                setLeadClient(lead);
            }

        } else if (requestCode == FIND_PHONE && resultCode == Activity.RESULT_OK) {
            Bundle res = data.getExtras();
            Parcelable[] clientsArr = (Parcelable[]) res.get("clients");
            if (clientsArr != null && clientsArr.length > 0) {
                // The form is copied first so that edits in other fields survive the redraw. Each
                // returned client with a phone has that phone appended; clients without one are
                // skipped.
                formToEntity();
                for (int i = 0; i < clientsArr.length; ++i) {
                    ClientSynchEntity clnt = (ClientSynchEntity) clientsArr[i];
                    if (!TextUtils.isEmpty(clnt.phone)) {
                        item.addPhones(clnt.phone);
                    }
                }
                entityToForm();
            }

        } else if (requestCode == CHANGE_PHONE_POSITIONS && resultCode == Activity.RESULT_OK) {
            // The reordered phones come back as an array and are stored joined by ';', so
            // {"a","b"} becomes "a;b". An empty array stores an empty string, which clears the
            // phones.
            String phoneStr = data.getStringArrayExtra("result").length > 0 ? TextUtils.join(";", data.getStringArrayExtra("result")) : "";
            item.phone = phoneStr;
            entityToForm();

        } else if (requestCode == 20002 && resultCode == Activity.RESULT_OK) {
            // Result of onAddInfoContactsClick. The booking's list under GET_INFOCLIENTS_ID
            // replaces the client's info contacts. A missing booking or list yields an empty list,
            // which clears them.
            BookingSynchEntity be = data.getParcelableExtra("booking");
            ArrayList<ClientSynchEntity> cl = new ArrayList<>();
            if (be != null) {
                List<ClientWrapper> list = be.getInfoContacts().get(
                        GET_INFOCLIENTS_ID
                );
                if (list != null) {
                    for (ClientWrapper wrapper : list) {
                        ClientSynchEntity clientSynchEntity = wrapper.getEntity();
                        if (clientSynchEntity != null) {
                            cl.add(clientSynchEntity);
                        }
                    }
                }
            }
            item.setInfoContacts(cl);
            entityToForm();
        } else if (requestCode == VIEW_PHONE_CONTACT) {
            // Returning from the system contact screen re-reads the contact data, because it may
            // have been edited there.
            updatePhoneContactInfo();
        }

        if (imageViewHelper != null) {
            imageViewHelper.onActivityResult(requestCode, resultCode, data);
        }

        if (googleMapHelper != null) {
            googleMapHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setLeadClient(ClientSynchEntity lead) {
        // Applies a lead, or clears it when given null. A lead that fails validateParent leaves
        // everything unchanged, and a lead with the client's own id is treated as null. The lead
        // entity is kept as the text view's tag, which formToEntity reads back as leadClientId.
        // The view button is hidden for unsaved clients and when the editor was opened from
        // clientTree.
        ClientSynchEntity client = getCurrentEntity();
        if (lead != null && !validateParent(getContext(), lead, client)) {
            return;
        }
        if (client != null && client.id != null
                && (lead != null && client.id.equals(lead.id))) {
            lead = null;
        }
        client.leadClientId = lead == null ? "" : lead.id;
        leadViewButton.setVisibility(client.id == null
                || "clientTree".equals(((ClientEditActivity)getActivity()).getInvokedBy())
                ? View.GONE : View.VISIBLE);
        leadRemoveButton.setVisibility(lead == null ? View.GONE : View.VISIBLE);
        addLeadTextView.setText(lead == null ? "" : lead.name);
        addLeadTextView.setTag(lead);
    }

    public static boolean validateParent(Context context,
                                         ClientSynchEntity lead, ClientSynchEntity client) {
        // Side effect before any check: a lead without an id gets one, has its appeal set up and
        // is stored through insertOrUpdate. An unsaved current client accepts any lead; otherwise
        // canAppendToParent decides.
        if (lead.id == null) {
            lead.initWithUID();
            lead.setupAppeal();
            new ClientServices().insertOrUpdate(lead);
        }
        if (client == null || client.id == null) {
            return true;
        }
        return canAppendToParent(context, lead, client);
    }

    private static boolean canAppendToParent(Context context, ClientSynchEntity lead, ClientSynchEntity client) {
        // Accepts when the lead is unsaved or has no lead of its own. Otherwise it walks the chain
        // getLeadChain returns for the lead. If the current client's id is in that chain, it shows
        // the chain text in a dialog and refuses. An empty chain text is logged as an error before
        // the dialog.
        if (lead == null || lead.id == null) {
            return true;
        }
        String leadClientId = lead.leadClientId;
        if (TextUtils.isEmpty(leadClientId)) {
            return true;
        }
        List<ClientSynchEntity> leadChain = new ClientServices().getLeadChain(lead);
        for (ClientSynchEntity item : leadChain) {
            if (item.id.equals(client.id)) {
                String path = new ClientServices().getLeadChainString(leadChain, lead);
                if (TextUtils.isEmpty(path)) {
                    ErrorServices.save("Error: canAppendToParent chain empty", client.id + " : " + lead.id);
                }
                new UserDialog().show(context, UserDialog.GNOM_EXPRESSION_HI, new String[] {null, null,
                        context.getString(R.string.ok)}, String.format(context.getString(R.string.lead_chain_problem),
                        path), null, true);
                return false;
            }
        }
        return true;
    }

    private void setClientDatesButtonText() {
        if (addClientDateTextView == null) {
            return;
        }
        // Summarises the client's dates as the first date's short form and title, followed by the
        // and_more text holding the remaining count. Three dates give "<date> - <title>" plus
        // and_more filled with "2". With no dates it shows the hint in the descriptive color.
        StringBuilder builder = new StringBuilder();
        List<ClientDateSynchEntity> dates = ClientServices.getAllClientDates(getCurrentEntity());
        boolean active = dates.size() > 0;
        if (active) {
            builder.append(DateUtils.toShortDateSystemString(dates.get(0).startDt));
            builder.append(" - ");
            builder.append(dates.get(0).title);
            if (dates.size() > 1) {
                builder.append(" ").append(String.format(getString(R.string.and_more), String.valueOf(dates.size() - 1)));
            }
        } else {
            builder.append(getString(R.string.add_wishes_hint));
        }
        addClientDateTextView.setTextColor(ContextCompat.getColor(getContext(), active ?
                GUIUtils.getThemeColor(getContext(), R.attr.fore_color_new) :
                GUIUtils.getThemeColor(getContext(), R.attr.fore_color_descr_def)));
        addClientDateTextView.setText(builder);
    }

    /**
     * Fires on focus changes of both the name and the appeal field. When focus leaves, it suggests
     * an appeal derived from the name, but only while the appeal is empty, so a typed appeal is
     * never overwritten.
     */
    @Optional
    @OnFocusChange({R.id.nameEditText, R.id.appealEditText})
    public void onNameEditTextFocusLost(boolean isVisible) {
        if (!isVisible) {
            String name = nameEditText.getText().toString();
            if (TextUtils.isEmpty(appealEditText.getText().toString()) && !TextUtils.isEmpty(name)) {
                String appeal = ClientServices.getAppealFromName(name);
                if (appeal != null) {
                    appealEditText.setText(appeal);
                }
            }
        }
    }
    @Optional
    @OnClick(R.id.addLeadTextView)
    public void onAddLeadLayoutClick() {
        // Without a lead, it opens a single-select search over all clients, answered through
        // FIND_CLIENT. With a lead, it opens that lead, taken from the tag set by setLeadClient,
        // in another editor.
        if (TextUtils.isEmpty(getCurrentEntity().leadClientId)) {
            TrackUtils.onAction(getActivity(), "addLeadLayout");
            Intent findLinkedClient = new Intent(getActivity(), ClientSearchActivity.class);
            findLinkedClient.putExtra("request", ClientSearchActivity.REQUEST_SEARCH);
            findLinkedClient.putExtra("searchStart", ClientSearchActivity.CATEGORY_ALL_CLIENTS);
            findLinkedClient.putExtra("singleSelect", 1);
            startActivityForResult(findLinkedClient, FIND_CLIENT);
        } else {
            TrackUtils.onAction(getActivity(), "viewLeadLayout");
            Intent leadEditActivity = new Intent(getActivity(), ClientEditActivity.class);
            leadEditActivity.putExtra("client", (ClientSynchEntity) addLeadTextView.getTag());
            getActivity().startActivity(leadEditActivity);
        }

    }

    @Optional
    @OnClick(R.id.addPhoneButton)
    public void onAddNewPhoneClient() {
        clientPhonesHelper.setupPanel("", true);
    }

    @Optional
    @OnClick(R.id.leadViewButton)
    public void onLeadViewButtonClick() {
        ClientSynchEntity client = getCurrentEntity();
        ClientServices.startLeadActivity(getActivity(), client);
    }

    @Optional
    @OnClick(R.id.leadRemoveButton)
    public void onLeadRemoveButtonClick() {
        TrackUtils.onAction(getActivity(), "delLeadLayout");
        setLeadClient(null);
    }

    @Optional
    @OnClick(R.id.addClientDateTextView)
    public void onAddNotificationClick() {
        // Requires the wishes feature to be paid for. The client is validated and saved first,
        // then the dates list opens, and its result refreshes the button text in onActivityResult.
        if (!PaymentLogic.canUseWishes(getActivity())) return;
        ClientSynchEntity client = getCurrentEntity();
        if (((ClientEditActivity)getActivity()).validateData()) {
            ((ClientEditActivity)getActivity()).saveData(false);
            Intent wishActivity = new Intent(getActivity(), ClientDatesListActivity.class);
            wishActivity.putExtra("client", client);
            startActivityForResult(wishActivity, WISH_LIST_ACTIVITY);
            TrackUtils.onActionSpecial(getActivity(), "BtnAddWishDate");
        }
    }

    private void updatePhoneContactInfo() {
        // Needs the READ_CONTACTS permission; without it the panel is left as it is. Only phones
        // longer than five characters are looked up. The contact id is kept in the layout's tag
        // for onInfoPhoneClick. The panel is shown only when the contact has data, and this method
        // never hides it.
        if (infoPhoneLayout != null) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ClientSynchEntity client = getCurrentEntity();
            String phone = client.getSinglePhone();
            if (phone != null && phone.length() > 5) {
                Long phoneContactId = PhoneUtils.getContactIdByPhone(getActivity(), client.getSinglePhone());
                phoneInfoText = PhoneUtils.getContactData(getActivity(), phoneContactId + "");
                if (!TextUtils.isEmpty(phoneInfoText)) {
                    infoPhoneLayout.setVisibility(View.VISIBLE);
                    infoPhoneLayout.setTag(phoneContactId);
                    infoPhonePanel.setText(phoneInfoText);
                }
            }
        }
    }

    private void setCategoryTitles() {
        if (addCategoriesTextView != null) {
            ClientSynchEntity client = getCurrentEntity();
            // The client's categories are copied into a new list before fillCategoriesList renders
            // the titles and details.
            ArrayList<PlainListEntityBase> categories = new ArrayList<>(client.getCategories());
            EntityEditActivity.fillCategoriesList(addCategoriesTextView, categoriesLayoutDetailsContainer, categories);
        }
    }

    @Optional
    @OnClick(R.id.addCategoriesTextView)
    public void onCategoriesClick() {
        TrackUtils.onAction(getActivity(), "BtnSetClientCat");
        // The keyboard is hidden before the dialog opens. c.categories is the stored ';'-separated
        // id string, used as the preselection.
        GUIUtils.hideKeyboard(nameEditText);
        final ClientSynchEntity c = getCurrentEntity();
        selectClientGroups(getActivity(), c.categories, false, null, this::onSelectCategories);
    }

    public void onSelectCategories(List<ClientCategory> userList, Object source) {
        // Stores the chosen ids with ';' on both ends: ids 5 and 7 give ";5;7;". An empty
        // selection stores an empty string.
        StringBuilder builder = new StringBuilder();
        for (ClientCategory category : userList) {
            builder.append(";").append(category.id);
        }
        if (builder.length() > 0) {
            builder.append(";");
        }
        getCurrentEntity().setCategories(builder.toString());
        setCategoryTitles();
    }

    @Optional
    @OnClick(R.id.appealListButton)
    public void onAppealListButtonClick() {
        // The appeal variants come from the trimmed name. The text of the first chosen entry
        // replaces the appeal field.
        String name = nameEditText.getText().toString().trim();
        Activity activity = getActivity();
        //noinspection ConstantConditions

        new CustomAlertDialog<Pair<Object,String>>()
                .setUp(activity, ClientServices.getAppealOptions(name, false),
                        (userDict, view) -> {
                            TextView titleTextView = view.findViewById(R.id.titleTextView);
                            titleTextView.setText(userDict.second);
                        }, userList -> {
                            if (userList != null && userList.size() > 0) {
                                Pair<Object, String> variant = userList.get(0);
                                appealEditText.setText(variant.second);
                                TrackUtils.onAction(getActivity(), "AppealSelected");
                            }
                        }).show();
    }

    @Optional
    @OnClick(R.id.priceCategoryLayout)
    public void onPriceCategoryLayoutClick() {
        // With no price categories defined, the category editor opens instead of the picker.
        // Colored categories get green text on their own color, others get theme colors. A pick
        // only updates the label through setPriceCategory and reaches the client when formToEntity
        // runs.
        List<PriceCategory> categories = PriceCategory.getAll();
        if (categories == null || categories.size() == 0) {
            Intent newIntent = new Intent(getActivity(), PlainListActivity.class);
            newIntent.putExtra("kind", PlainListActivity.KIND_PRICE_CATEGORY);
            startActivity(newIntent);
            return;
        }
        Activity activity = getActivity();
        new CustomAlertDialog<PriceCategory>()
                .setUp(activity, categories, (userDict, view) -> {
                    TextView titleTextView = view.findViewById(R.id.titleTextView);
                    titleTextView.setText(userDict.getTitle());
                    titleTextView.setTextColor(ContextCompat.getColor(getActivity(), userDict.getColor() != 0
                            ? R.color.btn_green_txt : GUIUtils.getThemeColor(getContext(), R.attr.fore_color_new)));
                    view.setBackgroundColor(userDict.getColor() != 0 ? userDict.getColor()
                            : ContextCompat.getColor(getActivity(), GUIUtils.getThemeColor(getContext(), R.attr.background_main)));
                }, userList -> {
                    if (userList != null && userList.size() > 0) {
                        PriceCategory category = userList.get(0);
                        setPriceCategory(category);
                    }
                }).setNeutralButton(getString(R.string.change), () -> {
                    Intent newIntent = new Intent(getActivity(), PlainListActivity.class);
                    newIntent.putExtra("kind", PlainListActivity.KIND_PRICE_CATEGORY);
                    startActivity(newIntent);
                }).show();
    }

    public void entityToForm() {
        // Copies the client into the controls. In mode 0 it rebuilds the browse list instead and
        // stops. The contact photo is drawn before the nameEditText check, and drawing errors are
        // only tracked. When nameEditText is unbound, every remaining field is skipped.
        ClientSynchEntity client = getCurrentEntity();

        if (client == null) return;

        if (getMode() == 0) {
            EntityEditActivity.fillBrowseList((ViewGroup) parentView.findViewById(R.id.clientScrollView),
                    this::fillBrowseViewList);
            return;
        }

        Bitmap photo = PhoneUtils.getPhotoByPhone(getActivity(), client.getSinglePhone());
        if (photo != null) {
            try {
                clientImageView.setImageBitmap(photo);
                clientImageView.setVisibility(View.VISIBLE);
                clientImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imgHelp1.setVisibility(View.GONE);
            } catch (Exception e) {
                TrackUtils.onAction(this, "DrawBitmapError", e);
            }
        }

        if (nameEditText == null) {
            return;
        }

        nameEditText.setText(client.name == null ? "" : client.name);
        reminderTypeTextView.setText(client.getPipesText(getContext()));
        reminderTypeTextView.setTag(client.getPipes());
        appealEditText.setText(client.appeal == null ? "" : client.appeal);
        clientPhonesHelper.setupPanel(client.getPhone(), false);
        if (commentEditText != null) {
            commentEditText.setText(client.descr == null ? "" : client.descr);
        }
        fillSocials();
        if (discountEditText != null) {
            if (usePriceCategories) {
                PriceCategory bestCategory = client.getPriceCategory(usePriceCategories);
                setPriceCategory(bestCategory);
            } else {
                double discount = client.getDiscount(false, 0L);
                discountEditText.setText(TextUtilsExt.toDoubleText(discount, 3));
            }
        }
        if (bonusLayout != null) {
            bonusLayout.setVisibility(useBonus ? View.VISIBLE : View.GONE);
            if (useBonus) {
                // The stored bonus total is read on every redraw, so changes recorded by
                // showChangeBonusDialog appear after its entityToForm call.
                double bonus = BonusDA.getInstance().getBonusesForClient(client.id);
                bonusEditText.setText(MathUtils.toMoney(bonus) + "");
            }
        }
        if (useBalance && balanceTextView != null) {
            // Balance and lifetime income are formatted in the device locale with grouping and two
            // decimals, so 1234.5 shows as "1,234.50" in English. The balance turns to the error
            // color below zero. The income line appears only when income is non-zero, and the
            // history button only for saved clients.
            double balance = ClientBalanceServices.getClientAvailableBalance(client.id, null);
            double totalIncome = ClientBalanceServices.getClientTotalIncome(client.id);
            balanceTextView.setText(getString(R.string.totalBalance) + ": " + String.format(Locale.getDefault(),
                    "%1$,.2f", balance));
            totalBalanceTextView.setText(getString(R.string.total_income) + ": " + String.format(Locale.getDefault(),
                    "%1$,.2f", totalIncome));
            showBalanceButton.setVisibility(TextUtils.isEmpty(client.id) ? View.GONE : View.VISIBLE);
            totalBalanceTextView.setVisibility(totalIncome != 0 ? View.VISIBLE : View.GONE);
            balanceTextView.setTextColor(ContextCompat.getColor(balanceTextView.getContext(),
                    balance >= 0 ? GUIUtils.getThemeColor(balanceTextView.getContext(), R.attr.fore_color_new) :
                            GUIUtils.getThemeColor(balanceTextView.getContext(), R.attr.error)));
        }

        if (addLeadTextView != null) {
            ClientServices clientService = new ClientServices();
            // The lead is reloaded by id, so the name and tag reflect the stored record rather
            // than the previous tag.
            ClientSynchEntity leadClient = ClientServices.getClientById(client.leadClientId);
            setLeadClient(leadClient);
        }

        setClientDatesButtonText();
        if (googleMapHelper != null) {
            googleMapHelper.fillGeoField();
        }
        fillInfoContactsPanel();
        entityToForm_for_notes();
    }


    @Optional
    @OnClick(R.id.addSocialTextView)
    public void onAddSocialsTextViewClick() {
        // The form is copied first because the dialog's result ends in entityToForm, which would
        // otherwise overwrite text typed since the last copy.
        formToEntity();
        showAddSocialDialog();
    }

    /**
     * Rebuilds the contact buttons placed alongside socialsFlow. It clears the previous items,
     * builds one item per eligible channel in the configured order (adding SMS and email when
     * missing), puts icon-only items before titled ones, appends an ADD item, and registers every
     * id with the Flow. It returns true only when at least one item was added; an exception is
     * saved and returns false.
     */
    private boolean fillSocials() {
        if (socialsFlow == null) {
            return false;
        }
        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // очищаем
            ViewGroup parent = (ViewGroup)socialsFlow.getParent();
            // Walks backwards so that removing a child does not shift the indices still to be
            // visited. The Flow itself and the add text view are kept.
            for (int ii = parent.getChildCount() - 1; ii >= 0; ii--) {
                View child = parent.getChildAt(ii);
                if (child.getId() != socialsFlow.getId() && child.getId() != addSocialTextView.getId()) {
                    parent.removeViewAt(ii);
                }
            }

            ClientSynchEntity client = getCurrentEntity();
            ArrayList<SimplePlainListEntity> orderedChannels = (ArrayList<SimplePlainListEntity>) SettingsServices.getActiveMessageChannelsOrder();
            addStandardChannelsToList(orderedChannels);
            ArrayList<ViewGroup> viewList = new ArrayList<>();
            for (SimplePlainListEntity channel : orderedChannels) {
                String socialId = ClientServices.getSocialTypeByPipe(channel.id);
                if (!canShowSocialButton(channel, client, socialId)) {
                    continue;
                }
                ViewGroup itemView = createSocialGuiItem(inflater, socialId, ClientServices.isPipePhoneBased(channel.id));
                if (itemView != null) {
                    // Tag "1" marks an item whose title is visible, "0" an icon-only item, and
                    // these tags drive the sort below.
                    itemView.setTag(R.string.title, ((TextView) itemView.findViewById(R.id.titleTextView)).getVisibility() == View.VISIBLE ? "1" : "0");
                    viewList.add(itemView);
                }
            }
            // List.sort is stable, so "0" items come first and each group keeps the channel order.
            viewList.sort(Comparator.comparing(e -> e.getTag(R.string.title).toString()));
            ViewGroup addView = createSocialGuiItem(inflater, "ADD", false);
            if (addView != null) {
                viewList.add(addView);
            }
            if (addSocialTextView != null) {
                // The add text appears only when the list is empty, which includes the case where
                // no ADD item was built either.
                addSocialTextView.setVisibility(viewList.isEmpty() ? View.VISIBLE : View.GONE);
            }
            if (!viewList.isEmpty()) {
                int[] refs = new int[viewList.size()];
                for (int ii = 0; ii < viewList.size(); ii++) {
                    refs[ii] = viewList.get(ii).getId();
                    parent.addView(viewList.get(ii));
                }
                // The Flow lays out only the ids registered here, which is why every item received
                // a generated id before being added.
                socialsFlow.setReferencedIds(refs);
                return true;
            }
        } catch (Exception e) {
            ErrorServices.save(e);
        }
        return false;
    }

    /**
     * For the PIPE_TG channel with its app present, the button shows when the channel is on or the
     * client has a phone, a username or a positive id. Any other channel is hidden when its app is
     * missing, or when the channel is off and the client has no value for it.
     */
    private static boolean canShowSocialButton(SimplePlainListEntity channel, ClientSynchEntity client, String socialId) {
        if (channel.id == MessageSynchEntity.PIPE_TG && GUIUtils.isAppInstalledForChannel(channel.id)) {
            return channel.isOn || (!TextUtils.isEmpty(client.phone)
                    || !TextUtils.isEmpty(client.getTelegramUserName()) ||  client.getTelegramIdVal() > 0);
        }
        return !((!channel.isOn && isSocialEmpty(client, socialId)) || !GUIUtils.isAppInstalledForChannel(channel.id));
    }

    private static boolean isSocialEmpty(ClientSynchEntity client, String socialId) {
        // For tgUsername, a username, a phone or a positive id each count as a value. Other types
        // check the stored social value.
        if ("tgUsername".equals(socialId)) {
            return TextUtils.isEmpty(client.getTelegramUserName()) && TextUtils.isEmpty(client.getPhone()) && client.getTelegramIdVal() <= 0;
        }
        return TextUtils.isEmpty(client.getSocial(socialId, null));
    }

    /**
     * Mutates the passed list. An enabled SMS entry is inserted at the front when no entry has id
     * 1, and an enabled email entry is appended when none has id 2.
     */
    private void addStandardChannelsToList(ArrayList<SimplePlainListEntity> orderedChannels) {
        boolean hasSMS = false;
        boolean hasEmail = false;
        for (SimplePlainListEntity entity : orderedChannels) {
            if (entity.id == 2) {
                hasEmail = true;
            }
            if (entity.id == 1) {
                hasSMS = true;
            }
        }
        if (!hasSMS) {
            orderedChannels.add(0, new SimplePlainListEntity(MessageSynchEntity.PIPE_SMS,
                    true, MessageServices.getChannelTitleById(getContext(), MessageSynchEntity.PIPE_SMS)));
        }
        if (!hasEmail) {
            orderedChannels.add(new SimplePlainListEntity(MessageSynchEntity.PIPE_EMAIL,
                    true, MessageServices.getChannelTitleById(getContext(), MessageSynchEntity.PIPE_EMAIL)));
        }
    }

    private ViewGroup createSocialGuiItem(LayoutInflater inflater, String socialId, boolean isPipeDependsOnPhone) {
        // Phone-based channels need a single phone; other channels need a stored value. Otherwise
        // it returns null and the channel gets no button. The generated id is the one fillSocials
        // registers with the Flow.
        ClientSynchEntity client = getCurrentEntity();
        String name = "ADD".equals(socialId) ? "" : client.getSocialText(socialId, "");
        boolean noSuchPhone = isPipeDependsOnPhone && TextUtils.isEmpty(client.getSinglePhone());
        if (noSuchPhone || (!isPipeDependsOnPhone && isSocialEmpty(client, socialId))) {
            return null;
        }
        ViewGroup itemView = createSocialView(inflater, socialId, name);
        itemView.setId(View.generateViewId());
        return itemView;
    }

    private ViewGroup createSocialView(LayoutInflater inflater, String socialId, String name) {
        // The tags mark the view as a social item and carry its type, which onClick reads. The
        // title is hidden when the text is empty, as it is for the ADD item.
        ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.item_social, null);
        itemView.setTag(R.string.itemHolderTag, "social");
        itemView.setTag(R.string.itemValueTag, socialId);
        ImageView icon = itemView.findViewById(R.id.icon);
        icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), ClientServices
                .getDrawableBySocialType(socialId)));
        TextView text = itemView.findViewById(R.id.titleTextView);
        text.setText(name);
        text.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        itemView.setOnClickListener(this);
        return itemView;
    }

    private void showAddSocialDialog() {
        // Lists the editable contact types, prefixing the change label to those the client already
        // has. max appears only when the API check allows it, and instagram only when that app is
        // installed. The picked type goes to startChangeSocial.
        List<Pair<String, String>> options = new ArrayList<>();
        String filled = getString(R.string.change) + " ";
        ClientSynchEntity client = getCurrentEntity();
        options.add(new Pair<>("email", (TextUtils.isEmpty(client.getEmail()) ? "" : filled)
                + ClientServices.getSocialTypeTitle("email")));
        if (PhoneUtils.isGnomApiOkForMax(getContext())) {
            options.add(new Pair<>("max", (TextUtils.isEmpty(client.getMaxUserName()) ? "" : filled)
                    + ClientServices.getSocialTypeTitle("max")));
        }
        options.add(new Pair<>("tgUsername", (TextUtils.isEmpty(client.getTelegramUserName()) ? "" : filled)
                + ClientServices.getSocialTypeTitle("tgUsername")));
        if (GUIUtils.isInstagramInstalled()) {
            options.add(new Pair<>("instagram", (TextUtils.isEmpty(client.getInstagramId()) ? "" : filled)
                    + ClientServices.getSocialTypeTitle("instagram")));
        }

        new CustomAlertDialog<Pair<String, String>>()
                .setUp(getActivity(), options,
                        (userDict, view) -> {
                            TextView titleTextView = view.findViewById(R.id.titleTextView);
                            titleTextView.setText(userDict.second);
                        }, userList -> {
                            if (userList != null && userList.size() > 0) {
                                Pair<String, String> socialType = userList.get(0);
                                startChangeSocial(socialType.first);
                            }
                        })
                .show();
    }

    private void startChangeSocial(String socialId) {
        // tgUserId is edited as tgUsername. Confirming an empty value does nothing. A leading "@"
        // is stripped, and for email all whitespace is removed, so "@ann" becomes "ann" and "a b"
        // becomes "ab" before trimming. Delete clears the field and, for tgUsername, also resets
        // the stored Telegram data. Both paths copy the form first and redraw afterwards.
        String socialName = socialId;
        if ("tgUserId".equals(socialId)) {
            socialName = "tgUsername";
        }
        ClientSynchEntity client = getCurrentEntity();
        String curValue = client.getSocialText(socialName, "");
        final String fieldName = socialName;
        GUIUtils.getValueFromDialog(getActivity(), ClientServices.getSocialTypeTitle(socialName),
                1, curValue, getString(R.string.enter_value_hint),
                value -> {
                    if (TextUtils.isEmpty(value)) {
                        return;
                    }
                    if (value.startsWith("@")) {
                        value = value.substring(1);
                    }
                    String emailStr = TextUtils.equals(fieldName, "email") ? value.replaceAll("\\s", "") : value;
                    formToEntity();
                    client.setSocial(fieldName, emailStr.trim());
                    entityToForm();
                }, getString(R.string.delete), () -> {
                    formToEntity();
                    client.setSocial(fieldName, "");
                    if (TextUtils.equals(fieldName, "tgUsername")) {
                        client.resetSocialTelegram();
                    }
                    entityToForm();
                });
    }

    private void entityToForm_for_notes() {
        // Shows the add hint when the client has no notes; otherwise it rebuilds the note list. A
        // delete action removes that note and redraws by calling this method again.
        if (notesEditPanel == null) {
            return;
        }
        ClientSynchEntity client = getCurrentEntity();
        ViewGroup notesContainer = notesEditPanel.findViewById(R.id.notesContainer);
        notesEditPanel.findViewById(R.id.addNotesText).setVisibility(client.getNotesCount() > 0 ? View.GONE : View.VISIBLE);
        notesContainer.setVisibility(client.getNotesCount() == 0 ? View.GONE : View.VISIBLE);
        if (client.getNotesCount() > 0) {
            notesContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            NotesViewHelper.fillContainer(getActivity(), inflater, notesContainer, client.getAllNotes(), true,
                    (action, noteId) -> {
                        if (TextUtils.equals(action, "delete")) {
                            client.removeNoteClient(noteId, client.id);
                            entityToForm_for_notes();
                        }
                        return true;
                    });
        }
    }

    private void fillInfoContactsPanel() {
        // Shows the names of info contacts that still exist in the database, joined by ",\n". The
        // last two characters are cut to drop the trailing separator, so Ann and Bob give
        // "Ann,\nBob". Ids with no stored client are skipped.
        if (infoContactsTextView != null) {
            final ClientSynchEntity client = getCurrentEntity();
            List<String> clientIds = client.getInfoContactIds();
            if (infoContactRemoveButton != null) {
                infoContactRemoveButton.setVisibility(clientIds.isEmpty() ? View.GONE : View.VISIBLE);
            }
            StringBuilder names = new StringBuilder();
            if (!clientIds.isEmpty()) {
                for (String id : clientIds) {
                    ClientSynchEntity contactClient = ClientsDA.getInstance().getClientById(id);
                    if (contactClient != null) {
                        names.append(contactClient.name).append(",\n");
                    }
                }
                if (names.length() > 0) {
                    names.setLength(names.length() - 2);
                }
            }
            infoContactsTextView.setText(names.toString());
            infoContactRemoveButton.setVisibility(clientIds.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void setPriceCategory(PriceCategory category) {
        // A null category is ignored, so the previous choice stays. The category becomes the tag
        // that formToEntity reads, and a color of 0 leaves the icon tint unchanged.
        if (category != null && priceCategoryTextView != null) {
            priceCategoryTextView.setText(category.getTitle());
            priceCategoryTextView.setTag(category);
            if (category.getColor() != 0) {
                GUIUtils.setImageColor(priceCategoryImageView, category.getColor());
            }
        }
    }

    public void formToEntity() {
        // Copies the controls into the client and writes nothing when nameEditText is unbound.
        // Phones are written only with contact access. The pending balance fields and the lead
        // from addLeadTextView's tag are written as well, and finally each custom-field binder
        // pushes its own value.
        if (nameEditText == null) {
            return;
        }
        ClientSynchEntity client = getCurrentEntity();

        client.name = nameEditText.getText().toString().trim();
        // The tag holds the pipes value set by entityToForm or onReminderTypePanelClick, not the
        // displayed text.
        client.setPipes((Integer) reminderTypeTextView.getTag());
        client.appeal = appealEditText.getText().toString().trim();
        if (commentEditText != null) {
            client.descr = commentEditText.getText().toString();
        }
        if (canUseContacts()) {
            client.phone = clientPhonesHelper.getPhones();
        }

        if (priceCategoryTextView != null) {
            if (usePriceCategories) {
                PriceCategory selectedItem = (PriceCategory) priceCategoryTextView.getTag();
                // если вернули к умолчанию - нужно null записать
                client.setPriceCategory(selectedItem == null
                        || selectedItem.id != PriceCategory.getDefaultId() ? selectedItem : null);
            } else {
                // A blank or unparsable discount parses as 0 and is stored as null, which means no
                // discount.
                double newDis = GUIUtils.safeParseD(discountEditText.getText().toString(), 0);
                client.setDiscount(newDis == 0 ? null : newDis);
            }
        }

        client.status = currentStatus;
        client.bComments = bComments;
        client.isBalanceIncome = isBalanceIncome;
        if (addLeadTextView != null) {
            ClientSynchEntity leadClient = (ClientSynchEntity) addLeadTextView.getTag();
            client.leadClientId = leadClient == null ? "" : leadClient.getId();
        }
        if (googleMapHelper != null) {
            // The map helper's address text is always stored. For a new client with an empty
            // address but with both name and phone set, a non-empty address found by
            // PhoneUtils.getAddress is stored instead.
            client.updateGeoObject(googleMapHelper.getAddressText());
            if ((client.id == null || TextUtils.isEmpty(client.id))
                    && (googleMapHelper.getAddressText() == null || googleMapHelper.getAddressText().isEmpty())
                    && client.phone != null && client.name != null) {
                String address = PhoneUtils.getAddress(getContext(), client);
                if (!TextUtils.isEmpty(address) && !TextUtils.equals(googleMapHelper.getAddressText(), address)) {
                    client.updateGeoObject(address);
                }
            }
        }

        if (cfBinders != null) {
            for (ICustomFieldBinder binder : cfBinders) {
                if (binder != null) {
                    binder.updateSource();
                }
            }
        }
    }

    public void save() {
        // Only hides the keyboard and flushes image changes; field values reach the client through
        // formToEntity.
        GUIUtils.hideKeyboard(nameEditText);
        if (imageViewHelper != null) {
            imageViewHelper.saveImagesChanges();
        }
    }

    public boolean validateData() {
        // Checks in order and stops at the first failure. Browse mode always passes. Marketolog
        // accounts and unpaid basic plans are refused, then invalid phones, and then the form is
        // copied into the client. With a name and appeals on, an empty appeal fails silently with
        // the hint turned to the error color. A name or a phone is required, and a discount
        // outside 0 to 100, such as 150, fails when services are on and no price category applies.
        if (getMode() == 0) {
            return true;
        }
        ClientSynchEntity client = getCurrentEntity();

        if (client == null) {
            return false;
        }

        if (ChildAccountEntity.getCurrent().isMarketolog()) {
            GUIUtils.makeSnack(getActivity(), getString(R.string.no_permissions));
            return false;
        }

        if (!PaymentLogic.canUseBasic(null)) {
            PaymentLogic.showForcePaymentCantConnectServerDialog(getActivity(),
                    getString(R.string.error_for_save_event));
            return false;
        }

        if (!clientPhonesHelper.validate()) {
            GUIUtils.makeSnack(getActivity(), getString(R.string.error_invalid_format)
                    + ": " + getString(R.string.phone));
            return false;
        }
        clientPhonesHelper.getPhones();

        formToEntity();

        if (appealEditText != null && !TextUtils.isEmpty(client.name)) {
            if (useAppeal && TextUtils.isEmpty(client.appeal)) {
                // небольшое подчеркивание причины
                appealEditText.setHintTextColor(ContextCompat.getColor(getActivity(),
                        GUIUtils.getThemeColor(getActivity(), R.attr.error)));
                return false;
            }
            // Resets the hint to its normal color once the appeal is filled, undoing the error
            // color from an earlier failed attempt.
            appealEditText.setHintTextColor(ContextCompat.getColor(getActivity(),
                    GUIUtils.getThemeColor(getActivity(), R.attr.fore_color_descr_def)));
        }
        if (TextUtils.isEmpty(client.name) && TextUtils.isEmpty(client.getPhone())) {
            GUIUtils.makeSnack(getActivity(), R.string.enter_client_name_message);
            return false;
        }
        if (discountEditText != null && SettingsServices.getBool("prefs_serv_type", false) && client.getPriceCategory(usePriceCategories) == null) {
            double discount = client.getDiscount();
            if (discount > 100 || discount < 0) {
                GUIUtils.makeSnack(getActivity(), R.string.enter_correct_discount_message);
                return false;
            }
        }
        return true;
    }

    @OnClick({R.id.commentStaticTextView, R.id.commentEditText})
    @Optional
    public void onAddNoteClick() {
        TrackUtils.onAction(this, "AddNote");
        // Started through the activity rather than the fragment, so the result goes to the
        // activity's onActivityResult, not this fragment's.
        Activity activity = getActivity();
        activity.startActivityForResult(new Intent(activity, NoteEditActivity.class), NoteEditActivity.NOTE_EDIT_ACTIVITY);
    }

    @OnClick(R.id.searchNoteLayout)
    @SuppressWarnings("unused")
    @Optional
    public void onSearchNoteClick() {
        TrackUtils.onAction(this, "SearchNote");
        // The list opens in select mode under the same request code as a new note, so the activity
        // handles both results alike.
        Activity activity = getActivity();
        Intent intent = new Intent(activity, NotesListActivity.class);
        intent.putExtra("mode", NotesListActivity.MODE_SELECT);
        activity.startActivityForResult(intent, NoteEditActivity.NOTE_EDIT_ACTIVITY);
    }

    @OnClick(R.id.showBalanceButton)
    @SuppressWarnings("unused")
    @Optional
    public void onShowBalanceClick() {
        // The client is validated and saved first, so the balance records shown belong to a stored
        // client id.
        if (((ClientEditActivity)getActivity()).validateData()) {
            ((ClientEditActivity)getActivity()).saveData(false);
            ClientSynchEntity item = getCurrentEntity();
            ClientServices.showBalanceRecords(getActivity(), item);
        }
    }

    @OnClick(R.id.showBonusHistory)
    @Optional
    public void onShowBonusHistoryClick() {
        // The client is validated and saved first, so the bonus history is read for a stored
        // client id.
        if (((ClientEditActivity)getActivity()).validateData()) {
            ((ClientEditActivity)getActivity()).saveData(false);
            ClientSynchEntity item = getCurrentEntity();
            ClientServices.showBonusHistoryRecords(getActivity(), item);
        }
    }

    @Optional
    @OnClick(R.id.reminderTypeLayout)
    public void onReminderTypePanelClick() {
        // The chosen value replaces the client's pipes after the form is copied. The tag is
        // refreshed as well, so a later formToEntity writes the new value instead of the old one.
        selectRemindersFromAll(getActivity(), false, result -> {
            formToEntity();
            ClientSynchEntity client = getCurrentEntity();
            client.setPipes(result);
            reminderTypeTextView.setTag(client.getPipes());
            entityToForm();
        });
    }

    public static void selectRemindersFromAll(Activity activity, boolean skipDefault, Action1<Integer> factory) {
        // Starts from msg_pipes (default 1), adds SMS when SMS is configured, and adds the
        // automation pipes when automation is on. It then lists every channel contained in the
        // result. The "by default" option (-1) comes first unless skipDefault is set, and "don't
        // send" (0) closes the list.
        List<Pair<Integer, String>> list = new ArrayList<>();
        int availablePipes = SettingsServices.getInt("msg_pipes", 1);
        if (MessageServices.isSMSSettingOn()) {
            availablePipes = MessageServices.addPipe(availablePipes, MessageSynchEntity.PIPE_SMS);
        }
        if (MessageServices.isAutomationMessagesSettingOn()) {
            availablePipes = MessageServices.addPipe(availablePipes, MessageServices.getAutoMessengersPipes());
        }
        if (!skipDefault) {
            list.add(new Pair<>(-1, activity.getString(R.string.by_default)));
        }
        int[] pipes = MessageServices.getAllChannels();
        for (int pipe : pipes) {
            if (MessageServices.usesPipe(availablePipes, pipe)) {
                list.add(new Pair<>(pipe, MessageServices.getChannelTitleById(activity, pipe)));
            }
        }
        list.add(new Pair<>(0, activity.getString(R.string.dont_send)));

        //noinspection ConstantConditions
        new CustomAlertDialog<Pair<Integer, String>>()
                .setUp(activity, list, (userDict, view) -> {
                    TextView titleTextView = view.findViewById(R.id.titleTextView);
                    titleTextView.setText(userDict.second);
                    view.setBackgroundColor(ContextCompat.getColor(activity, GUIUtils.getThemeColor(activity, userDict.first == -1
                            ? R.attr.background_white_panel : R.attr.background_main)));
                }, options -> {
                    // No selection yields -1, and a single selection yields its own value,
                    // including -1 or 0. Several selections add up only the positive values, so
                    // values 2 and 8 chosen together with "by default" give 10.
                    int result = 0;
                    if (options.size() == 0) {
                        result = -1;
                    } else if (options.size() == 1) {
                        result = options.get(0).first;
                    } else {
                        for (Pair<Integer, String> pair : options) {
                            if (pair.first > 0) {
                                result += pair.first;
                            }
                        }
                    }
                    if (factory != null) {
                        factory.call(result);
                    }
                }).show();
    }


    @OnClick(R.id.balancePanel)
    @Optional
    public void onBalancePanelClick() {
        // A non-zero bSum means an earlier change was typed but not saved. The user decides about
        // it before the balance flow continues.
        if (getCurrentEntity().bSum != 0) {
            askToSavePrevChange(this::checkUseBalanceFirstTime);
        } else {
            checkUseBalanceFirstTime();
        }
    }

    @Optional
    @OnClick(R.id.bonusLayout)
    public void onBonusLayoutClick() {
        // The client is validated and saved before the dialog, because bonus changes are recorded
        // against its id.
        if (((ClientEditActivity)getActivity()).validateData()) {
            ((ClientEditActivity)getActivity()).saveData(false);
            showChangeBonusDialog();
        }
    }

    private void askToSavePrevChange(Action0 factory) {
        // No discards the pending sum by zeroing bSum, and yes asks the activity to save it.
        // Either way the form is copied first, redrawn afterwards, and factory continues the flow.
        ClientSynchEntity client = getCurrentEntity();
        new UserDialog().setShowImage(false).setCancelable(true)
                .show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, 0, R.string.yes},
                String.format(getString(R.string.ask_save_prev_change), MathUtils.toMoney(client.bSum)),
                new DialogListener() {
                    @Override
                    public void onNegativeClick(Object obj) {
                        formToEntity();
                        client.bSum = 0;
                        entityToForm();
                        factory.call();
                    }

                    @Override
                    public void onPositiveClick(Object obj) {
                        formToEntity();
                        ((ClientEditActivity)getActivity()).saveChangedBalance();
                        entityToForm();
                        factory.call();
                    }
                }, true);
    }

    private void checkUseBalanceFirstTime() {
        // Saves the client first. When the client has no balance records yet but completed unpaid
        // bookings sum to a non-zero amount, the user is asked first. Yes fits the balance to
        // those bookings before the menu, no goes straight to the menu, and the neutral button
        // stops.
        if (((ClientEditActivity) getActivity()).validateData()) {
            ((ClientEditActivity) getActivity()).saveData(false);
            final ClientSynchEntity curClient = getCurrentEntity();
            if (!ClientBalanceDA.getInstance().hasBalance(curClient.id)
                    && ClientBalanceServices.getCompleteNotPaidBookingsSum(curClient.id) != 0) {
                new UserDialog().setShowImage(true).setCancelable(true)
                        .show(getActivity(), UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.no, R.string.cancel, R.string.yes}, getString(R.string.start_client_balance_info),
                                new DialogListener() {
                                    @Override
                                    public void onPositiveClick(Object obj) {
                                        ClientBalanceServices.fitBalanceBeforeFirstChange(curClient.id);
                                        showChangeBalanceMenu();
                                    }

                                    @Override
                                    public void onNegativeClick(Object obj) {
                                        showChangeBalanceMenu();
                                    }

                                    @Override
                                    public void onNeutralClick(Object obj) {
                                    }
                                }, true);
            } else {
                showChangeBalanceMenu();
            }
        }
    }

    private void showChangeBalanceMenu() {
        // A top-up or a withdrawal opens showChangeBalanceDialog with changeBalance as the
        // handler. The neutral delete button asks for confirmation, and the dialog's negative
        // button, labelled delete, calls removeBalance and redraws.
        Activity activity = getActivity();
        List<String> actions = new ArrayList<>();
        actions.add(getString(R.string.add_balance_s_title));
        actions.add(getString(R.string.remove_balance_s_title));
        new CustomAlertDialog<String>()
                .setUp(activity, actions,
                        (action, view) -> {
                            TextView titleTextView = view.findViewById(R.id.titleTextView);
                            titleTextView.setText(action);
                        }, userList -> {
                            // The action is recognised by comparing its text with the add title,
                            // so any other text counts as a withdrawal.
                            String action = userList.get(0);
                            showChangeBalanceDialog(activity, getString(R.string.add_balance_s_title).equals(action),
                                    this::changeBalance);
                        }).setNeutralButton(getString(R.string.delete), () -> {
                            new UserDialog()
                                .show(activity, UserDialog.GNOM_EXPRESSION_HI, new int[]{R.string.delete, 0, R.string.cancel},
                                        getString(R.string.delete_balance_warning),
                                        new DialogListener() {
                                            @Override
                                            public void onNegativeClick(Object obj) {
                                                ClientBalanceServices.removeBalance(getCurrentEntity().id);
                                                entityToForm();
                                            }
                                        }, true);
                        }).show();
    }

    /**
     * Static, so other screens can reuse it. The layout is inflated into a FrameLayout set on the
     * builder, and tapping outside does not cancel it. On OK, the sum (0 when blank or unparsable)
     * and the comment go to factory together with isAddition.
     */
    public static void showChangeBalanceDialog(Activity activity, boolean isAddition, Action3<Double, String, Boolean> factory) {
        TrackUtils.onAction(activity, "ChangeBalance", "val", isAddition ? "+" : "-");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(isAddition ? R.string.add_balance_title : R.string.remove_balance_title);
        builder.setCancelable(false);

        final FrameLayout frameView = new FrameLayout(activity);
        builder.setView(frameView);

        final AlertDialog alertDialog = builder.create();

        LayoutInflater inflater = alertDialog.getLayoutInflater();
        View dialogHolder = inflater.inflate(R.layout.dialog_balance_change, frameView);

        EditText sumEditText = dialogHolder.findViewById(R.id.sumEditText);
        AppCompatEditText commentEditText = dialogHolder.findViewById(R.id.commentEditText);
        GUIUtils.showKeyboard(sumEditText, true);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            double sum = GUIUtils.safeParseD(sumEditText.getText().toString(), 0);
            String comment = commentEditText.getText().toString();
            factory.call(sum, comment, isAddition);
            GUIUtils.hideKeyboard(sumEditText);
            dialog.cancel();
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, id) -> {
            GUIUtils.hideKeyboard(sumEditText);
            dialog.cancel();
        });
        builder.show();
    }

    private void showChangeBonusDialog() {
        // Takes the new total, not a change. The difference from the stored bonus is recorded, so
        // stored 30 and entered 50 records +20 with the comment. An equal value records nothing,
        // and a blank input counts as 0, recording minus the current bonus.
        TrackUtils.onAction(this, "ChangeBonus");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.new_value);
        builder.setCancelable(false);

        final FrameLayout frameView = new FrameLayout(getActivity());
        builder.setView(frameView);

        final AlertDialog alertDialog = builder.create();

        LayoutInflater inflater = alertDialog.getLayoutInflater();
        View dialogHolder = inflater.inflate(R.layout.dialog_balance_change, frameView);

        EditText sumEditText = dialogHolder.findViewById(R.id.sumEditText);
        AppCompatEditText commentEditText = dialogHolder.findViewById(R.id.commentEditText);
        GUIUtils.showKeyboard(sumEditText, true);
        final ClientSynchEntity curClient = getCurrentEntity();
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            double newBonus = GUIUtils.safeParseD(sumEditText.getText().toString(), 0);
            String comment = commentEditText.getText().toString();

            double bonus = BonusDA.getInstance().getBonusesForClient(curClient.id);
            if (bonus != newBonus) {
                BonusServices.addClientBonusChange(curClient.id, newBonus - bonus, comment);
                entityToForm();
            }
            GUIUtils.hideKeyboard(sumEditText);
            dialog.cancel();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> {
            GUIUtils.hideKeyboard(sumEditText);
            dialog.cancel();
        });
        builder.show();
    }

    public void changeBalance(double val, String comment, boolean isAddition) {
        // Records a change without saving it. bSum holds the amount, while isBalanceIncome and
        // bComments hold the direction and comment that formToEntity copies to the client. A zero
        // amount resets bSum and returns without touching the other fields.
        ClientSynchEntity client = getCurrentEntity();
        client.bSum = val;
        if (val == 0) {
            return;
        }
        isBalanceIncome = isAddition;
        bComments = comment;
        ClientBalanceServices balanceService = new ClientBalanceServices();
        // The label previews the balance plus or minus the amount: 100 with a withdrawal of 30
        // shows 70, in the error color when negative. An unsaved client starts from 0.
        double balance = client.id == null ? 0 : ClientBalanceServices.getClientBalance(client.id, null);
        double bonusVal = isBalanceIncome ? val : -val;
        balance += bonusVal;
        balanceTextView.setText(String.format(Locale.getDefault(),"%1$,.2f", balance));
        balanceTextView.setTextColor(ContextCompat.getColor(balanceTextView.getContext(), balance >= 0 ?
                GUIUtils.getThemeColor(balanceTextView.getContext(), R.attr.fore_color_new) :
                GUIUtils.getThemeColor(balanceTextView.getContext(), R.attr.error)));
    }

    @OnClick(R.id.showGeoButton)
    @Optional
    public void onGeoShowButtonClick() {
        // The form is copied first so the map helper works on the current values.
        formToEntity();
        if (googleMapHelper != null) {
            googleMapHelper.onShowGeo();
        }
    }

    @OnClick(R.id.infoPhoneLayout)
    @Optional
    public void onInfoPhoneClick() {
        // Builds the contact URI from the id that updatePhoneContactInfo stored in the tag.
        // Returning from that screen triggers the VIEW_PHONE_CONTACT refresh.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, (Long)infoPhoneLayout.getTag());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(contactUri);
        startActivityForResult(intent, VIEW_PHONE_CONTACT);
    }

    @OnClick(R.id.addInfoContactsLayout)
    @Optional
    public void onAddInfoContactsClick() {
        // validateData also copies the form into the client. The list screen receives a booking
        // that holds a full copy of the client, with its id replaced by GET_INFOCLIENTS_ID and its
        // current info contacts attached. Price categories and client editing are switched off
        // there, and the result returns as request 20002.
        if (!validateData()) {
            return;
        }
        ClientSynchEntity client = getCurrentEntity();
        Intent fragmentDetails = new Intent(getContext(), EventClientListActivity.class);
        BookingSynchEntity intentbooking = new BookingSynchEntity();
        ClientSynchEntity clientCopy = (ClientSynchEntity) client.fullCopy();
        clientCopy.id = GET_INFOCLIENTS_ID;
        HashMap<String, List<ClientWrapper>> map = new HashMap<>();
        map.put(clientCopy.getId(), clientCopy.getInfoContactContainers());
        intentbooking.setInfoContacts(map);
        fragmentDetails.putExtra("booking", intentbooking);
        fragmentDetails.putExtra("parentClient", clientCopy);
        fragmentDetails.putExtra("usePriceCategories", false);
        fragmentDetails.putExtra("suppressClientEdit", true);
        startActivityForResult(fragmentDetails, 20002);
    }

    @OnClick(R.id.infoContactRemoveButton)
    @Optional
    public void onInfoContactsRemoveClick() {
        // Clears every info contact after copying the form, then redraws the panel.
        ClientSynchEntity client = getCurrentEntity();
        formToEntity();
        client.setInfoContacts(null);
        entityToForm();
    }

    //-------------------------------------------------
    // contacts section
    //-------------------------------------------------

    @Override
    public void onClick(View v) {
        // Handles only views tagged "social" by createSocialView. delete clears the value, plus
        // the Telegram data for tgUsername, and change opens the editor. Actions starting with
        // send or copy launch the channel or copy the text.
        if ("social".equals(v.getTag(R.string.itemHolderTag))) {
            ClientSynchEntity client = getCurrentEntity();
            String socialId = (String)v.getTag(R.string.itemValueTag);
            showMenuForSocial(socialId, action -> {
                if ("delete".equals(action)) {
                    formToEntity();
                    client.setSocial(socialId, null);
                    if (socialId.equals("tgUsername")) {
                        client.resetSocialTelegram();
                    }
                    entityToForm();
                } else if ("change".equals(action)) {
                    startChangeSocial(socialId);
                    entityToForm();
                } else if (action.startsWith("send")) {
                    // For entries built per phone, the number follows the prefix:
                    // "sendByPhone:12345" gives "12345". A plain "send" gives an empty string.
                    String phoneToSend = action.contains("sendByPhone:") ? action.replace("sendByPhone:", "") : "";
                    //noinspection StringEquality
                    switch (socialId) {
                        case "ADD":
                            showAddSocialDialog();
                            break;
                        case "email":
                            SendMsgUtils.startEmailIntent(getActivity(), client.getEmail(), "", "", 0);
                            break;
                        case "tgUsername":
                        case "tgUserId":
                            // Runs on a worker thread with a progress indicator on the item. When
                            // the send helper calls back, the Telegram data is also copied into
                            // the activity's initial entity, and the indicator and form are
                            // refreshed on the main thread.
                            new Thread(() -> {
                                GUIUtils.startProgressForView((ViewGroup) v);
                                SendMsgUtils.startTelegramIntent(getActivity(), client, "", 0, () -> {
                                    ClientSynchEntity origClient = (ClientSynchEntity) ((ClientEditActivity) getActivity()).getInitialEntity();
                                    origClient.copySocial(client);
                                    GUIUtils.runOnUiThread(() -> {
                                        GUIUtils.stopProgressForView((ViewGroup) v);
                                        entityToForm();
                                    });
                                }, false);
                            }).start();
                            break;
                        case "sms":
                            SendMsgUtils.startSmsIntent(getActivity(), phoneToSend, "", 0);
                            break;
                        case "max":
                            ((ClientEditActivity) getActivity()).ensureHavePermission(new String[]{Manifest.permission.WRITE_CONTACTS},
                                    R.string.permissions_contacts_denied, R.string.define_contact_permissions_in_settings,
                                    action1 -> SendMsgUtils.startMaxIntent(getActivity(), client, "", null),
                                    null);
                            break;
                        case "viber":
                            SendMsgUtils.startViberIntent(getActivity(), client, 0);
                            break;
                        case "whatsapp":
                            SendMsgUtils.startWhatsApp(getActivity(), phoneToSend, "", 0);
                            break;
                        case "whatsapp_b":
                            SendMsgUtils.startWhatsAppBisness(getActivity(), phoneToSend, "", 0, null);
                            break;
                        case "instagram":
                            SendMsgUtils.startInstagramIntent(getActivity(), client.getInstagramId(), 0);
                            break;
                    }
                } else if (action.startsWith("copy")) {
                    // Phone entries copy the number from the action text; other types copy the
                    // stored social text.
                    String copyStr = action.contains("copyByPhone:") ? action.replace("copyByPhone:", "") : client.getSocialText(socialId, "");
                    GUIUtils.copyToClipboard(getActivity(), copyStr, true);
                }
            });
        }
    }

    @Optional
    @OnClick(R.id.editMessengers)
    public void onEditMessengers() {
        showAddSocialDialog();
    }

    private boolean isSocialTypeDependsOnPhone(String socialId) {
        // tgUsername and max count as username-based when a username is stored. Otherwise only the
        // listed types are phone-based, so tgUsername without a username is not phone-based
        // either.
        ClientSynchEntity client = getCurrentEntity();
        if ("tgUsername".equals(socialId) && !TextUtils.isEmpty(client.getTelegramUserName())) {
            return false;
        }
        if ("max".equals(socialId) && !TextUtils.isEmpty(client.getMaxUserName())) {
            return false;
        }
        return TextUtilsExt.contains(new String[]{"sms", "viber", "whatsapp", "whatsapp_b", "max", "tgUserId"}, socialId);
    }

    private boolean isKeepUserName(String socialId) {
        // Only these types get the change button in the social menu, and only in edit mode.
        return TextUtilsExt.contains(new String[]{"tgUsername", "tgUserId", "max", "instagram"}, socialId);
    }

    private void showMenuForSocial(String socialId, Action1<String> listener) {
        boolean isSocialTypeDependsOnPhone = isSocialTypeDependsOnPhone(socialId);
        ClientSynchEntity client = getCurrentEntity();

        // For instagram with no stored value, when getGGSVersion is at least 45 and automation is
        // on in both the settings and the API, the contact is fetched from that messenger and the
        // menu is not opened.
        if (!isSocialTypeDependsOnPhone && client.getSocial(socialId, null) == null
                && "instagram".equals(socialId)) {
            // проверить возможность автоматизации
            if (PhoneUtils.getGGSVersion(getContext()) >= 45
                    && MessageServices.isAutomationMessagesSettingOn()
                    && PhoneUtils.isGnomApiAutomationOn(getContext(), false)) {
                PhoneUtils.fetchMessengerContact(getActivity(), MessageServices.getPipeNameByPipeId(MessageSynchEntity.PIPE_INSTA));
                return;
            }
        }
        List<Pair<String, String>> options = new ArrayList<>();
        // Phone-based types get one send entry and one copy entry per phone. Username types get a
        // single send entry plus delete. Email launches the mail intent right away and adds no
        // entries.
        if (!isSocialTypeDependsOnPhone && !"email".equals(socialId)) {
            options.add(new Pair<>("send", getString(R.string.messageU) + "   " + client.getSocialText(socialId, "")));
        } else if (!isSocialTypeDependsOnPhone && "email".equals(socialId)) {
            SendMsgUtils.startEmailIntent(getActivity(), client.getEmail(), "", "", 0);
        } else {
            String[] phones = client.getAllPhones();
            for (String phone : phones) {
                options.add(new Pair<>("sendByPhone:" + phone, getString(R.string.messageU) + "   " + phone));
                options.add(new Pair<>("copyByPhone:" + phone, getString(R.string.copy) + "   " + phone));
            }
        }
        if (!isSocialTypeDependsOnPhone && !"email".equals(socialId)) {
            options.add(new Pair<>("delete", getString(R.string.delete)));
        }
        CustomAlertDialog<Pair<String, String>> optionsDialog = new CustomAlertDialog<Pair<String, String>>()
                .setUp(getActivity(), options,
                        (userDict, view) -> {
                            TextView titleTextView = view.findViewById(R.id.titleTextView);
                            titleTextView.setText(userDict.second);
                        }, userList -> {
                            if (userList != null && userList.size() > 0 && listener != null) {
                                listener.call(userList.get(0).first);
                            }
                        });
        //noinspection ConstantConditions
        if (isKeepUserName(socialId) && getMode() == 1) {
            optionsDialog.setNeutralButton(getString(R.string.change), () -> {
                startChangeSocial(socialId);
            });
        }
        optionsDialog.show();
    }



    //-------------------------------------------------
    // end contacts section
    //-------------------------------------------------

    public void fillBrowseViewList(LayoutInflater inflater, ArrayList<View> itemViewList) {
        // Builds browse rows from the client's custom fields in their stored order, skipping
        // fields that are hidden or disallowed. Negative types become standard panels; the others
        // become custom-field views, dropped when null. Deleted clients get an archived row at the
        // end.
        ClientSynchEntity client = getCurrentEntity();
        for (CustomFieldEntity cfEntity : client.getCustomFields()) {
            if (cfEntity.hidden || !canUsePanel(cfEntity.fldType)) {
                continue;
            }
            if (cfEntity.fldType < 0) {
                addBrowseViewByStandardFieldType(itemViewList, inflater, client, cfEntity.fldType);
                continue;
            }
            ViewGroup itemView = CustomFieldsService.addBrowseViewByCustomFieldType(getContext(), client,
                    inflater, cfEntity);
            if (itemView != null) {
                itemViewList.add(itemView);
            }
        }

        if (client.getStatus() == ClientSynchEntity.STATUS_DELETED) {
            itemViewList.add(EntityEditActivity.getBrowseItemSimple(inflater, getString(R.string.archived),
                    null, R.drawable.trash_2, null, null));
        }
    }

    private void addBrowseViewByStandardFieldType(ArrayList<View> itemViewList,
                                                  LayoutInflater inflater,
                                                  ClientSynchEntity entityClient,
                                                  int fldType) {
        if (!canUsePanel(fldType)) {
            return;
        }
        // Views from getBrowseViewByFieldType take precedence. Attachments and contact data are
        // built here only when that call returns nothing.
        List<ViewGroup> predefinedViewList = CustomFieldsService.getBrowseViewByFieldType(inflater,
                entityClient, fldType);
        if (predefinedViewList.size() > 0) {
            itemViewList.addAll(predefinedViewList);
            return;
        }
        ViewGroup itemView;
        switch (fldType) {
            case CustomFieldEntity.FLD_TYPE_CLIENT_ATTACHMENTS:
                itemView = EntityEditActivity.getBrowseItemContainer(inflater, R.drawable.vector_attachment);
                ViewGroup container = (ViewGroup) inflater.inflate(R.layout.activity_attachment_grid_layout, null);
                ViewGroup linearLayout = itemView.findViewById(R.id.containerLayout);
                linearLayout.addView(container);
                // The grid is shown only when the client has attachments. Any previous image
                // helper is disposed, and a new one is bound to this row.
                if (entityClient.getAttachmentsList().isEmpty()) {
                    itemView.setVisibility(View.GONE);
                } else {
                    if (imageViewHelper != null) {
                        imageViewHelper.dispose();
                    }
                    imageViewHelper = new ImageViewerHelper((GnomActivityBase) getActivity(), itemView, 2)
                            .setCurrentEntity(entityClient).build();
                    itemViewList.add(itemView);
                }
                break;
            case CustomFieldEntity.FLD_TYPE_CLIENT_CONTACT_DATA:
                // socialsFlow is replaced by a new Flow inside this row so that fillSocials fills
                // it. The row is added hidden and removed again when fillSocials builds nothing.
                socialsFlow = (Flow) inflater.inflate(R.layout.activity_client_component_contacts_flow_layout, null);
                itemView = EntityEditActivity.getBrowseItemContainer(inflater, R.drawable.icon_email);
                ((ViewGroup) itemView.findViewById(R.id.containerConstraintLayout)).addView(socialsFlow);
                itemView.setVisibility(View.GONE);
                itemViewList.add(itemView);
                if (fillSocials()) {
                    itemView.setVisibility(View.VISIBLE);
                } else {
                    itemViewList.remove(itemView);
                }
                break;
        }
    }

    public void setMode(int mode) {
        // Rebuilds only on an actual change and only once the view exists. A call made before that
        // is applied by onViewCreated.
        if (_mode != mode) {
            _mode = mode;
            if (parentView != null) {
                onModeChanged();
            }
        }
    }

    private int getMode() {
        return _mode;
    }

    public void onCloseForm(int closeMode) {

    }

    public interface SaveCallback {
        void onSaveCallbackCompleted();
    }
}
