// Stand-in for com.snappydb.SnappydbException (the SnappyDB store): every store failure, a missing key too.
package com.snappydb;

public class SnappydbException extends Exception {

	public SnappydbException(String message) {
		super(message);
	}

	public SnappydbException(Throwable cause) {
		super(cause);
	}
}
