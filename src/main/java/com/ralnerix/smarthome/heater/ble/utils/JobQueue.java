/*
 * Runs queued Runnables one at a time, in insertion order, on a single named background thread
 * that add starts on demand. All shared state is guarded by this object's monitor. Every change a
 * waiting worker cares about (a new job, clear, the block flag, stop) ends in notifyAll. stop
 * interrupts the worker and forgets it, so its loop exits, and a later add starts a fresh thread.
 * setBlockExecution pauses the taking of new jobs without dropping them, and it does not affect a
 * job that is already running.
 */
package com.ralnerix.smarthome.heater.ble.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Class for managing a queue for async worker long-running pattern
 *
 *
 */
public class JobQueue
{
	private Queue<Runnable> queue;
	private String name;
	private boolean blockExecution;
	private Thread executorThread;

	public JobQueue(String name)
	{
		super();
		this.name = name;
		queue = new LinkedList<>();
	}

	protected void doThreadedContinuousLoop()
	{
		// The loop ends once executorThread is no longer this thread, or once this thread is
		// interrupted, as stop does.
		while (isCurrentWorker())
		{
			synchronized (this)
			{
				while (isCurrentWorker() && isBlockExecution())
				{
					try
					{
						wait();
					} catch (InterruptedException e)
					{
						break;
					}
				}
			}
			if (isCurrentWorker())
			{
				Runnable next = nextJob();
				if (next != null)
				{
					try
					{
						// A throwing job is only printed, so one bad job does not end the worker.
						next.run();

					} catch (Throwable t)
					{
						t.printStackTrace();
					}
					synchronized (this)
					{
						// The check is made under the lock, so afterQueueEmpty runs on the worker
						// thread while it holds the monitor, and only if no job was added before
						// the check.
						if (isCurrentWorker() && queue.size() == 0)
						{
							afterQueueEmpty();
						}
					}
				}
			}
		}

	}

	/**
	 * Method can be overriden by subclasses to receive callback when the queue gets empty
	 */
	protected void afterQueueEmpty()
	{
		// nothing
	}

	public void add(Runnable runnable)
	{
		synchronized (this)
		{
			queue.add(runnable);
			// Starts a worker when none exists or when the old one has died or was interrupted.
			if (!isThreadRunning())
			{
				executorThread = new Thread( () -> doThreadedContinuousLoop());
				executorThread.setName(name);
				executorThread.start();
			}
			notifyAll();
		}
	}

	public void clear()
	{
		synchronized (this)
		{
			queue.clear();
			notifyAll();
		}
	}
	
	public List<Runnable> getQueueCopy()
	{
		synchronized (this)
		{
			return new ArrayList<Runnable>(queue);
		}
	}
	
	public boolean isEmpty()
	{
		synchronized (this)
		{
			return queue.isEmpty();
		}
	}

	public void stop(boolean waitUntilStopped)
	{
		Thread threadCache=null;
		synchronized (this)
		{
			if (isThreadRunning())
			{
				threadCache= executorThread;
				if (threadCache!=null)
				{
					threadCache.interrupt();
					// Nulling executorThread makes isCurrentWorker false for the old thread, even
					// while it is inside a job.
					executorThread=null;
				}
			}
			notifyAll();
		}
		if (waitUntilStopped && threadCache!=null)
		{
			try {
				threadCache.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the blockExecution
	 */
	public boolean isBlockExecution()
	{
		synchronized (this)
		{
			return blockExecution;
		}
	}

	private boolean isThreadRunning()
	{
		synchronized (this)
		{
			return executorThread != null && executorThread.isAlive() && !executorThread.isInterrupted();
		}
	}

	private boolean isCurrentWorker()
	{
		synchronized (this)
		{
			return executorThread == Thread.currentThread() && isThreadRunning();
		}
	}

	private Runnable nextJob()
	{
		synchronized (this)
		{
			Runnable next = null;
			// Waits while the queue is empty. It returns null on block, stop or interrupt, and the
			// outer loop then checks again.
			while (isCurrentWorker() && !isBlockExecution() && next == null)
			{
				if (queue.size() != 0)
				{
					next = queue.poll();
				} else
				{
					try
					{
						wait();
					} catch (InterruptedException e)
					{
						break;
					}
				}
			}
			return next;
		}
	}

	/**
	 * @param blockExecution
	 *            the blockExecution to set
	 */
	public void setBlockExecution(boolean blockExecution)
	{
		synchronized (this)
		{
			if (this.blockExecution != blockExecution)
			{
				this.blockExecution = blockExecution;
				notifyAll();
			}
		}

	}

}
