package com.taltevik.jcq.communication.protocol;

import com.taltevik.jcq.common.client.ClientType;
import com.taltevik.jcq.communication.core.CommunicationSystemConfig;
import com.taltevik.jcq.communication.exception.CommunicationUnitException;
import com.taltevik.jcq.protocol.RequestCode;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communication unit util, for creating and decode the communication unit.
 * 
 */
public class CommunicationUnitUtils {
	private static final Logger logger = LoggerFactory.getLogger(CommunicationUnitUtils.class.getName());
	private static AtomicInteger requestNumberSeed = new AtomicInteger(0);
	private static final int MAX_DECODE_BODY_LEN = getMaskOfInt(CommunicationSystemConfig.frameMaxLength);

	/**
	 * Returns an all-ones mask with one bit per significant bit of number, e.g. 1000 (10 bits)
	 * gives 1023. Non-positive input gives 0, which would turn every body length into 0.
	 */
	private static int getMaskOfInt(int number) {
		if (number <= 0) {
			return 0;
		}
		int result = 0;
		for (;;) {
			if (number > 0) {
				number = (number >>= 1);
				result = (result << 1) + 1;
			} else {
				break;
			}
		}

		logger.info("getMaskOfInt return result is : {}", result);
		return result;
	}

	/**
	 * Returns a new request number.
	 * 
	 */
	public static int createNewRequestNumber() {
		// Starts at 1 and wraps to negative values after Integer.MAX_VALUE.
		return requestNumberSeed.incrementAndGet();
	}

	/**
	 * Create the heartbeat communication units.
	 * 
	 */
	public static CommunicationUnit createHeartbeatRequestCommunicationUnit() {
		CommunicationUnit cu = new CommunicationUnit();
		cu.setRequestNumber(createNewRequestNumber());
		cu.setCode(RequestCode.HEART_BEAT);
		cu.setClientType(ClientType.JAVA);
		cu.setCommunicationType(CommunicationType.SYNC_REQUEST);
		return cu;
	}

	/**
	 * Create the request communication units.
	 * 
	 * @param requestCode
	 *            request code
	 * @param clientType
	 *            client type
	 * @param communicationType
	 *            communication type
	 * @return communication units
	 */
	public static CommunicationUnit createRequestCommunicationUnit(short requestCode, ClientType clientType,
			CommunicationType communicationType) {
		CommunicationUnit cu = new CommunicationUnit();
		cu.setRequestNumber(createNewRequestNumber());
		cu.setCode(requestCode);
		cu.setClientType(clientType);
		cu.setCommunicationType(communicationType);
		return cu;
	}

	/**
	 * Create the response communication units.
	 * 
	 * @param responseCode
	 *            response code
	 * @param communicationType
	 *            communication type
	 * @return communication units
	 */
	public static CommunicationUnit createResponseCommunicationUnit(short responseCode,
			CommunicationType communicationType) {
		// Request number stays -1 and client type stays null, so encoding throws until a client
		// type is set.
		CommunicationUnit cu = new CommunicationUnit();
		cu.setCode(responseCode);
		cu.setCommunicationType(communicationType);
		return cu;
	}

	/**
	 * Create the response communication units.
	 * 
	 * @param requestNumber
	 *            request number
	 * @param responseCode
	 *            response code
	 * @param communicationType
	 *            communication type
	 */
	public static CommunicationUnit createResponseCommunicationUnit(int requestNumber, short responseCode,
			CommunicationType communicationType) {
		CommunicationUnit cu = new CommunicationUnit();
		cu.setRequestNumber(requestNumber);
		cu.setCode(responseCode);
		cu.setCommunicationType(communicationType);
		return cu;
	}

	/**
	 * Decode byte array to communication units.
	 * 
	 * @param originData
	 *            original data
	 * @return CommunicationUnit
	 * @throws CommunicationUnitException
	 */
	public static CommunicationUnit decodeFromByteArray(byte[] originData) throws CommunicationUnitException {
		ByteBuffer byteBuffer = ByteBuffer.wrap(originData);
		return decodeFromByteBuffer(byteBuffer);
	}

