/*
 * Until stopRunning clears the volatile flag, this background thread asks SocketCommon for a
 * heartbeat every 30 seconds and logs whether it succeeded.
 */
package app.socket;

import app.security.Logger;

public class HeartBeatThread extends Thread 
{
	private String heartBeatTag = "EZClient_HeartBit";

	volatile boolean running = false;

	long sleepInterval = 30000L;
	
    @Override
    public void run() 
    {
        // Because run sets the flag here, a stopRunning call made before the thread starts is
        // overwritten.
        this.running=true;
        
        while(this.running) 
        {
        	try 
        	{
				Thread.sleep(this.sleepInterval);
			} 
        	catch (InterruptedException e) 
			{
				// An interrupt only ends the sleep early, and the heartbeat still goes out.
				e.printStackTrace();
			}
        	
        	boolean result = SocketCommon.requestHeartBit();
        	
			Logger.debug("HEART BIT STATUS : " + result);
			
			if (!result)
			{
				Logger.debug(">>>>>>>>> Send HeartBit ERROR !!!!!! ");
			}
			else
			{
				Logger.debug(">>>>>>>>> Send HeartBit... ");
			}
         }
     }
        
     public void stopRunning() 
     {
    	this.running=false;
     }
}
