/*
 * Runs on the Timer's thread when the Request timeout expires and cancels that Request with
 * interruption allowed, so it reports through onCancelled.
 */
package com.evratia.mplanet.modules;

import java.util.TimerTask;

public class RequestTimeoutTimerTask extends TimerTask{
    private Request request = null;
    
    public RequestTimeoutTimerTask(Request request){
        this.request = request;
    }
    
    @Override
    public void run(){
        request.cancel(true);
    }
}
