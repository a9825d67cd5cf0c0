/*
 * Parses XML held in a byte array one element at a time at a single nesting level. parseNext scans
 * from the saved position to the next start tag, passing over declarations, comments and closing
 * tags, and reads the name and quoted attributes. For an element that is not self-closing, it
 * finds the matching closing tag, copies the bytes in between as content, and moves position past
 * that tag to reach the next sibling. getChildParser wraps that content in a new parser one level
 * down, and findElement uses both for a depth-first search.
 */
package app.xml4;

public final class XmlParser
{
    private boolean hasInput;
    private byte[] input;
    /**
     * Index of the next byte to scan; -1 until the first parseNext, and kept between calls so each
     * call resumes after the previous element.
     */
    private int position;
    /**
     * Text of the last tag found, without its '<' but ending with its '>', which the name and
     * attribute loops use as a stopping byte.
     */
    private byte[] currentTag;
    private int attributeCount;
    private String tagName;
    private String[] attributeNames;
    private String[] attributeValues;
    private byte[] content;
    private boolean hasContent;

    public XmlParser()
    {
        reset();
    }

    /**
     * Bytes come from String.getBytes in the platform default charset, and substring decodes them
     * back with the same default.
     */
    public XmlParser(String xmlData)
    {
        reset();
        setInput(xmlData.getBytes());
    }

    // Constructor
    private XmlParser(byte[] xmlData)
    {
        reset();
        setInput(xmlData);
    }

    // Find element with matching tag name.
    public static XmlParser findElement(XmlParser parent, String name)
    {
        XmlParser childElement;
        // Pre-order search: each element at this level is compared by exact, case-sensitive name
        // before its content is searched, then the search moves on to the next sibling. The parser
        // returned is the one positioned on the match, which may be a child parser. For
        // '<a><b>x</b></a>' and name 'b', 'a' fails, then the child parser over '<b>x</b>' finds
        // 'b' and is returned. The search advances parent's position.
        while (parent != null && parent.parseNext()) {
            if (parent.getTagName().compareTo(name) == 0) {
                // Element had matching name - return object.
                return parent;
            }
            childElement = findElement(parent.getChildParser(), name);
            if (childElement != null) {
                return childElement;
            }
        }
        return null;
    }

    /**
     * endIdx is exclusive.
     */
    private static String substring(byte[] buffer, int startIdx, int endIdx) {
        byte[] tempBuffer = new byte[endIdx - startIdx];
        for (int i = 0; i < tempBuffer.length; i++) {
            tempBuffer[i] = buffer[startIdx + i];
        }
        return new String(tempBuffer);
    }

    private static boolean isSpace(byte b)
    {
        // Whitespace here is space, line feed, carriage return (13) and tab (9).
        return b == ' ' || b == '\n' || b == 13 || b == 9;
    }

    private static void logError(String message)
    {
        // The message is built but not output anywhere.
        String text = "XmlParser Error: " + message;
    }

    // Set data for parsing.
    private boolean setInput(byte[] input)
    {
        // Input is accepted only once per parser; a later array or a null one is refused, and
        // false is returned.
        if (hasInput) {
            // XMLParser already has data. Exit.
            return false;
        } else {
            this.input = input;
            if (this.input != null) {
                hasInput = true;
                return true;
            } else {
                return false;
            }
        }
    }

    private static String bytesToText(byte[] bytes)
    {
        if (bytes == null) {
            return "";
        } else {
            return new String(bytes);
        }
    }

    private void reset()
    {
        position = -1;
        input = null;
        hasInput = false;

        currentTag = null;
        attributeCount = 0;
        tagName = "";
        content = null;
        hasContent = false;
    }

