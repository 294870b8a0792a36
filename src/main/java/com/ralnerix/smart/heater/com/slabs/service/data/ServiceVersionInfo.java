/*
 * Immutable version record; currentVersion is boxed and may be null, while dataModelVersion is
 * primitive.
 */
package com.ralnerix.smart.heater.com.slabs.service.data;

public record ServiceVersionInfo(Long currentVersion, String latestAndroidClientVersion,
                                    String latestIOSClientVersion, long dataModelVersion) {}
