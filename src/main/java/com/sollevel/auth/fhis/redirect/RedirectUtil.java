package com.sollevel.auth.fhis.redirect;

import app.http2.HttpResponse2;
import app.util.TextUtil;
import com.sollevel.auth.fhis.db.FhisData;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RedirectUtil {

	public class RegexActionMatch {
		private String	regex;
		private String	actionId;

		public RegexActionMatch(String regex, String actionId) {
			this.regex = regex;
			this.actionId = actionId;
		}

		public String getActionId() {
			return this.actionId;
		}

		public String getRegex() {
			return this.regex;
		}

	}

	static final String	tag	= "OM.FHISUtil";


	/**
	 * Returns every "<meta" element through its first ">", matched case-insensitively; an
	 * unterminated tag is skipped.
	 */
	ArrayList<String> extractMetaRefreshTags(final String str) {
		ArrayList<String> metaRefreshTags = new ArrayList<String>();

		String metaTag = "<meta";
		// Lowercasing keeps string length, so indices found in text can slice the original str and
		// keep the URL's case.
		String text = str.toLowerCase();
		int startIndex = 0;
		while (true) {
			startIndex = text.indexOf(metaTag, startIndex);
			if (startIndex == -1) {
				break;
			}

			int nextIndex = text.indexOf(">", startIndex);
			if (nextIndex != -1)
			{
				String element = str.substring(startIndex, nextIndex + 1);
				ConnectionLog.info(tag, new Object[] {"element: " + element});
				metaRefreshTags.add(element);
			}
			// Advance one past the match so the same "<meta" is not found again.
			startIndex++;
		}
		return metaRefreshTags;
	}

	/**
	 * Is there a match for a particular regular expression
	 * 
	 * @param html
	 *            text that is scanned
	 * @param regex
	 *            the regular expression that is searched for
	 * @return true if found
	 */
	public boolean foundRegexMatch(final String html, final String regex) {
		// Compiled on each call; a malformed regex throws PatternSyntaxException to the caller.
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(html);
		boolean found = false;
		if (m.find())
			found = true;

		return found;
	}

	/**
	 * get the the location or the meta refresh URL
	 * 
	 * @param response
	 *            - the HTML response
	 * @return a redirect URL - perhaps null
	 */
	public String getHeaderORMetaRefreshURL(final HttpResponse2 response) {
		String headerRedirectUrl = getLocationRedirectURL(response);
		if (TextUtil.isNullOrEmpty(headerRedirectUrl)) {
			ConnectionLog.logDiagInfoEx(tag, "Location redirect url not found, checking for metarefresh Url");
			headerRedirectUrl = getMetarefreshURL(response.getResponseBody()); // check
																// if
																// metarefresh
																// Url
		}
	 
		if (TextUtil.isNullOrEmpty(headerRedirectUrl))
			ConnectionLog.logDiagInfoEx(tag, "Metarefresh Url not found");

		return headerRedirectUrl;
	}

	/**
	 * get the 'location' field from header.
	 * 
	 * @param response
	 * @return the URL for the location field
	 */
	public String getLocationRedirectURL(final HttpResponse2 response) {

		String headerRedirectUrl = null;
		Map<String, List<String>> headers = response.getHeaderFields();

		// Header names can differ in case, so the real key is found first; with no match the
		// lowercase name is used as is.
		Set<String> keys = headers.keySet();
		String locationKeyName = "location";
		// look for the location header
		for (String key : keys) {
			if (key.compareToIgnoreCase(locationKeyName) == 0) {
				locationKeyName = key;
				break;
			}
		}

		// with the location header, get its value. It is a list.
		List<String> redirectUrls = headers.get(locationKeyName);

		if (redirectUrls != null && redirectUrls.size() != 0) {
			Iterator<String> itt = redirectUrls.iterator();
			while (itt.hasNext()) {
				String text = itt.next();
				ConnectionLog.logDiagInfoEx(tag, "redirect URL: ", text);
			}

			// Only the first value is used when the header repeats.
			headerRedirectUrl = redirectUrls.get(0);
			if (headerRedirectUrl != null)
				ConnectionLog.logDiagInfoEx(tag, "found location redirect URL: ", headerRedirectUrl);
		}

		return headerRedirectUrl;
	}

	public String getMetaRefreshUrl(final String htmlResponse) {

		String metaUrl = null;
		if (htmlResponse != null) {

			// The first meta tag that yields a URL wins.
			ArrayList<String> tags = this.extractMetaRefreshTags(htmlResponse);
			Iterator<String> it = tags.iterator();
			while (it.hasNext()) {
				metaUrl = getUrl(it.next());
				if (metaUrl != null)
					break;
			}
		}

		return metaUrl;
	}

	/**
	 * get a redirect URL from the first meta refresh meta-tag in the HTML
	 * 
	 * @param htmlResponse
	 *            - the HTML response from the server
	 * @return a found URL, or null if one not found
	 */
	public String getMetarefreshURL(final String htmlResponse) {
		String redirectURL = getMetaRefreshUrl(htmlResponse);

		if (redirectURL != null)
			ConnectionLog.logDiagInfoEx(tag, "found metarefresh URL: ", redirectURL);

		return redirectURL;
	}

	/**
	 * Look for a regular expression match with a load HTML page
	 * 
	 * @param fhisData
	 *            the Action info
	 * @param html
	 *            the loaded html
	 * @return an entity found from a match
	 */
	public RegexActionMatch getRegexActionMatch(final FhisData fhisData, final String html) {
		RegexActionMatch foundAction = null;
		if (fhisData != null) {
			Set<String> regexSet = fhisData.getRegexList();
			if (regexSet != null) {
				Iterator<String> it = regexSet.iterator();
				while (it.hasNext()) {
					String regexString = it.next();
					// Empty patterns are skipped because they would match any page.
					if (regexString.isEmpty() == false) {
						if (foundRegexMatch(html, regexString) == true) {
							String actionId=fhisData.getActionId(regexString);

							foundAction = new RegexActionMatch(regexString, actionId);
							break;
						}
					}
				}
			}
		}

		return foundAction;
	}

	/**
	 * get the URL from within the meta refresh.
	 * 
	 * @param tx
	 *            - a metatag
	 * @return a URL - or possibly null
	 */
	public String getUrl(final String tx) {
		String text = tx.toLowerCase();
		// stop progressing if these are not found.
		if (text.contains("http-equiv") == false)
			return null;

		if (text.contains("refresh") == false)
			return null;

		if (text.contains("content") == false)
			return null;

		String url = null;
		int startIndex;
		int nextIndex;

		String search = "url=";
		startIndex = text.indexOf(search);
		if (startIndex != -1) {
			startIndex += search.length();
			if (text.startsWith("\"", startIndex)) // a quoted url
				startIndex++;
			// url ends at a quote or a ">"
			nextIndex = text.indexOf("\"", startIndex);
			if (nextIndex == -1) // look for a >
				nextIndex = text.indexOf(">", startIndex);

			if (nextIndex != -1) {
				// Sliced from the original tag so the URL keeps its case.
				url = tx.substring(startIndex, nextIndex);
				ConnectionLog.info(tag, new Object[] {"found meta refresh url:" + url});
			}
		}

		return url;
	}

}
