/*
 * Empty package-private abstract type, declaring no fields or methods.
 */
package com.bramevel.hotspotfinder;

abstract class BaseHotspotRequest {
}
