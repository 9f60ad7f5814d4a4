package com.ixdato;

/**
 * The completion handler for communication between js and java.
 *
 * @param <T> The type of return value.
 */
public interface CompletionHandler<T> {

    /**
     * Notify js the complete event.
     *
     * @param retValue The return value
     */
    void complete(T retValue);


    /**
     * Notify js the complete event with an extra flag.
     *
     * @param retValue  The return value
     * @param completeProgressData  extra completion flag
     */
    void complete(T retValue, boolean completeProgressData);


    /**
     * Notify js the complete event with no data.
     */
    void complete();

    /**
     * To set the progress data which will be called repeatedly (such as downloading progress)
     *
     * @param value custom object;
     */
    void setProgressData(T value);
}
