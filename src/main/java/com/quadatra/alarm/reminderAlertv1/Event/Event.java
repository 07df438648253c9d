/*
 * Holds one event and derives its calendar values from the stored date at call time. The next
 * occurrence, the last occurrence, day counts, the past-event test and the age are all computed
 * from today. The combined source id is split into contact and Facebook parts on the way in and
 * joined again for storage. The database update methods hand this object to EventDao, and
 * setDateUniformed keeps the zodiac sign in step with the uniformed date.
 */
package com.quadatra.alarm.reminderAlertv1.Event;

import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One row of the events table. The date keeps its year (9999 = no year); the uniformed date is the
 * same day in 2012 at midnight, which the database queries and the ordering compare.
 * Equality is identity: events are kept in lists and maps as the objects read from the database.
 */
public class Event {
    /**
     * Separator inside the stored source id of an event linked to both a phone contact and
     * Facebook.
     */
    public static final String SOURCE_ID_DIVIDER = "##!##";
    /** past-birthdays mode shows the events of this many days before today */
    public static final int PAST_EVENT_DAYS = 30;

    private int id;
    private String name;
    private EventType eventType = EventType.BIRTHDAY;
    /**
     * setDate does not update dateUniformed or the sign; call updateDateUniformed after changing
     * it.
     */
    private GregorianCalendar date;
    private GregorianCalendar dateUniformed;
    private String imagePath;
    private ImageType imageType = ImageType.NO_IMAGE_SET;
    private String notes;
    private boolean favorite;
    private Source source = Source.LOCALLY_CREATED;
    private String sourceId;
    private String facebookSourceId;
    private String contactInformation;
    /**
     * Derived from dateUniformed in setDateUniformed; setStarSign can override it until the
     * uniformed date is set again.
     */
    private ZodiacSign zodiacSign;
    private boolean activated = true;

    /**
     * Builds an unsaved event: the id stays 0 and the notes stay null until the database assigns
     * or loads them.
     */
    public static Event getBluePrint(String name, EventType eventType, GregorianCalendar date, String imagePath,
                                     ImageType imageType, boolean favorite, Source source, String sourceId,
                                     String contactInformation) {
        Event event = new Event();
        event.setName(name);
        event.setEventType(eventType);
        event.setDate(date);
        // Must follow setDate, because the uniformed date and the sign are read from the date set
        // just before.
        event.updateDateUniformed();
        event.setImagePath(imagePath);
        event.setImageType(imageType);
        event.setIsFavorite(favorite);
        event.setSource(source);
        event.setSourceId(sourceId);
        event.setContactInformation(contactInformation);
        event.setActivated(true);
        return event;
    }

    public void updateDateUniformed() {
        recalculateDateUniformed(date);
    }

