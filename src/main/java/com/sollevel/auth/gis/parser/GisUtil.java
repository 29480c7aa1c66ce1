/*
 * Pulls redirect targets and captive-portal message data out of HTTP responses and page text. A
 * redirect is taken from the Location header first and from a meta refresh tag in the body only
 * when the header yields nothing. The overloads with a host run the result through resolveUrl to
 * make relative paths absolute. Message parsing goes to GISMessageParser, CGMessageParser and
 * GCMessageParser, with a new parser made on each call, so no parse state is kept between calls.
 */
package com.sollevel.auth.gis.parser;

import app.http2.HttpResponse2;
import app.util.TextUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class GisUtil
{
	private String logTag = "OM.GisUtil";
	
	public GisUtil(String logTag)
	{
		this.logTag = logTag;
	}
    
    private String resolveUrl(String baseUrl, String url)
    {
    	try
        {
    		if (TextUtil.isNullOrEmpty(baseUrl) || baseUrl.startsWith("http") || TextUtil.isNullOrEmpty(url))
    		{
    			return baseUrl;
    		}
    		
    		URL joinedUrl = new URL(url+baseUrl);
    		HttpUrl httpUrl = HttpUrl.get(joinedUrl);
    		if (httpUrl != null)
    		{
    			String finalUrl = String.format("%s://%s/%s", httpUrl.scheme(), httpUrl.uri().getAuthority(), baseUrl);
    			String[] urls = finalUrl.split("//", 2);
    			return urls[0] + "//" + urls[1].replaceAll("//", "/");
    		}
        }
        catch (Exception ex)
        {
        	ConnectionLog.e(logTag, ex.getMessage());
        }
    	
    	return baseUrl;
    }
    
    /**
     * Searches a lowercased copy so "<META" also matches, but cuts each tag from the original so
     * URL case is kept. The result is an empty list when there are no tags.
     */
    ArrayList<String> findMetaTags(String html)
    {
    	ArrayList<String> matches = new ArrayList<String>();
    	String htmlLowerCase = html.toLowerCase();
    	int offset = 0;
    	while (true)
    	{
    		offset = htmlLowerCase.indexOf("<meta", offset);
    		if (offset == -1)
    		{
    			break;
    		}
    		int end = htmlLowerCase.indexOf(">", offset);
    		// A "<meta" with no later '>' is skipped rather than ending the scan.
    		if (end != -1)
    		{
    			String subHtml = html.substring(offset, end + 1);
    			ConnectionLog.i(logTag, "element: " + subHtml);
    			matches.add(subHtml);
    		}
    		// Moving one past the match start lets the next indexOf find the following tag instead
    		// of the same one.
    		offset++;
    	}
    	
    	return matches;
    }
  
    public String extractWISPrTags(String gisResponseMessage)
    {
    	if (TextUtil.isNullOrEmpty(gisResponseMessage)) return "";
    	GISMessageParser gisParser = new GISMessageParser();
    	return gisParser.extractWispParams(gisResponseMessage);
    }

	/*
	 *  Extract CG parameters
	 */
  
    public CGMessage getCGInfo(String gisResponseMessage)
    {
		// Input that is empty is also handed to the parser. Other text is parsed only if it has a
		// PreLogin or PreLoginStatusReply tag, and null is returned otherwise.
		if (TextUtil.isNullOrEmpty(gisResponseMessage) ||
				gisResponseMessage.contains("<PreLogin>") || gisResponseMessage.contains("<PreLoginStatusReply>"))
		{
	        CGMessageParser cgParser = new CGMessageParser();
	        if(cgParser.parse(gisResponseMessage))
	          return cgParser.GetCGMessage();
		}
		
		return null;
    }

    public GCMessage getGCInfo(String gisResponseMessage)
    {
		GCMessageParser gcParser = new GCMessageParser();
		
		// The check only logs; parsing is attempted either way.
		if(!gcParser.isCaptchaAvailable(gisResponseMessage))
		{
			ConnectionLog.e(logTag, "Captcha reply tags not present!");
		}

		if(gcParser.parse(gisResponseMessage))
	    	return gcParser.getGCMessage();
		else
			return null;
    }
    
    public GISMessage getGISInfo(String gisResponseMessage)
    {
		GISMessageParser giParser = new GISMessageParser();
		
		if(giParser.parse(gisResponseMessage))
	    	return giParser.getGISMessage();
		else
			return null;
    }
    
    
    public String getLocationRedirectURL(HttpResponse2 response)
	{
        Map<String, List<String>> headers = response.getHeaderFields();
        String location = "location";

        // If no key matches, the literal "location" stays as the lookup key, and an absent entry
        // gives null below.
        for (Iterator<String> it = headers.keySet().iterator(); it.hasNext();) // search: the headers keys need not BE case sensitive. For example, "Location" as opposed to "location"
        {
        	String key = it.next();
            if (key.compareToIgnoreCase("location") == 0)
            {
            	location = key;
            	break;
            }
        }

        List<String> urllist = headers.get(location);

        if (urllist == null || urllist.size() == 0)
        {
        	return null;
        }

        Iterator<String> it = urllist.iterator();

        while(it.hasNext())
        {
            ConnectionLog.logDiagInfoEx(logTag, "redirect URL: ", it.next());
        }

        // Every value is logged, but only the first is returned.
        String redirectUrl = urllist.get(0);

        if (redirectUrl != null)
        {
        	ConnectionLog.logDiagInfoEx(logTag, "found location redirect URL: ", redirectUrl);
        }

        return redirectUrl;
    }
    
	
	public String getMetaRefreshURL(String pageData)
	{
		String metaRefreshUrl = getMetaRefreshUrl(pageData);
		if (metaRefreshUrl != null)
		{
			ConnectionLog.logDiagInfoEx(logTag, "found metarefresh URL: ", metaRefreshUrl);
		}
		
		return metaRefreshUrl;
		
	}
	
	public String getMetaRefreshURL(String pageData, String host)
	{
		return resolveUrl(getMetaRefreshURL(pageData), host);
	}

    //http-equiv="refresh" content="0; url=logout.html"  or  http-equiv="refresh" content="0; url="logout.html"
	public String getMetaRefreshUrl(String pageData)
	{
	    if (pageData != null)
	    {
	    	ArrayList<String> metaTags = findMetaTags(pageData);
	    	// The first meta tag that getUrl accepts wins; later refresh tags are ignored.
	    	for(String metaTag : metaTags)
	    	{
	    		String url = getUrl(metaTag);
	    		if (url != null)
	    		{
	    			return url;
	    		}
	    	}
	    }
	    
	    return null;
	}
    
    public String getRedirectURL(HttpResponse2 response)
    {
    	// see what comes first: location header or meta refresh url
        // in the header?
        String href = getLocationRedirectURL(response);

        // Null and empty both count as "no header", so the page body is only searched then.
        if (TextUtil.isNullOrEmpty(href))
        {
            // nope, go and look for a meta refresh url string in the document
            ConnectionLog.logDiagInfoEx(logTag, "Location redirect url not found, checking for metarefresh Url");
            href = getMetaRefreshURL(response.getResponseBody());
        }

        if (TextUtil.isNullOrEmpty(href))
        {
        	ConnectionLog.logDiagInfoEx(logTag, "Metarefresh Url not found");
        }
        
        return href;
    }
    
    public String getRedirectURL(HttpResponse2 response, String host)
    {
    	return resolveUrl(getRedirectURL(response), host);
    }
    
    public String getUrl(String html)
    {
    	String htmlLowerCase = html.toLowerCase();
    	// These words are tested anywhere in the tag text, not as attribute names or values.
    	if (htmlLowerCase.contains("http-equiv") && htmlLowerCase.contains("refresh") && htmlLowerCase.contains("content"))
    	{
    		// Takes the first "url=" in the tag, whatever attribute it sits in. A quote right after
    		// "url=" is skipped, and the value ends at the next '"', or at '>' if there is none:
    		// url="a.html" gives a.html.
    		int urlIndex = htmlLowerCase.indexOf("url=");
    		if (urlIndex != -1)
    		{
    			int urlStart = urlIndex + 4;
    			if (htmlLowerCase.startsWith("\"", urlStart))
    			{
    				urlStart++;
    			}
    			// In content="0; url=logout.html" no quote follows "url=", so the end is the quote
    			// closing the content attribute, giving logout.html.
    			int urlEndIndex = htmlLowerCase.indexOf("\"", urlStart);
    			if (urlEndIndex == -1)
    			{
    				// The fallback searches from urlIndex, and the value then runs up to the '>'
    				// that closes the tag.
    				urlEndIndex = htmlLowerCase.indexOf(">", urlIndex);
    			}
    			if (urlEndIndex != -1)
    			{
    				String url = html.substring(urlStart, urlEndIndex);
    				ConnectionLog.i(logTag, "found meta refresh url:" + url);
    				return url;
    			}
    		}
    	}
    	
    	return null;
    }
}
