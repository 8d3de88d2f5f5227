/*
 * Stand-in for the Gensee SDK (not served by any registry): one entry of the download list.
 * The stand-in server has no catalogue, so the nick name is the served file's name.
 */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	final String downLoadId;
	final String nickName;
	int nStatus = VodDownLoadStatus.WAIT.getStatus();
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId, String nickName) {
		this.downLoadId = downLoadId;
		this.nickName = nickName;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return nickName;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
