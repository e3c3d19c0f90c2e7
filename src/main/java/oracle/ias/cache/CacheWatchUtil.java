/*
 * Runs a console for inspecting and managing a running object cache, either in this process or
 * across the members of its distributed group. main reads options, initializes the cache, then
 * runs either the prompt loop in execute or the periodic reporter in executeBatchMode. Each typed
 * command is trimmed in commandProcess, its tail parsed into a parameter table by genParameters,
 * and passed to a list, set, get, dump, invalidate or destroy method that returns plain text or
 * HTML depending on an isWeb flag. Remote work sends a management Task to one member or broadcasts
 * it, waits on a CacheHandle for timeout_ milliseconds, and turns the byte-array replies back into
 * strings.
 */
package oracle.ias.cache;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.NetworkAddress;

/**
 *
 * <p>
 *
 * This class provides object cache information.
 *
 * <p>
 *
 * Use CacheWatchUtil to permit dynamic management of your object cache
 *
 * <p>
 *
 * <br>To use this utility:
 * <br>[1] Start the utility: java oracle.ias.cache.CacheWatchUtil
 * <br>[2] Type 'help' or '?' to see all legal commands
 * <br>[3] To use it from your application, initialize the Cache first, for example:
 * <br>
 * <br>  CacheAttributes attr = new CacheAttributes();
 * <br>  attr.readConfig(configFile, false);
 * <br>  attr.maxIdleTime = 3600;
 * <br>  Cache.init(attr);
 * <br>  CacheWatchUtil util = new CacheWatchUtil();
 * <br>  util.execute(args);
 * <br>  Cache.close();
 */
public class CacheWatchUtil {

    /**
     * Printed with print rather than println before each read in execute, so the user types on the
     * same line as the prompt.
     */
    private final static String PROMPT = "cache> ";
    /**
     * Default wait in milliseconds for replies to remote management requests, 60000 ms being one
     * minute; it seeds timeout_ when the object is built.
     */
    private final int NET_TIMEOUT = 60000;
    /**
     * Font wrapper placed around ordinary table cells and messages in the HTML output.
     */
    private final String SERVLETFONT = "<font face=\"Verdana\" size=-3>";
    /**
     * Font wrapper for the white header text on the dark-background header rows of HTML tables.
     */
    private final String SERVLETTITLEFONT = "<font face=\"Verdana\" size=-3 color=\"ffffff\">";
    /**
     * Text-mode listing header; its nine columns follow the order in which listObjects appends
     * each row's fields, with LOCK showing the owner info.
     */
    private final String OBJLISTTITLE = " REGION   OBJNAME   GROUP   TYPE   REFCNT   ACCCNT   EXPIRE   VALID   LOCK\n"+
                                "-------- --------- ------- ------ -------- -------- -------- ------- ------\n";
    /**
     * Returned by genParameters for a null or empty parameter string, so this single table is
     * shared by every such call and must be treated as read-only, or later commands would see keys
     * left by earlier ones.
     */
    private final Hashtable emptyParameters = new Hashtable();

    /**
     * Source of command lines for execute; every constructor sets it to System.in, whatever output
     * streams are supplied.
     */
    private InputStream in_ = null;
    private PrintStream out_ = null;
    private PrintStream err_out_ = null;
    /**
     * Group address of this process, or null when the cache is not distributed; requests whose
     * target equals it are served locally instead of over the network.
     */
    private NetworkAddress localCacheAddr_ = null;
    /**
     * Reply wait in milliseconds used by every send or broadcast in this object; changed at run
     * time by "set timeout=n".
     */
    private int timeout_ = NET_TIMEOUT;
    private CacheCtx cacheCtx_;
    /**
     * Taken when the object is created; iostat divides its counters by the seconds elapsed since
     * then to get per-second rates.
     */
    private long beginTime_ = System.currentTimeMillis();
    /**
     * Assigned only when executeBatchMode starts, so it is null in interactive or web use.
     */
    private Logger bmLogger_;
    
    /**
     * Key under which genParameters collects every bare numeric token as an int array; all other
     * keys map to a String array, or to an empty String for a bare word.
     */
    public static final String CACHEID_ = "cacheid";
    /**
     * Keys read from parameter tables: region and object filter listObjects, sort carries a column
     * index, and a bare config token must be present for netget to answer.
     */
    public static final String REGION_ = "region";
    public static final String OBJECT_ = "object";
    public static final String SORT_ = "sort";
    public static final String CONFIG_ = "config";
    /**
     * Serves both as the management message name for remote object listing and as the Action value
     * in generated links that open the object list.
     */
    public static final String LISTOBJ_ = "listobj";
    /**
     * Query-parameter name that carries the requested action in every generated link and form.
     */
    public static final String ACTION_PARAM_ = "Action";
    public static final String DUMP_ = "dump";
    public static final String INVALIDATE_ = "invalidate";
    public static final String DESTROY_ = "destroy";
    /**
     * Used as the parameter key for "set severity=n", the name of the remote management message,
     * and the field and action names in the configuration form.
     */
    public static final String LOGSEVERITY_ = "severity";

    /**
     * Sort object info by region name
     */
    public final static int SORTBY_REGION_ = 0;
    /**
     * Sort object info by object name
     */
    public final static int SORTBY_NAME_ = 1;
    /**
     * Sort object info by group name
     */
    public final static int SORTBY_GROUP_ = 2;
    /**
     * Sort object info by object type
     */
    public final static int SORTBY_TYPE_ = 3;
    /**
     * Sort object info by valid status
     */
    public final static int SORTBY_VALID_ = 4;
    /**
     * Sort object info by object reference count
     */
    public final static int SORTBY_REFCOUNT_ = 5;
    /**
     * Sort object info by object access count
     */
    public final static int SORTBY_ACCESSES_ = 6;
    /**
     * Sort object info by object expire time
     */
    public final static int SORTBY_EXPIRED_ = 7;
    /**
     * Sort object info by object lock info
     */
    public final static int SORTBY_LOCK_ = 8;
    
    /**
     * Width in characters of each padded column in iostat; a name or formatted number must be
     * shorter than this, since the padding is taken as a substring of length COLUMN_WIDTH minus
     * the text length.
     */
    public static final int COLUMN_WIDTH = 20;

    /**
     * Cache watch utility
     */
    public CacheWatchUtil() {
        // Uses the standard streams and the same default context name that the two-stream
        // constructor passes to init.
        in_ = System.in;
        out_ = System.out;
        err_out_ = System.err;
        // Looked up before getLocalAddress, which reads cacheCtx_ to reach the network layer.
        cacheCtx_ = CacheInternal.getCacheCtx("000DEFAULT_CONTEXT$$");
        localCacheAddr_ = getLocalAddress();
    }

    /**
     * Cache watch utility
     * @param out Output print stream
     * @param err_out Error output print stream
     */
    public CacheWatchUtil(PrintStream out, PrintStream err_out) {
        // Delegates with the default context name, so only the output destinations differ from the
        // no-argument constructor.
        init(out, err_out, "000DEFAULT_CONTEXT$$");
    }
    
    /**
     * Cache watch utility
     * @param out Output print stream
     * @param err_out Error output print stream
     * @param contextName Cache context name
     */
    public CacheWatchUtil(PrintStream out, PrintStream err_out, String contextName) {
        init(out, err_out, contextName);
    }
    
    /**
     * Shared setup for the stream-taking constructors; input stays System.in, so execute still
     * reads the console even when output is redirected.
     */
    private void init(PrintStream out, PrintStream err_out, String contextName) {
        in_ = System.in;
        out_ = out;
        err_out_ = err_out;
        // the context must be set before the local address is looked up
        cacheCtx_ = CacheInternal.getCacheCtx(contextName);
        localCacheAddr_ = getLocalAddress();
    }

