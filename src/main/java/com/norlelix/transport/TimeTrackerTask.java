package com.norlelix.transport;

import com.norlelix.model.datatypes.TransportException;

import java.io.IOException;

public abstract class TimeTrackerTask<T> {

    protected String operation;
    protected String target;
    protected Object[] parameters;

    public TimeTrackerTask(String operation, String url, Object... parameters) {
        this.operation = operation;
        this.target = url;
        this.parameters = parameters;
    }

    public String getDescription() {
        return operation + " " + target;
    }

    /**
     * Event URLs (those containing "/peers/") are not worth printing in the journal.
     */
    public boolean isPrintable(){
        // A null target would throw here.
        return !target.contains("/peers/");
    }
    
    /**
     * Put the actual work that must be done here.
     *
     * @throws TransportException
     * @throws IOException
     */
    public abstract T run() throws TransportException, IOException;
}
