/*
 * A small pull parser over a byte array: each parseNext call scans forward to the next element
 * start tag, records its name, attributes and the raw bytes up to its matching close tag, and
 * leaves the position just past that close tag, so the next call returns the following sibling.
 * Nested elements are not parsed in place; getChild wraps the recorded content in a new XmlElement
 * whose own parseNext walks those children, and findElement builds a depth-first search on this.
 * Processing instructions, declarations, comments and close tags met at the current level are
 * skipped. A syntax error makes parseNext return false with the position left where the error was
 * found.
 */
package app.xml;

public final class XmlElement {
    private byte[] data;
    /**
     * -1 until the first parseNext, which sets 0; afterwards the index of the next unread byte in
     * data.
     */
    private int position;
    /**
     * Set once a non-null array is given; parseNext does nothing and getName returns "" while it
     * is false.
     */
    private boolean hasData;
    /**
     * Bytes of the last tag from just after '<' through its closing '>', with leading whitespace
     * and NULs removed; the final byte is '>'.
     */
    private byte[] tagBytes;
    /**
     * Counts attributes fully parsed in the current start tag; the name and value arrays are sized
     * by the '=' signs counted during the scan.
     */
    private int attributeCount;
    private String name;
    private String[] attributeNames;
    private String[] attributeValues;
    /**
     * Raw bytes between the start tag's '>' and the '<' of its matching close tag; meaningful only
     * while hasContent is set.
     */
    private byte[] content;
    private boolean hasContent;
    
    /**
     * Uses the platform default charset; data must not be null.
     */
    public XmlElement(String data) {
        resetState();
        setData(data.getBytes());
    }
    
    /**
     * With no data, parseNext returns false at once.
     */
    public XmlElement() {
        resetState();
        
    }
    
    /**
     * Used by getChild; the content array is handed over as it is, so the child parses the same
     * bytes.
     */
    private XmlElement(byte[] data) {
        resetState();
        setData(data);
    }
    
