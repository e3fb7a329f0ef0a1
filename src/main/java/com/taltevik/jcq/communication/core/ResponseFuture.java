/*
 * Holds the state of one request that is waiting for its response, and links the sending side with
 * the side that receives the reply. A waiting caller blocks in getResponseUnit on a one-count
 * latch until putResponseUnit stores the reply and counts down, or until timeoutMillis pass. The
 * callback, if any, runs at most once through a compare-and-set flag, and the semaphore permit
 * goes back through a wrapper meant to release it only once. isTimeout measures age from
 * construction time, apart from the latch wait.
 */
package com.taltevik.jcq.communication.core;

import com.taltevik.jcq.common.utils.SystemClock;
import com.taltevik.jcq.communication.common.SemaphoreReleaseOnlyOnce;
import com.taltevik.jcq.communication.portal.InvokeCallback;
import com.taltevik.jcq.communication.protocol.ICommunicationUnit;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResponseFuture {

    private final int requestNumber;

    private final long timeoutMillis;

    private final InvokeCallback invokeCallback;

    private final SemaphoreReleaseOnlyOnce once;

    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    private final long creationTimestamp = SystemClock.now();

    private final AtomicBoolean callbackOnlyOnce = new AtomicBoolean(false);

    private volatile ICommunicationUnit responseUnit;

    private volatile boolean requestSentSuccessfully = true;

    private volatile Throwable cause;

    public ResponseFuture(int requestNumber, long timeoutMillis, InvokeCallback invokeCallback, Semaphore semaphore) {
        this.requestNumber = requestNumber;
        this.timeoutMillis = timeoutMillis;
        this.invokeCallback = invokeCallback;
        this.once = new SemaphoreReleaseOnlyOnce(semaphore);
    }

    public void executeInvokeCallback() {
        if (getInvokeCallback() != null) {
            // The flag flips before the callback runs, so two concurrent callers can't both invoke
            // it.
            if (getCallbackOnlyOnce().compareAndSet(false, true)) {
                getInvokeCallback().operationComplete(this);
            }
        }
    }

    public void release() {
        if (getOnce() != null) {
            getOnce().release();
        }
    }

    public boolean isTimeout() {
        long diff = SystemClock.now() - getCreationTimestamp();
        // The comparison is strictly greater: created at 1000 with a timeout of 3000, the future
        // is not timed out at 4000 but is at 4001.
        return  diff > getTimeoutMillis();
    }

    public void putResponseUnit(ICommunicationUnit responseUnit) {
        // The field is written before the latch counts down, so a woken waiter sees this value.
        // The latch opens only once, and a later put just replaces the field.
        this.responseUnit = responseUnit;
        //wakes threads waiting in getResponseUnit
        getCountDownLatch().countDown();
    }

    public ICommunicationUnit getResponseUnit() throws InterruptedException {
        ICommunicationUnit rs = null;

        // Returns null when the wait times out, which callers can't tell apart from a stored null
        // response.
        if (getCountDownLatch().await(getTimeoutMillis(), TimeUnit.MILLISECONDS)) {
            rs = this.responseUnit;
        }

        return rs;
    }

    public ICommunicationUnit getResponseUnitImmediately() throws InterruptedException {
        return this.responseUnit;
    }



    public int getRequestNumber() {
        return requestNumber;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public InvokeCallback getInvokeCallback() {
        return invokeCallback;
    }

    public SemaphoreReleaseOnlyOnce getOnce() {
        return once;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public AtomicBoolean getCallbackOnlyOnce() {
        return callbackOnlyOnce;
    }

    public boolean isRequestSentSuccessfully() {
        return requestSentSuccessfully;
    }

    public void setRequestSentSuccessfully(boolean requestSentSuccessfully) {
        this.requestSentSuccessfully = requestSentSuccessfully;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

}
