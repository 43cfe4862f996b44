// Stand-in for the modified smack library (org.jivesoftware.smack) the app was written against:
// the exception connect() and login() throw.
package org.jivesoftware.smack;

public class XMPPException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}
}
