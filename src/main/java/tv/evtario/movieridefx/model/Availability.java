/*
 * Product availability states; the stored names must match these constants, so renaming one breaks
 * lookups.
 */
package tv.evtario.movieridefx.model;

/**
 * How a product can be had; stored in the products table by name.
 */
public enum Availability {
	Free,
	Available,
	Purchased,
	ComingSoon,
	FreeWithAdsPromo,
	Unknown
}
