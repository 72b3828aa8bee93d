/*
 * Parses an HTML string with Jsoup and reports every usable link in it to a single EventCallback.
 * run() turns the document Uri into a java.net.URI base, then walks a[href] elements first and
 * elements with a src attribute second. Each reference is resolved against that base into an
 * absolute Android Uri and passed on with trimmed link text and an info map. A final EOF event
 * with all-null arguments ends the run. The callback must be set before run(); without one, run()
 * returns at once and parses nothing.
 */
package com.a4.multiclip;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/*
* Description: This class extract all <a>, <img>,..href attributes which is used in page.
**/

public class LinkExtractor {
	/**
	 * Event codes passed as the first argument of EventCallback.onEvent; UNKNOWN is only used
	 * inside this class to skip src elements with other tags.
	 */
	public static final int EVENT_UNKNOWN = -1;
	public static final int EVENT_EOF = 0;
	public static final int EVENT_ANCHOR = 1;
	public static final int EVENT_IMAGE = 2;
	public static final int EVENT_IFRAME = 3;
	public static final int EVENT_EMBED = 4;
	public static final int EVENT_VIDEO = 5;

	private String htmlString;
	private Uri documentUri;

	private URI baseURI;
	private Document document;
	private EventCallback eventCallback;

	private LinkExtractor() {
		this(null, null);
	}

	public LinkExtractor(String htmlString, Uri documentUri) {
		this.htmlString = htmlString;
		this.documentUri = documentUri;
	}

	public String getHtmlString() {
		return htmlString;
	}

	public Uri getDocumentUri() {
		return documentUri;
	}

	public EventCallback getEventCallback() {
		return eventCallback;
	}

	public void setEventCallback(EventCallback eventCallback) {
		this.eventCallback = eventCallback;
	}

	public void run() {
		if (eventCallback == null) {
			return;
		}

		try {
			baseURI = new URI(documentUri.toString());
		} catch (URISyntaxException e) {
			// On a parse failure the trace is printed and baseURI keeps its previous value, which
			// is null on a first run.
			e.printStackTrace();
		}

		document = Jsoup.parse(htmlString);

		extractAnchors();
		extractSrcs();

		// Drops the parsed tree once both passes are done, so it is not kept alive between runs.
		document = null;

		if (eventCallback != null) {
			eventCallback.onEvent(EVENT_EOF, null, null, null);
		}

	}

	private Uri makeAbsoluteUri(String uri) {
		Uri retpath = null;
		if (uri != null) {
			URI absoluteURI = null;
			try {
				absoluteURI = URIUtils.resolve(baseURI, uri);
			} catch (IllegalArgumentException e) { // unresolvable references are skipped
			}
			if (absoluteURI != null) {
				retpath = Uri.parse(absoluteURI.toString());
			}
		}
		return retpath;
	}

	protected void extractAnchors() {
		Elements anchors = document.select("a[href]");
		for (Element e : anchors) {
			String linkText = e.text();
			String urlString = e.attr("href");
			Uri uri = makeAbsoluteUri(urlString);

			if (uri != null && eventCallback != null) {
				eventCallback.onEvent(EVENT_ANCHOR, uri, linkText.trim(),
						makeInfo(e.attributes()));
			}
		}
	}

	protected void extractSrcs() {
		// Matches every element carrying src, such as script; eventTypeOfElement filters the
		// matches down to the four media tags.
		Elements elements = document.select("[src]");
		for (Element e : elements) {

			if (eventCallback == null) {
				break;
			}

			int eventType = eventTypeOfElement(e);

			if (eventType == EVENT_UNKNOWN) {
				continue;
			}

			String urlString = e.attr("src");
			// Jsoup's attr returns an empty string for a missing attribute, so title falls back to
			// alt and the later trim() has a non-null string.
			String linkText = e.attr("title");

			if (linkText == null || linkText.isEmpty()) {
				linkText = e.attr("alt");
			}

			Uri uri = makeAbsoluteUri(urlString);

			if (uri == null) {
				continue;
			}

			eventCallback.onEvent(eventType, uri, linkText.trim(),
					makeInfo(e.attributes()));
		}
	}

	/**
	 * The map has the single key "attributes", holding the element's Jsoup Attributes.
	 */
	private Map<String, ?> makeInfo(Attributes attrs) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("attributes", attrs);
		return info;
	}

	/**
	 * Maps img, iframe, embed and video to their event codes; any other tag, for example script or
	 * audio, yields EVENT_UNKNOWN.
	 */
	protected int eventTypeOfElement(Element e) {
		String tagName = e.tagName();
		int eventType = EVENT_UNKNOWN;

		if ("img".equals(tagName)) {
			eventType = EVENT_IMAGE;
		} else if ("iframe".equals(tagName)) {
			eventType = EVENT_IFRAME;
		} else if ("embed".equals(tagName)) {
			eventType = EVENT_EMBED;
		} else if ("video".equals(tagName)) {
			eventType = EVENT_VIDEO;
		}

		return eventType;
	}

	public interface EventCallback {
		void onEvent(int eventType, Uri uri, String linkText,
				Map<String, ?> analyticsDic);
	}

}
