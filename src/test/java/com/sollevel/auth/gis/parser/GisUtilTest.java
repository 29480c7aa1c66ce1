/*
 * Covers how GisUtil reads gateway pages: getGISInfo turns a WISPr block into a GISMessage,
 * getCGInfo turns the PreLogin block into a CGMessage, and getMetaRefreshUrl takes the target from
 * a meta refresh tag. Every case uses a fresh GisUtil, so no parser state carries over from one
 * case to the next.
 */
package com.sollevel.auth.gis.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How gateway replies are read: WISPr tags inside comments and CDATA, escaped URLs, and the
 * captcha pre-login block.
 */
@RunWith(RobolectricTestRunner.class)
public class GisUtilTest {

    @Test
    public void readsWisprReplyInCommentWithCdataAndEntities() {
        // The WISPr XML sits inside an HTML comment and declares a namespace. Its LoginURL is in
        // CDATA yet still holds &amp;, which the parser is expected to turn into a plain &.
        String page = "<html><head></head><body><!--\n<?xml version=\"1.0\"?>\n"
                + "<WISPAccessGatewayParam xmlns=\"http://www.wballiance.net/wispr\">\n"
                + "  <Redirect>\n    <MessageType>100</MessageType>\n    <ResponseCode>0</ResponseCode>\n"
                + "    <LoginURL><![CDATA[https://gw.example/login?a=1&amp;b=2]]></LoginURL>\n"
                + "    <Delay>3</Delay>\n  </Redirect>\n</WISPAccessGatewayParam>\n--></body></html>";
        GISMessage msg = new GisUtil("test").getGISInfo(page);
        assertEquals(100, msg.getMessageType());
        assertEquals(0, msg.getResponseCode());
        assertEquals("https://gw.example/login?a=1&b=2", msg.getLoginURL());
        // Delay is read as the number 3.
        assertEquals(3, msg.getDelay());
    }

    @Test
    public void truncatedReplyOrAChildWithAttributesEndsTheParse() throws Exception {
        // Both slots start non-null, so a null in parsed[0] shows that the truncated page was
        // parsed to null and the slot was not simply left untouched.
        final GISMessage[] parsed = { new GISMessage(), new GISMessage() };
        // The parses run on their own thread, so a parse that never returns shows up as a live
        // thread after the 10 s join instead of hanging the test. The daemon flag stops such a
        // thread from holding the JVM open.
        Thread parse = new Thread(new Runnable() {
            public void run() {
                parsed[0] = new GisUtil("test").getGISInfo("<WISPAccessGatewayParam><Redirect>"
                        + "<MessageType>100</MessageType><LoginURL>");
                parsed[1] = new GisUtil("test").getGISInfo("<WISPAccessGatewayParam><Redirect>"
                        + "<MessageType xml:lang=\"en\">100</MessageType><ResponseCode>0</ResponseCode>"
                        + "</Redirect></WISPAccessGatewayParam>");
            }
        });
        parse.setDaemon(true);
        parse.start();
        parse.join(10000);
        assertFalse("the parse does not end", parse.isAlive());
        assertNull(parsed[0]);
    }

    @Test
    public void quotedMetaRefreshUrlIsRead() {
        // A quoted url="logout.html" inside the double-quoted content attribute must give the same
        // target as the bare form, with the inner quotes stripped.
        assertEquals("logout.html", new GisUtil("test").getMetaRefreshUrl(
                "<html><head><meta http-equiv=\"refresh\" content=\"0; url=\"logout.html\"\"></head></html>"));
        assertEquals("logout.html", new GisUtil("test").getMetaRefreshUrl(
                "<html><head><meta http-equiv=\"refresh\" content=\"0; url=logout.html\"></head></html>"));
    }

    @Test
    public void pageWithoutWisprGivesNoMessage() {
        // A page with no WISPr block yields null, not an empty message.
        assertNull(new GisUtil("test").getGISInfo("<html><body>Welcome</body></html>"));
    }

    @Test
    public void readsCaptchaPreLoginBlock() {
        String page = "<WISPAccessGatewayParam><PreLogin><MessageType>200</MessageType>"
                + "<ResponseCode>201</ResponseCode><PreLoginURL>http://gw.example/captcha</PreLoginURL>"
                + "<PreLoginResultsURL>http://gw.example/result</PreLoginResultsURL>"
                + "<PreLoginRetryLimit>4</PreLoginRetryLimit></PreLogin></WISPAccessGatewayParam>";
        // The response code, both URLs and the retry limit are read straight from the PreLogin
        // children, and the limit comes back as the number 4.
        CGMessage msg = new GisUtil("test").getCGInfo(page);
        assertEquals(201, msg.getResponseCode());
        assertEquals("http://gw.example/captcha", msg.getPreLoginUrl());
        assertEquals("http://gw.example/result", msg.getPreLoginResultsURL());
        assertEquals(4, msg.getPreLoginRetryLimit());
        // a reply without the pre-login block is no captcha reply
        assertNull(new GisUtil("test").getCGInfo("<WISPAccessGatewayParam><Redirect><MessageType>100"
                + "</MessageType></Redirect></WISPAccessGatewayParam>"));
    }
}
