/*
 * Sends a CustomAttachment through toJson(true) and CustomAttachParser.parse, then sends the
 * received one through again, as a forward does. The first parse must restore type, content, path
 * and URL, and the second must still hold the URL and type. Input that is not JSON parses to null.
 */
package com.ixvenia.rejoapplication.NimRejo.Custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model and alarm attachments on the wire: what the receiver parses, and what it sends on again (a forward). */
@RunWith(RobolectricTestRunner.class)
public class CustomAttachParserTest {

    @Test
    public void parsedAttachmentKeepsItsFieldsAndUrlWhenSentOn() {
        CustomAttachment sent = new CustomAttachment();
        sent.attachType = 1;
        sent.content = "{\"name\":\"Morning\"}";
        sent.setPath("/data/models/tune.db");
        sent.setUrl("http://files.example/nos/abc.db");

        CustomAttachParser parser = new CustomAttachParser();
        // The path given with setPath comes back as filePath, and the URL given with setUrl comes
        // back as uploadURL.
        CustomAttachment received = (CustomAttachment) parser.parse(sent.toJson(true));
        assertEquals(1, received.attachType);
        assertEquals("{\"name\":\"Morning\"}", received.content);
        assertEquals("/data/models/tune.db", received.filePath);
        assertEquals("http://files.example/nos/abc.db", received.uploadURL);

        CustomAttachment forwarded = (CustomAttachment) parser.parse(received.toJson(true));
        assertEquals("http://files.example/nos/abc.db", forwarded.uploadURL);
        assertEquals(1, forwarded.attachType);

        assertNull(parser.parse("not json"));
    }
}
