package oracle.ias.cache;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker thread pool.
 *
**/
class ThreadPool
{
	/**
	 * Both limits are class-wide. From init to term, maxThreads includes the extra slot, so it is
	 * one above the configured maximum.
	 */
	static int minThreads = ThreadPool.DEFAULT_MIN;
	static int maxThreads = ThreadPool.DEFAULT_MAX;
	static int busyThreads = 0;
	static int runThreads = 0;

	static WorkerThread[] workers = null;
	static TaskQ taskQ = null;
	static boolean ready = false;
	static boolean[] busy;
	static long[] time;


	static final int DEFAULT_MIN = 5;
	static final int DEFAULT_MAX = 10;
	static final int LOW_PRIORITY = 0;
	static final int NORM_PRIORITY = 1;
	static final int HIGH_PRIORITY = 2;
	static final int IDLE_TIME = 5 * 1000;	// 5 second
	static final int JOIN_TIME = 2 * 1000;	// 2 second


	static final String LOGGER_NAME = "oracle.ias.cache.ThreadPool";
	static Logger logger;


	/**
	 * Initialize the pool and start minThreads worker threads.
	 * Non-positive min or max keep the current values.
	**/
	static synchronized void init(int min, int max, TaskQ queue)
		throws CacheException
	{
		// Only the first call takes effect. Later calls return without applying min, max or queue
		// until term has run.
		if (ready)
			return;

		if (min > 0)
			minThreads = min;
		if (max > 0)
			maxThreads = max;
		// This check runs before the extra slot is added, so min equal to max is accepted.
		if (minThreads > maxThreads)
		{
			throw new InvalidArgumentException(CacheInternal.EXP_INVALARG + ": min, max");
		}

		taskQ = queue;
		// The arrays get one slot more than the configured maximum, so startNewThread still finds
		// a free slot when every configured worker is busy. For example, init(5, 10) sizes them to
		// 11.
		maxThreads++;		// one extra slot
		busyThreads = 0;
		runThreads = 0;

		workers = new WorkerThread[maxThreads];
		busy = new boolean[maxThreads];
		time = new long[maxThreads];
		long now = System.currentTimeMillis();

		logger = Logger.getLogger(LOGGER_NAME);

		// Only slots 0 to minThreads-1 get a worker here. The rest stay null until startNewThread
		// fills them.
		for (int i = 0; i < minThreads; i++)
		{
			workers[i] = new WorkerThread(i);
			time[i] = now;
			runThreads++;
			workers[i].start();
		}
		// This is set only after all initial workers have started. Their setBusy calls wait on the
		// class lock until init returns, and startNewThread and shrinkThread do nothing while
		// ready is false.
		ready = true;
	}

