/*
 * Holds one user comment on a station as three public string fields that Jackson maps, and turns
 * the stored timestamp into a display form. The two formatters are created on first use and marked
 * @JsonIgnore, so they stay out of the JSON.
 */
package com.rentelix.android.elbil.firebase;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonComment {
    public String comment;
    public String user;
    public String datetime;

    @JsonIgnore
    private SimpleDateFormat dateFormat;
    @JsonIgnore
    private SimpleDateFormat dateFormatNice;

    public JsonComment() {
    }

    public JsonComment(String comment, String user, String datetime) {
        this.comment = comment;
        this.user = user;
        this.datetime = datetime;
    }

    @JsonIgnore
    public String getNiceDate() {
        String niceDate = "Ukjent";
        try {
            // The input must match "yyyy-MM-dd HH:mm:ss", e.g. "2016-03-05 14:07:00" becomes "5.
            // <short month> 2016, 14:07". On a ParseException the fallback "Ukjent" is returned.
            Date date = getDateFormat().parse(datetime);
            niceDate = getDateFormatNice().format(date);
        } catch (ParseException e) {}
        return niceDate;
    }

    @JsonIgnore
    public SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return dateFormat;
    }

    @JsonIgnore
    public SimpleDateFormat getDateFormatNice() {
        if (dateFormatNice == null) {
            dateFormatNice = new SimpleDateFormat("d. MMM yyyy, HH:mm");
        }
        return dateFormatNice;
    }
}
