package functions.task.bean;

/**
 * Failure of a request: the HTTP status or the exception text, or "" when the reply was unusable.
 */
public class OkError {
    private final String message;

    public OkError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
