package com.sollevel.auth.gis.parser;

import app.util.Logger;
import app.util.TextUtil;

/**
 * Hand-written scanner for a WISPr gateway reply. All parsing state lives in buffer, which each
 * helper consumes from the front, so one instance is meant for one parse call at a time.
 */
public class GISMessageParser {
	protected GISMessage gisMessage;
	protected String  buffer = null;

	public GISMessageParser()
	{ 
        initialize();
	}		

	/**
	 * Returns the leading run of characters up to whitespace or '>' and drops it from buffer.
	 * Returns "" and leaves buffer untouched when buffer starts with whitespace or '>'.
	 */
	private String readTagName()
	{
		int i = 0;
		
		while ((buffer.length() - i > 0) 
			&& !Character.isWhitespace(buffer.charAt(i))
			&& buffer.charAt(i) != '>')
		{
			++i;
		}
		
		if (i == 0)
		{
			return "";
		}
		
		String str_result = buffer.substring(0, i);
		
		buffer = buffer.substring(i);
		
		return str_result;
	}
	
	/**
	 * Returns everything before the first c and leaves c at the front of buffer. If c is absent,
	 * the whole buffer is returned and buffer becomes empty.
	 */
	private String readUntil(char c)
	{
		int i = 0;
		
		while ((buffer.length() - i > 0) && buffer.charAt(i) != c)
		{
			++i;
		}
		
		if (i == 0)
		{
			return "";
		}
		
		String str_result = buffer.substring(0, i);
		
		buffer = buffer.substring(i);
		
		return str_result;
	}
    
	/*
	 Replace XML reference with string
	 */
	String unescapeXml(String str_input)
	{
		// Order matters: "&amp;" is first turned into "&#38" so the last replace turns it into
		// '&'. For example "&amp;lt;" becomes "&lt;", not "<", because the "&lt;" pass has already
		// run.
		String str_result = str_input.replace("&lt;", "<");
		str_result = str_result.replace("&#60", "<");
		str_result = str_result.replace("&#x3C", "<");
		str_result = str_result.replace("&#x3c", "<");
		str_result = str_result.replace("&gt;", ">");
		str_result = str_result.replace("&#62", ">");
		str_result = str_result.replace("&#x3E", ">");
		str_result = str_result.replace("&#x3e", ">");
		str_result = str_result.replace("&apos;", "'");
		str_result = str_result.replace("&#39", "'");
		str_result = str_result.replace("&#x27", "'");
		str_result = str_result.replace("&quot;", "\"");
		str_result = str_result.replace("&#34", "\"");
		str_result = str_result.replace("&#x22", "\"");
		str_result = str_result.replace("&amp;", "&#38");
		str_result = str_result.replace("&#x26", "&");
		str_result = str_result.replace("&#38", "&");
		
		return str_result;
	}

	/*
	 Returns the WISPAccessGatewayParam block including its closing tag, or "" if absent
	 */
	String extractWispParams(String gisResponseMessage) 
	{
		if (TextUtil.isNullOrEmpty(gisResponseMessage)) return "";
		
		int wispStart = gisResponseMessage.indexOf("<WISPAccessGatewayParam");
		if (wispStart < 0) return "";
		
		// wispStart already points at '<', so this search returns wispStart itself.
		int wispParamStart = gisResponseMessage.indexOf('<', wispStart);
		if (wispParamStart < 0) return "";
		
		int wispParamEnd = gisResponseMessage.indexOf("</WISPAccessGatewayParam", wispParamStart+1);
		if (wispParamEnd < 0) return "";
		// The extra 1 keeps the '>' that should follow the closing tag name. If the input ends
		// right after the name, substring throws StringIndexOutOfBoundsException.
		return gisResponseMessage.substring(wispParamStart, wispParamEnd + "</WISPAccessGatewayParam".length() + 1);
	}


	/*
	 Consumes search_string from the start of the buffer if it matches.
	 A buffer that is itself a prefix of search_string also matches and is emptied.
	 */
	protected Boolean compareBuffer(String search_string)
	{
	    // An empty buffer never matches, even an empty search_string. This stops the parse loops
	    // from matching forever once input runs out.
	    if (buffer.length() <= 0)
	    	return false;
		
		if (search_string.length() <= buffer.length())
		{
			if ( buffer.startsWith(search_string) )
			{
				buffer = buffer.substring(search_string.length());
				return true;
			}
		}
		else
		{
			// A truncated tail such as "</Log" matches "</LoginURL" and empties buffer, so an
			// outer loop stops instead of spinning on partial input.
			if (search_string.startsWith(buffer))
			{
				buffer = "";
				return true;
			}
		}

		return false;
	}
    
