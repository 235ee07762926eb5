package com.main.scanner;

/**
 * The server's last reply to a status check: its status ("OK" when the server is online) and the
 * message it carries.
 */
public class Barcode {
	private String status;
	private String msg;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
