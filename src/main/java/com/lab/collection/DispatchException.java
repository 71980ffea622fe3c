/*
 * Checked exception wrapping upload failures, so the dispatch task can log them and keep cached
 * records for a later attempt.
 */
package com.lab.collection;

public class DispatchException extends Exception {
    
    private static final long serialVersionUID = 6863622316361005935L;

    public DispatchException() {
    }

    public DispatchException(Throwable throwable) {
        super(throwable);
    }

    public DispatchException(String detailMessage) {
        super(detailMessage);
    }
}
