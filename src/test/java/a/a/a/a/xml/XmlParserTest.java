/*
 * Checks XmlParser against small XML strings: find locates a named element in a whole document,
 * child gives a cursor over that element's children, next steps the cursor from one sibling
 * element to the next, and getName and getContent read the element it stands on. The assertions
 * show that a cursor has to be moved with next before its first element can be read.
 */
package a.a.a.a.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    /**
     * The prolog, the comment and the self-closing Empty element sit around the two Score
     * elements, so the walk below must step over what is not an element and still count Empty as
     * the third child.
     */
    private static final String RESPONSE = "<?xml version=\"1.0\"?>"
            + "<Envelope><Body><!-- scores --><Scores>"
            + "<Score rank=\"1\">900</Score><Score rank=\"2\">450</Score><Empty/>"
            + "</Scores></Body></Envelope>";

    @Test
    public void findsAnElementAndWalksItsChildren() {
        XmlParser scores = XmlParser.find(new XmlParser(RESPONSE), "Scores");
        assertEquals("Scores", scores.getName());

        // The cursor starts before the first child, so the first next moves it onto the Score
        // ranked 1.
        XmlParser item = scores.child();
        assertTrue(item.next());
        assertEquals("Score", item.getName());
        assertEquals("900", item.getContent());
        assertTrue(item.next());
        assertEquals("450", item.getContent());
        assertTrue(item.next());
        assertEquals("Empty", item.getName());
        // Empty has no children, so child answers null rather than a cursor that has nothing to
        // step over.
        assertNull(item.child());
        assertFalse(item.next());
    }

    /** A doctype, a comment with an apostrophe, a line break and a tab in a tag, and children
     *  named as their parent. */
    @Test
    public void readsDoctypesCommentsWhitespaceInTagsAndChildrenNamedAsTheParent() {
        XmlParser doc = new XmlParser("<!DOCTYPE r><!-- don't --><r\n\tid=\"1\">1</r>");
        assertTrue(doc.next());
        assertEquals("r", doc.getName());
        assertEquals("1", doc.getContent());

        XmlParser nested = new XmlParser("<a><a/><a x=\"1\">in</a>out</a>");
        assertTrue(nested.next());
        // Content runs to the close tag that matches the outer a, not to the first one found, and
        // the nested elements stay in it as raw text.
        assertEquals("<a/><a x=\"1\">in</a>out", nested.getContent());
    }

    @Test
    public void missingElementIsNotFound() {
        // find answers null when no element in the document has the name.
        assertNull(XmlParser.find(new XmlParser(RESPONSE), "Friends"));
    }
}
