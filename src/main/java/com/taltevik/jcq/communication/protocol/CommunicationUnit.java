/*
 * Holds one protocol message: an 8-byte header of communication type, client type, code and
 * request number, plus a body kept either as a byte array or as a pooled ByteBuffer.
 * encodeHeader2ByteArray writes the header fields in the same order that CommunicationUnitUtils
 * reads them back. A static pool of 65536-byte buffers is shared by all instances.
 * getPooledByteBuffer hands buffers out and releasePooledBufferRequest returns a unit's buffer to
 * the pool. The per-unit isReleasePooledRequest flag lets a buffer go back at most once, and after
 * release getPooledBufferRequest yields null.
 */
package com.taltevik.jcq.communication.protocol;

import com.taltevik.jcq.common.client.ClientType;
import com.taltevik.jcq.common.utils.StringBuilderWrapper;
import com.taltevik.jcq.common.utils.StringUtils;
import com.taltevik.jcq.common.utils.ThreadLocalStringBuilderUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Communication unit, the class is containing the data and its heads.
 * 
 */
public class CommunicationUnit implements ICommunicationUnit {
	/**
	 * Stays -1 until a request number is assigned.
	 */
	private int requestNumber = -1;
	private CommunicationType communicationType;
	private ClientType clientType;
	private short code;
	private transient byte[] data;
	private transient ByteBuffer pooledBufferRequest;

	/**
	 * 1 byte type, 1 byte client type, 2 bytes code and 4 bytes request number.
	 */
	public static final int HEADER_LENGTH_IN_BYTE = 8;
	private transient ByteBuffer[] dataByteBuffer;
	private static ConcurrentLinkedQueue<ByteBuffer> linkedBufferPool = new ConcurrentLinkedQueue<ByteBuffer>();
	private static int DEFAULT_MAX_POOL_SIZE = 64;
	private static int DEFAULT_BYTEBUFFER_SIZE = 65536;
	/**
	 * Counts the buffers currently waiting in linkedBufferPool.
	 */
	private static AtomicInteger queueSize = new AtomicInteger(0);
	/**
	 * Counts the 65536-byte pool buffers allocated so far; it is only ever incremented.
	 */
	private static AtomicInteger bufferPoolSize = new AtomicInteger(0);
	private AtomicBoolean isReleasePooledRequest = new AtomicBoolean(false);
	private Object object;

	/**
	 * Convert the header to byte[] with the fixed splicing rules.
	 * 
	 */
	public byte[] encodeHeader2ByteArray() {
		// Uses ByteBuffer's default big-endian order, and needs both the communication type and
		// the client type to be set first.
		ByteBuffer headerBuffer = ByteBuffer.allocate(HEADER_LENGTH_IN_BYTE);
		headerBuffer.put(this.getCommunicationType().getCode());
		headerBuffer.put(this.getClientType().getCode());
		headerBuffer.putShort(this.getCode());
		headerBuffer.putInt(this.getRequestNumber());
		return headerBuffer.array();
	}

	@Override
	public int getRequestNumber() {
		return requestNumber;
	}

	@Override
	public void setRequestNumber(int requestNumber) {
		this.requestNumber = requestNumber;
	}

	@Override
	public CommunicationType getCommunicationType() {
		return communicationType;
	}

	@Override
	public void setCommunicationType(CommunicationType communicationType) {
		this.communicationType = communicationType;
	}

	@Override
	public ClientType getClientType() {
		return clientType;
	}

	@Override
	public void setClientType(ClientType clientType) {
		this.clientType = clientType;
	}

	@Override
	public short getCode() {
		return code;
	}

