/*
 * Sends a single UDP datagram to port 3099 on localhost and then ends. Each instance binds its own
 * local port, 16600 plus its index, so several threads can send at once. The payload is the thread
 * name wrapped around the content given at construction.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPSendThread extends Thread{
	int remote_port = 3099;
	
	int send_port 	= 16600;
	
	int index = 0;
	
	String  content = null; 
	
	byte buf[];
	
	DatagramSocket sendSocket = null;
	
	DatagramPacket packet =null;
	
	/**
	 * i is also the port offset; for example, index 3 binds local port 16603.
	 */
	public UDPSendThread(String content,int i) {
		this.index = i;
		
		this.content = content;
	}
	
	public void run() {
		System.out.println("Strating UDP Sender Thread :"+this.getName());
		
		try {
			
			// Two threads given the same index collide here with a SocketException, which is
			// printed and skips the send.
			sendSocket = new DatagramSocket(send_port+index);
			
	        InetAddress address = InetAddress.getByName("localhost"); 
	        
	        // For example, content abc in a thread named Thread-0 becomes Thread-0<abc>.
	        content = this.getName()+"<"+content+">";
	        
	        buf = content.getBytes(); 
	        
	        packet = new DatagramPacket(buf, buf.length, address, remote_port); 
	        
			sendSocket.send(packet);
			
		} catch (UnknownHostException e) {  
            e.printStackTrace();  
        } catch (SocketException e1) {
			e1.printStackTrace();
		} catch (IOException e) {  
            e.printStackTrace();  
        } finally {
        	if(sendSocket!=null){
		        sendSocket.close();
	        }
        }
		System.out.println("Shutting down UDP Sender Thread :"+this.getName());
	}
}
