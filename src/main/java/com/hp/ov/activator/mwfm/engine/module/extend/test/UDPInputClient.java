/*
 * Interactive UDP round-trip client. Each line typed on standard input is sent as one datagram to
 * port 3099 on localhost, and the loop then blocks until a reply arrives on a separate socket
 * bound to port 6002. Typing exit in any letter case ends the loop and closes both sockets.
 * Replies are only read on 6002, so a peer answering the packet's source port 6011 is never heard.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Scanner;

public class UDPInputClient {
 
    public static void main(String[] args) {
        
        int send_port 		= 6011;
        
        int receive_port 	= 6002;
        
        int remote_port 	= 3099;
        
        Scanner scanner = new Scanner(System.in);
        
        DatagramSocket sendSocket 		= null;
        
        DatagramSocket receiveSocket 	= null;
        
        DatagramPacket packet 			= null;
        
        try {
			// Both sockets are bound once, before the loop. If either port is already in use, the
			// program prints the error and returns at once.
			sendSocket 		= new DatagramSocket(send_port);
			
			receiveSocket 	= new DatagramSocket(receive_port);
			
		} catch (SocketException e1) {
			e1.printStackTrace();
			return;
		}
        
        while (true) { 
        	
	        try {
	            
        		InetAddress address = InetAddress.getByName("localhost"); 
	            
	            //get user input
	            System.out.println(new Date() + " - please input the send content:");  
	            
	            String content = scanner.nextLine();
	            
	            // This is checked before sending, so the word exit itself is never transmitted.
	            if ("exit".equalsIgnoreCase(content))
					break;
	            
	            // The line is encoded with the platform default charset.
	            byte buf[] = content.getBytes(); 
	            
	            packet= new DatagramPacket(buf, buf.length, address, remote_port); 
	            
	            sendSocket.send(packet); 
	            
	            
	            
	            buf = new byte[1024];
 
				packet = new DatagramPacket(buf, buf.length);  
				
				// This call has no timeout, so without a reply the loop never returns to the
				// prompt.
				receiveSocket.receive(packet);
				
				// Only the received length is decoded. For example, a 5-byte reply yields 5
				// characters out of the 1024-byte buffer, and anything past 1024 bytes is
				// discarded by the socket.
				String receivedStr = new String(buf, 0, packet.getLength());
				
				System.out.println(new Date() + " - The message from SPS is:{"+receivedStr+"}");
	            
	        } catch (UnknownHostException e) {  
	            e.printStackTrace();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }  
        } 
        
        sendSocket.close();
        receiveSocket.close();
    }
 
}
