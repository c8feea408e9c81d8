/*
 * Builds one page of a payment plan slider: a title, a subtitle and one or two lists of feature
 * rows, all chosen by the plan number passed in the arguments. onCreateView reads the plan into
 * paymentPlan and then calls fillInfoPanel. Every text and list getter branches on that field, so
 * it must be set before they run. Plans 0 and 1 have their own branches, and any other value falls
 * into the last branch of each getter. fillDetails turns each InfoDetail into an inflated row and
 * adds it to a given container.
 */
package guru.gnom_dev.ui.activities.payments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import guru.gnom_dev.R;

public class ScreenSlidePageFragment extends Fragment {
    /**
     * Stays -1 until onCreateView replaces it from the arguments, so the getters give the intended
     * results only after that point.
     */
    private int paymentPlan = -1;

    /**
     * Empty public constructor; the plan comes through the arguments bundle instead, which lets
     * the framework recreate the fragment.
     */
    public ScreenSlidePageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.item_payment_plan, container, false);
        // Needs an arguments bundle; a missing plan key falls back to 0.
        paymentPlan = getArguments().getInt("PAYMENT_PLAN_TYPE", 0);
        getArguments().getInt("CURRENT_PAYMENT_PLAN_TYPE", -1);
        fillInfoPanel((LinearLayout) rootView.findViewById(R.id.infoLayout));
        return rootView;
    }

    private void fillInfoPanel(LinearLayout rootView) {
        ((TextView) rootView.findViewById(R.id.titleTextView)).setText(getTitle());
        ((TextView) rootView.findViewById(R.id.subtitle1TextView)).setText(getSubTitle());
        String subTitleWarn = getSubTitleWarn();
        TextView subtitleWarnTextView = (TextView) rootView.findViewById(R.id.subtitleWarnTextView);
        // Visibility follows whether a warning string exists; a null string hides the view.
        subtitleWarnTextView.setVisibility(subTitleWarn == null ? View.GONE : View.VISIBLE);
        subtitleWarnTextView.setText(subTitleWarn);
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout infoLayout = (LinearLayout) rootView.findViewById(R.id.infoDetails1Layout);
        InfoDetail[] infoDetails = getInfoDetails1();
        // The first list is filled for every plan, whatever its value.
        fillDetails(li, infoLayout, infoDetails);
        TextView subtitle2TextView = (TextView) rootView.findViewById(R.id.subtitle2TextView);
        // The second subtitle and list show only for plans above 0. For plan 0 the subtitle is
        // empty text and the list gets no rows.
        subtitle2TextView.setVisibility(paymentPlan > 0 ? View.VISIBLE : View.GONE);
        subtitle2TextView.setText(getSubTitle2());
        infoLayout = (LinearLayout) rootView.findViewById(R.id.infoDetails2Layout);
        infoLayout.setVisibility(paymentPlan > 0 ? View.VISIBLE : View.GONE);
        infoDetails =getInfoDetails2();
        // Rows go into the second list even while it is hidden: none for plan 0, five for plan 1
        // and thirteen for any other value.
        fillDetails(li, infoLayout, infoDetails);
    }

    /**
     * Inflates one row per entry, in order, and appends it to infoLayout; an empty array adds
     * nothing. Each row is inflated without a parent, so layout parameters declared on the row's
     * root in XML are ignored, and addView supplies default ones.
     */
    private void fillDetails(LayoutInflater li, LinearLayout infoLayout, InfoDetail[] infoDetails) {
        for (int j = 0; j < infoDetails.length; j++) {
            LinearLayout detail = (LinearLayout) li.inflate(R.layout.item_payment_info_detail, null);
            AppCompatImageView img = (AppCompatImageView) detail.findViewById(R.id.imageView1);
            // Each entry holds resource ids: one drawable and two strings resolved through
            // getString.
            img.setImageResource(infoDetails[j].imgDrawable);
            ((TextView) detail.findViewById(R.id.titleTextView)).setText(getString(infoDetails[j].titleId));
            ((TextView) detail.findViewById(R.id.subtitleTextView)).setText(getString(infoDetails[j].subTitleId));
            infoLayout.addView(detail);
        }
    }

    /**
     * Picks the first feature list from paymentPlan: five entries for 0, eight for 1 and two for
     * any other value.
     */
    private InfoDetail[] getInfoDetails1() {
        if (paymentPlan==0) {
            return new InfoDetail[]{
                    new InfoDetail(R.drawable.vector_upload, R.string.payment_info_detail_cloud_data_title, R.string.payment_info_detail_cloud_data_body),
                    new InfoDetail(R.drawable.vector_comment, R.string.payment_info_detail_sms_reminders_title, R.string.payment_info_detail_sms_reminders_body),
                    new InfoDetail(R.drawable.vector_info, R.string.payment_info_detail_clientinfo_title, R.string.payment_info_detail_clientinfo_body),
                    new InfoDetail(R.drawable.vector_money, R.string.payment_info_detail_income_title, R.string.payment_info_detail_income_body),
                    new InfoDetail(R.drawable.vector_update, R.string.payment_info_detail_meeting_history_title, R.string.payment_info_detail_meeting_history_body),
            };
        } else if (paymentPlan ==1) {
            return new InfoDetail[]{
                    new InfoDetail(R.drawable.vector_window, R.string.payment_info_detail_online_title, R.string.payment_info_detail_online_body),
                    new InfoDetail(R.drawable.vector_wrench, R.string.payment_info_detail_accounting_title, R.string.payment_info_detail_accounting_body),
                    new InfoDetail(R.drawable.vector_soap, R.string.payment_info_detail_materials_title, R.string.payment_info_detail_materials_body),
                    new InfoDetail(R.drawable.vector_users, R.string.payment_info_detail_few_clients_for_event_title, R.string.payment_info_detail_few_clients_for_event_body),
                    new InfoDetail(R.drawable.vector_microphone, R.string.payment_info_detail_record_audio_title, R.string.payment_info_detail_record_audio_after_body),
                    new InfoDetail(R.drawable.vector_comment, R.string.payment_info_detail_sms_reminders_after_title, R.string.payment_info_detail_sms_reminders_after_body),
                    new InfoDetail(R.drawable.vector_gift, R.string.payment_info_detail_client_dates_title, R.string.payment_info_detail_client_dates_body),
                    new InfoDetail(R.drawable.vector_calendar, R.string.payment_info_detail_widget_title, R.string.payment_info_detail_widget_body),
            };
        } else {
            return new InfoDetail[] {
                    new InfoDetail(R.drawable.vector_users, R.string.payment_info_detail_meet_same_time_title, R.string.payment_info_detail_meet_same_time_body),
                    new InfoDetail(R.drawable.vector_phones, R.string.payment_info_detail_devices_title, R.string.payment_info_detail_devices_body)};
        }
    }

    /**
     * The second list is empty for plan 0. For plan 1 it holds the same five entries as plan 0's
     * first list. Any other value gets thirteen entries, which repeat all entries of the plan 0
     * and plan 1 first lists.
     */
    private InfoDetail[] getInfoDetails2() {
        if (paymentPlan==0) {
            return new InfoDetail[0];
        } else if (paymentPlan == 1) {
            return new InfoDetail[]{
                    new InfoDetail(R.drawable.vector_upload, R.string.payment_info_detail_cloud_data_title, R.string.payment_info_detail_cloud_data_body),
                    new InfoDetail(R.drawable.vector_comment, R.string.payment_info_detail_sms_reminders_title, R.string.payment_info_detail_sms_reminders_body),
                    new InfoDetail(R.drawable.vector_info, R.string.payment_info_detail_clientinfo_title, R.string.payment_info_detail_clientinfo_body),
                    new InfoDetail(R.drawable.vector_money, R.string.payment_info_detail_income_title, R.string.payment_info_detail_income_body),
                    new InfoDetail(R.drawable.vector_update, R.string.payment_info_detail_meeting_history_title, R.string.payment_info_detail_meeting_history_body),
            };
        } else {
            return new InfoDetail[] {
                    new InfoDetail(R.drawable.vector_upload, R.string.payment_info_detail_cloud_data_title, R.string.payment_info_detail_cloud_data_body),
                    new InfoDetail(R.drawable.vector_window, R.string.payment_info_detail_online_title, R.string.payment_info_detail_online_body),
                    new InfoDetail(R.drawable.vector_wrench, R.string.payment_info_detail_accounting_title, R.string.payment_info_detail_accounting_body),
                    new InfoDetail(R.drawable.vector_soap, R.string.payment_info_detail_materials_title, R.string.payment_info_detail_materials_body),
                    new InfoDetail(R.drawable.vector_users, R.string.payment_info_detail_few_clients_for_event_title, R.string.payment_info_detail_few_clients_for_event_body),
                    new InfoDetail(R.drawable.vector_microphone, R.string.payment_info_detail_record_audio_title, R.string.payment_info_detail_record_audio_after_body),
                    new InfoDetail(R.drawable.vector_comment, R.string.payment_info_detail_sms_reminders_after_title, R.string.payment_info_detail_sms_reminders_after_body),
                    new InfoDetail(R.drawable.vector_gift, R.string.payment_info_detail_client_dates_title, R.string.payment_info_detail_client_dates_body),
                    new InfoDetail(R.drawable.vector_info, R.string.payment_info_detail_clientinfo_title, R.string.payment_info_detail_clientinfo_body),
                    new InfoDetail(R.drawable.vector_calendar, R.string.payment_info_detail_widget_title, R.string.payment_info_detail_widget_body),
                    new InfoDetail(R.drawable.vector_comment, R.string.payment_info_detail_sms_reminders_title, R.string.payment_info_detail_sms_reminders_body),
                    new InfoDetail(R.drawable.vector_money, R.string.payment_info_detail_income_title, R.string.payment_info_detail_income_body),
                    new InfoDetail(R.drawable.vector_update, R.string.payment_info_detail_meeting_history_title, R.string.payment_info_detail_meeting_history_body)};
        }
    }

    /**
     * Gives the second subtitle for plans 1 and 2, and empty text for every other value, including
     * plan 0, whose second subtitle is hidden.
     */
    private String getSubTitle2() {
        if (paymentPlan ==1)
            return getString(R.string.payment_expert_tarif_subtitle2);
        else if (paymentPlan ==2)
            return getString(R.string.payment_expert_tarif_subtitle3);
        else return "";
    }

    /**
     * Plans 0 and 1 have their own subtitle; any other value, not just 2, gets the expert
     * subtitle.
     */
    private String getSubTitle() {
        if (paymentPlan== 0)
            return getString(R.string.payment_basic_tarif_subtitle);
        else if (paymentPlan== 1)
            return getString(R.string.payment_assist_tarif_subtitle);
        else return getString(R.string.payment_expert_tarif_subtitle);
    }

    /**
     * Joins the app name and the plan name with a space. For example, plan 1 gives the app name, a
     * space and the assistant plan name. Plan 0, and any value other than 1 or 2, gets the
     * calendar plan name.
     */
    private String getTitle() {
        return getString(R.string.app_name) +" "
                + getString(paymentPlan== 2?R.string.payment_plan_expert:
                paymentPlan== 1?R.string.payment_plan_assistant:
                        R.string.payment_plan_calendar);
    }

    /**
     * Always returns null, so fillInfoPanel keeps the warning view hidden for every plan.
     */
    private String getSubTitleWarn() {
        return null;
    }

    /**
     * Holds the three resource ids for one feature row: the drawable, the title string and the
     * subtitle string.
     */
    private static class InfoDetail {
        public int imgDrawable;
        public int titleId;
        public int subTitleId;

        public InfoDetail(int imgDrawable, int titleId, int subTitleId) {
            this.imgDrawable = imgDrawable;
            this.titleId = titleId;
            this.subTitleId = subTitleId;
        }
    }
}
