/*
 * Plain holder for one news item, filled by NewsManager.newsParser.
 */
package com.rendavio.jancartui4.extendapi;

public class NewsObject {
	
	public int 		id;
	public String 	name;
	public String 	category;
	public String 	date;
	public String 	newsDetail;
	public String 	imageUrl;
	
}
