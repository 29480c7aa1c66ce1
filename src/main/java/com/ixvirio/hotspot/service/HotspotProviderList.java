package com.ixvirio.hotspot.service;

public class HotspotProviderList {
}
