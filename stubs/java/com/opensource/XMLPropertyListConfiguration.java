// Stands in for the app's repackaged plist reader com.opensource.XMLPropertyListConfiguration
// (no artifact is served): a thin adapter over dd-plist (com.googlecode.plist:dd-plist).
package com.opensource;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;

public class XMLPropertyListConfiguration {
    private final NSDictionary dictionary;

    public XMLPropertyListConfiguration(InputStream inputStream) throws IOException {
        NSObject root;
        try {
            root = PropertyListParser.parse(inputStream);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (!(root instanceof NSDictionary)) {
            throw new IOException("plist root is not a dict");
        }
        dictionary = (NSDictionary) root;
    }

    /** The value of a top-level key as text, or null when the key is absent. */
    public String getConfiguration(String key) {
        NSObject value = dictionary.objectForKey(key);
        return value == null ? null : value.toString();
    }
}
