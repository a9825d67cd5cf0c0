/*
 * Pulls elements one at a time out of a byte array of XML text, each instance walking a single
 * nesting level. nextElement advances pos past the next element, skipping processing instructions,
 * declarations, comments and closing tags, and captures the element's name and quoted attributes.
 * For an element that is not self-closing, it also copies the bytes up to its matching end tag as
 * content. getChild wraps that content in a new parser for the level below, and findElement
 * combines nextElement and getChild for a depth-first search by name.
 */
package app.xml3;

public final class XmlParser {

    /**
     * Set once setData accepts a non-null array; until then nextElement returns false at once.
     */
    private boolean loaded;
    private byte[] data;
    /**
     * -1 before the first scan, otherwise the index in data where the next nextElement call
     * resumes.
     */
    private int pos;
    private byte[] tag;
    /**
     * Number of attribute pairs filled for the current element; attrNames and attrValues are sized
     * by the '=' count of the first pass instead.
     */
    private int attrCount;
    private String tagName;
    private String[] attrNames;
    private String[] attrValues;
    private byte[] content;
    /**
     * True only after a start tag that is not self-closing; content then holds the raw bytes
     * between the start and end tags.
     */
    private boolean hasContent;

    /**
     * A parser built this way never receives data, so nextElement on it returns false.
     */
    public XmlParser() {
        reset();
    }

    public XmlParser(String s) {
        reset();
        // Encodes with the platform default charset, the same one used later for nameBytes and the
        // strings read back.
        setData(s.getBytes());
    }

    private XmlParser(byte[] bytes) {
        reset();
        // The array is held as given, not copied; getChild passes the parent's content array here.
        setData(bytes);
    }

