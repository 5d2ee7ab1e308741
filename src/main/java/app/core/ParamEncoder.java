package app.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Encodes a request's query string ("user=...&type=...") into one URL-safe value for the
 * "params" argument of the server's php services: URL-safe Base64 of the UTF-8 text, no padding,
 * no line breaks. The server decodes it back; it hides nothing.
 */
public class ParamEncoder {

	public static String encode(String params) {
		try {
			// URL-safe uses '-' and '_' in place of '+' and '/'; e.g. "user=a" becomes "dXNlcj1h".
			return Base64.encodeToString(params.getBytes("UTF-8"),
					Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch is not reached.
			return "";
		}
	}
}
