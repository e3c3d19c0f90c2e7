package oracle.ias.cache.commx;

/**
 * GroupException class.
 *
 **/
public class GroupException extends Exception
{
    protected Exception base = null;
    
    protected Throwable th;
    
    /**
     * create group exception .
     **/
    public GroupException() {}
    
    /**
     * create group exception .
     * @param message
     **/
    public GroupException (String message)
    {
	super (message);
    }
    
    /**
     * create group exception .
     * @param message
     * @param base
     **/
    public GroupException (String message, Exception base)
    {
	super (message, base);
	this.base = base;
    }
    
    /**
     * create group exception .
     * @param base
     **/
    public GroupException(Throwable base)
	{
	    super(base);
	}
    
    /**
     * create group exception .
     * @param message
     * @param base
     **/
    public GroupException(String message, Throwable base)
	{
	    super(message, base);
	}

    /**Return the base exception. 
     **/
    public Exception getBaseException ()
    {
      // Only the (String, Exception) constructor sets base. The other constructors leave it null,
      // so getCause() is the way to reach a cause they were given.
      return base;
    }
}
