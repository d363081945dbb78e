/*
 * Outcome of an update run, built only through three factories so that success, cancellation and
 * failure stay mutually exclusive; only failures carry error details.
 */
package com.rennedex.updater.model;

public final class UpdateResult {

    private final boolean success;
    private final boolean cancelled;
    private final String message;
    private final UpdateErrorInfo errorInfo;

    /**
     * Private, so callers cannot build a result that is both successful and cancelled.
     */
    private UpdateResult(boolean success, boolean cancelled, String message, UpdateErrorInfo errorInfo) {
        this.success = success;
        this.cancelled = cancelled;
        this.message = message;
        this.errorInfo = errorInfo;
    }

    public static UpdateResult success(String message) {
        return new UpdateResult(true, false, message, null);
    }

    public static UpdateResult cancelled(String message) {
        return new UpdateResult(false, true, message, null);
    }

    /**
     * The message is taken from the error's summary, so errorInfo must not be null, or this throws
     * a NullPointerException.
     */
    public static UpdateResult failure(UpdateErrorInfo errorInfo) {
        return new UpdateResult(false, false, errorInfo.getSummary(), errorInfo);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getMessage() {
        return message;
    }

    public UpdateErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
