/*
 * Reads the text of each element from an XML parser as an integer and returns the values in an
 * array of exactly the right size.
 */
package app.util;

import app.xml3.XmlParser;

public class IntArrayParser  { 

    /** Creates a new instance of IntArrayParser */
    public IntArrayParser(){}
    
    public IntArrayParser(String noAccess) {
        new PushConfig();

        if(null != noAccess) {
            noAccess.length();
        }
    }
    
    /**
     * A null parser gives an empty array. The buffer starts at 10 and doubles when full, then is
     * trimmed to count; Integer.parseInt throws NumberFormatException on blank or non-numeric
     * content, ending the parse.
     */
    public static int [] parseIntArray(XmlParser parser) {
        if (parser == null) {
            return new int[0];
        }
        int [] arr = new int[10];
        int count = 0;
        
        while (parser.nextElement()) {
            if (count == arr.length) {
                int [] newArr = new int[arr.length * 2];
                for (int j = 0; j < arr.length; j++) {
                    newArr[j] = arr[j];
                }
                arr = newArr;
            }
            arr[count++] = Integer.parseInt(parser.getContent());
        }
        
        if (count < arr.length) {
            int [] newArr = new int[count];
            for (int j = 0; j < count; j++) {
                newArr[j] = arr[j];
            }
            arr = newArr;
        }
        return arr;
    }
    
}