    /**
     * Cache watch utility
     * options: -config=file, -batch or -background, -interval=sec, -limit=sec, -help
     */
    public static void main(String[] args) {
        try {
            // Defaults: no configuration file, interactive mode, a 300-second sampling interval,
            // and a limit of -1 meaning batch mode runs without a time limit.
            String configFile = null;
            boolean batch = false;
            int interval = 300;
            int limit = -1;
            // Every argument is tested against every prefix, so unknown arguments are ignored, a
            // repeated option keeps its last value, and -help prints usage and returns before the
            // cache is touched.
            for(int z=0; z<args.length; z++) {
                if(args[z].startsWith("-config=")) {
                    // 8 is the length of "-config=", so "-config=cache.xml" yields "cache.xml".
                    configFile = args[z].substring(8);
                }
                if(args[z].startsWith("-batch"))
                    batch = true;
                // "-background" sets the same flag as "-batch".
                if(args[z].startsWith("-background"))
                    batch = true;
                if(args[z].startsWith("-interval=")) {
                    String value = args[z].substring(10);
                    // A non-numeric value throws NumberFormatException, which reaches the outer
                    // catch, prints a stack trace and ends main without initializing the cache;
                    // the same holds for -limit.
                    interval = Integer.parseInt(value);
                }
                if(args[z].startsWith("-limit=")) {
                    // 7 is the length of "-limit=", so "-limit=600" yields 600 seconds.
                    String value = args[z].substring(7);
                    limit = Integer.parseInt(value);
                }
                if(args[z].startsWith("-help")) {
                    programUsage();
                    return;
                }
            }
           
            CacheAttributes attr = new CacheAttributes();
            if(configFile != null) {
                // The parser is chosen by suffix: for "cache.xml" the last "xml" is at index 6,
                // equal to length 9 minus 3, so Configurator reads it; "cache.properties", or a
                // name that is exactly "xml" (index 0), goes to readConfig instead.
                int idx = configFile.lastIndexOf("xml");
                if(idx <= 0 || (idx != configFile.length()-3)) {
                    attr.readConfig(configFile, false);
                }
                else {
                    Configurator conf = null;
                    conf = new Configurator(configFile, false);
                    attr = conf.getCacheAttributes();
                }  
            }
            
            // The banner is printed before Cache.init and names the log file taken from the
            // attributes just loaded.
            if(batch) {
                System.out.print("Running in background mode ... interval="+interval+" sec");
                if (limit > 0)
                    System.out.print(", limit="+limit+" sec");
                System.out.println(", output="+attr.logFileName+"\nPress <Ctrl-C> to terminate.");
            }
            
            // Overrides any idle time from the configuration; it must be set before Cache.init for
            // the cache to start with it.
            attr.maxIdleTime = 3600;
            Cache.init(attr);
            // Built only after Cache.init, because the constructor looks up the default cache
            // context and this process's group address.
            CacheWatchUtil cwu = new CacheWatchUtil();
            if(batch) {
                cwu.executeBatchMode(interval, limit, false);
            }
            else {
                cwu.execute(args);
            }
            // Reached only when the chosen mode returns normally; an exception skips the close and
            // goes straight to the stack trace.
            Cache.close();
        }
        catch(Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Prints the command-line usage text; main calls it when an argument starts with -help.
     */
    public static void programUsage() {
        System.out.println("Java Object Cache CacheWatch Utility V10.1.3.3.02\n" +
                           "-------------------------------------------------\n" +
                           "Usage: java oracle.ias.cache.CacheWatchUtil [-config=configFileName] [-background | batch]\n" +
                           "[-interval=v]\n" +
                           "[-limit=t]\n" +
                           "[-help]\n" +
                           " where \n" +
                           "  -config=configFileName: define cache configuration file\n" +
                           "  -background|batch: collects metrics periodically in the background\n" +
                           "  -interval: metrics collection interval for -auto in seconds\n" +
                           "  -limit: time limit for -auto in seconds, -1 for no limit" +
                           "  -help: Display this helpl");
    }
    
    /**
     * @param interval Interval between samples in seconds
     * @param limit Time limit in seconds, -1 for always executing
     * @param isWeb True running in web mode, false in interactive running mode
     */
    public void executeBatchMode(int interval, long limit, boolean isWeb) {
        // Both reports go to this named java.util.logging logger at INFO, so where they appear
        // depends on the handlers configured for it.
        bmLogger_ = Logger.getLogger("oracle.ias.cache.CacheWatcher");
        bmLogger_.setLevel(Level.INFO);
        try {
            // Seconds become milliseconds for sleep and the elapsed-time test; a limit of -1 is
            // left unscaled so it still works as the no-limit marker.
            interval *= 1000;
            if (limit != -1)
                limit *= 1000;
            long startTime = System.currentTimeMillis();
            boolean timeout_flag = false;
            // When limit is -1 the condition is true on every pass, so only an interrupt or an
            // exception ends the loop.
            while (limit == -1 || timeout_flag == false) {
                if (bmLogger_.isLoggable(Level.INFO)) {
                    bmLogger_.log(Level.INFO, listCaches());
                    bmLogger_.log(Level.INFO, iostat());
                }
                // With limit -1 this comparison is true on every pass, but the flag is only acted
                // on when a real limit was given.
                if (System.currentTimeMillis() - startTime > limit)
                    timeout_flag = true;
                // Skipping the sleep sends control straight to the loop condition, which is now
                // false, so no extra wait follows the last sample.
                if(limit != -1 && timeout_flag)
                    continue;
                // An InterruptedException from the sleep lands in the catch below and ends batch
                // mode.
                Thread.sleep(interval);
            }
        }
        catch(Exception e) {
            // In web mode failures are swallowed without output; otherwise the trace goes to
            // standard error.
            if(!isWeb)
                e.printStackTrace();
        }
    }

    /**
     * Reads commands from the input stream and prints the results
     * until quit, exit or end of input.
     */
    public void execute(String[] args) {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(in_));
        String commandStr = null;

        // The ID banner appears only when distributed, since the address is null otherwise.
        if(localCacheAddr_ != null) {
            out_.println("My ID: "+localCacheAddr_);
            out_.println("");
        }
        while (true) {
            out_.print(PROMPT);
            try {
                // Blocks until a full line arrives; a null result means the input stream has
                // closed.
                commandStr = stdin.readLine();
            }
            catch (IOException ioexec) {
                // A read failure reports on the error stream and ends the session without further
                // prompts.
                err_out_.println("read input error!");
                ioexec.printStackTrace(err_out_);
                return;
            }

            if (commandStr == null) // end of input
                break;

            // commandProcess returns true only for quit or exit, which ends the loop.
            if (commandProcess(commandStr))
                break;
        }
    }

    /**
     * commands usage
     */
    public void commandUsage() {
        out_.println("Usage:\n"+
                         " list caches : print reachable Cache(s) info including CacheId(s)\n"+
                         " lc : shortcut for \"list caches\"\n"+
                         " list objects [CacheId] [region=<region>] [sort=<0..7>]: print objects list\n"+
                         " lo [CacheId] [region=<region>] [sort=<0..7>]: shortcut for \"list objects\"\n"+
                         "   0: By region name\n"+
                         "   1: By object name\n"+
                         "   2: By group name\n"+
                         "   3: By object type\n"+
                         "   4: By valid status\n"+
                         "   5: By reference count\n"+
                         "   6: By access count\n"+
                         "   7: By expiration\n"+
                         " id : print this CacheWatcher ID set severity=n [CacheId] : set logger severity to n\n"+
                         " set timeout=n : set Group Communication timeout value to n\n"+
                         " get config [CacheId] : get configuration info\n"+
                         " dump [CacheId] : cause Cache(s) dump its contents to the logger\n"+
                         " invalidate: cause Cache to invalidate all objects in the cache\n"+
                         " destroy: cause Cache to destroy all objects in the cache\n"+
                         " iostat: distribute cache I/O statistics for this JVM\n"+
                         " help or ? : Display this help\n"+
                         " quit or exit: quit");
    }

    /**
     * @return true to quit or false else
     */
    public boolean commandProcess(String command) {
        // Trimming lets "  lc  " match, and a blank line just brings the prompt back.
        command = command.trim();
        if (command.equals(""))
            return false;

        if (command.equals("quit") || command.equals("exit")) {
            return true;
        }
        else if (command.equals("help") || command.equals("?")) {
            commandUsage();
        }
        else if (command.equals("list caches") || command.equals("lc")) {
            out_.println(listCaches());
        }
        else if (command.startsWith("list objects")) {
            // 12 is the length of "list objects", so "list objects 2 region=r1" passes " 2
            // region=r1"; the tokenizer drops the leading blank.
            String paramString = command.substring(12);
            out_.println(listObjects(genParameters(paramString)));
        }
        else if (command.startsWith("lo")) {
            // Any command starting with "lo" lands here; for example "lo 1 sort=5" passes " 1
            // sort=5".
            String paramString = command.substring(2);
            out_.println(listObjects(genParameters(paramString)));
        }
        else if (command.startsWith("set ")) {
            // "set timeout=5000" passes "timeout=5000", which netset reads as a timeout in
            // milliseconds.
            String paramString = command.substring(4);
            out_.println(netset(genParameters(paramString), false, null));
        }
        else if (command.startsWith("id")) {
            // Prints the local group address, which prints as "null" when the cache is not
            // distributed.
            out_.println(localCacheAddr_);
        }
        else if (command.startsWith("get ")) {
            String paramString = command.substring(4);
            // "get config 2" passes "config 2", giving netget a bare config key and cache id 2.
            out_.println(netget(genParameters(paramString), false, null));
        }
        else if (command.startsWith("dump")) {
            // The rest after "dump" holds the cache ids to dump, for example "dump 1 3"; with no
            // ids netdump covers every group member.
            String paramString = command.substring(4);
            out_.println(netdump(genParameters(paramString), false, null));
        }
        else if (command.startsWith("groupdump")) {
            String paramString = command.substring(4);
            out_.println(groupdump(genParameters(paramString), false, null));
        }
        else if (command.startsWith("invalidate")) {
            out_.println(invalidate(false));
        }
        else if(command.startsWith("destroy")) {
            out_.println(destroy(false));
        }
        else if(command.startsWith("iostat")) {
            out_.println(iostat());
        }
        else {
            // Unrecognized input is reported on the error stream, and the loop continues.
            err_out_.println("unknown command: "+command);
        }
        return false;
    }

    /**
     * Generate parameters Hashtable by String command
     */
    private Hashtable genParameters(String paramString) {
        // Null or empty input returns the shared empty table instead of a new one.
        if(paramString == null || paramString.equals("")) {
            return emptyParameters;
        }

        int idx, cacheId;
        int[] cacheIdList;
        String tmp, key, value;
        String[] valueList;
        Hashtable paramTable = new Hashtable();

        // parse parameter
        StringTokenizer st = new StringTokenizer(paramString, " ");
        while(st.hasMoreTokens()) {
            tmp = st.nextToken();
            idx = tmp.indexOf('=');
            // A token without '=' is tried as a cache id first; any other word becomes a flag key,
            // and its first occurrence is kept.
            if(idx == -1) {
                try {
                    cacheId = Integer.parseInt(tmp);
                    if(paramTable.containsKey(CACHEID_)) {
                        int[] oldIdList = (int[]) paramTable.get(CACHEID_);
                        // The id array grows by one per id and keeps input order; after [1], a 3
                        // gives [1,3].
                        cacheIdList = new int[oldIdList.length+1];
                        System.arraycopy(oldIdList, 0, cacheIdList, 0, oldIdList.length);
                        cacheIdList[oldIdList.length] = cacheId;
                    }
                    else {
                        cacheIdList = new int[1];
                        cacheIdList[0] = cacheId;
                    }
                    paramTable.put(CACHEID_, cacheIdList);
                }
                catch(NumberFormatException ne) {
                    if(!paramTable.containsKey(tmp)) {
                        paramTable.put(tmp, "");
                    }
                }
            }
            else {
                // The split is at the first '=', so "region=a=b" gives key "region" and value
                // "a=b", and "=x" gives an empty key.
                key = tmp.substring(0, idx);
                value = tmp.substring(idx+1);
                // A repeated key appends to its array, so "region=a region=b" gives ["a","b"]; the
                // readers in this class use only element 0.
                if(paramTable.containsKey(key)) {
                    String[] oldvalueList = (String[]) paramTable.get(key);
                    valueList = new String[oldvalueList.length+1];
                    System.arraycopy(oldvalueList, 0, valueList, 0, oldvalueList.length);
                    valueList[oldvalueList.length] = value;
                }
                else {
                    valueList = new String[1];
                    valueList[0] = value;
                }
                paramTable.put(key, valueList);
            }
        }
        return paramTable;
    }

    /**
     * List caches
     */
    public String listCaches() {
        return listCaches(false, null, false);
    }

    /**
     * Text mode returns the group view's own string; web mode builds an HTML table with one row
     * per member whose link opens either the config page or the object list at that cache's
     * anchor. Without distribution the result is empty, or just the empty table shell in web mode.
     */
    public String listCaches(boolean isWeb, String url, boolean isConfig) {
        String ret = "";
        String actionParam = "";

        try {
            if(isWeb) {
                ret = "<table BORDER=3 CELLPADDING=3 WIDTH=\"100%\">" +
                    "<tr bgcolor=\"666666\"><td>" + SERVLETTITLEFONT +
                    "CacheId</font></td><td>" + SERVLETTITLEFONT +
                    "Cache Address</font></td></tr>\n";
            }

            if(CacheInternal.cAttr.distribute) {
                Net net = cacheCtx_.getNet();
                if(!isWeb) {
                    ret = ret + net.chan.getView().toString();
                }
                else {
                    Vector memberList = net.chan.getView().getMembers();
                    // isConfig selects which Action the CacheId links in the table will request.
                    if (isConfig)
                        actionParam = CONFIG_;
                    else
                        actionParam = LISTOBJ_;
                    for(int i=0; i<memberList.size(); i++) {
                        NetworkAddress addr = (NetworkAddress) memberList.elementAt(i);
                        // Each member also gets a tab-separated text line with a 1-based index,
                        // its position, its address, a marker for this watcher's own address, and
                        // its user-defined id when it has one.
                        ret = ret + (i+1) + "\t" + addr.getPosition() + "\t" + addr.toString()
                                  + (localCacheAddr_.equals(addr) ? "\t<-- this cache watcher" : "")
                                  + (addr.getUserDefinedId()!=null ? "\t"+addr.getUserDefinedId() : "") + "\n";
                        // The fragment "cacheid" plus the member's position matches the anchor
                        // that listObjects writes for that cache, so the link jumps to that
                        // cache's section.
                        ret = ret + "<tr><td><font face=\"Verdana\" size=-3>" +
                                  "<a href=\"" + url + "?" + ACTION_PARAM_ + "=" + actionParam + "#" + CACHEID_ + addr.getPosition() +
                                  "\">" + addr.getPosition() +
                                  "</a></font></td><td>" + SERVLETFONT +
                                  addr.getString() + "</font></td></tr>\n";
                    }
                }
            }
        }
        catch(Exception e) {
            // Errors are printed and whatever text was built so far is returned.
            e.printStackTrace(err_out_);
        }
        finally {
            // Done in finally so the table is closed even when reading the view throws.
            if(isWeb)
                ret += "</table>\n";
        }
        return ret;
    }
    
    /**
     * Builds three fixed-width tables of packets sent, packets received and tasks received, each
     * with a count and a per-second rate; it returns an empty string when not distributed.
     */
    public String iostat() {
        StringBuffer buff = new StringBuffer();
        // 80 blanks; substrings of it pad each cell out to COLUMN_WIDTH.
        char[] ch = new char[COLUMN_WIDTH*4];
        Arrays.fill(ch, ' ');
        String spaces = new String(ch);
        
        // Whole seconds since construction; 0 is raised to 1 so the rate divisions never divide by
        // zero, and 150 packets after 60 seconds prints as 2.5.
        long elapsedTime = (System.currentTimeMillis()-beginTime_)/1000;
        if (elapsedTime == 0)
            ++elapsedTime;
        // Locale-dependent formatting, so 1500 may print as "1,500"; the padding counts the
        // separator in the length.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);

        long[][] ioCounters = null;
        int i;
        String value;
        try {
            if(CacheInternal.cAttr.distribute) {
                Net net = cacheCtx_.getNet();
                // Row 0 is printed as sent and row 1 as received, each indexed in step with the
                // packet type names.
                ioCounters = net.chan.getIOCounters(false);
                long[] taskCounters = net.getRecvTaskCounters();
                String[] ptNames = net.chan.getPacketTypeNames();
                buff.append("Packets Sent by this JVM:\nType                Count               Packets/sec\n----                -----               -----------\n");
                for (i = 0; i < ioCounters[0].length; i++) {
                    buff.append(ptNames[i]);
                    buff.append(spaces.substring(0, COLUMN_WIDTH - ptNames[i].length()));
                    value = nf.format(ioCounters[0][i]);
                    buff.append(value);
                    buff.append(spaces.substring(0, COLUMN_WIDTH - value.length()));
                    value = nf.format(1.0F * ioCounters[0][i] / elapsedTime);
                    buff.append(value);
                    buff.append(spaces.substring(0, COLUMN_WIDTH - value.length()));
                    buff.append("\n");
                }

                buff.append("\nPackets Received by this JVM:\nType                Count               Packets/sec\n----                -----               -----------\n");
                // The received table reuses the sent row's length, so both rows are read with the
                // same number of packet types.
                for (i = 0; i < ioCounters[0].length; i++) {
                    buff.append(ptNames[i]);
                    buff.append(spaces.substring(0, COLUMN_WIDTH - ptNames[i].length()));
                    value = nf.format(ioCounters[1][i]);
                    buff.append(value);
                    buff.append(spaces.substring(0, COLUMN_WIDTH - value.length()));
                    value = nf.format(1.0F * ioCounters[1][i] / elapsedTime);
                    buff.append(value);
                    buff.append(spaces.substring(0, COLUMN_WIDTH - value.length()));
                    buff.append("\n");
                }
                
                buff.append("\nJOC Tasks Received by this JVM:\nType                Count               Tasks/sec\n----                -----               ---------\n");
                for (i = 0; i < taskCounters.length; i++) {
                    // TASK_NAMES is indexed in step with taskCounters; slots with a null or empty
                    // name are left out of the table.
                    String taskName = Task.TASK_NAMES[i];
                    if (taskName == null || taskName.length() == 0)
                        continue;
                    buff.append(taskName);
                    buff.append(spaces.substring(0, COLUMN_WIDTH - taskName.length()));
                    value = nf.format(taskCounters[i]);
                    buff.append(value);
                    buff.append(spaces.substring(0, COLUMN_WIDTH - value.length()));
                    value = nf.format(1.0F * taskCounters[i] / elapsedTime);
                    buff.append(value);
                    buff.append(spaces.substring(0, COLUMN_WIDTH - value.length()));
                    buff.append("\n");
                }
            }
        } catch (Exception ex) {
        }
        return buff.toString();
    }
    
    /**
     * list cache objects info in current cache service
     */
    public String listObjects(Hashtable paramTable) {
        return listObjects(paramTable, false, null);
    }

    /**
     * list cache objects info in current cache service
     */
    public String listObjects(Hashtable paramTable, boolean isWeb, String url) {
        Vector retSet = null;
        String ret = "";
        String region = null;
        String name = null;
        int sortby = -1;
        NetworkAddress addr = null;

        // Only the first cache id is used; an id not found in the view leaves addr null, which
        // leads to a broadcast.
        if(paramTable.containsKey(CACHEID_)) {
            int[] cacheIdList = (int[]) paramTable.get(CACHEID_);
            addr  = getCacheAddress(cacheIdList[0]);
        }
        if(paramTable.containsKey(REGION_)) {
            region = ((String[]) paramTable.get(REGION_))[0];
        }
        if(paramTable.containsKey(OBJECT_)) {
            name = ((String[]) paramTable.get(OBJECT_))[0];
        }
        // A non-numeric sort value leaves sortby at -1, and the rows keep their received order.
        if(paramTable.containsKey(SORT_)) {
            String[] sortbyList = (String[]) paramTable.get(SORT_);
            try {
                sortby = Integer.parseInt(sortbyList[0]);
            }
            catch(NumberFormatException e) {
            }
        }

        // Since && binds tighter than ||, the local dump is used either when the cache is not
        // distributed or when the resolved target is this process.
        if(!CacheInternal.cAttr.distribute || addr != null && addr.equals(localCacheAddr_)) {
            retSet = new Vector();
            retSet.addElement(CacheInternal.dumpToString(region));
        }
        else {
            // Otherwise the request goes to the one resolved member, or to the whole group with
            // the local dump appended.
            retSet = netListObjects(region, sortby, addr);
        }

        // Only the remote path can leave this null, when the request fails before a result vector
        // exists.
        if (retSet == null) {
            return "Cache service is unavailable.";
        }

        for(int i=0; i<retSet.size(); i++) {
            Object obj = retSet.elementAt(i);
            // Elements that are not strings, such as byte arrays left after a failed
            // deserialization, are skipped.
            if(! (obj instanceof String))
                continue;

            // Each string's first line is "id@address", followed by one pipe-separated line per
            // object.
            Vector objList = objsInfoStringToList((String)obj);
            String cacheAddrInfo = (String) objList.firstElement();
            objList.removeElementAt(0);
            // The first line must contain '@'; "2@host:port" gives id "2" and the address text
            // after it.
            int idx = cacheAddrInfo.indexOf("@");
            String cacheId = cacheAddrInfo.substring(0, idx);
            String cacheAddrStr = cacheAddrInfo.substring(idx+1);
            if(sortby != -1) {
                sort(objList, new CacheInfoComp(sortby));
            }

            CacheObjectInfo objInfo = null;
            StringBuffer strBuf = new StringBuffer();
            // Without distribution the header uses the local cache address and id 0 instead of the
            // parsed line.
            if(!CacheInternal.cAttr.distribute) {
                cacheAddrStr = CacheInternal.cacheAddress;
                cacheId = "0";
            }
            if(!isWeb) {
                strBuf.append("Cache "+cacheId+" at "+ cacheAddrStr + "\n\n");
                strBuf.append(OBJLISTTITLE);
            }
            else {
                // This anchor is the target of the "#cacheid" links produced by listCaches and the
                // column headers.
                strBuf.append("<a name=\"" + CACHEID_ + cacheId + "\"></a><b>"+SERVLETFONT+"Cache "+cacheId+" at "+ cacheAddrStr + "</font></b> ");
                strBuf.append(SERVLETFONT + "<a href=\"" + url + "?" + ACTION_PARAM_ + "=" + LISTOBJ_ + "#" + CACHEID_ + cacheId +
                              "\">Show all regions</a> | "+"</font>\n");
                strBuf.append(SERVLETFONT + "<a href=\"" + url + "?" + ACTION_PARAM_ + "=" + CONFIG_ + "#" + CACHEID_ + cacheId +
                              "\">Cache Configuration</a> | "+"</font>\n");                            
                strBuf.append("<br><table  BORDER=3 CELLPADDING=3 WIDTH=\"100%\">" );
                strBuf.append(getObjListHeader(url, cacheId));
            }

            for(int j=0; j<objList.size(); j++) {
                objInfo = (CacheObjectInfo) objList.elementAt(j);
                // Name filtering happens here by exact match; the region is passed to whatever
                // produces the dump rather than filtered in this loop.
                if(name == null || name.equals(objInfo.name)) {
                    if(!isWeb) {
                        strBuf.append("[").append(objInfo.region).append("]\t[");
                        strBuf.append(objInfo.name);
                        strBuf.append("]\t[").append(objInfo.group).append("]\t");
                        strBuf.append(objInfo.type);
                        strBuf.append("\t"+objInfo.refcount).append("\t");
                        strBuf.append(objInfo.accesses);
                        strBuf.append("\t").append(objInfo.expire).append("\t");
                        strBuf.append(objInfo.valid).append("\t");
                        strBuf.append(objInfo.ownerInfo).append("\n");
                    }
                    else {
                        strBuf.append("<tr><td>"+SERVLETFONT+
                                      "<a href=\"" + url + "?" + REGION_ + "=" + objInfo.region + "&" + ACTION_PARAM_ + "=" + LISTOBJ_ + "#" + CACHEID_ + cacheId +
                                      "\">" + objInfo.region + "</a></font></td>");
                        strBuf.append("<td>"+SERVLETFONT+
                                      "<a href=\"" + url + "?" + REGION_ + "=" + objInfo.region + "&" + OBJECT_ + "=" + objInfo.name + "&" + ACTION_PARAM_ + "=" + LISTOBJ_ + "#" + CACHEID_ + cacheId +
                                      "\">" + objInfo.name + "</a>"+ "</font></td>");

                        strBuf.append("<td>"+SERVLETFONT+ objInfo.group + "</font></td>" );
                        strBuf.append("<td>"+SERVLETFONT+ objInfo.type + "</font></td>" );
                        strBuf.append("<td>"+SERVLETFONT+ objInfo.refcount + "</font></td>");
                        strBuf.append("<td>"+SERVLETFONT+ objInfo.accesses + "</font></td>");
                        strBuf.append("<td>"+SERVLETFONT+ objInfo.expire + "</font></td>");
                        strBuf.append("<td>"+SERVLETFONT+ objInfo.valid + "</font></td>");
                        strBuf.append("<td>"+SERVLETFONT+ objInfo.ownerInfo + "</font></td></tr>\n" );
                    }
                }
            }
            if(isWeb) {
                strBuf.append("</table><font face=\"Verdana\" size=-3><a href=\"#top\">Go to top</a></font><P>\n");
            }
            // Each cache's section is preceded by a newline and appended in the order the results
            // arrived.
            ret = ret + "\n"+ strBuf.toString();
        }
        return ret;
    }
    
    /**
     * Builds the header row of nine column links, each of which reloads the listing sorted by that
     * column's index at this cache's anchor.
     */
    private String getObjListHeader(String url, String cacheId) {
        String ret = "";
        try {
            ret = ret + "<tr bgcolor=\"666666\">";
            ret = ret + makeColumnHeader("REGION", SORTBY_REGION_, cacheId, url);
            ret = ret + makeColumnHeader("OBJECTNAME", SORTBY_NAME_, cacheId, url);
            ret = ret + makeColumnHeader("GROUP", SORTBY_GROUP_, cacheId, url);
            ret = ret + makeColumnHeader("TYPE", SORTBY_TYPE_, cacheId, url);
            ret = ret + makeColumnHeader("REFCNT", SORTBY_REFCOUNT_, cacheId, url);
            ret = ret + makeColumnHeader("ACCESSCNT", SORTBY_ACCESSES_, cacheId, url);
            ret = ret + makeColumnHeader("EXPIRE", SORTBY_EXPIRED_, cacheId, url);
            ret = ret + makeColumnHeader("VALID", SORTBY_VALID_, cacheId, url);
            ret = ret + makeColumnHeader("LOCK", SORTBY_LOCK_, cacheId, url);

            ret = ret + "</tr>";
        } catch(Exception ex) {
            ex.printStackTrace(err_out_);
        }

        return ret;
    }
    
    /**
     * For label "GROUP", sortby 2 and cacheId "3" the link is url?sort=2&Action=listobj#cacheid3.
     */
    private String makeColumnHeader(String label, int sortby, String cacheId, String url) {
        return  "<td>"+ "<font face=\"Verdana\" size=-3 color=\"ffffff\">"+
            "<a href=\"" + url + "?" + SORT_ + "=" + sortby + "&" +
                ACTION_PARAM_ + "=" + LISTOBJ_ +
                "#" + CACHEID_ + cacheId + "\" class=\"t\" >" + label + "</a>" +
                "</font></td>";
    }
    
    /**
     * Sends a listobj management task to one member, or broadcasts it, waits for replies and
     * returns them deserialized; on a broadcast the local dump is appended. Returns null if
     * anything outside the inner try fails.
     */
    private Vector netListObjects(String region, int sortby, NetworkAddress targetCache) {
        Vector retSet = null;
        try {
            // The handle collects the replies and is released in the finally below whatever the
            // outcome.
            CacheHandle cb = new CacheHandle(cacheCtx_);
            // The message carries the region filter and the sort index to the remote caches.
            Message msg = new Message(LISTOBJ_, region, null, sortby, true);
            Task task = new Task(Task.MANAGEMENT, msg, cacheCtx_);
            Net net = cacheCtx_.getNet();
            try {
                if(targetCache != null)
                    net.send(targetCache, task, cb);
                else
                    net.broadcast(task, cb, Channel.NORMAL);
                // Waits up to timeout_ milliseconds; the code then allows the reply object to be
                // null.
                cb.resp.waitFor(timeout_);
                retSet = (Vector) cb.resp.retObj;
                if (retSet != null)
                    retSet = deSerializeBuf(retSet);
                // On a broadcast the local dump is added, so this cache still appears when no
                // remote member answered.
                if(targetCache == null) {
                    if (retSet != null)
                        retSet.addElement(CacheInternal.dumpToString(region));
                    else {
                        retSet = new Vector();
                        retSet.addElement(CacheInternal.dumpToString(region));
                    }
                }
            }
            catch(Exception e1) {
                e1.printStackTrace(err_out_);
                cb.cancelResponse();
            }
            finally {
                try {
                    cb.release();
                }
                catch(CacheException e2) {
                    e2.printStackTrace(err_out_);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace(err_out_);
        }
        return retSet;
    }

    /**
     * DeSerialize byte array buffer
     */
    public Vector deSerializeBuf(Vector retVector) {
        try {
            for(int ii=0; ii<retVector.size(); ii++) {
                Object obj = retVector.elementAt(ii);
                if(obj instanceof byte[]) {
                    ByteArrayInputStream bais = new ByteArrayInputStream((byte[])obj);
                    // Class resolution is limited: only java.lang.String descriptors resolve, and
                    // any other class or a proxy throws InvalidClassException before an instance
                    // is created.
                    ObjectInputStream ois = new ObjectInputStream(bais) {
                        protected Class resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            if (!String.class.getName().equals(desc.getName()))
                                throw new InvalidClassException(desc.getName(), "unexpected class in response");
                            return super.resolveClass(desc);
                        }

                        protected Class resolveProxyClass(String[] interfaces)
                                throws IOException, ClassNotFoundException {
                            throw new InvalidClassException("proxy", "unexpected class in response");
                        }
                    };
                    obj = ois.readObject();
                    // Removal and insertion at the same index keep the element order, so callers
                    // see the replies in their original positions.
                    retVector.removeElementAt(ii);
                    retVector.insertElementAt(obj, ii);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace(out_);
        }
        return retVector;
    }

    /**
     * Convert String to Vector
     */
    private Vector objsInfoStringToList(String infoStr) {
        Vector objList = new Vector();
        StringTokenizer st = new StringTokenizer(infoStr, "\n");
        // An empty string has no token here, so NoSuchElementException leaves this method; the
        // first line is put back at index 0 after parsing.
        String line = st.nextToken(); // cache addr info
        String tmp;
        while(true) {
            if(!st.hasMoreTokens())
                break;
            tmp = st.nextToken();
            // Fields are read in the order
            // region|name|group|type|expire|valid|owner|refcount|accesses, as in
            // "r1|k1|g1|T|0|true|none|2|7".
            StringTokenizer pst = new StringTokenizer(tmp, "|");
            try {
                CacheObjectInfo objInfo = new CacheObjectInfo();
                objInfo.region = pst.nextToken();
                objInfo.name = pst.nextToken();
                objInfo.group = pst.nextToken();
                objInfo.type = pst.nextToken();
                objInfo.expire = pst.nextToken();
                // Boolean.valueOf yields true only for "true", ignoring case; any other text
                // yields false.
                objInfo.valid = Boolean.valueOf(pst.nextToken());
                objInfo.ownerInfo = pst.nextToken();
                objInfo.refcount = Integer.parseInt(pst.nextToken());
                objInfo.accesses = Integer.parseInt(pst.nextToken());
                objList.addElement(objInfo);
            }
            catch(NoSuchElementException e) {
                // A line with fewer than nine fields ends parsing, and the lines after it are
                // dropped.
                break;
            }
            catch(NumberFormatException ne) {
                // A non-numeric count skips only that line, which is not added to the list.
                out_.println("pass obj info error: "+tmp);
                continue;
            }
        }
        objList.insertElementAt(line, 0);
        return objList;
    }

    /**
     * Format cache address and configuration info
     */
    private String formataddrList(String addrStr, boolean isWeb, String url) {
        String ret = "";
        String tmp = "";
        String cacheid = "";
        try {
            StringTokenizer st = new StringTokenizer(addrStr, "\n");
            String line = st.nextToken(); // cache addr info
            StringTokenizer pst = new StringTokenizer(line, "@");

            if(!isWeb) {
                // The "id@address" line supplies the cache id and then the address.
                ret = ret + "Cache "+pst.nextToken();
                ret = ret + " at "+pst.nextToken() + "\n";
            }
            else {
                cacheid = pst.nextToken();
                ret = ret + "<a name=\"" + CACHEID_ + cacheid + "\"</a>" + SERVLETFONT + "<b>Cache " + cacheid + " at "+ pst.nextToken() + "</b></font> ";
                ret = ret + SERVLETFONT +
                      "<a href=\"" + url + "?" + ACTION_PARAM_ + "=" + LISTOBJ_ +
                      "#" + CACHEID_ + cacheid +
                      "\">Object Information</a></font><br>\n";
                ret = ret + "<table  BORDER=3 CELLPADDING=3 WIDTH=\"100%\">\n";
            }
            while(true) {
                if(!st.hasMoreTokens())
                    break;
                tmp = st.nextToken();
                StringTokenizer atst = new StringTokenizer(tmp, "|");
                try {
                    if(!isWeb) {
                        ret = ret + "distribute = " + atst.nextToken() + "\n";
                        ret = ret + "version = " + atst.nextToken() + "\n";
                        ret = ret + "max objects = " + atst.nextToken() + "\n";
                        ret = ret + "max cache size = " + atst.nextToken() + "\n";
                        ret = ret + "diskSize = " + atst.nextToken() + "\n";
                        ret = ret + "diskPath = " + atst.nextToken() + "\n";
                        ret = ret + "clean interval = " + atst.nextToken() + "\n";
                        ret = ret + "LogFileName = " + atst.nextToken() + "\n";
                        ret = ret + "Logger = " + atst.nextToken() + "\n";
                        ret = ret + "Log severity = " + atst.nextToken() + "\n";
                        ret = ret + "cache address list = " + atst.nextToken() + "\n\n";
                    }
                    else {
                        ret = ret + "<tr><td>"+SERVLETFONT+"distribute</font></td><td>";
                        ret = ret + "<td>"+SERVLETFONT+atst.nextToken() + "</font></td></tr>\n";
                        ret = ret + "<tr><td>"+SERVLETFONT+"version</font></td><td>";
                        ret = ret + "<td>"+SERVLETFONT+atst.nextToken() + "</font></td></tr>\n";
                        ret = ret + "<tr><td>"+SERVLETFONT+"max objects</font></td><td>";
                        ret = ret + "<td>"+SERVLETFONT+atst.nextToken() + "</font></td></tr>\n";
                        ret = ret + "<tr><td>"+SERVLETFONT+"max cache size</font></td><td>";
                        ret = ret + "<td>"+SERVLETFONT+atst.nextToken() + "</font></td></tr>\n";
                        ret = ret + "<tr><td>"+SERVLETFONT+"diskSize</font></td><td>";
                        ret = ret + "<td>"+SERVLETFONT+atst.nextToken() + "</font></td></tr>\n";
                        ret = ret + "<tr><td>"+SERVLETFONT+"diskPath</font></td><td>";
                        ret = ret + "<td>"+SERVLETFONT+atst.nextToken() + "</font></td></tr>\n";
                        ret = ret + "<tr><td>"+SERVLETFONT+"clean interval</font></td><td>";
                        ret = ret + "<td>"+SERVLETFONT+atst.nextToken() + "</font></td></tr>\n";
                        ret = ret + "<tr><td>"+SERVLETFONT+"LogFileName</font></td><td>";
                        ret = ret + "<td>"+SERVLETFONT+atst.nextToken() + "</font></td></tr>\n";
                        ret = ret + "<tr><td>"+SERVLETFONT+"Logger</font></td><td>";
                        ret = ret + "<td>"+SERVLETFONT+atst.nextToken() + "</font></td></tr>\n";
                        ret = ret + "<tr><td>"+SERVLETFONT+"Log severity</font></td><td>";
                        // The form posts the new severity with Action set to severity and the
                        // cache id, so the receiving page can target the same cache.
                        ret = ret + "<td>"+SERVLETFONT+"<form name=\"cache_config_form\" method=\"post\" action=\"" + url + "\">" +
                                  "<font face=\"Verdana\" size=-3>" +
                                  "<input type=\"text\" name=\"" + LOGSEVERITY_ + "\" " +
                                  "value=\"" + atst.nextToken() + "\">" +
                                  "<input type=\"hidden\" name=\"" + ACTION_PARAM_ + "\" value=\"" + LOGSEVERITY_ + "\">" +
                                  "<input type=\"hidden\" name=\"" + CACHEID_ + "\" value=\"" + cacheid + "\">" +
                                  "<input type=\"reset\"><input " +
                                  "type=\"submit\" value=\"Update\">" +
                                  "</font></form></td></tr>\n";
                        ret = ret + "<tr><td>"+SERVLETFONT+"cache address list</font></td><td>";
                        ret = ret + "<td>"+SERVLETFONT+atst.nextToken() + "</font></td></tr>\n";
                    }
                }
                catch(Exception pe) {
                    err_out_.println("parse addr list error");
                    pe.printStackTrace(err_out_);
                    break;
                }
            }
        }
        catch(Exception e) {
            err_out_.println("parse addr list error");
            e.printStackTrace(err_out_);
        }
        finally {
            // The table is closed in finally so a parse failure still leaves well-formed HTML.
            if(isWeb) {
                ret += "</table><font face=\"Verdana\" size=-3><a href=\"#top\">Go to top</a></font><P>\n";
            }
        }
        return ret;
    }

    /**
     * Scans the current group view for the member whose position equals cacheId; returns null when
     * not distributed, when no member matches, or when the view cannot be read.
     */
    private NetworkAddress getCacheAddress(int cacheId) {
        NetworkAddress addr = null;
        try {
            if(CacheInternal.cAttr.distribute) {
                Vector addrList = cacheCtx_.getNet().chan.getView().getMembers();
                for(int i=0; i<addrList.size(); i++) {
                    NetworkAddress tmpaddr = (NetworkAddress) addrList.elementAt(i);
                    if(cacheId == tmpaddr.getPosition()) {
                        addr = tmpaddr;
                        break;
                    }
                }
            }
        }
        catch(GroupException ge) {
            ge.printStackTrace(err_out_);
        }
        return addr;
    }

    /**
     * set log severity (remote or local) or network timeout
     */
    public String netset(Hashtable paramTable, boolean isWeb, String url) {
        Vector retSet = null;
        NetworkAddress addr = null;
        int cacheId = -1;
        int ii;
        String ret = "";
        if (paramTable.containsKey(LOGSEVERITY_)) {
            String[] valueList = (String[]) paramTable.get(LOGSEVERITY_);
            int logSeverity = -1;
            try {
                logSeverity = Integer.parseInt(valueList[0]);
            }
            catch(NumberFormatException e) {
                // A non-numeric severity returns at once without sending anything.
                return "unknown severity level";
            }
            if(paramTable.containsKey(CACHEID_)) {
                int[] cacheIdList = (int[]) paramTable.get(CACHEID_);
                addr  = getCacheAddress(cacheIdList[0]);
            }

            // The change is local only when a cache id resolves to this process; no id, or an id
            // not in the view, leads to a broadcast.
            if(addr != null && addr.equals(localCacheAddr_)) {
                retSet = new Vector();
                if(!isWeb) {
                	// The message is built before setLogSeverity runs, so "old" shows the level in
                	// effect before the change.
                	retSet.addElement(new String("Cache "+CacheInternal.cacheId+" at "+ CacheInternal.cacheAddress + ", set logger severity" +
                              ", old=" + cacheCtx_.getLogger("oracle.ias.cache").getLevel() +
                              ", new=" + logSeverity));
                }
                else {
                    retSet.addElement(new String(SERVLETFONT+"Cache "+CacheInternal.cacheId+" at "+ CacheInternal.cacheAddress + ", set logger severity" +
                                  ", old=" + cacheCtx_.getLogger("oracle.ias.cache").getLevel() +
                                  ", new=" + logSeverity + "</font><br>\n"));
                }
                Cache.setLogSeverity(logSeverity);
            }
            else {
                CacheHandle cb = new CacheHandle(cacheCtx_);
                // The new severity travels as the message's numeric argument.
                Message msg = new Message(LOGSEVERITY_, null, null, logSeverity, true);
                Task mptask = new Task(Task.MANAGEMENT, msg, cacheCtx_);
                Net net = cacheCtx_.getNet();
                try {
                    if(addr != null)
                        net.send(addr, mptask, cb);
                    else
                        net.broadcast(mptask, cb, Channel.NORMAL);
                    cb.resp.waitFor(timeout_);
                    retSet = (Vector) cb.resp.retObj;
                    if (retSet != null)
                        retSet = deSerializeBuf(retSet);
                }
                catch(Exception e1) {
                    e1.printStackTrace(out_);
                    cb.cancelResponse();
                }
                finally {
                    try {
                        cb.release();
                    }
                    catch(CacheException e2) {
                        e2.printStackTrace(out_);
                    }
                }
            }

            // Only string replies are shown, one per line in text mode or wrapped in font and br
            // tags for the web.
            if(retSet != null) {
                for(ii=0; ii<retSet.size(); ii++) {
                    Object obj = retSet.elementAt(ii);
                    if(obj instanceof String) {
                        if(!isWeb)
                            ret = ret + (String)obj + "\n";
                        else
                            ret = ret + SERVLETFONT+(String)obj + "</font><br>\n";
                    }
                }
            }
        }
        else if (paramTable.containsKey("timeout")) {
            String[] valueList = (String[]) paramTable.get("timeout");
            try {
                // The value is in milliseconds and affects only this object's later requests; a
                // non-numeric value returns a message and keeps the previous timeout.
                timeout_ = Integer.parseInt(valueList[0]);
                ret = "Set network timeout to "+timeout_+" msec.";
            }
            catch(NumberFormatException e) {
                return "unknown network timeout value";
            }
        }
        else {
            return "unknown set command";
        }
        return ret;
    }

    /**
     * Get configuration info from Cache service group
     */
    public String netget(Hashtable paramTable, boolean isWeb, String url) {
        Vector retSet = null;
        NetworkAddress addr = null;

        if (paramTable.containsKey(CONFIG_)) {
            if(paramTable.containsKey(CACHEID_)) {
                int[] cacheIdList = (int[]) paramTable.get(CACHEID_);
                addr  = getCacheAddress(cacheIdList[0]);
            }

            if(addr != null && addr.equals(localCacheAddr_)) {
                retSet = new Vector();
                try {
                    // The local reply is the context's cache id, its network address and the
                    // attributes' toString; a NetworkException leaves the vector empty, so the
                    // result is an empty string.
                    retSet.addElement(new String("Cache "+cacheCtx_.getCacheId()
                            +" at "+ cacheCtx_.getNet().getLocalAddressObject().toString()+"\n" +
                            CacheInternal.cAttr.toString()));
                }
                catch(NetworkException e) {
                }
            }
            else {
                CacheHandle cb = new CacheHandle(cacheCtx_);
                // Remote request named getconfig with a numeric argument of 0.
                Message msg = new Message("getconfig", null, null, 0L, true);
                Task mptask = new Task(Task.MANAGEMENT, msg, cacheCtx_);
                Net net = cacheCtx_.getNet();
                try {
                    if(addr != null)
                        net.send(addr, mptask, cb);
                    else
                        net.broadcast(mptask, cb, Channel.NORMAL);
                    cb.resp.waitFor(timeout_);
                    retSet = (Vector) cb.resp.retObj;
                    if (retSet != null)
                        retSet = deSerializeBuf(retSet);
                    // On a broadcast this cache's own configuration is appended, so it appears
                    // even when no remote member answered.
                    if(addr == null) {
                        if (retSet != null)
                            retSet.addElement(new String("Cache "+cacheCtx_.getCacheId()
                                    +" at "+ cacheCtx_.getNet().getLocalAddressObject().toString()+"\n" +
                                                 CacheInternal.cAttr.toString()));
                        else {
                            retSet = new Vector();
                            retSet.addElement(new String("Cache "+cacheCtx_.getCacheId()
                                    +" at "+ cacheCtx_.getNet().getLocalAddressObject().toString()+"\n" +
                                                 CacheInternal.cAttr.toString()));
                        }
                    }
                }
                catch(Exception e1) {
                    e1.printStackTrace(out_);
                    cb.cancelResponse();
                }
                finally {
                    try {
                        cb.release();
                    }
                    catch(CacheException e2) {
                        e2.printStackTrace(out_);
                    }
                }
            }

            String ret = "";
            if (retSet == null) {
                if (!isWeb)
                    ret = "cache unavailable";
                else
                    ret = SERVLETFONT+"Cache service is unavailable.</font><P>";
                return ret;
            }

            for(int ii=0; ii<retSet.size(); ii++) {
                Object obj = retSet.elementAt(ii);
                if(obj instanceof String) {
                    ret = ret + (String)obj + "\n";
                }
            }
            return ret;
        }

        // Any "get" without a config key ends here.
        return "unknown set command";
    }

    /**
     * Sends a groupdump request to each listed cache, or to every group member, one at a time, and
     * collects the first reply line from each.
     */
    public String groupdump(Hashtable paramTable, boolean isWeb, String url) {
        Vector retSet = null;
        String ret = "";

        // dump one or group
        NetworkAddress addr = null;
        Vector addrList = null;
        CacheHandle cb = null;
        Net net = cacheCtx_.getNet();

        // Ids are deduplicated keeping first occurrences, so [2,2,5] visits members 2 and 5; ids
        // not found in the view are dropped.
        if (paramTable.containsKey(CACHEID_)) {
          int[] cacheIdList = (int[]) paramTable.get(CACHEID_);
          /*cacheIdList parse to addrList*/
          addrList = new Vector();
          for (int k=0;k<cacheIdList.length;k++) {
            boolean isduplicate=false;
            for (int j=0;j<k;j++) {
              if (cacheIdList[j]==cacheIdList[k]) {
                isduplicate=true;
                break;
              }
            }
            if (!isduplicate) {
              addr = getCacheAddress(cacheIdList[k]);
              if(addr != null)
                addrList.addElement(addr);
            }
          }
        }
        else {
            try {
                // Without ids the target list is the whole current view.
                addrList = net.chan.getView().getMembers();
            }
            catch(GroupException ge) {
                if(!isWeb) {
                    ret = "error: unable get current cache list\n";
                }
                else {
                    ret = "Unable to get current cache list.<br>\n";
                }
                ge.printStackTrace(err_out_);
                return ret;
            }
        }

        // One handle is reused for every send and released once after the loop.
        cb = new CacheHandle(cacheCtx_);
        for (int j=0;j<addrList.size();j++) {
          addr=(NetworkAddress)addrList.elementAt(j);
          // For this process only the completion line is appended; no dump call is made here.
          if(localCacheAddr_.equals(addr)) {
            // local cache dump
            String info = "Cache "+addr.getPosition()+" at "+addr.getString()
                        + " group dump completed.";
            if(!isWeb)
              ret += info + "\n";
            else
              ret += info + "<br>\n";
          }
          else {
            // remote cache dump
            Message msg = new Message("groupdump", null, null, 0L, true);
            Task mptask = new Task(Task.MANAGEMENT, msg, cacheCtx_);
            try {
              // Each send waits up to timeout_ before the next starts, so three unresponsive
              // members can take three times the timeout.
              net.send(addr, mptask, cb);
              cb.resp.waitFor(timeout_);
              retSet = (Vector) cb.resp.retObj;
              if (retSet != null) {
                retSet = deSerializeBuf(retSet);
                // receive result, should be only one
                Object obj = retSet.elementAt(0);
                if(obj instanceof String) {
                  ret += (String)obj + "\n";
                }
              }

            }
            catch (Exception e) {
              e.printStackTrace(err_out_);
              cb.cancelResponse();
            }
          }
        }

        try {
          cb.release();
        }
        catch (CacheException e) {
          e.printStackTrace(err_out_);
        }

        if (!isWeb)
          ret += "\nPlease check output in the log file.\n";
        else
          ret +=
          "<br>Please check output in the log file.<br><center><a href=\"javascript:window.close()\">Close this window</a></center><br>\n";

        return ret;
    }
    
    /**
     * dump
     */
    public String netdump(Hashtable paramTable, boolean isWeb, String url) {
        Vector retSet = null;
        String ret = "";

        // dump one or group
        NetworkAddress addr = null;
        Vector addrList = null;
        CacheHandle cb = null;
        Net net = cacheCtx_.getNet();

            // Ids are deduplicated keeping first occurrences, so [2,2,5] visits members 2 and 5;
            // ids not in the view are dropped.
            if (paramTable.containsKey(CACHEID_)) {
              int[] cacheIdList = (int[]) paramTable.get(CACHEID_);
              /*cacheIdList parse to addrList*/
              addrList = new Vector();
              for (int k=0;k<cacheIdList.length;k++) {
                boolean isduplicate=false;
                for (int j=0;j<k;j++) {
                  if (cacheIdList[j]==cacheIdList[k]) {
                    isduplicate=true;
                    break;
                  }
                }
                if (!isduplicate) {
                  addr = getCacheAddress(cacheIdList[k]);
                  if(addr != null)
                    addrList.addElement(addr);
                }
              }
            }
            else {
              try {
                addrList = net.chan.getView().getMembers();
              }
              catch(GroupException ge) {
                if(!isWeb) {
                  ret = "error: unable get current cache list\n";
                }
                else {
                  ret = "Unable to get current cache list.<br>\n";
                }
                ge.printStackTrace(err_out_);
                return ret;
              }
            }

            cb = new CacheHandle(cacheCtx_);
            for (int j=0;j<addrList.size();j++) {
              addr=(NetworkAddress)addrList.elementAt(j);
              if(localCacheAddr_.equals(addr)) {
                // local cache dump
                CacheInternal.dump(null);
                String info = "Cache "+addr.getPosition()+" at "+addr.getString()
                    + " dump completed.";
                if(!isWeb)
                  ret += info + "\n";
                else
                  ret += info + "<br>\n";
              }
              else {
                // remote cache dump
                Message msg = new Message("netdump", null, null, 0L, true);
                Task mptask = new Task(Task.MANAGEMENT, msg, cacheCtx_);
                try {
                  // Sends go one at a time, each waiting up to timeout_, so the total time grows
                  // with the number of remote members.
                  net.send(addr, mptask, cb);
                  cb.resp.waitFor(timeout_);
                  retSet = (Vector) cb.resp.retObj;
                  if (retSet != null) {
                    retSet = deSerializeBuf(retSet);
                    // receive result, should be only one
                    Object obj = retSet.elementAt(0);
                    if(obj instanceof String) {
                        ret += (String)obj + "\n";
                    }
                  }

                }
                catch (Exception e) {
                    // A failed member is reported, its response cancelled, and the remaining
                    // members are still tried.
                    e.printStackTrace(err_out_);
                    cb.cancelResponse();
                }
              }
            }

            try {
                cb.release();
            }
            catch (CacheException ce) {
                ce.printStackTrace(err_out_);
            }

        if (!isWeb)
            ret += "\nPlease check output in the log file.\n";
        else
            ret +=
            "<br>Please check output in the log file.<br><center><a href=\"javascript:window.close()\">Close this window</a></center><br>\n";

        return ret;
    }

    /**
     * invalidate
     */
    public String invalidate(boolean isWeb) {
        String ret = "";
        try {
            Cache.invalidate();
            ret += " invalidate finished.";
        }
        catch(Exception me) {
            ret += " invalidate failed.";
            me.printStackTrace(err_out_);
        }
        if(!isWeb)
            ret = ret + "\n";
        else
            ret = ret + "<br>\n";
        // Web callers also get a link that closes the browser window.
        if(isWeb)
            ret += "<br><center><a href=\"javascript:window.close()\">Close this window</a></center><br>\n";
        return ret;
    }

    /**
     * destroy
     */
    public String destroy(boolean isWeb) {
        String ret = "";
        try {
            Cache.destroy();
            ret += " destroy finished.";
        }
        catch(Exception me) {
            ret += " destroy failed.";
            me.printStackTrace(err_out_);
        }
        if(!isWeb)
            ret = ret + "\n";
        else
            ret = ret + "<br>\n";
        if(isWeb)
            ret += "<br><center><a href=\"javascript:window.close()\">Close this window</a></center><br>\n";
        return ret;
    }

    /**
     * Sort Vector using CacheInfoComp
     */
    public void sort(Vector vec, CacheInfoComp comp) {
        try {
            CacheSorter.sort(vec, comp);
        }
        catch(Exception e) {
            if(CacheInternal.logger.isLoggable(Level.FINEST))
                CacheInternal.logger.log(Level.FINEST, "sort error", e);
        }
    }

    /**
     * Return local cache network address
     */
    NetworkAddress getLocalAddress() {
        NetworkAddress address = null;
        Net net = cacheCtx_.getNet();
        try {
            if(cacheCtx_.isDistributed())
                address = net.chan.getLocalAddress();
        }
        catch(Exception e) {
        }
        return address;
    }
}
