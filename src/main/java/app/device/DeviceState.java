/*
 * Declares an interface with no members of its own beyond those of t0.
 */
package app.device;

public interface DeviceState extends c.a.c.t0 {
}
