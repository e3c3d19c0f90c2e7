package oracle.ias.cache.group;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

// Q: What happen if coordinator resolver missed the election NL.
//
class CoordinatorResolver extends Thread
{
static final String LOGGER_NAME = "oracle.ias.cache.group.CoordinatorResolver";

// multicast information
private MulticastSocket mSocket_ = null;

private Address myAddress_ = null;
private int myPort_ = 0;
private volatile boolean terminate_ = false;
private int myAddressPosition_ = 0;  // position of my address in nodelist addresses
private Address[] nlAddresses_ = null;
private boolean conflict_ = false;
private boolean useMulticast_ = false;
private boolean localConflict_ = false;  // conflict with another member on same host

// it is better if we can use Transport to access both Msocket and EndPoint list
// so we don't need to change here if we have change of communication.
private GrpCommunication gcomm_ = null;
private Transport trans_ = null;

private Logger logger_ = Logger.getLogger(LOGGER_NAME);

CoordinatorResolver(GrpCommunication gcomm, Transport trans,
  Address[] nlAddresses, Address myAddress, MulticastSocket mcSocket)
{
  this(gcomm, trans, nlAddresses, myAddress);
  useMulticast_ = true;
  mSocket_ = mcSocket;
  myPort_ = myAddress.getPort();
}

CoordinatorResolver(GrpCommunication gcomm, Transport trans,
  Address[] nlAddresses, Address myAddress)
{
  gcomm_ = gcomm;
  trans_ = trans;
  myAddress_ = myAddress;
  nlAddresses_ = nlAddresses;
  myPort_ = myAddress_.getPort();

  myAddressPosition_ = getAddressPosition(myAddress_);

  setDaemon(true);
  setName("Coordinator Resolver");

  // turn on the vote collection
  trans_.toEnableCollectingVotes(true);
}

boolean hasConflict(Address myAddress, ElectionNotification vote)
{
  // A conflict occurs when another member is the winner or has a higher priority
  boolean conflict = false;
  try
  {
    Address norminee = vote.getNominee();

    // vote will take effect if it's the current winner
    if (vote.istheWinner() && !myAddress.equals(norminee))
    {
      if (myAddress.getIPString().equals(norminee.getIPString()))
        localConflict_ = true;

      conflict = true;
    }
    else
    {
      String norminee_inaddr = norminee.ip.getHostAddress();
      int    norminee_port = norminee.getPort();

      int  norminee_position = getAddressPosition(norminee);

      if (logger_.isLoggable(Level.FINEST))
      {
        logger_.log(Level.FINEST, "Norminee: ["+ norminee_position +":"+ norminee_inaddr +":"+ norminee_port +"]");
        logger_.log(Level.FINEST, "MyAddress:["+ myAddressPosition_ +":"+ myAddress.getIPString() +":"+ myPort_ +"]");
      }

      if (norminee_position < myAddressPosition_)
      {
        conflict = true;
      }
      else if (norminee_position == myAddressPosition_ && norminee_port < myPort_)
      {
        conflict = true;
      }
    }
  }
  catch (Exception e)
  {
    // ignore for now
  }
  return conflict;
}

boolean isLocalConflict()
{
  return localConflict_;
}

// Utility functions

private int getAddressPosition(Address addr)
{
  int i = 0;
  for (; i < nlAddresses_.length; i++)
  {
    if (nlAddresses_[i].getIPString().equals(addr.getIPString()))
      return i;
  }
  return i;
}

private Object byteToObject(byte[] bbuf)
  throws IOException, ClassNotFoundException
{
  ByteArrayInputStream bis = new ByteArrayInputStream(bbuf);
  ObjectInputStream ois = new ObjectInputStream(bis)
  {
    protected Class resolveClass(ObjectStreamClass desc)
      throws IOException, ClassNotFoundException
    {
      if (!isVoteClass(desc.getName()))
        throw new InvalidClassException(desc.getName(), "unexpected class in election vote");
      return super.resolveClass(desc);
    }

    protected Class resolveProxyClass(String[] interfaces)
      throws IOException, ClassNotFoundException
    {
      throw new InvalidClassException("proxy", "unexpected class in election vote");
    }
  };
  return ois.readObject();
}

private static boolean isVoteClass(String name)
{
  String n = name;
  boolean isArray = false;
  while (n.startsWith("["))
  {
    n = n.substring(1);
    isArray = true;
  }
  if (isArray)
  {
    if (n.length() == 1)
      return true;
    if (n.startsWith("L") && n.endsWith(";"))
      n = n.substring(1, n.length() - 1);
  }
  return n.startsWith("oracle.ias.cache.")
      || n.startsWith("java.lang.")
      || n.startsWith("java.net.Inet");
}

void shutdown()
{
  terminate_ = true;

  if (useMulticast_)
  {
    trans_.toEnableCollectingVotes(false);
    trans_.clearElectionVoteBuffer();
  }
}

boolean canBeCoordinator()
{
  return !conflict_;
}

private ElectionNotification getAnElectionVote()
{
  ElectionNotification vote = null;
  if (useMulticast_)
  {
    try
    {
      byte[] buf = new byte[1024];
      final DatagramPacket packet =
        new DatagramPacket(buf, buf.length);

      // this is blocking.  only get out of here when there is data
      mSocket_.receive(packet);

      if (packet != null && !terminate_)
      {
        byte[] bbuf = packet.getData();
        if (bbuf != null)
          vote = (ElectionNotification)byteToObject(bbuf);
      }
    }
    catch (Exception e)
    {
      // ignore; no vote is returned
    }
  }
  else
  {
    vote = trans_.getACoordinatorVote();
  }

  if (!terminate_ && vote != null &&
      logger_.isLoggable(Level.FINEST))
  {
    logger_.log(Level.FINEST, "Retrieved an election vote:" + vote);
  }

  return vote;
}

public void run()
{
  ElectionNotification vote = null;

  if (logger_.isLoggable(Level.FINEST))
  {
    logger_.log(Level.FINEST, this.getName() + " ["+ myAddressPosition_ +":"+ myAddress_ +":"+ myPort_ +"] is started");

    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < nlAddresses_.length; i++)
    {
      buf.append(i+":");
      buf.append(nlAddresses_[i]);
      buf.append(", ");
    }
    logger_.log(Level.FINEST, "Sorted NL addresses: " + buf.toString());
  }
  else if (logger_.isLoggable(Level.INFO))
  {
    logger_.log(Level.INFO, this.getName() + " is started.");
  }

  while (!terminate_ && trans_.isNLStarted())
  {
    vote = getAnElectionVote();

    // We can have 3 cases:
    // 1. conditionally nominated myself as the winner (no conflict)
    // 2. found a higher priority request (conflict)
    // 3. got a winner message.  (conflict in fact)

    if (vote != null)
      conflict_ = hasConflict(myAddress_, vote);

    // found a conflict
    if (conflict_)
    {
      if (logger_.isLoggable(Level.INFO))
      {
        logger_.log(Level.INFO, "Coordinator conflict is detected during election. Encountered a higher priority vote:"+ vote);
      }
      break;
    }
  }

  if (logger_.isLoggable(Level.INFO))
  {
    logger_.log(Level.INFO, this.getName() + " is terminated.");
  }
}

}
