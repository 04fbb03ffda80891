/*
 * Holder for one video entry, filled by YoutubeManager.youtubeParser from the reply.
 */
package com.rendavio.jancartui4.extendapi;

public class YoutubeObject {
	
	public String 	name;
	public String 	category;
	public String 	videoLength;
	public String 	videoId;
	public String 	videoUrl;
	public String 	imageUrl;
	
}
