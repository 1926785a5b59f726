package com.norlelix.transport;

import com.norlelix.model.datatypes.TransportException;
import com.norlelix.util.ModelParameters;

import java.io.IOException;

public abstract class StubbornTimeTrackerTask<T, K> extends TimeTrackerTask<T> {

    /**
     * Cleared by isValid() to stop the loop after the current attempt.
     */
    protected boolean shouldRetry;

    public StubbornTimeTrackerTask(String operation, String url, Object... parameters) {
        super(operation, url, parameters);
    }


    /**
     * Runs the task until it yields a valid result, the attempts run out or a retry is cancelled.
     */
    @Override
    public T run() throws TransportException, IOException {
        K result = null;
        int repetitions = 0;
        // Reset on every run, so one instance can be run again.
        shouldRetry = true;
        // With httpCallAttemts of 3 and results that are never valid, runOnce runs 3 times and
        // failed() gets the third result. With 0 attempts runOnce never runs and failed() gets
        // null.
        while (repetitions < ModelParameters.httpCallAttemts && shouldRetry) {
            result = runOnce();
            // Reset before isValid() so that only the current result can stop the retries.
            shouldRetry = true;
            if (isValid(result)) {
                return extract(result);
            }
            repetitions++;
        }

        return failed(result);
    }

    /**
     * Put the actual work that must be done here.
     *
     * @throws TransportException
     * @throws IOException
     */
    protected abstract K runOnce() throws TransportException, IOException;

    /**
     * Return true if the object passed is valid and can be used. False otherwise.
     *
     * @param value The response to be tested.
     */
    protected abstract boolean isValid(K value);

    /**
     * Extract the relevant information out of the K and return a T with it since T is the one returned.
     *
     * @throws IOException
     */
    protected abstract T extract(K value) throws IOException;

    /**
     * Called if no valid result was obtained within the allowed number of attempts.
     *
     * @throws TransportException
     */
    protected abstract T failed(K lastResult) throws TransportException;
}
