package com.mivorio.dev341420.app596037;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date forms of RSS pubDate values (RFC 822 and its variants, ISO 8601, a bare day or
 * year).
 */
public final class DateParser {
	private static final String[] FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm Z",
		"dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd",
		"yyyy"
	};

	private DateParser() {
	}

	/**
	 * The date, or null for null, "" or a string in none of the forms.
	 */
	public static Date parse(String s) {
		if (s == null) {
			return null;
		}
		String text = s.trim();
		if (text.length() == 0) {
			return null;
		}
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}
}