	public void setCode(short code) {
		this.code = code;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public void setObject(Object object) {
		this.object = object;
	}

	@Override
	public Object getObject() {
		return object;
	}

	/**
	 * Set communication data.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	public ByteBuffer[] getDataByteBuffer() {
		return dataByteBuffer;
	}

	@Override
	public void setDataByteBuffer(ByteBuffer[] dataByteBuffer) {
		this.dataByteBuffer = dataByteBuffer;
	}

	@Override
	public ByteBuffer getPooledBufferRequest() {
		// Once the buffer has been released, callers get null rather than a buffer the pool may
		// already have handed to another unit.
		if (isReleasePooledRequest.get() == false) {
			return pooledBufferRequest;
		} else {
			return null;
		}
	}

	public void setPooledBufferRequest(ByteBuffer pooledBufferRequest) {
		this.pooledBufferRequest = pooledBufferRequest;
	}

	public static ByteBuffer getPooledByteBuffer(int size) {
		// Bodies larger than the pool size get their own buffer, which is never taken back into
		// the pool.
		if (size > DEFAULT_BYTEBUFFER_SIZE) {
			return ByteBuffer.allocate(size);
		}
		ByteBuffer byteBuffer = linkedBufferPool.poll();
		if (byteBuffer != null) {
			queueSize.decrementAndGet();
			return byteBuffer;
		} else {
			// Until 64 pool buffers exist, a full 65536-byte buffer is created even for a small
			// size, so it can be pooled on release. After that, exactly size bytes are allocated,
			// and release takes such a buffer back only if size is 65536.
			if (bufferPoolSize.get() < DEFAULT_MAX_POOL_SIZE) {
				byteBuffer = ByteBuffer.allocate(DEFAULT_BYTEBUFFER_SIZE);
				bufferPoolSize.incrementAndGet();
			} else {
				byteBuffer = ByteBuffer.allocate(size);
			}
			return byteBuffer;
		}
	}

	@Override
	public void releasePooledBufferRequest() {
		if (pooledBufferRequest == null) {
			return;
		}

		ByteBuffer byteBuffer = pooledBufferRequest;
		// The compare-and-set lets only the first of several repeated or concurrent releases
		// return the buffer.
		if (isReleasePooledRequest.compareAndSet(false, true)) {
			if (byteBuffer != null && byteBuffer.capacity() == DEFAULT_BYTEBUFFER_SIZE) {
				// Reserves a slot before adding and undoes the reservation when the count reaches
				// 64. For example, at 63 queued the increment gives 64, which fails the test and
				// is undone, so the queue never holds more than 63 buffers.
				if (queueSize.incrementAndGet() < DEFAULT_MAX_POOL_SIZE) {
					// Resets position and limit so the next user can fill the buffer from the
					// start.
					byteBuffer.clear();
					linkedBufferPool.add(byteBuffer);
				} else {
					queueSize.decrementAndGet();
				}
			}
		}
		pooledBufferRequest = null;
	}

	public AtomicBoolean getIsReleasePooledRequest() {
		return isReleasePooledRequest;
	}

	public void setIsReleasePooledRequest(boolean isReleased) {
		isReleasePooledRequest.set(isReleased);
	}

	@Override
	public String toString() {
		Map<String, String> kvmap = new HashMap<String, String>();
		kvmap.put("RequestNumber", Integer.toString(getRequestNumber()));
		kvmap.put("CommunicationType",
				getCommunicationType() != null ? Byte.toString(getCommunicationType().getCode()) : "null");
		kvmap.put("ClientType", getClientType() != null ? Byte.toString(getClientType().getCode()) : "null");
		kvmap.put("RequestCode", Short.toString(getCode()));

		return StringUtils.toStringHelper(getClass().getName(), kvmap);
	}

	@Override
	public StringBuilderWrapper toStringBuilderWrapper() {
		// Unlike toString, this has no null checks, so the communication type and client type must
		// already be set.
		return ThreadLocalStringBuilderUtils.append(getClass().getName()).append("-[").append("RequestNumber=")
				.append(getRequestNumber()).append(",CommunicationType=").append(getCommunicationType().getCode())
				.append(",ClientType=").append(getClientType().getCode()).append(",RequestCode=").append(getCode())
				.append("]");
	}
}
