/*
 * Opens a connection to url plus the encoded param, reads the reply in one pass with a pull parser
 * and fills a single map that callers read by field name. The root tag is checked first, and what
 * follows depends on mode. The call blocks until the reply is read or a timeout hits, so callers
 * run it off the main thread.
 */
package kic.bookvoice;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Calls an API server method and turns its XML answer into a map.
 * param ("key=value,key=value") is sent, percent-encoded, as the last segment of the path.
 * mode "1": each child of root maps to its text.
 * mode "2": each field of the item records maps to the values of all records joined with ",";
 * a comma inside a value becomes a full-width comma so that the callers' split stays aligned.
 * Any failure gives an empty map.
 */
public class ConvertUtil {

	public HashMap<String, String> DownloadAPIData(String url, String param, String mode, String root, String item) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			// URLEncoder encodes for forms, where a space becomes "+", but here the value sits in
			// a path, which needs "%20". "=" and "," are encoded too, so "Member_IDX=101" goes out
			// as "Member_IDX%3D101".
			HttpURLConnection conn = (HttpURLConnection) new URL(url
					+ URLEncoder.encode(param, "UTF-8").replace("+", "%20")).openConnection();
			// 25초 후 포기
			conn.setConnectTimeout(25000);
			conn.setReadTimeout(25000);

			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			boolean inItem = false;
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					// A root with another name stops parsing, and the map is returned empty.
					if (xpp.getDepth() == 1) {
						if (!name.equals(root)) {
							break;
						}
					} else if (mode.equals("1")) {
						if (xpp.getDepth() == 2) {
							// nextText throws if the child holds elements, and the catch then
							// empties the whole map.
							map.put(name, xpp.nextText());
						}
					} else if (name.equals(item)) {
						inItem = true;
					} else if (inItem) {
						String value = xpp.nextText().replace(",", "\uff0c");
						// The joined lists line up by index only if every record carries the same
						// fields. For example, two records with Point 500 and -300 give Point =
						// "500,-300".
						map.put(name, map.containsKey(name) ? map.get(name) + "," + value : value);
					}
				} else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(item)) {
					inItem = false;
				}
				eventType = xpp.next();
			}
			conn.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
			map.clear();
		}
		return map;
	}
}
