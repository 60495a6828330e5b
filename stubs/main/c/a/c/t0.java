// Stand-in for outside code that nothing identifies and whose members nothing calls.
package c.a.c;

public interface t0 {
}
