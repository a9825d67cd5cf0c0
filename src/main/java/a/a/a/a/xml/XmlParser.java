/*
 * Pulls elements one at a time out of a byte buffer of XML-like text without building a tree. Each
 * next() call scans from the cursor to the next element tag and skips tags starting with '?', '<!'
 * declarations, comments and closing tags met at the current level. It reads the element's name
 * and quoted attributes, and for an element that is not self-closing it finds the matching closing
 * tag and keeps the bytes in between as content. child() wraps that content in a new parser so
 * nested levels are walked the same way, and the static find() combines both into a depth-first
 * search. getName, getContent and child describe only the element the last successful next()
 * returned, so next() must be called first.
 */
package a.a.a.a.xml;

public final class XmlParser {

    /**
     * Read cursor into data: -1 until the first next() call, then the index just past the last tag
     * or closing tag consumed.
     */
    private int pos;
    /**
     * Buffer scanned by next(); a child parser reads the innerBytes array its parent handed it.
     */
    private byte[] data;
    /**
     * Once set, setData refuses new data; while it is false, next() returns false and getName
     * returns "".
     */
    private boolean hasData;
    /**
     * Bytes of the current tag from just after '<' through its '>', with leading whitespace
     * removed; the kept '>' is what stops the name and attribute scans.
     */
    private byte[] tagBytes;
    /**
     * Number of complete attribute pairs read from the current tag; set to 0 at the start of every
     * tag.
     */
    private int attrCount;
    /**
     * Index-aligned names and values, sized by the count of unquoted '=' in the tag, which is at
     * least one per parsed pair; they are replaced only for tags that contain '='.
     */
    private String[] attrNames;
    private String[] attrValues;
    /**
     * Name of the last element next() returned; "" until one has been found.
     */
    private String name;
    /**
     * True only when the last element had a separate closing tag, even if nothing stood between
     * the two tags.
     */
    private boolean hasChildren;
    /**
     * Allocated anew for every element with content, so a child parser built from an earlier
     * element keeps its own array.
     */
    private byte[] innerBytes;

    /**
     * Has no data, so next() returns false at once.
     */
    public XmlParser() {
        reset();
    }

    /**
     * Encodes the text with the platform default charset before parsing.
     */
    public XmlParser(String xmlStr) {
        reset();
        setData(xmlStr.getBytes());
    }

    /**
     * Used by child(); parses the given array directly.
     */
    private XmlParser(byte[] xml) {
        reset();
        setData(xml);
    }