    // searches the elements of this level and, depth first, their children
    public static XmlParser findElement(XmlParser parser, String name) {
        XmlParser found;
        // The parser passed in is advanced while it is searched, so a second call on it continues
        // after the element found instead of starting over.
        while (parser != null && parser.nextElement()) {
            if (parser.getName().compareTo(name) == 0) {
                return parser;
            }
            // For "<a><b/></a>" and name "b", the top level returns "a", which doesn't match, so
            // the search goes into a parser over "<b/>" and returns that child parser.
            found = findElement(parser.getChild(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Copies bytes from start up to, but not including, end; equal bounds give an empty string.
     */
    private static String rangeToString(byte[] bytes, int start, int end) {
        int length = end - start;
        byte[] range = new byte[length];
        for (int i = 0; i < length; i++) {
            range[i] = bytes[start + i];
        }
        return new String(range);
    }

    private static void logError(String message) {
        String text = "XmlParser Error: " + message;
    }

    /**
     * Whitespace here is space, LF, CR and tab.
     */
    private static boolean isSpace(byte b) {
        return b == 32 || b == 10 || b == 13 || b == 9;
    }

    /**
     * Data is accepted only once: when already loaded, or when given null, this returns false.
     */
    private boolean setData(byte[] bytes) {
        if (this.loaded) {
            return false;
        } else {
            this.data = bytes;
            if (this.data != null) {
                this.loaded = true;
                return true;
            } else {
                return false;
            }
        }
    }

    private static String toText(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            return new String(bytes);
        }
    }

    private void reset() {
        this.pos = -1;
        this.data = null;
        this.loaded = false;
        this.tag = null;
        this.attrCount = 0;
        this.tagName = "";
        this.content = null;
        this.hasContent = false;
    }

    public final boolean nextElement() {
        // Each pass of the labelled loop handles one tag. Skipped tags continue scan to the next
        // one, only an element start tag returns true, and errors and the end of data return
        // false.
        scan:
        while (this.loaded) {
            if (this.pos == -1) {
                this.pos = 0;
            }

            boolean tagClosed = false;
            this.hasContent = false;
            this.attrCount = 0;
            boolean inTag = false;
            int equalsCount = 0;
            boolean singleQuoted = false;
            int tagStart = -1;
            int tagEnd = -1;
            boolean inQuotes = false;
            boolean comment = false;

            // This pass only locates the '<' and the '>' that ends the tag, passing over a '>'
            // inside a quoted value, and counts '=' outside quotes. For "<a x=\"1>2\">", tagEnd is
            // the final '>' and equalsCount is 1. Inside a comment only '>' is examined, so the
            // first '>' after "<!--" ends the pass.
            while (this.pos < this.data.length && !tagClosed) {
                if (!inTag) {
                    if (this.data[this.pos] == 60) {
                        tagStart = this.pos;
                        inTag = true;
                        // Quotes in a comment are text, so they hide no '>'
                        comment = this.pos + 3 < this.data.length && this.data[this.pos + 1] == 33 && this.data[this.pos + 2] == 45 && this.data[this.pos + 3] == 45;
                    }
                } else if (inQuotes) {
                    if (this.data[this.pos] == 39 && singleQuoted || this.data[this.pos] == 34 && !singleQuoted) {
                        inQuotes = false;
                    }
                } else if (!comment || this.data[this.pos] == 62) {
                    switch (this.data[this.pos]) {
                        case 34:
                            inQuotes = true;
                            singleQuoted = false;
                            break;
                        case 39:
                            inQuotes = true;
                            singleQuoted = true;
                            break;
                        case 61:
                            equalsCount++;
                            break;
                        case 62:
                            tagEnd = this.pos;
                            tagClosed = true;
                            break;
                        default:
                            break;
                    }
                }

                ++this.pos;
            }

            // No '<' remains, which is the normal end of iteration at this level.
            if (tagStart == -1 && tagEnd == -1) {
                return false;
            }
            // A '<' was found but no closing '>' followed it.
            if (tagStart < 0 || tagStart >= tagEnd || tagEnd < 0 || tagEnd > this.data.length) {
                logError("UNKNOWN - No complete tag found");
                return false;
            }

            // Copies the bytes after '<' up to and including '>'. For "<a x=\"1\">" tagBytes is "a
            // x=\"1\">", of length tagEnd - tagStart.
            byte[] tagBytes = new byte[tagEnd - tagStart];
            for (int i = 1; i < tagEnd - tagStart + 1; ++i) {
                tagBytes[i - 1] = this.data[i + tagStart];
            }

            // trim surrounding whitespace
            int start = 0;
            // Because tagBytes always ends with '>', the backward loop stops at once, and only
            // leading whitespace or NUL, as in "< a>", is removed.
            if (tagBytes.length > 0) {
                for (; tagBytes[start] == 32 || tagBytes[start] == 10 || tagBytes[start] == 13 || tagBytes[start] == 9 || tagBytes[start] == 0; ++start) {
                }

                int end;
                for (end = tagBytes.length - 1; tagBytes[end] == 32 || tagBytes[end] == 10 || tagBytes[end] == 13 || tagBytes[end] == 9 || tagBytes[end] == 0; --end) {
                }

                if (start != ++end && start <= end && end <= tagBytes.length && start >= 0) {
                    byte[] trimmed = new byte[end - start];
                    for (int i = 0; i < end - start; ++i) {
                        trimmed[i] = tagBytes[start + i];
                    }
                    tagBytes = trimmed;
                } else {
                    tagBytes = null;
                }
            }

            this.tag = tagBytes;
            int index = 0;
            // A '?' tag, such as an XML declaration, is skipped.
            if (this.tag[0] == 63) {
                continue;
            }
            if (this.tag[0] == 33) {
                // A declaration that is not a comment, such as a doctype, is skipped.
                if (this.tag.length > 2 && (this.tag[1] != 45 || this.tag[2] != 45)) {
                    continue;
                }
                // If the tag already ends with "-->", the whole comment lay inside it and is
                // skipped. Otherwise the first-pass '>' was comment text, so data is searched from
                // pos for the real end.
                if (this.tag.length > 5) {
                    if (this.tag[this.tag.length - 1] == 62 && this.tag[this.tag.length - 2] == 45 && this.tag[this.tag.length - 3] == 45) {
                        continue;
                    }

                    // skip ahead to the closing "-->" of the comment
                    int dashes = 0;
                    while (true) {
                        if (dashes == 0) {
                            while (this.pos < this.data.length && this.data[this.pos] != 45) {
                                ++this.pos;
                            }
                            if (this.pos < this.data.length) {
                                if (this.data[this.pos] == 45) {
                                    ++dashes;
                                    ++this.pos;
                                }
                                continue;
                            }
                            logError("Your comment is malformed. Reached end before proper closing tag found");
                            return false;
                        }
                        if (dashes == 1) {
                            if (this.pos < this.data.length) {
                                if (this.data[this.pos] == 45) {
                                    ++dashes;
                                    ++this.pos;
                                    continue;
                                }
                                dashes = 0;
                                continue;
                            }
                            logError("Your comment is malformed. Reached end before proper closing tag found");
                            return false;
                        }
                        if (dashes == 2) {
                            if (this.pos < this.data.length) {
                                if (this.data[this.pos] == 62) {
                                    ++this.pos;
                                    continue scan;
                                }
                                dashes = 0;
                                continue;
                            }
                            logError("Your comment is malformed. Reached end before proper closing tag found");
                            return false;
                        }
                    }
                }
                // A '!' tag of five bytes or fewer that was not skipped as a declaration, such as
                // "<!-->", ends here.
                logError("Your comment is malformed");
                return false;
            }
            // The end tag of an element returned with content is passed over by the content scan
            // below, so one seen here is skipped.
            if (this.tag[0] == 47) {
                continue;
            }
            if (this.tag[0] >= 65 && this.tag[0] <= 90 || this.tag[0] >= 97 && this.tag[0] <= 122) {
                // The name ends at whitespace, '/' or '>'.
                for (; !isSpace(this.tag[index]) && this.tag[index] != 47 && this.tag[index] != 62 && index < this.tag.length; ++index) {
                }
                // Scans of tag from here on read tag[index] before testing index and rely on the
                // trailing '>' to stop them. For "<item id=\"3\">" the name is "item".
                this.tagName = rangeToString(this.tag, 0, index);
                boolean selfClosing;
                // Attribute parsing runs only if the first pass counted an '='; without one, the
                // tag is only checked for a self-closing '/'.
                if (equalsCount > 0) {
                    this.attrNames = new String[equalsCount];
                    this.attrValues = new String[equalsCount];
                    int attr = 0;
                    while (true) {
                        if (isSpace(this.tag[index]) && index < this.tag.length) {
                            ++index;
                            continue;
                        }
                        // Any byte that isn't an ASCII letter ends the attribute list. '/' must be
                        // followed, after spaces, by '>' to make the tag self-closing; otherwise
                        // only '>' is accepted.
                        if ((this.tag[index] < 65 || this.tag[index] > 90) && (this.tag[index] < 97 || this.tag[index] > 122)) {
                            if (this.tag[index] == 47) {
                                if (index < this.tag.length) {
                                    ++index;
                                }
                                for (; this.tag[index] == 32 && index < this.tag.length; ++index) {
                                }
                                if (this.tag[index] == 62) {
                                    selfClosing = true;
                                    break;
                                }
                                logError("SYNTAX - / must be ultimately followed by > in element - <" + toText(this.tag));
                                return false;
                            }
                            if (this.tag[index] != 62) {
                                logError("SYNTAX - Attribute name must start with letter in element - <" + toText(this.tag));
                                return false;
                            }
                            selfClosing = false;
                            break;
                        }

                        int nameEnd;
                        // The attribute name runs to whitespace or '='; spaces are allowed on both
                        // sides of the '='.
                        for (nameEnd = index; !isSpace(this.tag[nameEnd]) && this.tag[nameEnd] != 61 && nameEnd < this.tag.length; ++nameEnd) {
                        }

                        this.attrNames[attr] = rangeToString(this.tag, index, nameEnd);

                        for (; isSpace(this.tag[nameEnd]) && nameEnd < this.tag.length; ++nameEnd) {
                        }

                        if (this.tag[nameEnd] != 61) {
                            logError("SYNTAX - Expecting '=' after attribute name '" + this.attrNames[attr] + "' in element - <" + toText(this.tag));
                            return false;
                        }

                        if (nameEnd < this.tag.length) {
                            ++nameEnd;
                        }

                        for (; isSpace(this.tag[nameEnd]) && nameEnd < this.tag.length; ++nameEnd) {
                        }

                        // The value must be quoted, and only the same quote closes it, so a='x"y'
                        // gives the value x"y.
                        if (this.tag[nameEnd] != 34 && this.tag[nameEnd] != 39) {
                            logError("SYNTAX - Expecting open quotes after equals sign for attrib name '" + this.attrNames[attr]
                                    + "' in element - <" + toText(this.tag));
                            return false;
                        }

                        boolean singleQuote = this.tag[nameEnd] == 39;
                        if (nameEnd < this.tag.length) {
                            ++nameEnd;
                        }

                        for (index = nameEnd; this.tag[index] != (singleQuote ? 39 : 34) && index < this.tag.length; ++index) {
                        }

                        this.attrValues[attr] = rangeToString(this.tag, nameEnd, index);
                        if (index < this.tag.length) {
                            ++index;
                        }

                        // At least the '>' must remain after the closing quote; a value that runs
                        // to the last byte is an error.
                        if (index >= this.tag.length) {
                            logError("SYNTAX - Reached inconclusive end of tag in element - <" + toText(this.tag));
                            return false;
                        }

                        // attr and attrCount rise together, so attrCount is the number of filled
                        // entries.
                        ++attr;
                        ++this.attrCount;
                    }
                } else {
                    // Without attributes, any bytes after the name up to '/' or '>' are ignored;
                    // "<br />" ends as self-closing.
                    for (; this.tag[index] != 47 && this.tag[index] != 62 && index < this.tag.length; ++index) {
                    }

                    if (this.tag[index] == 47) {
                        if (index < this.tag.length) {
                            ++index;
                        }

                        for (; this.tag[index] == 32 && index < this.tag.length; ++index) {
                        }

                        if (this.tag[index] != 62) {
                            logError("SYNTAX - / must be ultimately followed by > in element - <" + toText(this.tag));
                            return false;
                        }

                        selfClosing = true;
                    } else {
                        selfClosing = false;
                    }
                }

                if (!selfClosing) {
                    // find the matching end tag so an inner tag of the same name is not taken for it
                    int contentStart = this.pos;
                    int contentEnd = -1;
                    boolean inCandidate = false;
                    byte[] nameBytes = this.tagName.getBytes();
                    int scanPos = this.pos;
                    int candidateStart = -1;
                    int matched = 0;
                    boolean slash = false;
                    // Set while passing the attributes of an inner start tag of the same name;
                    // quote holds the open quote of a value, or 0.
                    boolean inAttributes = false;
                    byte quote = 0;
                    // depth counts open elements of this name, starting at 1 for this element, and
                    // contentEnd becomes the '<' of the end tag that brings it to 0. For
                    // "<a><a>x</a></a>" the inner "<a>" raises depth to 2, and the two end tags
                    // lower it to 1 and then 0, so the content is "<a>x</a>".
                    int depth = 1;

                    for (; scanPos < this.data.length; ++scanPos) {
                        // Quoted values are passed over so that a '/' or '>' inside them ends
                        // nothing. '/' marks a self-closing inner tag and adds no depth, while '>'
                        // adds one.
                        if (inAttributes) {
                            // Quoted values are passed over whole.
                            if (quote != 0) {
                                if (this.data[scanPos] == quote) {
                                    quote = 0;
                                }
                            } else if (this.data[scanPos] == 34 || this.data[scanPos] == 39) {
                                quote = this.data[scanPos];
                            } else if (this.data[scanPos] == 47 || this.data[scanPos] == 62) {
                                // Only an inner start tag that is not self-closing adds depth.
                                if (this.data[scanPos] == 62) {
                                    ++depth;
                                }
                                candidateStart = -1;
                                matched = 0;
                                inCandidate = false;
                                inAttributes = false;
                            }
                        } else if (inCandidate) {
                            // Input such as "<//a>" is rejected.
                            if (slash && this.data[scanPos] == 47) {
                                logError("SYNTAX - multiple / found in closing tag for - <" + toText(this.tag));
                                return false;
                            }

                            if (this.data[scanPos] == 47) {
                                if (matched > 0) {
                                    // A '/' after the name ends a self-closing inner tag, which
                                    // adds no depth.
                                    candidateStart = -1;
                                    matched = 0;
                                    inCandidate = false;
                                } else {
                                    slash = true;
                                }
                            } else if (this.data[scanPos] == 62) {
                                if (slash) {
                                    if (matched >= nameBytes.length) {
                                        --depth;
                                        if (depth == 0) {
                                            contentEnd = candidateStart;
                                            break;
                                        }
                                    }

                                    candidateStart = -1;
                                    matched = 0;
                                    inCandidate = false;
                                    slash = false;
                                } else {
                                    // Inner start tags with attributes add depth in the attribute
                                    // branch above.
                                    depth = matched >= nameBytes.length ? depth + 1 : depth;
                                    candidateStart = -1;
                                    matched = 0;
                                    inCandidate = false;
                                    slash = false;
                                }
                            } else if (isSpace(this.data[scanPos])) {
                                // Whitespace in the middle of the name means a different tag, so
                                // the candidate is dropped.
                                if (matched > 0 && matched < nameBytes.length) {
                                    slash = false;
                                    candidateStart = -1;
                                    inCandidate = false;
                                    matched = 0;
                                } else if (matched >= nameBytes.length && !slash) {
                                    // Whitespace after the full name of an inner start tag starts
                                    // its attributes.
                                    inAttributes = true;
                                }
                            } else if (slash) {
                                // Any byte past the name or not equal to it, as in "</ab>" for
                                // "a", drops the candidate.
                                if (matched < nameBytes.length && this.data[scanPos] == nameBytes[matched]) {
                                    ++matched;
                                } else {
                                    matched = 0;
                                    candidateStart = -1;
                                    inCandidate = false;
                                    slash = false;
                                }
                            } else if (matched < nameBytes.length && this.data[scanPos] == nameBytes[matched]) {
                                ++matched;
                            } else {
                                matched = 0;
                                candidateStart = -1;
                                inCandidate = false;
                                slash = false;
                            }
                        } else if (this.data[scanPos] == 60) {
                            inCandidate = true;
                            candidateStart = scanPos;
                        }
                    }

                    if (contentEnd == -1) {
                        logError("SYNTAX - missing closing tag for - <" + toText(this.tag));
                        return false;
                    }

                    this.hasContent = true;
                    // The copy stops before the end tag, so the content holds only the inner
                    // bytes, nested tags included.
                    this.content = new byte[contentEnd - contentStart];

                    for (int i = 0; i < this.content.length; ++i) {
                        this.content[i] = this.data[i + contentStart];
                    }

                    // scanPos stopped on the end tag's '>', so the next call resumes right after
                    // it.
                    this.pos = scanPos;
                    ++this.pos;
                } else {
                    // A self-closing element has no content, so getChild returns null for it.
                    this.hasContent = false;
                }

                return true;
            }
            // A tag starting with any other byte, such as a digit, is an error.
            logError("SYNTAX - Element name must start with letter - <" + toText(this.tag));
            return false;
        }
        return false;
    }

    /**
     * Each call builds a fresh parser at the start of the same content array, which is shared, not
     * copied.
     */
    public final XmlParser getChild() {
        if (this.hasContent) {
            return new XmlParser(this.content);
        } else {
            return null;
        }
    }

    /**
     * Returns the name of the last element found; after nextElement returns false, the previous
     * name stays.
     */
    public final String getName() {
        if (!this.loaded) {
            return "";
        } else {
            return this.tagName;
        }
    }

    /**
     * For "<a><b>1</b></a>" this returns "<b>1</b>"; a self-closing element gives "".
     */
    public final String getContent() {
        if (!this.hasContent) {
            return "";
        } else {
            return toText(this.content);
        }
    }
}
