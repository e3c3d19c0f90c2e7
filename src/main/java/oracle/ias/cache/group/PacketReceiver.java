/*
 * A daemon thread reads packets from one endpoint in a loop and queues them for consumers that
 * call waitForAPacket. Packets whose type is not user, deliver, ping, ping ack, flush or forward
 * are system messages: each goes into sysQueue_ and a SYSTEM marker goes at the head of queue_, so
 * system messages are served ahead of ordinary ones. Both queues and the counters are guarded by
 * the queue_ monitor. Reading pauses while queued bytes reach QUEUE_LIMIT, and the GroupManager is
 * told when this endpoint's system queue becomes non-empty and when it drains. A null read or an
 * exception ends the thread, and the exception is passed on to consumers.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
  * Reads packets from an endpoint and queues them; system messages are
  * kept in a separate queue and announced by a marker packet.
  *
  */              
public class PacketReceiver extends Thread
{
   /**
    * Byte total of queued packets at which the reader stops reading until consumers drain the
    * queue.
    */
   static final long QUEUE_LIMIT = 15000000;
   static final int PAUSE_TIMEOUT = 500;
   static final String LOGGER_NAME =
                       "oracle.ias.cache.group.PacketReceiver";
   static final int QUEUE_WAIT_TIMEOUT = 3000;

   private boolean keepRunning_ = true;
   private boolean terminated_ = false;
   private EndPoint ep_;
   private LinkedList queue_;
   private LinkedList sysQueue_;
   private GroupException gex_;
   private static Logger logger_ 
           = Logger.getLogger(LOGGER_NAME);
   /**
    * Zero-length array used only as a monitor between the paused reader and consumers.
    */
   private byte []pause_;
   private long queueSizeInBytes_ = 0;
   /**
    * Number of system packets in sysQueue_, which equals the number of SYSTEM markers in queue_.
    */
   private int sysQcnt; 
   private int qcnt_;
   private long recentReads_; // for counting reading rate
   private GroupManager gMgr_;

   /**
     * Creates the PacketReceiver object
     * @param  ep  an endpoint that supports opened socket connection.
     */
   public PacketReceiver(EndPoint ep, GroupManager gMgr) 
   {
     ep_ = ep;
     queue_ = new LinkedList();
     queue_.clear();
     sysQueue_ = new LinkedList();
     sysQueue_.clear();
     pause_ = new byte[0];
     // Daemon, so a reader blocked in a read does not keep the JVM alive.
     setDaemon(true);
     setName("PacketReceiver for ["+ep.getShortName()+"]");
     sysQcnt = 0;
     qcnt_ = 0;
     gMgr_ = gMgr;
   }

   /**
     * Returns true if it's closed; otherwise, false.
     * @return true if it is already closed; otherwise, false.
     */
   boolean isTerminated()
   {
     return terminated_;
   }

   /**
     *  terminates the thread
     */
   void terminate()
   {
     // Only clears the flag and wakes consumers; a reader blocked in ep_.read stops after that
     // read returns.
     keepRunning_ = false;
     synchronized(queue_)
     {
       queue_.notifyAll();
     }
   }

   /**
     * Returns an exception which caused it goes to terminated state.
     *
     * @return GroupException
     */
   GroupException getLastException()
   {     
     return gex_;
   }