	public GISMessage getGISMessage()
	{
		return gisMessage;
	}

	protected void initialize()
	{
		gisMessage = new GISMessage();
	}
	
	public boolean parse(String gis_string)
	{
		try 
		{
			Logger.i("OM.GISMessageParser", "Start GISMessageParser.Parse");
			
			/*
				validate the inputs
			 */
			if ((gis_string == null) || (gis_string == ""))
			{
				return false;
			}

			int wispStart = gis_string.indexOf("<WISPAccessGatewayParam");
			if (wispStart < 0)
			{
				Logger.i("OM.GISMessageParser", "Start Tag not found");
				return false;
			}
			buffer = gis_string.substring(wispStart);
			
			boolean complete = false;
			
			while (!complete && buffer.length() > 0)
			{	
				// Drops one character at a time until the gateway tag starts the buffer. This lets
				// text between blocks be skipped on later passes of the loop.
				if (!compareBuffer("<WISPAccessGatewayParam"))
				{
					// chew up the string, till the tag is encountered
					buffer = buffer.substring(1);
					continue;
				}
				
				// '<WISPAccessGatewayParam ' tag found
				// chew up till the closing bracket is encountered
				skipWhitespace();
				skipPastChar('>');
				skipInnerspace();
				
				// ready to start parsing the tags
				
				if (!compareBuffer("<"))
				{
					// no tag found - bail out
					return complete;
				}
				
				// read the tag name
				String tag_name = readTagName();
				// An empty name means '<' was followed by whitespace or '>'. The parse stops and
				// returns false.
				if (tag_name.length() <= 0)
				{
					// read error - bail out
					return complete;
				}
				skipWhitespace();
				if (!compareBuffer(">"))
				{
					// read error
					return complete;
				}
				skipInnerspace();
				
				// we have valid tag, lets read the tag value
				// it is either within <TAG> value </TAG>
				// OR <TAG> value </TAG> <TAG> value </TAG>
				// finally, it may be </WISPxxx
				
				// Generate the withtester first
				String withtester = "</" + tag_name; 
				// Child tags are read until "</" plus the outer tag name is consumed. The '>'
				// after it is handled below.
				while (buffer.length() > 0 && !compareBuffer(withtester) )
				{
				    int start_length = buffer.length();
				    if (compareBuffer("<"))
				    {
				    	String subtag_name = readTagName();
					    if (subtag_name.length() > 0)
					    {
					    	skipWhitespace();
					    	if (compareBuffer("/>"))
					    	{
					    		// found a '<SUBTAG/>' tag, process it
					    		setGISTagValue(unescapeXml(subtag_name), ""); 
					    	}
					    	else if (compareBuffer(">"))
					    	{
					    		// found a '<SUBTAG>' tag
					    		// loop through '</SUBTAG>' encounters or blank string is read
					    		String tag_value = "";
					    		// tag_value == "" compares references, so the loop runs only until
					    		// tag_value holds a non-empty value. Text split by a nested tag
					    		// after that point is not appended.
					    		while (!compareBuffer("</") && tag_value == "")
					    		{
					    			// read until tag
					    			String str_tmp = readUntil('<');
					    			if (str_tmp.length() > 0)
					    			{
					    				tag_value = tag_value + unescapeXml(str_tmp);
					    			}
							    	if (compareBuffer("<![CDATA["))
							    	{
							    		// CDATA text runs only to the first ']', so content that
							    		// itself holds ']' is cut short there.
							    		str_tmp = readUntil(']');
						    			tag_value = tag_value + str_tmp;
						    			tag_value = unescapeXml(tag_value);
						    				
							    		// chew up till the end of CDATA, which is > 1 more ]
							    		skipPastChar('>');
							    	}
							    	else if (str_tmp.length() == 0)
							    	{
							    		// nothing read: a nested tag or the end of the input
							    		break;
							    	}
					    		}
					    		
					    		// found the end of this subtag, process it
					    		if (tag_value.length() > 0)
					    		{
					    			// Tag names here are not unescaped, unlike the self-closing
					    			// branch above. Matching in setGISTagValue ignores case.
					    			setGISTagValue(subtag_name, tag_value.trim()); 
					    		}
					    		
					    		// continue chewing up this subtag end
					    		skipPastChar('>'); 
					    	}
					    }
				    }
				    
					// The loop ends when buffer runs out. A pass that consumes nothing drops one
					// character, so stray text or attributes cannot stall it.
					skipInnerspace();
					if (buffer.length() == start_length)
					{
						buffer = buffer.substring(1);
					}
				}
				
				// complete is set only when the closing gateway tag follows an outer element.
				// Otherwise the outer loop scans on for another gateway block.
				if (compareBuffer(">"))
				{
					skipInnerspace();
					if (compareBuffer("</WISPAccessGatewayParam"))
					{
						complete = true;
					}
				}
			}
			
			Logger.i("OM.GISMessageParser", "End GISMessageParser.Parse");
			
			return complete;
		}
		catch (Exception ex)
		{
			Logger.e("OM.GISMessageParser", "Exception: " + ex.getMessage());
			return false;
		}

	}
	

