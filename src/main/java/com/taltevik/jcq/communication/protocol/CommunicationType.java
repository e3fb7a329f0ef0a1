/*
 * Maps each communication type to a one-byte wire code and sorts codes into requests and
 * responses. Requests use codes 0 to 2 and responses 3 to 5 in matching order, so
 * getResponseByRequest and getRequestByResponse convert between them by adding or subtracting 3.
 * Every lookup goes through valueOf, which returns null for an unknown byte; for such a byte both
 * isRequest and isResponse give false.
 */
package com.taltevik.jcq.communication.protocol;

/**
 * Communication type.
 * 
 */
public enum CommunicationType {
	/**
	 * one way request
	 */
	ONE_WAY_REQUEST((byte) 0),
	/**
	 * synchronous request
	 */
	SYNC_REQUEST((byte) 1),
	/**
	 * asynchronous request
	 */
	ASYNC_REQUEST((byte) 2),
	/**
	 * one way response
	 */
	ONE_WAY_RESPONSE((byte) 3),
	/**
	 * synchronous response
	 */
	SYNC_RESPONSE((byte) 4),
	/**
	 * asynchronous response
	 */
	ASYNC_RESPONSE((byte) 5);

	private byte code;

	CommunicationType(byte code) {
		this.code = code;
	}

	/**
	 * Look up the type by its code, or null if no type matches.
	 * 
	 */
	public static CommunicationType valueOf(byte code) {
		// Scans all six constants in declaration order and returns the first whose code matches.
		for (CommunicationType communicationType : CommunicationType.values()) {
			if (communicationType.getCode() == code) {
				return communicationType;
			}
		}
		return null;
	}

	public static boolean isRequest(byte code) {
		CommunicationType communicationType = valueOf(code);
		if (communicationType == null) {
			return false;
		}

		if (communicationType == ONE_WAY_REQUEST || communicationType == SYNC_REQUEST
				|| communicationType == ASYNC_REQUEST) {
			return true;
		}

		return false;
	}

	public static boolean isResponse(byte code) {
		CommunicationType communicationType = valueOf(code);
		if (communicationType == null) {
			return false;
		}

		if (communicationType == ONE_WAY_RESPONSE || communicationType == SYNC_RESPONSE
				|| communicationType == ASYNC_RESPONSE) {
			return true;
		}

		return false;
	}

	public static CommunicationType getResponseByRequest(CommunicationType request) {
		if (isResponse(request.getCode())) {
			return request;
		}
		// Example: SYNC_REQUEST has code 1, and 1 + 3 gives 4, which is SYNC_RESPONSE.
		return valueOf((byte)(request.getCode() + 3));
	}

	public static CommunicationType getRequestByResponse(CommunicationType response) {
		if (isRequest(response.getCode())) {
			return response;
		}
		// Example: ASYNC_RESPONSE has code 5, and 5 - 3 gives 2, which is ASYNC_REQUEST.
		return valueOf((byte)(response.getCode() - 3));
	}

	/**
	 * Get communication type code.
	 * 
	 */
	public byte getCode() {
		return code;
	}
}
