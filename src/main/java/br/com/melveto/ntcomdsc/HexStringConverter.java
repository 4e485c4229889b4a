/*
 * Keeps one shared, stateless converter that turns text into lowercase hexadecimal of its UTF-8
 * bytes.
 */
package br.com.melveto.ntcomdsc;

import java.io.UnsupportedEncodingException;

public class HexStringConverter {

	private static final HexStringConverter hexStringConverter = new HexStringConverter();

	private HexStringConverter() {
	}

	public static HexStringConverter getHexStringConverterInstance() {
		return hexStringConverter;
	}

	// Two hex digits for each byte of the string in UTF-8
	public String stringToHex(String input) throws UnsupportedEncodingException {
		StringBuilder hex = new StringBuilder();
		for (byte b : input.getBytes("UTF-8")) {
			// b & 0xff maps negative bytes to 0–255, so é (bytes c3 a9) prints as c3a9 and is not
			// sign-extended.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
