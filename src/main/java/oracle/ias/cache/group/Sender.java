/*
 * A daemon thread drains an AsyncQueue of jobs and performs each as a synchronous Transport send
 * chosen by its action code. When the queue yields null it calls asq.sleep(6000), then checks the
 * run flag again. Threads waiting on this Sender's monitor are woken after each dequeue that
 * leaves fewer than QUEUE_LIMIT jobs, and on stop; isBusy reports a backlog of at least that many.
 */
package oracle.ias.cache.group;

import java.util.logging.Level;
import java.util.logging.Logger;

class Sender extends Thread
{
  static final String LOGGER_NAME =
     "oracle.ias.cache.group.Sender";
  static final int QUEUE_LIMIT = 200;

  private AsyncQueue asq;
  private boolean work = true;
  private GrpCommunication gcomm_;
  private Transport trans_;

  private Logger logger_;

  Sender(GrpCommunication gcomm, Transport trans,
         AsyncQueue asq)
  {
    logger_ = Logger.getLogger(LOGGER_NAME);
    this.asq = asq;
    gcomm_ = gcomm;
    trans_ = trans;
    setName("Sender");
    setDaemon(true);
  }

  public void run()
  {
    while (work)
    {
      Job job;
      do
      {
        job = asq.dequeue();

        // Notifies after every dequeue while the backlog is under 200 jobs.
        if (asq.getLength() < QUEUE_LIMIT)
        {
          synchronized (this)
          {
            this.notifyAll();
          }
        }

        // Null means the queue is empty for now; leave the inner loop and sleep.
        if (job == null)
        {
          break;
        }
        execute(job);
      } while (true);

      asq.sleep(6000);
    }

    synchronized (this)
    {
      this.notifyAll();
    }
  }

  /**
   * Codes 0 to 3 select point send, total-ordered send, multicast and total-ordered multicast; the
   * argument must be a Packet.
   */
  void execute(Job job)
  {
    try
    {
      switch (job.action)
      {
        case 0 :
          trans_.syncSend((Packet)job.argument);
          break;
        case 1 :
          trans_.syncSendTotalOrderedMsg((Packet)job.argument);
          break;
        case 2 :
          trans_.syncMulticast((Packet)job.argument);
          break;
        case 3 :
          trans_.syncMulticastTotalOrderedMsg
                   ((Packet)job.argument);
          break;
        default :
          if (logger_.isLoggable(Level.SEVERE))
          {
            logger_.log(Level.SEVERE,"Invalid Job.");
          }
          break;
      }
    }
    catch (Exception e)
    {
      if (trans_.isReady() && 
          logger_.isLoggable(Level.FINE))
      {
        logger_.log(Level.FINE,
           "Asynchronize Sender: ",e);
      }
    }
    catch (Error e)
    {
      if (trans_.isReady() && 
          logger_.isLoggable(Level.WARNING))
      {
        logger_.log(Level.WARNING,
           "Warning: Asynchronize Sender Error.",e);
      }
    }
  }

  /**
   * Disables the queue and wakes its sleep so the loop sees work as false and exits.
   */
  void stopit()
  {
    asq.disable();
    work = false;
    asq.wakeup();
    synchronized (this)
    {
      this.notifyAll();
    }
  }

  boolean isBusy()
  {
    if (asq.getLength() >= QUEUE_LIMIT && work)
    {
      return true;
    }
    return false;
  }
}
