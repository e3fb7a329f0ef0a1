package com.taltevik.jcq.communication.protocol;

import com.taltevik.jcq.common.client.ClientType;
import com.taltevik.jcq.common.utils.StringBuilderWrapper;

import java.nio.ByteBuffer;

/**
 * Communication unit interface.
 * 
 */
public interface ICommunicationUnit {

	/**
	 * Get request number.
	 */
	public int getRequestNumber();

	/**
	 * Set request number.
	 * 
	 * @param requestNumber
	 *            request number
	 */
	public void setRequestNumber(int requestNumber);
	
	/**
	 * Get communication type.
	 */
	public CommunicationType getCommunicationType();

	/**
	 * Set communication type.
	 * @param communicationType
	 *          communication type
	 */
	public void setCommunicationType(CommunicationType communicationType);

	/**
	 * Get client's type.
	 * 
	 * @return client type
	 */
	public ClientType getClientType();

	/**
	 * Set client's type.
	 * 
	 * @param clientType
	 *            client's type
	 */
	public void setClientType(ClientType clientType);

	/**
	 * Get code.
	 * 
	 */
	public short getCode();

	/**
	 * To string builder wrapper.
	 * 
	 */
	public StringBuilderWrapper toStringBuilderWrapper();

	/**
	 * Get binary data.
	 * 
	 */
	public byte[] getData();

	/**
	 * Set embedded object.
	 * 
	 * @param object
	 *            an embedded object
	 */
	public void setObject(Object object);

	/**
	 * Get the embedded object.
	 * 
	 * @return an embedded object
	 */
	public Object getObject();

	/**
	 * Set data byte buffer.
	 * 
	 * @param dataByteBuffer
	 *            data byte buffers
	 */
	public void setDataByteBuffer(ByteBuffer[] dataByteBuffer);

	/**
	 * Get pool buffer request.
	 * 
	 */
	public ByteBuffer getPooledBufferRequest();

	/**
	 * Release pool buffer request.
	 */
	public void releasePooledBufferRequest();
}
