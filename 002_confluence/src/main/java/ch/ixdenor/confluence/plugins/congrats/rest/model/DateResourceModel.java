/*
 * Represents one computed occurrence of an event for one user, exposed through JAXB with field
 * access so that every annotated field becomes an XML element. The constructor fixes the user key,
 * iteration, event id and the calculated date. Callers fill in the display fields afterwards
 * through the setters. Instances sort by the calculated date, which is kept out of the serialized
 * form.
 */
package ch.ixdenor.confluence.plugins.congrats.rest.model;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "date")
@XmlAccessorType(XmlAccessType.FIELD)
public class DateResourceModel implements Comparable<DateResourceModel>, Serializable {

    @XmlElement
    private String dateFormatted;
    @XmlElement
    private String date;
    @XmlElement
    private EventResourceModel event;
    @XmlElement
    private String position;
    @XmlElement
    private Integer iteration;
    @XmlElement(name = "user")
    private UserModel user;
    /**
     * Defaults to false, so the serialized element reads false unless setAlreadyNotified changes
     * it.
     */
    @XmlElement
    private Boolean alreadyNotified = false;
    @XmlElement
    private Boolean isHistory;
    @XmlElement
    private String userKey;
    @XmlElement
    private Integer eventId;
    /**
     * Excluded from the XML output and set only once, in the constructor. It drives compareTo and
     * getCalculatedDate, while the string fields carry the date to clients.
     */
    @XmlTransient
    private final Date calculatedDate;

    public DateResourceModel(String userKey, Integer iteration, Date calculatedDate, Integer eventId) {
        this.userKey = userKey;
        this.calculatedDate = calculatedDate;
        this.iteration = iteration;
        this.eventId = eventId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateFormatted(String dateFormatted) {
        this.dateFormatted = dateFormatted;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public void setAlreadyNotified(Boolean alreadyNotified) {
        this.alreadyNotified = alreadyNotified;
    }

    public void setIsHistory(Boolean isHistory) {
        this.isHistory = isHistory;
    }

    public Date getCalculatedDate() {
        return calculatedDate;
    }

    public void setEvent(EventResourceModel event) {
        this.event = event;
    }

    /**
     * Delegates to Date.compareTo, so sorting puts earlier occurrences first. A null
     * calculatedDate on either side throws NullPointerException.
     */
    @Override
    public int compareTo(DateResourceModel o) {
        return this.calculatedDate.compareTo(o.calculatedDate);
    }

    public String getUserKey() {
        return userKey;
    }

    public Integer getEventId() {
        return eventId;
    }

}
