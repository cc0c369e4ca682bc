package com.pelvedor.swiftrydedriver.listeners;

/**
 * Receives the date picked in Utils.datePickerDialog: the year and the 1-based month, as text.
 */
public interface DateListener {
    /**
     * For the third month the month value is 3 as text, not 2 as in Calendar.
     */
    void onDatePick(String year, String month);
}
