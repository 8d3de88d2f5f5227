/*
 * Its public fields, named like getters, describe one download; it is Serializable so that a list
 * of them can travel as an Intent extra.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * 随广播传递的下载列表项
 */
public class VodDownEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
