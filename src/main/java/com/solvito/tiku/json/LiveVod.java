/*
 * One download record, whose two fields start as the empty string.
 */
package com.solvito.tiku.json;

/**
 * 录制件的下载记录（数据库中的一行）
 */
public class LiveVod {
	public String status = "";
	public String localPath = "";
}
