/*
 * Data holder for a content page with its id, title and body text.
 */
package com.rendavio.jancartapi.Model;

public class JCPage {
    public int pageId;          // page_id
    public String title;        // title
    public String content;      // content
}
