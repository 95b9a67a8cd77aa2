package com.lanvovel.nf2sl.service.util;

import java.util.HexFormat;

public final class ByteUtils {

	private ByteUtils() {
	}

	/**
	 * @return hex text, two digits a byte
	 */
	public static String byteArrayToString(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
}
