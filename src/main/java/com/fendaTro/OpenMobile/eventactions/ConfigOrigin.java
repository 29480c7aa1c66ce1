/*
 * Tag that each loaded action store and each action carries to mark its source.
 */
package com.fendaTro.OpenMobile.eventactions;

/**
 * The configuration that an event action was read from: the product's own (global) config, a
 * partner's, or the customer's profile.
 */
enum ConfigOrigin
{
	iPass,
	Partner,
	Customer
}