	/**
	 * Unknown tag names are ignored. For Delay, MessageType and ResponseCode, a value that is not
	 * an integer throws NumberFormatException, which parse catches and turns into false.
	 */
	protected void setGISTagValue(String tag_name, String tag_value)
	{
		Logger.i("OM.GISMessageParser", "GIS Tag Name: " + tag_name + " GIS Tag value:" + tag_value);
		if (tag_name.equalsIgnoreCase("AccessProcedure")) {
			gisMessage.setAccessProcedure(tag_value);
			
		} else if (tag_name.equalsIgnoreCase("AccessLocation")) {
			gisMessage.setAccessLocation(tag_value);
			
		} else if (tag_name.equalsIgnoreCase("LocationName")) {
			gisMessage.setLocationName(tag_value);
			
		} else if (tag_name.equalsIgnoreCase("LoginURL")) {
			gisMessage.setLoginURL(tag_value);
			
		} else if (tag_name.equalsIgnoreCase("AbortLoginURL")) {
			gisMessage.setAbortLoginURL(tag_value);
			
		} else if (tag_name.equalsIgnoreCase("LoginResultsURL")) {
			gisMessage.setLoginResultsURL(tag_value);
			
		} else if (tag_name.equalsIgnoreCase("NextURL")) {
			gisMessage.setNextURL(tag_value);
			
		} else if (tag_name.equalsIgnoreCase("LogoffURL")) {
			gisMessage.setLogoffURL(tag_value);
			
		} else if (tag_name.equalsIgnoreCase("Delay")) {
			String tmp = tag_value.trim();
			int delay = Integer.parseInt(tmp);
			gisMessage.setDelay(delay);
		} else if (tag_name.equalsIgnoreCase("MessageType")) {
			String tmp = tag_value.trim();
			int messageType = Integer.parseInt(tmp);
			gisMessage.setMessageType(messageType);
		} else if (tag_name.equalsIgnoreCase("ResponseCode")) {
			String tmp = tag_value.trim();
			int responseCode = Integer.parseInt(tmp);
			gisMessage.setResponseCode (responseCode);
		} else if (tag_name.equalsIgnoreCase("RedirectionURL")) {
			gisMessage.setRedirectionURL(tag_value);
		} else if (tag_name.equalsIgnoreCase("ReplyMessage")) {
			
			gisMessage.setReplyMessage(tag_value);
		}
	}
	
	/*
	 Skip inner space, such as comments, newlines
	 */
	protected void skipInnerspace()
	{
		boolean was_modified = false;
		do  
		{
			was_modified = false;
			
			// First, look for comment block
			if (compareBuffer("<!--"))
			{
				// An unterminated comment runs buffer down to "" and then substring(1) throws.
				// parse catches this and returns false.
				while (!compareBuffer("-->"))
				{
					buffer = buffer.substring(1);
				}
				
				was_modified = true;
			}
			
			// Next, look for whitespace 
			if (skipWhitespace())
			{
				was_modified = true;
			}
			
		} while (was_modified == true && buffer.length() > 0);
		
	}
	
	/*
	 Skip past character
	 */		
	protected void skipPastChar(char c)
	{
		if (buffer.length() <= 0)
			return;
		
		// Leaves buffer empty when c never appears.
		while (buffer.length() > 0 && buffer.charAt(0) != c)
		{
			buffer = buffer.substring(1);
		}

		if (buffer.length() > 0)
		{
			buffer = buffer.substring(1);
		}
	}
	
	/*
	 Skip white space
	 */	
	protected Boolean skipWhitespace()
	{
		boolean word_skipped = false;

		while (buffer.length() > 0 && Character.isWhitespace(buffer.charAt(0)))
		{
			buffer = buffer.substring(1);
            word_skipped = true;
		}
		
		return word_skipped;
	}


	@Override
	public String toString()
	{
		if (gisMessage != null)
		{
		   return gisMessage.toString();
		}
		else
		{
			return "";
		}
		
	}
}
