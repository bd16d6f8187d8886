/*
 * Declares an empty public class with no fields or methods.
 */
package mil.peldaren.usace.mvn.evangeline;

public class LayerManager {

}
