/*
 * Callback base: subclasses receive a result object through onComplete.
 */
package ug.ac.greenhillacademy;

public abstract class DoInFuture {

    abstract public void onComplete(Object response);
}