	/**
	 * indicate thread terminate.
	 * wake up all runnning threads.
	**/
	static void term()
	{
		if (!ready)
			return;

		// Workers are told to stop first, then the queue is woken so that waiting workers see the
		// flag, then each is joined for up to JOIN_TIME. With 11 slots this can block for about 22
		// seconds.
		for (int i = 0; i < workers.length; i++)
			if (workers[i] != null)
				workers[i].setShouldRun(false);
		

		taskQ.wakeupAll();

		for (int i = 0; i < workers.length; i++)
		{
			try
			{
				if (workers[i] != null)
					workers[i].join(JOIN_TIME);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}

		maxThreads--;		// back to the configured maximum for the next init
		ready = false;
	}

	/**
	 * count starts from 0 to (count - 1)
	**/
	static synchronized void setMaxThread(int count)
	{
		// The extra slot is added before the minimum check, so setMaxThread(9) gives maxThreads
		// 10.
		count++;			// one extra slot
		if (count < minThreads)
			return;

		// The arrays only grow. A smaller count just narrows the range that startNewThread,
		// shrinkThread and getAcceptPriority use, and slots above it keep their workers.
		if (count > workers.length)
		{
			WorkerThread[] wk = new WorkerThread[count];
			boolean[] bsy = new boolean[count];
			long[] tim = new long[count];

			for (int i = 0; i < workers.length; i++)
			{
				wk[i] = workers[i];
				bsy[i] = busy[i];
				tim[i] = time[i];
			}

			workers = wk;
			busy = bsy;
			time = tim;
		}

		maxThreads = count;
	}

	/**
	 * get maximum thread count.
	**/
	static int getMaxThread()
	{
		return maxThreads;
	}

	/**
	 * indicate this thread is busy.
	 * if there are number of busyThreads equals to the length
	 * of thread pool, then last dealing thread should start new worker thread.
	 * if there is no more dealing thread can be busy, it causes a deadlock.
	**/
	static synchronized void setBusy(int ithread, boolean flag)
	{
		if (flag)
		{
			busy[ithread] = true;
			busyThreads++;
			// The pool grows as soon as no running worker is idle. For example, with 5 running,
			// the fifth going busy starts a sixth.
			if (busyThreads >= runThreads)
				startNewThread();
		}
		else
		{
			busy[ithread] = false;
			busyThreads--;
			time[ithread] = System.currentTimeMillis();

			// The pool shrinks only above the minimum and with at least two idle workers, for
			// example 7 running and 5 busy. shrinkThread stops at most one worker per call.
			if (runThreads > minThreads && runThreads > busyThreads + 1)
				shrinkThread();
		}
	}

	// Consider the if:part.
	//
	// If there is a thread (i) which is not running,
	// re-run it. setBusy(i, true) will be called from work thread.
	// If there is a thread (t) which is stopped,
	// re-start it. setBusy(t, true) will be called from work thread.
	// If no thread is available(stopped), nothing to do.
	//
	// If all thread is running, we shouldn't start a new worker thread.
	// Or, it means idle thread number is too much.
	/**
	 * restart shutdown thread.
	 * if there is no shutdown thread, start new one.
	 * if there is no new thread space, do nothing.
	**/
	private static void startNewThread()
	{
		if (!ready)
			return;

		// First reuse a worker that was told to stop but has not stopped yet. Setting shouldRun
		// again keeps it without starting a new thread.
		for (int i = 0; i < maxThreads; i++)
		{
			if (workers[i] == null)
				continue;
			if (workers[i].isShouldRun() || workers[i].isStop())
				continue;		// this thread is dedicated
			if (logger.isLoggable(Level.FINEST))
			{
				logger.log(Level.FINEST, "[Mem]  restart thread="+i+
					" busy="+busyThreads+" run="+runThreads);
			}
			workers[i].setShouldRun(true);
			time[i] = System.currentTimeMillis();
			runThreads++;
			return;
		}

		// Otherwise fill the first empty or stopped slot. If none is free, runThreads is unchanged
		// and nothing starts.
		for (int i = 0; i < maxThreads; i++)
		{
			if (workers[i] != null && !workers[i].isStop())
				continue;		// this thread is running
			if (logger.isLoggable(Level.FINEST))
			{
				logger.log(Level.FINEST, "[Mem]  start thread="+i+
					" busy="+busyThreads+" run="+runThreads);
			}
			workers[i] = new WorkerThread(i);
			time[i] = System.currentTimeMillis();
			runThreads++;
			workers[i].start();
			return;
		}
	}

	/**
	 * stop the thread that passes idle limit.
	 * at least, remains minThreads thread.
	**/
	private static void shrinkThread()
	{
		if (!ready)
			return;
		long now = System.currentTimeMillis();

		for (int i = 0; i < maxThreads; i++)
		{
			// find a thread idle longer than 5 sec (IDLE_TIME)
			if (workers[i] == null)
				continue;

			if (busy[i])
				continue;

			if (!workers[i].isShouldRun())
				continue;

			if ((now - time[i]) <= IDLE_TIME)
				continue;

			// runThreads drops now although the worker exits later. Until it stops, startNewThread
			// can revive it.
			workers[i].setShouldRun(false);
			runThreads--;
			if (logger.isLoggable(Level.FINEST))
			{
				logger.log(Level.FINEST, "[Mem]  shrink thread="+i+
					" busy="+busyThreads+" run="+runThreads);
			}
			return;
		}
	}

	/**
	 * classify threads to be used.
	 * classify messages by URGENT and NORMAL.
	**/
	static synchronized int getAcceptPriority()
	{
		int priority;
		// maxThreads - 1 is the configured maximum. With min 5 and max 10, busy 0-5 is LOW, 6-9 is
		// NORM, and 10 or more is HIGH.
		if (busyThreads <= minThreads)
			priority = LOW_PRIORITY;
		else if (busyThreads < maxThreads - 1)
			priority = NORM_PRIORITY;
		else
			priority = HIGH_PRIORITY;

		return priority;
	}

	/**
	 * check state of thread pool.
	 * if there is no thread, return false.
	**/
	static boolean isAlive()
	{
		if (workers == null)
			return false;

		for (int i = 0; i < workers.length; i++)
		{
			if (workers[i] != null && workers[i].isAlive())
				return true;
		}

		return false;
	}

	/**
	 * interrupt all registered threads.
	**/
	static void interrupt()
	{
		if (workers == null)
			return;

		for (int i = 0; i < workers.length; i++)
		{
			if (workers[i] != null && workers[i].isAlive())
				workers[i].interrupt();
		}

	}
}
