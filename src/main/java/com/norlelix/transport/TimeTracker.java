package com.norlelix.transport;

import com.norlelix.model.datatypes.TransportException;
import com.norlelix.util.JournalEntry;

import java.io.IOException;
import java.io.PrintStream;

public class TimeTracker {
	
    private PrintStream journal = null;
    
    public PrintStream getJournal() {
		return journal;
	}
    
    public void setJournal(PrintStream journal) {
		this.journal = journal;
	}
    
    /**
     * Keeps track of the time so that the we can see what's going on when the client is slow, unresposive, or offline.
     *
     * @param <T> the return type of the method to be called
     * @throws IOException
     * @throws TransportException
     */
    public <T> T run(TimeTrackerTask<T> worker) throws TransportException, IOException {
        // Start time is taken before the work, so the entry covers the whole call, including
        // retries.
        JournalEntry entry = new JournalEntry(worker.getDescription(), System.currentTimeMillis(), worker.isPrintable());

        if(journal != null) {
          journal.println(entry);
        }

        TransportException transportException = null;
        IOException ioException = null;
        T result = null;
        
        // The checked exceptions are held back so the end time is recorded before either one is
        // rethrown.
        try{
            result = worker.run();
        }catch (TransportException te){
            transportException = te;
        }catch (IOException ie){
            ioException = ie;
        }
        
        // Set only when run() returned normally or threw a checked exception.
        entry.setEndTime(System.currentTimeMillis());
        
        if (transportException != null){
            throw transportException;
        }
        
        if (ioException != null){
            throw ioException;
        }
        
        return result;
    }
}
