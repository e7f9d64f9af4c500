/*
 * Serializable JAXB model of a user, written as a "user" element with username, full name, avatar
 * URL and displayable e-mail. The class has setters only, so its values leave it only through
 * serialization.
 */
package ch.ixdenor.confluence.plugins.congrats.rest.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserModel implements Serializable {

    @XmlElement
    private String username;
    @XmlElement
    private String fullName;
    @XmlElement
    private String avatarUrl;
    @XmlElement
    private String displayableEmail;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setDisplayableEmail(String displayableEmail) {
        this.displayableEmail = displayableEmail;
    }
}
