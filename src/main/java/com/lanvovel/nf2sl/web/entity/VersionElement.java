/*
 * JAXB mapping of the version element inside NfiRestMessage: @XmlValue binds the element's text to
 * the field, so <version>9.8.7</version> gives getVersion() of 9.8.7.
 */
package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * The controller's version.
 */
@XmlRootElement(name = "version")
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionElement {

	@XmlValue
	private String version;

	public String getVersion() {
		return version;
	}
}
