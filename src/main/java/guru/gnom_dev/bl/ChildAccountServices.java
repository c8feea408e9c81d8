/*
 * Builds salary statistics and salary-priced booking lists for child accounts, plus a few account
 * checks. Both statistics methods share the same date-bound rule: a negative "from" becomes 0 and
 * a negative "to" becomes Long.MAX_VALUE, so a negative bound means open-ended. Only bookings with
 * STATUS_DONE are kept. Account data comes from ChildAccountEntity and bookings from BookingDA.
 */
package guru.gnom_dev.bl;

import android.text.TextUtils;
import android.util.SparseArray;

import guru.gnom_dev.db.BookingDA;
import guru.gnom_dev.entities_pack.BookingSynchEntity;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.entities_pack.SalaryStatisticsEntity;
import guru.gnom_dev.entities_pack.StatisticsSynchEntity;

import java.util.ArrayList;
import java.util.List;

public class ChildAccountServices {
    public static List<SalaryStatisticsEntity> getStatistics(StatisticsSynchEntity stE) {
        long fromDate = stE.getQueryFilterFrom();
        long toDate = stE.getQueryFilterTo();
        // Clamping keeps the range valid for the query; for example, from -1 and to -1 become 0 to
        // Long.MAX_VALUE, which covers every booking.
        if (fromDate < 0) {
            fromDate = 0;
        }
        if (toDate < 0) {
            toDate = Long.MAX_VALUE;
        }

        SparseArray<SalaryStatisticsEntity> idToStatistics = new SparseArray<>();

        List<BookingSynchEntity> bookings = BookingDA.getInstance().getForStatistics(fromDate, toDate, StatisticsServices.getFilterValues(stE));
        // Returns a fresh empty list rather than null, so callers can iterate without a null
        // check.
        if (bookings == null || bookings.size() == 0) return new ArrayList<>();

        for (BookingSynchEntity book : bookings) {
            // only completed bookings count towards salary
            if (book.getStatus() != BookingSynchEntity.STATUS_DONE) continue;

            // A booking shared by several employees is applied once to each of them, so its amount
            // can appear in more than one employee's statistics.
            for (int empId : book.getEmployeeArray()) {
                SalaryStatisticsEntity salaryStatistics = idToStatistics.get(empId);
                if (salaryStatistics == null) {
                    salaryStatistics = new SalaryStatisticsEntity(empId);
                    idToStatistics.put(empId, salaryStatistics);
                }

                ChildAccountEntity childAccountEntity = ChildAccountEntity.get(empId);
                salaryStatistics.applyEventForSalary(book, childAccountEntity);
            }
        }

        List<SalaryStatisticsEntity> result = new ArrayList<>();
        // SparseArray iteration goes by index, ordered by employee id, so the result list is
        // sorted by id.
        for (int i = 0; i < idToStatistics.size(); i++) {
            SalaryStatisticsEntity salaryStatistics = idToStatistics.valueAt(i);
            if (salaryStatistics == null) continue;

            ChildAccountEntity childAccountEntity = salaryStatistics.getChildAccount();
            // Entries whose statistics hold no child account are skipped, as are accounts whose
            // salary value is exactly zero.
            if (null == childAccountEntity) continue;

            if (childAccountEntity.getSalaryValue() == 0) continue;

            result.add(salaryStatistics);
        }

        return result;
    }

    public static List<BookingSynchEntity> getCompleteBookingsForAccount(StatisticsSynchEntity stE, ChildAccountEntity child) {
        long fromDate = stE.getQueryFilterFrom();
        long toDate = stE.getQueryFilterTo();
        if (fromDate < 0) {
            fromDate = 0;
        }
        if (toDate < 0) {
            toDate = Long.MAX_VALUE;
        }

        List<BookingSynchEntity> result = BookingDA.getInstance().getBookings(fromDate, toDate, new int[]{child.id,}, false, true, "");
        if (result == null || result.size() == 0) return new ArrayList<>();

        // Walking backwards lets remove(i) run without shifting the indexes of entries not yet
        // visited.
        for (int i = result.size() - 1; i >= 0; i--) {
            BookingSynchEntity book = result.get(i);

            if (book.getStatus() != BookingSynchEntity.STATUS_DONE) {
                result.remove(i);
            } else {
                // Mutates the loaded booking: income becomes this account's salary for it and
                // outcome is zeroed, so totals read as earnings.
                book.setIncome(child.getSalaryForBooking(book));
                book.setOutcome(0);
            }
        }

        return result;
    }

    public static boolean hasChildLogin(String login){
        List<ChildAccountEntity> all = ChildAccountEntity.getAll();
        for (ChildAccountEntity child : all) {
            // TextUtils.equals treats two nulls as equal, so a null login matches an account with
            // a null email.
            if (TextUtils.equals(child.email, login)){
                return true;
            }
        }

        return false;
    }

    public static void checkMainAccount(){
        int count = ChildAccountEntity.getTotalCount();
        // With one account or none, nothing is checked or saved.
        if (count > 1){ // check only for multiaccount
            int currentAccountId = ChildAccountEntity.getCurrentAccountId();
            if (currentAccountId == 0){
                ChildAccountEntity childAccountEntity = ChildAccountEntity.getById(0);
                // The account with id 0 gets the stored user name as its email only when its email
                // is null or empty, and is saved only then.
                if (TextUtils.isEmpty(childAccountEntity.email)){
                    childAccountEntity.email = FileStoredSettings.get("__USER_NAME__", "");
                    childAccountEntity.saveMe();
                }
            }
        }
    }

    public static int[] getEmpsToSendAvailableTimeData() {
        List<ChildAccountEntity> all = ChildAccountEntity.getAll();
        List<Integer> onlineIds = new ArrayList<>();
        for (ChildAccountEntity child : all) {
            if (child.availableForOnline) onlineIds.add(child.id);
        }

        // Unboxes the ids of accounts flagged availableForOnline; yields an empty array if none
        // are.
        return onlineIds.stream().mapToInt(i -> i).toArray();
    }
}
