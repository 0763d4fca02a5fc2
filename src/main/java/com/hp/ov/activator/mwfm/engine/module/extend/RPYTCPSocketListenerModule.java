/*
 * Sends workflow results back to connected CSS peers over their sockets and stores in the
 * HGC_REPLY table any result that could not be delivered. sendResult frames each reply, writes it
 * while holding the CSS object's monitor, and waits on that monitor until procCSSPkt signals an
 * ack or ack_timeout passes, so each peer has one reply in flight at a time. nodifyLogin reloads
 * timing settings, releases the peer's reply latch and starts a single CachedReplySender. That
 * thread reloads all stored replies every second and resends those whose peer has status L,
 * deleting each once sent.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.inventory.Reply;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class RPYTCPSocketListenerModule extends AuthTCPSocketListenerModule {

    /**
     * Return codes of sendResult: 0 after a completed write, 1 when the peer is not logged in, 2
     * on an I/O failure and 9999 on any other failure.
     */
    public static final int SEND_RESULT_SUCC = 0;

    public static final int SEND_ERR_NOTLOGIN = 1;

    public static final int SEND_ERR_CONNECTION = 2;

    public static final int SEND_ERR = 9999;

    /**
     * Result strings that sendResult maps to status codes: positive to 00, negative to 53,
     * invalidData to 52.
     */
    public static final String RESULT_POSITIVE = "positive";

    public static final String RESULT_NEGATIVE = "negative";

	public static final String RESULT_INVALIDDATA = "invalidData";

    public static final String PARAM_MAX_REPLY_PER_CSSID = "max_reply_per_cssid";

    public static final String PARAM_INTERVAL_AFTER_LOGIN = "interval_after_login";


    // configurable params
    private int max_reply_per_cssid = 100;

    /**
     * Milliseconds slept in nodifyLogin before the latch is released, and also the longest time
     * sendResult waits on that latch.
     */
    private int wait_after_login = 1000;

    /**
     * Milliseconds sendResult waits for an ack after writing; 0 waits with no limit.
     */
    private int ack_timeout = 2000;

    private String config_file = null;

    private boolean cacheStarted = false ;
    // module variables

    private Map<String, CachedReplySender> cacheMap = new HashMap<String, CachedReplySender>();

    /**
     * Created on the first nodifyLogin that is not interrupted and reused afterwards, so only one
     * resend thread runs.
     */
    private CachedReplySender cachedReplySender = null;


    public void setConfig_file(String config_file){
        this.config_file = config_file;
    }


    /**
     * An unparsable value is printed and falls back to 100 instead of failing configuration.
     */
    public void setMax_reply_per_cssid(String num) throws WFConfigException {
        try {
            this.max_reply_per_cssid = Integer.parseInt(num);
        } catch(NumberFormatException e) {
            System.out.println("#################  NumberFormatException");
            e.printStackTrace();
            max_reply_per_cssid=100;
        }
    }

    @Override
    protected int procCSSPkt(Socket socket, byte [] req) throws Exception {
        Req ack 	= new Req(req);
        CSS css = cssMonMap.get(ack.getTrimedCSSID());
        logInfo("ack:"+new String(req));
        // Any ack from a peer with status L wakes the thread waiting in waitAck for that peer,
        // whatever its status field holds; an ack from an unknown or not logged-in peer is
        // answered with code 90 instead.
        if(css!=null && css.getStatus().equals("L")) {
            if( ack.getSatus().equals("10") ) {
                notifyAck(css);
			} else {
                notifyAck(css);
            }
        }else {
            sendReply(socket, req,"90");
        }
        // ACTION_SKIP is passed back to the caller in the base class.
        return ACTION_SKIP;
    }


    /**
     * Takes the first LEN_CSSID characters of the feedback code as the peer id; a shorter code
     * throws StringIndexOutOfBoundsException.
     */
    private String getCSSID(String feedbackcode) {
        return feedbackcode.substring(0,LEN_CSSID).trim();
    }

    /**
     * Left-pads the length with zeros to five digits, for example 35 becomes 00035; values of six
     * or more digits are returned unchanged.
     */
    private String convertLen(int len) {
        String strLen = String.valueOf(len);
        while(strLen.length()<5) {
            strLen = "0"+strLen;
        }
        return strLen;
    }

    /**
     * Settings are re-read from config_file on every login, so edits apply at the next login. A
     * missing or unparsable key falls back to 1000 for ack_timeout, 2000 for wait_after_login and
     * 1 for max_reply_per_cssid, which differ from the field defaults.
     */
    @Override
    public void nodifyLogin(CSS css) {
        try {
            Properties prop = new Properties();
            if(config_file != null ){
                File configFile = new File(config_file);
                try {
                    FileInputStream in = new FileInputStream(configFile);
                    prop.load(in);

                    try {
                        // getProperty returns null for a missing key and parseInt(null) throws
                        // NumberFormatException, so absent keys also take the fallback.
                        this.ack_timeout = Integer.parseInt(
                                prop.getProperty(
                                        "ack_timeout"
                                )
                        );
                    }
                    catch (Exception e){
                        System.out.println("########### this.ack_timeout = 1000 ");
                        this.ack_timeout = 1000;
                    }
                    try {
                        this.wait_after_login = Integer.parseInt(
                                prop.getProperty(
                                        "wait_after_login"
                                )
                        );
                    }
                    catch (Exception e){
                        System.out.println("########### this.wait_after_login = 2000 ");
                        this.wait_after_login = 2000;
                    }
                    try {
                        this.max_reply_per_cssid = Integer.parseInt(
                                prop.getProperty(
                                        "max_reply_per_cssid"
                                )
                        );
                    }
                    catch (Exception e){
                        System.out.println("########### this.max_reply_per_cssid = 1 ");
                        this.max_reply_per_cssid = 1;
                    }
                    in.close();
                } catch (FileNotFoundException e) {
                    System.out.println("########### FileNotFoundException");
                    e.printStackTrace();
                } catch (IOException e) {
                    System.out.println("########### IOException");
                    e.printStackTrace();
                }

            }


            // pause between logins before replies may be sent
            System.out.println(this + "nofity login sleep:"+wait_after_login);
            Thread.sleep(wait_after_login);
            // Counting the latch down after the sleep lets sendResult calls waiting in await
            // proceed for this peer.
            if(css.getRpyLatch() != null)
                css.getRpyLatch().countDown();;
        } catch (InterruptedException e) {
            System.out.println("############ InterruptedException ");
            e.printStackTrace();
            // An interrupted sleep returns before the latch is released and before the resend
            // thread is started.
            return ;
        }
        // The thread is bound to the first peer that logs in, but loadResult reads every row
        // regardless of cssid, so it resends for all peers.
        if(this.cachedReplySender==null)
        {
            this.cachedReplySender = new CachedReplySender(css.getCssid());
            this.cachedReplySender.start();
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {}
    }

    /**
     * Expects the list in ascending id order, as loadResult returns it. Entries older than the
     * newest max_reply_per_cssid are deleted instead of sent, counted across the whole list: with
     * 120 rows and a limit of 100, start is 20, so rows 0 to 19 are deleted and rows 20 to 119
     * sent. Rows whose peer is unknown or not logged in are left for a later pass.
     */
    public void sendCachedReplys(List<Reply> replys, int max_reply_per_cssid) {
        if(replys == null)
            return;
        int start = 0;
        if(replys.size()>max_reply_per_cssid) {
            start = replys.size()-max_reply_per_cssid;
        }
        for(int i=0; i<replys.size(); i++) {
            String cssId = replys.get(i).getCssid();
            CSS css = this.cssMonMap.get(cssId);
            if(css != null && css.getStatus().equals("L")) {
                System.out.println("Sending replies for " + cssId);
                if(i < start) {
                    deleteReply(replys.get(i));
                }
                else {
                    int result = sendCachedReply(replys.get(i));
                    // Stopping at the first failed send leaves the remaining rows in the table for
                    // the next one-second cycle.
                    if(result != 0)
                        return;
                }
            }

        }
    }

    /**
     * Passes cachedResult true so a failed resend is not stored a second time; the row is deleted
     * only when the write succeeded.
     */
    public int sendCachedReply(Reply reply) {
        String msg = "";
        msg = reply.getReply();

        int sendResult = sendResult(reply.getFeedbackcode(), msg, true);
        if(sendResult == SEND_RESULT_SUCC)
            deleteReply(reply);
        return sendResult;
    }

    public void deleteReply(Reply reply) {
        // A missing db module or connection only logs an error, so the row stays and loadResult
        // finds it again.
        Object module = getContext().getModule("db") ;
        if(module==null) {
            logError("Can't find database module 'db'");
            return;
        }
        DatabaseModule dbModule = (DatabaseModule)module;
        PreparedStatement pstmt = null;
        Connection connection = null;

        try {
            connection = dbModule.getConnection();
            if(connection==null)
            {
                logError("Can't get database connection when delete reply");
                return ;
            }
            pstmt = connection.prepareStatement("delete from hgc_reply where id=?");
            pstmt.setInt(1, reply.getId());
            System.out.println("deleting " + reply.getId());
            pstmt.executeUpdate();

        } catch (SQLException e) {
            e.printStackTrace();
            logError("Encounter exception:'"+e.getMessage()+"' when delete reply");
            return;
        } finally {
            try {
                if(pstmt!=null)
                    pstmt.close();
            } catch (Exception ignored) {
            }
            if (connection!=null)
            {
                dbModule.releaseConnection(connection);
            }
        }
    }


    /**
     * Synchronized with saveResult on this module, so a load never interleaves with a count, trim
     * and insert. The cssid argument is not used in the query: every stored reply is returned,
     * oldest id first, and a failure yields the rows read so far.
     */
    public synchronized List<Reply> loadResult(String cssid)
    {
        List<Reply> retval = new LinkedList<Reply>();

        Object module = getContext().getModule("db") ;
        if(module==null) {
            logError("Can't find database module 'db'");
            return retval;
        }
        DatabaseModule dbModule = (DatabaseModule)module;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection connection = null;

        try {
            connection = dbModule.getConnection();
            if(connection==null)
            {
                logError("Can't get database connection when load reply");
                return retval;
            }
            pstmt = connection.prepareStatement(
                    "select id,createdate,feedbackcode,reply,cssid from HGC_REPLY order by id asc"
            );
            rs = pstmt.executeQuery();
            while(rs.next())
            {
                Reply reply = new Reply();
                int i = 1;
                reply.setId(rs.getInt(i++));
                reply.setCreatedate(rs.getTimestamp(i++));
                reply.setFeedbackcode(rs.getString(i++));
                reply.setReply(rs.getString(i++));
                reply.setCssid(rs.getString(i++));
                retval.add(reply);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            logError("Encounter exception:'"+e.getMessage()+"' when load reply");
            return retval;
        } finally {
            // Closing the statement also closes its ResultSet, per JDBC.
            try {
                if(pstmt!=null)
                    pstmt.close();
            } catch (Exception ignored) {
            }
            if (connection!=null)
            {
                dbModule.releaseConnection(connection);
            }
        }
        return retval;
    }

    /**
     * Stores one undelivered reply and bounds the rows for that cssid. When the count is already
     * at max_reply_per_cssid, the row with the smallest id for that cssid is deleted before
     * inserting, so with a limit of 100 and 100 rows stored the table still holds 100 afterwards.
     * Only one row is removed per call, so a count already above the limit stays unchanged.
     */
    public synchronized void saveResult(String cssid, String feedbackcode, String result)
    {
        Object module = getContext().getModule("db") ;
        if(module==null) {
            logError("Can't find database module 'db'");
            return;
        }
        DatabaseModule dbModule = (DatabaseModule)module;
        PreparedStatement pstmt = null;
        Connection connection = null;

        int count = 0;
        try {
            connection = dbModule.getConnection();
            if(connection==null)
            {
                logError("Can't get database connection when save reply:feedbackcode="+feedbackcode+";result="+result);
                return ;
            }
            // Autocommit is turned off, so the count, trim and insert are committed in the finally
            // block.
            connection.setAutoCommit(false);
            pstmt = connection.prepareStatement(
                    "select count(1) from HGC_REPLY WHERE CSSID=?"
            );
            pstmt.setString(1, cssid);
            ResultSet rs = pstmt.executeQuery();
            while(rs.next())
            {
                count = rs.getInt(1);
            }
            pstmt.close();
            if(count >= this.max_reply_per_cssid) {
                pstmt = connection.prepareStatement(
                        "delete from HGC_REPLY where CSSID=? and id in (select min(id) from HGC_REPLY where CSSID=?)"
                );
                pstmt.setString(1, cssid);
                pstmt.setString(2, cssid);
                pstmt.executeUpdate();
                pstmt.close();
            }
            pstmt = connection.prepareStatement(
                    "INSERT INTO HGC_REPLY(ID,createdate,ISPARENT__,feedbackcode,reply,cssid)" +
                            " values(HGC_REPLY_SEQ.nextVal, sysdate,0, ?, ? , ?)"
            );
            pstmt.setString(1, feedbackcode);
            pstmt.setString(2, result);
            pstmt.setString(3, cssid);
            pstmt.executeUpdate();

        } catch (SQLException e) {
            e.printStackTrace();
            logError("Encounter exception:'"+e.getMessage()+"' when save reply:feedbackcode="+feedbackcode+";result="+result);
            return;
        } finally {
            try {
                if(connection!=null)
                    connection.commit();
            } catch (SQLException e) {
            }
            try {
                if(pstmt!=null)
                    pstmt.close();
            } catch (Exception ignored) {
            }
            if (connection!=null)
            {
                dbModule.releaseConnection(connection);
            }
        }

    }

    /**
     * Direct sends store the reply on failure, unlike resends from the cache.
     */
    public int sendResult(String feedbackcode, String result) {
        return sendResult(feedbackcode, result, false);
    }

    /**
     * Called while the caller holds the css monitor; wait releases it so notifyAck can enter and
     * wake this thread. A timeout and an ack both simply return, so the caller cannot tell them
     * apart.
     */
    private void waitAck(CSS css, int timeout) {

        synchronized(css){
            try {
                System.out.println("cssid:"+css.getCssid()+" wait ack:"+timeout);
                if(timeout!=0) {
                    css.wait(timeout);
                }
                else {
                    css.wait();
                }
                System.out.println("cssid:"+css.getCssid()+" waked");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wakes every thread waiting on this peer in waitAck.
     */
    private void notifyAck(CSS css) {
        synchronized(css) {
            System.out.println("notify ack of "+css.getCssid());
            css.notifyAll();
        }
    }
    /**
     * Frames the result for the peer named by the feedback code and writes it on that peer's
     * socket, first waiting up to wait_after_login ms for the latch that nodifyLogin counts down.
     * A not logged-in peer and any failure store the reply unless cachedResult is true.
     */
    public int sendResult(String feedbackcode, String result, boolean cachedResult)
    {
        String cssid = null;
        try {
            cssid = getCSSID(feedbackcode);
            CSS css = cssMonMap.get(cssid);
            if(css.getRpyLatch() != null)
                css.getRpyLatch().await(this.wait_after_login, TimeUnit.MILLISECONDS);

            synchronized(css) {
                if(css == null || !css.getStatus().equals("L")) {
                    if(!cachedResult)
                        saveResult(cssid, feedbackcode, result);
                    return SEND_ERR_NOTLOGIN;
                }
                // The declared length assumes a 22-byte feedback code: the frame is 5 length
                // digits, feedback bytes 0 to 18, 2 status digits, feedback byte 21, then the
                // result. For result positive, len is 5 + 22 + 8 = 35, the header is 00035, and 5
                // + 19 + 2 + 1 + 8 = 35 bytes are written.
                int len = 5 + feedbackcode.length() + result.length();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(convertLen(len).getBytes());
                // Feedback bytes 19 and 20 are not copied; the status code written next takes
                // their place.
                baos.write(feedbackcode.getBytes(), 0, 19);
                if(RESULT_POSITIVE.equals(result)) {
                    baos.write("00".getBytes());
                }
                else if(RESULT_NEGATIVE.equals(result)) {
                    baos.write("53".getBytes());
                }
                else if(RESULT_INVALIDDATA.equals(result)) {
                    baos.write("52".getBytes());
                }
                else if(result.toUpperCase().contains("STATUS=0")) {
                    baos.write("00".getBytes());
                }
                else  {
                    baos.write("53".getBytes());
                }

                baos.write(feedbackcode.getBytes(), 21, 1);
                baos.write(result.getBytes());
                css.getSocket().getOutputStream().write(baos.toByteArray());
                baos.close();
                logInfo("send result feedbackcode:"+feedbackcode+";result:"+result+";cssid:"+css.getCssid());

                // Waiting inside the synchronized block keeps the next send to this peer from
                // starting until the ack arrives or ack_timeout passes; success is returned in
                // either case.
                waitAck(css, ack_timeout);
            }
            return SEND_RESULT_SUCC;
        } catch (IOException e) {
            if(!cachedResult)
                saveResult(cssid, feedbackcode, result);
            return SEND_ERR_CONNECTION;
        }
        catch (Exception e) {
            if(!cachedResult)
                saveResult(cssid, feedbackcode, result);
            return SEND_ERR;
        }
    }


    /**
     * Resend loop for stored replies: every second it reloads the table and passes the list to
     * sendCachedReplys with the current max_reply_per_cssid, which nodifyLogin may have changed.
     */
    public class CachedReplySender extends Thread {
        List<Reply> replys = null;
        String cssId = "";

        public CachedReplySender() {
            this.replys = this.replys;
        }

        public CachedReplySender(String cssId) {
            this.cssId = cssId;
        }

        public void run() {
            while(true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                try {
                    replys = loadResult(this.cssId);
                } catch (Exception e) {
                    e.printStackTrace();
                    logError(e.getMessage());
                }
                sendCachedReplys(replys, max_reply_per_cssid);
            }
        }
    }

    /**
     * Listens on port 6002 for a single connection, registers one peer named CSS1, and passes each
     * framed request read from the socket to procMessage until an exception ends the loop.
     */
    public static void main(String [] args) {
        try {
            ServerSocket ss = new ServerSocket(6002);
            Socket s = ss.accept();
            Map<String, CSS> cssMonMap = new HashMap<String, CSS>();
            RPYTCPSocketListenerModule mod=new RPYTCPSocketListenerModule();
            cssMonMap.put("CSS1", mod.new CSS("CSS1","CSS1"));
            mod.setCssMonMap(cssMonMap);
            while(true) {
                byte [] req;

                req = mod.getDataBytes(s.getInputStream());
                mod.procMessage(s, req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
