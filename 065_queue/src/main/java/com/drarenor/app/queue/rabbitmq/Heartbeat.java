/*
 * Polls the registered clients of one tenant and app every rate seconds on its own thread, and
 * passes each list to an optional callback on a separate thread. start runs after injection, and
 * stop clears the flag so that the loop ends after its current sleep and poll.
 */
package com.drarenor.app.queue.rabbitmq;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class Heartbeat implements Runnable {
	
	@Autowired
	private DWRabbitmqClientHolder clientHolder;
	
    private Thread worker;
    
    private final AtomicBoolean running;
    
    private String tenantId;
    
    private String apName;
    
    private long rate;
    
    private HeartbeatCallback heartbeatCallback;
    
    public Heartbeat(long rate) {
        this.running = new AtomicBoolean(false);
        this.rate = rate;
        this.heartbeatCallback = null;
    }

    @PostConstruct
    public void start() {
        // running becomes true only once the worker thread runs, so this check stops a second
        // start only while a worker is active.
        if(running.get()) {
        	return;
        }
        worker = new Thread(this);
        worker.setName("heartbeat" + UUID.randomUUID().toString());
        worker.start();
    }

    public void stop() {
        running.set(false);
    }
    
    @Override
    public void run() {
    	running.set(true);
    	while(running.get()) {
    		try {
    			// The sleep comes first, so the first poll happens one rate in seconds after
    			// start.
    			TimeUnit.SECONDS.sleep(rate);
        		// Until setHeartbeatCallback is called, tenantId and apName are null and are
        		// passed to the lookup as null.
        		List<Map<String, String>> alives = clientHolder.get(tenantId, apName);
        		if(heartbeatCallback != null) {
        			// The callback runs on its own executor so that a slow callback does not delay
        			// the next tick.
        			ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
        			callbackExecutor.submit(new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							heartbeatCallback.onHeartbeat(alives);
							return null;
						}
        				
        			});
        			callbackExecutor.shutdown();
        		}
    		}catch (Exception e) {
    			e.printStackTrace();
			}
		}
    }
    
    public void setHeartbeatCallback(String tenantId, String apName, HeartbeatCallback heartbeatCallback) {
    	this.tenantId = tenantId;
    	this.apName = apName;
    	this.heartbeatCallback = heartbeatCallback;    	
    }
    
    public interface HeartbeatCallback {
		public void onHeartbeat(List<Map<String, String>> alives);
	}
    
}