    /**
     * Find a element of a given text in subtree
     * top is a top element where to start the search
     */
    public static XmlElement findElement(XmlElement top, String text) {
        // Advances top itself, consuming its elements; on a match top is returned positioned on
        // that element, so getText and getChild give the match's contents. The match is exact and
        // case-sensitive. Searching "B" in "<A><B>1</B></A>" reads A, finds no match, recurses
        // into A's content "<B>1</B>" and returns that child positioned on B. Returns null when
        // top is null or nothing matches.
        XmlElement result = null;
        
        while (top != null && top.parseNext()) {
            if (top.getName().compareTo(text) == 0) {
                result = top;
                break;
            }
            else {
                result = findElement(top.getChild(), text);
                if (result != null) {
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Copies bytes from s up to but not including e, decoded with the default charset; (tag, 0, 4)
     * of "item id='3'>" gives "item".
     */
    private static String substring(byte[] in, int s, int e) {
        int slen = e - s;
        byte[] out = new byte[slen];
        for (int i = 0; i < slen; i++) {
            out[i] = in[s + i];
        }
        return new String(out);
    }
    
    private static void logError(String error) {
        String s = "XmlParser Error: " + error;
    }
    
    /**
     * Only space, newline, carriage return and tab count; NUL, which the tag trimming also strips,
     * is not treated as whitespace here.
     */
    private static boolean isSpace(byte b) {
        return b == (byte) ' ' || b == (byte) '\n' || b == (byte) '\r' || b == (byte) '\t';
    }
    
    /**
     * Data can be set only once: a later call returns false and keeps the first array, and null
     * leaves hasData false.
     */
    private boolean setData(byte[] data) {
        boolean result = false;
        
        if (hasData) {
            result = false;
        }
        else {
            this.data = data;
            if (this.data != null) {
                hasData = true;
                result = true;
            }
            else {
                result = false;
            }
        }
        
        return result;
    }
    
    private static String bytesToString(byte[] data) {
        return data == null ? "" : new String(data);
    }
    
    private void resetState() {
        position = -1;
        data = null;
        hasData = false;
        tagBytes = null;
        attributeCount = 0;
        name = "";
        content = null;
        hasContent = false;
    }
    
    /**
     * Returns true once positioned on a new element. The outer loop repeats after each skipped tag
     * (processing instruction, declaration, comment, close tag) until an element, the end of the
     * data or an error.
     */
    public final boolean parseNext() {
        boolean result = false;
        
        while (hasData) {
            if (position == -1) {
                position = 0;
            }
            
            boolean foundTag = false;
            hasContent = false;
            attributeCount = 0;
            boolean tagStarted = false;
            int attributeCountValue = 0;
            boolean quoteStarted = false;
            boolean singleQuotes = false;
            boolean comment = false;
            int tagOpenOffset = -1;
            int tagCloseOffset = -1;
            
            // Finds the first '<', then the '>' that ends the tag, ignoring any '>' inside quoted
            // values, and counts '=' outside quotes to size the attribute arrays. For <a x="1>2">
            // the quoted '>' is passed over, the tag ends at the last byte and one '=' is counted.
            while (position < data.length && !foundTag) {
                if (!tagStarted) {
                    if (data[position] == (byte) '<') {
                        tagStarted = true;
                        tagOpenOffset = position;
                        // Quotes in a comment are text, so they hide no '>'
                        comment = position + 3 < data.length && data[position + 1] == (byte) '!'
                                && data[position + 2] == (byte) '-' && data[position + 3] == (byte) '-';
                    }
                }
                else if (quoteStarted == true) {
                    // Only the same kind of quote closes a value, so a double quote inside 'x"y'
                    // leaves the value open.
                    if ((data[position] == (byte) '\'' && singleQuotes)
                            || (data[position] == (byte) '"' && !singleQuotes)) {
                        quoteStarted = false;
                    }
                }
                else if (!comment || data[position] == (byte) '>') {
                    // Inside a comment only '>' is acted on, so a quote in the comment text cannot
                    // hide the end of the tag.
                    switch (data[position]) {
                    case '>':
                        tagCloseOffset = position;
                        foundTag = true;
                        break;
                    case '"':
                        singleQuotes = false;
                        quoteStarted = true;
                        break;
                    case '\'':
                        singleQuotes = true;
                        quoteStarted = true;
                        break;
                    case '=':
                        attributeCountValue++;
                        break;
                    default:
                        break;
                    }
                }
                
                // The increment also steps past the '>' that ended the tag, so the next scan
                // starts after it.
                position++;
            }
            
            // No '<' was left in the data; position now sits at the end, so later calls also
            // return false.
            if (tagOpenOffset == -1 && tagCloseOffset == -1) {
                // Reached the end of the data before a new tag was started
                result = false;
                break;
            }
            else if (tagOpenOffset >= 0 && tagOpenOffset < tagCloseOffset && tagCloseOffset >= 0 && tagCloseOffset <= data.length) {
                
                // Copies from after '<' through '>' inclusive, so "<ab>" at offsets 0 to 3 gives
                // the three bytes "ab>".
                byte[] tagTrimmed = new byte[tagCloseOffset - tagOpenOffset];
                for (int j = 1; j < tagCloseOffset - tagOpenOffset + 1; j++) {
                    tagTrimmed[j - 1] = data[j + tagOpenOffset];
                }
                // trim leading and trailing white space and null characters
                
                if (tagTrimmed.length > 0) {
                    // leading
                    int k = 0;
                    // Strips leading space, newline, carriage return, tab and NUL after '<'.
                    while (tagTrimmed[k] == 32 || // ' '
                            tagTrimmed[k] == 10 || // \n
                            tagTrimmed[k] == 13 || // \r
                            tagTrimmed[k] == 9 || // \t
                            tagTrimmed[k] == 0) { // \0
                        k++;
                    }
                    
                    // trailing
                    int start = k;
                    int end = tagTrimmed.length - 1;
                    // The last byte is the '>' that ended the tag, so this loop stops at once and
                    // only leading bytes are removed in effect.
                    while (tagTrimmed[end] == 32 ||        // ' '
                            tagTrimmed[end] == 10 || // \n
                            tagTrimmed[end] == 13 || // \r
                            tagTrimmed[end] == 9 ||  // \t
                            tagTrimmed[end] == 0) { // \0
                        end--;
                    }
                    end++;
                    
                    if (start == end || // empty tag
                            start > end
                            || end > tagTrimmed.length
                            || start < 0) {
                        tagTrimmed = null;
                    }
                    else {
                        // copy to result
                        byte[] result2 = new byte[end - start];
                        for (int j = 0; j < (end - start); j++) {
                            result2[j] = tagTrimmed[start + j];
                        }
                        tagTrimmed = result2;
                    }
                }
                
                // tagTrimmed is the trimmed tag
                tagBytes = tagTrimmed;
                
                // A tag such as <?xml version="1.0"?> is passed over and the outer loop reads the
                // next tag.
                if (tagBytes[0] == (byte) '?') { // ?
                    // this is an unparsable xml definition so we skip it
                }
                else if (tagBytes[0] == (byte) '!' && tagBytes.length > 2
                        && (tagBytes[1] != (byte) '-' || tagBytes[2] != (byte) '-')) {
                    // a declaration such as a doctype is not a comment, so we skip it
                }
                else if (tagBytes[0] == (byte) '!') { // !
                    // This is a valid comment
                    if (tagBytes.length <= 5) {
                        logError("Your comment is malformed");
                        result = false;
                        break;
                    }
                    else if (tagBytes[tagBytes.length - 1] == (byte) '>'
                            && tagBytes[tagBytes.length - 2] == (byte) '-'
                            && tagBytes[tagBytes.length - 3] == (byte) '-') {
                        // simple closed no copntent comment, move on
                    }
                    else {
                        // content based comment tag
                        int commentState = 0;
                        
                        while (true) {
                            
                            if (commentState == 0) { // look for first hyphen
                                
                                while (position < data.length && data[position] != (byte) '-') {
                                    position++;
                                }
                                
                                if (position < data.length) {
                                    if (data[position] == (byte) '-') {
                                        commentState++;
                                        position++;
                                    }
                                    // else continue
                                }
                                else {
                                    logError("Your comment is malformed. Reached end before proper closing tag found");
                                    // Running out of data inside a comment returns false directly,
                                    // leaving position at the end of the data.
                                    return false;
                                }
                            }
                            else if (commentState == 1) { // look for second hyphen
                                if (position < data.length) {
                                    if (data[position] == (byte) '-') {
                                        commentState++;
                                        position++;
                                    }
                                    else {
                                        commentState = 0;
                                        // continue
                                    }
                                }
                                else {
                                    logError("Your comment is malformed. Reached end before proper closing tag found");
                                    return false;
                                }
                            }
                            else if (commentState == 2) { // look for closing tag
                                if (position < data.length) {
                                    if (data[position] == (byte) '>') {
                                        position++;
                                        break;
                                    }
                                    else {
                                        commentState = 0;
                                        // continue
                                    }
                                }
                                else {
                                    logError("Your comment is malformed. Reached end before proper closing tag found");
                                    return false;
                                }
                            }
                            
                        }
                    }
                }
                else if (tagBytes[0] == (byte) '/') { // /
                    // this is a close tag
                }
                else if ((tagBytes[0] >= (byte) 'A' && tagBytes[0] <= (byte) 'Z')
                        || (tagBytes[0] >= (byte) 'a' && tagBytes[0] <= (byte) 'z')) {
                    // pull out name
                    // name must start with a letter
                    
                    int i = 0;
                    // The name runs up to whitespace, '/' or '>', and the trailing '>' guarantees
                    // a stop: "item id='3'>" gives "item".
                    while (!isSpace(tagBytes[i])
                            && tagBytes[i] != (byte) '/'
                            && tagBytes[i] != (byte) '>'
                            && i < tagBytes.length) {
                        i++;
                    }
                    name = substring(tagBytes, 0, i);
                    boolean simpleClose = false;
                    
                    // Attributes are parsed only if the scan counted at least one '='.
                    if (attributeCountValue > 0) {
                        // pull out attributes
                        attributeNames = new String[attributeCountValue];
                        attributeValues = new String[attributeCountValue];
                        int currentAttrib = 0;
                        
                        // Each pass either skips one whitespace byte, reads one name="value" pair,
                        // handles a '/' or stops at the final '>'.
                        while (true) {
                            if (isSpace(tagBytes[i]) && i < tagBytes.length) {
                                i++;
                            }
                            else {
                                if ((tagBytes[i] >= (byte) 'A' && tagBytes[i] <= (byte) 'Z')
                                        || (tagBytes[i] >= (byte) 'a' && tagBytes[i] <= (byte) 'z')) {
                                    
                                    // attribute name
                                    int is = i;
                                    // The attribute name ends at whitespace or '='.
                                    while (!isSpace(tagBytes[i])
                                            && tagBytes[i] != (byte) '='
                                            && i < tagBytes.length) {
                                        i++;
                                    }
                                    attributeNames[currentAttrib] = substring(tagBytes, is, i);
                                    
                                    // look for =
                                    while (isSpace(tagBytes[i]) && i < tagBytes.length) { // space
                                        i++;
                                    }
                                    
                                    // Whitespace may surround '=', but the byte after the name and
                                    // any spaces must be '='.
                                    if (tagBytes[i] != (byte) '=') {
                                        logError("SYNTAX - Expecting '=' after attribute name '"
                                                + attributeNames[currentAttrib] + "' in element - <" + bytesToString(tagBytes));
                                        return false;
                                    }
                                    
                                    i = i < tagBytes.length ? i + 1 : i;
                                    
                                    // look for open quotes
                                    while (isSpace(tagBytes[i]) && i < tagBytes.length) { // space
                                        i++;
                                    }
                                    
                                    if (tagBytes[i] != (byte) '"' && tagBytes[i] != (byte) '\'') {
                                        logError("SYNTAX - Expecting open quotes after equals sign for attrib name '"
                                                + attributeNames[currentAttrib] + "' in element - <" + bytesToString(tagBytes));
                                        return false;
                                    }
                                    
                                    boolean isSingleQuotes = (tagBytes[i] == (byte) '\'');
                                    i = i < tagBytes.length ? i + 1 : i;
                                    
                                    // attribute value
                                    is = i;
                                    // The value runs to the next quote of the opening kind, so the
                                    // other kind may appear inside: a="it's" gives it's.
                                    while (tagBytes[i] != (isSingleQuotes ? (byte) '\'' : (byte) '"')
                                            && i < tagBytes.length) {
                                        i++;
                                    }
                                    
                                    attributeValues[currentAttrib] = substring(tagBytes, is, i);
                                    
                                    // step into the next possible tag
                                    i = i < tagBytes.length ? i + 1 : i;
                                    
                                    if (i >= tagBytes.length) {
                                        logError("SYNTAX - Reached inconclusive end of tag in element - <" + bytesToString(tagBytes));
                                        return false;
                                    }
                                    
                                    // next attribute
                                    currentAttrib++;
                                    // currentAttrib and attributeCount move together, counting the
                                    // pairs stored so far.
                                    attributeCount++;
                                }
                                else if (tagBytes[i] == (byte) '/') { // /
                                    // simple close, / must be followed by >
                                    i = i < tagBytes.length ? i + 1 : i;
                                    while (tagBytes[i] == (byte) ' ' && i < tagBytes.length) { // space
                                        i++;
                                    }
                                    if (tagBytes[i] == (byte) '>') {
                                        simpleClose = true;
                                        break;
                                    }
                                    else {
                                        logError("SYNTAX - / must be ultimately followed by > in element - <"
                                                + bytesToString(tagBytes));
                                        return false;
                                    }
                                }
                                else if (tagBytes[i] == (byte) '>') {
                                    break;
                                }
                                else {
                                    logError("SYNTAX - Attribute name must start with letter in element - <"
                                            + bytesToString(tagBytes));
                                    return false;
                                }
                            }
                        }
                    }
                    else {
                        // no attributes, but still need to see if simple tag
                        while (tagBytes[i] != 47 && tagBytes[i] != 62 && i < tagBytes.length) {
                            i++;
                        }
                        
                        if (tagBytes[i] == (byte) '/') {
                            i = i < tagBytes.length ? i + 1 : i;
                            while (tagBytes[i] == (byte) ' ' && i < tagBytes.length) { // space
                                i++;
                            }
                            if (tagBytes[i] == (byte) '>') {
                                simpleClose = true;
                            }
                            else {
                                logError("SYNTAX - / must be ultimately followed by > in element - <"
                                        + bytesToString(tagBytes));
                                return false;
                            }
                        }
                    }
                    
                    // Scans from just after the start tag for the matching close tag, counting
                    // nested tags of the same name so that in "<a><a></a></a>" the outer "</a>" is
                    // chosen; tagState 0 waits for '<', and 1 matches a name against nameBytes.
                    if (!simpleClose) {
                        // Read in the contents
                        
                        int contentStart = position;
                        // Will hold the offset of the '<' of the matching close tag; -1 means none
                        // was found.
                        int iClosingFoundAtLen = -1;
                        int tagState = 0;
                        
                        byte[] nameBytes = name.getBytes();
                        int currentPosition = position;
                        int startPositionRef = -1;
                        int currentNameIndex = 0;
                        boolean possibleClose = false;
                        // Set while passing the attributes of a nested tag with the same name; quote
                        // holds the open quote of a value, or 0.
                        boolean inAttributes = false;
                        byte quote = 0;
                        // The depth starts at 1 for this element; a matching close tag takes it to
                        // 0.
                        int openClosedCount = 1; // for the current tag we are closing
                        
                        while (currentPosition < data.length) {
                            // parse up a tag (opening or closing)
                            if (tagState == 0) {
                                // ready for <
                                if (data[currentPosition] == 60) { // <
                                    startPositionRef = currentPosition;
                                    tagState = 1;
                                }
                            }
                            else if (inAttributes) {
                                // quoted values are passed over whole
                                if (quote != 0) {
                                    if (data[currentPosition] == quote) {
                                        quote = 0;
                                    }
                                }
                                else if (data[currentPosition] == 34 || data[currentPosition] == 39) { // " '
                                    quote = data[currentPosition];
                                }
                                else if (data[currentPosition] == 47 || data[currentPosition] == 62) { // / >
                                    // only a tag that is not self-closing adds depth
                                    if (data[currentPosition] == 62) {
                                        // Only '>' adds depth; a '/' ends a self-closing tag, and
                                        // the '>' after it is passed over in state 0.
                                        openClosedCount++;
                                    }
                                    currentNameIndex = 0;
                                    startPositionRef = -1;
                                    tagState = 0;
                                    inAttributes = false;
                                }
                            }
                            else {
                                // test for tag name
                                if (possibleClose) {
                                    // A second '/' in a close tag, as in "<//a>", is a syntax
                                    // error.
                                    if (data[currentPosition] == 47) { // /
                                        logError("SYNTAX - multiple / found in closing tag for - <"
                                                + bytesToString(tagBytes));
                                        return false;
                                    }
                                }
                                
                                // A '/' right after '<' marks a possible close tag; a '/' after
                                // part of a name ends a self-closing tag.
                                if (data[currentPosition] == 47) { // /
                                    if (currentNameIndex > 0) {
                                        // a '/' after the name ends a self-closing tag, which adds
                                        // no depth
                                        currentNameIndex = 0;
                                        startPositionRef = -1;
                                        tagState = 0;
                                    }
                                    else {
                                        possibleClose = true;
                                    }
                                    currentPosition++;
                                    continue;
                                }
                                
                                if (data[currentPosition] == 62) { // >
                                    // End of this tag
                                    if (possibleClose) {
                                        // Depth drops only when the whole name matched: for name
                                        // "a", "</ab>" resets at 'b' and never reaches this test.
                                        if (currentNameIndex >= nameBytes.length) { // found closing tag
                                            openClosedCount--;
                                            if (openClosedCount == 0) {
                                                // The break skips the increment, so currentPosition
                                                // stays on this close tag's '>'.
                                                iClosingFoundAtLen = startPositionRef;
                                                break;
                                            }
                                        }
                                        currentNameIndex = 0;
                                        startPositionRef = -1;
                                        tagState = 0;
                                        possibleClose = false;
                                    }
                                    else {
                                        // A same-name opening tag with no attributes, such as <a>,
                                        // adds one level of depth.
                                        if (currentNameIndex >= nameBytes.length) { // opening tag of same name
                                            openClosedCount++;
                                        }
                                        currentNameIndex = 0;
                                        startPositionRef = -1;
                                        tagState = 0;
                                        possibleClose = false;
                                    }
                                    
                                    currentPosition++;
                                    continue;
                                }
                                
                                // Whitespace after a partly matched name cancels the match; after
                                // the full name of an opening tag it starts the attributes.
                                if (isSpace(data[currentPosition])) { // whitespace
                                    
                                    if (currentNameIndex > 0
                                            && currentNameIndex < nameBytes.length) {
                                        possibleClose = false;
                                        startPositionRef = -1;
                                        tagState = 0;
                                        currentNameIndex = 0;
                                        currentPosition++;
                                        continue;
                                    }
                                    else {
                                        // same state, do not reset state
                                        if (currentNameIndex >= nameBytes.length && !possibleClose) {
                                            inAttributes = true;
                                        }
                                        currentPosition++;
                                        continue;
                                    }
                                }
                                
                                // Each byte must equal the next byte of the name; any other byte
                                // abandons this tag and waits for the next '<'.
                                if (possibleClose) {
                                    if (currentNameIndex < nameBytes.length && data[currentPosition] == nameBytes[currentNameIndex]) {
                                        currentNameIndex++;
                                        currentPosition++;
                                        continue;
                                    }
                                    else {
                                        currentNameIndex = 0;
                                        startPositionRef = -1;
                                        tagState = 0;
                                        possibleClose = false;
                                        currentPosition++;
                                        continue;
                                    }
                                }
                                else {
                                    if (currentNameIndex < nameBytes.length && data[currentPosition] == nameBytes[currentNameIndex]) {
                                        currentNameIndex++;
                                        currentPosition++;
                                        continue;
                                    }
                                    else {
                                        currentNameIndex = 0;
                                        startPositionRef = -1;
                                        tagState = 0;
                                        possibleClose = false;
                                        currentPosition++;
                                        continue;
                                    }
                                }
                            }
                            currentPosition++;
                        }
                        
                        // Reaching the end of the data with depth above zero leaves the element
                        // without a close tag and returns false.
                        if (iClosingFoundAtLen == -1) {
                            logError("SYNTAX - missing closing tag for - <" + bytesToString(tagBytes));
                            return false;
                        }
                        
                        // For "<a>hi</a>" the content is "hi", copied from after the start tag up
                        // to the close tag's '<'.
                        hasContent = true;
                        content = new byte[iClosingFoundAtLen - contentStart];
                        for (int j = 0; j < content.length; j++) {
                            content[j] = data[j + contentStart];
                        }
                        
                        // currentPosition is on the close tag's '>', so the following increment
                        // moves position just past it, ready for the next sibling.
                        position = currentPosition;
                        
                        // step into the next position
                        position++;
                    }
                    else {
                        // A self-closing element has no content: getText returns "" and getChild
                        // null.
                        hasContent = false;
                    }
                    
                    result = true;
                    break;
                }
                else {
                    // not a valid tag name - this is something within document that is not a tag and not inside a tag
                    logError("SYNTAX - Element name must start with letter - <" + bytesToString(tagBytes));
                    result = false;
                    break;
                }
            }
            else {
                // A '<' was found but no '>' followed before the end of the data.
                logError("UNKNOWN - No complete tag found");
                result = false;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Holds the name of the last element found; it is not cleared when a later call fails.
     */
    public final String getName() {
        return hasData ? name : "";
    }
    
    /**
     * The text is the raw content, nested markup included: for "<a><b>1</b></a>" the text of a is
     * "<b>1</b>".
     */
    public final String getText() {
        return hasContent ? bytesToString(content) : "";
    }
    
    /**
     * Returns a new XmlElement from the content of this element
     * NOTE: There can be more XmlElements in this content
     */
    public final XmlElement getChild() {
        // Each call makes a new parser that starts at the beginning of the content; it is null
        // when there is no content, a case parseIntArray accepts.
        return hasContent ? new XmlElement(content) : null;
    }
}
