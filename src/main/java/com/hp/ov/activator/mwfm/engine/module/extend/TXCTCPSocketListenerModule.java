/*
 * Listener module variant that checks each incoming packet against registered CSS entries and
 * answers accepted ones with "10". procCSSPkt logs the request, checkReqInfo rejects unknown or
 * not-logged-in senders, and procCSSReq sends the acceptance reply. The return code tells the
 * caller whether to accept or skip the packet.
 */
package com.hp.ov.activator.mwfm.engine.module.extend;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class TXCTCPSocketListenerModule 
	extends AuthTCPSocketListenerModule{
	
	private static final String TRX_RPY_WRONG_TOKEN     = "wrong token";
					
	

	/**
	 * Releases any thread waiting on this CSS's reply latch; a missing latch is ignored.
	 */
	public void nodifyLogin(CSS css){
		if(css.getRpyLatch()!=null){
			css.getRpyLatch().countDown();
		}
		
		return;
	}

	private boolean checkReqInfo(Socket ctx,byte[] requestBytes) 
		throws 
			Exception {
		
		// Parsing happens outside the try, so a malformed request throws to the caller without
		// sending any reply.
		Req req=new Req(requestBytes);
		try{
			CSS css=cssMonMap.get(req.getTrimedCSSID());
			// Missing entries and entries whose status is not "L" get reply "90".
			if(css==null||!css.getStatus().equals("L")){
				sendReply(ctx,requestBytes,"90");
				System.out.println("InCorrect Status "+(css==null?null:css.getStatus()));
				return false;
			}
			
			// Both branches accept the request; a repeated sequence number just leaves the stored
			// value unchanged.
			if(css.getSeqno()==Long.valueOf(req.getSeqno())){
				System.out.println("InCorrect Seqnumber "+css.getSeqno()+"#"+Long.valueOf(req.getSeqno()));
				return true;
			}else{
				css.setSeqno(Long.valueOf(req.getSeqno()));
				return true;
			}
		}catch(Exception e){
			sendReply(ctx,requestBytes,TRX_RPY_WRONG_TOKEN);
			return false;
		}
	}

	private void procCSSReq(Socket ctx,byte[] requestBytes)
		throws 
			Exception{
		this.sendReply(ctx,requestBytes,"10");
		
		return;
	}
	
	protected int procCSSPkt(Socket ctx,byte[] requestBytes) throws Exception{
		logInfo("request:"+new String(requestBytes));
		System.out.println("request:"+new String(requestBytes));
		
		if(!checkReqInfo(ctx,requestBytes)){
			return ACTION_SKIP;
		}
		
		procCSSReq(ctx,requestBytes);
		
		return ACTION_ACCEPT;
	}
	
	/**
	 * Manual harness that serves one connection on port 5555 with a single CSS "MCS2" and
	 * processes frames until a read or processing call throws.
	 */
	public static void main(String[] args){
		try{
			ServerSocket server=new ServerSocket(5555);
			Socket socket =server.accept();
			Map<String,AuthTCPSocketListenerModule.CSS>cssMonMap=new HashMap<String,AuthTCPSocketListenerModule.CSS>();
			TXCTCPSocketListenerModule test=new TXCTCPSocketListenerModule();
			cssMonMap.put("MCS2",test.new CSS("MCS2","MCS2"));
			test.setCssMonMap(cssMonMap);
			while(true){
				byte[] b=test.getDataBytes(socket.getInputStream());
				test.procMessage(socket, b);
			}
		}
		catch(Exception e){
			System.out.println("########## TXCTCPSocketListenerModule "+e.toString());
			e.printStackTrace();
		}
	}
}
