/* Stand-in for the phone's GPS (JSR-179): see LocationProvider. */
package javax.microedition.location;

/**
 * Has none of JSR-179's setters.
 */
public class Criteria {
}