    public final boolean parseNext()
    {
        // Each pass finds one tag. A pass that meets a declaration, comment or closing tag ends
        // with continue, which in this do-while(true) starts the next pass from the advanced
        // position.
        do {
            if (!hasInput) {
                return false;
            }

            if (position == -1) {
                position = 0;
            }

            // tempFrom and tempTo mark the '<' and '>' of the tag found; equalsCount counts '='
            // outside quotes and later sizes the attribute arrays.
            int index, tempFrom = -1, tempTo = -1, equalsCount = 0;
            boolean tagFound = false, foundOpeningTag = false, inQuote = false, singleQuotes = false, comment = false;
            hasContent = false;
            attributeCount = 0;

            // A '>' inside a quoted value does not end the tag, so '<a t="x>y">' ends at its last
            // '>'.
            while (position < input.length && !tagFound) {
                if (!foundOpeningTag) {
                    if (input[position] == '<') {
                        tempFrom = position;
                        foundOpeningTag = true;
                        // Quotes in a comment are text, so they hide no '>'
                        comment = position + 3 < input.length && input[position + 1] == '!' && input[position + 2] == '-' && input[position + 3] == '-';
                    }
                } else if (inQuote) {
                    if ((input[position] == '\'' && singleQuotes) || (input[position] == '\"' && !singleQuotes)) {
                        inQuote = false;
                    }
                } else if (!comment || input[position] == '>') {
                    switch (input[position]) {
                        case '=':
                            equalsCount++;
                            break;
                        case '\"':
                            inQuote = true;
                            singleQuotes = false;
                            break;
                        case '\'':
                            inQuote = true;
                            singleQuotes = true;
                            break;
                        case '>':
                            tempTo = position;
                            tagFound = true;
                            break;
                    }
                }
                position++;
            }

            // No '<' left means the input is used up, which is the normal end; a '<' without a
            // closing '>' is an error. Both return false, so callers cannot tell them apart.
            if (tempFrom == -1 && tempTo == -1) {
                return false;
            } else if (tempFrom < 0 || tempFrom >= tempTo || tempTo < 0 || tempTo > input.length) {
                logError("UNKNOWN - No complete tag found");
                return false;
            }

            // The copy runs from the byte after '<' through the '>' itself, so '<a>' at 0..2 gives
            // the two bytes 'a>', and the last byte is always '>'.
            byte[] tag = new byte[tempTo - tempFrom];
            for (index = 1; index < tempTo - tempFrom + 1; index++) {
                tag[index - 1] = input[index + tempFrom];
            }

            index = 0;

            // Leading whitespace and zero bytes are dropped, e.g. '< a>' becomes 'a>'; the
            // trailing trim stops at once on the final '>'.
            if (tag.length > 0) { // Trim space
                for (; tag[index] == ' ' || tag[index] == '\n' || tag[index] == 13 || tag[index] == 9 || tag[index] == 0; index++);
                int size = tag.length - 1;
                for (; tag[size] == ' ' || tag[size] == '\n' || tag[size] == 13 || tag[size] == 9 || tag[size] == 0; size--);
                size++;

                if (index == size || index > size || size > tag.length || index < 0) {
                    tag = null;
                } else {
                    byte[] tempTag = new byte[size - index];
                    for (int n = 0; n < size - index; n++) {
                        tempTag[n] = tag[index + n];
                    }
                    tag = tempTag;
                }
            }

            currentTag = tag;
            index = 0;

            // 63 is '?', so declarations such as '<?xml ...?>' are passed over; 33 is '!'.
            if (currentTag[0] == 63) {
                // XML declaration (Ignore)
                continue;
            } else if (currentTag[0] == 33) {
                // Comment: skip ahead past the closing "-->"
                if (currentTag.length > 2 && (currentTag[1] != 45 || currentTag[2] != 45)) {
                    // Document type declaration or character data section (Ignore)
                    continue;
                } else if (currentTag.length > 5) {
                    // 45 is '-'. In comment mode the scan stops at the first '>', so a tag ending
                    // in '-->' holds the whole comment. '<!-- a > b -->' stops at 'a >' instead,
                    // and the loop below reads on from position to the real end.
                    if (currentTag[currentTag.length - 1] == 62 && currentTag[currentTag.length - 2] == 45 && currentTag[currentTag.length - 3] == 45) {
                        continue;
                    }

                    // endCtr counts '-' bytes seen in a row: at 0 it looks for a '-', at 1 it
                    // needs a second one, and at 2 it needs '>'. For '-->' the count goes 1, 2,
                    // then '>' ends the comment with position just past it, while any other byte
                    // sends the count back to 0.
                    int endCtr = 0;

                    while (true) {
                        if (endCtr == 0) {
                            while (position < input.length && input[position] != '-') {
                                position++;
                            }
                            if (position >= input.length) {
                                logError("Your comment is malformed. Reached end before proper closing tag found");
                                return false;
                            }
                            if (input[position] == '-') {
                                endCtr++;
                                position++;
                            }
                        } else if (endCtr == 1) {
                            if (position < input.length) {
                                if (input[position] == '-') {
                                    endCtr++;
                                    position++;
                                } else {
                                    endCtr = 0;
                                }
                            } else {
                                logError("Your comment is malformed. Reached end before proper closing tag found");
                                return false;
                            }
                        } else if (endCtr == 2) {
                            if (position < input.length) {
                                if (input[position] == '>') {
                                    position++;
                                    break;
                                }
                                endCtr = 0;
                            } else {
                                logError("Your comment is malformed. Reached end before proper closing tag found");
                                return false;
                            }
                        }
                    }
                } else {
                    // Reached for a '!' tag of five bytes or fewer that is not a declaration, e.g.
                    // '<!-->' gives '!-->'.
                    logError("Your comment is malformed");
                    return false;
                }
                continue;
            }

            // 47 is '/'. A closing tag seen here is passed over, since an element's own closing
            // tag is skipped together with its content.
            if (currentTag[0] == 47) {
                // Closing tag (Ignore)
                continue;
            } else {
                // An element name must start with an ASCII letter (65-90 is A-Z, 97-122 is a-z);
                // anything else is an error.
                if ((currentTag[0] >= 65 && currentTag[0] <= 90) || (currentTag[0] >= 97 && currentTag[0] <= 122)) {
                    boolean selfClosing = false;

                    // The name ends at the first whitespace, slash or greater-than sign.
                    for (; (!isSpace(currentTag[index]) && currentTag[index] != '/' && currentTag[index] != '>' && index < currentTag.length); index++);

                    // The loop above stops at the final '>' at the latest, so the name runs from
                    // index 0 up to the first whitespace, '/' or '>'.
                    tagName = substring(currentTag, 0, index);

                    // With no '=' outside quotes the tag has no attributes, and any other text
                    // before '/' or '>' is passed over.
                    if (equalsCount <= 0) {
                        // No attributes present
                        for (; currentTag[index] != '/' && currentTag[index] != '>' && index < currentTag.length; index++);
                        // A '/' makes the element self-closing, but only if spaces and then '>'
                        // follow it.
                        if (currentTag[index] == '/') {
                            selfClosing = true;
                            if (index < currentTag.length) {
                                index++;
                            }

                            for (; currentTag[index] == ' ' && index < currentTag.length; index++);
                            if (currentTag[index] != '>') {
                                logError("SYNTAX - / must be ultimately followed by > in element - <" + bytesToText(currentTag));
                                return false;
                            }
                        }
                    } else {
                        // Attribute names found
                        attributeNames = new String[equalsCount];
                        // One slot per '=' counted outside quotes, so an '=' inside a quoted value
                        // takes no slot.
                        attributeValues = new String[equalsCount];
                        int attribIteration = 0;

                        while (true) {
                            // Each pass skips one whitespace byte, reads one whole name="value"
                            // pair, or ends at '/' or '>'.
                            if (isSpace(currentTag[index]) && index < currentTag.length) {
                                index++;
                            } else if ((currentTag[index] >= 65 && currentTag[index] <= 90) || (currentTag[index] >= 97 && currentTag[index] <= 122)) {
                                // A name runs from its first letter to whitespace or '='.
                                // Whitespace may surround the '=', and the value must be in
                                // matching quotes, e.g. 'id = "7"' stores id and 7. Values are
                                // kept as written, with no entity decoding.
                                int pos = index;
                                for (; !isSpace(currentTag[pos]) && currentTag[pos] != '=' && pos < currentTag.length; pos++);
                                attributeNames[attribIteration] = substring(currentTag, index, pos);
                                for (; isSpace(currentTag[pos]) && pos < currentTag.length; pos++);

                                if (currentTag[pos] != '=') {
                                    logError("SYNTAX - Expecting '=' after attribute name '" + attributeNames[attribIteration] + "' in element - <" + bytesToText(currentTag));
                                    return false;
                                }
                                if (pos < currentTag.length) {
                                    pos++;
                                }
                                for (; isSpace(currentTag[pos]) && pos < currentTag.length; pos++);

                                if (currentTag[pos] == 34 || currentTag[pos] == '\'') {
                                    // surrounded is true for single quotes, and the value ends at
                                    // the next quote of the same kind.
                                    boolean surrounded = (currentTag[pos] == '\'');
                                    if (pos < currentTag.length) {
                                        pos++;
                                    }
                                    index = pos;
                                    for (; currentTag[index] != (surrounded ? '\'' : '\"') && index < currentTag.length; index++);
                                    attributeValues[attribIteration] = substring(currentTag, pos, index);

                                    if (index < currentTag.length) {
                                        index++;
                                    }
                                    // At least the final '>' must remain after the closing quote.
                                    if (index >= currentTag.length) {
                                        logError("SYNTAX - Reached inconclusive end of tag in element - <" + bytesToText(currentTag));
                                        return false;
                                    }
                                } else {
                                    logError("SYNTAX - Expecting open quotes after equals sign for attrib name '" + attributeNames[attribIteration] + "' in element - <" + bytesToText(currentTag));
                                    return false;
                                }

                                attribIteration++;
                                attributeCount++;
                            } else if (currentTag[index] == '/') {
                                selfClosing = true;
                                if (index < currentTag.length) {
                                    index++;
                                }

                                for (; currentTag[index] == ' ' && index < currentTag.length; index++);
                                if (currentTag[index] != '>') {
                                    logError("SYNTAX - / must be ultimately followed by > in element - <" + bytesToText(currentTag));
                                    return false;
                                }
                                break;
                            } else if (currentTag[index] == '>') {
                                selfClosing = false;
                                break;
                            } else {
                                logError("SYNTAX - Attribute name must start with letter in element - <" + bytesToText(currentTag));
                                return false;
                            }
                        }
                    }

                    // The scan from position counts nested elements with the same name so that the
                    // matching closing tag is found. depth starts at 1, each full opening tag of
                    // that name adds 1, each closing tag of that name subtracts 1, and 0 marks the
                    // match. nameAt holds the '<' of the tag being read, and matched counts the
                    // name bytes that agree so far.
                    if (!selfClosing) {
                        // Search for the matching closing tag, tracking nesting depth.
                        int startTagFrom = position, startTagTo = -1, nameAt = -1, matched = 0, depth = 1;
                        boolean insideTag = false, insideClosing = false, inAttributes = false;
                        byte quote = 0;

                        byte[] tagBytes = tagName.getBytes();
                        int end;

                        // For '<a><a>x</a></a>' the scan starts at 3. The '<a>' at 3 raises depth
                        // to 2, the '</a>' at 7 lowers it to 1, and the '</a>' at 11 lowers it to
                        // 0. startTagTo is then 11, content is '<a>x</a>', and position becomes
                        // 15, the end of input.
                        for (end = position; end < input.length; end++) {
                            if (inAttributes) {
                                // Attributes of a nested element with the same name; quoted
                                // values are passed over whole.
                                if (quote != 0) {
                                    if (input[end] == quote) {
                                        quote = 0;
                                    }
                                } else if (input[end] == '\"' || input[end] == '\'') {
                                    quote = input[end];
                                } else if (input[end] == '/' || input[end] == '>') {
                                    // Only an element that is not self-closing adds depth.
                                    if (input[end] == '>') {
                                        depth++;
                                    }
                                    nameAt = -1;
                                    matched = 0;
                                    insideTag = false;
                                    inAttributes = false;
                                }
                            } else if (insideTag) {
                                // A second '/' after the one that began a closing tag is an error.
                                if (insideClosing && input[end] == '/') {
                                    logError("SYNTAX - multiple / found in closing tag for - <" + bytesToText(currentTag));
                                    return false;
                                }
                                if (input[end] == '/') {
                                    if (matched > 0) {
                                        // A slash after the name marks a self-closing element,
                                        // which adds no depth.
                                        nameAt = -1;
                                        matched = 0;
                                        insideTag = false;
                                    } else {
                                        insideClosing = true;
                                    }
                                } else if (input[end] == '>') {
                                    // Only a full name match counts: a closing tag lowers depth
                                    // and an opening one raises it. Either way the tag is done,
                                    // and the state is cleared for the next '<'.
                                    if (insideClosing) {
                                        if (matched >= tagBytes.length) {
                                            depth--;
                                            if (depth == 0) {
                                                // startTagTo is the '<' of the closing tag, so the
                                                // content stops before it.
                                                startTagTo = nameAt;
                                                break;
                                            }
                                        }
                                    } else if (matched >= tagBytes.length) {
                                        depth++;
                                    }
                                    nameAt = -1;
                                    matched = 0;
                                    insideTag = false;
                                    insideClosing = false;
                                } else if (isSpace(input[end])) {
                                    // Whitespace in the middle of a name ends the match, so a longer
                                    // name that starts with this one does not count.
                                    if (matched > 0 && matched < tagBytes.length) {
                                        nameAt = -1;
                                        matched = 0;
                                        insideTag = false;
                                        insideClosing = false;
                                    } else if (matched >= tagBytes.length && !insideClosing) {
                                        // Whitespace after the full name of an opening tag starts
                                        // its attributes.
                                        inAttributes = true;
                                    }
                                } else if (matched < tagBytes.length && input[end] == tagBytes[matched]) {
                                    matched++;
                                } else {
                                    // Any other byte, including one past the full name as in
                                    // '<ab>' when looking for 'a', abandons the tag, so other
                                    // names never change depth.
                                    nameAt = -1;
                                    matched = 0;
                                    insideTag = false;
                                    insideClosing = false;
                                }
                            } else if (input[end] == '<') {
                                insideTag = true;
                                nameAt = end;
                            }
                        }

                        // Reaching the end of input without a matching closing tag is an error and
                        // returns false.
                        if (startTagTo == -1) {
                            logError("SYNTAX - missing closing tag for - <" + bytesToText(currentTag));
                            return false;
                        } else {
                            hasContent = true;
                            content = new byte[startTagTo - startTagFrom];
                            for (int c = 0; c < content.length; c++) {
                                content[c] = input[c + startTagFrom];
                            }
                            // Moving past the closing '>' lets the next parseNext reach the next
                            // sibling rather than this element's children.
                            position = end;
                            position++;
                        }
                    } else {
                        hasContent = false;
                    }

                    // True means tagName, and content when hasContent is set, describe the element
                    // just found.
                    return true;
                }

                logError("SYNTAX - Element name must start with letter - <" + bytesToText(currentTag));
                return false;
            }
        } while (true);
    }

    public final XmlParser getChildParser()
    {
        if (hasContent) {
            return new XmlParser(content);
        }
        return null;
    }

    public final String getTagName()
    {
        if (!hasInput) {
            return "";
        }
        return tagName;
    }

    // Returns the raw content of the current element
    public final String getContent()
    {
        // Nested tags are included as written; a self-closing element gives an empty string.
        if (hasContent) {
            return bytesToText(content);
        }
        return "";
    }
}