    /**
     * Advances aRef itself: for each element at this level it returns aRef positioned on the first
     * element called name, otherwise it searches that element's content through a fresh child
     * parser before moving on. A match found deeper returns that child parser, not aRef. Returns
     * null when aRef is null or its elements run out. Example: in <a><b/></a>, searching "b"
     * checks a, then returns the child parser positioned on b.
     */
    public static XmlParser find(XmlParser aRef, String name) {
        while (aRef != null && aRef.next()) {
            if (aRef.getName().compareTo(name) == 0) {
                return aRef;
            } else {
                XmlParser result = find(aRef.child(), name);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Copies bytes from begin up to but not including end and decodes them with the default
     * charset; begin 0 and end 2 on "ab>" give "ab".
     */
    private static String substring(byte[] searchArray, int begin, int end) {
        int len = end - begin;
        byte[] arr = new byte[len];
        for (int i = 0; i < len; i++) {
            arr[i] = searchArray[begin + i];
        }
        return new String(arr);
    }

    /**
     * Only space, newline, carriage return and tab count; the tag trimming in next() also drops
     * NUL bytes.
     */
    private static boolean isSpace(byte b) {
        return b == ' ' || b == '\n' || b == '\r' || b == '\t';
    }

    private static void logError(String error) {
        String _string = "XmlParser Error: " + error;
    }

    /**
     * Takes data only once per parser: it returns false and keeps the old buffer if data was
     * already set, and returns false without enabling parsing for null.
     */
    private boolean setData(byte[] xml) {
        if (hasData) {
            return false;
        } else {
            data = xml;

            if (data != null) {
                hasData = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Used in error text; null gives "" instead of an exception.
     */
    private static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            return new String(bytes);
        }
    }

    /**
     * Puts the parser in the no-data state; attrNames and attrValues are not touched.
     */
    private void reset() {
        pos = -1;
        data = null;
        hasData = false;
        tagBytes = null;
        attrCount = 0;
        name = "";
        innerBytes = null;
        hasChildren = false;
    }

    /**
     * Returns true with name, hasChildren and innerBytes describing the next element. Returns
     * false both at the end of the data and on any malformed tag, and the caller cannot tell these
     * apart. The outer loop repeats only for tags that yield no element.
     */
    public final boolean next() {
        int end;
        byte[] _tagBytes;
        while (true) {
            if (!hasData) {
                return false;
            }
            // The first call starts at the beginning of the buffer.
            if (pos == -1) {
                pos = 0;
            }
            // Cleared per tag so a skipped tag or a failure leaves no stale content reachable
            // through child() or getContent().
            hasChildren = false;
            attrCount = 0;

            boolean foundTag = false;
            // qCount counts '=' signs outside quotes and later sizes the attribute arrays; qMode
            // remembers the opening quote, 1 for single and 0 for double.
            int qCount = 0;
            int qMode = 0;
            int opening = -1;
            end = -1;
            // Set from an opening quote to its match, so a '>' inside a value does not end the
            // tag: <a t="x>y"> ends at the last '>'.
            boolean whithinAttr = false;
            boolean comment = false;
            // Stops at the first unquoted '>' after a '<'; the pos++ that follows leaves pos just
            // past that '>'.
            while (pos < data.length && end == -1) {
                if (!foundTag) {
                    if (data[pos] == '<') {
                        foundTag = true;
                        opening = pos;
                        // Quotes in a comment are text, so they hide no '>'
                        comment = pos + 3 < data.length && data[pos + 1] == '!' && data[pos + 2] == '-' && data[pos + 3] == '-';
                    }
                } else {
                    if (whithinAttr) {
                        // Only the quote kind that opened the run closes it, so a double quote
                        // inside single quotes is plain text.
                        if ((data[pos] == '\'' && qMode == 1) || (data[pos] == '"' && qMode != 1)) {
                            whithinAttr = false;
                        }
                    } else if (!comment || data[pos] == '>') {
                        // Inside a comment only '>' gets here, so '=' signs in a comment do not
                        // enlarge qCount.
                        switch (data[pos]) {
                            case '\'':
                                whithinAttr = true;
                                qMode = 1;
                                break;
                            case '"':
                                whithinAttr = true;
                                qMode = 0;
                                break;
                            case '=':
                                qCount++;
                                break;
                            case '>':
                                end = pos;
                                break;
                            default:
                                break;
                        }
                    }
                }
                pos++;
            }

            //Check if there is an incomplete element part. If so return error
            if (opening == -1 && end == -1) {
                // No '<' is left in the buffer, for example only trailing text or whitespace: the
                // normal end of the elements.
                return false;
            }
            // A '<' with no unquoted '>' after it ends parsing with false.
            if (opening < 0 || opening >= end || end < 0 || end > data.length) {
                logError("UNKNOWN - No complete tag found");
                return false;
            }

            //Crop opening and ending tags from the element tag contents
            _tagBytes = new byte[end - opening];
            // Copies data[opening+1] through data[end], so the '>' is kept: for "<a>" at index 0,
            // end is 2 and the result is "a>".
            for (int i = 1; i < end - opening + 1; i++) {
                _tagBytes[i - 1] = data[i + opening];
            }

            int trimStart = 0;
            int trimEnd;
            // Never empty here, since end > opening. Leading whitespace and NUL bytes are removed,
            // so "< a>" becomes "a>"; the end trim stops at once on the kept '>'.
            if (_tagBytes.length > 0) {
                // Trim from start
                while (_tagBytes[trimStart] == ' '
                        || _tagBytes[trimStart] == 10
                        || _tagBytes[trimStart] == 13
                        || _tagBytes[trimStart] == '\t'
                        || _tagBytes[trimStart] == '\0') {
                    trimStart++;
                }

                // Trim from end
                trimEnd = _tagBytes.length - 1;
                while (_tagBytes[trimEnd] == ' '
                        || _tagBytes[trimEnd] == 10
                        || _tagBytes[trimEnd] == 13
                        || _tagBytes[trimEnd] == '\t'
                        || _tagBytes[trimEnd] == '\0') {
                    trimEnd--;
                }
                trimEnd++;

                // Make sure there is actual data here
                if (trimStart == trimEnd || trimStart > trimEnd || trimEnd > _tagBytes.length || trimStart < 0) {
                    _tagBytes = null;
                } else {
                    // Be a good boy and crop it o_o
                    byte[] _tagBytes2 = new byte[trimEnd - trimStart];
                    for (int i = 0; i < trimEnd - trimStart; i++) {
                        _tagBytes2[i] = _tagBytes[trimStart + i];
                    }
                    _tagBytes = _tagBytes2;
                }
            }

            tagBytes = _tagBytes;

            //See what kind of element we are dealing with
            if (tagBytes[0] == '?') {
                //Ignore xml version tag
            } else if (tagBytes[0] == '!') {
                //Ignore DOCTYPE stuff or comments ...essentially <!*>
                if (tagBytes.length > 2 && (tagBytes[1] != '-' || tagBytes[2] != '-')) {
                    // A declaration that is not a comment, such as a doctype, ends at its '>'
                } else if (tagBytes.length > 5) {
                    // The first scan stopped at the first '>', so a comment holding '>' is cut
                    // short: "<!-- a > b -->" gives "!-- a >". In that case the loop below moves
                    // pos to just past the next "-->".
                    if (!(tagBytes[tagBytes.length - 1] == '>'
                            && tagBytes[tagBytes.length - 2] == '-'
                            && tagBytes[tagBytes.length - 3] == '-')) {
                        //Find closing comment tag
                        int step = 0;
                        // step counts matched bytes of "-->": 1 after '-', 2 after "--", 3 after
                        // '>'. A mismatch sets step to 0 without moving pos, so the mismatching
                        // byte is looked at again by the search for '-'.
                        do {
                            while (pos < data.length && data[pos] != '-') {
                                pos++;
                            }
                            if (pos < data.length) {
                                if (data[pos] == '-') {
                                    step++;
                                    pos++;
                                }
                                while (step == 1) {
                                    if (pos < data.length) {
                                        if (data[pos] == '-') {
                                            step++;
                                            pos++;
                                        } else {
                                            step = 0;
                                        }
                                    } else {
                                        // Reaching the end of the data before "-->" makes the
                                        // whole call return false.
                                        logError("Your comment is malformed. Reached end before proper closing tag found");
                                        return false;
                                    }
                                }
                                while (step == 2) {
                                    if (pos < data.length) {
                                        if (data[pos] == '>') {
                                            step++;
                                            pos++;
                                        } else {
                                            step = 0;
                                        }
                                    } else {
                                        logError("Your comment is malformed. Reached end before proper closing tag found");
                                        return false;
                                    }
                                }
                            } else {
                                logError("Your comment is malformed. Reached end before proper closing tag found");
                                return false;
                            }
                        } while (step != 3);
                    }
                } else {
                    // Reached by "<!>" and by comments whose tag bytes are five or fewer, such as
                    // "<!-->" with tag bytes "!-->".
                    logError("Your comment is malformed");
                    return false;
                }
            } else if (tagBytes[0] == '/') {
                //This is a closing element; ignore since parsing logic will take care of it
            } else if ((tagBytes[0] >= 'A' && tagBytes[0] <= 'Z') || (tagBytes[0] >= 'a' && tagBytes[0] <= 'z')) {
                //Ok, this is where the fun begins; found element tag lets first get the element name
                int i = 0;
                //-------------------------------------------------
                while (!(isSpace(tagBytes[i])
                        || tagBytes[i] == '/'
                        || tagBytes[i] == '>') && i < tagBytes.length) {
                    i++;
                }

                // The name runs up to the first whitespace, '/' or '>', and the kept '>' always
                // ends the scan: "br/>" gives "br" and "a x=\"1\">" gives "a".
                name = substring(tagBytes, 0, i);

                //-------------------------------------------------
                boolean selfClose = false;

                //Parse attributes
                if (qCount > 0) {
                    // Every parsed pair uses one unquoted '=', so these slots suffice; qCount is
                    // then reused as the write index.
                    attrNames = new String[qCount];
                    attrValues = new String[qCount];
                    qCount = 0;

                    // Each pass reads one name="value" pair or stops at '>' or '/>'; whitespace
                    // between pairs is optional after a closing quote.
                    while (true) {
                        //Check for end of parsing
                        while (isSpace(tagBytes[i]) && i < tagBytes.length) {
                            i++;
                        }

                        if (!((tagBytes[i] >= 'A' && tagBytes[i] <= 'Z')
                                || (tagBytes[i] >= 'a' && tagBytes[i] <= 'z'))) {
                            //If not start of an attribute then check for / or >
                            if (tagBytes[i] == '/') {
                                // A '/' must be followed by the final '>', with only spaces
                                // allowed between, so <a x="1" /> is self-closing; any other byte
                                // after the '/' makes the call return false.
                                if (i < tagBytes.length) {
                                    i++;
                                }
                                //Skip all spaces up until we reach >
                                while (tagBytes[i] == ' ' && i < tagBytes.length) {
                                    i++;
                                }
                                if (tagBytes[i] == '>') {
                                    //Found a self closing tag
                                    selfClose = true;
                                    break;
                                } else {
                                    logError("SYNTAX - / must be ultimately followed by > in element - <"
                                            + bytesToString(tagBytes));
                                    return false;
                                }
                            } else if (tagBytes[i] == '>') {
                                // A plain '>' ends the attributes, and the element may still have
                                // content.
                                break;
                            } else {
                                // Any other first byte of an attribute name, such as the digit in
                                // <a 1x="2">, makes the call return false.
                                logError("SYNTAX - Attribute name must start with letter in element - <"
                                        + bytesToString(tagBytes));
                                return false;
                            }
                        }
                        //Attribute starts with a letter; parse it
                        end = i;
                        //Parse attrib name
                        while (!(isSpace(tagBytes[end])
                                || tagBytes[end] == '=') && end < tagBytes.length) {
                            end++;
                        }

                        // The name runs from its first letter to whitespace or '=', so data-x="1"
                        // gives the name "data-x".
                        attrNames[qCount] = substring(tagBytes, i, end);

                        //Advance to equal sign
                        while (isSpace(tagBytes[end]) && end < tagBytes.length) {
                            end++;
                        }

                        // Whitespace is allowed around '=', but a name not followed by '=' fails,
                        // as "x" does in <a x y="1">.
                        if (tagBytes[end] != '=') {
                            logError("SYNTAX - Expecting '=' after attribute name '"
                                    + attrNames[qCount] + "' in element - <" + bytesToString(tagBytes));
                            return false;
                        }

                        if (end < tagBytes.length) {
                            end++;
                        }

                        //Advance to opening quote
                        while (isSpace(tagBytes[end]) && end < tagBytes.length) {
                            end++;
                        }

                        // Values must be quoted with ' or "; x=1 makes the call return false.
                        if (!(tagBytes[end] == '"' || tagBytes[end] == '\'')) {
                            logError("SYNTAX - Expecting open quotes after equals sign for attrib name '"
                                    + attrNames[qCount] + "' in element - <" + bytesToString(tagBytes));
                            return false;
                        }

                        // The value ends only at the same quote kind, so x='say "hi"' gives say
                        // "hi".
                        boolean singleQuote = tagBytes[end] == '\'';

                        //Skip opening quote
                        if (end < tagBytes.length) {
                            end++;
                        }

                        i = end;
                        //Find closing quote
                        while (!(tagBytes[i] == ((singleQuote) ? '\'' : '"')) && i < tagBytes.length) {
                            i++;
                        }

                        // Stored without its quotes and without any entity decoding.
                        attrValues[qCount] = substring(tagBytes, end, i);

                        //Skip closing quote
                        if (i < tagBytes.length) {
                            i++;
                        }

                        //Avoid indexOutOfRange on tagbytes; ensure there is still data
                        if (i >= tagBytes.length) {
                            logError("SYNTAX - Reached inconclusive end of tag in element - <"
                                    + bytesToString(tagBytes));
                            return false;
                        }

                        // Counted only once complete, so a failed pair never raises attrCount.
                        qCount++;
                        attrCount++;
                    }
                } else {
                    //Skip ahead to / or >
                    while (!(tagBytes[i] == '/' || tagBytes[i] == '>') && i < tagBytes.length) {
                        i++;
                    }

                    // With no '=' in the tag, everything after the name up to '/' or '>' is
                    // skipped, so <a hidden> is accepted and nothing is stored. Both <br/> and <br
                    // /> are self-closing, while <a x/y> returns false because 'y' follows the
                    // '/'.
                    if (tagBytes[i] == '/') {
                        if (i < tagBytes.length) {
                            i++;
                        }
                        //Skip all spaces up until we reach >
                        while (tagBytes[i] == ' ' && i < tagBytes.length) {
                            i++;
                        }
                        if (tagBytes[i] == '>') {
                            //Found a self closing tag
                            selfClose = true;
                        } else {
                            logError("SYNTAX - / must be ultimately followed by > in element - <"
                                    + bytesToString(tagBytes));
                            return false;
                        }
                    }
                }

                if (!selfClose) {
                    //Find the matching closing tag; everything before it is the element's content
                    int start = pos;
                    // The search below reuses variables: qMode is the byte index, qCount the index
                    // of the '<' of the tag being examined (-1 when there is none), i the number
                    // of bytes of this element's name matched so far, and whithinAttr marks a tag
                    // that began with "</".
                    end = -1;
                    qCount = -1;
                    foundTag = false;
                    whithinAttr = false;
                    String name = this.name;
                    byte[] check = name.getBytes();
                    i = 0;
                    // Nesting depth of elements with the same name
                    int depth = 1;
                    // Set while passing the attributes of a nested element with the same name;
                    // quote holds the open quote of a value, or 0
                    boolean inAttrs = false;
                    byte quote = 0;
                    // Example for name "a" with "<a>x</a></a>" after the opening tag: "<a>" raises
                    // depth to 2, the first "</a>" lowers it to 1, and the second lowers it to 0,
                    // ending the search with end at its '<', so the content is "<a>x</a>".
                    for (qMode = pos; qMode < data.length; qMode++) {
                        if (!foundTag) {
                            if (data[qMode] == '<') {
                                foundTag = true;
                                qCount = qMode;
                            }
                        } else if (inAttrs) {
                            // Quotes are tracked so a '/' or '>' inside a value of the nested tag
                            // does not end it.
                            if (quote != 0) {
                                if (data[qMode] == quote) {
                                    quote = 0;
                                }
                            } else if (data[qMode] == '"' || data[qMode] == '\'') {
                                quote = data[qMode];
                            } else if (data[qMode] == '/' || data[qMode] == '>') {
                                // Only an element that is not self-closing adds depth
                                if (data[qMode] == '>') {
                                    depth++;
                                }
                                inAttrs = false;
                                foundTag = false;
                                qCount = -1;
                                i = 0;
                            }
                        } else {
                            //Trigger saw forward slash
                            if (whithinAttr && data[qMode] == '/') {
                                // A second '/' in a tag that already began with "</" makes the
                                // whole call return false.
                                logError("SYNTAX - multiple / found in closing tag for - <" + bytesToString(tagBytes));
                                return false;
                            } else if (data[qMode] == '/') {
                                if (i > 0) {
                                    // A '/' after the name ends a self-closing element, which adds
                                    // no depth
                                    foundTag = false;
                                    qCount = -1;
                                    i = 0;
                                } else {
                                    // Only a '/' met before any name byte marks a closing tag; "<
                                    // /a>" counts too, because spaces before the name are ignored.
                                    whithinAttr = true;
                                }
                            } else if (data[qMode] == '>') {
                                if (whithinAttr) {
                                    // A closing tag counts only after the full name matched;
                                    // "</ab>" never closes "a", because 'b' drops the tag first.
                                    if (i >= check.length) {
                                        depth--;
                                        if (depth == 0) {
                                            // end is the index of this closing tag's '<', so the
                                            // content stops just before it.
                                            end = qCount;
                                            break;
                                        }
                                    }
                                    qCount = -1;
                                    i = 0;
                                    foundTag = false;
                                    whithinAttr = false;
                                } else {
                                    // An opening tag with exactly this name and no attributes,
                                    // such as "<a>", nests another element of the same name.
                                    if (i >= check.length) {
                                        depth++;
                                    }
                                    foundTag = false;
                                    qCount = -1;
                                    i = 0;
                                    whithinAttr = false;
                                }
                            } else if (isSpace(data[qMode])) {
                                // After some name bytes, whitespace either drops a shorter,
                                // different name or, after the full name in an opening tag, enters
                                // its attributes; in a closing tag such as "</a >" it is skipped.
                                if (i > 0) {
                                    if (i < check.length) {
                                        whithinAttr = false;
                                        foundTag = false;
                                        qCount = -1;
                                        i = 0;
                                    } else if (!whithinAttr) {
                                        inAttrs = true;
                                    }
                                }
                            } else {
                                // Each further byte must continue this element's name; a mismatch,
                                // or any byte after the full name as in "<ab>" for "a", drops the
                                // tag. Both branches act the same.
                                if (whithinAttr) {
                                    if (i < check.length) {
                                        if (data[qMode] == check[i]) {
                                            i++;
                                        } else {
                                            i = 0;
                                            qCount = -1;
                                            foundTag = false;
                                            whithinAttr = false;
                                        }
                                    } else {
                                        whithinAttr = false;
                                        foundTag = false;
                                        qCount = -1;
                                        i = 0;
                                    }
                                } else {
                                    if (i < check.length) {
                                        if (data[qMode] == check[i]) {
                                            i++;
                                        } else {
                                            i = 0;
                                            qCount = -1;
                                            foundTag = false;
                                            whithinAttr = false;
                                        }
                                    } else {
                                        whithinAttr = false;
                                        foundTag = false;
                                        qCount = -1;
                                        i = 0;
                                    }
                                }
                            }
                        }
                    }

                    // Running out of data before depth reaches 0 makes the call return false, as
                    // with "<a><a></a>".
                    if (end == -1) {
                        logError("SYNTAX - missing closing tag for - <" + bytesToString(tagBytes));
                        return false;
                    } else {
                        // Set even for "<a></a>", where innerBytes is empty and a child parser
                        // finds no elements.
                        hasChildren = true;
                        innerBytes = new byte[end - start];
                        for (i = 0; i < innerBytes.length; i++) {
                            innerBytes[i] = data[i + start];
                        }
                    }
                    // Resume after the closing tag's '>', so nested elements are reached only
                    // through child().
                    pos = qMode;
                    pos++;
                } else {
                    // A self-closing element has no content, and pos stays just after its '>'.
                    hasChildren = false;
                }
                return true;
            } else {
                // Any other first byte, such as the digit in "<1>" or the second '<' of "<<a>",
                // makes the call return false.
                logError("SYNTAX - Element name must start with letter - <" + bytesToString(tagBytes));
                return false;
            }
        }
    }

    /**
     * Builds a parser over the current element's content, or returns null for a self-closing
     * element, before any element, or after a failed next(); this parser's position is unchanged.
     */
    public final XmlParser child() {
        if (hasChildren) {
            return new XmlParser(innerBytes);
        } else {
            return null;
        }
    }

    /**
     * Keeps returning the last element's name even after next() has returned false.
     */
    public final String getName() {
        if (hasData) {
            return name;
        } else {
            return "";
        }
    }

    /**
     * Returns the raw bytes between the tags, nested markup included, decoded with the default
     * charset: "x<b/>" for <a>x<b/></a>, and "" for a self-closing element.
     */
    public final String getContent() {
        if (hasChildren) {
            return bytesToString(innerBytes);
        } else {
            return "";
        }
    }
}
