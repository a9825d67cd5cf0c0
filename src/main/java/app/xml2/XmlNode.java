/*
 * Parses XML held as bytes one element at a time, walking forward through the siblings at one
 * level. parseNext finds the next tag from position, skipping declarations, comments and end tags,
 * and reads the element name and quoted attributes. For an element that is not self-closing it
 * finds the matching end tag, keeps the bytes in between as inner text and moves position past
 * that end tag. getChild wraps that inner text in a new node to descend a level, findElement
 * combines parseNext and getChild into a depth-first search, and readIntArray reads each sibling's
 * text as an int.
 */
package app.xml2;

public final class XmlNode {

    /**
     * Set only by setData; while true setData refuses new bytes, so each node parses a single
     * buffer.
     */
    private boolean hasData;
    private byte[] data;
    /**
     * -1 until the first parseNext; afterwards the index in data where the next scan begins.
     */
    private int position;
    /**
     * Trimmed bytes of the last tag, from just after '<' through its '>'.
     */
    private byte[] currentTag;
    private String tagName;
    /**
     * Sized by the '=' signs found outside quotes while scanning the tag.
     */
    private String[] attributeNames;
    private String[] attributeValues;
    /**
     * Bytes between the open tag's '>' and the '<' of the matching end tag.
     */
    private byte[] innerText;
    private boolean hasContent;
    /**
     * Attributes actually read from the current tag; the arrays may be longer.
     */
    private int attributeCount;

    public XmlNode() {
        reset();
    }

    public XmlNode(String xml) {
        reset();
        setData(xml.getBytes());
    }

    private XmlNode(byte[] xml) {
        reset();
        setData(xml);
    }

    /**
     * Copies bytes from start up to but not including end and decodes them with the default
     * charset; start 2, end 5 gives three bytes.
     */
    private static String subBytes(byte data[], int start, int end) {
        int size = end - start;
        byte subset[] = new byte[size];
        for (int i = 0; i < size; i++)
            subset[i] = data[start + i];

        return new String(subset);
    }

    private static void logError(String message) {
        String error = "XmlParser Error: " + message;
    }

    /**
     * Returns false, keeping the old bytes, if data was already set or xml is null.
     */
    private boolean setData(byte[] xml) {
        if (hasData) {
            return false;
        } else {
            data = xml;
            if (data != null) {
                hasData = true;
                return true;
            } else {
                return false;
            }
        }
    }

    private static String bytesToString(byte bytes[]) {
        if (bytes == null)
            return "";
        else
            return new String(bytes);
    }

    private void reset() {
        position = -1;
        data = null;
        hasData = false;
        currentTag = null;
        attributeCount = 0;
        tagName = "";
        innerText = null;
        hasContent = false;
    }