	/**
	 * Decode byteBuffer to communication units.
	 * 
	 * @param byteBuffer
	 *            byteBuffer data
	 * @return CommunicationUnit
	 * @throws CommunicationUnitException
	 */
	public static CommunicationUnit decodeFromByteBuffer(ByteBuffer byteBuffer) throws CommunicationUnitException {
		// Frame layout is a 4-byte body length, the 8-byte header, then the body. The buffer
		// position must be at the length field.
		int oriBodyLength = byteBuffer.getInt();
		// The length is not compared to frameMaxLength, only cut to the mask's bits, e.g. with
		// mask 1023 a length of 1030 reads as 6.
		int bodyLength = oriBodyLength & MAX_DECODE_BODY_LEN;

		byte[] headerData = new byte[CommunicationUnit.HEADER_LENGTH_IN_BYTE];
		byteBuffer.get(headerData);

		CommunicationUnit cu = decodeHeaderFromByteArray(headerData);

		byte[] bodyData = null;
		// A zero body length leaves data null, matching encode2ByteBuffer, which writes 0 for null
		// data.
		if (bodyLength > 0) {
			bodyData = new byte[bodyLength];
			byteBuffer.get(bodyData);
		}
		cu.setData(bodyData);
		return cu;
	}

	/**
	 * Decode requests to the pooled buffer.
	 */
	public static CommunicationUnit decodeRequestToPoolBuffer(ByteBuffer byteBuffer) throws CommunicationUnitException {
		int oriBodyLength = byteBuffer.getInt();
		int bodyLength = oriBodyLength & MAX_DECODE_BODY_LEN;

		byte[] headerData = new byte[CommunicationUnit.HEADER_LENGTH_IN_BYTE];
		byteBuffer.get(headerData);

		CommunicationUnit cu = decodeHeaderFromByteArray(headerData);
		if (bodyLength > 0) {
			// Only request bodies are copied into a pooled buffer; all other bodies get a plain
			// array. This requires a known communication type code.
			if (CommunicationType.isRequest(cu.getCommunicationType().getCode())) {
				ByteBuffer body = CommunicationUnit.getPooledByteBuffer(bodyLength);
				// The limit is narrowed so put copies exactly the body. Afterwards the source
				// limit stays at the body's end, with the position there too.
				byteBuffer.limit(byteBuffer.position() + bodyLength);
				body.put(byteBuffer);
				// Makes the copied body readable from 0 to bodyLength.
				body.flip();
				cu.setPooledBufferRequest(body);
			} else {
				byte[] bodyData = new byte[bodyLength];
				byteBuffer.get(bodyData);
				cu.setData(bodyData);
			}
		}
		return cu;
	}

	/**
	 * Decode the header of communication units.
	 */
	public static CommunicationUnit decodeHeaderFromByteArray(byte[] headerArray) throws CommunicationUnitException {
		// Only arrays shorter than 8 are rejected; longer ones decode their first 8 bytes. Unknown
		// type codes decode to null rather than failing.
		if (headerArray.length < 8) {
			throw new CommunicationUnitException(
					String.format("The header byte array's length is invalid, length: %d", headerArray.length));
		}

		CommunicationUnit cu = new CommunicationUnit();
		ByteBuffer headerBuffer = ByteBuffer.wrap(headerArray);

		cu.setCommunicationType(CommunicationType.valueOf(headerBuffer.get()));
		cu.setClientType(ClientType.valueOf(headerBuffer.get()));
		cu.setCode(headerBuffer.getShort());
		cu.setRequestNumber(headerBuffer.getInt());
		return cu;
	}

	/**
	 * Returns a byte buffer from a communication unit.
	 * 
	 * @param communicationUnit
	 *            communication unit
	 */
	public static ByteBuffer encode2ByteBuffer(CommunicationUnit communicationUnit) {
		// 4 bytes for the length prefix plus header and body, e.g. a 10-byte body gives 22 bytes.
		int length = 4;
		byte[] headerData = communicationUnit.encodeHeader2ByteArray();
		length += headerData.length;
		if (communicationUnit.getData() != null) {
			length += communicationUnit.getData().length;
		}

		ByteBuffer result = ByteBuffer.allocate(length);
		result.putInt(communicationUnit.getData() == null ? 0 : communicationUnit.getData().length);
		result.put(headerData);

		if (communicationUnit.getData() != null) {
			result.put(communicationUnit.getData());
		}

		// Leaves the buffer ready to be read from position 0.
		result.flip();
		return result;
	}
}