    /** Sets the uniformed date (and with it the sign) from the given date. */
    public void recalculateDateUniformed(GregorianCalendar date) {
        // Keeps only month and day. Using the fixed leap database year means 29 February keeps its
        // day instead of rolling into March.
        GregorianCalendar uniformed = new GregorianCalendar(DateFormatHelper.leapYearDatabase,
                date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        setDateUniformed(uniformed);
    }

    public boolean hasNoYear() {
        return date.get(Calendar.YEAR) == DateFormatHelper.yearWhenNoYearIsSet;
    }

    private static GregorianCalendar today() {
        GregorianCalendar today = new GregorianCalendar();
        DateFormatHelper.clearAccuracy(today);
        return today;
    }

    /** Today if the event is today, else its next day in the coming year. */
    public GregorianCalendar getNextDateOccurrence() {
        GregorianCalendar today = today();
        // Built at midnight of this year's day. If that is already behind today, next year's day
        // is used instead.
        GregorianCalendar next = new GregorianCalendar(today.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        if (next.before(today)) {
            next = new GregorianCalendar(today.get(Calendar.YEAR) + 1, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        return next;
    }

    /** Today if the event is today, else its last day before today. */
    public GregorianCalendar getLastDateOccurrence() {
        GregorianCalendar next = getNextDateOccurrence();
        // The next occurrence equals today in this case, so no year is taken off.
        if (isDateOccurenceToday()) {
            return next;
        }
        // One year before the next occurrence. E.g. an event due in 10 days last happened 365 or
        // 366 days before that.
        return new GregorianCalendar(next.get(Calendar.YEAR) - 1, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Whole days between two midnights. E.g. a span that a clock change shortens to 23 hours gives
     * 82,800,000 / 86,400,000 ≈ 0.96, which rounds to 1.
     */
    private static int daysBetween(Calendar from, Calendar to) {
        // rounding absorbs the hour that a daylight saving change adds or takes
        return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0);
    }

    public int getRemainingDaysTillNextDateOccurrence() {
        return daysBetween(today(), getNextDateOccurrence());
    }

    public int getDaySinceLastDateOccurrence() {
        return daysBetween(getLastDateOccurrence(), today());
    }

    public boolean isDateOccurenceToday() {
        return getRemainingDaysTillNextDateOccurrence() == 0;
    }

    /** Passed within the last PAST_EVENT_DAYS days, not today. */
    public boolean isPastEvent() {
        // E.g. an event 5 days ago is a past event; one 31 days ago is not, and today's never is.
        return !isDateOccurenceToday() && getDaySinceLastDateOccurrence() <= PAST_EVENT_DAYS;
    }

    /** The age (or the count of years) reached at the next occurrence. */
    public int getNextBirthdayAge() {
        // E.g. a date in year Y with its next occurrence in year Y+30 gives 30. A year-less date,
        // whose stored year is far ahead, gives a negative number.
        return getNextDateOccurrence().get(Calendar.YEAR) - date.get(Calendar.YEAR);
    }

    public boolean isFacebookEvent() {
        return source == Source.FACEBOOK || source == Source.FACEBOOK_WITH_PHONE_CONTACT;
    }

    /**
     * Takes a plain id or the combined "contactId##!##facebookId" of an event connected with both.
     */
    public void setSourceId(String sourceId) {
        if (sourceId != null && sourceId.contains(SOURCE_ID_DIVIDER)) {
            // Splits at the first divider only. "c1##!##f1" gives sourceId "c1" and
            // facebookSourceId "f1", and a null id clears both fields.
            int divider = sourceId.indexOf(SOURCE_ID_DIVIDER);
            this.sourceId = sourceId.substring(0, divider);
            this.facebookSourceId = sourceId.substring(divider + SOURCE_ID_DIVIDER.length());
        } else {
            this.sourceId = sourceId;
            this.facebookSourceId = null;
        }
    }

    /** The contact id of a combined id, else the plain id. */
    public String getSourceId() {
        return sourceId;
    }

    /** The Facebook part of a combined id; a Facebook event's plain id is its Facebook id. */
    public String getFacebookSourceId() {
        // Falls back to the plain id only for Facebook sources; other events without a combined id
        // give null.
        if (facebookSourceId == null && isFacebookEvent()) {
            return sourceId;
        }
        return facebookSourceId;
    }

    /** The form stored in the source_id column. */
    public String getAssembledSourceId() {
        // The inverse of setSourceId, so reading a row and writing it back keeps the column
        // unchanged.
        return facebookSourceId == null ? sourceId : sourceId + SOURCE_ID_DIVIDER + facebookSourceId;
    }

    public void updateNoteInDatabase() {
        EventDao.updateNotesList(this);
    }

    public void saveVipStateInDatabase() {
        EventDao.updateVipStatus(this);
    }

    public void updateImagePathInDatabase() {
        EventDao.updateImagePath(this);
    }

    public void updateContactInformationInDatabase() {
        EventDao.updateContactInformation(this);
    }

    public void updateEditScreenChangesInDatabase() {
        EventDao.updateEditScreenChanges(this);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public GregorianCalendar getDate() {
        return date;
    }

    public void setDate(GregorianCalendar date) {
        this.date = date;
    }

    public GregorianCalendar getDateUniformed() {
        return dateUniformed;
    }

    public void setDateUniformed(GregorianCalendar dateUniformed) {
        this.dateUniformed = dateUniformed;
        // Each new uniformed date replaces the sign, including one set before through setStarSign.
        this.zodiacSign = ZodiacSign.getFromDate(dateUniformed);
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public void setImageType(ImageType imageType) {
        this.imageType = imageType;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setIsFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public String getContactInformation() {
        // Never null, so callers can test for an empty string only.
        return contactInformation == null ? "" : contactInformation;
    }

    public void setContactInformation(String contactInformation) {
        this.contactInformation = contactInformation;
    }

    public ZodiacSign getZodiacSign() {
        return zodiacSign;
    }

    public void setStarSign(ZodiacSign zodiacSign) {
        this.zodiacSign = zodiacSign;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
