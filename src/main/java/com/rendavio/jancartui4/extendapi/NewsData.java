package com.rendavio.jancartui4.extendapi;

import java.util.ArrayList;

/**
 * One page of results from get_news. objects stays null if parsing stopped before it.
 */
public class NewsData {

    /**
     * Each count stays 0 until parsing sets it.
     */
    public int count;
    public int currentPage;
    public int pages;
    public ArrayList<NewsObject> objects;
}
