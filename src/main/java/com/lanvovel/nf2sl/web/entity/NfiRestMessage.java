package com.lanvovel.nf2sl.web.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * The controller's XML reply envelope: its content is the element inside it.
 */
@XmlRootElement(name = "message")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(VersionElement.class)
public class NfiRestMessage<T> {

	@XmlAnyElement(lax = true)
	private T content;

	public T getContent() {
		return content;
	}
}
