package com.taltevik.jcq.communication.protocol;

/**
 * Communication response's result.
 * 
 */
public enum CommunicationResponseType {
	/** 
	 * Success.
	 */
	SUCCESS((short) 0),
	/** 
	 * Server's unknown error.
	 */
	SYSTEM_ERROR((short) 1001),
	/** 
	 * Server is too busy to handle this request.
	 */
	SYSTEM_BUSY((short) 1002),
	/** 
	 * Transaction failed.
	 */
	TRANSACTION_FAILED((short) 1003),
	/** 
	 * Request code not supported.
	 */
	REQUEST_CODE_NOT_SUPPORTED((short) 1004);

	private short code;

	CommunicationResponseType(short code) {
		this.code = code;
	}

	/**
	 * Look up the type by its code, or null if no type matches.
	 * 
	 */
	public static CommunicationResponseType valueOf(short code) {
		// Linear scan over all constants. Codes are distinct, so the first match is the only
		// match. An unknown code returns null rather than throwing, so callers must check.
		for (CommunicationResponseType communicationResponseType : CommunicationResponseType.values()) {
			if (communicationResponseType.getCode() == code) {
				return communicationResponseType;
			}
		}
		return null;
	}

	/**
	 * Get the response code.
	 */
	public short getCode() {
		return code;
	}
}
