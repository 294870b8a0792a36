/*
 * Serializes read and write requests to a device through one background thread. The add methods
 * queue ConnectorRequest objects under this object's monitor, and the processor thread takes them
 * one at a time, waits out the post-write pause and each request's own delay, then hands each to
 * the subclass through serviceRequest. The monitor guards the queue, the flags and
 * processingRequest, and wait/notifyAll on it wakes the processor when requests arrive or stop is
 * called. start must run before requests are added, since the add methods log and drop requests
 * while no processor runs. After stop, the processor can drain the remaining queue, optionally
 * telling serviceRequest to cancel each request.
 */
package com.ralnerix.smarthome.heater.connectors;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class DeviceConnector
{
	protected abstract String getLogTag();
	
	/**
	 * The registered processor thread: stop sets it to null and start replaces it, so a thread can
	 * compare itself with it to tell whether it has been superseded.
	 */
	private Thread requestProcessor;
	
	/**
	 * Pending requests in service order; prioritized requests go to the head, others to the tail.
	 */
	private LinkedList<ConnectorRequest> commandQueue = new LinkedList<ConnectorRequest>();
	
	/**
	 * Wall-clock time when the last writing request finished service; volatile because the
	 * processor writes it outside the monitor. It stays 0 until the first write, so the first
	 * pause is already over.
	 */
	private volatile long lastWriteRequestCompleteTime;
	private boolean allowRequestMerge;
	private long delayAfterWriteMs;
	/**
	 * Set by stop with finishQueue and cleared when the drain ends; while it is set, start will
	 * not launch a new thread.
	 */
	private boolean isFinishingQueue;
	private boolean isCancellingQueue;
	/**
	 * The request being serviced right now, so isCommandPending stays true after the request has
	 * left the queue.
	 */
	private ConnectorRequest processingRequest;
	
	/**
	 * Set on every processor thread, so a thread replaced by a later start() sees itself as stopped.
	 */
	private final ThreadLocal<Boolean> isProcessorThread = new ThreadLocal<Boolean>();
	
  public DeviceConnector(long delayAfterWriteMs, boolean allowRequestMerge)
  {
  	this.delayAfterWriteMs = delayAfterWriteMs; 
  	this.allowRequestMerge = allowRequestMerge; 
  }

  public void start()
	{
		synchronized(this)
		{
			// A new thread is launched only when none is live and no drain is running; either way
			// notifyAll wakes a waiting processor.
			if(!isRequestProcessorRunning() && !isRequestProcessorFinishingQueue())
			{
				requestProcessor = new Thread(() -> requestProcessorLoop());
				requestProcessor.setName(getClass().getSimpleName() + ".requestProcessor");
				requestProcessor.start();
			}
			notifyAll();
		}
	}
	
	/**
	 * Interrupts the processor and clears requestProcessor, which ends its loop; with no live
	 * processor it only notifies. cancelQueue matters only together with finishQueue.
	 */
	public void stop(boolean finishQueue, boolean cancelQueue, boolean waitForProcessorEnd)
	{
		Thread thread2Wait = null;
		
		synchronized(this)
		{
			if(isRequestProcessorRunning())
			{
				Thread thread = requestProcessor;
				if(thread != null)
				{
					if(finishQueue)
					{
						isFinishingQueue = true;
						isCancellingQueue = cancelQueue;
					}
					thread.interrupt();
					if(waitForProcessorEnd) thread2Wait = thread;
					requestProcessor = null;
				}
			}
			notifyAll();
		}
		
		// The join runs outside the monitor because the processor still has to enter synchronized
		// blocks to finish; joining while holding it would block both threads.
		if(thread2Wait != null)
		{
			try
			{
				thread2Wait.join();
			}
			catch (InterruptedException e) {}
		}
	}
	
	private boolean isRequestProcessorRunning()
	{
		synchronized(this)
		{
			// A processor thread that is no longer the registered one, because stop set
			// requestProcessor to null or start replaced it, reports itself stopped.
			if(Boolean.TRUE.equals(isProcessorThread.get()) && Thread.currentThread() != requestProcessor) return false;
			// Other threads see running only while the registered thread is alive and not
			// interrupted, so add requests are refused as soon as stop returns.
			return requestProcessor != null && requestProcessor.isAlive() && !requestProcessor.isInterrupted();
		}
	}
	
	private boolean isRequestProcessorFinishingQueue()
	{
		synchronized(this)
		{
			return isFinishingQueue;
		}
	}
	
	private boolean isRequestProcessorCancellingQueue()
	{
		synchronized(this)
		{
			return isCancellingQueue;
		}
	}
	
	protected void requestProcessorLoop()
	{
		// Marks this thread so isRequestProcessorRunning can tell it apart from the registered
		// thread.
		isProcessorThread.set(Boolean.TRUE);
		while(isRequestProcessorRunning())
		{
			ConnectorRequest request;
			synchronized(this)
			{
				// Blocks until a request is due; null means the processor was stopped or
				// interrupted.
				request = getNextDelayedRequest();
				processingRequest = request;
			}
			if(request != null)
			{
				try
				{
					// Subclass exceptions are logged so one failing request does not end the loop.
					serviceRequest(request, false);
				}
				catch (Throwable e)
				{
					Log.e(getLogTag(), "requestProcessorLoop could not service request", e);
				}
				// Only writes restart the pause that delayAfterRequest measures.
				if(request.isWriting()) lastWriteRequestCompleteTime = System.currentTimeMillis();
				synchronized(this)
				{
					processingRequest = null;
				}
				
			}
			else
			{
				synchronized(this)
				{
					if(isRequestProcessorRunning())
					{
						try 
						{
							// Woken by notifyAll from start, stop or an add method; an interrupt
							// is swallowed and the loop re-checks whether it should keep running.
							wait();
						}
						catch(InterruptedException e) 
						{
						}
					}
				}
			}
		}
		
		// after stop, optionally drain the remaining queue
		if(isRequestProcessorFinishingQueue())
		{
			// The drain takes requests in queue order, with no post-write pause or delayTill wait,
			// and passes the cancel flag to serviceRequest.
			boolean cancel = isRequestProcessorCancellingQueue();
		
			do
			{
				ConnectorRequest request;
				synchronized(this)
				{
					request = commandQueue.size() > 0 ? commandQueue.poll() : null;
					processingRequest = request;
				}
				if(request != null)
				{
					try
					{
						serviceRequest(request, cancel);
					}
					catch (Throwable e)
					{
						Log.e(getLogTag(), "requestProcessorLoop could not service request", e);
					}
					synchronized(this)
					{
						processingRequest = null;
					}
				}
				else
				{
					synchronized(this)
					{
						// Clearing the flags ends the drain, so a later start can launch a new
						// thread.
						isFinishingQueue = false;
						isCancellingQueue = false;
					}
					break;
				}
			}
			while (true);
		}
	}
	
	protected abstract void serviceRequest(ConnectorRequest request, boolean cancel);
	
	private boolean delayAfterRequest()
	{
		// Example: a write finished at 10000 ms with delayAfterWriteMs 500, so no request is taken
		// before 10500 ms. It returns false when stop or an interrupt cuts the wait short.
		if(delayAfterWriteMs > 0) return waitTill(lastWriteRequestCompleteTime + delayAfterWriteMs);
		else return true;
	}
	
	private boolean delayRetriedRequest(long delayTill)
	{
		return waitTill(delayTill);
	}
	
	/**
	 * Needs the monitor held, since wait requires it. wait releases the monitor so add methods can
	 * run meanwhile, and each wake-up recomputes the remaining delay against currentTimeMillis. A
	 * time of 0 or less means no wait.
	 */
	private boolean waitTill(long time)
	{
		if(time > 0)
		{
			do
			{
				if(!isRequestProcessorRunning()) return false;
				long delay = time - System.currentTimeMillis();
				if(delay <= 0) return true;
				try
				{
					wait(delay);
				}
				catch (InterruptedException e)
				{
					return false;
				}
			}
			while(true);
		}
		else return true;
	}
	
	private ConnectorRequest getNextDelayedRequest()
	{
	  synchronized(this)
	  {
		  do
		  {
		  	if(!isRequestProcessorRunning()) return null;
		  	
	 	  	if(commandQueue.size() > 0)
	 	    {
	 	  		// If the pause was cut short, the loop restarts and returns null when the
	 	  		// processor was stopped.
	 	  		if(!delayAfterRequest()) continue;
	 	  		
	 	  		ConnectorRequest entry = commandQueue.poll();
	 	  		// The entry is removed before its own delayTill wait, so a request due later holds
	 	  		// back everything queued behind it.
	 	  		delayRetriedRequest(entry.getDelayTill());
	
	 	  		return entry;
	 	    }
	 	  	
	 	  	if(!isRequestProcessorRunning()) continue;
	
	 	  	try 
	 		{
	 			wait();
	 		}
	 		catch(InterruptedException e) 
	 		{
	 			// Interrupted while idle: returns null and lets the caller re-check the running
	 			// state.
	 			return null;
	 		}
		  }
		  while (true);
	  }
	}
	
  protected void addWriteRequest(String param, Object writeValue, Object callbackObject)
  {
  	this.addWriteRequest(param, null, writeValue, 0, 0, callbackObject);
  }
  
  protected void addWriteRequest(String param, Long extraId, Object writeValue, Object callbackObject)
  {
  	this.addWriteRequest(param, extraId, writeValue, 0, 0, callbackObject);
  }
  
  /**
   * Queues a write. With allowRequestMerge, it instead updates the first queued write with the
   * same param, the same extraId (both null or equal) and the identical callback object: that
   * write takes the new value and the later delayTill, and keeps its place and priority. A new
   * request with priority above 0 goes to the head, so the newer of two such requests runs first:
   * queue [A], add B then C with priority 1, giving [C, B, A].
   */
  protected void addWriteRequest(String param, Long extraId, Object writeValue, int priority, long delayTill, Object callbackObject)
  {
		synchronized(this)
		{
			if(!isRequestProcessorRunning())
			{
				Log.e(getLogTag(), "addWriteRequest not running!");
				return;
			}
			
			ConnectorRequest paramRequest = null;
			
			if(this.allowRequestMerge && this.commandQueue.size() > 0)
			{
				Iterator<ConnectorRequest> it = this.commandQueue.iterator();
				while(it.hasNext())
				{
					ConnectorRequest entry = it.next();
					
					if(entry.isWriting())
					{
						if(param.equals(entry.getParamName()) && (extraId != null ? extraId.equals(entry.getExtraId()) : entry.getExtraId() == null) && callbackObject == entry.getCallbackObject())
						{
							paramRequest = entry;
							break;
						}
					}
				}
			}
			if(paramRequest == null)
			{
				 paramRequest = new ConnectorRequest(param, writeValue, priority, extraId, delayTill, callbackObject);
				 if(priority > 0)
				 {
					 commandQueue.add(0, paramRequest);
				 }
				 else
				 {
					 commandQueue.add(paramRequest);
				 }
 	  	}
			else
			{
				paramRequest.setWriteValue(writeValue);
				paramRequest.setDelayTill(Math.max(paramRequest.getDelayTill(), delayTill));
			}
			notifyAll();
		}
  }
  
  protected void addReadRequest(String param, Object callbackObject)
  {
  	this.addReadRequest(param, null, 0, 0, callbackObject);
  }
  
  /**
   * Works like addWriteRequest but for reads: a merge matches only queued reads and only moves
   * delayTill to the later of the two values.
   */
  protected void addReadRequest(String param, Long extraId, int priority, long delayTill, Object callbackObject)
  {
    synchronized(this)
    {
    	if(!isRequestProcessorRunning())
			{
				Log.e(getLogTag(), "addReadRequest not running!");
				return;
			}
    	
      ConnectorRequest paramRequest = null;
      
      if(this.allowRequestMerge && this.commandQueue.size() > 0)
      {
    	  Iterator<ConnectorRequest> it = this.commandQueue.iterator();
    	  while(it.hasNext())
    	  {
    		  ConnectorRequest entry = it.next();
    		  
          if(!entry.isWriting())
          {
          	if(param.equals(entry.getParamName()) && (extraId != null ? extraId.equals(entry.getExtraId()) : entry.getExtraId() == null) && callbackObject == entry.getCallbackObject())
        	  {
        		  paramRequest = entry;
        		  break;
        	  }
          }
      	}
      }
      if(paramRequest == null)
      {
    	  paramRequest = new ConnectorRequest(param, priority, extraId, delayTill, callbackObject);
    	  if(priority > 0)
    	  {
    		  commandQueue.add(0, paramRequest);
    	  }
    	  else
    	  {
    		  commandQueue.add(paramRequest);
    	  }
      }
      else
      {
    	  paramRequest.setDelayTill(Math.max(paramRequest.getDelayTill(), delayTill));
      }
      notifyAll();
    }
  }
  
  /**
   * True while any request is queued or being serviced.
   */
  public boolean isCommandPending()
  {
    synchronized(this)
    {
    	if(processingRequest != null) return true;
    	
      if(commandQueue.size() > 0) return true; 
    }
    return false;
  }
}
