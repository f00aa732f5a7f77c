package com.braretro.wxsdk.entity;

import java.io.Serializable;

/**
 * One image ad of the wx fragments, passed in their arguments under "params": the image, the page
 * a click opens, and the two small overlay images.
 */
public class ParamInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String image_src;
	public String click_url;
	public String ad_logo;
	public String ad_icon;
}
