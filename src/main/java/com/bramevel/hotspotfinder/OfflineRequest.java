package com.bramevel.hotspotfinder;

/**
 * Base class for all offline search requests.
 */
abstract class OfflineRequest extends BaseHotspotRequest {
}