    public final boolean parseNext() {
        if (!hasData)
            return false;
        if (position == -1)
            position = 0;

        // Cleared first, so after a false return getChild gives null and getText gives "".
        hasContent = false;
        attributeCount = 0;
        boolean openTagFlag = false;
        int openTagPos = -1;
        boolean terminatingTagFlag = false;
        int terminatingTagPos = -1;
        boolean isInQuotedSection = false;
        boolean isSingleQuote = false;
        boolean isComment = false;
        int numAttributes = 0;
        // Finds the next '<' (60), then the first '>' (62) outside quotes, counting '=' (61)
        // outside quotes as attributes; in <a x="1>2"> the '>' inside the quotes is passed over.
        do {
            if (terminatingTagFlag || position >= data.length)
                break;
            if (!openTagFlag) {
                if (data[position] == 60) {
                    openTagPos = position;
                    openTagFlag = true;
                    // Quotes in a comment are text, so they hide no '>'
                    isComment = position + 3 < data.length && data[position + 1] == 33 && data[position + 2] == 45 && data[position + 3] == 45;
                }
            } else if (isInQuotedSection) {
                if ((data[position] == 39 && isSingleQuote) || (data[position] == 34 && !isSingleQuote))
                    isInQuotedSection = false;
            } else if (!isComment || data[position] == 62) {
                switch (data[position]) {
                case 61: // '='
                    numAttributes++;
                    break;

                case 34: // '"'
                    isInQuotedSection = true;
                    isSingleQuote = false;
                    break;

                case 39: // '\''
                    isInQuotedSection = true;
                    isSingleQuote = true;
                    break;

                case 62: // '>'
                    terminatingTagFlag = true;
                    terminatingTagPos = position;
                    break;
                }
            }
            // Position ends one past the tag's '>', which is where element content starts.
            position++;
        } while (true);
        // No '<' left means the end of input rather than an error.
        if (openTagPos == -1 && terminatingTagPos == -1)
            return false;
        // A '<' without a later '>' fails as an incomplete tag.
        if (openTagPos < 0 || openTagPos >= terminatingTagPos || terminatingTagPos < 0 || terminatingTagPos > data.length) {
            logError("UNKNOWN - No complete tag found");
            return false;
        }
        // Copies the bytes after '<' through '>'; for "<a b='1'>" the tag is "a b='1'>", 8 bytes.
        byte newTagData[] = new byte[terminatingTagPos - openTagPos];
        for (int i = 1; i < (terminatingTagPos - openTagPos) + 1; i++)
            newTagData[i - 1] = data[i + openTagPos];

        if (newTagData.length > 0) {
            // TRIM
            int j = 0;
            byte tempBytes[] = newTagData;
            if (tempBytes.length > 0)
                do {
                    // Leading space, tab, newline, carriage return and NUL are dropped; the loop
                    // below does the same from the end.
                    if (tempBytes[j] != 32 && tempBytes[j] != 10 && tempBytes[j] != 13 && tempBytes[j] != 9 && tempBytes[j] != 0)
                        break;
                    j++;
                } while (true);
            int k;
            for (k = tempBytes.length - 1; tempBytes[k] == 32 || tempBytes[k] == 10 || tempBytes[k] == 13 || tempBytes[k] == 9 || tempBytes[k] == 0; k--)
                ;
            k++;
            if (j == k || j > k || k > tempBytes.length || j < 0) {
                tempBytes = null;
            } else {
                byte tempArr[] = new byte[k - j];
                for (int l = 0; l < k - j; l++)
                    tempArr[l] = tempBytes[l + j];

                tempBytes = tempArr;
            }
            newTagData = tempBytes;
        }
        currentTag = newTagData;
        int i = 0;
        // '<?' instructions such as the XML declaration are skipped by parsing on from the current
        // position.
        if (currentTag[i] == 63)
            return parseNext();
        if (currentTag[i] == 33) {
            // Declarations other than comments, such as a doctype, are skipped.
            if (currentTag.length < 3 || currentTag[1] != 45 || currentTag[2] != 45)
                return parseNext();
            // If the scanned tag already ends in "--" plus '>', the comment is complete; otherwise
            // its '>' lay inside the comment and the loop below looks for "-->" further on.
            if (currentTag.length > 5) {
                if (currentTag[currentTag.length - 1] == 62 && currentTag[currentTag.length - 2] == 45 && currentTag[currentTag.length - 3] == 45)
                    return parseNext();
                int j = 0;
                // j counts consecutive '-' bytes; '>' after two of them ends the comment and
                // resumes parsing, and any other byte sets j back to 0.
                do {
                    if (j == 0) {
                        while (position < data.length && data[position] != 45)
                            position++;
                        if (position < data.length) {
                            if (data[position] == 45) {
                                j++;
                                position++;
                            }
                            continue;
                        }
                        logError("Your comment is malformed. Reached end before proper closing tag found");
                        return false;
                    }
                    if (j == 1) {
                        if (position < data.length) {
                            if (data[position] == 45) {
                                j++;
                                position++;
                            } else {
                                j = 0;
                            }
                            continue;
                        }
                        logError("Your comment is malformed. Reached end before proper closing tag found");
                        return false;
                    }
                    if (j == 2) {
                        if (position < data.length) {
                            if (data[position] == 62) {
                                position++;
                                return parseNext();
                            }
                            j = 0;
                            continue;
                        }
                        logError("Your comment is malformed. Reached end before proper closing tag found");
                        return false;
                    }
                } while (true);
            } else {
                logError("Your comment is malformed");
                return false;
            }
        }
        // A '</' tag reached here is skipped; the end tags of parsed elements are passed by the
        // search below.
        if (currentTag[i] == 47)
            return parseNext();
        // The name must start with an ASCII letter, so a leading digit or '_' fails the parse.
        if ((currentTag[i] < 65 || currentTag[i] > 90) && (currentTag[i] < 97 || currentTag[i] > 122)) {
            logError("SYNTAX - Element name must start with letter - <" + bytesToString(currentTag));
            return false;
        }
        // The element name ends at whitespace, '/' or '>'.
        for (i = 0; currentTag[i] != 32 && currentTag[i] != 9 && currentTag[i] != 10 && currentTag[i] != 13 && currentTag[i] != 47 && currentTag[i] != 62 && i < currentTag.length; i++)
            ;
        tagName = subBytes(currentTag, 0, i);
        boolean isLocalClose = false;
        // Without any '=' the tag is only checked for a closing '/'; otherwise the name="value"
        // pairs are read one by one.
        if (numAttributes > 0) {
            attributeNames = new String[numAttributes];
            attributeValues = new String[numAttributes];
            numAttributes = 0;
            do {
                if ((currentTag[i] == 32 || currentTag[i] == 9 || currentTag[i] == 10 || currentTag[i] == 13) && i < currentTag.length) {
                    i++;
                    continue;
                }
                if ((currentTag[i] < 65 || currentTag[i] > 90) && (currentTag[i] < 97 || currentTag[i] > 122)) {
                    // '/' followed by optional spaces and '>' marks a self-closing tag such as <b
                    // x='1'/>.
                    if (currentTag[i] == 47) {
                        if (i < currentTag.length)
                            i++;
                        for (; currentTag[i] == 32 && i < currentTag.length; i++)
                            ;
                        if (currentTag[i] == 62) {
                            isLocalClose = true;
                            break;
                        }
                        logError("SYNTAX - / must be ultimately followed by > in element - <" + bytesToString(currentTag));
                        return false;
                    }
                    // '>' ends the attribute list of an open tag; any other non-letter is a syntax
                    // error.
                    if (currentTag[i] != 62) {
                        logError("SYNTAX - Attribute name must start with letter in element - <" + bytesToString(currentTag));
                        return false;
                    }
                    isLocalClose = false;
                    break;
                }
                int equalsLocation = i;
                // The attribute name ends at a space or '=', so spaces around '=' are allowed.
                for (; currentTag[equalsLocation] != 32 && currentTag[equalsLocation] != 61 && equalsLocation < currentTag.length; equalsLocation++)
                    ;
                attributeNames[numAttributes] = subBytes(currentTag, i, equalsLocation);
                for (; currentTag[equalsLocation] == 32 && equalsLocation < currentTag.length; equalsLocation++)
                    ;
                if (currentTag[equalsLocation] != 61) {
                    logError("SYNTAX - Expecting '=' after attribute name '" + attributeNames[numAttributes] + "' in element - <" + bytesToString(currentTag));
                    return false;
                }
                if (equalsLocation < currentTag.length)
                    equalsLocation++;
                for (; currentTag[equalsLocation] == 32 && equalsLocation < currentTag.length; equalsLocation++)
                    ;
                if (currentTag[equalsLocation] != 34 && currentTag[equalsLocation] != 39) {
                    logError("SYNTAX - Expecting open quotes after equals sign for attrib name '" + attributeNames[numAttributes] + "' in element - <" + bytesToString(currentTag));
                    return false;
                }
                // The value ends at the next quote of the same kind, so the other kind may occur
                // inside; title="it's" yields it's.
                boolean valueInSingleQuotes = currentTag[equalsLocation] == 39;
                if (equalsLocation < currentTag.length)
                    equalsLocation++;
                i = equalsLocation;
                for (; (currentTag[i] != 34 || valueInSingleQuotes) && (currentTag[i] != 39 || !valueInSingleQuotes) && i < currentTag.length; i++)
                    ;
                attributeValues[numAttributes] = subBytes(currentTag, equalsLocation, i);
                if (i < currentTag.length)
                    i++;
                // After the closing quote, at least the tag's '>' must remain.
                if (i >= currentTag.length) {
                    logError("SYNTAX - Reached inconclusive end of tag in element - <" + bytesToString(currentTag));
                    return false;
                }
                numAttributes++;
                attributeCount++;
            } while (true);
        } else {
            for (; currentTag[i] != 47 && currentTag[i] != 62 && i < currentTag.length; i++)
                ;
            if (currentTag[i] == 47) {
                if (i < currentTag.length)
                    i++;
                for (; currentTag[i] == 32 && i < currentTag.length; i++)
                    ;
                if (currentTag[i] != 62) {
                    logError("SYNTAX - / must be ultimately followed by > in element - <" + bytesToString(currentTag));
                    return false;
                }
                isLocalClose = true;
            }
        }
        // For an element that is not self-closing, data is scanned from the end of the open tag
        // for its end tag. elementOpenTagOffset is the nesting depth of same-named elements,
        // matchedLength counts the name bytes matched after '<' or '</', and twofoldClose marks a
        // '</'. An open tag of the same name deepens the count and an end tag lowers it; at zero,
        // that end tag's '<' ends the inner text. E.g. for <a><a>x</a></a> the outer element's
        // text is <a>x</a>.
        if (!isLocalClose) {
            int contentStart = position;
            int matchedLength = 0;
            boolean seekingCloseTag = false;
            byte tagEncoding[] = tagName.getBytes();
            int elementOpenTagOffset = 0;
            int closeTagPosition = -1;
            int innerTextEnd = -1;
            boolean twofoldClose = false;
            elementOpenTagOffset++;
            seekingCloseTag = false;
            int l;
            for (l = position; l < data.length; l++)
                if (!seekingCloseTag) {
                    if (data[l] == 60) {
                        seekingCloseTag = true;
                        closeTagPosition = l;
                    }
                } else if (twofoldClose && data[l] == 47) {
                    logError("SYNTAX - multiple / found in closing tag for - <" + bytesToString(currentTag));
                    return false;
                } else if (data[l] == 47) {
                    if (l == closeTagPosition + 1) {
                        twofoldClose = true;
                    } else {
                        // A '/' later in a tag marks it self-closing, so it neither opens nor closes.
                        matchedLength = 0;
                        closeTagPosition = -1;
                        seekingCloseTag = false;
                        twofoldClose = false;
                    }
                } else if (data[l] == 62) {
                    if (twofoldClose) {
                        if (matchedLength >= tagEncoding.length) {
                            elementOpenTagOffset--;
                            if (elementOpenTagOffset == 0) {
                                innerTextEnd = closeTagPosition;
                                break;
                            }
                        }
                        closeTagPosition = -1;
                        matchedLength = 0;
                        seekingCloseTag = false;
                        twofoldClose = false;
                    } else {
                        elementOpenTagOffset = matchedLength < tagEncoding.length ? elementOpenTagOffset : elementOpenTagOffset + 1;
                        closeTagPosition = -1;
                        matchedLength = 0;
                        seekingCloseTag = false;
                        twofoldClose = false;
                    }
                } else if (data[l] == 32) {
                    if (matchedLength > 0 && matchedLength < tagEncoding.length) {
                        twofoldClose = false;
                        closeTagPosition = -1;
                        seekingCloseTag = false;
                        matchedLength = 0;
                    } else if (matchedLength == tagEncoding.length && !twofoldClose) {
                        // A full name followed by a space is complete, so its attributes keep the match.
                        matchedLength++;
                    }
                } else if (twofoldClose) {
                    if (matchedLength < tagEncoding.length && data[l] == tagEncoding[matchedLength]) {
                        matchedLength++;
                    } else {
                        matchedLength = 0;
                        closeTagPosition = -1;
                        seekingCloseTag = false;
                        twofoldClose = false;
                    }
                } else if (matchedLength > tagEncoding.length || (matchedLength < tagEncoding.length && data[l] == tagEncoding[matchedLength])) {
                    matchedLength++;
                } else {
                    // A byte that breaks the name, as 'b' in <ab> inside an element a, abandons
                    // this tag.
                    matchedLength = 0;
                    closeTagPosition = -1;
                    seekingCloseTag = false;
                    twofoldClose = false;
                }

            // Reaching the end of data without the matching end tag fails the parse.
            if (innerTextEnd == -1) {
                logError("SYNTAX - missing closing tag for - <" + bytesToString(currentTag));
                return false;
            }
            hasContent = true;
            byte content[] = new byte[innerTextEnd - contentStart];
            for (int m = 0; m < content.length; m++)
                content[m] = data[m + contentStart];

            innerText = content;
            // Position moves one past the end tag's '>', so the next call reads the following
            // sibling.
            position = l + 1;
        } else {
            hasContent = false;
        }
        return true;
    }

