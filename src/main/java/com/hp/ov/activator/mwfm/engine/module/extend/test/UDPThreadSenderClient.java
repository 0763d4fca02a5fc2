/*
 * Reads a thread count from standard input and builds that many send threads. Each payload is the
 * current time in milliseconds, a test label and the thread's index. All threads are created
 * first, then started together.
 */
package com.hp.ov.activator.mwfm.engine.module.extend.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class UDPThreadSenderClient {
	
		public static void main(String[] args) {
			String test = " multiply thread test ";
			
			List<UDPSendThread> threads = new ArrayList<UDPSendThread>();
			
			Scanner scanner = new Scanner(System.in);
			
			System.out.println("please input the number of threads you want strat:");
			
			String number = scanner.nextLine();
			
			// Non-numeric input throws NumberFormatException, and 0 creates no threads.
			for(int i = 0 ; i < new Integer(number) ;i++) {
				threads.add( new UDPSendThread(System.currentTimeMillis()+test+i,i) );
			}
			
			for(UDPSendThread t : threads){
				t.start();
			}
		}
}
