/*
 * Accepts length-prefixed, fixed-layout text packets from external systems over TCP. Login packets
 * are checked against accounts loaded from the HGC_CSS table, and every other packet goes to the
 * subclass. procMessage routes each packet by its request-type field: code 88888 goes to
 * procRegister, anything else to procCSSPkt. The shared cssMonMap ties each account id to a CSS
 * record holding its bound socket, connection status, sequence number and reply latch. Login binds
 * a socket there, and connectionErrorHandle unbinds and closes it; init needs setDb_module called
 * first and loads the first account map.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFConnectivityException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public abstract class AuthTCPSocketListenerModule extends
		TCPSocketListenerModule {

	/**
	 * Byte offsets of the request header fields; each is the previous offset plus that field's
	 * length, e.g. sequence number at 10 plus 8 gives network type at 18, and the header ends at
	 * 27 where the data area begins.
	 */
	protected static final int LEN_PKTLEN = 5;
	protected static final int REQ_OFFSET_LEN = 0;
	protected static final int REQ_OFFSET_CSSID = 5;
	protected static final int REQ_OFFSET_SEQNO = 10;
	protected static final int REQ_OFFSET_NTWTY = 18;
	protected static final int REQ_OFFSET_REQTY = 19;
	protected static final int REQ_OFFSET_STAT = 24;
	protected static final int REQ_OFFSET_PRI = 26;
	protected static final int REQ_OFFSET_DATA = 27;
	// 外系是否已经登陆成功
	protected static final String MON_STATUS_CONNECT = "L";
	// 外系初始状态/等同于断开连接：网络断开或者在外系主动注销后
	protected static final String MON_STATUS_INTIAL = "I";
	// TXC 外系登陆指令
	protected static final String TRX_CODE_LOGIN = "88888";
	// TXC 外系恢复指令
	protected static final String TRX_CODE_RESUME = "99997";
	// TXC 外系挂起指令
	protected static final String TRX_CODE_SUSPEND = "99998";

	protected static final int LEN_CSSID = 5;
	protected static final int LEN_SEQNO = 8;
	protected static final int LEN_NTWTYPE = 1;

	protected static final int LEN_REQTYPE = 5;
	protected static final int LEN_RPYCODE = 2;
	protected static final int LEN_PRIORITY = 1;
	protected static final int LEN_LOCKKEY = 20;

	protected static final int LEN_DATA = 8192;

	// 处理成功
	protected static final String TRX_RPY_SUCC = "00";
	// 部分CSS处理失败
	protected static final String TRX_RPY_PARTIAL = "01";
	// 接收/等待处理
	protected static final String TRX_RPY_ACCEPT = "10";
	// CSS码已存在
	protected static final String TRX_RPY_CSS_EXIST = "20";
	// 记录已存在
	protected static final String TRX_RPY_REC_EXIST = "21";
	// 记录不存在
	protected static final String TRX_RPY_REC_NEXIST = "22";
	// 请求消息不全
	protected static final String TRX_RPY_INCOMPLETE = "50";
	// 请求数据不一致
	protected static final String TRX_RPY_DATA_INCON = "51";
	// 请求数据不正确
	protected static final String TRX_RPY_WRONG_DATA = "52";
	// 设备处理错误
	protected static final String TRX_RPY_NE_ERROR = "53";
	// 请求属性不正确
	protected static final String TRX_RPY_WRONG_ATT = "54";
	// 请求类型不正确
	protected static final String TRX_RPY_WRONG_REQ = "55";
	// 网络类型不正确
	protected static final String TRX_RPY_WRONG_NTW = "56";
	// 优先级不正确
	protected static final String TRX_RPY_WRONG_PRI = "57";
	// seqno不正确
	protected static final String TRX_RPY_WRONG_SEQ = "58";
	// 请求类型不合法
	protected static final String TRX_RPY_INV_REQTYPE = "59";
	// CSS码不合法
	protected static final String TRX_RPY_WRONG_CSS = "90";
	// 密码不正确
	protected static final String TRX_RPY_WRONG_PWD = "91";
	// 外系已经登录
	protected static final String TRX_RPY_ALR_LOGIN = "92";

	/**
	 * Text appended after the reply header; only codes 92 and 91 carry text, and all other replies
	 * are header only.
	 */
	protected static Map<String, String> statusMsg = new HashMap<String, String>();
	static {
		statusMsg.put("92", "Already login");
		statusMsg.put("91", "Wrong password");
	}

	public Map<String, CSS> getCssMonMap() {
		return cssMonMap;
	}

	public void setCssMonMap(Map<String, CSS> cssMonMap) {
		this.cssMonMap = cssMonMap;
	}

	private static final String DB_MODULE = "db_module";

	private String dbModuleName = null;
	DatabaseModule dbModule = null;

	public void init(HashMap params) throws WFConfigException, WFException {
		super.init(params);
		// dbModuleName is only assigned by setDb_module, so that setter must run before this check
		// or configuration fails here.
		if (dbModuleName == null) {
			throw new WFConfigException(MessageFormat.format(
					MsgHandler.getString("1375", "parameter {0} is mandatory"),
					DB_MODULE));
		}
		dbModule = ((DatabaseModule) getContext().getModule(dbModuleName));
		if (dbModule == null) {
			throw new WFConfigException("Invalid config value " + DB_MODULE
					+ "[" + dbModuleName + "]");
		}
		// Loaded only after dbModule is resolved, because loadCSSMap reads through it.
		cssMonMap = loadCSSMap();
	}

	public void setDb_module(String name)
	{
		dbModuleName = name;
	}

	/**
	 * Keyed by the CSSID column value as read; procRegister looks accounts up with the trimmed id
	 * from the packet, so the two must match exactly. Each reload replaces the whole map.
	 */
	protected Map<String, CSS> cssMonMap = new HashMap<String, CSS>();

	protected byte[] getDataBytes(InputStream socketInputStream)
			throws IOException {
		byte[] buffer = new byte[65535];
		// -1 from readFull means the stream ended; null tells the caller there is no packet.
		int readNum = readFull(socketInputStream, buffer, 0, LEN_PKTLEN);
		if (readNum == -1) {
			return null;
		}
		// The five ASCII digits count the whole packet, prefix included: "00032" gives len 32, so
		// 27 more bytes are read after the prefix. Non-digit text makes Integer.valueOf throw
		// NumberFormatException.
		int len = Integer.valueOf(new String(buffer, 0, LEN_PKTLEN));
		if (len < LEN_PKTLEN || len > buffer.length) {
			throw new IOException("Invalid packet length: " + len);
		}
		readNum = readFull(socketInputStream, buffer, LEN_PKTLEN, len - LEN_PKTLEN);
		if (readNum == -1) {
			return null;
		}
		// The copy is exactly len bytes, which Req.getData relies on to find where the data area
		// ends.
		byte[] retval = new byte[len];
		for (int i = 0; i < retval.length; i++) {
			retval[i] = buffer[i];
		}
		return retval;
	}

	private String getReqType(byte[] bytes) {
		try {
			// A packet shorter than 24 bytes makes the String constructor throw; the empty result
			// makes isLoginPkt false, so such a packet goes to procCSSPkt.
			return new String(bytes, REQ_OFFSET_REQTY, LEN_REQTYPE);
		} catch (Exception ex) {
			System.out.println("Incorrect Token ");
			return "";
		}
	}

	private boolean isLoginPkt(byte[] bytes) {
		String reqType = getReqType(bytes);
		if (TRX_CODE_LOGIN.equals(reqType)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds a fresh map from every row of HGC_CSS but reuses any CSS object already in cssMonMap
	 * for the same id, updating only password and account status. A live socket, connection
	 * status, sequence number and latch therefore survive a reload. Ids no longer in the table
	 * drop out of the result, and the connection goes back to dbModule in finally on every path.
	 */
	private Map<String, CSS> loadCSSMap() throws WFException {

		PreparedStatement pstmt = null;

		Connection connection = null;

		try {
			connection = dbModule.getConnection();
			if (connection == null) {
				throw new WFConnectivityException(MessageFormat.format(
						MsgHandler.getString("641",
								"Could not get connection from database module: {0} "),
						dbModuleName));
			}

			String sql = "SELECT CSSID,PASSWORD,STATUS FROM HGC_CSS";
			pstmt = connection.prepareStatement(sql);
			ResultSet rs = pstmt.executeQuery();
			Map<String, CSS> retval = new HashMap<String, CSS>();
			while (rs.next()) {
				String cssid = rs.getString(1);
				String pwd = rs.getString(2);
				String status = rs.getString(3);
				CSS css = cssMonMap.get(cssid);
				if (css == null) {
					css = new CSS(cssid, pwd, status);
					retval.put(cssid, css);
				} else {
					css.setAccountStatus(status);
					css.setPwd(pwd);
					retval.put(cssid, css);
				}
			}
			return retval;
		} catch (WFConnectivityException e) {
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new WFException(MessageFormat.format(
					MsgHandler.getString("663", "Unexpected error: {0}"),
					e.getMessage()));
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {

			}
			if (connection != null) {
				dbModule.releaseConnection(connection);
			}
		}

	}

	public abstract void nodifyLogin(CSS css);

	// 请求头部分，不含数据区（登录时数据区为密码）
	private String withoutData(byte[] req) {
		return new String(req, 0, Math.min(req.length, REQ_OFFSET_DATA));
	}

	/**
	 * Returns ACTION_ACCEPT once the socket is bound to the account, otherwise ACTION_SKIP. An
	 * unknown id or a wrong password replies 91, and an account marked invalid replies 90. A first
	 * login, or a login while no socket is bound, replies 00. A login from a new socket while
	 * connected closes the old socket first and replies 00, and a repeat login on the same socket
	 * gets no reply.
	 */
	private int procRegister(Socket socket, byte[] req) throws Exception {

		logInfo("login:" + withoutData(req));
		Req loginReq = new Req(req);
		String cssid = loginReq.getTrimedCSSID();
		// The account table is reread on every login, so password and account status changes apply
		// at the next login.
		if (dbModule != null) cssMonMap = loadCSSMap();
		CSS css = cssMonMap.get(cssid);
		logDebug2(
				Calendar.getInstance().getTime() + ":" + "procRegister"
						+ withoutData(req) + "cssid:" + loginReq.getCSSID()
						+ ";");
		System.out.println(Calendar.getInstance().getTime() + ":"
				+ "procRegister" + withoutData(req) + "cssid:"
				+ loginReq.getCSSID() + ";");

		if (css == null) {// 用户名错误,cssid不合法
			sendReply(socket, req, TRX_RPY_WRONG_PWD);
			return ACTION_SKIP;
		} else {
			if (CSS.ACCOUNT_STATUS_INVALID.equalsIgnoreCase(css
					.getAccountStatus())) {
				sendReply(socket, req, TRX_RPY_WRONG_CSS);
				return ACTION_SKIP;
			} else {
				// The data area holds the password, and both sides are trimmed, so trailing
				// padding in the packet does not affect the match.
				if (!loginReq.getData().trim().equals(css.getPwd().trim())) {// 密码错误
					logDebug2("pwd wrong:" + loginReq.getCSSID());
					sendReply(socket, req, TRX_RPY_WRONG_PWD);
					return ACTION_SKIP;
				} else {
					if (css.getStatus() != MON_STATUS_CONNECT) {// 状态错误处理:css未连接
						logDebug2(loginReq.getCSSID() + "login succ");
						updateCSSStatus(socket, css);
						sendReply(socket, req, TRX_RPY_SUCC);
						nodifyLogin(css);
						return ACTION_ACCEPT;
					} else {
						// 新消息和原链路并存，则主动结束之前链接
						if (css.getSocket() == null) {
							logDebug2(loginReq.getCSSID() + "login succ");
							updateCSSStatus(socket, css);
							sendReply(socket, req, TRX_RPY_SUCC);
							nodifyLogin(css);
							return ACTION_ACCEPT;
						}

						try {
							logDebug2(Calendar.getInstance().getTime() + ":"
									+ css.getCssid()
									+ " already login, new socket remote port:"
									+ socket.getPort()
									+ "new socket local port:"
									+ socket.getLocalPort()
									+ "; old socket remote port: "
									+ css.getSocket().getPort() + "; local port:"
									+ css.getSocket().getLocalPort());
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 新消息与之前链接不一样
						if (socket != css.getSocket()) {
							try {
								logDebug2("accept new socket port:"
										+ socket.getPort()
										+ "; close old socket port: "
										+ css.getSocket().getPort()
										+ ";connected:"
										+ css.getSocket().isConnected()
										+ "; closed:"
										+ css.getSocket().isClosed());
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Order matters: connectionErrorHandle finds this CSS by its old
							// socket and clears its socket, sequence number and status, so
							// updateCSSStatus must run after it to bind the new socket.
							css.setStatus(MON_STATUS_INTIAL);
							//此次关闭旧的链路
							connectionErrorHandle(css.getSocket());
							updateCSSStatus(socket, css);
							sendReply(socket, req, TRX_RPY_SUCC);
							nodifyLogin(css);
							return ACTION_ACCEPT;

						} else {// 同一socket,发过来的重复消息
							logDebug2("same socket.....");
							return ACTION_SKIP;
						}
					}
				}
			}
		}
	}

	/**
	 * Each successful login gets a new single-count reply latch, marks the account connected and
	 * binds the socket that logged in.
	 */
	private void updateCSSStatus(Socket socket, CSS css) {
		css.setRpyLatch(new CountDownLatch(1));
		css.setStatus(MON_STATUS_CONNECT);
		css.setSocket(socket);
	}

	private boolean hasLogin(byte[] req) {
		return false;
	}

	private String leftPadding(String str, int len) {
		while (str.length() < len) {
			str = "0" + str;
		}
		return str;
	}

	/**
	 * Copies the request's own header fields into the reply, putting the status code at the status
	 * position, so the reply header is 27 bytes like a request. For example, status 91 appends
	 * "Wrong password" (14 bytes), giving length 41 and prefix "00041".
	 */
	protected void sendReply(Socket socket, byte[] req, String status)
			throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String msg = statusMsg.get(status);
		int len = REQ_OFFSET_DATA;
		if (msg != null) {
			len += msg.length();
		}
		OutputStream os = null;

		try {
			// Zero-fills to five digits; a longer value is left unchanged.
			String strLen = leftPadding(String.valueOf(len), LEN_PKTLEN);

			os = socket.getOutputStream();
			baos.write(strLen.getBytes());
			baos.write(req, REQ_OFFSET_CSSID, LEN_CSSID);
			baos.write(req, REQ_OFFSET_SEQNO, LEN_SEQNO);
			baos.write(req, REQ_OFFSET_NTWTY, LEN_NTWTYPE);
			baos.write(req, REQ_OFFSET_REQTY, LEN_REQTYPE);
			baos.write(status.getBytes());
			baos.write(req, REQ_OFFSET_PRI, LEN_PRIORITY);
			if (msg != null) {
				baos.write(msg.getBytes());
			}
			os.write(baos.toByteArray());
		} catch (Exception ex) {
			System.out.println("Incorrect Token");
			msg = "Incorrect Token";
			os.write(msg.getBytes());
		}

		try {
			logInfo("send reply:" + new String(baos.toByteArray()));
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		baos.close();
		os.flush();
	}

	/**
	 * Unbinds the first account whose socket is this one: clears its socket, restores the sequence
	 * sentinel and marks it initial. It then closes the socket and returns 0 whether or not an
	 * account matched.
	 */
	@Override
	protected int connectionErrorHandle(Socket socket) {
		Set<String> keySet = cssMonMap.keySet();
		for (Iterator it = keySet.iterator(); it.hasNext();) {
			CSS css = cssMonMap.get(it.next());
			if (socket == css.getSocket()) {
				css.setSocket(null);
				css.resetSeqno();
				css.setStatus(MON_STATUS_INTIAL);
				break;
			}
		}

		try {
			socket.close();
		} catch (Exception e) {

		}

		return 0;
	}

	@Override
	protected int procMessage(Socket socket, byte[] req) throws Exception {
		// Routing looks only at the request-type field, so a login packet is handled on any socket
		// at any time.
		if (isLoginPkt(req)) {
			return procRegister(socket, req);
		} else {
			return procCSSPkt(socket, req);
		}

	}

	protected abstract int procCSSPkt(Socket socket, byte[] req)
			throws Exception;

	/**
	 * Read-only view of one request packet; each getter decodes a fixed slice of the bytes with
	 * the platform charset and throws if the packet is too short for that slice.
	 */
	public class Req {

		private byte[] req;

		public Req(byte[] req) {
			this.req = req;
		}

		public String getTrimedCSSID() {
			String cssid = getCSSID();
			return cssid.trim();
		}

		public String getCSSID() {
			return new String(req, REQ_OFFSET_CSSID, LEN_CSSID);
		}

		public String getSatus() {
			return new String(req, REQ_OFFSET_STAT, LEN_RPYCODE);
		}

		public String getSeqno() {
			return new String(req, REQ_OFFSET_SEQNO, LEN_SEQNO);
		}

		public String getNTWType() {
			return new String(req, REQ_OFFSET_NTWTY, LEN_NTWTYPE);
		}

		public String getReqType() {
			return new String(req, REQ_OFFSET_REQTY, LEN_REQTYPE);
		}

		public String getPri() {
			return new String(req, REQ_OFFSET_PRI, LEN_PRIORITY);
		}

		/**
		 * Everything from offset 27 to the end of the array counts as data, so a 31-byte packet
		 * yields 4 data bytes.
		 */
		public String getData() {
			return new String(req, REQ_OFFSET_DATA, req.length - REQ_OFFSET_DATA);
		}
	}

	/**
	 * One external account: credentials and account status come from the database, while the live
	 * connection state is set by login and cleared by connectionErrorHandle.
	 */
	public class CSS
	{
		public static final String ACCOUNT_STATUS_VALID = "valid";
		public static final String ACCOUNT_STATUS_INVALID = "invalid";
		/**
		 * Sentinel start value, restored by resetSeqno when the connection is dropped.
		 */
		private long seqno = -999999;
		private String cssid;
		private String pwd;
		private String status = MON_STATUS_INTIAL;
		private Socket socket;
		private String accountStatus = ACCOUNT_STATUS_VALID;
		private CountDownLatch rpyLatch = null;

		public String getAccountStatus() {
			return accountStatus;
		}

		public void setAccountStatus(String accountStatus) {
			this.accountStatus = accountStatus;
		}

		public CountDownLatch getRpyLatch() {
			return rpyLatch;
		}

		public void setRpyLatch(CountDownLatch rpyLatch) {
			this.rpyLatch = rpyLatch;
		}

		public void resetSeqno() {
			seqno = -999999;
		}

		public long getSeqno() {
			return seqno;
		}

		public void setSeqno(long seqno) {
			this.seqno = seqno;
		}

		public CSS(String cssid, String pwd) {
			this.cssid = cssid;
			this.pwd = pwd;
		}

		/**
		 * The third argument sets the account status from the database column; the connection
		 * status still starts as initial.
		 */
		public CSS(String cssid, String pwd, String status) {
			this.cssid = cssid;
			this.pwd = pwd;
			this.accountStatus = status;
		}

		public Socket getSocket() {
			return socket;
		}

		public void setSocket(Socket socket) {
			this.socket = socket;
		}

		public String getCssid() {
			return cssid;
		}

		public void setCssid(String cssid) {
			this.cssid = cssid;
		}

		public String getPwd() {
			return pwd;
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}
	}

	/**
	 * Reports a failed parent reconfiguration by returning false instead of throwing.
	 */
	@Override
	public boolean reconfigure(HashMap params) throws WFConfigException {
		try
		{
		super.reconfigure(params);
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Parses a sample login packet: the id "MCS1 " at offset 5 trims to "MCS1", the request type
	 * at 19 is 88888, and the data from 27 is "MCS1", so both printed values check the slicing.
	 */
	public static void main(String args[])
	{
		try
		{
		TXCTCPSocketListenerModule m = new TXCTCPSocketListenerModule();
		Req req = m.new Req("00032MCS1 00000001G88888001MCS1".getBytes());
		System.out.println(req.getTrimedCSSID());
		System.out.println(req.getData().equals("MCS1"));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
