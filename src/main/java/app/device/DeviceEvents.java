/*
 * Declares an interface with no members of its own beyond those of t0.
 */
package app.device;

public interface DeviceEvents extends c.a.c.t0 {
}
