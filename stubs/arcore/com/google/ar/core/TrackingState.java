// Stand-in for Google ARCore (a device service no registry serves), so the scan runs on the
// JVM/Robolectric: only the members Scanopolis calls, with the real signatures.
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
