// Stand-in for the app's web service (not the real one): one web method's handler.
package stubserver;

/** Answers one web method: returns the whole HTTP body (a SOAP envelope, or a JSON object when r.json()). */
@FunctionalInterface
public interface Handler {
    String handle(Request r, State s) throws Exception;
}