   /** 
     * Waits for a queued packet and returns it.
     * @return  the Packet object
     * @exception GroupException and its subclass exceptions
     */
   Packet waitForAPacket()
      throws GroupException
   {                      
     Packet packet = null;
 
     try
     {
       synchronized (queue_)
       {
         // Waits in 3000 ms steps, rechecking error, byte total and run flag after each timeout or
         // notify.
         while ( gex_ == null && queueSizeInBytes_<=0 && keepRunning_)
         {
           queue_.wait(QUEUE_WAIT_TIMEOUT);  
         }
         // A null entry, queued when the endpoint returned null, comes out here as a null packet
         // and leads to a null return.
         if (queue_.size() > 0)
         {
           packet = (Packet)queue_.removeFirst();
         }
         // marker packet: the real packet is in the system message queue
         if (packet != null && packet.type == Packet.SYSTEM)
         {
           packet = (Packet)sysQueue_.removeFirst();
           sysQcnt--; 

           // Pairs with the add in run: the endpoint stays in the manager's list exactly while
           // sysQcnt is above zero.
           if (sysQcnt == 0) // no more system message left in sysMsgQueue
           {        
             gMgr_.removeFromSysMsgList(ep_);
           }
           if (logger_.isLoggable(Level.FINEST)) 
           {
             logger_.log(Level.FINEST,
                         "reading sysMsg "+packet.getType()
                           +", count= "+qcnt_);
           }
         }

         if (packet != null)
         {
           // The marker has been swapped for the real packet, so the subtracted size matches what
           // run added.
           queueSizeInBytes_ -= packet.getSize();
           qcnt_--;
           return packet;
         }
         // Queued packets are handed out first; the stored error is thrown only once none remain.
         if (gex_ != null)
         {
           throw gex_;
         }
       }                                                               
       // Reached only when no packet is returned; wakes a reader paused at the byte limit.
       synchronized (pause_)
       {  
         pause_.notifyAll();  
       }
     }   
     catch (InterruptedException ite)
     {
       // Restores the interrupt flag so callers can see it; the method then returns null.
       Thread.currentThread().interrupt();
     }
     return packet;
   }

   /**
     * Overrides Thread run() method. 
     */
   public void run()
   {
     Packet packet = null;
     try
     {            
       while(keepRunning_)
       {
         // Read without the lock; with 15,000,000 bytes queued, the reader rechecks every 500 ms
         // until consumers bring the total below the limit.
         if (queueSizeInBytes_ >= QUEUE_LIMIT)
         {
           if (logger_.isLoggable(Level.FINEST))
           {
             logger_.log(Level.FINEST,
                           "Queue is full. size:"+queueSizeInBytes_
                           +", count:"+queue_.size());
           }
           synchronized (pause_)
           {
             pause_.wait(PAUSE_TIMEOUT);
           }
           continue;
         }
         // A null result ends the loop after this pass.
         packet = ep_.read();
         recentReads_++;
         synchronized (queue_)
         {
           qcnt_++;
           if(packet != null 
              && packet.type != Packet.USER_MSG
              && packet.type != Packet.DELIVER
              && packet.type != Packet.PING_ACK
              && packet.type != Packet.FLUSH
              && packet.type != Packet.PING
              && packet.type != Packet.FORWARD)
           {
             Packet sp = 
               new Packet(Packet.SYSTEM, 0, null, null, null, 0);

             sysQueue_.add(packet);
             // Marker at the head makes the consumer take the oldest system packet before any
             // ordinary packet.
             queue_.addFirst(sp);

             // First system packet pending for this endpoint: register it with the manager.
             if (sysQcnt == 0) // no system message in sysMsgQueue
             {
               gMgr_.addToSysMsgList(ep_);
             }
             sysQcnt++;
           }
           else
           {
             // Null packets also land here, so waiting consumers receive the end of stream.
             queue_.add(packet);
           }
           if (packet == null)
           {
             keepRunning_ = false;
             terminated_ = true;
           }
           else 
           {
             queueSizeInBytes_ += packet.getSize();
           }
           queue_.notifyAll();
         } 
       }
     }
     catch(IOException ie)
     {
       gex_ = new GroupException(ie.getMessage(), ie);                        
     }          
     catch (GroupException be)
     {
       gex_ = be;                 
     }
     catch(Exception e)
     {                     
       gex_ = new GroupException(e.getMessage(), e);                        
     }
     finally
     {
       // Under the queue lock so waiting consumers see the final state when woken.
       synchronized (queue_)
       {
         terminated_ = true;
         keepRunning_ = false;
         queue_.notifyAll();
       }
     }
     if (logger_.isLoggable(Level.FINEST))
     {
       logger_.log(Level.FINEST,
                   getName()+" is terminated. Reason: "+gex_+", p="+packet);
     }
   }

   /**
    * recentReads_ counts every read since the last reset, for a read-rate measurement.
    */
   void resetRecentReadCounter()
   {
     recentReads_ = 0; 
   }

   long getRecentReadCounter()
   {
     return recentReads_;
   }
}
