/*
 * Background listener that binds UDP port 6002 and prints every datagram it receives, numbered
 * from 1. One buffer and one packet are reused for every receive, so each message is decoded
 * before the next call overwrites them.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UDPReceiveThread extends Thread {

	public void run() {
		System.out.println("Strating UDPReceiveThread:");
		
		int receive_port 	= 6002;
		
		DatagramSocket receiveSocket = null;
		
		DatagramPacket packet =null;
		
		int index = 1;
		
		byte buf[];
		buf = new byte[1024];
		
		try {
			receiveSocket 	= new DatagramSocket(receive_port);
			packet = new DatagramPacket(buf, buf.length);
		} catch (SocketException e1) {
			e1.printStackTrace();
			return;
		}
		
		while (true) {

			try { 
				
				// This blocks until a datagram arrives. Socket and other I/O errors are printed
				// and receiving continues; only a timeout closes the socket and ends the thread.
				receiveSocket.receive(packet);
				
				// Decoding just getLength bytes keeps leftover bytes from an earlier, longer
				// message out of the text.
				String receivedStr = new String(buf, 0, packet.getLength());
				System.out.println("current index is "+index+";the message from SPS is:{"+receivedStr+"}");
    			index++;
				
			} catch (SocketException e1) {
				e1.printStackTrace();
			} catch (SocketTimeoutException se) {
				se.printStackTrace();
				if (receiveSocket != null) {
					receiveSocket.close();
				}
				break;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
