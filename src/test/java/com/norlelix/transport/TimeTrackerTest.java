/*
 * Checks that TimeTracker.run lets a task's exception reach the caller unchanged: each test runs a
 * task that throws, fails if run returns normally, and compares the caught message.
 */
package com.norlelix.transport;

import com.norlelix.model.datatypes.TransportException;

import java.io.IOException;

import junit.framework.TestCase;

public class TimeTrackerTest extends TestCase{

    public void testTransportException() throws Exception{
        
        try{
            // Empty operation and target still work, since isPrintable only calls contains on the
            // target and no journal is set.
            new TimeTracker().run(new TimeTrackerTask<Object>("", ""){
                @Override
                public Object run() throws TransportException, IOException {
                    // TimeTracker catches this, records the end time, then rethrows the same
                    // instance.
                    throw new TransportException("Test Exception");
                }
            });
            fail("Transport exception must be transparent");
        }catch (TransportException te){
            assertEquals("Test Exception", te.getMessage());
        }
    }
    
    public void testIOException() throws Exception{
        
        try{
            new TimeTracker().run(new TimeTrackerTask<Object>("", ""){
                @Override
                public Object run() throws TransportException, IOException {
                    throw new IOException("Test Exception");
                }
            });
            fail("IO exception must be transparent");
        }catch (IOException ioe){
            assertEquals("Test Exception", ioe.getMessage());
        }
    }
    
    public void testRuntimeException() throws Exception{
        // ok, I know that the waither can't throw a runtime exception, but who knows? We should be bullet proof!
        
        try{
            new TimeTracker().run(new TimeTrackerTask<Object>("", ""){
                @Override
                public Object run() throws TransportException, IOException {
                    // TimeTracker catches only TransportException and IOException, so this
                    // propagates straight out of run without an end time being recorded.
                    throw new RuntimeException("Test Exception");
                }
            });
            fail("Any exception must be transparent");
        }catch (RuntimeException re){
            assertEquals("Test Exception", re.getMessage());
        }
    }
}
