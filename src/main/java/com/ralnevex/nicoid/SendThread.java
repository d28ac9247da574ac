/*
 * Serialises outgoing messages: send only enqueues and never blocks the caller, and this thread
 * takes them one at a time from the unbounded queue and writes each, newline-ended, to the
 * service's output stream.
 */
package com.ralnevex.nicoid;

import java.util.concurrent.LinkedBlockingQueue;

/** Writes the queued messages to the sender's link, one line each, in order. */
final class SendThread extends Thread {
    private final NicoidCastClientService service;
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    SendThread(NicoidCastClientService service){
        this.service = service;
    }

    void send(String json){
        queue.add(json);
    }

    @Override
    public void run(){
        try{
            while(true){
                service.outputStream.write((queue.take() + "\n").getBytes("UTF-8"));
                service.outputStream.flush();
            }
        }catch(Exception e){
            // Interrupted by ConnectThread.cancel, or the link is gone.
        }
    }
}
