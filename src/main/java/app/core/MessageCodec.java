package app.core;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Converts the "key=value\n" text of StateStore.serialize, which the service sends under the
 * "data" key, to Properties and back.
 */
public class MessageCodec {

	public static Properties decode(String data) {
		Properties p = new Properties();
		// Empty lines give no token, so blank lines are skipped.
		StringTokenizer st = new StringTokenizer(data, "\n");
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			// the first "=" splits key from value, as in StateStore.load; a line without one is
			// skipped
			int idx = tok.indexOf('=');
			if (idx < 0)
				continue;
			// Later '=' stay in the value: "a=b=c" gives key "a", value "b=c".
			p.setProperty(tok.substring(0, idx), tok.substring(idx + 1));
		}
		return p;
	}

	public static byte[] encode(Properties p) {
		StringBuffer sb = new StringBuffer();
		// Properties enumerate in hash order, so line order differs from insertion order.
		for (Enumeration enu = p.propertyNames(); enu.hasMoreElements();) {
			String key = (String) enu.nextElement();
			sb.append(key).append("=").append(p.getProperty(key)).append("\n");
		}
		// getBytes() uses the platform default charset.
		return sb.toString().getBytes();
	}
}
