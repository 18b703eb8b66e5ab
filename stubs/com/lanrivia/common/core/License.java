/*
 * Stand-in for the maker's License class (it cannot be had). Only its reversible encoding is called
 * (MailPreferences keeps the stored password with it); it holds no licence check and grants nothing.
 */
package com.lanrivia.common.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class License {

	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
