/*
 * Immutable description of one contest as ContestParser reads it. An id of -1 with empty text
 * marks the answer that has no current contest; that answer carries only its launched and period
 * flags.
 */
package com.vellelia.hcamera.datamodels;

import com.vellelia.hcamera.utils.TimeUtility;

/**
 * A contest: its title, banner, dates and click-through URL.
 */
public class CurrentContestData {

    private int id;
    private String title;
    private String banner;
    private String startDate;
    private String endDate;
    private boolean launched;
    private boolean period;
    private String url;

    public CurrentContestData(int id, String title, String banner, String startDate, String endDate,
            boolean launched, String url) {
        // The shorter constructor sets period to false.
        this(id, title, banner, startDate, endDate, launched, false, url);
    }

    public CurrentContestData(int id, String title, String banner, String startDate, String endDate,
            boolean launched, boolean period, String url) {
        this.id = id;
        this.title = title;
        this.banner = banner;
        this.startDate = startDate;
        this.endDate = endDate;
        this.launched = launched;
        this.period = period;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** Banner image URL. */
    public String getBanner() {
        return banner;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /** The end date as dd-MMM-yyyy, or the raw text when it is not an ISO date. */
    public String getEndDateText() {
        // When the conversion throws, a null end date becomes empty text and any other value is
        // returned unchanged.
        try {
            return TimeUtility.getStringFromDate(endDate);
        } catch (Exception e) {
            return endDate == null ? "" : endDate;
        }
    }

    /** Click-through URL of the banner. */
    public String getUrl() {
        return url;
    }

    /**
     * Both flags come straight from the server's launched and period values.
     */
    public boolean isLaunched() {
        return launched;
    }

    public boolean isPeriod() {
        return period;
    }
}
