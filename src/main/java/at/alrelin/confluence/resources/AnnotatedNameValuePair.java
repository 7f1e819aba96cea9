/*
 * Carries a display name, a numeric id and an optional namespaced name as a JAXB-annotated bean,
 * so resources can return selectable GitLab items as JSON or XML.
 */
package at.alrelin.confluence.resources;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class AnnotatedNameValuePair {
    @XmlElement private String name;
    @XmlElement private long id;
    @XmlElement private String nameWithNamespace;

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public AnnotatedNameValuePair() {}

    public AnnotatedNameValuePair(final String name, final long id) {
        // Leaves nameWithNamespace null, which is how every caller shown here builds its pairs.
        this(name, id, null);
    }

    public AnnotatedNameValuePair(final String name, final long id, final String nameWithNamespace) {
        this.name = name;
        this.id = id;
        this.nameWithNamespace = nameWithNamespace;
    }
}
