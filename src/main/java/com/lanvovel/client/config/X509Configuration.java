/*
 * Immutable key store settings used for client keys and trust stores. The constructor normalises
 * its inputs: a leading "~" in the path becomes the user's home directory, a null type or
 * algorithm takes the platform default, and empty passwords become null.
 */
package com.lanvovel.client.config;

import java.security.KeyStore;
import java.util.regex.Matcher;

import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.lang3.StringUtils;

public class X509Configuration {
	private final String keystoreFile;
	private final String keystoreType;
	private final char[] keystorePass;
	private final char[] keyPass;
	private final String keyAlgorithm;

	public X509Configuration(String keystoreFile, String keystoreType, String keystorePass, String keyPass,
			String keyAlgorithm) {
		// keystoreFile must not be null. Only a leading tilde is replaced, for example
		// "~/certs/ks.jks" becomes "/home/u/certs/ks.jks". quoteReplacement keeps "\" or "$" in
		// the home path from being read as replacement syntax.
		this.keystoreFile = keystoreFile.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home")));
		this.keystoreType = keystoreType != null ? keystoreType : KeyStore.getDefaultType();
		this.keystorePass = StringUtils.isNotEmpty(keystorePass) ? keystorePass.toCharArray() : null;
		this.keyPass = StringUtils.isNotEmpty(keyPass) ? keyPass.toCharArray() : null;
		this.keyAlgorithm = keyAlgorithm != null ? keyAlgorithm : KeyManagerFactory.getDefaultAlgorithm();
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	/**
	 * The stored array itself is returned, so a caller that clears it also changes this
	 * configuration.
	 */
	public char[] getKeystorePass() {
		return keystorePass;
	}

	public char[] getKeyPass() {
		return keyPass;
	}

	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}
}
