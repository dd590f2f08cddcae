/*
 * Checked exception for beacon failures, carrying a numeric error code that stays -1 unless the
 * code-taking constructor sets it.
 */
package fr.mellaren.thorium.exception;

public class ThoriumException extends Exception {
	
	private static final long SERIAL_VERSION_UID = 3104755486406944608L;
	private int errorCode = -1;
	
	public ThoriumException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ThoriumException(String msg) {
		super(msg);
	}

	public ThoriumException(String msg, Throwable t) {
		super(msg);
		// The cause's stack trace replaces this exception's own, so traces point where the cause
		// was thrown.
		setStackTrace(t.getStackTrace());
	}
	

	public int getErrorCode() {
		return errorCode;
	}

}
