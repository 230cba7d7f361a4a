/*
 * Runnable that looks up its share of the keys "1" to numEntries in a shared cache and counts the
 * misses. traverseEmbeddedCache sets the static startTime and then starts one instance for each
 * thread number from 0 to numThreads minus 1. The static threadsCompleted counter lets whichever
 * thread finishes last log the total elapsed time.
 */
package org.jboss.jdgtests;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.infinispan.Cache;

public class jdgGetThread implements Runnable{

    static final Logger logger = Logger.getLogger(jdgGetThread.class.getName());
    public static AtomicInteger threadsCompleted = new AtomicInteger();
    /**
     * Per instance, so each thread reports only its own misses.
     */
    AtomicInteger atomicMisses;
    int threadNumber = 0;
    int numThreads = 0;
    int numEntries = 0;
    public static long startTime = 0;
    final Cache<String, Object> cache;

    public jdgGetThread(int threadNumber, int numThreads, int numEntries, Cache<String, Object> cache){
        atomicMisses = new AtomicInteger();
        this.threadNumber = threadNumber;
        this.numThreads = numThreads;
        this.numEntries = numEntries;
        this.cache = cache;
    }


    @Override
    public void run(){
        logger.info("Kickoff new thread number: " + threadNumber);
        // each thread reads every numThreads-th key, starting at its own offset
        for (int i =  1 + threadNumber; i <= numEntries; i +=numThreads){
            if(cache.get(Integer.toString(i)) == null) atomicMisses.incrementAndGet();
        }
        logger.info("This thread found " + atomicMisses.toString() + " misses!!!");
        // The thread that brings the count to numThreads logs the time and resets the counter to 0
        // for the next traversal.
        if (threadsCompleted.incrementAndGet() >= numThreads){
            long endTime = System.nanoTime();
            logger.info("traverseEmbeddedCache took " + (endTime-startTime)/1000000 + " milliseconds to execute");
            threadsCompleted.set(0);

        }

    }


}