    /**
     * Returns a new node that parses the inner text from its beginning; null for a self-closing
     * element or after a false parseNext.
     */
    public final XmlNode getChild() {
        if (hasContent)
            return new XmlNode(innerText);
        else
            return null;
    }

    public final String getName() {
        if (hasData)
            return tagName;
        else
            return "";
    }

    /**
     * Searches depth-first in document order: each element is tested by name, and a non-matching
     * one has its children searched before the next sibling. It consumes the parse position of
     * root and of each node searched, so root cannot be searched again from the start; null when
     * nothing matches.
     */
    public static XmlNode findElement(XmlNode root, String tagName) {
        while (root != null && root.parseNext())
            if (root.getName().compareTo(tagName) == 0)
                return root;
            else {
                XmlNode element2 = findElement(root.getChild(), tagName);
                if (element2 != null)
                    return element2;
            }
        return null;
    }

    /**
     * Returns the raw inner text, with child markup kept and entities not expanded; for
     * <a><b>1</b></a> it is <b>1</b>.
     */
    public final String getText() {
        if (hasContent) {
            return bytesToString(innerText);
        } else {
            return "";
        }
    }

  /**
   * Reads the inner text of each element at this level as an int; null gives an empty array, and
   * text that is not a plain integer, including a self-closing element's "", makes
   * Integer.parseInt throw.
   */
  public static int[] readIntArray(XmlNode reader)
  {
    if (reader == null) {
      return new int[0];
    }
    int[] buffer = new int[10];
    int count = 0;
    while (reader.parseNext())
    {
      // Grows by doubling, so the 11th value moves 10 slots into 20.
      if (count == buffer.length)
      {
        int[] temp = new int[buffer.length * 2];
        for (int i = 0; i < buffer.length; i++) {
          temp[i] = buffer[i];
        }
        buffer = temp;
      }
      buffer[(count++)] = Integer.parseInt(reader.getText());
    }
    // Trims to the count; when the buffer is exactly full, as with 10 or 20 values, it is returned
    // as is.
    if (count < buffer.length)
    {
      int[] exact = new int[count];
      for (int i = 0; i < count; i++) {
        exact[i] = buffer[i];
      }
      return exact;
    }
    return buffer;
  }
}
