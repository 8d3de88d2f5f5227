/*
 * Stand-in for the Gensee SDK (not served by any registry): the download states that
 * LiveDownloadService reads and writes.
 */
package com.gensee.download;

public enum VodDownLoadStatus {
	WAIT(0), BEGIN(1), START(2), STOP(3), FINISH(4), FAILED(5), DENY(6);

	private final int status;

	VodDownLoadStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
