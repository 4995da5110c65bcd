/*
 * Reads an iCalendar file through ical4j and keeps the summary, description, location, start and
 * end time of its VEVENT components in plain fields. A caller constructs it with a File, calls
 * parse(), checks for a 0 result and then reads the getters; before parse every field is null and
 * the all-day flag is false. DTSTART and DTEND text goes through parseDate, which tries a UTC
 * date-time pattern first and then a date-only one, raising the all-day flag when only the second
 * fits.
 */
package com.au.talrevio.tiqbiz.networking.content_downloads.downloadtasks;

import android.util.Log;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.Component;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IcsFile {
    private static final String TAG = IcsFile.class.getName();

    private final File inputFile;
    /**
     * Date-only pattern for values with no time part; the constructor sets it to the device time
     * zone.
     */
    private final SimpleDateFormat shortDateFormatter = new SimpleDateFormat("yyyyMMdd");
    /**
     * Matches a date, a literal T, a time and a literal Z; the Z is quoted text, not a zone field,
     * so the zone comes only from setTimeZone.
     */
    private final SimpleDateFormat longDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    private String summary;
    private String description;
    private String location;
    private Date startTime;
    private Date endTime;

    /**
     * Set true only by parseDate or the setter; parse never sets it back to false, so it stays
     * true once any date-only value has been read.
     */
    private boolean isAllDayEvent;

    public IcsFile(File inputFile) {
        this.inputFile = inputFile;
        // The trailing Z of the long form marks UTC, so its digits are read as GMT; date-only
        // values are read as midnight in the device's zone.
        longDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        shortDateFormatter.setTimeZone(TimeZone.getDefault());
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isAllDayEvent() {
        return isAllDayEvent;
    }

    public void setAllDayEvent(boolean allDayEvent) {
        isAllDayEvent = allDayEvent;
    }

    /**
     * Returns 0 on success and ContentICSDownloadTask.ERROR_FILE_IO when the file is missing,
     * unreadable or unparseable, so callers cannot tell these cases apart. Each matching property
     * overwrites its field, so with several VEVENTs the later value wins.
     */
    public int parse() {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(inputFile);

            CalendarBuilder builder = new CalendarBuilder();
            // build reads and parses the whole stream before the loop starts; components other
            // than VEVENT, such as VTIMEZONE, are skipped.
            for (Component component : (Iterable<Component>) builder.build(fin).getComponents()) {
                String compName = component.getName();

                if ("VEVENT".equalsIgnoreCase(compName)) {
                    for (Property prop : (Iterable<Property>) component.getProperties()) {
                        String name = prop.getName();
                        String value = prop.getValue();

                        if ("SUMMARY".equalsIgnoreCase(name)) {
                            setSummary(value);
                        } else if ("DESCRIPTION".equalsIgnoreCase(name)) {
                            setDescription(value);
                        } else if ("LOCATION".equalsIgnoreCase(name)) {
                            setLocation(value);
                        } else if ("DTSTART".equalsIgnoreCase(name)) {
                            // parseDate returns null when neither pattern fits, and that null
                            // replaces any earlier start time.
                            setStartTime(parseDate(value));
                        } else if ("DTEND".equalsIgnoreCase(name)) {
                            setEndTime(parseDate(value));
                        }
                    }
                }


            }
            return 0;
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Could not read input file", fnfe);
            return ContentICSDownloadTask.ERROR_FILE_IO;
        } catch (ParserException pe) {
            Log.e(TAG, "Could not read input file", pe);
            return ContentICSDownloadTask.ERROR_FILE_IO;
        } catch (IOException ioe) {
            Log.e(TAG, "Could not read input file", ioe);
            return ContentICSDownloadTask.ERROR_FILE_IO;
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException ioe) {
                Log.w(TAG, "Could not close file input stream", ioe);
                return ContentICSDownloadTask.ERROR_FILE_IO;
            }
        }
    }

    /**
     * Returns null if both patterns fail. DateFormat.parse(String) need not use the whole text, so
     * a date-time with no trailing Z fails the long pattern while the short one still reads its
     * first eight digits: the time is dropped and the event is flagged all-day.
     */
    private Date parseDate(String dateString) {
        Date date = null;

        try {
            date = longDateFormatter.parse(dateString);
        } catch (ParseException pe) {
            //Ignore it
        }

        if (date == null) {
            try {
                date = shortDateFormatter.parse(dateString);
                // Reached only when the short pattern succeeded, since a ParseException skips this
                // line.
                setAllDayEvent(true);
            } catch (ParseException pe) {
                //Ignore it
            }
        }

        return date;
    }

}
