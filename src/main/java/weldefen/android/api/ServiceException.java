package weldefen.android.api;

/**
 * A failed platform call: the server's errorCode and errorMessage, or CONNECT when the server
 * could not be reached.
 */
public class ServiceException extends Exception {

    public static final ServiceException CONNECT = new ServiceException(-1, "connect failed");

    private int value;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(int value, String message) {
        super(message);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
